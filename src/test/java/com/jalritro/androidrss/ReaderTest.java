/*
 * Drives the reader screens from the main RssFeedsUI grid under Robolectric. A grid tap starts
 * RssReaderActivity, a row tap there starts ShowDescription, and the pictures button starts
 * RssImageSwitcher. Each screen is built from the intent the previous screen fired. Every test
 * starts from TestSupport.reset and startInternet, and the channel order it sets up has World News
 * at position 0, Sports Today at 1 and Tech Notes last at 3. The helpers wait for a reader's
 * refresh, read the last script a WebView was sent, and inject flings and swipes; results are
 * checked in SharedData, Configuration and the views.
 */
package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.galrotec.Channel;
import com.galrotec.android.AndroidEnvUtil;
import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Opening a channel, reading an item, bookmarks and pictures, as the user reaches them from RssFeedsUI. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * The main screen, built anew before each test.
	 */
	RssFeedsUI ui;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startInternet();
		// setup takes the activity through create, start and resume, so its grid is laid out
		// before any tap.
		ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
	}

	/** Taps a grid cell and starts the channel screen it asks for; waits for its refresh on open. */
	RssReaderActivity open(int position) throws Exception {
		return open(ui, position);
	}

	/**
	 * performItemClick with a null view fires the grid's item listener for that position. The
	 * activity that listener started is built from its intent and returned only once its refresh
	 * has finished.
	 */
	static RssReaderActivity open(RssFeedsUI ui, int position) throws Exception {
		GridView grid = (GridView) ui.findViewById(R.id.rssfeedsview);
		grid.performItemClick(null, position, position);
		return waitForRefresh(Robolectric.buildActivity(RssReaderActivity.class,
				shadowOf(ui).getNextStartedActivity()).setup().get());
	}

	static RssReaderActivity waitForRefresh(final RssReaderActivity reader) throws Exception {
		// The end of a refresh is taken to be the moment the imageUpdating view turns INVISIBLE;
		// idleUntil keeps checking that condition.
		TestSupport.idleUntil(() -> reader.imageUpdating.getVisibility() == View.INVISIBLE);
		return reader;
	}

	static String lastScript(Activity activity, int webView) {
		// Scripts reach the page as loaded javascript URLs, so the last loaded URL is the last
		// script call.
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
	}

	/** The titles of the rows that the last loadMoreItems handed to the page. */
	static String titles(RssReaderActivity reader) {
		String script = lastScript(reader, R.id.newslistview);
		// The script passes the rows as new Array([...],[...]). The text between "new Array([" (11
		// characters) and the first "],[" is the first array, the titles, each quoted and followed
		// by a comma; for example, two rows A and B give "A","B", with a trailing comma.
		return script.substring(script.indexOf("new Array([") + 11, script.indexOf("],["));
	}

	static <T extends Activity> T start(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checking the target class first makes a wrong screen fail here, with a clear message,
		// before Robolectric builds anything.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lists the channel's items as its page does and taps the row. */
	static ShowDescription showItem(RssReaderActivity reader, int row) {
		// The rows are listed first, as the page lists them on load, and only then is a row picked
		// by its index.
		reader.loadMoreItems(0);
		reader.showNewsItem(row);
		return start(reader, ShowDescription.class);
	}

	/**
	 * Simulates a horizontal fling from fromX to toX at height 100 with an x velocity of 1000. As
	 * the tests show, 50 to 400 moves back and 400 to 50 moves forward. onFling is found by
	 * reflection because the listener is passed as a plain Object, so the method has to be public.
	 */
	static void fling(Object listener, float fromX, float toX) throws Exception {
		MotionEvent e1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0);
		MotionEvent e2 = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0);
		listener.getClass().getMethod("onFling", MotionEvent.class, MotionEvent.class, float.class, float.class)
				.invoke(listener, e1, e2, 1000f, 0f);
	}

	@Test
	public void openChannelListsItemsNewestFirstAndMarksThemSeen() throws Exception {
		// Refreshing every channel first gives World News items to list.
		DownloadTest.press(ui, R.id.btRefresh);
		RssReaderActivity reader = open(0);
		assertEquals("World News", ((TextView) reader.findViewById(R.id.newsListTitle)).getText().toString());
		assertTrue(shadowOf((WebView) reader.findViewById(R.id.newslistview)).getLastLoadDataWithBaseURL().data
				.contains("AndroidRss.loadMoreItems(0)"));

		reader.loadMoreItems(0);
		// The titles arrive newest first.
		assertEquals("\"New bridge opens to traffic\",\"Elections set for spring\",\"Harbour reopens after storm\",",
				titles(reader));
		assertTrue(lastScript(reader, R.id.newslistview).contains("[\"0\",\"0\",\"0\",]"));
		// Opening and listing the channel marks its items seen, so the unread count drops to zero,
		// and the reader reports RESULT_OK to the main screen.
		assertEquals(0, DownloadTest.channel(ui, 0).getUnreadNum());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
	}

	@Test
	public void loadMoreItemsPagesAndRedraws() throws Exception {
		DownloadTest.press(ui, R.id.btRefresh);
		RssReaderActivity reader = open(2);
		// The page size is set after opening. loadMoreItems(start) then sends up to that many rows
		// from start: 0 gives rows 0 and 1, and 2 gives only row 2 of the three.
		Configuration.getInstance().setShowCount(2);
		reader.loadMoreItems(0);
		assertEquals("\"Deep sea vents mapped\",\"Bees learn to count\",", titles(reader));
		reader.loadMoreItems(2);
		assertEquals("\"Telescope finds icy moon\",", titles(reader));
		// the page asks again from 0 when it is reloaded: every page shown so far comes back
		reader.loadMoreItems(0);
		assertEquals("\"Deep sea vents mapped\",\"Bees learn to count\",\"Telescope finds icy moon\",", titles(reader));
		assertTrue(lastScript(reader, R.id.newslistview).contains("[\"2\",\"2\",\"2\",]"));
	}

	@Test
	public void refreshButtonFetchesTheChannel() throws Exception {
		// With refresh on open turned off, channel 3 opens empty, and listing it sends only
		// addMoreItems with no rows.
		Configuration.getInstance().setRefreshChannelOnOpen(false);
		RssReaderActivity reader = open(3);
		assertEquals(0, reader.getTotalCount());
		reader.loadMoreItems(0);
		assertEquals("javascript:addMoreItems();", lastScript(reader, R.id.newslistview));

		// The refresh button fetches the channel itself, after which the two served items are
		// counted.
		reader.findViewById(R.id.btRefresh).performClick();
		waitForRefresh(reader);
		assertEquals(2, reader.getTotalCount());
	}

	@Test
	public void flingSwitchesChannels() throws Exception {
		RssReaderActivity reader = open(0);
		// A back fling on the first channel shows first_channel_warning instead of moving.
		fling(reader.sogl, 50, 400);
		assertEquals(ui.getString(R.string.first_channel_warning), ShadowToast.getTextOfLatestToast());
		fling(reader.sogl, 400, 50);
		assertEquals("Sports Today", ((TextView) reader.findViewById(R.id.newsListTitle)).getText().toString());
		assertEquals(1, SharedData.getCurrentChannelPos());
		// Starting at position 1, two of the three forward flings reach position 3. The third
		// finds no channel after it and shows last_channel_warning.
		for (int i = 0; i < 3; i++) {
			fling(reader.sogl, 400, 50);
		}
		assertEquals("Tech Notes", ((TextView) reader.findViewById(R.id.newsListTitle)).getText().toString());
		assertEquals(ui.getString(R.string.last_channel_warning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void channelMenuItems() throws Exception {
		RssReaderActivity reader = open(1);
		Channel sports = DownloadTest.channel(ui, 1);
		assertEquals(2, sports.getUnreadNum());

		// clickMenuItem takes the item id; the trailing notes name what each id does.
		shadowOf(reader).clickMenuItem(4); // mark all read
		assertEquals(0, sports.getUnreadNum());
		assertTrue(sports.getNewsItems().get(0).isRead());
		// Once everything is marked read, showing unread items only leaves none; a second click
		// turns the filter off and both items come back.
		shadowOf(reader).clickMenuItem(5); // show unread only
		assertEquals(0, reader.getTotalCount());
		shadowOf(reader).clickMenuItem(5);
		assertEquals(2, reader.getTotalCount());

		// Click-open is a toggle, so the current state is read first. The flip must show both in
		// Configuration and in the stored preference.
		boolean clickOpens = Configuration.getInstance().isClick_show_content();
		shadowOf(reader).clickMenuItem(2); // click-open mode
		assertEquals(!clickOpens, Configuration.getInstance().isClick_show_content());
		assertEquals(!clickOpens, AndroidEnvUtil.getPreference(reader, AndroidEnvUtil.CLICK_TO_OPEN_CONTENT_PREF));
		shadowOf(reader).clickMenuItem(3); // shake off
		assertTrue(AndroidEnvUtil.getPreference(reader, AndroidEnvUtil.DISABLE_SHAKE_PREF));

		// Item pages are downloaded only for a channel whose download-content flag is set, so the
		// flag is turned on before the download item is clicked.
		sports.setDownloadContent(true);
		shadowOf(reader).clickMenuItem(0); // download
		waitForRefresh(reader);
		assertTrue(DownloadTest.page(sports, "http://sports.example.com/cup-final.html").exists());
	}

	@Test
	public void readItemShowsItsAbstractAndLinks() throws Exception {
		DownloadTest.press(ui, R.id.btRefresh);
		RssReaderActivity reader = open(0);
		shadowOf(reader).clickMenuItem(2); // click opens the abstract
		// an item without a date, as the parser leaves it, opens too
		SharedData.getCurrentNewsItems().lastElement().setPubDate(null);
		SharedData.getCurrentNewsItems().lastElement().setFetchDate(new java.util.Date());
		ShowDescription item = showItem(reader, 0);
		assertEquals("New bridge opens to traffic", ((TextView) item.findViewById(R.id.descTitle)).getText().toString());
		// The abstract is loaded with loadDataWithBaseURL. It must hold the description and the
		// item's link, both as a direct anchor and as the src parameter of a second link.
		String page = shadowOf(item.myWebview).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("A new bridge across the river opened to traffic."));
		assertTrue(page.contains("<a href=http://news.example.com/world-3.html>"));
		assertTrue(page.contains("gate.baidu.com/tc?from=opentc&src=http://news.example.com/world-3.html"));

		// Share fires a chooser; the text of its wrapped intent starts with the title, a space and
		// the link.
		item.findViewById(R.id.btShare).performClick();
		Intent share = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				"New bridge opens to traffic http://news.example.com/world-3.html"));

		// A back fling on row 0 shows first_item_warning and stays on the first item.
		fling(item.sogl, 50, 400);
		assertEquals(ui.getString(R.string.first_item_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, item.btPictures.getVisibility());
		fling(item.sogl, 400, 50);
		assertEquals("Elections set for spring", ((TextView) item.findViewById(R.id.descTitle)).getText().toString());
		// it has no downloaded images, and shows none of the previous item's
		assertEquals(View.INVISIBLE, item.btPictures.getVisibility());
		// From row 1, the first forward fling reaches row 2. With three rows, the second finds
		// none after it and shows last_item_warning.
		fling(item.sogl, 400, 50);
		fling(item.sogl, 400, 50);
		assertEquals(ui.getString(R.string.last_item_warning), ShadowToast.getTextOfLatestToast());

		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		// Each double tap toggles the title bar between GONE and VISIBLE.
		item.sogl.onDoubleTap(tap);
		assertEquals(View.GONE, item.titlebar.getVisibility());
		item.sogl.onDoubleTap(tap);
		assertEquals(View.VISIBLE, item.titlebar.getVisibility());

		int before = item.myWebview.getScrollY();
		item.sogl.onLongPress(tap);
		// Idling for 600 ms lets the delayed page-down run. It scrolls by the view's height less
		// 20 pixels, so a 480-pixel view moves 460.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(ui.getString(R.string.show_pagedown), ShadowToast.getTextOfLatestToast());
		assertEquals(before + item.myWebview.getHeight() - 20, item.myWebview.getScrollY());
	}

	@Test
	public void bookmarkedItemIsListedAfterARestart() throws Exception {
		DownloadTest.press(ui, R.id.btRefresh);
		RssReaderActivity reader = open(2);
		ShowDescription item = showItem(reader, 1);
		shadowOf(item).clickMenuItem(0); // bookmark this page
		assertEquals(ui.getString(R.string.news_bookmarked), ShadowToast.getTextOfLatestToast());

		// Clearing SharedData's static bookmarkChannel makes the bookmarks list come from what was
		// stored, as it would after a restart.
		TestSupport.setStatic(SharedData.class, "bookmarkChannel", null);
		shadowOf(ui).clickMenuItem(5); // show bookmarks
		// Menu item 5 on the main screen opens a reader on the bookmark channel.
		RssReaderActivity bookmarks = waitForRefresh(start(ui, RssReaderActivity.class));
		assertEquals(ui.getString(R.string.bookmark_channel_title),
				((TextView) bookmarks.findViewById(R.id.newsListTitle)).getText().toString());
		bookmarks.loadMoreItems(0);
		// Only the bookmarked row, row 1 of the science channel, is listed.
		assertEquals("\"Bees learn to count\",", titles(bookmarks));
	}

	@Test
	public void picturesStepThroughImagesAndOnToTheNextItem() throws Exception {
		// Download, unlike refresh, stores the item pages and their images on the device, which is
		// what gives the page its image links and the pictures button.
		DownloadTest.press(ui, R.id.btDownload);
		RssReaderActivity reader = open(0);
		ShowDescription item = showItem(reader, 0);
		// the downloaded page, with its images on this device
		String page = shadowOf(item.myWebview).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("The full report follows"));
		assertTrue(page.contains("AndroidRss.showImage"));
		assertEquals(View.VISIBLE, item.findViewById(R.id.btPictures).getVisibility());

		item.findViewById(R.id.btPictures).performClick();
		// currentPos is static, so it is reset here to start the switcher at its first image
		// whatever ran before.
		TestSupport.setStatic(RssImageSwitcher.class, "currentPos", 0);
		RssImageSwitcher pictures = start(item, RssImageSwitcher.class);
		Gallery gallery = (Gallery) pictures.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		View switcher = pictures.findViewById(R.id.switcher);
		// Leftward swipes of 200 pixels step onward. The checks show the steps running past this
		// item's two images and changing SharedData's current item.
		swipe(switcher, 300, 100);
		assertEquals(2, SharedData.getCurrentNewsPos());
		swipe(switcher, 300, 100);
		assertEquals("Elections set for spring", SharedData.getCurrentNewsItem().getTitle());
		// A swipe of only 2 pixels acts as a tap and toggles the gallery's visibility.
		swipe(switcher, 100, 102);
		assertEquals(View.INVISIBLE, gallery.getVisibility());
		swipe(switcher, 100, 102);
		assertEquals(View.VISIBLE, gallery.getVisibility());

		// the page's script reaches showImage, and no other method of the screen
		Object bridge = shadowOf(item.myWebview).getJavascriptInterface("AndroidRss");
		assertFalse(bridge instanceof Activity);
		java.lang.reflect.Method showImage = bridge.getClass().getMethod("showImage", String.class);
		// setAccessible lets the reflective call go through even if the bridge class is not
		// public; the call must start the image switcher.
		showImage.setAccessible(true);
		showImage.invoke(bridge, "http://news.example.com/img/world-3.png");
		assertNotNull(start(item, RssImageSwitcher.class));
	}

	/**
	 * Sends a down event and, 50 ms later, an up event through the view's own touch dispatch, so
	 * whatever gesture handling the view has is exercised rather than a single listener method.
	 */
	static void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
