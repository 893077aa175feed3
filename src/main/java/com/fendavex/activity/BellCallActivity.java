/*
 * Incoming doorbell screen that wakes the device, shows over the lock screen, rings repeatedly and
 * counts the seconds since the ring was sent. It also starts P2P if the application has not, and
 * records that so it alone tears it down. One Handler drives everything: the repeated chime,
 * retries until the camera is online, the call timeout, the seconds counter, and the end of the
 * call when another client answered or the credentials are rejected. Answering hands the device to
 * PlayActivity in mode 2, while hanging up, a timeout or a rejection finishes the screen.
 */
package com.fendavex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.bean.DeviceStatusBean;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;
import com.fendavex.utils.FlavorsUtils;
import com.google.firebase.iid.FirebaseInstanceId;

public class BellCallActivity extends BaseActivity {
    private static final int MESSAGE_CAMERA_STATUS      = 1;
    private static final int MESSAGE_WAIT_ONINE         = 2;
    private static final int MESSAGE_SOUND_POOL         = 3;
    private static final int MESSAGE_CALL_TIMEOUT       = 4;
    private static final int MESSAGE_BELL_ANSWER        = 5;
    private static final int MESSAGE_UPDATE_PERIOD      = 6;

    private final String TAG = "call";
    /**
     * True only when this screen started P2P itself; stopCall tears P2P down only in that case,
     * and bellAnswer passes the flag on to PlayActivity.
     */
    private boolean initP2P = false;

    /**
     * Seconds since the ring was sent; it starts from the intent extra and the handler adds one
     * each second.
     */
    private int send_period = 0;

    private ImageView imageAnswer   = null;
    private ImageView imageHangup   = null;
    private TextView textPeriod     = null;

    private SoundPool soundPool;

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        // findView must run before getDataFromOther, because getDataFromOther writes the period
        // into textPeriod.
        setContentView(R.layout.activity_bell_call);

        setCustomActionBar(false, false);
        showTitle(deviceName);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findView();
        getDataFromOther();

