package com.fendavex.audioutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the 8 kHz 16-bit mono PCM chunks of a CustomBuffer on the voice-call stream, set up as
 * DuplexWizardActivity calibrates it (communication mode, speaker on).
 */
public class AudioPlayer {
	public static boolean isHalfDuplex = false;
	public static boolean isFullDuplex = true;

	private final Context context;
	private final CustomBuffer buffer;
	private Thread thread = null;
	/** The chunk being played, the far-end reference sent with each mic chunk. */
	private volatile byte[] playData = null;

	public AudioPlayer(Context context, CustomBuffer buffer) {
		this.context = context;
		this.buffer = buffer;
	}

	public synchronized void AudioPlayStart() {
		if (thread != null) return;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		am.setSpeakerphoneOn(true);
		thread = new Thread("AudioPlayer") {
			@Override
			public void run() {
				int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 640) * 2, AudioTrack.MODE_STREAM);
				track.play();
				while (!isInterrupted()) {
					CustomBufferData d = buffer.removeData();
					if (d == null) continue;
					playData = d.data;
					track.write(d.data, 0, d.head.length);
				}
				track.stop();
				track.release();
			}
		};
		thread.start();
	}

	public synchronized void AudioPlayStop() {
		if (thread == null) return;
		thread.interrupt();
		thread = null;
		playData = null;
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
	}

	public byte[] getPlayData() {
		return playData;
	}
}
