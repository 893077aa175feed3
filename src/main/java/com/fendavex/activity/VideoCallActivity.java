/*
 * Runs the incoming call screen for a camera device: it wakes and unlocks the display, rings with
 * sound and vibration, shows a running count of seconds, and lets the user drag a slider left to
 * hang up or right to answer. Answering hands the call to PlayActivity with the device id, play
 * mode 2 and whether this screen started P2P. The call also ends on timeout, when it is answered
 * elsewhere, or when the device rejects the user or password. Camera status, YUV frame and
 * bell-answer callbacks are turned into message codes on one Handler, so dealMessage does the UI
 * work on the main thread. Video data goes straight to a VideoPlayThread bound to the SurfaceView,
 * which reports back through a second handler that sizes the surface to the video's aspect ratio.
 */
package com.fendavex.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavex.bean.DeviceStatusBean;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.utils.EVRender;
import com.fendavex.utils.FlavorsUtils;
import com.fendavex.utils.Pub;
import com.fendavex.utils.VideoPlayThread;
import com.google.firebase.iid.FirebaseInstanceId;

/***
 * 接收到呼叫邀请信息的响应的Activity
 */
public class VideoCallActivity extends BaseActivity {
    private final String TAG = "call";
    /**
     * Message codes for handler; each what value picks a branch in dealMessage, and onDestroy and
     * bellAnswer cancel several pending delayed ones by code.
     */
    private static final int MESSAGE_CAMERA_STATUS = 1;
    private static final int MESSAGE_WAIT_ONINE = 2;
    private static final int MESSAGE_SOUND_POOL = 3;
    private static final int MESSAGE_CALL_TIMEOUT = 4;
    private static final int MESSAGE_BELL_ANSWER = 5;
    private static final int MESSAGE_UPDATE_PERIOD = 6;
    private static final int MESSAGE_YUV_DATA = 7;
    /**
     * Set only when this screen itself called InitP2P; onDestroy uses it to decide whether to tear
     * P2P down, and bellAnswer passes it to PlayActivity so that screen knows who started the
     * session.
     */
    private boolean initP2P = false;                                //是否P2P的初始化

    /**
     * Starts from the send_period extra, the seconds already spent before this screen opened, and
     * grows by one on each MESSAGE_UPDATE_PERIOD tick; it also shortens the call timeout.
     */
    private int send_period = 0;                                    //呼叫经过的时间
    /**
     * Bounds used to clamp the slider while it is dragged and to centre it on release.
     */
    private int screenWidth, screenHeight;
    private SoundPool soundPool;
    private DisplayMetrics dm;

    private GLSurfaceView glSurfaceView = null;
    private EVRender render = null;
    private SurfaceView surfaceView = null;
    private VideoPlayThread playThread = null;
    private ImageView imageAnswer, imageHangup, imageDrag;      //三个图片

    /**
     * Written by OnYUVData and read later in the MESSAGE_YUV_DATA branch, so they hold the most
     * recent frame when the message is handled.
     */
    private byte[] yuv_data = null;                             //解码后的
    private int yuv_data_len = 0, yuv_width = 0, yuv_height = 0;
    private boolean firstYUV = false;                           // 第一个视频帧
    /**
     * Set first thing in bellAnswer so that a second answer does nothing and so that onDestroy
     * leaves the P2P session running for PlayActivity.
     */
    private boolean haveAnswer = false;                         //是否接听

    private TextView textPeriod;

    /**
     * Taken from the intent; selects the ring sound and is passed to Pub.showNotification.
     */
    private int event_type = 0;
    private Vibrator vibrator = null;                                //通知振动
    /**
     * lastX and lastY are refreshed on every move event, so each dx is the distance since the
     * previous event, not since the touch began.
     */
    private int hangupX, answerX, lastX, lastY;                     //挂机的区域 和 应答的区域

    /**
     * Id returned by Pub.showNotification; cancelled when the call is answered, hung up or
     * answered elsewhere.
     */
    private int notify_id = 0;

