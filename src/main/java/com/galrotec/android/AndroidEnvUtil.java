/*
 * Prepares the app's storage and settings at start-up and keeps them in the Configuration
 * singleton. initEnvironment resolves the external data folder, creates the config folder in
 * internal storage and the data folder on external storage, copies the default OPML asset on first
 * run, builds the channels model from that file, loads the configuration and copies user
 * preferences into it. backupOPMLFile and restoreOPMLFile read the config path stored here, so
 * initEnvironment must run before them.
 */
package com.galrotec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Environment utility functions
 */
public class AndroidEnvUtil {

	public static final String SUFFIX_BAK = ".bak";
	public static final String HTML_TEMPLATE = "file:///android_asset/htmltemplate.html";

	public static final int MAX_DOWNLOAD_NEWS_ITEM_COUNT = 30;

	public static final String CLICK_TO_OPEN_CONTENT_PREF = "clickToOpenContentPref";
	public static final String DISABLE_SHAKE_PREF = "disableSharePref";	
	public static final String REFRESH_CHANNEL_ON_OPEN_PREF = "refreshChannelOnOpenPref";
	public static final String DOWNLOAD_THREAD_COUNT_PREF = "downloadThreadCountPref";
	public static final String ITEMS_PER_PAGE_PREF = "itemsPerPagePref";
	public static final String MAX_NEWS_ITEM_LIST = "maxNewsItemList";
	
	

	public static final String ANDROID_DATA = "/Android/data/";
	public static final String FILES = "/files";

	/**
	 * Returns the external path /Android/data/<package>/files when it is a folder. If a plain file
	 * sits there, the method only logs and still returns that path. mkdir creates only the last
	 * folder, so it fails when the parent folders are absent, and the app's external files folder
	 * is used instead.
	 */
	public static String getDataPath(Context context) {
		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
		File dataFolder = new File(externalPath.getAbsolutePath() + ANDROID_DATA
				+ packageName + FILES);

		if (dataFolder.exists() && dataFolder.isDirectory()) {
			return dataFolder.getAbsolutePath();
		} else if (dataFolder.exists()) {
			if (Util.DEBUG) {
				Logger.log("File Manager not exists");
			}
		} else {
			boolean done = dataFolder.mkdir();
			if (!done) {
				dataFolder = context.getExternalFilesDir(null);

				if (dataFolder.exists()) {
					if (Util.DEBUG) {
						Logger.log("Create data folder ok");
					}
				} else {
					if (Util.DEBUG) {
						Logger.log("File Manager: Could not create");
					}
				}
			}
		}

		return dataFolder.getAbsolutePath();
	}

	/**
	 * Returns 0 when every step succeeds and -1 on the first exception, with the stack trace
	 * printed.
	 */
	public static int initEnvironment(Context context) {
		try {
			Configuration config = Configuration.getInstance();
			// init directories

			// init <home>
			final String dataRootPath = getDataPath(context);

			// init <home>/config
			String configPath = context.getFilesDir().getAbsolutePath()
					+ File.separator + "config";
			File file = new File(configPath);
			if (!file.exists()) {
				file.mkdir();
			}

			// init <home>/data
			String dataPath = dataRootPath
					+ File.separator + "data";
			file = new File(dataPath);
			if (!file.exists()) {
				file.mkdir();
			}

			// The paths are stored before the OPML path is built, because that path is read back
			// from the configuration.
			config.setConfig_path(configPath);
			config.setData_path(dataPath);

			// init default opml file path
			String opmlFile = config.getConfig_path()
					+ File.separator
					+ config.getDefault_opml_name();

			// if couldn't find default OPML file, copy it from assets
			file = new File(opmlFile);

			// Happens only when no OPML file exists yet, so later runs keep the user's edited
			// copy.
			if (!file.exists()) {
				InputStream istream = context.getAssets().open(
						config.getDefault_opml_name());
				OutputStream out = new FileOutputStream(opmlFile);
				try {
					copyFile(istream, out);
				} finally {
					istream.close();
					out.close();
				}
			}

			InputStream is = new FileInputStream(opmlFile);

			// init rss model
			try {
				// The channels model is built from the OPML file on disk, either the user's copy
				// or the one just copied from the assets.
				SharedData.createNewChannelsModel(is);
			} finally {
				is.close();
			}

			// init config.xml
			Configuration.getInstance().load();

			// init preference values
			initPrefs(context);
			
			//max connections
			System.setProperty("http.maxConnections", "1");//max connection 1
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Overwrites the OPML file's path plus .bak with the current OPML file; does nothing when
	 * there is no OPML file, and copy errors are only printed.
	 */
	public static void backupOPMLFile() {
		Configuration config = Configuration.getInstance();
		String opmlFile = config.getConfig_path()
				+ File.separator
				+ config.getDefault_opml_name();
		File file = new File(opmlFile);
		if (file.exists()) {
			InputStream istream;
			try {
				istream = new FileInputStream(file);
				OutputStream out = new FileOutputStream(opmlFile
						+ SUFFIX_BAK);
				try {
					copyFile(istream, out);
				} finally {
					istream.close();
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the channels model straight from the .bak file without copying it back, so the OPML
	 * file on disk stays as it was.
	 */
	public static void restoreOPMLFile() {
		Configuration config = Configuration.getInstance();
		String opmlFile = config.getConfig_path()
				+ File.separator
				+ config.getDefault_opml_name();
		File file = new File(opmlFile + SUFFIX_BAK);
		if (file.exists()) {

			try {
				InputStream istream = new FileInputStream(opmlFile
						+ SUFFIX_BAK);
				SharedData.createNewChannelsModel(istream);
				istream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1 and closes neither stream; callers close both.
	 */
	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Defaults are true, true, "2", "10" and "80". The numeric preferences are stored as strings
	 * and parsed, so a non-numeric value throws NumberFormatException, which initEnvironment turns
	 * into a -1 result.
	 */
	public static void initPrefs(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Configuration.getInstance().setClick_show_content(prefs.getBoolean(CLICK_TO_OPEN_CONTENT_PREF, true));
		Configuration.getInstance().setRefreshChannelOnOpen(prefs.getBoolean(REFRESH_CHANNEL_ON_OPEN_PREF, true));
		String downThreadCountStr = prefs.getString(DOWNLOAD_THREAD_COUNT_PREF, "2");		
		Configuration.getInstance().setWorkerNum(Integer.parseInt(downThreadCountStr));
		String showCountStr = prefs.getString(ITEMS_PER_PAGE_PREF, "10");	
		Configuration.getInstance().setShowCount(Integer.parseInt(showCountStr));
		String maxNewsLimitStr = prefs.getString(MAX_NEWS_ITEM_LIST, "80");	
		Configuration.getInstance().setChannel_maxNum(Integer.parseInt(maxNewsLimitStr));
	}

	public static final int SWIPE_MIN_DISTANCE = 300;
	public static final int SWIPE_MAX_OFF_PATH = 100;
	public static final int SHAKE_INTERVAL = 5000;

	/**
	 * An unset key reads as false.
	 */
	public static boolean getPreference(Context context, String keyPref) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(keyPref, false);
	}

	public static void setPreference(Context context, String keyPref, boolean valuePref) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes the value synchronously before the method returns.
		pref.edit().putBoolean(keyPref, valuePref).commit();
	}
}
