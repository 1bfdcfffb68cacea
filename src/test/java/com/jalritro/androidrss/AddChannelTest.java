/*
 * Drives RssFeedsUI under Robolectric through the three tabs of the add-channel screen, the grid's
 * unread-only filter and the OPML restore. setUp resets shared state with TestSupport and starts
 * its internet before the main activity is built. The grid's starting four channels, and the feeds
 * they read, come from TestSupport's data, and the asserted titles and counts depend on it.
 * openTab and gridTitles make the round trip: press add, build a tab's activity from its intent,
 * then hand a result back to the grid.
 */
package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galrotec.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The three ways of adding channels, the unread filter and restoring the OPML, from RssFeedsUI. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddChannelTest.TabHostWithWidget.class)
public class AddChannelTest {

	/** Robolectric's TabHost keeps no tab views; this one gives each tab an indicator in a TabWidget. */
	@Implements(TabHost.class)
	public static class TabHostWithWidget extends ShadowTabHost {
		/**
		 * Created on first use and then kept, so every addTab call and every getTabWidget caller
		 * work on the same widget and its child count.
		 */
		private TabWidget widget;

		@Implementation
		protected TabWidget getTabWidget() {
			if (widget == null) {
				widget = new TabWidget(RuntimeEnvironment.getApplication());
			}
			return widget;
		}

		@Implementation
		protected void addTab(TabHost.TabSpec spec) {
			super.addTab(spec);
			TextView indicator = new TextView(RuntimeEnvironment.getApplication());
			// A layout of zero size: the indicator only has to exist so that getChildCount counts
			// one child per tab.
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			getTabWidget().addView(indicator);
		}
	}