        CameraApplication application = (CameraApplication)getApplication();
        if (!application.isInitP2P()){
            application.InitP2P();
            initP2P = true;

            // The status listener is set only when P2P is started here. Statuses for devices
            // missing from the list are dropped, and the rest are passed to the UI thread through
            // the handler.
            EVCamera.setStatusListener(new IRespondListener() {
                @Override
                public void OnResult(String did, int status, Object data) {
                    Log.i(TAG, String.format("OnState:%s status:%d",did, status));

                    ICamera camera = cameraList.getCamera(did);
                    if (camera != null) {
                        camera.setStatus(status);
                        Message msg = new Message();
                        Bundle b = new Bundle();

                        msg.what = MESSAGE_CAMERA_STATUS;
                        msg.arg1 = status;
                        b.putString("did", did);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            });
        }

        // checkAnswer calls methods on camera, so the intent must name a device that is in the
        // list.
        checkAnswer();
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

        //加载音频，insstance为上下文
        soundPool.load(this, R.raw.dingdong, 1);
        // Sound id 1 is the clip loaded just above, the first one on this pool. The handler
        // message 500 ms later plays it again and then every 4 s.
        soundPool.play(1, 1, 1, 0, 0, 1);
        handler.sendEmptyMessageDelayed(MESSAGE_SOUND_POOL, 500);

        // The time left before the call expires is reduced by the seconds already spent and by 5
        // more, with a floor of 5. For example, if CALL_TIMEOUT were 60 and send_period were 20,
        // the call would time out after 35 s; with send_period 58 the result is -3, which is
        // raised to 5.
        int nTime = FlavorsUtils.CALL_TIMEOUT - send_period - 5;  //门铃超时50秒
        if (nTime < 5) nTime = 5;

        handler.sendEmptyMessageDelayed(MESSAGE_CALL_TIMEOUT, nTime * 1000);
        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PERIOD, 1000);

        // Another client answering the bell ends this call through MESSAGE_BELL_ANSWER.
        EVCamera.setBellAnswerListener(new IRespondListener() {
            @Override
            public void OnResult(String did, int result, Object data) {
                handler.sendEmptyMessage(MESSAGE_BELL_ANSWER);
            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(ScrOffReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Clearing the answer listener and the pending messages stops late callbacks and timers
        // from acting on a destroyed screen.
        EVCamera.setBellAnswerListener(null);
        handler.removeMessages(MESSAGE_WAIT_ONINE);
        handler.removeMessages(MESSAGE_SOUND_POOL);
        handler.removeMessages(MESSAGE_CALL_TIMEOUT);
        handler.removeMessages(MESSAGE_BELL_ANSWER);

        handler.removeMessages(MESSAGE_UPDATE_PERIOD);

        this.unregisterReceiver(ScrOffReceiver);
        super.onDestroy();
    }

    private void getDataFromOther() {
        Intent intent = this.getIntent();
        if (intent !=null){
            send_period = intent.getIntExtra("send_period", 0);
            textPeriod.setText(String.format("%d", send_period));

            Log.i(TAG, "did:" + deviceDid + " camera:" + camera);
        }
    }

    private void findView() {
        imageAnswer = findViewById(R.id.image_phone_answer);
        imageHangup = findViewById(R.id.image_phone_hangup);
        textPeriod  = findViewById(R.id.text_call_period);

        imageAnswer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bellAnswer();
            }
        });

        imageHangup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                BellCallActivity.this.finish();
            }
        });
    }

    /**
     * While the camera is offline, this starts it and checks again every 3 s through
     * MESSAGE_WAIT_ONINE. Once the camera is online, the answer button appears and the device
     * status is asked for: if the bell is no longer ringing, the call ends as answered elsewhere
     * or as timed out, and if it is still ringing, nothing changes.
     */
    private void checkAnswer() {
        if (!camera.isConnected()){
            Log.i(TAG, "wait online");

            camera.Start();

            handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONINE, 3000);
        } else {
            imageAnswer.setVisibility(View.VISIBLE);

            Log.i(TAG, "queryDeviceStatus");
            camera.queryDeviceStatus(new IRespondListener() {
                @Override public void OnResult(String did, int result, Object data) {
                    Log.i(TAG, "queryDeviceStatus");
                    DeviceStatusBean bean = (DeviceStatusBean)data;
                    Log.i(TAG, "queryDeviceStatus " + bean.toString());
                    if (!bean.isCalling()) {
                        if (bean.isAnswer()) {
                            handler.sendEmptyMessage(MESSAGE_BELL_ANSWER);
                        } else {
                            handler.sendEmptyMessage(MESSAGE_CALL_TIMEOUT);
                        }
                    }
                }
            });
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_CAMERA_STATUS:
                    String token = FirebaseInstanceId.getInstance().getToken();
                    // A wrong user or password unsubscribes this device's push messages, including
                    // the FCM registration when a token exists, then shows the matching error and
                    // ends the call.
                    if (msg.arg1 == EVCamera.STATUS_INVALID_USER || msg.arg1 == EVCamera.STATUS_INVALID_PWD)  {
                        WiPNUtils.UnSubscribe(BellCallActivity.this, BellCallActivity.this.deviceDid);
                        if (!TextUtils.isEmpty(token)) {
                            // 有token，查询APPID是“FCM”的注册ID，然后取消订阅。
                            WiPNUtils.UnSubscribe(BellCallActivity.this, BellCallActivity.this.deviceDid, "FCM", token);
                        }

                        int id = msg.arg1 == EVCamera.STATUS_INVALID_PWD  ?  R.string.pppp_status_incorrect_password : R.string.pppp_status_invalid_user;
                        showToast(id);
                        stopCall();
                    }
                    break;
                case MESSAGE_WAIT_ONINE:
                    checkAnswer();

                    break;
                case MESSAGE_SOUND_POOL:
                    soundPool.play(1, 1, 1, 0, 0, 1);
                    handler.sendEmptyMessageDelayed(MESSAGE_SOUND_POOL, 4000);
                    break;
                case MESSAGE_CALL_TIMEOUT:
                    // Stops the repeating chime before finishing; stopCall does not stop it
                    // itself.
                    handler.removeMessages(MESSAGE_SOUND_POOL);
                    showToast(R.string.call_timeout);
                    stopCall();
                    break;
                case MESSAGE_BELL_ANSWER:
                    showToast(R.string.answer_by_other);
                    stopCall();
                    break;

                case MESSAGE_UPDATE_PERIOD:
                    // Each run schedules the next one, so the counter keeps ticking until its
                    // message is removed in onDestroy.
                    send_period++;
                    textPeriod.setText(String.format("%d", send_period));
                    handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PERIOD, 1000);
                    break;
            }
        }
    };

    /**
     * The seconds counter is not cleared here; onDestroy removes it after finish.
     */
    private void bellAnswer() {
        EVCamera.setBellAnswerListener(null);
        handler.removeMessages(MESSAGE_WAIT_ONINE);
        handler.removeMessages(MESSAGE_SOUND_POOL);
        handler.removeMessages(MESSAGE_CALL_TIMEOUT);
        handler.removeMessages(MESSAGE_BELL_ANSWER);

        camera.bellAnswer();

        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtra("device_did", deviceDid);
        // Play mode 2 is the mode this screen uses to hand over an answered doorbell call.
        intent.putExtra("play_mode", 2);
        intent.putExtra("initP2P", initP2P);

        startActivity(intent);

        this.finish();
    }

    /**
     * P2P is torn down only if this screen started it, so a session owned by the rest of the app
     * is left running.
     */
    private void stopCall() {
        if (initP2P) {
            camera.Stop();
            ((CameraApplication)getApplication()).DeinitP2P();
        }

        this.finish();
    }

    // Stops the ringing sound when the screen turns off
    private final BroadcastReceiver ScrOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Only the chime is stopped; the timeout, the online retries and the seconds
                // counter keep running.
                handler.removeMessages(MESSAGE_SOUND_POOL);
            }
        }
    };
}
