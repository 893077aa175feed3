/*
 * Changes the device's admin password. The name field is fixed to "admin" and disabled. Four text
 * watchers copy the other fields into string fields. Done runs setUser, which checks the old
 * password against camera.getPwd() and the new password against its confirmation, then escapes '+'
 * and calls modifyPassword with a timeout. A success stores the new password, reboots and restarts
 * the camera and closes the screen. A failure or timeout shows a toast. successFlag is false only
 * while a request waits, and Done is refused then.
 */
package com.fendavex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

/**
 * 用户信息
 * 
 */
public class SettingUserActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	private String TAG = "SettingUserActivity";

	// 设置延迟
	private final int TIMEOUT = 3000;
	// 返回信息
	private final int FAILED = 0, SUCCESS = 1, PARAMS = 3;
	// 操作设备是否成功
	private boolean successFlag = true;
	// 设备参数
	private int CAMERAPARAM = -1;
	// 设备did
	private String strDID = null;
	// 设备名称
	private String cameraName = null;
	// 高级用户账号
	private String operatorName = "";
	// 高级用户密码
	private String operatorPwd = "";
	// 访客用户账号
	private String visitorName = "";
	// 访客用户密码
	private String visitorPwd = "";
	// 管理员名字
	private String adminName = "admin";
	// 管理员密码
	private String adminPwd = "";
	// 确认密码
	private String adminConfirmPwd = "";
	// 管理员名字
	private EditText editName = null;
	// 管理员密码
	private EditText editPwd = null;
	// 管理员新密码
	private EditText editNewPwd = null;
	private EditText editConfirmPwd = null;
	// 显示密码按钮
	private CheckBox cbxShowPwd = null;
	// 显示密码按钮
	private CheckBox cboxShowVisitorPwd = null;

	/**
	 * Stays null until the old-password field is edited; setUser's isEmpty check covers both null
	 * and "".
	 */
	private String oldPwd = null;

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinguser);
		setCustomActionBar(false, true);
		// Done goes to onDoneClick, which runs setUser.
		showDoneButton(true);
		findView();
		setListener();
	}

	/**
	 * 监听按钮
	 */
	private void setListener() {
		cbxShowPwd.setOnCheckedChangeListener(this);

		// Each watcher carries its field's id, so one class can route all four fields.
		MyTextWatch nameWatch = new MyTextWatch(R.id.edit_admin_name);
		editName.addTextChangedListener(nameWatch);

		MyTextWatch oldPwdWatch = new MyTextWatch(R.id.edit_admin_pwd);
		editPwd.addTextChangedListener(oldPwdWatch);

		MyTextWatch newPwdWatch = new MyTextWatch(R.id.edit_admin_newpwd);
		editNewPwd.addTextChangedListener(newPwdWatch);

		MyTextWatch confirmPwdWatch = new MyTextWatch(R.id.edit_admin_newpwd2);
		editConfirmPwd.addTextChangedListener(confirmPwdWatch);
	}

	/**
	 * 查找控件
	 */
	private void findView() {
		editName = findViewById(R.id.edit_admin_name);
		editPwd = findViewById(R.id.edit_admin_pwd);
		editNewPwd = findViewById(R.id.edit_admin_newpwd);
		editConfirmPwd = findViewById(R.id.edit_admin_newpwd2);
		// The watchers are added later in setListener, so this setText leaves adminName at its
		// initial "admin".
		editName.setText(adminName);
		editName.setEnabled(false);
		cbxShowPwd = findViewById(R.id.cbox_show_admin_pwd);
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				successFlag = true;
				showToast(R.string.user_set_success);
				// adminPwd is unescaped, so the database and setPwd get the raw password while the
				// device was sent the %2B form.
				DBHelper.updateCameraUser(SettingUserActivity.this, camera.getID(), camera.getName(), adminPwd);
				camera.reboot();
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Log.d(TAG, "user:" + adminName);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
					}
				}, 3000);
				// The session is stopped and started around setPwd so that it reconnects with the
				// new password.
				camera.Stop();
				camera.setPwd(adminPwd);
				camera.Start();
				Log.i("user", "finish");
				finish();
				break;
			case FAILED:
				// Removing the timeout keeps a second failure toast from appearing, and the flag
				// lets Done be used again.
				mHandler.removeCallbacks(settingRunnable);
				successFlag = true;
				showToast(R.string.user_set_failed);
				break;
			case PARAMS:
				successFlag = true;
				editName.setText(adminName);
				break;
			default:
				break;
			}
		}
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (successFlag == false) {
				successFlag = false;
			}
		}
	};

	/**
	 * 自定义edittext输入监听
	 * 
	 */
	private class MyTextWatch implements TextWatcher {

		/**
		 * Selects which string field afterTextChanged writes to.
		 */
		private int id = 0;

		public MyTextWatch(int id) {
			super();
			this.id = id;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit overwrites the matching field, and clearing a field leaves "".
			String value = s.toString();
			switch (id) {
			case R.id.edit_admin_name:
				adminName = value;
				break;
			case R.id.edit_admin_newpwd:
				adminPwd = value;
				Log.v(TAG, "adminPwd changed");
				break;
			case R.id.edit_admin_newpwd2:
				adminConfirmPwd = value;
				Log.v(TAG, "adminConfirmPwd changed");
				break;
			case R.id.edit_admin_pwd:
				oldPwd = value;
				Log.v(TAG, "oldPwd changed");
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 完成
	 */
	private void setUser() {
		// False only while a modifyPassword request is waiting.
		if (successFlag == true) {
			if (TextUtils.isEmpty(adminName)) {
				showToast(R.string.user_name_no_empty);
				return;
			} else if (TextUtils.isEmpty(oldPwd)) {
				showToast(R.string.old_pwd_no_empty);
				return;
			} else if (!camera.getPwd().equals(oldPwd)) {
				showToast(R.string.old_pwd_error);
				return;
			}

			Log.v(TAG, "checking adminPwd against adminConfirmPwd");
			
			// Two never-edited fields are both "", so they count as equal and an empty new
			// password is sent.
			if(!adminPwd.equals(adminConfirmPwd)){
				showToast(R.string.old_new_pwd_no_equal);
				return;
			}
			// Visitor and operator names and passwords are set to the admin's name and new
			// password.
			adminName = "admin";
			visitorName = adminName;
			visitorPwd = adminPwd;
			operatorName = visitorName;
			operatorPwd = visitorPwd;
			Log.d(TAG, "adminName===" + adminName
					+ "  visitorName== " + visitorName
					+ "operatorName == " + operatorName);
			// '+' must be escaped before being sent to the device
			oldPwd = oldPwd.replace("+", "%2B");
			// Example: "a+b" becomes "a%2Bb".
			visitorPwd = visitorPwd.replace("+", "%2B");
			operatorPwd = operatorPwd.replace("+", "%2B");
			// Kept in a local variable so that adminPwd keeps the raw text for the success branch.
			String encodedPwd = adminPwd.replace("+", "%2B");
			camera.modifyPassword(visitorName, oldPwd, encodedPwd,new IRespondListener()  {
				
				@Override
				public void OnResult(String did, int type, Object obj) {
					// The device's result 0 means the password was changed.
					mHandler.sendEmptyMessage(type == 0 ? SUCCESS : FAILED);
				}
			});
			settingTimeOut();
		} else {
			showToast(R.string.user_set_failed);
		}
	}

	/**
	 * 设置超时
	 */
	private void settingTimeOut() {
		successFlag = false;
		// If no answer arrives within 3000 ms, the failure toast is shown and Done is taken again.
		mHandler.postDelayed(settingRunnable, TIMEOUT);
	}

	Runnable settingRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs only if neither SUCCESS nor FAILED arrived. Setting the flag back to true lets
			// Done be used again.
			if (successFlag == false) {
				successFlag = true;
				showToast(R.string.user_set_failed);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cbox_show_admin_pwd:
			if (isChecked) {
				// HideReturnsTransformationMethod shows the text plainly, and
				// PasswordTransformationMethod masks it. The change applies to all three password
				// fields.
				editPwd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				editNewPwd
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				editConfirmPwd
						.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				editPwd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				editNewPwd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				editConfirmPwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());

			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDoneClick(View v) {
		setUser();
	}
}
