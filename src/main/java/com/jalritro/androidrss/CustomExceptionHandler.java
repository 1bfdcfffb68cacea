package com.jalritro.androidrss;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to a file in localPath, then hands the
 * exception on to the handler that was the default when this one was made. url names a server
 * to report to; every caller passes null, so nothing is sent anywhere.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	private String localPath;

	public CustomExceptionHandler(String localPath, String url) {
		this.localPath = localPath;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Screens and workers install a new handler again and again; chaining to an earlier one
		// would write the same trace once per installation.
		if (defaultHandler instanceof CustomExceptionHandler) {
			defaultHandler = ((CustomExceptionHandler) defaultHandler).defaultHandler;
		}
	}

	public void uncaughtException(Thread thread, Throwable e) {
		if (localPath != null) {
			writeToFile(e, "crash-" + System.currentTimeMillis() + ".stacktrace");
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, e);
		} else {
			e.printStackTrace();
		}
	}

	private void writeToFile(Throwable e, String filename) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(new File(localPath, filename)));
			e.printStackTrace(writer);
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
