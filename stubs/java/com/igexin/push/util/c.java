// Stands in for a Getui push SDK utility (com.igexin.push.util.c): the members its store tasks call, without the
// SDK's own work behind them.
package com.igexin.push.util;

public class c {
	public static String c() {
		return null;
	}

	public static void e() {
	}

	public static void a() {
	}
}
