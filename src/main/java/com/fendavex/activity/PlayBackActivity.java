/*
 * Plays a recorded clip from a camera full screen, even over the lock screen. The camera is found
 * by the "device_did" extra and the clip by "record_index", sent as "INDEX:n". Decoded YUV frames
 * arrive on a listener, are stored under a lock, and are drawn by the main-thread handler, which
 * also sizes the surface to the frame's aspect ratio. The same handler retries the connection
 * every 3 seconds and runs a 1-second watchdog that closes the screen once frames stop arriving.
 */
package com.fendavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.easyring.R;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.utils.EVRender;

public class PlayBackActivity extends Activity {
	final private String TAG = "playback";
	final private static int MESSAGE_YUV_DATA = 0x01;
	final private static int MESSAGE_WAIT_ONINE = 0X02;
	final private static int MESSAGE_WAIT_STOP = 0X03;

	private GLSurfaceView surfaceView = null;
	private EVRender render = null;

	private ICamera camera = null;

	private int record_index = 0;
	private String strIndex = null;

	private byte[] yuv_data = null;
	private int yuv_data_len = 0;
	private int yuv_width = 0;
	private int yuv_height = 0;
	private boolean isHideProgress = false;
	/**
	 * Watchdog ticks since the last frame. Every frame resets it to 0.
	 */
	private int idle_count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏，无title
		final Window window = getWindow();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// 保持屏幕常亮
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_playback);

		isHideProgress = false;

		getDataFromOther();

		findView();
		// With no camera for the given did, no listener is set and no messages are scheduled, so
		// the handler's camera calls never run.
		if (camera != null) {
			EVCamera.setPlayBackVideoListener(new IVideoDataListener() {

				@Override
				public void OnYUVData(String did, byte[] ydata, int ylen,
						int width, int height) {
					// The callback only stores the frame. Layout and rendering happen in the
					// handler on the main thread, which renders under the same lock.
					synchronized (PlayBackActivity.this) {
						yuv_data = ydata;
						yuv_data_len = ylen;
						yuv_width = width;
						yuv_height = height;
					}
					handler.sendEmptyMessage(MESSAGE_YUV_DATA);
				}

				@Override
				public void OnNALUData(String did, byte[] data, int len, int type) {

				}

			});

			if (camera.isConnected())// 不在线就等待再请求
			{
				Log.i(TAG, "start video");
				camera.StartPlayBack(strIndex);
				// The watchdog begins as soon as playback is requested, so a clip that never sends
				// a frame also ends the activity.
				handler.sendEmptyMessageDelayed(MESSAGE_WAIT_STOP, 1000);
			} else {
				Log.i(TAG, "wait online");
				camera.Start();
				handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONINE, 3000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed so no render, retry or watchdog step runs on a destroyed
		// activity.
		handler.removeMessages(MESSAGE_YUV_DATA);
		handler.removeMessages(MESSAGE_WAIT_ONINE);
		handler.removeMessages(MESSAGE_WAIT_STOP);
		if (camera != null) {
			camera.StopPlayBack();
		}
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_YUV_DATA) {
				int vwidth = getWindowManager().getDefaultDisplay().getWidth();
				int vheight = getWindowManager().getDefaultDisplay().getHeight();
				// Height over width of the last frame. For 1280x720 the ratio is 0.5625, so in
				// portrait on a 1080-pixel-wide display the surface becomes 1080x607 and is
				// centred.
				float ratio = (float) (yuv_height * 1.0 / yuv_width);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					/** 竖屏 */
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(vwidth, (int) (vwidth * ratio));
					params.gravity = Gravity.CENTER;
					surfaceView.setLayoutParams(params);
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// 横屏
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(vwidth, vheight);

					params.gravity = Gravity.CENTER;
					surfaceView.setLayoutParams(params);

				}

				// Locking on the activity keeps the listener from replacing the frame fields while
				// this frame is being written to the renderer.
				synchronized (PlayBackActivity.this) {
					render.writeSample(yuv_data, yuv_width, yuv_height);
				}

				// The loading layout is hidden only once, on the first frame.
				if (!isHideProgress) {
					findViewById(R.id.layout_progress).setVisibility(View.GONE);
					isHideProgress = true;
				}

				idle_count = 0;
			} else if (msg.what == MESSAGE_WAIT_ONINE) {
				if (camera.isConnected()) {
					Log.i(TAG, "is online");
					camera.StartPlayBack(strIndex);
					handler.sendEmptyMessageDelayed(MESSAGE_WAIT_STOP, 1000);
				} else {
					Log.i(TAG, "wait online");
					camera.Start();
					handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONINE, 3000);
				}
			} else if (msg.what == MESSAGE_WAIT_STOP) {
				// The value is compared before it is incremented. Ticks see 0, 1, 2 and 3 and
				// reschedule, and the fifth tick sees 4 and finishes, so about five seconds
				// without a frame ends playback.
				if (idle_count++ > 3) {
					PlayBackActivity.this.finish();
				} else {
					handler.sendEmptyMessageDelayed(MESSAGE_WAIT_STOP, 1000);
				}
			}
		}
	};

	private void findView() {
		surfaceView = findViewById(R.id.surface_view);
		// The renderer wraps the same surface it is attached to. Frames reach it only through
		// writeSample in the handler.
		render = new EVRender(surfaceView);

		surfaceView.setRenderer(render);

		findViewById(R.id.end).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlayBackActivity.this.finish();
			}
		});

	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		if (intent != null) {
			CameraApplication app = (CameraApplication) getApplication();
			CameraList camera_list = app.getCameraList();
			String did = intent.getStringExtra("device_did");
			// The camera comes from the application's shared camera list and may be null if the
			// did is unknown.
			camera = camera_list.getCamera(did);

			record_index = intent.getIntExtra("record_index", 0);
			// For example, record_index 7 gives "INDEX:7". A missing extra gives "INDEX:0".
			strIndex = String.format("INDEX:%d", record_index);
			Log.i(TAG, "did:" + did + " record_index:" + record_index + " camera:" + camera);
		}
	}

}
