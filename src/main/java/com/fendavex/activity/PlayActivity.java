/*
 * Full-screen live view for one device, chosen by the "device_did" intent extra and shown even
 * over the lock screen. Video arrives through static EVCamera listeners. For VST devices, YUV
 * frames are stored under the activity lock and drawn by the main-thread handler into a GL
 * renderer. Other devices have their NALU data fed to a VideoPlayThread bound to a SurfaceView,
 * and message 1 on playHandler resizes that view. On the first frame, both paths size the view
 * and, in play mode 2, answer the bell and start audio. Buttons wired in findView drive audio,
 * talk, mirror, PTZ, lock, snapshot, recording and quality; findView runs again after each
 * configuration change, and onDestroy detaches the listeners and stops the stream.
 */
package com.fendavex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.audioutils.AudioPlayer;
import com.fendavex.audioutils.CustomAudioRecorder;
import com.fendavex.audioutils.CustomBuffer;
import com.fendavex.audioutils.CustomBufferData;
import com.fendavex.audioutils.CustomBufferHead;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.fragment.VQSeekBarFragment;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.EVRender;
import com.fendavex.utils.KeyBoardUtil;
import com.fendavex.utils.Pub;
import com.fendavex.utils.TakePictureUtil;
import com.fendavex.utils.TakeVideoUtil;
import com.fendavex.utils.VideoPlayThread;

import java.text.SimpleDateFormat;
import java.util.Date;

import vstc2.nativecaller.NativeCaller;
import vstc2.utils.MyRender;

public class PlayActivity extends Activity {

	/**
	 * Codes for the main-thread handler, all dispatched in dealMessage; because they are distinct,
	 * removeMessages on one code leaves the others queued.
	 */
	private static final int MESSAGE_YUV_DATA = 1;
	private static final int MESSAGE_WAIT_ONINE = 2;
	private static final int MESSAGE_SOUND_POOL = 3;

	private static final int MESSAGE_AUTO_ENDCALL = 4;
	private static final int MESSAGE_BELL_ANSWER = 5;
	private static final int MESSAGE_UNLOCK_SUCCESS = 6;
	private static final int MESSAGE_UNLOCK_FAILURE = 7;
	private static final int MESSAGE_DELAY_UNLOCK = 8;
	
	private static final int MESSAGE_PUSH_DOWN = 9;
	
	private static final int MESSAGE_CAMERA_PARAM = 10;
	
	private final String TAG = "play";

	private GLSurfaceView glSurfaceView = null;
	private EVRender render = null;
	private MyRender myRender;
	private ICamera camera = null;
	private GestureDetector gestureDetector = null;

	private SurfaceView surfaceView = null;

	private int screenWidth;
	
	/**
	 * Read from the "play_mode" extra; 2 makes the first frame answer the bell and start audio,
	 * and both 1 and 2 make end_play hang up the bell.
	 */
	private int play_mode = 0; 

	private SoundPool soundPool;
	private int send_period = 0;
	/**
	 * When the launching screen passes true, onDestroy also stops the camera and deinitializes P2P
	 * in the application.
	 */
	private boolean initP2P = false;

	/**
	 * Newest YUV frame and its size, written on the listener thread under the activity lock; read
	 * by dealMessage to draw and by end_play to save a photo.
	 */
	private byte[] yuv_data = null;
	private int yuv_data_len =0;
	private int yuv_width = 0;
	private int yuv_height = 0;

	/**
	 * False until a first frame has resized the view; findView resets it, so each new layout is
	 * sized again from the next frame.
	 */
	private boolean isHideProgress = false;
	
	/**
	 * Frames to skip drawing; findView sets 1 for VST devices, so the first frame after a layout
	 * only sizes the view and hides the progress, and the second is the first written to the
	 * renderer.
	 */
	private int yuv_idle_count = 0;

	private String deviceDid;
	
	private ImageView imageClose = null;
	private ImageView imageLandscape = null;
	private ImageView imagePortrait = null;
	private ImageView imageAudio = null;
	private ImageView imageLock = null;
	private ImageView imageSnap = null;
	private ImageView imageVideo = null;
	private ImageView imageQuality = null;
	
	private ImageView imageMic = null;
	
	private ImageView imageVertMirror = null;
	private ImageView imageHoriMirror = null;
	private ImageView imageVertPTZ = null;
	private ImageView imageHoriPTZ = null;
	
	private TextView textTitle = null;

	private KeyBoardUtil keyBoard = null;

	private VQSeekBarFragment vqSeekBarFragment = null;
	private boolean showVQSeekBar = false;

	private CustomAudioRecorder audioRecorder = null;
	private CustomBuffer audioBuffer = null;
	private AudioPlayer audioPlayer = null;
	/**
	 * isAudio tracks listening and isTalk tracks sending the microphone; the recorder callback
	 * forwards microphone data only while isTalk is set.
	 */
	private boolean isAudio = false;
	private boolean isTalk = false;
	
	private boolean isVertMirror = false;
	private boolean isHoriMirror = false;
	private boolean isVertPTZ = false;
	private boolean isHoriPTZ = false;
	
	private boolean isTakeVideo = false;
	
	private TakeVideoUtil takeVideoUtil = null;
	private TakePictureUtil takePictureUtil = null;
	private View viewControl;

	private VideoPlayThread playThread = null;
	
	private Animation showAnim;
	private Animation dismissAnim;
	
