package com.fendavex.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs through android.util.Log and, while writing is on, appends each line to
 * <external storage>/<last segment of the log name>.log.
 */
public class LogUtil {
	private static boolean _writeToFile = false;
	private static String _fileName = "log";

	public static void writeLogToFile(boolean write) {
		_writeToFile = write;
	}

	/** name is a package name; its last segment names the file. */
	public static void setLogFileName(String name) {
		_fileName = name.substring(name.lastIndexOf('.') + 1);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		write("I", tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		write("V", tag, msg);
	}

	private static synchronized void write(String level, String tag, String msg) {
		if (!_writeToFile) return;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), _fileName + ".log"), true)) {
			w.write(time + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			Log.e("LogUtil", "write log: " + e.getMessage());
		}
	}
}
