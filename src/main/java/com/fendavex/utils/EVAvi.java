/*
 * Records H.264 video, with optional PCM audio, into an AVI file that Avi can read back. WriteOpen
 * writes a header that ends at the movi list, holding zero counts. WriteFrame appends each chunk
 * and a 16-byte index entry. WriteClose appends idx1 and rewrites the header with the counts
 * gathered meanwhile. The rewritten header has the same length because audioRate, and so the
 * stream count, is set only in WriteOpen.
 */
package com.fendavex.utils;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.Size;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Writes a RIFF AVI: one H.264 video stream ('H264', Annex-B frames in 00dc chunks) and, when opened with an
 * audio rate, one 16-bit mono PCM stream (01wb chunks), closed with an idx1 index. A size of 0 is taken from
 * the first SPS. WriteClose may be called again or from another thread.
 */
public class EVAvi {
	public static final int FRAME_AUDIO = 1;
	public static final int FRAME_VIDEO = 2;

	private RandomAccessFile file;
	private ByteBuffer index;
	private int width, height, fps, audioRate, frames, audioBytes, maxChunk;
	private long moviPos;

	/**
	 * @param audioRate PCM sample rate of the audio stream, 0 for video only
	 */
	public synchronized void WriteOpen(String path, int audioRate, int height, int width, int fps) {
		// Finishes any file still open, so reopening never leaves an earlier recording without its
		// index.
		WriteClose();
		try {
			file = new RandomAccessFile(path, "rw");
			// Truncates an existing file, since chunks are appended at file.length().
			file.setLength(0);
			this.width = width;
			this.height = height;
			this.fps = fps > 0 ? fps : 25;
			this.audioRate = audioRate;
			frames = audioBytes = maxChunk = 0;
			index = ByteBuffer.allocate(16 * 1024).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			file.write(header());
			// Offset of the movi fourcc, to which idx1 offsets are relative: 220 for video only
			// (224-byte header), 322 with audio.
			moviPos = file.length() - 4;
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
	}

	public synchronized void WriteFrame(int type, byte[] data, int len) {
		if (file == null || len <= 0) return;
		boolean video = type != FRAME_AUDIO;
		int flags = 0;
		if (video) {
			frames++;
			if (isKey(data, len)) flags = 0x10;
		} else {
			audioBytes += len;
			flags = 0x10;
		}
		try {
			long pos = file.length();
			// RIFF needs even chunk lengths, so the data is padded with a zero byte: len 5 gives 8
			// + 5 + 1 = 14 bytes.
			ByteBuffer b = le(8 + len + (len & 1));
			b.put((video ? "00dc" : "01wb").getBytes()).putInt(len).put(data, 0, len);
			file.seek(pos);
			file.write(b.array());
			// The index doubles whenever less than one 16-byte entry fits.
			if (index.remaining() < 16) {
				ByteBuffer n = le(index.capacity() * 2);
				index.flip();
				index = n.put(index);
			}
			index.put((video ? "00dc" : "01wb").getBytes()).putInt(flags).putInt((int) (pos - moviPos)).putInt(len);
			maxChunk = Math.max(maxChunk, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void WriteClose() {
		if (file == null) return;
		try {
			long end = file.length();
			file.seek(end);
			// The movi size is end - moviPos, which counts the movi fourcc and every padded chunk.
			file.write(le(8).put("idx1".getBytes()).putInt(index.position()).array());
			file.write(index.array(), 0, index.position());
			long total = file.length();
			file.seek(0);
			byte[] h = header();
			// The RIFF size excludes its own 8-byte head; the movi list size sits 8 bytes before
			// the header's end.
			ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, (int) (total - 8))
					.putInt(h.length - 8, (int) (end - moviPos));
			file.write(h);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = null;
	}

	private boolean isKey(byte[] data, int len) {
		ByteBuffer b = ByteBuffer.wrap(data, 0, len);
		boolean key = false;
		ByteBuffer nal;
		while ((nal = H264Utils.nextNALUnit(b)) != null) {
			if (!nal.hasRemaining()) continue;
			int t = nal.get(nal.position()) & 0x1f;
			// Type 7 is SPS and 5 is IDR; when the file was opened with width 0, the SPS sets the
			// size that WriteClose writes into the header.
			if (t == 7 && width == 0) {
				nal.get();
				Size s = H264Utils.getPicSize(H264Utils.readSPS(nal));
				width = s.getWidth();
				height = s.getHeight();
			}
			key |= t == 5 || t == 7;
		}
		return key;
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
	}

	// RIFF .. LIST hdrl (avih, strl vids [, strl auds]) LIST movi; sizes of RIFF and movi are patched on close
	private byte[] header() {
		int streams = audioRate > 0 ? 2 : 1;
		// Each strl counts its fourcc, a 64-byte strh chunk and its strf chunk: 48 bytes for the
		// video bitmap header, 26 for the 18-byte PCM wave format.
		int strlV = 4 + 64 + 48, strlA = 4 + 64 + 26;
		int hdrl = 4 + 64 + 8 + strlV + (streams == 2 ? 8 + strlA : 0);
		// Video only: 12 + 8 + 192 + 12 = 224 bytes.
		ByteBuffer b = le(12 + 8 + hdrl + 12);
		b.put("RIFF".getBytes()).putInt(0).put("AVI ".getBytes());
		b.put("LIST".getBytes()).putInt(hdrl).put("hdrl".getBytes());
		// Flag 0x10 marks an idx1 index; frames and maxChunk stay 0 until WriteClose.
		b.put("avih".getBytes()).putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(frames)
				.putInt(0).putInt(streams).putInt(maxChunk).putInt(width).putInt(height).putLong(0).putLong(0);
		b.put("LIST".getBytes()).putInt(strlV).put("strl".getBytes());
		// Scale 1 over rate fps gives fps frames per second; Avi reads these at strh offsets 28
		// and 32.
		b.put("strh".getBytes()).putInt(56).put("vids".getBytes()).put("H264".getBytes()).putInt(0).putInt(0)
				.putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames).putInt(maxChunk).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		b.put("strf".getBytes()).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
				.putShort((short) 24).put("H264".getBytes()).putInt(width * height * 3).putLong(0).putLong(0);
		if (streams == 2) {
			b.put("LIST".getBytes()).putInt(strlA).put("strl".getBytes());
			// Scale 2 over rate audioRate*2 gives audioRate samples a second, so length counts
			// 2-byte samples: audioBytes / 2.
			b.put("strh".getBytes()).putInt(56).put("auds".getBytes()).putInt(0).putInt(0).putInt(0).putInt(0)
					.putInt(2).putInt(audioRate * 2).putInt(0).putInt(audioBytes / 2).putInt(audioRate * 2)
					.putInt(-1).putInt(2).putLong(0);
			b.put("strf".getBytes()).putInt(18).putShort((short) 1).putShort((short) 1).putInt(audioRate)
					.putInt(audioRate * 2).putShort((short) 2).putShort((short) 16).putShort((short) 0);
		}
		b.put("LIST".getBytes()).putInt(4).put("movi".getBytes());
		return b.array();
	}
}
