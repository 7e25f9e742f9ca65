/*
 * Static logging facade with the android.util.Log method names, in which each call goes through
 * internalLog. internalLog always writes to logcat and, once init has created the file handler,
 * also publishes a java.util.logging record to rotating files under the app's files directory.
 * Before init, or if opening the files failed, messages reach logcat only. levelToStr maps
 * java.util.logging levels back to the Android-style names, mirroring the mapping in internalLog.
 */
package com.taldalio.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import app.client.support2.LogFormatter;

public class Log {
	private static FileHandler fileHandler;
	/** Directory holding the rotating log files. */
	private static File writeInLogFile;
	
	public static void d(String tag, String msg) {
		internalLog(android.util.Log.DEBUG, tag, msg, null); 
	}

	public static void e(String tag, String msg) {
		internalLog(android.util.Log.ERROR, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		internalLog(android.util.Log.INFO, tag, msg, null); 
	}

	public static void v(String tag, String msg) {
		internalLog(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		internalLog(android.util.Log.WARN, tag, msg, null);
	}

	/**
	 * wtf logs at ERROR through println rather than android.util.Log.wtf, so it behaves exactly
	 * like e.
	 */
	public static void wtf(String tag, String msg) {
		internalLog(android.util.Log.ERROR, tag, msg, null); 
	}

	public static void d(String tag, String msg, Throwable e) {
		internalLog(android.util.Log.DEBUG, tag, msg, e);
	}

	public static void e(String tag, String msg, Throwable e) {
		internalLog(android.util.Log.ERROR, tag, msg, e);
	}

	public static void i(String tag, String msg, Throwable e) {
		internalLog(android.util.Log.INFO, tag, msg, e);
	}

	public static void v(String tag, String msg, Throwable e) {
		internalLog(android.util.Log.VERBOSE, tag, msg, e);
	}

	public static void w(String tag, String msg, Throwable e) {
		internalLog(android.util.Log.WARN, tag, msg, e);
	}

	public static File getLogsDir() {
		return writeInLogFile;
	}

	public static void init(Context context) {
		// The non-null guard makes repeated calls no-ops, and a failed attempt leaves fileHandler
		// null so a later call tries again.
		if (fileHandler != null) {
			return;
		}
		try {
			File mainDir = context.getFilesDir();
			writeInLogFile = new File(mainDir.getAbsolutePath(), "logs");
			writeInLogFile.mkdirs();
			// FileHandler rotates through 5 files of at most 300 KB (307200 bytes) each; with no
			// %g in the pattern and a count above 1, the generation number is appended as
			// nubo_log.0 to nubo_log.4. append=false starts the files fresh instead of extending
			// them.
			fileHandler = new FileHandler(writeInLogFile.getAbsolutePath() + "/nubo_log", 300 * 1024, 5, false);

			LogFormatter logFormatter = new LogFormatter();
			fileHandler.setFormatter(logFormatter);
		} catch (IOException ex) {
			android.util.Log.e("Log", "Unable to open file handler for logging", ex);
		}
	}

	public static void internalLog(int lvl, String tag, String msg, Throwable e) {
		// The stack trace is appended directly to msg with no separator, and the same combined
		// text goes to both logcat and the file.
		if (e != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter w = new PrintWriter(stringWriter);
			e.printStackTrace(w);
			msg += stringWriter.toString();
		}
		android.util.Log.println(lvl, tag, msg);

		if (fileHandler != null) {
			// FINE is the fallback, so VERBOSE and any unlisted level are written as FINE, which
			// levelToStr later reports as VERBOSE.
			Level jutilLevel = Level.FINE;
			switch (lvl) {
			case android.util.Log.DEBUG:
				jutilLevel = Level.CONFIG;
				break;
			case android.util.Log.INFO:
				jutilLevel = Level.INFO;
				break;
			case android.util.Log.WARN:
				jutilLevel = Level.WARNING;
				break;
			case android.util.Log.ERROR:
				jutilLevel = Level.SEVERE;
				break;
			}
			LogRecord record = new LogRecord(jutilLevel, tag + ": " + msg);
			fileHandler.publish(record);
		}
	}

	/**
	 * Compares numeric values, so any Level with the same intValue matches; FINE and every other
	 * level fall through to VERBOSE.
	 */
	public static String levelToStr(Level level) {
		if (level.intValue() == Level.SEVERE.intValue()) {
			return "ERROR";
		} else if (level.intValue() == Level.WARNING.intValue()) {
			return "WARN";
		} else if (level.intValue() == Level.INFO.intValue()) {
			return "INFO";
		} else if (level.intValue() == Level.CONFIG.intValue()) {
			return "DEBUG";
		}
		return "VERBOSE";
	}

}
