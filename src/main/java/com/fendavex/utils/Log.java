/*
 * Prints tagged debug messages to standard output only while isDebug is true, and i and e format
 * their output identically.
 */
package com.fendavex.utils;

public class Log {
	public static boolean isDebug = true;

	public static void i(String logTag, String sContent) {
		if (isDebug) {
			System.out.println(logTag + "---" + sContent);
		}
	}

	public static void e(String logTag, String sContent) {
		if (isDebug) {
			System.out.println(logTag + "---" + sContent);
		}
	}

	public static void print(String sContent) {
		if (isDebug) {
			System.out.println("LOG PRINTLN: " + sContent);
		}
	}
}
