package com.fendavex.audioutils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queue of audio chunks between the network thread and AudioPlayer. It keeps at most MAX chunks
 * (about two seconds of device audio) and drops the oldest, so playback lag stays small.
 */
public class CustomBuffer {
	private static final int MAX = 50;
	private final LinkedBlockingQueue<CustomBufferData> queue = new LinkedBlockingQueue<CustomBufferData>(MAX);

	public void addData(CustomBufferData data) {
		while (!queue.offer(data)) {
			queue.poll();
		}
	}

	/** The oldest chunk, waiting up to 100 ms; null when none came. */
	public CustomBufferData removeData() {
		try {
			return queue.poll(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public void ClearAll() {
		queue.clear();
	}
}
