package com.jalritro.androidrss;

import android.widget.GridView;

import com.galrotec.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, run by README's start command: starts the internet stand-in,
 * starts RssFeedsUI on a fresh data folder, presses refresh, waits for the workers and prints each
 * grid cell's channel title and unread count before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.startInternet();
		final RssFeedsUI ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		GridView grid = (GridView) ui.findViewById(R.id.rssfeedsview);
		print("Start", grid);
		ui.findViewById(R.id.btRefresh).performClick();
		TestSupport.idleUntil(() -> !ui.isDownloading);
		print("After refresh", grid);
	}

	private static void print(String heading, GridView grid) {
		System.out.println("== " + heading + ": " + grid.getAdapter().getCount() + " channels");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Channel channel = (Channel) grid.getAdapter().getItem(i);
			System.out.println(channel.getTitle() + "\tunread " + channel.getUnreadNum()
					+ (channel.getLastRefreshStatus() ? "" : "\terror"));
		}
	}
}
