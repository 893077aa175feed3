package com.fendavex.utils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.*;

public class AviTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Video frame i: a 320x240 key frame (SPS, PPS, IDR) every tenth, a P slice between. */
	private static byte[] video(int i) {
		if (i % 10 == 0) {
			ByteBuffer b = H264Encoder.createH264Encoder().encodeIDRFrame(Picture.create(320, 240, ColorSpace.YUV420J), ByteBuffer.allocate(50000));
			return Arrays.copyOfRange(b.array(), b.position(), b.limit());
		}
		return new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9a, (byte) i, 7, 7, 7};
	}

	/** 100 ms of 8 kHz 16-bit sound, distinct per i. */
	private static byte[] sound(int i) {
		byte[] b = new byte[1600];
		Arrays.fill(b, (byte) i);
		return b;
	}

	private static byte[] read(Avi avi) {
		byte[] f = avi.Frame();
		return f == null ? null : Arrays.copyOf(f, avi.frameSize());
	}

	@Test
	public void videoAndSoundWrittenByEVAviReadBackInOrderWithSizeRateTimesAndSeek() throws Exception {
		String path = tmp.newFile("r.avi").getPath();
		EVAvi w = new EVAvi();
		w.WriteOpen(path, 8000, 0, 0, 10); // a size of 0 comes from the first SPS
		for (int i = 0; i < 20; i++) {
			w.WriteFrame(EVAvi.FRAME_VIDEO, video(i), video(i).length);
			w.WriteFrame(EVAvi.FRAME_AUDIO, sound(i), 1600);
		}
		w.WriteClose();
		w.WriteClose(); // a second close (the recorder's stop and its writer thread) keeps the file

		Avi avi = new Avi();
		assertTrue(avi.Open(path));
		assertEquals(320, avi.getWidth());
		assertEquals(240, avi.getHeight());
		assertEquals(10, avi.getFrameRate());
		assertEquals(2, avi.TotalDuration());
		for (int i = 0; i < 20; i++) {
			assertArrayEquals(video(i), read(avi));
			assertFalse(avi.isAudioFrame());
			assertEquals(i * 100, avi.Duration());
			assertArrayEquals(sound(i), read(avi));
			assertTrue(avi.isAudioFrame());
			assertEquals(i * 100, avi.Duration());
		}
		assertNull(read(avi));
		assertEquals(0, avi.frameSize());

		avi.Seek(1550); // from the key frame before: 1000 ms
		assertArrayEquals(video(10), read(avi));
		assertEquals(1000, avi.Duration());
		avi.Seek(0);
		assertArrayEquals(video(0), read(avi));
		avi.Close();
	}
}
