// Stand-in for the vstc2 SDK's YUV renderer (vstc2.utils.MyRender): a plain GLSurfaceView.Renderer that keeps the
// last I420 frame handed to it and asks the view to draw; it draws no picture itself.
package vstc2.utils;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRender implements GLSurfaceView.Renderer {
	private final GLSurfaceView view;
	byte[] yuv;
	int width, height;

	public MyRender(GLSurfaceView view) {
		this.view = view;
	}

	public void writeSample(byte[] yuv, int width, int height) {
		synchronized (this) {
			this.yuv = yuv;
			this.width = width;
			this.height = height;
		}
		view.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		GLES20.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
