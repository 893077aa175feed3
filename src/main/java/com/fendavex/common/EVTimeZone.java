package com.fendavex.common;

/**
 * One entry of the EVTimeZones table. minute is never negative; it takes the sign of hour.
 */
public class EVTimeZone {
	String name;
	int hour;
	int minute;

	public EVTimeZone(String name, int hour, int minute) {
		this.name = name;
		this.hour = hour;
		this.minute = minute;
	}

	/** Offset from GMT in seconds, east positive: (-9, 30) gives -34200. */
	public int getGMTDiff() {
		int diff = Math.abs(hour) * 3600 + minute * 60;
		return hour < 0 ? -diff : diff;
	}
}
