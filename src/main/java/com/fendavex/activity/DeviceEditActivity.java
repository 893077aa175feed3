/*
 * Edits the current camera's name and password while showing its ID read-only. Done saves both to
 * the database, copies them into the camera object, and restarts the camera. The settings button
 * opens SettingActivity for the same device.
 */
package com.fendavex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

public class DeviceEditActivity extends BaseActivity {
	
	private EditText editDeviceName = null;
	private EditText editP2PID = null;
	private EditText editPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_edit);
		setCustomActionBar(false,true);
		showDoneButton(true);
		showSetting(true);

		findView();
		editP2PID.setText(Pub.getDisturbUID(deviceDid));
		editDeviceName.setText(deviceName);
	}
	
	private void findView(){
		editDeviceName = findViewById(R.id.edit_name);
		editP2PID = findViewById(R.id.edit_did);
		editPassword = findViewById(R.id.edit_pwd);
		// A null key listener makes the ID field uneditable while still displaying it.
		editP2PID.setKeyListener(null);
	}

	@Override
	protected void onSettingClick(View view) {
		startActivityWithDID(SettingActivity.class);
	}

	@Override
	protected void onDoneClick(View v) {
		String newName = editDeviceName.getText().toString();
		String newPwd = editPassword.getText().toString();
		
		// An empty password field keeps the camera's current password, so only the name has to be
		// typed.
		if(TextUtils.isEmpty(newPwd)){
			newPwd = camera.getPwd();
		}
		DBHelper.updateCameraUser(this, camera.getID(), newName, newPwd);
		camera.setName(newName);
		camera.setPwd(newPwd);
		camera.putDeviceName(newName,null);
		// Stopping and starting again makes the camera run with the new name and password that
		// were just stored.
		camera.Stop();
		camera.Start();
		
		super.onDoneClick(v);
	}

}
