/*
 * Runs a two-step speaker and microphone check and saves the user's answer through
 * Pub.set_duplex_mode. In step 0 the play button starts two threads at once. One plays the raw
 * chime twice on the voice-call stream through the speakerphone. The other records the microphone
 * into record_data. The handler then moves to step 1, where the same button plays the recording
 * back; afterwards the result layout offers two buttons that save mode 1 or 2 and close the
 * screen. The fields isPlay, step and record_size are shared between the UI thread and these
 * worker threads.
 */
package com.fendavex.activity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import java.io.IOException;
import java.io.InputStream;

public class DuplexWizardActivity extends BaseActivity {
	/**
	 * Codes the worker threads post, each 1 s after stopping the track, to move the UI to the next
	 * step.
	 */
	private static final int MESSAGE_AUDIO_STOP = 1;
	private static final int MESSAGE_RECORD_STOP = 2;
	private Button button_play = null;
	private Button button_hear = null;
	private Button button_not_hear = null;
	private TextView text_tip = null;
	private AudioTrack audioTrack = null;
	private AudioRecord audioRecord = null;
	/**
	 * Set true when step 0 starts; the recorder thread loops while it holds, and both handler
	 * cases clear it.
	 */
	private boolean isPlay = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duplex_wizard);
		
		// Both streams are 8 kHz mono 16-bit PCM, so each 320-byte chunk used below is 160
		// samples, 20 ms of audio. The recorder reuses this playback minimum as its buffer size,
		// while the track gets twice it.
		int bufsize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufsize * 2, AudioTrack.MODE_STREAM);
		
		AudioManager audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		// Communication mode with the speakerphone on plays the chime out loud so the microphone
		// can pick it up; onDestroy restores normal mode and turns the speaker off.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	    audioManager.setSpeakerphoneOn(true);
		
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, 
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize);
		// 102400 bytes, above the 92160-byte cap the recorder stops at, so every 320-byte read
		// stays inside the array.
		record_data = new byte[800 * 128];
		
        findView();
	}

	@Override
	protected void onDestroy() {
		// A track still playing is in use by its thread, which stops it; the recorder's reads
		// just fail once it is released.
		audioRecord.release();
		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) audioTrack.release();
		AudioManager audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		super.onDestroy();
	}

	private byte[] record_data = null;
	/**
	 * Bytes recorded so far, always a multiple of 320; playback uses it as its end point.
	 */
	private int record_size = 0;
	private void findView() {
		text_tip = findViewById(R.id.text_tip);
		button_play = findViewById(R.id.button_play_audio);
		button_hear = findViewById(R.id.button_hear);
		button_not_hear = findViewById(R.id.button_not_hear);
		
		button_play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				button_play.setVisibility(View.INVISIBLE);
				// The button is hidden on each click, and only MESSAGE_AUDIO_STOP shows it again,
				// so each step runs once.
				if(step == 0) {
					record_size = 0;
					isPlay = true;
					audioTrack.play();
					audioRecord.startRecording();
					new Thread(runnable_play_audio).start();
					new Thread(runnable_record).start();
				} else if(step == 1) {
					audioTrack.play();
					new Thread(runnable_play_record).start();
				}
			}
        });
        
        button_hear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hearing the playback saves duplex mode 1, not hearing it saves mode 2; either
				// way the screen closes.
				Pub.set_duplex_mode(DuplexWizardActivity.this, 1);
				finish();
			}
        });
        
        button_not_hear.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				Pub.set_duplex_mode(DuplexWizardActivity.this, 2);
 				finish();
 			}
         });
	}
	
	/**
	 * 0 before the chime, 1 after it; playback bumps it to 2 and MESSAGE_RECORD_STOP resets it to
	 * 0.
	 */
	private int step = 0;
	Runnable runnable_play_audio = new Runnable() {
		@Override
		public void run() {
			// Two passes, each followed by 1 s of silence, so the recording holds two chimes plus
			// about 2 s of quiet.
			for(int i=0; i<2; i++) {
				InputStream audioData = getResources().openRawResource(R.raw.dingdong1);
	           	byte[] audioBuffer = new byte[160 * 2];
	           	int readLen;
	           	try {
	  				// Only full 320-byte chunks are written; the loop ends at the first shorter
	  				// read, including -1 at end of stream.
	  				while((readLen = audioData.read(audioBuffer)) == 160 * 2)
	           		{
	  					audioTrack.write(audioBuffer, 0, readLen);
					}
	          		audioData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	           	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			audioTrack.stop();
			// The extra second lets the recorder catch the chime's tail before MESSAGE_AUDIO_STOP
			// clears isPlay.
			handler.sendEmptyMessageDelayed(MESSAGE_AUDIO_STOP, 1000);
		}
	};
	
	Runnable runnable_record = new Runnable() {
		@Override
		public void run() {
			// Runs until isPlay is cleared or the cap is hit: 92160 / 320 = 288 reads, 5.76 s at
			// 16000 bytes per second.
			while(isPlay) {
				audioRecord.read(record_data, record_size, 160 * 2);
				record_size += 160 * 2;
				if(record_size >= 92160)
				{
					break;
				}
			}
		}
	};
	
	Runnable runnable_play_record = new Runnable() {
		@Override
		public void run() {
			int play_size = 0;
			// Because record_size is a multiple of 320, the last write ends exactly at it.
			while(play_size < record_size)
			{
				audioTrack.write(record_data, play_size, 160 * 2);
				play_size += 160 * 2;
			}
			audioTrack.stop();
			// Step went 1 to 2 just below; the result layout appears 1 s later when the handler
			// sets step back to 0.
			handler.sendEmptyMessageDelayed(MESSAGE_RECORD_STOP, 1000);
			isPlay = false;
			step ++;
		}
	};
	
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			// Runs on the main thread, so views can be touched; step goes 0 to 1 and the button is
			// relabelled for playback.
			case MESSAGE_AUDIO_STOP:
				isPlay = false;
				step ++;
				button_play.setText(R.string.play_record);
				button_play.setVisibility(View.VISIBLE);
				text_tip.setText(R.string.audio_wizard_2);
				break;

			case MESSAGE_RECORD_STOP:
				isPlay = false;
				step = 0;
				findViewById(R.id.layout_result).setVisibility(View.VISIBLE);
				text_tip.setText(R.string.audio_wizard_3);
				break;
			
			default:
				break;
			}
    	}
    };
}
