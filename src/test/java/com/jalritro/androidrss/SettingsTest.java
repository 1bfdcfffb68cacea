/*
 * Covers channel management and settings reached from RssFeedsUI: the edit dialog and delete in
 * the channel context menu, the Preferences screen, its suggestion and about entries, and the
 * handler for uncaught exceptions. DownloadTest.contextMenu takes a menu item id and a grid
 * position. Here id 2 edits and id 1 deletes, as the notes show. Preference values are checked in
 * Configuration after the Preferences screen pauses. The crash test looks for a stack trace file
 * in Configuration's data path. Each test starts from TestSupport.reset and a freshly built main
 * screen.
 */
package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.galrotec.Channel;
import com.galrotec.android.AndroidEnvUtil;
import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing and deleting channels, the settings screen and the crash log, from RssFeedsUI. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	RssFeedsUI ui;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
	}

	@Test
	public void editDialogStoresNameMaxItemsAndDownloadContent() {
		Channel news = DownloadTest.channel(ui, 0);
		DownloadTest.contextMenu(ui, 2, 0); // edit
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.editChannelName);
		// The dialog opens filled with the channel's current name and max number.
		assertEquals("World News", name.getText().toString());
		EditText max = (EditText) dialog.findViewById(R.id.editMaxNum);
		assertEquals(String.valueOf(news.getMaxNum()), max.getText().toString());
		name.setText("Headlines");
		((Button) dialog.findViewById(R.id.btEditExit)).performClick();
		// Leaving through the exit button discards the typed name.
		assertEquals("World News", news.getTitle());

		DownloadTest.contextMenu(ui, 2, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editChannelName)).setText("Headlines");
		((EditText) dialog.findViewById(R.id.editMaxNum)).setText("25");
		((ToggleButton) dialog.findViewById(R.id.downloadContent)).setChecked(false);
		((Button) dialog.findViewById(R.id.btEditOK)).performClick();
		// OK stores the name, a max number of 25 and download content off, then closes the dialog.
		assertFalse(dialog.isShowing());
		// The title is read back through the grid's channel at position 0, so the list the user
		// sees shows the change.
		assertEquals("Headlines", DownloadTest.channel(ui, 0).getTitle());
		assertEquals(25, news.getMaxNum());
		assertFalse(news.isDownloadContent());

		// an emptied max-number field keeps the max number
		DownloadTest.contextMenu(ui, 2, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editMaxNum)).setText("");
		((Button) dialog.findViewById(R.id.btEditOK)).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(25, news.getMaxNum());
	}

	@Test
	public void deleteRemovesTheChannelItsDataAndItsSeed() throws Exception {
		// The feeds must be served so the refresh writes each channel's data file, named after its
		// id with a .gzip ending.
		TestSupport.startInternet();
		DownloadTest.press(ui, R.id.btRefresh);
		Channel science = DownloadTest.channel(ui, 2);
		File data = new File(Configuration.getInstance().getData_path(), science.getId() + ".gzip");
		assertTrue(data.exists());
		// Deleting position 2 must remove the channel from the grid, delete its data file and drop
		// the seed with its URL, leaving three seeds.
		DownloadTest.contextMenu(ui, 1, 2); // delete
		assertEquals("World News;Sports Today;Tech Notes;", AddChannelTest.titles(ui));
		assertFalse(data.exists());
		assertNull(SharedData.getChannelsModel().findRssSeedByUrl("http://science.example.org/rdf.xml"));
		assertEquals(3, SharedData.getChannelsModel().getSeeds().size());
	}

	@Test
	public void settingsReachConfigurationWhenLeft() {
		shadowOf(ui).clickMenuItem(1); // settings
		// Menu item 1 fires the intent the Preferences screen is built from; the controller is
		// kept so the screen can be paused later.
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class,
				shadowOf(ui).getNextStartedActivity()).setup();
		Preferences settings = controller.get();
		((ListPreference) settings.findPreference(AndroidEnvUtil.ITEMS_PER_PAGE_PREF)).setValue("20");
		((ListPreference) settings.findPreference(AndroidEnvUtil.DOWNLOAD_THREAD_COUNT_PREF)).setValue("3");
		((ListPreference) settings.findPreference(AndroidEnvUtil.MAX_NEWS_ITEM_LIST)).setValue("50");
		// The values are checked after pause, the point where leaving the screen is expected to
		// apply them.
		controller.pause();
		assertEquals(20, Configuration.getInstance().getShowCount());
		assertEquals(3, Configuration.getInstance().getWorkerNum());
		// The max-items setting is expected on a channel added after the change, which gets a max
		// number of 50.
		Channel added = new Channel();
		added.setTitle("Added");
		added.setType(Channel.CHANNEL_RSS);
		added.setXmlUrl("http://herald.example.org/rss.xml");
		SharedData.addChannel(added);
		assertEquals(50, added.getMaxNum());

		((SuggestionPreference) settings.findPreference("suggestionPref")).onClick();
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(settings.getString(R.string.suggestion_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The about entry's click listener shows a dialog with the software description as its
		// message and the version string as its title.
		settings.findPreference(Preferences.ABOUT_PREF).getOnPreferenceClickListener()
				.onPreferenceClick(settings.findPreference(Preferences.ABOUT_PREF));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.softwareDesc), shadowOf(about).getMessage().toString());
		assertEquals(settings.getString(R.string.app_version), shadowOf(about).getTitle().toString());
	}

	@Test
	public void uncaughtExceptionLeavesItsTraceInTheDataFolder() throws Exception {
		// Nothing in the thread catches the exception, so it reaches whatever uncaught-exception
		// handler is installed.
		Thread thread = new Thread() {
			public void run() {
				throw new IllegalStateException("worker failed");
			}
		};
		thread.start();
		// join waits for that handler to finish before the folder is listed.
		thread.join();
		File[] logs = new File(Configuration.getInstance().getData_path()).listFiles((dir, n) -> n.endsWith(".stacktrace"));
		// Exactly one trace file must exist; the listed names serve as the failure message.
		assertEquals(Arrays.toString(logs), 1, logs.length);
		String trace = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(trace.contains("IllegalStateException: worker failed"));
	}
}