    /**
     * Created with the activity on the main thread, so every message posted to it, from any
     * callback, runs dealMessage on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealMessage(msg);
        }
    };

    //屏幕关闭就消息SOUND
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        // Removing the pending sound message stops the ring loop, because each play schedules the
        // next one.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                handler.removeMessages(MESSAGE_SOUND_POOL);
            }
        }
    };

    private final BroadcastReceiver BellCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Order matters: views are found before getDataFromOther writes textPeriod, and the intent's
     * send_period is read before the timeout is computed from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate:" + savedInstanceState);
        // A screen recreated from saved state carries tag_exit and closes at once instead of
        // ringing a second time.
        if (savedInstanceState != null && savedInstanceState.getInt("tag_exit") == 1) {
            finish();
            return;
        }
        setContentView(R.layout.activity_video_call);
        setCustomActionBar(false, false);
        showTitle(deviceName);

        haveAnswer = false;

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        findView();

        getDataFromOther();

        firstYUV = true;
        CameraApplication application = (CameraApplication) getApplication();
        // P2P is started here only if the application has not started it yet; the status listener
        // is installed only in that case.
        if (!application.isInitP2P()) {
            application.InitP2P();       //初始化
            initP2P = true;
            EVCamera.setStatusListener(new IRespondListener() {
                @Override
                public void OnResult(String did, int state, Object param) {
                    Log.i(TAG, String.format("OnState:%s status:%d", did, state));
                    ICamera camera = cameraList.getCamera(did);
                    if (camera == null)
                        return;

                    // The status is stored on the camera object before the UI is told, so later
                    // isConnected checks see it.
                    camera.setStatus(state);

                    Message msg = new Message();
                    Bundle data = new Bundle();
                    msg.what = MESSAGE_CAMERA_STATUS;
                    msg.arg1 = state;
                    data.putString("did", did);
                    msg.setData(data);
                    handler.sendMessage(msg);

                }
            });
        }

        application.setCallVideo(true);

        checkAnswer();

        if (camera != null) {
            EVCamera.setVideoListener(new IVideoDataListener() {
                @Override
                public void OnNALUData(String did, byte[] data, int len, int flag) {
                    // Frames that arrive before the surface exists are dropped, since playThread
                    // stays null until surfaceChanged.
                    if (playThread != null)
                        playThread.PutData(data, len);
                }

                @Override
                public void OnYUVData(String did, byte[] data, int len, int width, int height) {
                    yuv_data = data;
                    yuv_data_len = len;
                    yuv_width = width;
                    yuv_height = height;
                    handler.sendEmptyMessage(MESSAGE_YUV_DATA);
                }
            });
        }

        // Only one sound is loaded into the pool, so its sound id is 1, the id that the
        // MESSAGE_SOUND_POOL branch plays.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        if (event_type == EVCamera.EVENT_DEVICE_DESTROY)      //警报音
            soundPool.load(this, R.raw.damage, 1);
        else
            soundPool.load(this, R.raw.dingdong, 1);

        // The first ring waits 200 ms, because a play issued before the load completes gives no
        // sound.
        handler.sendEmptyMessageDelayed(MESSAGE_SOUND_POOL, 200);

        // Five seconds are kept in reserve, with a floor of five: for example, a CALL_TIMEOUT of
        // 60 and a send_period of 10 give 45 s, and a send_period of 58 gives -3, raised to 5.
        int timeout = FlavorsUtils.CALL_TIMEOUT - send_period - 5;         //预留时间
        if (timeout < 5) timeout = 5;
        handler.sendEmptyMessageDelayed(MESSAGE_CALL_TIMEOUT, timeout * 1000);

        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PERIOD, 1000);      //启动定时器

        // Fires when the call is answered on another device; it is mapped to MESSAGE_BELL_ANSWER,
        // which ends this screen.
        EVCamera.setBellAnswerListener(new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object param) {
                handler.sendEmptyMessage(MESSAGE_BELL_ANSWER);
            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 100 ms, vibrates 400, waits 100, vibrates 400, then repeats from index 2 (wait
        // 100, vibrate 400) until vibrator.cancel is called.
        long[] pattern = {100, 400, 100, 400};
        vibrator.vibrate(pattern, 2);

        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels - 50;            //需要减去导航栏的高度
    }

    /**
     * Cancels the delayed messages by code so that none runs against a finished activity.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        EVCamera.setBellAnswerListener(null);
        handler.removeMessages(MESSAGE_WAIT_ONINE);
        handler.removeMessages(MESSAGE_SOUND_POOL);
        handler.removeMessages(MESSAGE_CALL_TIMEOUT);
        handler.removeMessages(MESSAGE_BELL_ANSWER);
        handler.removeMessages(MESSAGE_UPDATE_PERIOD);
        // A recreated screen closes in onCreate before its ring and receiver are set up.
        if (soundPool != null) {
            unregisterReceiver(screenOffReceiver);
            soundPool.release();
        }

        CameraApplication application = (CameraApplication) getApplication();
        // After an answer the P2P session belongs to PlayActivity, so the camera is stopped and
        // P2P torn down only for an unanswered call that this screen started.
        if (!haveAnswer && initP2P) {
            camera.Stop();
            application.DeinitP2P();
        }

        application.setCallVideo(false);

        if (vibrator != null)
            vibrator.cancel();

        super.onDestroy();
    }

    //如果有tag_exit标签，则直接退出
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("tag_exit",1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {                  //阻止HOME键
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Missing extras default to 0; the notification is posted here with the elapsed seconds, and
     * its id is kept for later cancellation.
     */
    private void getDataFromOther() {
        Intent intent = this.getIntent();
        if (intent != null) {
            send_period = intent.getIntExtra("send_period",0);
            event_type = intent.getIntExtra("event_type",0);

            textPeriod.setText(String.format("%d",send_period));
            Log.i(TAG,"did:" + deviceDid+" camera:"+camera);

            notify_id = Pub.showNotification(this,camera,event_type,0,0,send_period);
        }
    }

