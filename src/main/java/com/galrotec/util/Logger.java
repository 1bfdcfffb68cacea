/*
 * Writes timestamped log entries to trace.txt in the configured data directory and echoes them to
 * the console. Both log methods share one writer that is opened on first use; if opening fails it
 * stays null, so each later call tries again while still printing to the console. Each entry is
 * flushed at once, and exceptions get one line per stack frame.
 */
package com.galrotec.util;

import com.galrotec.ui.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	private static Writer _ow = null;
	private static boolean _isLogFile = true;
	
	public static void log(String message) {
		if (_isLogFile && _ow == null) _ow = getWriter();
		try {
			if (_isLogFile && _ow != null) {
				_ow.write(SimpleDateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()))+":"+message);
				_ow.write("\n"); _ow.flush();
			}
			System.out.println(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void log(Exception e) {
		if (_isLogFile && _ow == null) _ow = getWriter();
		try {
			if (_isLogFile && _ow != null) {
				_ow.write(SimpleDateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()))+":"+e.toString());
				_ow.write("\n");
				StackTraceElement[] stackTrace = e.getStackTrace();
				for (int i=0; i<stackTrace.length; i++) {
					_ow.write(stackTrace[i].toString()+"\n");
				}
				_ow.flush();
			}
			e.printStackTrace();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	protected static Writer getWriter() {
		BufferedWriter writer = null;
		try {
			File logfile = new File(Configuration.getInstance().getData_path() + File.separator+"trace.txt");
			// FileWriter without the append flag truncates any trace.txt left by an earlier run.
			writer = new BufferedWriter(new FileWriter
					(logfile));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return writer;
	}
}
