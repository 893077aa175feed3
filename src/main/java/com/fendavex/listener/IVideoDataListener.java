package com.fendavex.listener;

/**
 * Decoded YUV frames and raw H.264 NAL units from a camera.
 */
public interface IVideoDataListener {
	void OnYUVData(String did, byte[] data, int len, int width, int height);
	void OnNALUData(String did, byte[] data, int len, int frameType);
}
