/*
 * Lets the user view and change a device's motion-alarm settings. onCreate shows a spinner dialog,
 * starts a 3-second timeout and asks the camera for the current alarm parameters. The reply is
 * copied into alermBean and passed to mHandler, which fills the checkbox and sensitivity spinner
 * and sets successFlag. Checkbox and spinner edits write straight into alermBean. The done button
 * sends that bean back through setAlarmParam, but only if the first query succeeded. Touch and
 * gesture callbacks and onDestroy dismiss any of three popup windows that are showing.
 */
package com.fendavex.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.fendavex.bean.AlarmParamBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

public class SettingAlarmActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, GestureDetector.OnGestureListener, View.OnTouchListener {
    private String TAG = "SettingAlermActivity";

    private String strDID = null;
    private String cameraName = null;

    /**
     * Becomes true only when the parameter query has answered. setAlerm refuses to send while it
     * is false, and the timeout runnable uses it to decide whether to close the dialog.
     */
    private boolean successFlag = false;

    /**
     * Milliseconds the loading dialog may stay up before the timeout runnable closes it.
     */
    private final int TIMEOUT = 3 * 1000;
    /**
     * Message code posted once the queried parameters are in alermBean. It must differ from the 0
     * and 1 result codes that setAlerm forwards to the same handler.
     */
    private final int ALERMPARAMS = 3;
    private final int UPLOADTIMETOOLONG = 4;// 上传视频时间过长，建议调小上传视频时间
    private String sensitives[]; // 报警灵敏度数组
    private Spinner spinnerSensitive = null;
    private int sensitive = 0; // 运动报警灵敏度
    private boolean isCamera = false;        //类型是否为摄像头，否则为门铃
    /**
     * onTouchEvent feeds it every activity touch. This activity is its listener, and only onDown
     * does anything.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);

    private View motionAlermView = null; // 运动报警选项布局
    private CheckBox cbxMotionAlerm = null;
    /**
     * Holds the settings that will be sent. It is filled from the query reply, then edited by the
     * checkbox and spinner listeners.
     */
    private AlarmParamBean alermBean = null;
    private ProgressDialog progressDialog = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingalarm);

        setCustomActionBar(false, true);
        showDoneButton(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.alerm_getparams));
        progressDialog.show();
        // If no reply arrives within TIMEOUT, runnable closes the dialog so the screen is not
        // stuck, since the Back key cannot close it.
        mHandler.postDelayed(runnable, TIMEOUT);

        alermBean = new AlarmParamBean();
        findView();
        setListener();
        fillSpinner();

        // isCamera selects the times-3 sensitivity scaling used both in the spinner listener and
        // in the handler.
        if (EVCamera.isVST(camera.getID())) {
            isCamera = true;
        }

        camera.queryAlarmParam(new IRespondListener() {
            public void OnResult(String cameraID, int resultCode, Object result) {
                AlarmParamBean bean = (AlarmParamBean) result;
                // Only these four fields are copied from the reply. The view updates are left to
                // mHandler through ALERMPARAMS.
                alermBean.setMotion_armed(bean.getMotion_armed());
                alermBean.setMail(bean.getMail());
                alermBean.setMotion_sensitivity(bean.getMotion_sensitivity());
                alermBean.setRecord(bean.getRecord());
                mHandler.sendEmptyMessage(ALERMPARAMS);
            }
        });
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void setListener() {
        cbxMotionAlerm.setOnCheckedChangeListener(this);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming Back keeps the loading dialog up until the reply or the timeout closes
                // it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }

    private void fillSpinner() {
        // 将可选内容与ArrayAdapter连接起来
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, sensitives);
        // 设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到spinner中
        spinnerSensitive.setAdapter(adapter);
        spinnerSensitive.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sensitive = position;
                // 摄像头的灵敏度按 3 倍换算，最小为 1
                if (isCamera) {
                    // For a camera, position 2 becomes 6, and position 0 becomes 1 after the next
                    // check. For a doorbell the position is stored unchanged.
                    sensitive = position * 3;

                    if (sensitive == 0) {
                        sensitive = 1;
                    }
                }
                alermBean.setMotion_sensitivity(sensitive);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALERMPARAMS:
                    successFlag = true;
                    progressDialog.cancel();
                    if (alermBean.getMotion_armed() == 0) {
                        motionAlermView.setVisibility(View.GONE);
                    } else {
                        // Checking the box here also fires onCheckedChanged, which sets
                        // motion_armed to 1 again and shows the options view.
                        cbxMotionAlerm.setChecked(true);
                        motionAlermView.setVisibility(View.VISIBLE);

                        int sensitivity = alermBean.getMotion_sensitivity();
                        Log.i(TAG, "sensitivity " + sensitivity);
                        if (isCamera) {
                            // Reverses the spinner's times-3 scale with integer division: a stored
                            // 6 gives position 2, and the stored minimum 1 gives position 0.
                            sensitivity /= 3;
                        }

                        // Any value outside the array of choices falls back to the first entry.
                        if (sensitivity < 0 || sensitivity >= sensitives.length) {
                            sensitivity = 0;
                        }
                        spinnerSensitive.setSelection(sensitivity);
                    }
                    break;
                // Cases 0 and 1 are result codes from setAlarmParam, which setAlerm forwards
                // unchanged as the message code.
                case 0: // 设置失败
                    showToast(R.string.alerm_set_failed);
                    break;
                case 1: // 设置成功
                    showToast(R.string.setting_aler_sucess);
                    finish();
                    break;
            }
        }
    };

    private void setAlerm() {

        // Without a loaded reply, alermBean was never filled from the device, so this case only
        // shows the failure toast and sends nothing.
        if (successFlag) {
            Log.d(TAG, "alerm: " + alermBean.toString());
            camera.setAlarmParam(alermBean, new IRespondListener() {
                @Override
                public void OnResult(String cameraID, int resultCode, Object o) {
                    mHandler.sendEmptyMessage(resultCode);
                }
            });
        } else {
            showToast(R.string.alerm_set_failed);
        }
    }

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Closes the dialog only if the query has not answered, because a successful reply has
            // already cancelled it.
            if (!successFlag) {
                progressDialog.dismiss();
            }
        }

    };

    private Runnable settingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!successFlag) {
                successFlag = false;
                showToast(R.string.alerm_set_failed);
            }
        }
    };

    /**
     * Clears successFlag and schedules settingRunnable, which shows the failure toast if the flag
     * is still false when it runs.
     */
    private void setTimeOut() {
        successFlag = false;
        mHandler.postAtTime(settingRunnable, TIMEOUT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {    //触屏事件交给手势识别处理
        // Returns whatever the detector reports. onDown returns false, so the activity reports
        // touch-downs as not handled.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Any touch-down dismisses whichever of the three popup windows is open. Returning false
        // leaves the event to other handlers.
        if (presteMovePopWindow != null && presteMovePopWindow.isShowing()) {

            presteMovePopWindow.dismiss();
        }

        if (triggerLevelPopWindow != null && triggerLevelPopWindow.isShowing()) {

            triggerLevelPopWindow.dismiss();
        }

        if (ioOutLevelPopWindow != null && ioOutLevelPopWindow.isShowing()) {

            ioOutLevelPopWindow.dismiss();
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private void findView() {
        cbxMotionAlerm = findViewById(R.id.alerm_cbx_move_layout);
        motionAlermView = findViewById(R.id.alerm_moveview);
        spinnerSensitive = findViewById(R.id.spinner_sensitive);
        // sensitives must be loaded here before fillSpinner builds the adapter from it; onCreate
        // calls findView first.
        sensitives = getResources().getStringArray(R.array.alarm_sensitive_array);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.alerm_cbx_move_layout:

                // Arming updates the bean and shows the sensitivity options. Disarming hides them
                // but leaves the stored sensitivity unchanged.
                if (isChecked) {    //如果打开
                    alermBean.setMotion_armed(1);
                    motionAlermView.setVisibility(View.VISIBLE);
                } else {    //如果关闭
                    alermBean.setMotion_armed(0);
                    motionAlermView.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    private PopupWindow triggerLevelPopWindow = null;
    private PopupWindow ioOutLevelPopWindow = null;
    private PopupWindow presteMovePopWindow = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading spinner and its timeout go with the screen.
        mHandler.removeCallbacks(runnable);
        progressDialog.dismiss();

        // Popups still showing when the activity is destroyed are closed here.
        if (presteMovePopWindow != null && presteMovePopWindow.isShowing()) {

            presteMovePopWindow.dismiss();
        }

        if (ioOutLevelPopWindow != null && ioOutLevelPopWindow.isShowing()) {

            ioOutLevelPopWindow.dismiss();
        }

        if (triggerLevelPopWindow != null && triggerLevelPopWindow.isShowing()) {

            triggerLevelPopWindow.dismiss();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (presteMovePopWindow != null && presteMovePopWindow.isShowing()) {

            presteMovePopWindow.dismiss();
        }

        if (triggerLevelPopWindow != null && triggerLevelPopWindow.isShowing()) {

            triggerLevelPopWindow.dismiss();
        }

        if (ioOutLevelPopWindow != null && ioOutLevelPopWindow.isShowing()) {

            ioOutLevelPopWindow.dismiss();
        }

        return false;
    }

    @Override
    protected void onDoneClick(View v) {
        // Sends the settings before the base class handles the click. The result arrives later
        // through mHandler.
        setAlerm();
        super.onDoneClick(v);
    }
}
