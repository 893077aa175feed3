/*
 * Sets a lock's open time (1 to 8) and can also change its four-character password. onCreate shows
 * a loading dialog with a timeout runnable and queries the lock. The reply's result code is taken
 * as the current open time, which is clamped and shown by checking one of eight radio buttons. On
 * done, the checked button gives the open time, the password fields are checked, and a LockBean is
 * sent with setLockParam; result code 0 finishes the screen. A separate button starts pairing.
 */
package com.fendavex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fendavex.bean.LockBean;
import com.fendavex.controls.LinearRadioGroup;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

public class SettingLockActivity extends BaseActivity implements View.OnClickListener {
    private String strDID = null;
    private String CameraName = null;
    private EditText edtOldPWD;
    private EditText edtNewPWD;
    private Button enable_pairing;
    private RadioGroup radioGroup1;
    private PopupWindow popupWindow;
    private LinearRadioGroup myradiogroup;
    private ImageButton btnBack;
    private Button btnOK;
    private Button btnSettingButton;
    private View popv;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private RadioButton radioButton6;
    private RadioButton radioButton7;
    private RadioButton radioButton8;
    private LockBean lockbean;
    private ProgressDialog progressDialog = null;
    /**
     * Milliseconds before runnable closes the loading dialog if the query has not answered.
     */
    private int TIMEOUT = 3000;

    private final int FAIL = 2;
    private final int SUCCESS = 0;
    private final int PARAMS = 3;

