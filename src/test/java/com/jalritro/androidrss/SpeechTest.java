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

	RssFeedsUI ui;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startInternet();
		ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
	}

	/** Presses the speak button and answers the engine check with the given result. */
	void pressSpeak(int checkResult) {
		ui.findViewById(R.id.btSpeak).performClick();
		Intent check = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(ui).receiveResult(check, checkResult, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> spoken() {
		return shadowOf(AndroidTTSUtil.getTTS()).getSpokenTextList();
	}

	static void waitToSpeak(final String text) throws Exception {
		TestSupport.idleUntil(() -> spoken().contains(text));
	}

	@Test
	public void missingVoiceDataIsReported() {
		pressSpeak(TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA);
		assertEquals(ui.getString(R.string.missing_voice_data), ShadowToast.getTextOfLatestToast());
		assertNull(AndroidTTSUtil.getTTS());
	}

	@Test
	public void speakButtonGreetsAndTheChosenChannelIsSpoken() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		pressSpeak(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		shadowOf(AndroidTTSUtil.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(ui.getString(R.string.tts_only_english), ShadowToast.getTextOfLatestToast());
		assertTrue(spoken().contains(ui.getString(R.string.tts_only_english)));

		((GridView) ui.findViewById(R.id.rssfeedsview)).performItemClick(null, 2, 2);
		assertTrue(spoken().contains("Science Daily"));
	}

	@Test
	public void readAllSpeaksUnreadItemsWithItsControls() throws Exception {
		DownloadTest.press(ui, R.id.btRefresh);
		SensorManager sensors = (SensorManager) ui.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
		pressSpeak(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		shadowOf(AndroidTTSUtil.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(ui.getString(R.string.init_tts_succ), ShadowToast.getTextOfLatestToast());

		// opening a channel with speech on reads its unread items, newest first
		RssReaderActivity reader = ReaderTest.open(ui, 0);
		waitToSpeak("New bridge opens to traffic");
		AlertDialog controls = ShadowAlertDialog.getLatestAlertDialog();
		controls.findViewById(R.id.btNext).performClick();
		waitToSpeak("Elections set for spring");
		assertEquals(ui.getString(R.string.next_item), spoken().get(spoken().indexOf("Elections set for spring") - 1));

		// a shake moves on as well
		TestSupport.idleUntil(() -> shadowOf(sensors).hasListener(reader));
		Thread.sleep(150);
		reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 15f, 15f, 9.8f }).build());
		waitToSpeak("Harbour reopens after storm");

		controls.findViewById(R.id.btStop).performClick();
		waitToSpeak(ui.getString(R.string.item_utt_complete));
		TestSupport.idleUntil(() -> !shadowOf(sensors).hasListener(reader));
		assertEquals(0, DownloadTest.channel(ui, 0).getUnreadNum());
		assertTrue(DownloadTest.channel(ui, 0).getNewsItems().get(0).isRead());

		// with shaking off, reading registers no shake listener
		shadowOf(reader).clickMenuItem(3);
		shadowOf(reader).clickMenuItem(1); // read all items
		waitToSpeak(ui.getString(R.string.no_item_to_read));
		assertFalse(shadowOf(sensors).hasListener(reader));
	}

	@Test
	public void itemSpeakButtonSpeaksTheItem() throws Exception {
		DownloadTest.press(ui, R.id.btRefresh);
		RssReaderActivity reader = ReaderTest.open(ui, 2);
		shadowOf(reader).clickMenuItem(2); // click opens the abstract
		reader.loadMoreItems(0);
		reader.showNewsItem(0);
		ShowDescription item = ReaderTest.start(reader, ShowDescription.class);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		item.findViewById(R.id.btSpeak).performClick();
		shadowOf(item).receiveResult(shadowOf(item).getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		shadowOf(AndroidTTSUtil.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		item.findViewById(R.id.btSpeak).performClick();
		assertTrue(spoken().contains("Researchers mapped hot vents on the ocean floor."));
		assertEquals(item.getString(R.string.item_utt_complete), spoken().get(spoken().size() - 1));
	}
}
