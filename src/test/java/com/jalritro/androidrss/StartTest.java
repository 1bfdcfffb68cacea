/*
 * Checks a first start: the channel grid shows four default channels in order, default.opml is
 * written under the config path, and the data folder is created.
 */
package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.galrotec.Channel;
import com.galrotec.ui.Configuration;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsTheDefaultChannels() {
		RssFeedsUI ui = Robolectric.buildActivity(RssFeedsUI.class).setup().get();
		GridView grid = (GridView) ui.findViewById(R.id.rssfeedsview);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("World News", ((Channel) grid.getAdapter().getItem(0)).getTitle());
		assertEquals("Tech Notes", ((Channel) grid.getAdapter().getItem(3)).getTitle());
		assertTrue(new File(Configuration.getInstance().getConfig_path(), "default.opml").exists());
		assertTrue(new File(Configuration.getInstance().getData_path()).isDirectory());
	}
}
