/*
 * Reads the device id, file path and size from the launching Intent and asks NativeCaller to start
 * playback into a cache directory. It then takes frames through the BridgeService callbacks. Each
 * video callback stores the latest frame in fields and posts to mHandler, which draws it with
 * EVRender on the main thread. Matching audio frames go into audioBuffer, which AudioPlayer reads.
 * mVideoTimeOut registers the activity again every 3 s until a first frame is shown, and
 * WatchdogThread closes the screen once frames stop while playing. The seek bar follows the frame
 * index, and dragging it sends a new position. Time stamps are formatted in the zone the device
 * reports.
 */
package com.fendavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendavex.audioutils.AudioPlayer;
import com.fendavex.audioutils.CustomBuffer;
import com.fendavex.audioutils.CustomBufferData;
import com.fendavex.audioutils.CustomBufferHead;
import com.fendavex.easyring.R;
import com.fendavex.utils.EVRender;
import com.fendavex.vstc.BridgeService;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import vstc2.nativecaller.NativeCaller;
import vstc2.utils.Tools;

/**
 * Plays a recorded file from a device through NativeCaller. Frames arrive through BridgeService
 * callbacks, video is drawn on the GL surface, and audio frames go into audioBuffer.
 */
public class VideoPlayBackActivity extends Activity 	implements
		BridgeService.PlayBackInterface,BridgeService.DateTimeInterface   {
	private ImageView playImg;
	private LinearLayout layoutConnPrompt;
	private GLSurfaceView myGlSurfaceView;
	private EVRender myRender;
	/**
	 * The latest frame is shared between the callback and mHandler; a newer callback can replace
	 * these fields before the handler draws them.
	 */
	private byte[] videodata = null;
	private int videoDataLen = 0;
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;
	private int nFileSize = 0;
	private boolean isPlaySeekBar = false;
	
	
	private String strDID;
	private String strFilePath;
	
	/**
	 * Counted once per video callback; WatchdogThread compares it across 5 s.
	 */
	private int frameCount = 0;
	private int lastFrameCount = 0;
	
	
	// 播放超时检测线程的运行标志
	boolean watchdogRunning = false;
	private TextView textTimeStamp;
	private long time;
	private long timeMs;
	/**
	 * Used until callBackDatetimeParams reports the device's zone.
	 */
	private String tzStr = "GMT+08:00";
	private String timeShow = " ";
	
	/**
	 * Stamped into the head of every audio entry queued in audioBuffer.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;

	private ImageButton playButton = null;
	
	private  CustomBuffer audioBuffer = null;
	private  AudioPlayer audioPlayer = null;
	
    /**
     * True while playing; the watchdog only closes the screen when this is true, so a paused
     * stream stays open.
     */
    private boolean is_play  = true;
    /**
     * True only during a user drag, so progress set from frame callbacks never causes a seek.
     */
    private boolean is_seek  = false;
    
    private SeekBar sb_progress = null;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before StartPlayBack, which uses strDID, strFilePath and nFileSize.
		getDataFromOther();
		
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playback);

		
		// Registered before playback starts, so the first frames reach this activity.
		BridgeService.setPlayBackInterface(this);		
		NativeCaller.StartPlayBack(strDID, strFilePath, 0,
				nFileSize, getDiskCacheDir(this),
				Tools.getPhoneSDKIntForPlayBack(),
				Tools.getPhoneMemoryForPlayBack());
		
		audioBuffer = new CustomBuffer();
		audioPlayer = new AudioPlayer(this, audioBuffer );
		// Checks after 3 s whether any frame has been shown.
		mHandler.postDelayed(mVideoTimeOut, 3000);
		findView();

		BridgeService.setDateTimeInterface(this);
		
		
		StartAudio();
	}

	/**
	 * Uses the external cache when external storage is mounted, otherwise internal cache, and
	 * makes sure the directory exists before returning its path.
	 */
	public static String getDiskCacheDir(Context context) {
		String cachePath = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		createFile(cachePath);
		return cachePath;
	}
	
	/**
     * 检查目录是否存在,如果不存在则创建
     * 
     * @param filePath
     * @return File
     */
    public static File createFile(String filePath) {
        try {
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        } catch (Exception e) {

        }
        return null;
    }



	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	// 窗口触屏监听
	@SuppressLint("ClickableViewAccessibility") public boolean onTouchEvent(MotionEvent event) {
		// Each finished tap toggles isPlaySeekBar.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if(isPlaySeekBar){
			isPlaySeekBar = false;
			}else {
				isPlaySeekBar = true;
			}
		}
		return super.onTouchEvent(event);
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("did");
		strFilePath = intent.getStringExtra("filepath");
		// The size is 0 when the extra is absent.
		nFileSize = intent.getIntExtra("filesize", 0);
		Log.d("getDataFromOther", "strDID:"+strDID);
		Log.d("getDataFromOther", "strFilePath:"+strFilePath);
	}

	private void findView() {
		playImg = findViewById(R.id.playback_img);
		layoutConnPrompt = findViewById(R.id.layout_connect_prompt);
		textTimeStamp = findViewById(R.id.textTimeStamp);
		
		myGlSurfaceView = findViewById(R.id.myhsurfaceview);
		myRender = new EVRender(myGlSurfaceView);
		myGlSurfaceView.setRenderer(myRender);
		
		sb_progress = findViewById(R.id.sb_progress);
		sb_progress.setOnSeekBarChangeListener(seekBarListener);
		
		sb_progress.setClickable(false);
		
		playButton = findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// PausePlayBack gets 0 to pause and 1 to resume; the icon shows what the next tap
				// will do.
				if(is_play){
					playButton.setImageResource(R.drawable.ic_button_play);
					NativeCaller.PausePlayBack(strDID,0);
				}else{
					playButton.setImageResource(R.drawable.ic_button_pause);
					NativeCaller.PausePlayBack(strDID,1);
				}
				is_play = !is_play;
			}	
			
		});
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The native stream is stopped first, then audio, then the watchdog and the pending
		// timeout.
		NativeCaller.StopPlayBack(strDID);
		
    	StopAudio();

		// Clearing watchdogRunning ends the watchdog loop at its next check.
		watchdogRunning = false;
		mHandler.removeCallbacks(mVideoTimeOut);
	}
	
	
	/**
	 * Builds "year-MM-dd   HH:mm:ss" with three spaces between date and time, padding single
	 * digits, e.g. month 3 becomes "03".
	 */
	private String formatDeviceTime(long timeStamp, String tz) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
		cal.setTimeInMillis(timeStamp);
		int year = cal.get(Calendar.YEAR); // 获取年份
		int month = (cal.get(Calendar.MONTH)) + 1; // 获取月份
		int day = cal.get(Calendar.DATE); // 获取日
		int hour = cal.get(Calendar.HOUR_OF_DAY); // 小时
		int minute = cal.get(Calendar.MINUTE); // 分
		int second = cal.get(Calendar.SECOND); // 秒
		
		return year + "-" + 
				       ((month<10)?("0"+month):(month+""))+"-" + 
					   ((day<10)?("0"+day):(day+""))+"   " + 
					   ((hour<10)?("0"+hour):(hour+""))+":" +
		               ((minute<10)?("0"+minute):(minute+""))+":" + 
					   ((second<10)?("0"+second):(second+"")); 
	}

	@Override
	public void callBackDatetimeParams(String did, int now, int tz,
			int ntp_enable, String ntp_svr) {
		setTimeZone(tz);
	}
	/**
	 * The device offset is in seconds with the opposite sign to the GMT label: -28800 is 8 h and
	 * gives "GMT+08:00". An unlisted value keeps the previous tzStr.
	 */
	private void setTimeZone(int timeZone){
		switch (timeZone) {
		case -43200:
			tzStr = "GMT+12:00";
			break;
		case  -39600:
			tzStr = "GMT+11:00";
			break;
		case  -36000:
			tzStr = "GMT+10:00";
			break;
		case  -34200:
			tzStr = "GMT+09:30";
			break;
		case  -32400:
			tzStr = "GMT+09:00";
			break;
		case  -28800:
			tzStr = "GMT+08:00";
			break;
		case  -25200:
			tzStr = "GMT+07:00";
			break;
		case  -21600:
			tzStr = "GMT+06:00";
			break;
		case  -19800:
			tzStr = "GMT+05:30";
			break;
		case  -18000:
			tzStr = "GMT+05:00";
			break;
		case  -16200:
			tzStr = "GMT+04:30";
			break;
		case  -14400:
			tzStr = "GMT+04:00";
			break;
		case  -12600:
			tzStr = "GMT+03:30";
			break;
		case  -10800:
			tzStr = "GMT+03:00";
			break;
		case  -7200:
			tzStr = "GMT+02:00";
			break;
		case  -3600:
			tzStr = "GMT+01:00";
			break;
		case  0:
			tzStr = "GMT";
			break;
		case 3600:
			tzStr = "GMT-01:00";
			break;
		case 7200:
			tzStr = "GMT-02:00";
			break;
		case 10800:
			tzStr = "GMT-03:00";
			break;
		case 12600:
			tzStr = "GMT-03:30";
			break;
		case 14400:
			tzStr = "GMT-04:00";
			break;
		case 18000:
			tzStr = "GMT-05:00";
			break;
		case 21600:
			tzStr = "GMT-06:00";
			break;
		case 25200:
			tzStr = "GMT-07:00";
			break;
		case 28800:
			tzStr = "GMT-08:00";
			break;
		case 32400:
			tzStr = "GMT-09:00";
			break;
		case 36000:
			tzStr = "GMT-10:00";
			break;
		case 39600:
			tzStr = "GMT-11:00";
			break;


		default:
			break;
		}
	}
	
	private boolean isOneShow = true;
	@SuppressLint("Override")
	@Override
	public void callBackPlaybackVideoData(byte[] h264Frame, int n,
			int length, int width, int height, final int timestamp,
			int frameinfo, final int frameIndex) {
		frameCount ++;
		// The first frame starts the watchdog. watchdogRunning marks it as running and stops its loop once
		// cleared.
		if(!watchdogRunning){
			watchdogRunning = true;
			new WatchdogThread().start();
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Progress tracks the frame index, which the seek listener also sends back as a
				// position.
				sb_progress.setProgress(frameIndex);
			}
		});
		

		time = timestamp;
		videodata = h264Frame;
		videoDataLen = length;
		nVideoWidth = width;
		nVideoHeight = height;
		// time is a long, so seconds times 1000 does not overflow, e.g. 1500 becomes 1500000 ms.
		timeMs = time*1000;
		
		
		// Time stamps of 1000 or less leave the previous text unchanged.
		if(timestamp > 1000){
		   timeShow = formatDeviceTime(timeMs, tzStr);
		}
		// Message 1 draws the frame; message 2 only hides the connection prompt.
		if(n==1){
			mHandler.sendEmptyMessage(1);
		}else {
			mHandler.sendEmptyMessage(2);
		}
		
		// Frames with n 0 and frameinfo 6 are wrapped with their length and the start code and
		// queued for AudioPlayer.
		if(n == 0 && frameinfo==6 ){
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData buf = new CustomBufferData();
            head.length = length;
            Log.e("vst ","h264Data == 0 && FrameType == 6 len" + length);
			head.startcode = AUDIO_BUFFER_START_CODE;
			buf.head = head;
			buf.data = h264Frame;
			audioBuffer.addData(buf);
		}
		

	}

	// 在主线程中显示视频帧
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 || msg.what == 2) {
				// Whichever message comes first hides the prompt, and this happens only once.
				if (isOneShow) {
					layoutConnPrompt.setVisibility(View.GONE);
					isOneShow = false;
				}
			}
			if (msg.what == 1) {
				
				textTimeStamp.setText(timeShow);

				
				myRender.writeSample(videodata, nVideoWidth, nVideoHeight);
				
                playImg.setVisibility(View.GONE);
				
				// Sizes the surface to screen width at 4:3, e.g. width 1080 gives height 810.
				int screenWidth = VideoPlayBackActivity.this.getWindowManager().getDefaultDisplay().getWidth();
				
				// 宽:高=1:0.75
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenWidth*3/4);
                layoutParams.gravity = Gravity.CENTER;
                myGlSurfaceView.setLayoutParams(layoutParams);
            }
			
		}
	};
	
	private Runnable mVideoTimeOut = new Runnable() {
		
		@Override
		public void run() {
			// Once a frame has been shown, isOneShow is false and the timeout stops scheduling
			// itself.
			if (isOneShow) {
				BridgeService.setPlayBackInterface(VideoPlayBackActivity.this);
				mHandler.postDelayed(mVideoTimeOut, 3000);
			}	
		}
	};

    /**
     * Every 5 s it compares frame counts. If no frame arrived in that time while not paused, it
     * closes the activity on the UI thread. The loop ends once watchdogRunning is false.
     */
    private class WatchdogThread extends Thread {
    	@Override
    	public void run() {
    		while(watchdogRunning){
    			// Sampled before the sleep, so equal counts afterwards mean no frame arrived in
    			// those 5 s.
    			lastFrameCount = frameCount;
    			try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			if(lastFrameCount == frameCount && is_play){
    				runOnUiThread(new Runnable() {
    					public void run() {
    						watchdogRunning = false;
    						finish();
    					}
    				});
    			}
    		}
    		super.run();
    	}
    }

	@Override
	public void callBackSetSystemParamsResult(String did, int paramType,
			int result) {
		
	}
	
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			is_seek  = false;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			is_seek = true;
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(is_seek){
			  // The first call gets the position as progress divided by 1000, e.g. 2500 becomes
			  // 2.5; the second gets the raw progress.
			  NativeCaller.PlayBackMovePos(strDID,progress/(float)1000);
			  NativeCaller.SetPlayBackPos(strDID, progress);
			  Log.i("Playback", "Seek Pos:"+progress);
			}
		}
	};

	
	private void StartAudio(){
		// Start and stop lock the activity, so they cannot interleave; stale buffered audio is
		// cleared before playing.
		synchronized(this){
			audioBuffer.ClearAll();	   
			AudioPlayer.isHalfDuplex = false;
			audioPlayer.AudioPlayStart();
		}
	}
	
	private void StopAudio(){
		synchronized(this){
			// The buffer is emptied before the player stops.
			audioBuffer.ClearAll();
			audioPlayer.AudioPlayStop();
		}
	}

}
