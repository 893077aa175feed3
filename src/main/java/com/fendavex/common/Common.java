/*
 * Converts between byte arrays and integers in little-endian order: four bytes to an int, and two
 * bytes to a short and back, with the lowest byte first.
 */
package com.fendavex.common;

public class Common {

	  // Little-endian byte order
	  public static int byte2int(byte[] res, int start)
	  {
	    return (res[(start + 3)] & 0xFF) << 24 | (res[(start + 2)] & 0xFF) << 16 | (res[(start + 1)] & 0xFF) << 8 | (res[(start + 0)] & 0xFF);
	  }

	  public static short byte2short(byte[] b, int index) {
	    return (short)(b[(index + 1)] << 8 | b[(index + 0)] & 0xFF);
	  }

	  public static void short2byte(short n, byte[] buf, int offset)
	  {
	    buf[(0 + offset)] = (byte)(n & 0xFF);
	    buf[(1 + offset)] = (byte)(n >> 8 & 0xFF);
	  }
}
