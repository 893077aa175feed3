package com.fendavex.audioutils;

/**
 * Head of one queued audio chunk: the start code 0x00ff00ff and the number of valid bytes.
 */
public class CustomBufferHead {
	public int startcode;
	public int length;
}