	/**
	 * Loaded from Pub in onCreate and copied into CustomAudioRecorder's static field before the
	 * recorder is built.
	 */
	private int talkVol = 10;
	/**
	 * Seconds left in the unlock countdown; MESSAGE_DELAY_UNLOCK shows it and decrements it once
	 * per second.
	 */
	private int delay_unlock_time = 0;
	
	/**
	 * When true, startAudio also starts talk and recording, and stopAudio stops both.
	 */
	private boolean isFullDuplex = false;
	
	/**
	 * True for VST ids; chooses the GL/YUV path and the camera control bar instead of the
	 * SurfaceView path and bell control bar.
	 */
	private boolean isCamera = false;
	
	/**
	 * Bit 0 means vertical mirror and bit 1 horizontal mirror, as decoded in MESSAGE_CAMERA_PARAM;
	 * for example 3 turns both on and 2 only horizontal.
	 */
	private int image_flip = 0;
	
	private int aec_handle = 0;
	
	/**
	 * Set while a ControlDeviceTask runs and cleared in its onPostExecute; onFling skips new tasks
	 * while it is set.
	 */
	private boolean isControlDevice = false;
	
	
	/**
	 * Time of the last control-bar toggle, used to ignore toggles that come within 400 ms.
	 */
	private long lastToggleTime = 0;
	
	/**
	 * Kept so each countdown tick updates the same toast text instead of queuing a new toast every
	 * second.
	 */
	Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");

		Window win = getWindow();
		// Full screen, dismisses the keyguard, shows over the lock screen, turns the screen on and
		// keeps it on while this screen is up.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Used by findView to give the portrait SurfaceView a 16:9 height before any frame size is
		// known.
		screenWidth = dm.widthPixels;

		isHideProgress = false;

		// Sets camera and isCamera first, because findView chooses its views and layout by
		// isCamera.
		getDataFromOther();
		// A device that is not in the list has nothing to play, so the screen closes.
		if(camera == null){
			finish();
			return;
		}
		
		findView();

		// Shared by the snapshot and recording utilities built below and closed in onDestroy.
		helper = DBHelper.getInstance(this);
		
