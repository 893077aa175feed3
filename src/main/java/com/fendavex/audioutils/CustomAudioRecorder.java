package com.fendavex.audioutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone (voice communication, 8 kHz 16-bit mono) on a thread and hands each
 * 20 ms chunk (320 bytes), scaled by talkVol tenths, to the listener.
 */
public class CustomAudioRecorder {
	private static final int CHUNK = 320;
	/** Talk gain in tenths: 10 leaves the level as recorded. */
	public static int talkVol = 10;

	public interface AudioRecordResult {
		void AudioRecordData(byte[] data, int len);
	}

	private final AudioRecordResult result;
	private Thread thread = null;

	public CustomAudioRecorder(Context context, AudioRecordResult result) {
		this.result = result;
	}

	public synchronized void StartRecord() {
		if (thread != null) return;
		thread = new Thread("AudioRecorder") {
			@Override
			public void run() {
				int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, CHUNK * 4));
				if (record.getState() != AudioRecord.STATE_INITIALIZED) {
					record.release();
					return;
				}
				record.startRecording();
				long start = System.currentTimeMillis(), bytes = 0;
				while (!isInterrupted()) {
					byte[] data = new byte[CHUNK];
					int len = record.read(data, 0, CHUNK);
					if (len <= 0) continue;
					// keeps to the sample clock where read() does not block (no microphone)
					long ahead = start + (bytes += len) / 16 - System.currentTimeMillis();
					if (ahead > 0) {
						try {
							Thread.sleep(ahead);
						} catch (InterruptedException e) {
							break;
						}
					}
					if (talkVol != 10) gain(data, len);
					result.AudioRecordData(data, len);
				}
				record.stop();
				record.release();
			}
		};
		thread.start();
	}

	public synchronized void StopRecord() {
		if (thread == null) return;
		thread.interrupt();
		thread = null;
	}

	private static void gain(byte[] data, int len) {
		for (int i = 0; i + 1 < len; i += 2) {
			int s = (short) ((data[i] & 0xff) | (data[i + 1] << 8)) * talkVol / 10;
			s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
			data[i] = (byte) s;
			data[i + 1] = (byte) (s >> 8);
		}
	}
}