    private void findView() {
        surfaceView = findViewById(R.id.myhsurfaceview);
        surfaceView.setVisibility(View.VISIBLE);
        surfaceView.getHolder().addCallback(new SurfaceCallback());

        imageAnswer = this.findViewById(R.id.image_phone_answer);
        imageHangup = this.findViewById(R.id.image_phone_hangup);
        imageDrag = this.findViewById(R.id.image_phone_slider);
        textPeriod = this.findViewById(R.id.text_call_period);

        // Taken before layout, so the positions may still be zero; deal_drag_onTouch reads them
        // again on every touch.
        hangupX = imageHangup.getLeft();
        answerX = imageAnswer.getLeft();

        // 应答事件
        imageAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        imageHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        imageDrag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {          // 拖拽事件
                return deal_drag_onTouch(view, motionEvent);
            }
        });
    }

    /**
     * If the camera is connected, it shows the call controls, starts video and asks the device
     * whether the call is still open. Otherwise it starts the camera and tries again in 3 s
     * through MESSAGE_WAIT_ONINE, which calls this method again until the camera connects.
     */
    private void checkAnswer() {
        if (camera.isConnected()) {
            findViewById(R.id.layout_call).setVisibility(View.VISIBLE);
            imageAnswer.setVisibility(View.VISIBLE);

            camera.StartVideo();

            Log.i(TAG, "queryDeviceStatus");
            camera.queryDeviceStatus(new IRespondListener() {
                @Override
                public void OnResult(String did, int state, Object param) {
                    Log.i(TAG, "queryDeviceStatus");
                    DeviceStatusBean status = (DeviceStatusBean) param;
                    Log.i(TAG, "queryDeviceStatus " + status.toString());
                    // Still ringing on the device, so the ring on this screen continues.
                    if (status.isCalling())
                        return;

                    // Answered on the device means it was answered elsewhere; a call that is
                    // neither ringing nor answered after more than 5 s is treated as timed out,
                    // while at 3 s nothing happens yet.
                    if (status.isAnswer()) {
                        handler.sendEmptyMessage(MESSAGE_BELL_ANSWER);
                    } else if ( send_period > 5 )                       //如果等待时间超过5s
                        handler.sendEmptyMessage(MESSAGE_CALL_TIMEOUT);
                }
            });
        } else {
            Log.i(TAG, "wait online");
            camera.Start();
            handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONINE, 3000);
        }
    }

    //应答
    private void bellAnswer() {
        if (haveAnswer)     //避免两次调用
            return;
        haveAnswer = true;

        EVCamera.setBellAnswerListener(null);

        handler.removeMessages(MESSAGE_WAIT_ONINE);                    //关闭等待网络的请求
        handler.removeMessages(MESSAGE_SOUND_POOL);
        handler.removeMessages(MESSAGE_CALL_TIMEOUT);
        handler.removeMessages(MESSAGE_BELL_ANSWER);

        camera.bellAnswer();

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notify_id);

        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtra("device_did", deviceDid);
        // Play mode 2 and the initP2P flag tell PlayActivity that this is an answered call and
        // whether it owns P2P teardown.
        intent.putExtra("play_mode", 2);
        intent.putExtra("initP2P",initP2P);
        startActivity(intent);

        finish();
    }

    /**
     * Stops video and closes the screen; teardown of P2P is left to onDestroy.
     */
    private void stopCall() {
        camera.StopVideo();
        finish();
    }

    //deal who to move to hangup and who slide to answer
    private boolean deal_drag_onTouch(View view, MotionEvent motionEvent) {
        // hangupX is the right edge of the hang-up icon and answerX the left edge of the answer
        // icon; these are the two trigger lines for the slider's centre.
        hangupX = imageHangup.getLeft() + imageHangup.getWidth();
        answerX = imageAnswer.getLeft();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) motionEvent.getRawX();
                lastY = (int) motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) motionEvent.getRawX() - lastX;
                int dy = 0;

                int left = view.getLeft() + dx;
                int top = view.getTop() + dy;
                int right = view.getRight() + dx;
                int bottom = view.getBottom() + dy;

                // The centre is taken before clamping. For example, left 100, width 80 and dx -30
                // give left 70, right 150 and destX 110; with a hangupX of 120, that hangs up.
                int destX = (right + left) / 2;

                // Keeps the slider inside the screen; each clamp keeps the view's width or height
                // unchanged.
                if (left < 0) {
                    left = 0;
                    right = left + view.getWidth();
                }

                if (top < 0) {
                    top = 0;
                    bottom = top + view.getHeight();
                }

                if (right > screenWidth) {
                    right = screenWidth;
                    left = right - view.getWidth();
                }

                if (bottom > screenHeight) {
                    bottom = screenHeight;
                    top = bottom - view.getHeight();
                }

                view.layout(left, top, right, bottom);
                lastX = (int) motionEvent.getRawX();
                lastY = (int) motionEvent.getRawY();

                view.postInvalidate();

                Log.i(TAG,String.format("%d %d %d",hangupX,left,answerX));
                if (destX < hangupX) {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notify_id);
                    camera.bellHangup();
                    stopCall();
                } else if (destX > answerX) {
                    bellAnswer();
                }
                break;

            // On release the slider snaps back to the horizontal centre of the screen and keeps
            // its vertical position.
            case MotionEvent.ACTION_UP:                     //复位到该去的地方
                left = (screenWidth - view.getWidth()) / 2;
                right = (screenWidth + view.getWidth()) / 2;

                top = view.getTop();
                bottom = view.getBottom();

                Log.i(TAG,String.format("up %d %d %d",hangupX,left,answerX));
                view.layout(left, top, right, bottom);

                view.postInvalidate();
                break;
        }

        return true;
    }

    private void dealMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_CAMERA_STATUS: {
                String did = deviceDid;
                String token = FirebaseInstanceId.getInstance().getToken();
                // A wrong password or user drops the device subscription, and the FCM one when a token
                // exists, then ends the call.
                if (msg.arg1 == EVCamera.STATUS_INVALID_USER || msg.arg1 == EVCamera.STATUS_INVALID_PWD) {
                    WiPNUtils.UnSubscribe(this, did);

                    if (!TextUtils.isEmpty(token))
                        WiPNUtils.UnSubscribe(this, did, "FCM", token);

                    showToast(msg.arg1 == EVCamera.STATUS_INVALID_PWD ? R.string.pppp_status_incorrect_password :
                            R.string.pppp_status_invalid_user);
                    stopCall();
                }
            }
            break;
            case MESSAGE_WAIT_ONINE:
                checkAnswer();
                break;
            case MESSAGE_SOUND_POOL:
                // Plays sound id 1 at full left and right volume, with no loop and normal rate,
                // and queues the next ring 4 s later.
                soundPool.play(1, 1, 1, 0, 0, 1);
                handler.sendEmptyMessageDelayed(MESSAGE_SOUND_POOL, 4000);
                break;
            case MESSAGE_CALL_TIMEOUT:
                handler.removeMessages(MESSAGE_SOUND_POOL);
                showToast(R.string.call_timeout);

                // Posts a second notification with event_type plus 32768 and a period of 0, so Pub
                // receives a type distinct from the one used for the ringing notice.
                Pub.showNotification(this,camera,event_type + 32768,0,0,0);
                stopCall();
                break;
            case MESSAGE_BELL_ANSWER:           //其他应答（同账号不同设备）
                showToast(R.string.answer_by_other);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notify_id);

                stopCall();
                break;
            case MESSAGE_UPDATE_PERIOD:
                // Runs once a second and reschedules itself; it stops only when onDestroy removes
                // it.
                send_period++;
                textPeriod.setText(String.format("%d",send_period));
                handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PERIOD, 1000);
                break;
            case MESSAGE_YUV_DATA:
                // Runs once per screen, on the first frame: the height keeps the frame's aspect
                // ratio at full screen width, so a 1280x720 frame on a 1080-pixel-wide screen
                // gives 607.
                if ( firstYUV ) {
                    int height = (int)(screenWidth * (float)(yuv_height *1.0/ yuv_width));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, height);

                    firstYUV = false;
                }
                break;
        }
    }

    /**
     * Handles a what value of 1 from the play thread: it hides layout_scene and sizes the surface
     * from the decoded frame's size. In portrait, the height follows the video ratio, so a
     * 1080-wide window and 1920x1080 video give 607. In landscape, the surface fills the window.
     */
    private void dealPlayMessage(Message msg) {
        if (msg.what == 1) {
            findViewById(R.id.layout_scene).setVisibility(View.GONE);

            int width = this.getWindowManager().getDefaultDisplay().getWidth();
            int height = this.getWindowManager().getDefaultDisplay().getHeight();
            float rate = (float) (1.0 * playThread.GetHeight() / playThread.GetWidth());
            if (this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {          //竖向
                height = (int) (width * rate);

                FrameLayout.LayoutParams layoutfront = new FrameLayout.LayoutParams(width, height);
                layoutfront.gravity = Gravity.CENTER;
                if (surfaceView != null)
                    surfaceView.setLayoutParams(layoutfront);
            } else if (this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {

                FrameLayout.LayoutParams layoutfront = new FrameLayout.LayoutParams(width, height);
                layoutfront.gravity = Gravity.CENTER;
                if (surfaceView != null)
                    surfaceView.setLayoutParams(layoutfront);
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {
            // surfaceChanged can be called several times, and the play thread is created only on
            // the first call for a surface.
            if ( playThread == null ) {
                playThread = new VideoPlayThread(holder.getSurface(), playHandler);
                playThread.start();
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
        }
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The thread ends with its surface, so the next surfaceChanged starts a new one.
            if ( playThread != null )
                playThread.interrupt();
            playThread = null;
        }
    }

    /**
     * Created on the main thread, so messages that VideoPlayThread posts here run dealPlayMessage
     * where the layout can be changed.
     */
    private Handler	playHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            dealPlayMessage(msg);
        }
    };
}
