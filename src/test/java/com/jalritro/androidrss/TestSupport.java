package com.jalritro.androidrss;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrotec.android.SharedData;
import com.galrotec.ui.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helpers: starts the internet stand-in (stubs/WebProxyStub.java) once per JVM and points
 * the JVM's HTTP proxy settings at it, clears the app's static state between tests, and runs the
 * main looper while worker threads finish.
 */
public class TestSupport {

	private static Process internet = null;

	public static synchronized void startInternet() throws Exception {
		if (internet == null) {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			internet = new ProcessBuilder(java, "stubs/WebProxyStub.java", "0").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(internet.getInputStream()));
			String line = out.readLine();
			if (line == null || !line.startsWith("listening on ")) {
				throw new IllegalStateException("internet stand-in did not start: " + line);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", line.substring("listening on ".length()));
			final Process process = internet;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					process.destroy();
				}
			});
		}
	}

	/** Forgets the channels model, settings and bookmarks a previous test left in static fields. */
	public static void reset() throws Exception {
		SharedData.clearChannelsModel();
		setStatic(SharedData.class, "bookmarkChannel", null);
		setStatic(Configuration.class, "theInstance", null);
		setStatic(com.galrotec.android.AndroidTTSUtil.class, "mTts", null);
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until done says so, for at most 60 seconds. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
