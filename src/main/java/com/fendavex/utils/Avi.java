package com.fendavex.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the AVI files EVAvi writes: H.264 (Annex-B) video chunks and 16-bit PCM audio chunks, in
 * file order. Times are in milliseconds: a video chunk's from its place and the frame rate, an
 * audio chunk's from the PCM bytes before it. The movi list is walked chunk by chunk, so a file
 * whose sizes were never patched still reads to its end.
 */
public class Avi {
	private RandomAccessFile file;
	private int width, height, rate, scale = 1, byteRate;
	private long microSecPerFrame;
	/** per chunk: file offset of the data, size, time in ms, audio or video, key frame */
	private final List<long[]> chunks = new ArrayList<long[]>();
	private int next;
	private long[] current;
	private byte[] buffer = new byte[0];
	private int frameSize;
	private long totalMs, totalBytes;

	public synchronized boolean Open(String path) {
		try {
			file = new RandomAccessFile(path, "r");
			if (!"RIFF".equals(id(0)) || !"AVI ".equals(id(8))) return false;
			walk(12, file.length(), null);
			if (rate == 0 && microSecPerFrame > 0) {
				rate = 1000000;
				scale = (int) microSecPerFrame;
			}
			long videos = 0, audioBytes = 0;
			for (long[] c : chunks) {
				if (c[3] == 0) {
					c[2] = rate > 0 ? videos * 1000 * scale / rate : 0;
					videos++;
				} else {
					c[2] = byteRate > 0 ? audioBytes * 1000 / byteRate : 0;
					audioBytes += c[1];
				}
				totalBytes += c[1];
			}
			totalMs = Math.max(rate > 0 ? videos * 1000 * scale / rate : 0, byteRate > 0 ? audioBytes * 1000 / byteRate : 0);
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String id(long pos) throws IOException {
		byte[] b = new byte[4];
		file.seek(pos);
		file.readFully(b);
		return new String(b, "US-ASCII");
	}

	private int le32(long pos) throws IOException {
		file.seek(pos);
		return Integer.reverseBytes(file.readInt());
	}

	/** Walks the chunks in [pos, end); type is the stream type of the strl being read. */
	private void walk(long pos, long end, String type) throws IOException {
		while (pos + 8 <= end) {
			String id = id(pos);
			long size = le32(pos + 4) & 0xffffffffL;
			if ("LIST".equals(id)) {
				String list = id(pos + 8);
				if ("movi".equals(list)) {
					movi(pos + 12, size > 4 ? Math.min(pos + 8 + size, end) : end);
				} else {
					walk(pos + 12, Math.min(pos + 8 + size, end), null);
				}
			} else if ("avih".equals(id)) {
				microSecPerFrame = le32(pos + 8);
				width = le32(pos + 40);
				height = le32(pos + 44);
			} else if ("strh".equals(id)) {
				type = id(pos + 8);
				if ("vids".equals(type)) {
					scale = le32(pos + 28);
					rate = le32(pos + 32);
				}
			} else if ("strf".equals(id)) {
				if ("vids".equals(type)) {
					width = le32(pos + 12);
					height = Math.abs(le32(pos + 16));
				} else if ("auds".equals(type)) {
					byteRate = le32(pos + 16);
				}
			}
			pos += 8 + size + (size & 1);
		}
	}

	private void movi(long pos, long end) throws IOException {
		while (pos + 8 <= end) {
			String id = id(pos);
			long size = le32(pos + 4) & 0xffffffffL;
			if ("LIST".equals(id)) {
				pos += 12;
				continue;
			}
			if ("idx1".equals(id) || pos + 8 + size > end) break;
			boolean audio = id.endsWith("wb");
			if (audio || id.endsWith("dc") || id.endsWith("db")) {
				chunks.add(new long[] {pos + 8, size, 0, audio ? 1 : 0, audio ? 0 : isKey(pos + 8, size)});
			}
			pos += 8 + size + (size & 1);
		}
	}

	/** 1 when the video chunk starts with an SPS or IDR slice (3 or 4 byte start code). */
	private long isKey(long pos, long size) throws IOException {
		if (size < 5) return 0;
		byte[] b = new byte[5];
		file.seek(pos);
		file.readFully(b);
		int nal = b[2] == 1 ? b[3] : b[4];
		return (nal & 0x1f) == 7 || (nal & 0x1f) == 5 ? 1 : 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Bits per second over the whole file. */
	public int getBitRate() {
		return totalMs > 0 ? (int) (totalBytes * 8000 / totalMs) : 0;
	}

	public int getFrameRate() {
		return scale > 0 ? rate / scale : 0;
	}

	/** Whole seconds, rounded up; 0 for a file without chunks. */
	public int TotalDuration() {
		return (int) ((totalMs + 999) / 1000);
	}

	/** Reads the next chunk; frameSize() is 0 at the end. */
	public synchronized byte[] Frame() {
		frameSize = 0;
		current = null;
		if (file == null || next >= chunks.size()) return null;
		current = chunks.get(next++);
		int size = (int) current[1];
		if (buffer.length < size) buffer = new byte[size];
		try {
			file.seek(current[0]);
			file.readFully(buffer, 0, size);
			frameSize = size;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	public int frameSize() {
		return frameSize;
	}

	public boolean isAudioFrame() {
		return current != null && current[3] == 1;
	}

	/** Time of the chunk just read, in ms. */
	public long Duration() {
		return current == null ? 0 : current[2];
	}

	/** The next Frame() reads from the last video key frame at or before ms. */
	public synchronized void Seek(long ms) {
		int to = 0;
		for (int i = 0; i < chunks.size(); i++) {
			long[] c = chunks.get(i);
			if (c[3] == 0 && c[2] > ms) break;
			if (c[3] == 0 && c[4] == 1) to = i;
		}
		next = to;
	}

	public synchronized void Close() {
		if (file == null) return;
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = null;
	}
}
