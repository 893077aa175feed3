// Stands in for the sound-wave Wi-Fi set-up library's player (voice.encoder.VoicePlayer): plays encoded data as tones
// through android.media.AudioTrack. Of the frequencies given to setFreqs, the first 16 carry a nibble each (high
// nibble first), then come the start tone, the end tone and the tone that repeats the previous nibble.
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VoicePlayer {
	private static final int RATE = 44100, TONE_MS = 50;
	private int[] freqs;

	public void setFreqs(int[] freqs) {
		this.freqs = freqs.clone();
	}

	/** Plays the data `repeat` times, intervalMs apart, on a thread of its own. */
	public void play(byte[] data, final int repeat, final int intervalMs) {
		final byte[] pcm = tones(data);
		new Thread("VoicePlayer") {
			@Override
			public void run() {
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STREAM);
				track.play();
				try {
					for (int i = 0; i < repeat; i++) {
						if (i > 0) Thread.sleep(intervalMs);
						track.write(pcm, 0, pcm.length);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				track.stop();
				track.release();
			}
		}.start();
	}

	/** 16-bit little-endian PCM: start tone, a tone per nibble, end tone */
	private byte[] tones(byte[] data) {
		int n = RATE * TONE_MS / 1000, last = -1;
		byte[] pcm = new byte[(data.length * 2 + 2) * n * 2];
		int at = tone(pcm, 0, freqs[16], n);
		for (int i = 0; i < data.length * 2; i++) {
			int nibble = (data[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0xf;
			at = tone(pcm, at, freqs[nibble == last ? 18 : nibble], n);
			last = nibble == last ? -1 : nibble;
		}
		tone(pcm, at, freqs[17], n);
		return pcm;
	}

	private static int tone(byte[] pcm, int at, int freq, int n) {
		for (int i = 0; i < n; i++) {
			short v = (short) (Math.sin(2 * Math.PI * freq * i / RATE) * 16000);
			pcm[at++] = (byte) v;
			pcm[at++] = (byte) (v >> 8);
		}
		return at;
	}
}
