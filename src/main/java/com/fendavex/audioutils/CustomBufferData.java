package com.fendavex.audioutils;

/**
 * One queued audio chunk: head.length bytes of 8 kHz 16-bit PCM in data.
 */
public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
