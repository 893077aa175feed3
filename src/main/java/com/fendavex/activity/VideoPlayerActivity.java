/*
 * Plays an AVI recording full-screen in landscape. H.264 video frames go through a MediaCodec
 * decoder onto a SurfaceView, and audio frames are written as 8 kHz 16-bit mono PCM to an
 * AudioTrack. The file path comes from the "filepath" extra or from a RecordTable lookup; if it is
 * still empty, the recording is downloaded through RecordDownUtil and OnResult supplies the path.
 * startPlay, called from surfaceCreated or after the download, starts one PlayerThread, which runs
 * the feed-and-drain loop in play and then posts message 1 to finish the activity. The UI thread
 * and the player share _filePath, is_play, thread_run and the AudioTrack.
 */
package com.fendavex.activity;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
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

import com.fendavex.dbutils.RecordTable;
import com.fendavex.easyring.R;
import com.fendavex.utils.Avi;
import com.fendavex.utils.RecordDownUtil;
import com.fendavex.utils.RecordDownUtil.IRecordDownListener;
import com.fendavex.utils.RecordDownUtil.TaskItem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback {
	private static final String LOG_TAG = "VideoPlayer";
	/**
	 * Only a default: onCreate replaces it from the intent extras or the record lookup.
	 */
	private String _filePath = Environment.getExternalStorageDirectory()+"/test.avi";
	/**
	 * Created at most once; the null check in startPlay keeps surfaceCreated and a finished
	 * download from both starting a thread.
	 */
	private PlayerThread mPlayer = null;
	
	private OrientationEventListener mOrientationListener;
	private AudioTrack m_AudioTrack = null;
	
	private SeekBar sb_progress = null;
	private SurfaceView surfaceView = null;
	private TextView tvFileName = null;
	private TextView curTime = null;
	private TextView totalTime = null;
	private TextView textPercent = null;
	private ImageButton playButton = null;
	private View viewProgress = null;
	
	/**
	 * Set true by the player once the decoder is running, and cleared by Back or when the loop
	 * ends; while it is false, the feed stage queues end of stream instead of frames, so playback
	 * drains and stops.
	 */
	private boolean thread_run = false;
	/**
	 * Toggled by the play button; while it is false and thread_run is true, the player sleeps 1 s
	 * per pass without feeding or draining.
	 */
	private boolean is_play = true;
	
	private String did = null;
	private int record_index = 0;
	private int fileID = 0;
	
	/**
	 * Message 1 comes from PlayerThread.run after play returns, so the screen closes after normal
	 * end, a bad file, or a stop.
	 */
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_video_player);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		initAudioDev();
		
		surfaceView = findViewById(R.id.myhsurfaceview);
		tvFileName = findViewById(R.id.FileName);
		sb_progress = findViewById(R.id.sb_progress);
		curTime = findViewById(R.id.curTime);
		totalTime = findViewById(R.id.totalTime);
		playButton = findViewById(R.id.play);
		viewProgress = findViewById(R.id.layout_progress);
		textPercent = findViewById(R.id.text_percent);
		
		// Playback cannot start before the surface exists, so surfaceCreated is what calls
		// startPlay.
		surfaceView.getHolder().addCallback(this);
		
		Intent intent = getIntent();
		if(intent != null){
			_filePath = intent.getStringExtra("filepath");
			if(TextUtils.isEmpty(_filePath)){
				did = intent.getStringExtra("device_did");
				record_index = intent.getIntExtra("record_index", 0);
				fileID = intent.getIntExtra("fileID", 0);
				// Used only when no direct path was passed; the record is found by device, file id
				// and index.
				_filePath = RecordTable.getVideoPath(RecordTable.get(this, did, fileID, record_index));
			}
		}
		
		// Only flips the icon and the flag; the player thread sees the change on its next loop
		// pass.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(is_play)
					playButton.setImageResource(R.drawable.ic_button_play);
				else
					playButton.setImageResource(R.drawable.ic_button_pause);
				is_play = !is_play;
			}
		});
		
		startOrientationChangeListener();
		
		// With no local file, the progress layout stays visible until the player hides it once
		// decoding starts.
		if (TextUtils.isEmpty(_filePath)) {
			viewProgress.setVisibility(View.VISIBLE);
			download_record(record_index);
		} else {
			viewProgress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("DecodeActivity", "KEY_BACK "+thread_run);
			// Clearing thread_run makes the player send end of stream and drain; join blocks the
			// UI thread until it has released its resources, and then the default Back handling
			// closes the activity.
			if (thread_run) {
				thread_run = false;
				try {
					mPlayer.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		mOrientationListener.disable();
		// The player thread releases the AudioTrack when it plays; one never started or already
		// ended leaves it here.
		if (m_AudioTrack != null && (mPlayer == null || !mPlayer.isAlive()))
			m_AudioTrack.release();
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surfaceCreated");
		startPlay();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surfaceDestroyed");
		// The interrupt ends the player loop at its next check and cuts short any wait for a
		// frame's display time.
		if (mPlayer != null)
			mPlayer.interrupt();
	}
	
	private void startPlay() {
		// While a download is pending there is nothing to play; OnResult calls this again with the
		// new path.
		if(TextUtils.isEmpty(_filePath))
			return;
		tvFileName.setText(_filePath);
		if (mPlayer == null) {
			mPlayer = new PlayerThread(surfaceView.getHolder().getSurface());
			mPlayer.start();
		}
	}
	
	public boolean initAudioDev() { // PCM 8000Hz 16bit
		int mMinBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		System.out.println("--audio, mMinBufSize=" + mMinBufSize);
		// On these error codes no track is created and m_AudioTrack stays null.
		if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE
				|| mMinBufSize == AudioTrack.ERROR) {
			return false;
		}
		try {
			// The buffer is twice the platform minimum for this format, giving headroom for
			// stream-mode writes.
			m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					mMinBufSize * 2, AudioTrack.MODE_STREAM);
			m_AudioTrack.setStereoVolume(1.0f, 1.0f); // 左右声道音量设为最大
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		// Started at once in stream mode; sound is heard only when the player writes audio frames.
		m_AudioTrack.play();
		return true;
	}
	
	private final void startOrientationChangeListener() {
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				// Rotation is in degrees: 90 gives reverse landscape and 270 gives landscape,
				// while angles near 0 or 180 and the unknown value -1 leave the orientation as it
				// is.
				if ((rotation >= 45) && (rotation <= 135)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				if ((rotation >= 225) && (rotation <= 315)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		};
		mOrientationListener.enable();
	}
	
	private void download_record(int index) {
		// The listener is attached after the task is queued; if no task item is found, no progress
		// or result is reported.
		RecordDownUtil.getInstance().Add(did, index);
		RecordDownUtil.getInstance().Start(this);
		
		TaskItem item = RecordDownUtil.getInstance().getItem(did, record_index);
		if (item != null) {
			item.listener = downListener;
		}
	}
	
	private IRecordDownListener downListener = new IRecordDownListener() {
		@Override
		public void OnProgress(final TaskItem info) {
			VideoPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textPercent.setText(getString(R.string.loading)+"("+info.getPercentText()+")");
				}
			});
		}
		
		@Override
		public void OnResult(String filepath) {
			// The path is set before startPlay is posted to the UI thread, where it is read.
			_filePath = filepath;
			VideoPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startPlay();
				}
			});
		}
	};
	
	private class PlayerThread extends Thread {
		private Surface surface;
		private MediaCodec decoder;
		private Avi avi = null;
		
		/**
		 * True while the user holds the seek thumb, so the player's progress updates do not move
		 * it.
		 */
		private boolean is_seek = false;
		/**
		 * Wall-clock origin for frame timing; the seek listener writes it on the UI thread and the
		 * player reads it, hence volatile.
		 */
		private volatile long mStart;
		
		public PlayerThread(Surface _surface) {
			surface = _surface;
		}
		
		public void play() {
			avi = new Avi();
			avi.Open(_filePath);
			
			int width = avi.getWidth();
			int height = avi.getHeight();
			avi.getBitRate();
			int frameRate = avi.getFrameRate();
			final int sec = avi.TotalDuration();
			// A zero total duration is treated as a broken file: it is deleted, and play returns
			// so run still closes the screen.
			if (sec == 0) {
				Log.d(LOG_TAG, String.format("avi file error:%s",
						_filePath));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						File file = new File(_filePath);
						if (file.exists()) {
							file.delete();
						}
					}
				});
				avi.Close();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			
			Log.i(LOG_TAG, String.format("avi (%d,%d) fr:%d total:%sS",
					width,height,frameRate,sec));
			
			final MediaFormat format = MediaFormat.createVideoFormat(
					MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setString("file-format", "video/avi");
			format.setLong("use-arbitrary-mode", 0);
			// Input buffers are sized for frames up to 500000 bytes; larger frames are skipped in
			// the feed stage.
			format.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, 500000);
			
			// 1080p streams get a fixed SPS/PPS as codec specific data
			if(width == 1920)
				format.setByteBuffer("csd-0", ByteBuffer
					.wrap(new byte[] {0x00, 0x00, 0x00, 0x01, 0x67, 0x4D, 0x00, 0x2a,
							(byte)0x95, (byte)0xB8, 0x1e, 0x00, (byte)0x89, (byte)0xF9, 0x50,
							0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xEE, 0x3C, (byte)0x80}));
			
			// Seconds to milliseconds, matching the seek bar's units: 90 s gives a maximum of
			// 90000.
			final long duration = sec * 1000;
			
			VideoPlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sb_progress.setMax((int) duration);
					// For example, 125 s shows as "02:05".
					String desc = String.format("%02d:%02d", sec/60, sec%60);
					totalTime.setText(desc);
				}
			});
			
			try {
				decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// These early returns happen before thread_run is set, so Back does not wait on this
			// thread.
			if (!surface.isValid()) {
				Log.e(LOG_TAG, "surface is not valid!");
				return;
			}
			if (decoder == null) {
				Log.e(LOG_TAG, "Can't find video info!");
				return;
			}
			// With a surface configured, decoded frames are drawn directly when their output
			// buffer is released with render set to true.
			decoder.configure(format, surface, null, 0);
			
			thread_run = true;
			decoder.start();
			
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			Log.e(LOG_TAG, "inputBuffers:" + inputBuffers.length);
			ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			
			// Set just before the loop so the first frames are timed from here.
			mStart = System.currentTimeMillis();
			boolean isEOF = false;
			// Kept across passes: an audio frame does not consume the slot, so the next frame
			// reuses it.
			int inIndex = -1;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					viewProgress.setVisibility(View.GONE);
				}
			});
			
			// Each pass pauses, feeds at most one frame, drains at most one output buffer, and
			// ends once the end-of-stream flag is seen.
			while (!Thread.interrupted()) {
				if(!is_play && thread_run){//暂停
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						interrupt(); // surfaceDestroyed's stop, for the loop's check
					}
					continue;
				}
				
				if (!isEOF) {
					if(inIndex < 0){
						// Waits up to 10000 µs, that is 10 ms, and leaves inIndex negative if no
						// slot is free.
						inIndex = decoder.dequeueInputBuffer(10000);
					}
					
					if (inIndex >= 0) {
						ByteBuffer buffer = inputBuffers[inIndex];
						byte[] frame = avi.Frame();
						int size = avi.frameSize();
						// A zero size, or a stop requested through thread_run, ends the input
						// stream.
						if (size > 0 && thread_run) {
							buffer.clear();
							// A frame larger than the codec's buffer cannot be decoded: it is
							// skipped, and the slot is kept for the next frame.
							if (buffer.capacity() < size) {
								Log.e(LOG_TAG, "frame too large: " + size);
								continue;
							}
							buffer.put(frame, 0, size);
							
							if (avi.isAudioFrame()) {
								// Audio bypasses the codec; inIndex is not reset, so the slot
								// stays held.
								m_AudioTrack.write(frame, 0, size);
							} else {
								final long ts = avi.Duration(); // ms; the codec takes microseconds
								decoder.queueInputBuffer(inIndex, 0, size, ts * 1000, 0);
								// For example, 65300 ms gives 65 s, shown as "01:05".
								final int second = (int) (ts/1000);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(!is_seek)
											sb_progress.setProgress((int) ts);
										String desc = String.format("%02d:%02d", second/60, second%60);
										curTime.setText(desc);
									}
								});
								inIndex = -1;
							}
						} else {
							Log.d(LOG_TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isEOF = true;
							inIndex = -1;
						}
					}
				}
				
				// Negative results are status codes handled by the cases below; only the default
				// case holds a real buffer index.
				int outIndex = decoder.dequeueOutputBuffer(info, 10000);
				switch (outIndex) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						// Indices returned afterwards refer to the new buffer array.
						outputBuffers = decoder.getOutputBuffers();
						break;
						
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.d(LOG_TAG, "New format " + decoder.getOutputFormat());
						break;
						
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						break;
						
					default:
						ByteBuffer buffer = outputBuffers[outIndex];
						// Holds each decoded frame until the wall-clock time since mStart catches
						// up with presentationTimeUs/1000. For example, a frame stamped 2,000,000
						// is released no earlier than 2000 ms after decoding began; a seek moves
						// mStart. An interrupt ends the wait early and drops the frame, and the
						// loop then ends.
						while (info.presentationTimeUs / 1000 > System.currentTimeMillis()
								- mStart) {
							try {
								sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
								interrupt();
								break;
							}
						}
						// A frame is rendered only if its wait was not cut short by an interrupt.
						decoder.releaseOutputBuffer(outIndex, !isInterrupted());
						break;
				}
				
				// All decoded frames have been rendered, we can stop playing now
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}
			thread_run = false;
			
			// The AudioTrack is released here once playback has run, which is why onDestroy
			// releases it only when no thread is alive.
			m_AudioTrack.stop();
			m_AudioTrack.release();
			
			decoder.stop();
			decoder.release();
			
			if (avi != null) {
				avi.Close();
			}
			
			Log.d(LOG_TAG, "Play Finish");
		}
		
		@Override
		public void run() {
			// Seeking becomes possible only once a player thread is running, because the listener
			// is attached here.
			sb_progress.setOnSeekBarChangeListener(seekBarListener);
			play();
			msgHandler.sendEmptyMessage(1);
		}
		
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	// Progress updates are suppressed while the thumb is held; letting go seeks there.
		    	if(!is_seek) return;
		    }
		 
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    	is_seek = true;
		    }
		 
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	is_seek = false;
		    	// After seeking the file, the clock is shifted so that elapsed time equals the new
		    	// position: dropping the thumb at 30000 sets mStart to now minus 30000, so a frame
		    	// stamped 30,000,000 µs is shown at once.
		    	avi.Seek(seekBar.getProgress());
		    	mStart = System.currentTimeMillis() - seekBar.getProgress();
		    }
		};
	}

}
