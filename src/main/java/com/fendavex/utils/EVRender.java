/*
 * Shows decoded video on a GLSurfaceView. writeSample, from any thread, copies the Y, U and V
 * planes into direct buffers under the object lock and asks for a redraw. onDrawFrame, on the GL
 * thread, uploads them as three luminance textures only after a new frame and draws a full-view
 * quad through a shader converting to RGB. onSurfaceCreated rebuilds program and textures for each
 * new GL context.
 */
package com.fendavex.utils;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the last I420 frame given to writeSample over the whole view: one luminance texture per
 * plane, converted to RGB (BT.601) in the fragment shader.
 */
public class EVRender implements GLSurfaceView.Renderer {
	private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
			+ "void main() { gl_Position = aPos; vTex = aTex; }";
	/**
	 * Limited-range BT.601: luma is shifted by 16/256 and scaled by 255/219 (1.164); chroma is
	 * centred on 0.5.
	 */
	private static final String FRAGMENT = "precision mediump float; varying vec2 vTex;"
			+ "uniform sampler2D tY; uniform sampler2D tU; uniform sampler2D tV;"
			+ "void main() { float y = 1.164 * (texture2D(tY, vTex).r - 0.0625);"
			+ " float u = texture2D(tU, vTex).r - 0.5; float v = texture2D(tV, vTex).r - 0.5;"
			+ " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";
	// x, y, s, t of a triangle strip covering the view
	private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

	private final GLSurfaceView view;
	/**
	 * Texture t is 1 at the bottom edge, so the frame's first row, uploaded at t = 0, is drawn at
	 * the top.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer().put(QUAD);
	private final int[] textures = new int[3];
	private int program;
	private ByteBuffer[] planes;
	private int width, height;
	private boolean changed;

	public EVRender(GLSurfaceView view) {
		this.view = view;
		// GLSurfaceView requires this before setRenderer.
		view.setEGLContextClientVersion(2);
	}

	/** Keeps a copy of a w*h*3/2 byte I420 frame; others are dropped. */
	public void writeSample(byte[] yuv, int width, int height) {
		int ySize = width * height;
		// Example: 640x480 needs 307200 Y bytes plus 76800 each for U and V, 460800 in all;
		// shorter arrays are ignored.
		if (width <= 0 || height <= 0 || yuv == null || yuv.length < ySize * 3 / 2) return;
		synchronized (this) {
			// Buffers are reallocated only when the size changes.
			if (this.width != width || this.height != height) {
				planes = new ByteBuffer[] {ByteBuffer.allocateDirect(ySize), ByteBuffer.allocateDirect(ySize / 4),
						ByteBuffer.allocateDirect(ySize / 4)};
				this.width = width;
				this.height = height;
			}
			planes[0].clear();
			// U starts right after Y, and V after U, each a quarter of the Y size.
			planes[0].put(yuv, 0, ySize).flip();
			planes[1].clear();
			planes[1].put(yuv, ySize, ySize / 4).flip();
			planes[2].clear();
			planes[2].put(yuv, ySize + ySize / 4, ySize / 4).flip();
			changed = true;
		}
		// Outside the lock; onDrawFrame takes the lock itself.
		view.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(3, textures, 0);
		for (int t : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Chroma rows need not be multiples of 4 bytes (150 for width 300), so unpacking uses byte
		// alignment.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		synchronized (this) {
			// A new context starts with empty textures, so a frame already kept must be uploaded
			// again.
			changed = planes != null;
		}
	}

	private static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		return s;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		GLES20.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Cleared first, so the view stays black until the first frame.
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (planes == null) return;
			for (int i = 0; i < 3; i++) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
				if (changed) {
					// Chroma textures are half size each way: 320x240 for a 640x480 frame.
					int w = i == 0 ? width : width / 2, h = i == 0 ? height : height / 2;
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
							GLES20.GL_UNSIGNED_BYTE, planes[i]);
				}
			}
			changed = false;
		}
		GLES20.glUseProgram(program);
		// Units 0, 1 and 2 hold the Y, U and V textures bound above.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tY"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tU"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tV"), 2);
		int pos = GLES20.glGetAttribLocation(program, "aPos"), tex = GLES20.glGetAttribLocation(program, "aTex");
		quad.position(0);
		// Stride 16 is four floats per vertex; positions start at float 0, texture coordinates at
		// float 2.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(pos);
		quad.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
