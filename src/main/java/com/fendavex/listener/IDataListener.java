package com.fendavex.listener;

/**
 * PCM audio frames from a camera.
 */
public interface IDataListener {
	void OnData(String did, byte[] data, int len);
}