	RssFeedsUI ui;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startInternet();
		ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
	}

	/** Presses the add button and starts the activity of the tab with the given tag. */
	<T extends Activity> T openTab(String tag, Class<T> cls) {
		// The add button starts AddChannelTabActivity, and ReaderTest.start builds the started
		// activity. The tab's activity is then built from that tab's content intent, after the
		// intent's target class is checked.
		ui.findViewById(R.id.btAdd).performClick();
		AddChannelTabActivity tabs = ReaderTest.start(ui, AddChannelTabActivity.class);
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Three children, one per tab, added through TabHostWithWidget.
		assertEquals(3, tabs.getTabHost().getTabWidget().getChildCount());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Back on the grid, as when the add screen returns. */
	String gridTitles() {
		// Delivers RESULT_OK for the add screen, as when that screen finishes, so RssFeedsUI
		// handles the result before titles reads the grid.
		shadowOf(ui).receiveResult(new Intent(ui, AddChannelTabActivity.class), Activity.RESULT_OK, null);
		return titles(ui);
	}

	static String titles(RssFeedsUI ui) {
		GridView grid = (GridView) ui.findViewById(R.id.rssfeedsview);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each title is followed by ';', so four channels read A;B;C;D; and an empty grid
			// gives an empty string.
			titles.append(((Channel) grid.getAdapter().getItem(i)).getTitle()).append(';');
		}
		return titles.toString();
	}

	static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.searchText)).setText(text);
	}

	@Test
	public void byCategoryAddsCheckedAndRemovesUnchecked() throws Exception {
		ChannelTreeViewList tree = openTab("tab1", ChannelTreeViewList.class);
		ExpandableListAdapter adapter = ((ExpandableListView) tree.findViewById(R.id.channelExpandableListView))
				.getExpandableListAdapter();
		// Three category groups. In the first group, World News is already checked because it is
		// subscribed, and Local Herald, the second child, is not.
		assertEquals(3, adapter.getGroupCount());
		CheckBox world = (CheckBox) adapter.getChildView(0, 0, false, null, null).findViewById(R.id.channel_list_checkbox);
		assertTrue(world.isChecked());
		CheckBox herald = (CheckBox) adapter.getChildView(0, 1, false, null, null).findViewById(R.id.channel_list_checkbox);
		assertFalse(herald.isChecked());
		// Checking Local Herald and unchecking the first child of the third group gives one added
		// and one removed channel. Tech Notes then leaves the grid, and Local Herald appears at
		// position 2.
		herald.setChecked(true);
		((CheckBox) adapter.getChildView(2, 0, false, null, null).findViewById(R.id.channel_list_checkbox)).setChecked(false);
		tree.findViewById(R.id.btOK).performClick();
		assertEquals("Channels added: 1\nChannels removed: 1", ShadowToast.getTextOfLatestToast());
		assertTrue(tree.isFinishing());

		assertEquals("World News;Sports Today;Local Herald;Science Daily;", gridTitles());
		// After a refresh, the newly added Local Herald at position 2 has its feed's 2 unread
		// items.
		DownloadTest.press(ui, R.id.btRefresh);
		assertEquals(2, DownloadTest.channel(ui, 2).getUnreadNum());
	}

	@Test
	public void searchAddsCheckedHitsAndNamesSubscribedOnes() throws Exception {
		final AddChannelBySearch search = openTab("tab2", AddChannelBySearch.class);
		// ce matches Science Daily and Space Watch in the directory, in that order; the spinner is
		// hidden once the results are in.
		type(search, "ce");
		search.findViewById(R.id.btSearch).performClick();
		final ListView hits = (ListView) search.findViewById(R.id.searchResultList);
		TestSupport.idleUntil(() -> hits.getAdapter().getCount() > 0);
		assertEquals("Science Daily", hits.getAdapter().getItem(0));
		assertEquals("Space Watch", hits.getAdapter().getItem(1));
		assertEquals(View.INVISIBLE, search.imageUpdating.getVisibility());

		// a term that finds nothing empties the list; a search that cannot reach the directory says so
		type(search, "zzz");
		search.findViewById(R.id.btSearch).performClick();
		TestSupport.idleUntil(() -> search.imageUpdating.getVisibility() == View.INVISIBLE);
		assertEquals(0, hits.getAdapter().getCount());
		// Proxy port 1 makes the directory unreachable. The old value is put back in finally so
		// the later search in this test gets through again.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		search.findViewById(R.id.btSearch).performClick();
		try {
			TestSupport.idleUntil(() -> search.imageUpdating.getVisibility() == View.INVISIBLE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(ui.getString(R.string.warning_no_network), ShadowToast.getTextOfLatestToast());

		type(search, "ce");
		search.findViewById(R.id.btSearch).performClick();
		TestSupport.idleUntil(() -> hits.getAdapter().getCount() > 0);
		// Both hits are checked. Science Daily is already subscribed, so the warning names it, and
		// only Space Watch is added, at the end of the grid, as an RSS channel with its feed
		// address.
		hits.setItemChecked(0, true);
		hits.setItemChecked(1, true);
		search.findViewById(R.id.btAddOK).performClick();
		assertEquals(ui.getString(R.string.warning_channel_exist) + "[Science Daily]", ShadowToast.getTextOfLatestToast());

		assertEquals("World News;Sports Today;Science Daily;Tech Notes;Space Watch;", gridTitles());
		Channel space = DownloadTest.channel(ui, 4);
		assertEquals("http://space.example.net/rss.xml", space.getXmlUrl());
		assertEquals(Channel.CHANNEL_RSS, space.getType());
	}

	@Test
	public void baiduSearchSubscribesToTheTermOnce() throws Exception {
		AddBaiduSearchChannel baidu = openTab("tab3", AddBaiduSearchChannel.class);
		// An empty term is refused with a warning, and the screen stays open.
		baidu.findViewById(R.id.btAddOK).performClick();
		assertEquals(ui.getString(R.string.warning_no_value), ShadowToast.getTextOfLatestToast());
		assertFalse(baidu.isFinishing());
		type(baidu, "bridge");
		baidu.findViewById(R.id.btAddOK).performClick();
		assertTrue(baidu.isFinishing());

		// The same term a second time is refused by name, which leaves one bridge channel; its
		// feed then gives one item.
		baidu = openTab("tab3", AddBaiduSearchChannel.class);
		type(baidu, "bridge");
		baidu.findViewById(R.id.btAddOK).performClick();
		assertEquals(ui.getString(R.string.warning_channel_exist) + "bridge", ShadowToast.getTextOfLatestToast());
		assertFalse(baidu.isFinishing());

		assertEquals("World News;Sports Today;Science Daily;Tech Notes;bridge;", gridTitles());
		DownloadTest.press(ui, R.id.btRefresh);
		Channel bridge = DownloadTest.channel(ui, 4);
		assertEquals(1, bridge.getUnreadNum());
		assertEquals("New bridge opens to traffic", bridge.getNewsItems().get(0).getTitle());
	}

	@Test
	public void unreadFilterShowsOnlyUnreadChannels() throws Exception {
		// Menu item 6 toggles the unread-only view. Before any refresh no channel has unread
		// items, so only a toast appears.
		shadowOf(ui).clickMenuItem(6); // show unread channels
		assertEquals(ui.getString(R.string.no_unread_channel), ShadowToast.getTextOfLatestToast());
		DownloadTest.press(ui, R.id.btRefresh);
		((GridView) ui.findViewById(R.id.rssfeedsview)).performItemClick(null, 1, 1);
		// Opening the second cell reads Sports Today, which leaves three unread channels, with
		// Science Daily moved to position 1.
		shadowOf(ui).clickMenuItem(6);
		GridView grid = (GridView) ui.findViewById(R.id.rssfeedsview);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Science Daily", ((Channel) grid.getAdapter().getItem(1)).getTitle());
		shadowOf(ui).clickMenuItem(6); // show all channels
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void restoreOpmlBringsBackTheListOfTheLastExit() throws Exception {
		// A first run that exits writes the list, which the restore menu item later brings back.
		Robolectric.buildActivity(RssFeedsUI.class).setup().pause().stop().destroy();
		ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		// Context item 1 on cell 0 deletes World News.
		DownloadTest.contextMenu(ui, 1, 0); // delete
		assertEquals("Sports Today;Science Daily;Tech Notes;", titles(ui));
		shadowOf(Looper.getMainLooper()).idle();

		// Menu item 4 restores the OPML saved at the last exit, so World News is back at the front
		// and the grid shows four cells again.
		shadowOf(ui).clickMenuItem(4); // restore OPML
		assertEquals(ui.getString(R.string.restore_succ_info), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) ui.findViewById(R.id.rssfeedsview);
		assertEquals(4, grid.getChildCount());
		assertEquals("World News", ((Channel) grid.getAdapter().getItem(0)).getTitle());
	}
}
