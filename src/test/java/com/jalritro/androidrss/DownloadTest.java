/*
 * Drives RssFeedsUI's refresh and download buttons, the grid's context menu and a restart under
 * Robolectric, then checks the channels and the pages and images written to disk. Each test starts
 * with TestSupport.reset and its internet. press clicks a button and waits until isDownloading is
 * false. itemsFolder and page work out where a channel's downloads go: one folder per channel id
 * under the data path, and one gzip file per link. Worker threads are counted by their name, which
 * is the get_rss_service string.
 */
package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galrotec.Channel;
import com.galrotec.NewsItem;
import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;
import com.galrotec.util.ImgTagFilter;
import com.galrotec.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Refresh all, download all, one channel's download and what survives a restart, from RssFeedsUI. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startInternet();
	}

	/**
	 * The channel at that grid position, in the adapter's order.
	 */
	static Channel channel(RssFeedsUI ui, int position) {
		return (Channel) ((GridView) ui.findViewById(R.id.rssfeedsview)).getAdapter().getItem(position);
	}

	static void press(final RssFeedsUI ui, int button) throws Exception {
		ui.findViewById(button).performClick();
		// Polls until the UI's flag is false, by which point the workers started by the click have
		// finished.
		TestSupport.idleUntil(() -> !ui.isDownloading);
	}

	static File itemsFolder(Channel channel) {
		// The channel id followed by Channel.ITEMS_FOLDER_SUFFIX, under the data path.
		return new File(Configuration.getInstance().getData_path(), channel.getId() + Channel.ITEMS_FOLDER_SUFFIX);
	}

	static File page(Channel channel, String link) {
		// A page's file name is Util.fromURLToID of its link plus .gzip; the downloader has to use
		// the same mapping, or these lookups find nothing.
		return new File(itemsFolder(channel), Util.fromURLToID(link) + ".gzip");
	}

	/** Chooses an item of the grid's context menu on the cell at position. */
	static void contextMenu(RssFeedsUI ui, int itemId, final int position) {
		// A menu item whose info carries the position, as a long press on the grid would give;
		// onContextItemSelected reads the cell from it.
		ui.onContextItemSelected(new RoboMenuItem(itemId) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void refreshGivesEachChannelItsFeedsItems() throws Exception {
		RssFeedsUI ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		Channel gone = new Channel();
		gone.setTitle("Gone");
		gone.setType(Channel.CHANNEL_RSS);
		gone.setXmlUrl("http://gone.example.com/rss.xml");
		// A fifth channel, whose feed answers 404, is added directly through SharedData.
		SharedData.addChannel(gone);

		press(ui, R.id.btRefresh);

		// The unread counts of the first four cells after one refresh, one per feed.
		int[] unread = { 3, 2, 3, 2 };
		for (int i = 0; i < unread.length; i++) {
			assertEquals(unread[i], channel(ui, i).getUnreadNum());
			assertFalse(channel(ui, i).isRead());
			assertTrue(channel(ui, i).getLastRefreshStatus());
		}
		Vector<NewsItem> items = channel(ui, 2).getNewsItems();
		assertEquals("Telescope finds icy moon", items.get(0).getTitle());
		assertEquals("http://science.example.org/vents.html", items.get(2).getLink());
		// a feed that answers 404 gets the error badge
		assertFalse(gone.getLastRefreshStatus());
		// the progress notification and the saved OPML
		NotificationManager nm = (NotificationManager) ui.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification for the run; its content view is inflated so its progress label can be
		// checked.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		View progress = shadowOf(nm).getAllNotifications().get(0).contentView.apply(ui, null);
		assertEquals(ui.getString(R.string.downloaded_label), ((TextView) progress.findViewById(R.id.down_tv)).getText());
		// The refresh also saved default.opml, with an unread count of 3 written as an attribute.
		assertTrue(Util.convertStreamToString(new FileInputStream(new File(Configuration.getInstance().getConfig_path(),
				"default.opml")), "UTF-8").contains("unreadNum=\"3\""));
	}

	@Test
	public void pressingAgainDuringARunStopsIt() throws Exception {
		RssFeedsUI ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		// A second click during the run sets stopDownload. Once the run ends the flag is false
		// again, so the next run is not stopped by it.
		ui.findViewById(R.id.btDownload).performClick();
		ui.findViewById(R.id.btDownload).performClick();
		assertTrue(ui.stopDownload);
		TestSupport.idleUntil(() -> !ui.isDownloading);
		assertFalse(ui.stopDownload);
		// nothing was downloaded, as the workers stopped before their first seed
		assertFalse(itemsFolder(channel(ui, 0)).exists());
	}

	@Test
	public void leavingOrOneChannelsDownloadDuringARunLeavesTheRunAlone() throws Exception {
		ActivityController<RssFeedsUI> controller = Robolectric.buildActivity(RssFeedsUI.class).setup();
		RssFeedsUI ui = controller.get();
		// one channel's download while a run goes on leaves the run's flags set
		ui.isDownloading = true;
		// isDownloading is set by hand as if a run were going on; the download of one channel must
		// finish without clearing it.
		contextMenu(ui, 0, 2);
		TestSupport.idleUntil(() -> workers(ui) == 0);
		assertTrue(ui.isDownloading);
		ui.isDownloading = false;

		// leaving while the workers run: they end without a crash
		ui.findViewById(R.id.btRefresh).performClick();
		// The activity is destroyed while the refresh workers run; the test then looks for crash
		// traces ending in .stacktrace in the data path and expects none.
		controller.pause().stop().destroy();
		TestSupport.idleUntil(() -> workers(ui) == 0);
		assertEquals(0, new File(Configuration.getInstance().getData_path()).listFiles((dir, n) -> n.endsWith(".stacktrace")).length);
	}

	static long workers(RssFeedsUI ui) {
		// Counts the live threads whose name is the get_rss_service string.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals(ui.getString(R.string.get_rss_service))).count();
	}

	@Test
	public void downloadAllStoresPagesAndImages() throws Exception {
		RssFeedsUI ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		Channel sports = channel(ui, 1);
		// Sports Today downloads without page content, to contrast with World News, which
		// downloads everything.
		sports.setDownloadContent(false);

		press(ui, R.id.btDownload);

		Channel news = channel(ui, 0);
		File page = page(news, "http://news.example.com/world-1.html");
		assertTrue(page.exists());
		// Stored pages are gzip files. In them, scripts are removed and image sources point to
		// file URLs in the channel's items folder.
		String html = Util.convertStreamToString(new GZIPInputStream(new FileInputStream(page)), "UTF-8");
		assertFalse(html.contains("<script"));
		assertTrue(html.contains("file://" + itemsFolder(news).getPath() + File.separator + "world-1.png"));
		// world-1-2.png must hold more than 1000 bytes, which shows image data was written rather
		// than an empty file.
		assertTrue(new File(itemsFolder(news), "world-1-2.png").length() > 1000);
		NewsItem first = news.getNewsItems().get(0);
		assertEquals(1, first.isDownloaded());
		assertTrue(first.getDownloadImages().contains("world-1.png"));
		// without content download only the descriptions' images are fetched
		assertFalse(page(sports, "http://sports.example.com/marathon.html").exists());
		assertTrue(new File(itemsFolder(sports), "marathon.png").exists());
		assertTrue(new File(itemsFolder(sports), "logo.png").exists());
	}

	@Test
	public void pageImagesAndTheChannelsNewsImage() {
		ArrayList<String> srcs = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		// rewriteImgTag fills srcs and names and returns the page with its img tags rewritten. The
		// names keep the entity and the % exactly as written, and the & of the entity is escaped
		// once more inside the showImage call.
		String html = ImgTagFilter.rewriteImgTag("<img src=\"img/o&#39;neil.png\"><img src=\"img/100%.png\">", "file:///d/", srcs, names);
		// the address reaches showImage as it stands in the page
		assertTrue(html.contains("showImage('img/o&amp;#39;neil.png');"));
		assertEquals(Arrays.asList("o&#39;neil.png", "100%.png"), names);
		// An absolute https image address is returned unchanged, whatever page it came from.
		assertEquals("https://cdn.example.com/a.png", Util.getImageAbsoluteURL("http://a.example.com/x.html", "https://cdn.example.com/a.png"));

		// the first image of an item newer than the latest one becomes the news image
		Channel channel = new Channel();
		channel.setNewsImage("old.png");
		NewsItem older = new NewsItem();
		older.setPubDate(new Date(1000000000000L));
		older.addDownloadImage("old.png");
		NewsItem newer = new NewsItem();
		newer.setPubDate(new Date(1100000000000L));
		newer.addDownloadImage("new.png");
		// processDownloadImages returns the item with the later pubDate and takes that item's
		// first image as the channel's news image.
		assertTrue(Util.processDownloadImages(channel, older, newer) == newer);
		assertEquals("new.png", channel.getNewsImage());
	}

	@Test
	public void contextMenuDownloadsOneChannelWithItsItems() throws Exception {
		final RssFeedsUI ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		final Channel science = channel(ui, 2);
		contextMenu(ui, 0, 2); // download
		// Waits for both pages and for the run flag. The other channels are left alone, so World
		// News keeps 0 unread.
		TestSupport.idleUntil(() -> page(science, "http://science.example.org/bees.html").exists()
				&& page(science, "http://science.example.org/moon.html").exists() && !ui.isDownloading);
		assertEquals(3, science.getUnreadNum());
		assertTrue(new File(itemsFolder(science), "bees-2.png").exists());
		assertEquals(0, channel(ui, 0).getUnreadNum());
	}

	@Test
	public void channelsAndItemsSurviveARestart() throws Exception {
		ActivityController<RssFeedsUI> first = Robolectric.buildActivity(RssFeedsUI.class).setup();
		press(first.get(), R.id.btRefresh);
		first.pause().stop().destroy();
		// Leaving the app backs up the OPML as default.opml.bak and writes config.xml.
		assertTrue(new File(Configuration.getInstance().getConfig_path(), "default.opml.bak").exists());
		assertTrue(new File(Configuration.getInstance().getConfig_path(), "config.xml").exists());

		RssFeedsUI ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		// The restarted UI reads back the saved list and items: Tech Notes keeps its 2 unread
		// items and its second item.
		assertEquals("Tech Notes", channel(ui, 3).getTitle());
		assertEquals(2, channel(ui, 3).getUnreadNum());
		assertFalse(channel(ui, 3).isRead());
		assertEquals("Compilers in the browser", channel(ui, 3).getNewsItems().get(1).getTitle());
	}
}
