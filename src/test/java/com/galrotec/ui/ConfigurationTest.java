/*
 * Checks that Configuration.main prints the values it loads from config.xml under a data root
 * given by a system property. The private singleton field is cleared by reflection before and
 * after the call, so a Configuration built by another test cannot answer in its place. System.out
 * and the property are restored in finally.
 */
package com.galrotec.ui;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainPrintsTheSummaryOfTheLoadedValues() throws Exception {
		File config = folder.newFolder(Configuration.CONFIG_FOLDER);
		folder.newFolder(Configuration.DATA_FOLDER);
		Files.write(new File(config, "config.xml").toPath(), ("<config><defaultOpml>feeds.opml</defaultOpml>"
				+ "<channelInterval>5</channelInterval><channelMaxNum>40</channelMaxNum><channelPrompt>false</channelPrompt>"
				+ "<autoClosePromptWindow>false</autoClosePromptWindow><clickShowContent>true</clickShowContent></config>")
				.getBytes("UTF-8"));
		// Clearing theInstance forces main to build a new Configuration, which then reads the
		// property and this folder.
		java.lang.reflect.Field instance = Configuration.class.getDeclaredField("theInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		System.setProperty(Configuration.DATA_ROOT_PROPERTY_NAME, folder.getRoot().getAbsolutePath());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Configuration.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty(Configuration.DATA_ROOT_PROPERTY_NAME);
			instance.set(null, null);
		}
		// channelInterval 5 is printed as 300000, so the interval is read in minutes and shown in
		// milliseconds: 5 × 60 × 1000.
		assertTrue(printed.toString(), printed.toString().contains("feeds.opml:300000:40:false:false:true"));
	}
}
