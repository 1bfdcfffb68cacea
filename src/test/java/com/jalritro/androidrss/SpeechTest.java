/*
 * Drives the app's text-to-speech paths under Robolectric, where the engine is a
 * ShadowTextToSpeech reached through the static AndroidTTSUtil.getTTS(), so every speech assertion
 * reads that one shared engine's spoken-text list. Each path first passes the engine check: a
 * button or menu starts an ACTION_CHECK_TTS_DATA activity for result and the test answers it.
 * Where the check passes, the test then delivers SUCCESS to the shadow's init listener by hand.
 * Reading all items runs on a separate thread, which the tests poll with sleeps rather than by
 * running the main looper. They read its private mTTSThread field by reflection to tell when it
 * has ended.
 */
package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.GridView;

import com.galrotec.android.AndroidTTSUtil;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Text to speech: turning it on from RssFeedsUI, the chosen channel, reading all items and one item. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

	/**
	 * Rebuilt by setUp for each test after static state is cleared, so no test sees channels or an
	 * engine left by another.
	 */
	RssFeedsUI ui;

	@Before
	public void setUp() throws Exception {
		// Runs before the activity is built, so the activity starts without the channels model,
		// configuration or engine an earlier test left in static fields.
		TestSupport.reset();
		TestSupport.startInternet();
		ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
	}

	/** Presses the speak button and answers the engine check with the given result. */
	void pressSpeak(int checkResult) {
		ui.findViewById(R.id.btSpeak).performClick();
		// The click starts the check activity for result instead of speaking; the test takes that
		// intent and answers it with checkResult, the code an engine check would return.
		Intent check = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(ui).receiveResult(check, checkResult, null);
		// Runs main-thread work posted while the result was handled, such as the toast that
		// missingVoiceDataIsReported reads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> spoken() {
		// Reads the engine held statically by AndroidTTSUtil, so callers use it only after a
		// passing check has created an engine.
		return shadowOf(AndroidTTSUtil.getTTS()).getSpokenTextList();
	}

	static void waitToSpeak(final String text) throws Exception {
		TestSupport.idleUntil(() -> spoken().contains(text));
	}

	@Test
	public void missingVoiceDataIsReported() {
		pressSpeak(TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA);
		assertEquals(ui.getString(R.string.missing_voice_data), ShadowToast.getTextOfLatestToast());
		// With voice data missing no engine is made, so getTTS is still null after the reset in
		// setUp.
		assertNull(AndroidTTSUtil.getTTS());
	}

	@Test
	public void speakButtonGreetsAndTheChosenChannelIsSpoken() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		pressSpeak(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// The init result is delivered by hand, and the greeting toast and speech follow from it.
		shadowOf(AndroidTTSUtil.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(ui.getString(R.string.tts_only_english), ShadowToast.getTextOfLatestToast());
		assertTrue(spoken().contains(ui.getString(R.string.tts_only_english)));

		((GridView) ui.findViewById(R.id.rssfeedsview)).performItemClick(null, 2, 2);
		assertTrue(spoken().contains("Science Daily"));
	}

	/**
	 * Waits for the reading thread without running the main looper, where the engine reports each
	 * utterance done, so that the thread stays on its item until a control moves it on.
	 */
	static void waitToSpeakOnItem(String text) throws Exception {
		// Polls up to 3000 times at 20 ms, about 60 seconds, and matches substrings because an
		// utterance may hold more than the searched text.
		for (int i = 0; i < 3000 && !spokenAny(text); i++) {
			Thread.sleep(20);
		}
		assertTrue(text, spokenAny(text));
	}

	/** Waits, again without the main looper, until the reading thread has ended. */
	static void waitForReadingEnd(RssReaderActivity reader) throws Exception {
		// Reading counts as ended once the activity has set its private mTTSThread field back to
		// null.
		java.lang.reflect.Field thread = RssReaderActivity.class.getDeclaredField("mTTSThread");
		thread.setAccessible(true);
		for (int i = 0; i < 3000 && thread.get(reader) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(thread.get(reader));
	}

	static boolean spokenAny(String part) {
		for (String text : spoken()) {
			if (text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void readAllSpeaksUnreadItemsWithItsControls() throws Exception {
		DownloadTest.press(ui, R.id.btRefresh);
		SensorManager sensors = (SensorManager) ui.getSystemService(Context.SENSOR_SERVICE);
		// With an accelerometer present the reader registers itself as a sensor listener, which
		// the second half of the test checks.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		RssReaderActivity reader = ReaderTest.open(ui, 0);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
		shadowOf(reader).clickMenuItem(1); // read all items: speech is off, so it is turned on first
		assertEquals(ui.getString(R.string.tts_not_enable_warning), ShadowToast.getTextOfLatestToast());
		// Answers the check that the first menu click started, as pressSpeak does on the main
		// screen.
		shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		shadowOf(AndroidTTSUtil.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(ui.getString(R.string.init_tts_succ), ShadowToast.getTextOfLatestToast());

		shadowOf(reader).clickMenuItem(1); // newest first, title then text
		waitToSpeakOnItem("A new bridge across the river opened to traffic.");
		// The item text is the last entry, so the entry just before it must be the item's title.
		assertEquals("New bridge opens to traffic", spoken().get(spoken().size() - 2));
		shadowOf(reader).clickMenuItem(1); // again while reading: no second reader
		// Counts live threads with the reading service's name to show that the repeated click
		// started no second thread.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals(ui.getString(R.string.read_news_service))).count());
		AlertDialog controls = ShadowAlertDialog.getLatestAlertDialog();
		controls.findViewById(R.id.btPause).performClick();
		// Pause stops the engine in mid-utterance.
		assertTrue(shadowOf(AndroidTTSUtil.getTTS()).isStopped());
		controls.findViewById(R.id.btNext).performClick();
		waitToSpeakOnItem("Elections set for spring");
		// Next speaks the next_item notice just before the next title, so the entry before that
		// title is checked.
		assertEquals(ui.getString(R.string.next_item), spoken().get(spoken().indexOf("Elections set for spring") - 1));
		controls.findViewById(R.id.btStop).performClick();
		waitForReadingEnd(reader);
		shadowOf(Looper.getMainLooper()).idle(); // the engine's late reports find no listener
		assertTrue(spoken().contains(ui.getString(R.string.item_utt_complete)));
		// Stopping before the last item leaves it unspoken and unread, so the channel's unread
		// count is 1.
		assertFalse(spokenAny("Harbour reopens after storm"));
		assertEquals(1, DownloadTest.channel(ui, 0).getUnreadNum());

		// reading again takes the item left unread; a shake moves on from it
		shadowOf(AndroidTTSUtil.getTTS()).clearLastSpokenText();
		// The spoken list was cleared first, so the checks below see only this run.
		shadowOf(reader).clickMenuItem(1);
		waitToSpeakOnItem("Harbour reopens after storm");
		assertTrue(shadowOf(sensors).hasListener(reader));
		Thread.sleep(150);
		// The event goes straight to the reader's onSensorChanged, with large values on x and y.
		// Moving on from the only unread item leaves nothing to read, so the thread ends and the
		// reader unregisters from the sensor.
		reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 15f, 15f, 9.8f }).build());
		waitForReadingEnd(reader);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(sensors).hasListener(reader));
		// The item passed over by the shake counts as read, so the unread count drops to 0.
		assertEquals(0, DownloadTest.channel(ui, 0).getUnreadNum());
	}

	@Test
	public void itemSpeakButtonSpeaksTheItem() throws Exception {
		DownloadTest.press(ui, R.id.btRefresh);
		RssReaderActivity reader = ReaderTest.open(ui, 2);
		shadowOf(reader).clickMenuItem(2); // click opens the abstract
		ShowDescription item = ReaderTest.showItem(reader, 0);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// This first press only starts the engine check; the item is spoken on the second press,
		// after init.
		item.findViewById(R.id.btSpeak).performClick();
		shadowOf(item).receiveResult(shadowOf(item).getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		shadowOf(AndroidTTSUtil.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		item.findViewById(R.id.btSpeak).performClick();
		assertTrue(spoken().contains("Researchers mapped hot vents on the ocean floor."));
		// Speaking an item ends with the item_utt_complete notice as the last entry.
		assertEquals(item.getString(R.string.item_utt_complete), spoken().get(spoken().size() - 1));
	}
}
