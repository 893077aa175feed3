/*
 * Plays a video file in a full-screen landscape activity: once the drawing surface exists, a
 * background thread reads frames through Avi. Video frames go to an AVC MediaCodec decoder that
 * renders onto the surface, and audio frames go straight into an 8000 Hz mono 16-bit AudioTrack.
 * The UI and the thread share thread_run, is_play and is_seek as plain flags. The back key clears
 * thread_run and waits for the thread, and surfaceDestroyed interrupts it. When play() returns,
 * the thread posts message 1 so the handler finishes the activity.
 */
package com.fendavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendavex.easyring.R;
import com.fendavex.utils.Avi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaViewerActivity extends Activity implements SurfaceHolder.Callback
{
	private static final String		LOG_TAG = "Media";
	private OrientationEventListener	mOrientationListener;

	/**
	 * Used only if the launching intent is null; onCreate otherwise replaces it with the
	 * "filepath" extra.
	 */
	private String		_filePath	= Environment.getExternalStorageDirectory() + "/test.avi";
	private PlayerThread	mPlayer		= null;
	private AudioTrack	m_AudioTrack	= null;
	private SeekBar		sb_progress	= null;
	private SurfaceView	surfaceView	= null;
	private TextView	tvFileName	= null;
	private TextView	curTime		= null;
	private TextView	totalTime	= null;
	private ImageButton playButton	= null;
	/**
	 * thread_run is set by the player once decoding starts and cleared by the back key or at the
	 * end of play(); is_play is toggled by the play button and polled by the decode loop.
	 */
	private boolean		thread_run	= false;
	private boolean		is_play		= true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Placed before setContentView, which a window feature request has to precede.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.media_view);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Opens and starts the track before any surface exists, so the player can write audio at
		// once; the boolean result is not checked here.
		initAudioDev();

		surfaceView = findViewById(R.id.myhsurfaceview);
		tvFileName = findViewById(R.id.FileName);
		sb_progress = findViewById(R.id.sb_progress);
		curTime = findViewById(R.id.curTime);
		totalTime = findViewById(R.id.totalTime);
		playButton = findViewById(R.id.play);

		// Playback starts only from surfaceCreated, since the decoder needs the surface to render
		// into.
		surfaceView.getHolder().addCallback(this);

		Intent intent = getIntent();
		if (intent != null)
		{
			_filePath = intent.getStringExtra("filepath");
			tvFileName.setText(_filePath);
		}

		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the icon and is_play change here; while is_play is false the decode loop
				// sleeps one second per pass.
				if (is_play)
					playButton.setImageResource(R.drawable.ic_button_play);
				else
					playButton.setImageResource(R.drawable.ic_button_pause);
				is_play = !is_play;
			}
		});

		startOrientationChangeListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The key is consumed either way; the activity finishes only after the player returns and
		// posts message 1.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (thread_run)
			{
				Log.d("DecodeActivity", "KEY_BACK");
				// With thread_run cleared, the next input step queues end of stream, so the
				// decoder drains and the loop ends on the output end-of-stream flag. join blocks
				// the UI thread until then.
				thread_run = false;
				try
				{
					mPlayer.join();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy()
	{
		mOrientationListener.disable();
		// The player thread releases the AudioTrack when it plays; one never started or already
		// ended leaves it here.
		if (m_AudioTrack != null && (mPlayer == null || !mPlayer.isAlive()))
			m_AudioTrack.release();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(LOG_TAG, "surfaceCreated");
		// Guards against starting a second player when the surface is created again.
		if (mPlayer == null)
		{
			mPlayer = new PlayerThread(holder.getSurface());
			mPlayer.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(LOG_TAG, "surfaceDestroyed");
		if (mPlayer != null)
		{
			// Ends the while(!interrupted()) loop; a frame waiting for its display time is then
			// released without rendering.
			mPlayer.interrupt();
		}
	}

	/** to initialize the AudioTrack */
	public boolean initAudioDev()
	{
		// Error codes come back as negative constants, checked below. The track gets twice the
		// minimum buffer.
		int mMinBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		System.out.println("--audio, mMinBufSize=" + mMinBufSize);

		if ((mMinBufSize == AudioTrack.ERROR_BAD_VALUE)
				|| (mMinBufSize == AudioTrack.ERROR))
		{
			return false;
		}

		try
		{
			m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mMinBufSize * 2,
					AudioTrack.MODE_STREAM);
			m_AudioTrack.setStereoVolume(1, 1);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}

		m_AudioTrack.play();

		return true;
	}

	private final void startOrientationChangeListener()
	{
		mOrientationListener = new OrientationEventListener(this)
		{
			@Override
			public void onOrientationChanged(int rotation)
			{
				// Rotation is in degrees. For example, 90 selects reverse landscape and 270
				// landscape. Values outside both ranges, including -1 for unknown, leave the
				// orientation as it is.
				if ((rotation >= 45) && (rotation <= 135))
				{
					MediaViewerActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				if ((rotation >= 225) && (rotation <= 315))
				{
					MediaViewerActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		};
		mOrientationListener.enable();
	}

	private class PlayerThread extends Thread
	{
		private Surface surface;
		private MediaCodec decoder;
		private Avi avi = null;

		public PlayerThread(Surface surface)
		{
			this.surface = surface;
		}

		private boolean is_seek = false;
		/**
		 * is_seek only stops playback from moving the thumb while the user drags it.
		 */
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				is_seek = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if (is_seek)
				{
					is_seek = false;
				}
			}
		};

		public void play()
		{
			avi = new Avi();
			avi.Open(_filePath);
			int width = avi.getWidth();
			int height = avi.getHeight();
			avi.getBitRate();
			int rate = avi.getFrameRate();
			final int sec = avi.TotalDuration();
			// A zero duration is taken as an unreadable file. It is deleted on the UI thread, the
			// reader is closed and, after a one-second pause, play() returns so run() finishes the
			// activity.
			if (sec == 0)
			{
				Log.d(LOG_TAG,
						String.format("avi file error:%s", _filePath));
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						File file = new File(_filePath);
						if (file.exists())
						{
							file.delete();
						}
					}
				});
				avi.Close();
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				return;
			}

			Log.i(LOG_TAG,
					String.format("avi (%d,%d) fr:%d total:%sS", width, height, rate, sec));

			// KEY_MAX_INPUT_SIZE sets the 500000-byte input buffer size; frames larger than a
			// buffer are skipped in the loop.
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setString("file-format", "video/avi");
			format.setLong("use-arbitrary-mode", 0);
			format.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, 500000);
			// Only 1920-wide streams get fixed codec-specific data as csd-0 before configure.
			if (width == 1920) // sps and pps
			{
				byte[] sps_pps =
				{ 0, 0, 0, 1, 0x67, 0x4d, 0, 0x2a, (byte) 0x95, (byte) 0xb8, 0x1e, 0, (byte) 0x89, (byte) 0xf9, 0x50, 0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80 };
				format.setByteBuffer("csd-0", ByteBuffer.wrap(sps_pps));
			}

			// The seek bar works in milliseconds. For example, sec = 95 gives max 95000 and the
			// label 01:35.
			final long duration = sec * 1000;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					sb_progress.setMax((int) duration);
					totalTime.setText(String.format("%02d:%02d", sec / 60, sec % 60));
				}
			});

			try
			{
				decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// decoder stays null if creation threw; returning here leaves thread_run false.
			if (decoder == null)
			{
				Log.e(LOG_TAG, "Can't find video info!");
				return;
			}
			decoder.configure(format, surface, null, 0);

			thread_run = true;
			decoder.start();

			// These arrays are indexed by the buffer indices that dequeue calls return.
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			Log.e(LOG_TAG, "inputBuffers:" + inputBuffers.length);

			ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean isInput = true;

			// Wall-clock base against which presentation times are paced.
			long startMs = System.currentTimeMillis();
			int inputIndex = -1;

			while (!interrupted())
			{
				if (!is_play && thread_run)
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
						interrupt(); // surfaceDestroyed's stop, for the loop's check
					}

					continue;
				}

				if (isInput)
				{
					// The dequeued input buffer is kept and reused until a
					// video frame has been queued into it.
					if (inputIndex < 0)
						inputIndex = decoder.dequeueInputBuffer(10000);
					if (inputIndex >= 0)
					{
						ByteBuffer buffer = inputBuffers[inputIndex];
						// Frame() is read before frameSize(). An audio frame is written to the
						// track without queueing, so inputIndex is kept for the next frame.
						byte[] data = avi.Frame();
						int sampleSize = avi.frameSize();
						// End of stream is sent when the file has no more frames or the back key
						// cleared thread_run. isInput then stops reading, and only output drains.
						if (sampleSize <= 0 || !thread_run)
						{
							Log.d(LOG_TAG,
									"InputBuffer BUFFER_FLAG_END_OF_STREAM");
							decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isInput = false;
							inputIndex = -1;
						} else
						{
							buffer.clear();
							// A frame larger than the codec's buffer cannot be decoded: it is
							// skipped, and the slot is kept for the next frame.
							if (buffer.capacity() < sampleSize)
							{
								Log.e(LOG_TAG, "frame too large: " + sampleSize);
								continue;
							}
							buffer.put(data, 0, sampleSize);

							if (avi.isAudioFrame())
							{
								m_AudioTrack.write(data, 0, sampleSize);
							} else
							{
								// Duration() is used as milliseconds. For example, 2500 ms is
								// queued as 2500000 µs, the bar moves to 2500 and the label shows
								// 00:02.
								long ts = avi.Duration();
								// the codec takes microseconds
								decoder.queueInputBuffer(inputIndex, 0, sampleSize, ts * 1000, 0);
								inputIndex = -1;
								final int second = (int) (ts / 1000);
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (!is_seek)
											sb_progress.setProgress((int) ts);
										curTime.setText(String.format("%02d:%02d", second / 60, second % 60));
									}
								});
							}
						}
					}
				}

				// Waits up to 10 ms; the negative status codes are handled by the switch, and any
				// other value is a buffer index.
				int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
				switch (outputIndex)
				{
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
					// After this status the old array may refer to stale buffers, so it is fetched
					// again.
					outputBuffers = decoder.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.d(LOG_TAG,
							"New format " + decoder.getOutputFormat());
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					// For presentationTimeUs 2500000 the loop sleeps in 10 ms steps until 2500 ms
					// have passed since startMs.
					ByteBuffer buffer = outputBuffers[outputIndex];

					// We use a very simple clock to keep the video FPS,
					// or the video
					// playback will be too fast. An interrupt drops the frame, and the loop ends.
					while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs)
					{
						try
						{
							sleep(10);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
							interrupt();
							break;
						}
					}
					// The buffer is always returned to the codec, but it is rendered only if the
					// thread was not interrupted.
					decoder.releaseOutputBuffer(outputIndex, !isInterrupted());
					break;
				}

				// All decoded frames have been rendered, we can stop
				// playing now
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}

			// The thread owns the track's release once it has played, which is why onDestroy
			// releases it only when the thread is not alive.
			thread_run = false;
			m_AudioTrack.stop();
			m_AudioTrack.release();
			decoder.stop();
			decoder.release();
			if (avi != null)
				avi.Close();
			Log.d(LOG_TAG, "Play Finish");
		}

		@Override
		public void run()
		{
			sb_progress.setOnSeekBarChangeListener(seekBarListener);
			play();
			// Posted whichever way play() returned, so the activity closes after an error, the end
			// of the file or the back key.
			msgHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Created during activity construction, so it handles messages on the main thread, where
	 * finish() belongs.
	 */
	private Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				finish();
			}
		}
	};
}