    /**
     * First set from the query result and later by radio button clicks. onDoneClick rereads it
     * from whichever button is checked.
     */
    private int openTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_lock);

        setCustomActionBar(false, true);
        showDoneButton(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.open_lock_getparams));
        progressDialog.show();
        mhandler.postDelayed(runnable, TIMEOUT);

        findView();
        lockbean = new LockBean();
        getLockPara();
    }

    private void getLockPara() {
        camera.queryLockParam(new IRespondListener() {
            @Override
            public void OnResult(String cameraID, int resultCode, Object o) {
                // The result code itself carries the open time. PARAMS clamps it and shows it on
                // the handler's thread.
                openTime = resultCode;
                mhandler.sendEmptyMessage(PARAMS);
            }
        });
    }

    private void findView() {
        enable_pairing = findViewById(R.id.enable_pairing);

        edtOldPWD = findViewById(R.id.edt_old_pwd);
        edtNewPWD = findViewById(R.id.edt_new_pwd);
        radioButton1 = findViewById(R.id.setting_lock_time_one);
        radioButton2 = findViewById(R.id.setting_lock_time_two);
        radioButton3 = findViewById(R.id.setting_lock_time_three);
        radioButton4 = findViewById(R.id.setting_lock_time_four);
        radioButton5 = findViewById(R.id.setting_lock_time_five);
        radioButton6 = findViewById(R.id.setting_lock_time_six);
        radioButton7 = findViewById(R.id.setting_lock_time_seven);
        radioButton8 = findViewById(R.id.setting_lock_time_eight);
        edtOldPWD.setOnClickListener(this);
        edtNewPWD.setOnClickListener(this);
        enable_pairing.setOnClickListener(this);
        edtNewPWD.setFocusable(true);
        edtOldPWD.setFocusable(true);

        // Each time button reports to onClick, which records its 1-based position in openTime.
        radioButton1.setOnClickListener(this);
        radioButton2.setOnClickListener(this);
        radioButton3.setOnClickListener(this);
        radioButton4.setOnClickListener(this);
        radioButton5.setOnClickListener(this);
        radioButton6.setOnClickListener(this);
        radioButton7.setOnClickListener(this);
        radioButton8.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_lock_time_one:
                openTime = 1;
                break;
            case R.id.setting_lock_time_two:
                openTime = 2;
                break;
            case R.id.setting_lock_time_three:
                openTime = 3;
                break;
            case R.id.setting_lock_time_four:
                openTime = 4;
                break;
            case R.id.setting_lock_time_five:
                openTime = 5;
                break;
            case R.id.setting_lock_time_six:
                openTime = 6;
                break;
            case R.id.setting_lock_time_seven:
                openTime = 7;
                break;
            case R.id.setting_lock_time_eight:
                openTime = 8;
                break;
            case R.id.enable_pairing:
                // Pairing starts with no result listener, so its outcome is not reported on this
                // screen.
                camera.startPair(null);
                break;
        }
    }

    private int getOpenTime() {
        RadioButton rb[] = {radioButton1, radioButton2, radioButton3,
                radioButton4, radioButton5, radioButton6, radioButton7,
                radioButton8};
        // The first checked button wins and gives its 1-based position. If no button is checked, 1
        // is returned.
        for (int i = 0; i < 8; i++) {
            if (rb[i].isChecked()) {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * Created on the activity's thread, so the query and set callbacks pass their results here
     * before any view is changed.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    showToast(R.string.open_lock_success);
                    finish();
                    break;
                case FAIL:
                    showToast(R.string.open_lock_failed);
                    break;
                case PARAMS:
                    // Dismissing only when the dialog is showing lets this code and the timeout
                    // runnable run in either order.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    RadioButton rb[] = {radioButton1, radioButton2, radioButton3,
                            radioButton4, radioButton5, radioButton6, radioButton7,
                            radioButton8};
                    Log.v("ViewRecord", "openTime11111111111111= " + openTime);
                    // 开锁时间限制在 1~8 之间
                    if (openTime > 8)
                        openTime = 8;
                    if (openTime < 1)
                        openTime = 1;
                    // A reply of 0 becomes 1 and leaves button one checked, and a reply of 12
                    // becomes 8. Because button one is cleared before the chosen button is
                    // checked, button one stays checked only when openTime is 1.
                    rb[0].setChecked(false);
                    rb[openTime - 1].setChecked(true);

            }

        }
    };

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Closes the dialog after TIMEOUT if the reply has not already done so.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onDoneClick(View v) {
        openTime = getOpenTime();
        LockBean bean = new LockBean();
        bean.setOpenLockTime(openTime);
        String oldPwd = edtOldPWD.getText().toString();
        String newPwd = edtNewPWD.getText().toString();
        Log.v("settingOpenLock", "oldPwd length= " + oldPwd.length());
        Log.v("settingOpenLock", "newPwd length= " + newPwd.length());
        // pwdEntered is 0 only when both password fields are empty. Then only the open time is sent.
        int pwdEntered = oldPwd.length() == 0 && newPwd.length() == 0 ? 0 : 1;
        if (pwdEntered != 0) {
            // If any password text is present, both fields must be exactly 4 characters long. For
            // example, "1234" with an empty new field is rejected, and the method returns without
            // sending or calling super.onDoneClick.
            if (oldPwd.length() != 4 || newPwd.length() != 4) {
                showToast(R.string.unlock_password_failed);
                return;
            }
            Log.v("settingOpenLock", "oldPwd length= " + oldPwd.length());
            Log.v("settingOpenLock", "newPwd length= " + newPwd.length());
            bean.setOldLockPwd(oldPwd);
            bean.setNewLockPwd(newPwd);
        }
        // The reply arrives later. Code 0 posts SUCCESS, which finishes the screen; any other code
        // posts FAIL and keeps the screen open.
        camera.setLockParam(bean, new IRespondListener() {
            @Override
            public void OnResult(String cameraID, int resultCode, Object o) {
                Log.i("lock", "result:" + resultCode);
                if (resultCode == 0) {
                    mhandler.sendEmptyMessage(SUCCESS);
                } else {
                    mhandler.sendEmptyMessage(FAIL);
                }
            }
        });
        // Runs right after the request is issued, not after its result arrives.
        super.onDoneClick(v);
    }

}