		showAnim = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);
		dismissAnim = AnimationUtils.loadAnimation(this, R.anim.out_to_bottom);
		
		CameraApplication cameraApplication = (CameraApplication) getApplication();
		// Marks the application as showing video; onDestroy clears it.
		cameraApplication.setVideo(true);
		isAudio = false;

		if(camera != null){
			if(textTitle != null) textTitle.setText(camera.getName());
			
			// The listener is static on EVCamera, so it stays set until onDestroy clears it.
			EVCamera.setVideoListener(new IVideoDataListener() {
				
				@Override
				public void OnYUVData(String did, byte[] data, int length,
						int width, int height) {
					synchronized (PlayActivity.this) {
						yuv_data = data;
						yuv_data_len = length;
						yuv_width = width;
						yuv_height = height;
					}

					// Only VST cameras render through this YUV path; other devices play NALU data
					// through playThread. The handler reads the yuv_ fields when it runs, under the
					// same lock, so it draws the newest frame rather than the one that posted the
					// message.
					if(isCamera) handler.sendEmptyMessage(MESSAGE_YUV_DATA);
					
					// Recording and snapshot utilities get every YUV frame, whatever the device
					// type.
					if(takeVideoUtil != null) 
						takeVideoUtil.OnYUVData(did, data, width, height, length);
					if(takePictureUtil != null) 
						takePictureUtil.OnYUVData(did, data, length, width, height);
				}
				
				@Override
				public void OnNALUData(String did, byte[] data, int length, int frameType) {
					
					// Only non-empty NALU data goes to the recorder, while the play thread gets
					// every call, and nothing is fed while playThread is null between surfaces.
					if(length > 0){
						if(takeVideoUtil != null) 
							takeVideoUtil.add(data, frameType);
					}
					
					if(playThread != null) playThread.PutData(data, length);
					
				}
			});
			
			
			// A connected device starts video at once and has its mirror flags read; otherwise
			// Start is called and MESSAGE_WAIT_ONINE polls every 3 s.
			if(camera.isConnected()){
				Log.i(TAG, "start video");
				
				camera.StartVideo();
				
				// The result code is taken as the flip bits and handled on the main thread, where
				// the mirror icons are changed.
				camera.queryParams(new IRespondListener() {
					
					@Override
					public void OnResult(String did, int code, Object obj) {
						image_flip = code;
						handler.sendEmptyMessage(MESSAGE_CAMERA_PARAM);
					}
				});
				
			}else {
				Log.i(TAG, "wait online");
				
				camera.Start();
				
				handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONINE, 3000);
			}
			
			// Each audio packet is wrapped with its length and a fixed start code and queued in
			// audioBuffer for audioPlayer to play.
			EVCamera.setAudioListener(new IDataListener() {
				
				@Override
				public void OnData(String did, byte[] data, int length) {
					CustomBufferHead customBufferHead = new CustomBufferHead();
					CustomBufferData customBufferData = new CustomBufferData();
					customBufferHead.length = length;
					customBufferHead.startcode = 0x00ff00ff;
					customBufferData.head = customBufferHead;
					customBufferData.data = data;

					// audioBuffer is created further down in onCreate, so packets that arrive
					// before then are dropped by this check.
					if(audioBuffer != null) audioBuffer.addData(customBufferData);			
				}
			});
			
			talkVol = Pub.getTalkVol();
			CustomAudioRecorder.talkVol = talkVol;
			
			// The recorder callback sends each microphone chunk with audioPlayer's current play
			// data and 0 as the last argument, and only while talking.
			audioRecorder = new CustomAudioRecorder(this, new CustomAudioRecorder.AudioRecordResult() {
				
				@Override
				public void AudioRecordData(byte[] data, int len) {
					
					if((camera != null) && (isTalk)){
												
						// audioPlayer is assigned later in onCreate, but recording starts only
						// from startAudio or switch_talk, which run after onCreate.
						byte[] audio_data = audioPlayer.getPlayData();
						
						camera.TalkAudioData(data, len, audio_data, 0);
					}					
				}
			});
			// Pub duplex mode 2 sets AudioPlayer's static flags to full duplex; any other value
			// sets them to half duplex.
			if(Pub.get_duplex_mode(this) == 2){
				AudioPlayer.isHalfDuplex = false;
				AudioPlayer.isFullDuplex = true;
				isFullDuplex = true;
			}else {
				AudioPlayer.isHalfDuplex = true;
				AudioPlayer.isFullDuplex = false;
				isFullDuplex = true;
			}
			
			
			// Up to 10 simultaneous streams on the music stream; MESSAGE_SOUND_POOL plays sample
			// id 1.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			
			//加载音频文件
			soundPool.load(this, R.raw.paizao, 1);
			
			String did = camera.getID();
			// Ids starting with "vsta" in any case clear half duplex and isFullDuplex after the
			// block above, so for them startAudio does not start talk.
			if(did.toLowerCase().startsWith("vsta")){
				AudioPlayer.isHalfDuplex = false;
				isFullDuplex = false;
			}
			
			audioBuffer = new CustomBuffer();
			
			audioPlayer = new AudioPlayer(this, audioBuffer);

			keyBoard = new KeyBoardUtil(this);		

			// Saves snapshots under the camera id, playing the given sound and showing the given
			// result strings.
			takePictureUtil = new TakePictureUtil(this, camera.getID(), 
					helper, R.raw.paizao, R.string.ptz_takepic_ok, R.string.ptz_takepic_fail);
			
			takeVideoUtil = new TakeVideoUtil(this, deviceDid, helper, R.id.layout_record);		
			takeVideoUtil.setResId(R.id.layout_record, R.id.text_record_period, R.id.image_take_video);
			
			showVQSeekBar = false;
			
			// Called at start-up: in portrait it changes nothing, and in landscape it toggles the
			// control bar.
			showOrHideControl();
			
			// Used by the SurfaceView touch listener for non-VST devices; VST devices use gd
			// instead.
			gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}
				
				@Override
				public void onShowPress(MotionEvent e) {
					
				}
				
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
						float distanceY) {
					return false;
				}
				
				@Override
				public void onLongPress(MotionEvent e) {
				}
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					
					Log.i(TAG, "onFling "+e1.getX()+","+e1.getY()+" vX:"+velocityX+" vY:"+velocityY);
					
					// 3 means no move. The faster axis wins and must pass 300: vX -500 gives 6, vX
					// 400 gives 4, vY -500 gives 2 and vY 500 gives 0, while a fling with both
					// speeds within 300 sends nothing.
					int direction = 3;
					if(Math.abs(velocityX) > Math.abs(velocityY)){
						if( velocityX < -300 ){
							direction = 6;
						}else if( velocityX > 300 ){
							direction = 4;							
						}
					}else{
						if(velocityY < -300){
							direction = 2;
						}else if(velocityY > 300){
							direction = 0;
						}
					}
					
					if(direction != 3){
						// Cancels the tap toggle queued by onDown, so a fling moves the device
						// without also showing or hiding the controls.
						handler.removeMessages(MESSAGE_PUSH_DOWN);
						PTZControlTask controlTask = new PTZControlTask(direction);
						controlTask.execute();
					}
					
					return false;
				}
				
				@Override
				public boolean onDown(MotionEvent e) {
					// The tap toggles the controls after 500 ms unless a fling arrives first; a
					// new press restarts the delay.
					handler.removeMessages(MESSAGE_PUSH_DOWN);
					handler.sendEmptyMessageDelayed(MESSAGE_PUSH_DOWN, 500);
					return false;
				}
			});
		}
	}

	/**
	 * Reloads the layout and rebinds every view while the stream, audio and recording keep
	 * running, then restores button images from the state fields.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_play);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		
		// The new layout has a fresh container, so the fragment is recreated on the next show, and
		// the bar starts hidden.
		vqSeekBarFragment = null;
		showVQSeekBar = false;
		
		// The play thread draws to the old surface; it is stopped here, and the new SurfaceView's
		// first surfaceChanged starts a fresh one.
		if(playThread != null){
			playThread.interrupt();
			playThread = null;
		}
		
		findView();
		
		isHideProgress = false;

		if(textTitle != null) textTitle.setText(camera.getName());
		
		// The new layout inflates default icons, so icons for active recording, audio and talk are
		// set again.
		if(takeVideoUtil.isTakeVideo()){
			imageVideo.setImageResource(R.mipmap.play_video_on);
		}
		
		if(isAudio){
			imageAudio.setImageResource(R.mipmap.play_audio_on);
		}
		if(isTalk){
			imageMic.setImageResource(R.mipmap.mic_on);
		}
		
		// Points the recording utility at the views of the new layout.
		if(takeVideoUtil != null){
			takeVideoUtil.setResId(R.id.layout_record, R.id.text_record_period, R.id.image_take_video);
			takeVideoUtil.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		// Clears the static EVCamera listeners so callbacks no longer reach this finished
		// activity.
		EVCamera.setBellAnswerListener(null);
		
		EVCamera.setAudioListener(null);
		EVCamera.setVideoListener(null);
		
		// Drops the queued polling, frame and sound messages so none run after the activity is
		// destroyed.
		handler.removeMessages(MESSAGE_WAIT_ONINE);
		handler.removeMessages(MESSAGE_YUV_DATA);
		handler.removeMessages(MESSAGE_SOUND_POOL);
		if(soundPool != null) soundPool.release();
		
		if(takeVideoUtil != null){
			// An active recording is stopped before the video stream it reads from.
			if(takeVideoUtil.isTakeVideo()) takeVideoUtil.stop();
		}
		if(camera != null) camera.StopVideo();
		CameraApplication cameraApplication = (CameraApplication) getApplication();
		
		// P2P is torn down only when the launching screen set initP2P.
		if(initP2P){
			camera.Stop();
			cameraApplication.DeinitP2P();
		}
		cameraApplication.setVideo(false);
		
		if(helper != null) helper.close();
		
		vqSeekBarFragment = null;	

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    // HOME is swallowed. BACK is blocked with a toast while recording, or else asks for
	    // confirmation; returning true consumes the key either way.
	    if (keyCode == KeyEvent.KEYCODE_HOME) {
	        return true;
	    }
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(takeVideoUtil.isTakeVideo()){
				showToast(R.string.ptz_takevideo_show);
			}else {
				showSureDialogPlay(this);
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * OK ends play through end_play; Cancel just closes the dialog.
	 */
	public void showSureDialogPlay(Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.exit_play_show);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				end_play();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}			

	/**
	 * Looks up the camera in the application's list by the "device_did" extra, so camera is null
	 * for an unknown id; it also reads the mode and P2P extras.
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		if (intent != null) {
			CameraApplication cameraApplication = (CameraApplication) getApplication();
			CameraList cameraList = cameraApplication.getCameraList();
			
			deviceDid = intent.getStringExtra("device_did");
			camera = cameraList.getCamera(deviceDid);
			play_mode = intent.getIntExtra("play_mode", 0);
			send_period = intent.getIntExtra("send_period", 0);
			initP2P = intent.getBooleanExtra("initP2P", false);
			
			if(camera != null) showTitle( camera.getName() );
			
			Log.i(TAG, "did:" + deviceDid + " play_mode:" + play_mode + " camera:" + camera);
			
			if(camera != null){
				// isCamera follows EVCamera.isVST on the camera id.
				if(EVCamera.isVST(camera.getID())) isCamera = true;
				else isCamera = false;
			}
		}
	}
	
	/**
	 * Tears down in order: recording, talk, audio, video, recorder and player, then the bell
	 * hang-up for modes 1 and 2, then a saved photo of the last frame, then finish.
	 */
	private void end_play() {
		
		// Runs the same toggle as the record button while isTakeVideo is set, before the streams
		// stop.
		if(isTakeVideo) doRecord();
		
		isTalk = false;
		camera.StopTalk();
		camera.StopAudio();
		camera.StopVideo();
		audioRecorder.StopRecord();
		audioPlayer.AudioPlayStop();
		
		if((play_mode == 2) || (play_mode == 1)) camera.bellHangup();
		
		if(yuv_data != null){
			// RGB565 uses 2 bytes per pixel; a 640x480 frame needs 640*480*2 = 614400 bytes.
			byte[] data = new byte[yuv_width*yuv_height*2];
			EVCamera.YUV4202RGB565(yuv_data, data, yuv_width, yuv_height);
			CommonUtils.saveDevicePhoto(this, deviceDid, data, yuv_width, yuv_height);
		}
		
		finish();
	}
	
	/**
	 * In full duplex, listening also starts talk and recording; in half duplex, an active talk is
	 * switched off, because switch_talk with isTalk set stops it.
	 */
	private void startAudio(){
		camera.StartAudio();
		audioPlayer.AudioPlayStart();
		
		if(isFullDuplex){
			isTalk = true;
			camera.StartTalk();
			audioRecorder.StartRecord();			
		}else {
			if(isTalk) switch_talk();
		}
		
		isAudio = true;
		
		imageAudio.setImageResource(R.mipmap.play_audio_on);
	}
	
	/**
	 * The off icon differs by mode: full duplex also stops the recorder and talk, and half duplex
	 * leaves talk alone.
	 */
	private void stopAudio(){
		audioPlayer.AudioPlayStop();
		camera.StopAudio();	
		
		if(isFullDuplex){
			audioRecorder.StopRecord();
			camera.StopTalk();
			imageAudio.setImageResource(R.mipmap.play_audio_off);
		}else {
			imageAudio.setImageResource(R.mipmap.camera_audio_off);
		}
		
		isAudio = false;
	}

	private void switch_audio(View v) {
		if(camera == null) return;
		
		if (isAudio) {
			stopAudio();
		} else {
			startAudio();
		}
	}
	
	/**
	 * Turning talk on stops listening if it is on, so in this path talk and listening do not run
	 * together.
	 */
	private void switch_talk(){
		
		if( isTalk ){
			isTalk = false;
			imageMic.setImageResource(R.mipmap.mic_off);
			audioRecorder.StopRecord();
			camera.StopTalk();	
		}else {
			isTalk = true;
			imageMic.setImageResource(R.mipmap.mic_on);
			camera.StartTalk();
			audioRecorder.StartRecord();
			
			if(isAudio) stopAudio();
		}
	}
	
	/**
	 * Builds the same bit layout as image_flip, vertical 1 and horizontal 2, so both on gives 3,
	 * and sends it with control code 5.
	 */
	private void setMirror(){
		
		int flip = 0;
		if(isVertMirror) flip |= 1;
		if(isHoriMirror) flip |= 2;
		
		NativeCaller.PPPPCameraControl(camera.getID(), 5, flip);
	}
	
	/**
	 * The icon is chosen from the old state, so it shows the state after the flip below.
	 */
	private void switch_vert_mirror(){

		if(isVertMirror)
			imageVertMirror.setImageResource(R.mipmap.vert_mirror_off);
		else
			imageVertMirror.setImageResource(R.mipmap.vert_mirror_on);
		isVertMirror = !isVertMirror;
		
		setMirror();

	}
	private void switch_hori_mirror(){
		
		if(isHoriMirror)
			imageHoriMirror.setImageResource(R.mipmap.hori_mirror_off);
		else
			imageHoriMirror.setImageResource(R.mipmap.hori_mirror_on);
		isHoriMirror = !isHoriMirror;
		
		setMirror();

	}
	/**
	 * Each press alternates between two PTZ codes: 26 when turning on, 27 when turning off.
	 */
	private void switch_vert_ptz(){
		if(isVertPTZ){
			imageVertPTZ.setImageResource(R.mipmap.vert_ptz_off);
			NativeCaller.PPPPPTZControl(camera.getID(), 27);
		}else {
			imageVertPTZ.setImageResource(R.mipmap.vert_ptz_on);
			NativeCaller.PPPPPTZControl(camera.getID(), 26);
		}
		isVertPTZ = !isVertPTZ;
	}
	/**
	 * Same alternation for the horizontal button, with 28 when turning on and 29 when turning off.
	 */
	private void switch_hori_ptz(){
		if(isHoriPTZ){
			imageHoriPTZ.setImageResource(R.mipmap.hori_ptz_off);
			NativeCaller.PPPPPTZControl(camera.getID(), 29);
		}else {
			imageHoriPTZ.setImageResource(R.mipmap.hori_ptz_on);
			NativeCaller.PPPPPTZControl(camera.getID(), 28);
		}
		isHoriPTZ = !isHoriPTZ;
	}

	/**
	 * Unlocking needs audio on. The keypad result's did is passed to openLock. Code 0 starts the
	 * countdown from the Integer in obj, code 2 shows failure, and other codes are ignored.
	 * Results go through the handler so toasts run on the main thread.
	 */
	private void showOpenLock(){
		if (!isAudio) {
			showToast(R.string.can_not_open_lock);
			return;
		}
		
		imageLock.setImageResource(R.mipmap.play_lock_on);
		
		keyBoard.show(surfaceView, new IRespondListener() {
			
			@Override
			public void OnResult(String did, int code, Object obj) {
				camera.openLock(did, new IRespondListener() {
					
					@Override
					public void OnResult(String did, int code, Object obj) {
						if(code == 0){
							// For example, obj 3 shows ticks for 3, 2 and 1 one second apart, then
							// the success toast.
							delay_unlock_time = (Integer)obj;
							handler.sendEmptyMessage(MESSAGE_DELAY_UNLOCK);
						}else if(code == 2){
							handler.sendEmptyMessage(MESSAGE_UNLOCK_FAILURE);
						}
					}
				});
			}
		}, new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				imageLock.setImageResource(R.mipmap.play_lock_off);
			}
		});
	}
	
	/**
	 * Returns early without views or animations, within 400 ms of the last toggle, or in portrait.
	 * For example, a second tap 250 ms after the first changes nothing, and the close button
	 * follows the bar's visibility.
	 */
	private void showOrHideControl(){
		
		if(viewControl == null) return;
		
		if(dismissAnim == null) return;
		if(showAnim == null) return;
		
		long ts = System.currentTimeMillis();
		if((ts-lastToggleTime) < 400) return;
		lastToggleTime = ts;
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			return;
		}
		
		if(viewControl.getVisibility() == View.VISIBLE){
			viewControl.startAnimation(dismissAnim);
			viewControl.setVisibility(View.GONE);
			
			imageClose.setVisibility(View.GONE);
		}else {
			viewControl.startAnimation(showAnim);
			viewControl.setVisibility(View.VISIBLE);
			
			imageClose.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with the activity on the main thread, so its messages run there, where views can be
	 * changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dealMessage(msg);
		}
	};
	
	private void dealMessage(Message msg){
		switch (msg.what) {
		// The first frame after a layout hides the progress and sizes the GL view. In portrait the
		// height comes from the frame ratio, so a 1280x720 frame on a 1080 wide screen gives
		// 1080*0.5625 = 607; in landscape the view fills the screen.
		case MESSAGE_YUV_DATA:
			if(!isHideProgress){
				findViewById(R.id.layout_progress).setVisibility(View.GONE);
				
				int sWidth = getWindowManager().getDefaultDisplay().getWidth();
				int sHeight = getWindowManager().getDefaultDisplay().getHeight();
				float ratio = (float) (yuv_height*1.0/yuv_width);
				
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					        sWidth,
					        (int) (sWidth*ratio));
					 ll.gravity = Gravity.CENTER;
					 if(glSurfaceView != null) glSurfaceView.setLayoutParams(ll);
				}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					        sWidth,
					        sHeight);
					 ll.gravity = Gravity.CENTER;
					 if(glSurfaceView != null) glSurfaceView.setLayoutParams(ll);
				}
				isHideProgress = true;
				
				// In play mode 2, the bell is answered and audio starts once the first frame is
				// shown.
				if(play_mode == 2){
					camera.bellAnswer();
					
					startAudio();
				}
			}

			if(yuv_idle_count > 0){
				yuv_idle_count--;
				break;
			}

			synchronized (this) {
				myRender.writeSample(yuv_data, yuv_width, yuv_height);
			}
			break;
			
		// Repeats Start every 3 s until the device connects, then starts video.
		case MESSAGE_WAIT_ONINE:
			if(camera.isConnected()){
				Log.i(TAG, "is online");
				
				camera.StartVideo();
			}else {
				Log.i(TAG, "wait online");
				
				camera.Start();
				
				handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONINE, 3000);
			}
			break;
			
		// Plays sample 1 and queues itself every 5 s until MESSAGE_AUTO_ENDCALL or onDestroy
		// removes it.
		case MESSAGE_SOUND_POOL:
			soundPool.play(1, 1, 1, 0, 0, 1);
			handler.sendEmptyMessageDelayed(MESSAGE_SOUND_POOL, 5*1000);
			break;
		case MESSAGE_AUTO_ENDCALL:
			handler.removeMessages(MESSAGE_SOUND_POOL);
			finish();
			break;
			
		case MESSAGE_BELL_ANSWER:
			finish();
			break;
			
		case MESSAGE_UNLOCK_SUCCESS:
			
			showToast(R.string.unlock_success);
			
			break;
			
		case MESSAGE_UNLOCK_FAILURE:
			showToast(R.string.unlock_failed);
			break;
			
		case MESSAGE_DELAY_UNLOCK:
			// Shows the remaining seconds and queues the next tick; at 0 it shows success instead.
			if(delay_unlock_time > 0){
				
				String info = getResources().getString(R.string.delay_unlock, delay_unlock_time);
				
				if(toast == null){
					toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
				}else {
					toast.setText(info);
				}
				toast.show();

				delay_unlock_time--;
				handler.sendEmptyMessageDelayed(MESSAGE_DELAY_UNLOCK, 1000);
			}else {
				showToast(R.string.unlock_success);
			}
			break;
		case MESSAGE_PUSH_DOWN:
			showOrHideControl();
			break;
			
		// Turns the flip bits from queryParams into mirror flags and icons, so later button
		// presses start from the device's real state.
		case MESSAGE_CAMERA_PARAM:
			if((image_flip & 1) == 1) isVertMirror = true;
			else isVertMirror = false;

			if((image_flip & 2) == 2) isHoriMirror = true;
			else isHoriMirror = false;
			
			if(isVertMirror) imageVertMirror.setImageResource(R.mipmap.vert_mirror_on);
			else imageVertMirror.setImageResource(R.mipmap.vert_mirror_off);
			
			if(isHoriMirror) imageHoriMirror.setImageResource(R.mipmap.hori_mirror_on);
			else imageHoriMirror.setImageResource(R.mipmap.hori_mirror_off);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Quality by button id: the high button gives 90, the low button 30 and any other 50.
	 */
	private void setQuality(View v){
		v.setBackgroundResource(R.drawable.button_normal_shape);
		
		int value ;
		switch (v.getId()) {
		case R.id.quality_High:
			value = 90;
			break;

		case R.id.quality_low:
			value = 30;
			break;

		default:
			value = 50;
			break;
		}
		
		camera.setVideoQuality(value);
	}
	
	private void doSnap() {
		takePictureUtil.doSnap();
	}

	/**
	 * Closes the quality bar first. If takeVideoUtil.start() returns true, a time-stamped path
	 * with .avi replaced by .mp4 is built and VST devices also record natively; otherwise VST
	 * native recording is sent an empty path with 0.
	 */
	private void doRecord() {
		
		if (showVQSeekBar) {
			showorHideVQSeekBar();
		}
		
		if( takeVideoUtil.start()){
			
			imageVideo.setImageResource(R.mipmap.play_video_on);
			
			Date date = new Date();
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
			String dateString = dateformat.format(date);
			
			String path = CommonUtils.recordPathName(this, camera.getID(), dateString);
			path = path.replace(".avi", ".mp4");
			
			if(EVCamera.isVST(camera.getID())) NativeCaller.RecordLocal(camera.getID(), path, 1);
			
			isTakeVideo = true;
		}else {
			
			imageVideo.setImageResource(R.mipmap.play_video_off);
			
			if(EVCamera.isVST(camera.getID())) NativeCaller.RecordLocal(camera.getID(), "", 0);
			isTakeVideo = false;
		}
	}

	/**
	 * Starts the play thread when the SurfaceView has a size and stops it when the surface goes
	 * away.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {
		
		@Override
		public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
			// Only the first surfaceChanged of a surface starts a thread, and later size changes
			// keep it.
			if(playThread == null){
				playThread = new VideoPlayThread(holder.getSurface(), playHandler);
				playThread.start();
			}			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Dropping the reference lets the next surfaceChanged start a thread on the new
			// surface.
			if(playThread != null) playThread.interrupt();
			playThread = null;
		}

	}

	/**
	 * The first show creates the fragment with replace in vq_container, and later calls show or
	 * hide that same fragment. The close button is hidden while the bar is up.
	 */
	private void showorHideVQSeekBar() {
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transact = manager.beginTransaction();

		if (!showVQSeekBar) {
			if (vqSeekBarFragment == null) {
				vqSeekBarFragment = VQSeekBarFragment.newInstance(camera.getID());
				transact.replace(R.id.vq_container, vqSeekBarFragment);
			} else {
				transact.show(vqSeekBarFragment);
			}
			if(imageClose != null) imageClose.setVisibility(View.GONE);
			imageQuality.setImageResource(R.mipmap.play_quality_on);
			showVQSeekBar = true;
		} else {
			transact.hide(vqSeekBarFragment);
			if(imageClose != null) imageClose.setVisibility(View.VISIBLE);
			imageQuality.setImageResource(R.mipmap.play_quality_off);
			showVQSeekBar = false;
		}
		transact.commit();
	}

	/**
	 * Binds every view of the current layout and sets listeners. VST devices get camera_ buttons,
	 * the GL surface, a new renderer and gd; other devices get the SurfaceView with
	 * SurfaceCallback.
	 */
	private void findView() {
		textTitle = findViewById(R.id.text_title);
		imageLandscape = findViewById(R.id.image_play_land);
		imagePortrait = findViewById(R.id.image_play_portrait);
		imageAudio = findViewById(R.id.image_play_audio);
		imageLock = findViewById(R.id.image_play_lock);
		imageSnap = findViewById(R.id.image_play_snap);
		imageVideo = findViewById(R.id.image_play_video);
		imageQuality = findViewById(R.id.image_play_quality);
		imageClose = findViewById(R.id.image_play_close);
		
		viewControl = findViewById(R.id.layout_bell_control);
		
		imageMic = findViewById(R.id.image_camera_mic);
		
		imageVertMirror = findViewById(R.id.image_camera_vert_mirror);
		imageHoriMirror = findViewById(R.id.image_camera_hori_mirror);
		imageVertPTZ = findViewById(R.id.image_camera_ptz_vert);
		imageHoriPTZ = findViewById(R.id.image_camera_ptz_hori);
		
		// For VST devices these replace the audio, snap and video buttons bound above.
		if(isCamera){
			imageAudio = findViewById(R.id.image_camera_audio);
			imageSnap = findViewById(R.id.image_camera_snap);
			imageVideo = findViewById(R.id.image_camera_video);
		}

		if(isCamera){
			glSurfaceView = findViewById(R.id.glsurface);
			glSurfaceView.setVisibility(View.VISIBLE);
			
			myRender = new MyRender(glSurfaceView);
			glSurfaceView.setRenderer(myRender);
			glSurfaceView.setLongClickable(true);
			
			glSurfaceView.setVisibility(View.VISIBLE);
			glSurfaceView.setOnTouchListener(touchListener);
			
			gd = new GestureDetector(this, gestureListener);
			
			yuv_idle_count = 1;
		}else {
			surfaceView = findViewById(R.id.myhsurfaceview);
			surfaceView.setVisibility(View.VISIBLE);
			surfaceView.getHolder().addCallback(new SurfaceCallback());
		}

		if (imageClose != null)
		imageClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				end_play();
			}
		});

		if (imagePortrait != null)
			imagePortrait.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (showVQSeekBar)
						showorHideVQSeekBar();

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			});

		if (imageLandscape != null)
			imageLandscape.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (showVQSeekBar)
						showorHideVQSeekBar();

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			});

		imageAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch_audio(v);
			}
		});

		imageLock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOpenLock();
			}
		});

		imageSnap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSnap();
			}
		});

		imageVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doRecord();
			}
		});

		imageQuality.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(takeVideoUtil.isTakeVideo()){
					showToast(R.string.ptz_takevideoing_cut);
				}else {
					showorHideVQSeekBar();
				}
			}
		});

		if(surfaceView != null)
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		imageMic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch_talk();
			}
		});
		
		imageVertMirror.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch_vert_mirror();
			}
		});
		
		imageHoriMirror.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch_hori_mirror();
			}
		});
		
		imageVertPTZ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch_vert_ptz();
			}
		});
		
		imageHoriPTZ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch_hori_ptz();
			}
		});
		
		// In portrait the SurfaceView starts at 16:9 of the screen width, for example 1080 by 607,
		// until the first decoded frame gives the real ratio.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			int w = screenWidth;
			int h = w*9/16;
			
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(w,h);
			if(surfaceView != null) surfaceView.setLayoutParams(ll);			
		}
		
		// Touching the background closes the quality bar; returning false lets the touch continue.
		View viewParent = findViewById(R.id.layout_play_bg);
		if(viewParent != null){
			viewParent.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(showVQSeekBar) showorHideVQSeekBar();
					return false;
				}
			});
		}
		
		// viewControl is pointed at the bar that is shown, which is the one showOrHideControl
		// toggles.
		if(isCamera){
			findViewById(R.id.layout_bell_control).setVisibility(View.GONE);
			findViewById(R.id.layout_camera_control).setVisibility(View.VISIBLE);
			viewControl = findViewById(R.id.layout_camera_control);
		}else {
			findViewById(R.id.layout_bell_control).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_camera_control).setVisibility(View.GONE);
		}
		
		isHideProgress = false;
		
		// Show then hide: the first call creates the fragment in this layout's container, and the
		// second leaves it hidden with showVQSeekBar false.
		showorHideVQSeekBar();
		showorHideVQSeekBar();
	}

	/**
	 * Builds a new short toast each time, unlike the countdown's reused toast.
	 */
	protected void showToast(int resId) {
		Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT)
				.show();
	}

	private void showTitle(String title) {
		if (textTitle == null)
			return;
		textTitle.setText(title);
	}
	
	private DBHelper helper;
	
	/**
	 * Every touch event on the GL view asks for a toggle, and the 400 ms guard keeps one press
	 * from toggling more than once; gd then reads the same event for flings.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			showOrHideControl();

		    return gd.onTouchEvent(event);

		}
	};
	
	private GestureDetector gd;
	
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		// Minimum drag distance of 80 pixels along the winning axis.
		private final int MINLEN = 0x50;

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float disX, float disY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		// Uses drag distance, not speed, and the longer axis wins, with ties going vertical. For
		// example, x1=500 and x2=300 give x=200 > 80 moving left, so type 6 is sent.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float x1 = e1.getX();
			float x2 = e2.getX();
			float y1 = e1.getY();
			float y2 = e2.getY();

			float x, y;
			if (x1 > x2) {
				x = x1 - x2;
			} else {
				x = x2 - x1;
			}
			if (y1 > y2) {
				y = y1 - y2;
			} else {
				y = y2 - y1;
			}
			if (x > y) {
				if ((x1 > x2) && (x > MINLEN)) {
					if(!isControlDevice){
						ControlDeviceTask controlTask = new ControlDeviceTask(6);
						controlTask.execute();
					}
				} else if ((x1 < x2) && (x > MINLEN)) {
					if(!isControlDevice){
						ControlDeviceTask controlTask = new ControlDeviceTask(4);
						controlTask.execute();
					}
				}
			} else {
				if ((y1 > y2) && (y > MINLEN)) {
					if(!isControlDevice){
						ControlDeviceTask controlTask = new ControlDeviceTask(2);
						controlTask.execute();
					}
				} else if ((y1 < y2) && (y > MINLEN)) {
					if(!isControlDevice){
						ControlDeviceTask controlTask = new ControlDeviceTask(0);
						controlTask.execute();
					}
				}
			}
			return false;
		}
	};
	
	/**
	 * Sends a code through NativeCaller, waits 1 s, then sends its pair: 6 then 7, 4 then 5, 0
	 * then 1, and 2 then 3.
	 */
	private class ControlDeviceTask extends AsyncTask<Void, Void, Integer>{

		private int type = 0;
		
		public ControlDeviceTask(int _type) {
			type = _type;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			isControlDevice = true;
			
			if (type == 6) {

				NativeCaller.PPPPPTZControl(camera.getID(), 6);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NativeCaller.PPPPPTZControl(camera.getID(), 7);
			} else if (type == 4) {

				NativeCaller.PPPPPTZControl(camera.getID(), 4);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NativeCaller.PPPPPTZControl(camera.getID(), 5);
			} else if (type == 0) {
				
				NativeCaller.PPPPPTZControl(camera.getID(), 0);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NativeCaller.PPPPPTZControl(camera.getID(), 1);
			} else if (type == 2) {
				
				NativeCaller.PPPPPTZControl(camera.getID(), 2);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NativeCaller.PPPPPTZControl(camera.getID(), 3);
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			isControlDevice = false;
		}
	}
	
	/**
	 * Same pairs and 1 s wait as ControlDeviceTask, but through camera.PTZControl with no listener
	 * and without the isControlDevice flag.
	 */
	private class PTZControlTask extends AsyncTask<Void, Void, Integer>{

		private int type = 0;
		
		public PTZControlTask(int _type) {
			type = _type;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			if (type == 6) {
				
				camera.PTZControl(6, null);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				camera.PTZControl(7, null);
			} else if (type == 4) {
				
				camera.PTZControl(4, null);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				camera.PTZControl(5, null);
			} else if (type == 0) {
				
				camera.PTZControl(0, null);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				camera.PTZControl(1, null);
			} else if (type == 2) {
				
				camera.PTZControl(2, null);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				camera.PTZControl(3, null);
			}
				
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Passed to VideoPlayThread, which posts to it; it runs on the main thread so it can resize
	 * the SurfaceView.
	 */
	private Handler playHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			dealPlayMessage(msg);
		}
	};
	
	/**
	 * Message 1 sizes the SurfaceView from the play thread's width and height, as the YUV path
	 * does for the GL view, and in play mode 2 answers the bell and starts audio.
	 */
	private void dealPlayMessage(Message msg) {
		switch (msg.what) {
		case 1:
			findViewById(R.id.layout_progress).setVisibility(View.GONE);
			
			int sWidth = getWindowManager().getDefaultDisplay().getWidth();
			int sHeight = getWindowManager().getDefaultDisplay().getHeight();
			float ratio = (float) (playThread.GetHeight()*1.0/playThread.GetWidth());
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				        sWidth,
				        (int) (sWidth*ratio));
				 ll.gravity = Gravity.CENTER;
				 if(surfaceView != null) surfaceView.setLayoutParams(ll);
			}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				        sWidth,
				        sHeight);
				 ll.gravity = Gravity.CENTER;
				 if(surfaceView != null) surfaceView.setLayoutParams(ll);
			}
			
			if(play_mode == 2){
				camera.bellAnswer();
				
				startAudio();
			}
			break;

		default:
			break;
		}
	}
}
