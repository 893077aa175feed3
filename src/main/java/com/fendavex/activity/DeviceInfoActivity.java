/*
 * Shows a device's firmware version and upgrade state, and lets the user start an upgrade, ask the
 * device to check for one, or refresh. onCreate shows a spinner, arms a 3-second timeout, and
 * queries device info. Each answer stores deviceinfo and posts PARAMS, and the handler lays out
 * the screen from the have_upgrade value. Values 101, 103 and 2 to 100 schedule runnable_Refresh,
 * which queries again and reschedules itself. Each PARAMS cancels the pending run first, and
 * onDestroy removes both runnables.
 */
package com.fendavex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendavex.bean.DeviceInfoBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVCamera;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

import vstc2.nativecaller.NativeCaller;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView tvDeviceVersion = null;
	private TextView tvUpgradeVersion = null;
	private TextView tvUpgradeDown = null;
	private TextView text_check = null;
	/**
	 * In milliseconds: the spinner timeout and the self-repeat delay of runnable_Refresh; PARAMS
	 * schedules its next poll after twice this, 6000 ms.
	 */
	private final int TIMEOUT = 3000;
	private SdcardBean sdcardBean;
	private String strDID = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Set by the first PARAMS, so the timeout leaves the spinner alone once an answer has arrived.
	 */
	private boolean successFlag = false;
	private final int FAILED=0;
	private final int SUCCESS=1;
	private final int PARAMS=2;
	private final int UPGRADE_CHECK=3;
	/**
	 * When true, a have value of 102 also shows the no-update text.
	 */
	private boolean checkUpgrade = false;
	private DeviceInfoBean deviceinfo = null;
	
	private Button btnUpgrade = null;
	private Button btnRefresh = null;
	
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_dev_info);
		setCustomActionBar(false,true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.devinfo_getparams));
		progressDialog.show();
		
		// If no answer comes within 3 seconds the spinner closes, and the fields stay empty until
		// a later answer.
		handler.postDelayed(runnable_Timeout, TIMEOUT);
		
		findView();
		
		checkUpgrade = false;
		camera.queryDeviceInfo(new IRespondListener() {
			@Override
			public void OnResult(String action, int result, Object response) {
				// The answer is only stored here; all view work is handed to the handler's PARAMS
				// case.
				deviceinfo = (DeviceInfoBean)response;
				handler.sendEmptyMessage(PARAMS);
			}
		});
	}
	private void getDataFromOther(){
		strDID = getIntent().getStringExtra("did");
		camera = ((CameraApplication)getApplication()).getCameraList().getCamera(strDID);
	}
	private void findView(){
		
		tvDeviceVersion=findViewById(R.id.tv_device_version);
		tvUpgradeVersion=findViewById(R.id.tv_upgrade_version);
		tvUpgradeDown=findViewById(R.id.tv_upgrade_down);
		text_check = findViewById(R.id.text_check);
		btnUpgrade = findViewById(R.id.btnUpgrade);
		btnUpgrade.setOnClickListener(this);
		btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		Button btn = findViewById(R.id.btnUpgradeCheck);
		btn.setOnClickListener(this);
	}



	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILED:
				showToast(R.string.sdcard_set_failed);
				break;
			case SUCCESS:
				showToast(R.string.dev_being_upgrade);
				finish();
				break;
			case PARAMS:
				// An answer that comes after the screen is gone starts no polling.
				if (isDestroyed()) break;
				successFlag = true;
				progressDialog.dismiss();
				tvDeviceVersion.setText(deviceinfo.getDeviceVersion());
				// Picks the layout: 1 shows the upgrade button; 101 shows the no-sd layout with
				// refresh; 2 to 100 show download progress; anything else shows the check layout.
				int have = deviceinfo.getHave_upgrade();
		
				// Cancels any poll already waiting, so after this answer at most the one poll
				// scheduled below is pending.
				handler.removeCallbacks(runnable_Refresh);
				
				if(have == 1){
					findViewById(R.id.upgrade_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.upgrade_check_layout).setVisibility(View.GONE);
					findViewById(R.id.upgrade_down_layout).setVisibility(View.GONE);
					findViewById(R.id.upgrade_no_sd_layout).setVisibility(View.GONE);
					
					tvUpgradeVersion.setText(deviceinfo.getUpgradeVersion());	
					btnUpgrade.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.GONE);
					
				}else if(have == 101){
					findViewById(R.id.upgrade_check_layout).setVisibility(View.GONE);
					findViewById(R.id.upgrade_layout).setVisibility(View.VISIBLE);
					tvUpgradeVersion.setText(deviceinfo.getUpgradeVersion());	
					findViewById(R.id.upgrade_no_sd_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.upgrade_down_layout).setVisibility(View.GONE);
					btnUpgrade.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					
					// Keeps asking every 6 seconds while in this state, so the screen updates when
					// it changes.
					handler.postDelayed(runnable_Refresh, TIMEOUT*2);
					
				}else if( (have >= 2) && (have <= 100) ){
					findViewById(R.id.upgrade_check_layout).setVisibility(View.GONE);
					findViewById(R.id.upgrade_layout).setVisibility(View.VISIBLE);
					tvUpgradeVersion.setText(deviceinfo.getUpgradeVersion());	
					findViewById(R.id.upgrade_no_sd_layout).setVisibility(View.GONE);
					findViewById(R.id.upgrade_down_layout).setVisibility(View.VISIBLE);
					btnUpgrade.setVisibility(View.GONE);
					
					btnRefresh.setVisibility(View.VISIBLE);
					// The have value itself is the number in the text, e.g. 45 is formatted into
					// the upgrade_downloading string.
					tvUpgradeDown.setText(String.format(getString(R.string.upgrade_downloading), have));
					handler.postDelayed(runnable_Refresh, TIMEOUT*2);

				}else{
					findViewById(R.id.upgrade_check_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.upgrade_layout).setVisibility(View.GONE);
				}
				// 102 has already fallen into the check-layout branch; this only adds the
				// no-update text.
				if( (have == 102) && checkUpgrade ){
					text_check.setText(getString(R.string.no_update));
				}
				
				// 103 also shows the check layout, but polling continues as for the download
				// states.
				if(have == 103){
					handler.postDelayed(runnable_Refresh, TIMEOUT*2);
				}
				
				break;
			case UPGRADE_CHECK:
				showToast(R.string.dev_being_upgrade_check);
				finish();
				break;
			default:
				break;
			}
		}
	};
	private Runnable runnable_Timeout=new Runnable() {
		@Override
		public void run() {
			if(!successFlag){
				successFlag = false;
				progressDialog.dismiss();
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnUpgrade:
			// VST devices upgrade through NativeCaller with the server and path from the last
			// answer, and the screen closes at once; other devices close only after upgradeDevice
			// calls back with SUCCESS.
			if(EVCamera.isVST(camera.getID())){
				NativeCaller.UpgradeFirmware(camera.getID(), deviceinfo.getDownloadServer(), deviceinfo.getFilePath(), 0);
				showToast(R.string.dev_being_upgrade);
				finish();
			}else{
				camera.upgradeDevice(new IRespondListener() {
					@Override
					public void OnResult(String action, int result, Object response) {
						handler.sendEmptyMessage(SUCCESS);
					}
				});
			}
			break;
		case R.id.btnUpgradeCheck:
			camera.upgradeCheck(new IRespondListener() {
				@Override
				public void OnResult(String action, int result, Object response) {
					handler.sendEmptyMessage(UPGRADE_CHECK);
				}
			});
			break;
		case R.id.btnRefresh:
			// Placeholder text until the new answer's PARAMS fills in the progress again.
			tvUpgradeDown.setText("...");
			
			// Cancels the scheduled poll; whether polling resumes depends on the answer to this
			// query.
			handler.removeCallbacks(runnable_Refresh);
			camera.queryDeviceInfo(new IRespondListener() {
				@Override
				public void OnResult(String action, int result, Object response) {
					deviceinfo = (DeviceInfoBean)response;
					handler.sendEmptyMessage(PARAMS);
				}
			});
			break;
		default:
			break;
		}
	}
	private Runnable runnable_Refresh = new Runnable(){
		@Override
		public void run() {
			Log.i("devinfo", "queryDeviceInfo");
			
			camera.queryDeviceInfo(new IRespondListener() {
				@Override
				public void OnResult(String action, int result, Object response) {
					deviceinfo = (DeviceInfoBean)response;
					handler.sendEmptyMessage(PARAMS);
				}
			});
			
			// Repeats every 3 seconds, even without an answer; a PARAMS arriving in between
			// removes this run and may schedule its own.
			handler.postDelayed(runnable_Refresh, TIMEOUT);
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops polling and the spinner's timeout, and closes the spinner, so nothing runs after
		// the screen is gone.
		handler.removeCallbacks(runnable_Refresh);
		handler.removeCallbacks(runnable_Timeout);
		progressDialog.dismiss();
	}
}
