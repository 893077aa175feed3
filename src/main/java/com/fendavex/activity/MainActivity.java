/*
 * Runs the app's main screen. At creation it initializes P2P through the application object,
 * starts the shared camera list and registers static camera status and alarm listeners; their
 * callbacks only pack data into Messages for the Handler, so the real work runs in _handleMessage
 * on the thread that created the activity. A status message subscribes or unsubscribes the device
 * for push, queues an event query and passes the status to the device fragment; an alarm message
 * queues a query and hands the event to Pub.onEvent. A bottom bar of five touch-sensitive layouts
 * swaps reusable fragments into the container and moves the highlight between tabs. onDestroy
 * undoes the setup: it clears the listeners first, then stops the list and queries, then
 * deinitializes P2P.
 */
package com.fendavex.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.adapter.EventListAdapter;
import com.fendavex.bean.AlarmBean;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dps.DPSService;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.fragment.AboutFragment;
import com.fendavex.fragment.DeviceCategoryFragment;
import com.fendavex.fragment.DeviceFragment;
import com.fendavex.gtpush.GTPushUtils;
import com.fendavex.listener.IRespondListener;
import com.fendavex.service.ScreenOffReceiver;
import com.fendavex.utils.EventQueryUtil;
import com.fendavex.utils.Pub;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnTouchListener{

    private static final String TAG = "main";
    private static final int MAX_DEVICE_COUNT = 4;


    private ListView mDrawerList = null;
    private String[] mPlanetTitles;
    private LinearLayout layoutDevice;
    private LinearLayout layoutAlarm;
    private LinearLayout layoutPic;
    private LinearLayout layoutVideo;
    private LinearLayout layoutAbout;

    private LinearLayout layoutSelect;

    private TextView  textView_about;
    private TextView  textView_alarm;
    private TextView  textView_pic;
    private TextView  textView_video;
    private TextView  textView_device;


    private ImageView imageView_about;
    private ImageView imageView_alarm;
    private ImageView imageView_pic;
    private ImageView imageView_video;
    private ImageView imageView_device;

    private LinearLayout container;

    /**
     * A value of 10 makes onCreate finish by switching to the alarm tab and opening
     * EventListActivity; missing extras leave it at 0.
     */
    private int start_mode = 0;

    private int add_mode = 0;
    private int device_index = 0;
    /**
     * Cached copy of cameraList.count(), refreshed in onResume and after a pairing; it bounds the
     * notification-cancel loop in onCreate.
     */
    private int device_count = 0;

    private EventListAdapter eventListAdapter = null;

    private CameraList cameraList = null;

    private ImageView selectImage = null;
    private TextView selectText;
    /**
     * These ARGB defaults only last until findView replaces both colors with the resource values
     * main_select_text and main_text_color.
     */
    private int	selectColor = 0xff0079ff;
    private int normalColor = 0xffffffff;

    private DrawerLayout drawerLayout = null;
    private Fragment fragment = null;
    private DeviceFragment deviceFragment = null;
    private DeviceCategoryFragment eventFragment = null;
    private DeviceCategoryFragment pictureFragment = null;
    private DeviceCategoryFragment videoFragment = null;

    private AboutFragment aboutFragment = null;

    private TextView deviceStatus = null;
    /**
     * Status and event-list callbacks compare their device ID against this field; only an equal ID
     * triggers the event-list refresh.
     */
    private String device_did = "";
    private int event_category = 0;

    /**
     * Read again from FirebaseInstanceId each time it is used, because the token can still be null
     * or empty when the activity starts.
     */
    private String fcm_token = null;

    /**
     * Values of msg.what that select a case in _handleMessage. MESSAGE_HIDE_PAIR_SUCCESS has an
     * empty case, and MESSAGE_PAIR_FAIL has no case, so it falls through the switch with no
     * effect.
     */
    private static final int MESSAGE_CAMERA_STATUS = 1;
    private static final int MESSAGE_QUERY_EVENT = 2;
    private static final int MESSAGE_PAIR_DEVICE = 3;
    private static final int MESSAGE_HIDE_PAIR_SUCCESS = 4;
    private static final int MESSAGE_P2P_ONALARM = 5;
    private static final int MESSAGE_PAIR_FAIL = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setCustomActionBar(false, false);

        // The call and video flags are cleared and P2P is initialized before the camera list is
        // started further down.
        CameraApplication app = (CameraApplication)getApplication();
        app.setCallVideo(false);
        app.setVideo(false);
        app.InitP2P();

        Pub.set_event_notification(this, true);

        cameraList = app.getCameraList();
        device_count = cameraList.count();

        fcm_token = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "fcm_token:"+fcm_token);

        // With no FCM token yet, DPSService is started as the push channel (passed the log-file
        // setting) and the stored push mode is set to 1. onDestroy checks Pub.is_push_dps to
        // decide whether WiPNUtils.Deinit runs.
        if (TextUtils.isEmpty(fcm_token)) {
            Intent intent = new Intent(this, DPSService.class);
            intent.putExtra("WriteLog", Pub.getSaveLogFile(this));
            startService(intent);
            Pub.set_push_mode(this, 1);
        }
        // getIntExtra returns 0 for a missing extra, so an intent without these keys keeps both
        // modes at 0.
        start_mode = 0;
        Intent intent = this.getIntent();
        if (intent != null) {
            start_mode = intent.getIntExtra("start_mode", 0);
            add_mode = intent.getIntExtra("add_mode", 0);
        }

        Log.i(TAG, "onCreate "+start_mode);
        // findView must run first, because it creates deviceFragment, which the status handling
        // reads as soon as messages arrive.
        findView();
        cameraList.Start();

        // These listeners are static on EVCamera and stay installed until onDestroy sets them back
        // to null. They only post Messages, so views and fragments are touched solely inside
        // _handleMessage.
        EVCamera.setStatusListener(statusListener);
        EVCamera.setAlarmListener(new IRespondListener() {
            @Override
            public void OnResult(String did, int id, Object object) {
                // The alarm fields are copied into a Bundle so that the Message carries plain
                // values instead of the AlarmBean object.
                AlarmBean alarm = (AlarmBean) object;
                Log.i("event", "OnAlarm:"+alarm.toString());
                Message msg = new Message();
                msg.what = MESSAGE_P2P_ONALARM;
                Bundle data = new Bundle();

                data.putString("did", did);
                data.putInt("event_index", alarm.getEventIndex());
                data.putInt("event_type", alarm.getAlarmType());
                data.putInt("event_value", alarm.getEventValue());
                data.putInt("event_time", alarm.getBeginTime());
                data.putInt("file_id", alarm.getFileID());
                msg.setData(data);
                handler.sendMessage(msg);
            }
        });


        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // For each stored camera, both its event notification and its call notification are
        // removed; the IDs come from Pub's mappings of the camera ID.
        for(int i = 0;i < device_count;i++) {
            ICamera camera = cameraList.getCamera(i);
            notificationManager.cancel(Pub.getNotifyID(camera.getID()));
            notificationManager.cancel(Pub.getCallNotifyID(camera.getID()));
        }

        // The receiver and the activity reference held by the application are both undone in
        // onDestroy.
        ScreenOffReceiver.register(this);
        app.setMainActivity(this);

        // This runs last, so the alarm tab replaces the device tab that findView selected by
        // default.
        if(start_mode == 10) {
            startWithEvent(intent);
        }
    }

    /**
     * Listeners are cleared before anything is stopped, so that callbacks cannot post messages
     * about cameras that are being shut down; P2P is deinitialized only after the camera list and
     * the event queries have stopped.
     */
    protected void onDestroy() {
        CameraApplication app = (CameraApplication)getApplication();
        Log.i(TAG, "onDestroy");

        EVCamera.setStatusListener(null);
        EVCamera.setAlarmListener(null);
        cameraList.Stop();
        EventQueryUtil.stopAll();

        app.setMainActivity(null);
        app.DeinitP2P();
        if(Pub.is_push_dps(this) == false) {
            WiPNUtils.Deinit();
        }

        ScreenOffReceiver.unregister(this);
        super.onDestroy();
    }

    protected void onResume() {
        Log.i(TAG, "onResume");
        // The camera list can change while this activity is paused, so the cached count is reread
        // here.
        device_count = cameraList.count();
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * All bottom-bar layouts share the activity's onTouch, which tells them apart by view ID.
     */
    private void setListener() {
        layoutDevice.setOnTouchListener(this);
        layoutVideo.setOnTouchListener(this);
        layoutAlarm.setOnTouchListener(this);
        layoutPic.setOnTouchListener(this);
        layoutDevice.setOnTouchListener(this);
        layoutAbout.setOnTouchListener(this);
    }

    /**
     * Binds the bottom bar and marks the device tab as selected. Drawable level 2 with the select
     * color means selected, and level 1 with the normal color means unselected. It creates each
     * fragment once for reuse; category fragments 1, 2 and 3 back the event, picture and video
     * tabs. The device tab also hides the title and shows the bell, camera and edit buttons.
     */
    private void findView() {
        container = findViewById(R.id.container);
        imageView_about = findViewById(R.id.main_img_about);
        imageView_alarm = findViewById(R.id.main_img_alarm);
        imageView_pic = findViewById(R.id.main_img_picture);
        imageView_video = findViewById(R.id.main_img_vid);
        imageView_device = findViewById(R.id.main_img_device);

        layoutDevice = findViewById(R.id.main_layout_device);
        layoutAlarm = findViewById(R.id.main_layout_alarm);
        layoutPic = findViewById(R.id.main_layout_pic);
        layoutVideo = findViewById(R.id.main_layout_vid);
        layoutAbout = findViewById(R.id.main_layout_about);

        textView_about = findViewById(R.id.main_tv_about);
        textView_alarm = findViewById(R.id.main_tv_alarm);
        textView_pic = findViewById(R.id.main_tv_picture);
        textView_video = findViewById(R.id.main_tv_vid);
        textView_device = findViewById(R.id.main_tv_device);

        setListener();

        normalColor = getResources().getColor(R.color.main_text_color);
        selectColor = getResources().getColor(R.color.main_select_text);

        selectImage = imageView_device;
        selectText  = textView_device;

        if(selectImage != null) {
            selectImage.getDrawable().setLevel(2);
        }

        if(selectText != null) {
            selectText.setTextColor(selectColor);
        }

        deviceFragment = new DeviceFragment();
        eventFragment  = DeviceCategoryFragment.newInstance(1);
        pictureFragment = DeviceCategoryFragment.newInstance(2);
        videoFragment = DeviceCategoryFragment.newInstance(3);
        aboutFragment  = new AboutFragment();

        showFragment(deviceFragment);
        showEditButton(true);
        mActionBarView.findViewById(android.support.v4.R.id.title).setVisibility(View.GONE);
        mActionBarView.findViewById(R.id.bell).setVisibility(View.VISIBLE);
        mActionBarView.findViewById(R.id.camera).setVisibility(View.VISIBLE);

    }

    /**
     * Repeats what a touch on the alarm tab does: it un-highlights the current tab, hides the
     * device-only action bar items, highlights the alarm tab and shows the event fragment. It then
     * opens EventListActivity on top.
     */
    private void startWithEvent(Intent intent) {
        if(selectImage != null) {
            selectImage.getDrawable().setLevel(1);
        }

        if(selectText != null) {
            selectText.setTextColor(normalColor);
        }
        showEditButton(false);
        mActionBarView.findViewById(android.support.v4.R.id.title).setVisibility(View.VISIBLE);
        mActionBarView.findViewById(R.id.bell).setVisibility(View.GONE);
        mActionBarView.findViewById(R.id.camera).setVisibility(View.GONE);

        layoutSelect = layoutAlarm;
        selectImage = imageView_alarm;
        selectText  = textView_alarm;

        showFragment(eventFragment);
        showTitle(R.string.title_event);
        if(selectImage != null) {
            selectImage.getDrawable().setLevel(2);
        }

        if(selectText != null) {
            selectText.setTextColor(selectColor);
        }

        Intent newIntent = new Intent(MainActivity.this, EventListActivity.class);
        newIntent.putExtra("device_did", deviceDid);
        startActivity(newIntent);
    }


    /**
     * Created during construction with no Looper argument, so it is bound to the main thread's
     * looper, and every message is handled on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            _handleMessage(msg);
        }
    };

    /**
     * List updates for any device other than device_did are ignored. Single-event and finish
     * callbacks do nothing here.
     */
    EventQueryUtil.IEventQueryListener eventQueryListener = new EventQueryUtil.IEventQueryListener() {
        @Override
        public void OnEventList(String did, int count) {
            if(did.equals(device_did)) {
                handler.sendEmptyMessage(MESSAGE_QUERY_EVENT);
            }
        }

        @Override
        public void OnEvent(String did, int eventIndex, String picturePath) {

        }

        @Override
        public void OnFinish(String did, int count) {

        }
    };


    private void _handleMessage(Message msg) {
        switch(msg.what) {
            case MESSAGE_CAMERA_STATUS: {
                String did = msg.getData().getString("did");
                // When a known camera comes online, it counts as a pairing only if the device
                // fragment is pairing this same ID. The flag is cleared at that point, so later
                // online reports for that device are queued as ordinary queries.
                if(msg.arg1 == EVCamera.STATUS_ON_LINE) {
                    ICamera camera = cameraList.getCamera(did);
                    if(camera != null) {
                        boolean is_pairing = false;

                        if(deviceFragment.is_pairing == true) {
                            if(deviceFragment.pairing_did != null && deviceFragment.pairing_did.equals(did)) {
                                is_pairing = true;
                                deviceFragment.is_pairing = false;
                                Log.i(TAG, "Pairing");
                            }
                        }
                        Log.i(TAG, "online " + deviceFragment.pairing_did);

                        EventQueryUtil.add(this, camera, is_pairing);

                        // The camera is told 1 when the default locale's language is "zh" and 0
                        // otherwise; for example, an English locale sends 0.
                        int lang = Locale.getDefault().getLanguage().equals("zh") ? 1:0;
                        Log.i(TAG, "set language:" +lang +" did:"+camera.getID());
                        camera.setLanguage(lang, null);
                    }

                    // Devices not recognized by EVCamera.isVST are subscribed through WiPN, plus
                    // an FCM subscription when a token exists; VST devices are bound through
                    // GTPush instead. This runs even when the ID is missing from the camera list.
                    if(EVCamera.isVST(did) == false) {
                        WiPNUtils.Subscribe(this, did);
                        fcm_token = FirebaseInstanceId.getInstance().getToken();
                        Log.i(TAG, "fcm_token:"+fcm_token);
                        if (!TextUtils.isEmpty(fcm_token)) {
                            WiPNUtils.Subscribe(this, did, "FCM", fcm_token);
                        }
                    }
                    else {
                        GTPushUtils.bindDevices(this, did);
                    }
                }
                else if(msg.arg1 == EVCamera.STATUS_INVALID_USER || msg.arg1 == EVCamera.STATUS_INVALID_PWD) {
                    if(EVCamera.isVST(did) == false) {
                        WiPNUtils.UnSubscribe(this, did);
                        fcm_token = FirebaseInstanceId.getInstance().getToken();
                        Log.i(TAG, "fcm_token:" + fcm_token);
                        if (!TextUtils.isEmpty(fcm_token)) {
                            WiPNUtils.UnSubscribe(this, did, "FCM", fcm_token);
                        }
                    }
                    else {
                        GTPushUtils.unbindDevices(this, did);
                    }
                }

                if(did.equals(device_did)) {
                }
                // The fragment receives every status code, including ones with no branch above.
                deviceFragment.setCameraStatus(msg.arg1);
            }
            break;

            case MESSAGE_QUERY_EVENT: {
                eventListAdapter.notifyDataSetChanged();
            }
            break;

            // Adds the paired device using the app-wide user from Pub and the password from the
            // message, and refreshes the cached count. It then stops and restarts the camera so
            // the connection begins with these credentials.
            case MESSAGE_PAIR_DEVICE: {
                Bundle data = msg.getData();
                String did = data.getString("did");
                String name = data.getString("name");
                String user = Pub.getCameraUser(this);
                String pwd = data.getString("pwd");

                cameraList.Add(name, did, user, pwd);
                device_count = cameraList.count();

                ICamera camera = cameraList.getCamera(did);
                camera.Stop();
                camera.Start();
            }
            break;

            case MESSAGE_HIDE_PAIR_SUCCESS: {

            }
            break;

            // Every alarm queues an event query for its camera, but record begin and record end
            // events stop there and never reach Pub.onEvent. For example, a motion alarm with
            // index 7 is both queued and passed on.
            case MESSAGE_P2P_ONALARM: {
                Bundle data = msg.getData();
                String did = data.getString("did");
                ICamera camera = cameraList.getCamera(did);
                EventQueryUtil.add(this, camera, false);
                int event_type = data.getInt("event_type");
                int event_index = data.getInt("event_index");
                int event_timestamp = data.getInt("event_time");
                int event_value = data.getInt("event_value");

                if(event_type == EVCamera.EVENT_BEGIN_RECORD || event_type == EVCamera.EVENT_END_RECORD) {
                    return;
                }

                Pub.onEvent(this, did, event_index, event_type, event_value, event_timestamp, 0);
            }
            break;
        }
    }

    /**
     * Status is stored on the camera object immediately on the callback's thread, and the UI work
     * is then posted to the handler. Reports for IDs that are not in the list are dropped.
     */
    IRespondListener statusListener = new IRespondListener() {
        @Override
        public void OnResult(String did, int status, Object object) {

            Log.i(TAG, String.format("OnState:%s status:%d", did, status));
            ICamera camera = cameraList.getCamera(did);
            if(camera != null) {
                camera.setStatus(status);
                Message msg = new Message();
                Bundle data = new Bundle();
                msg.what = MESSAGE_CAMERA_STATUS;
                msg.arg1 = status;
                data.putString("did", did);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    };



    /**
     * Every touch event first un-highlights the current tab and hides the device-only action bar
     * items, but only ACTION_DOWN changes the selection. Example: a press on the picture tab moves
     * the selection to pictures and shows pictureFragment. The ACTION_UP that follows resets the
     * picture tab to level 1 and then restores level 2, because the selection no longer changes.
     * Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(selectImage != null) {
            selectImage.getDrawable().setLevel(1);
        }

        if(selectText != null) {
            selectText.setTextColor(normalColor);
        }

        showEditButton(false);

        mActionBarView.findViewById(android.support.v4.R.id.title).setVisibility(View.VISIBLE);
        mActionBarView.findViewById(R.id.bell).setVisibility(View.GONE);
        mActionBarView.findViewById(R.id.camera).setVisibility(View.GONE);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            switch (v.getId()) {
                case R.id.main_layout_device:
                    layoutSelect = layoutDevice;
                    selectImage = imageView_device;
                    selectText  = textView_device;
                    showFragment(deviceFragment);
                    showTitle(R.string.app_name);
                    showEditButton(true);
                    // Only the device tab shows the edit button, bell and camera and hides the
                    // title; the other tabs keep the hidden state set above.
                    mActionBarView.findViewById(android.support.v4.R.id.title).setVisibility(View.GONE);
                    mActionBarView.findViewById(R.id.bell).setVisibility(View.VISIBLE);
                    mActionBarView.findViewById(R.id.camera).setVisibility(View.VISIBLE);
                    break;

                case R.id.main_layout_alarm:
                    layoutSelect = layoutAlarm;
                    selectImage = imageView_alarm;
                    selectText  = textView_alarm;
                    showFragment(eventFragment);
                    showTitle(R.string.title_event);
                    break;

                case R.id.main_layout_pic:
                    layoutSelect = layoutPic;
                    selectImage = imageView_pic;
                    selectText  = textView_pic;
                    showFragment(pictureFragment);
                    showTitle(R.string.title_photo);
                    break;

                case R.id.main_layout_vid:
                    layoutSelect = layoutVideo;
                    selectImage = imageView_video;
                    selectText  = textView_video;
                    showFragment(videoFragment);
                    showTitle(R.string.title_video);
                    break;

                case R.id.main_layout_about:
                    layoutSelect = layoutAbout;
                    selectImage = imageView_about;
                    selectText  = textView_about;
                    showFragment(aboutFragment);
                    showTitle(R.string.title_about);
                    break;
            }
        }

        if(selectImage != null) {
            selectImage.getDrawable().setLevel(2);
        }

        if(selectText != null) {
            selectText.setTextColor(selectColor);
        }

        return false;
    }

    /**
     * replace removes whatever fragment the container holds, so only one tab's fragment is
     * attached at a time. commit schedules the change rather than running it immediately.
     */
    private void showFragment(Fragment fragment) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }


    @Override
    protected void onEditClick(View view) {
        // The edit button is only made visible on the device tab, and it opens the device edit
        // list.
        Intent intent = new Intent(this, DeviceEditListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onSelectDeviceType(int deviceType) {
        if (deviceFragment != null) {
            deviceFragment.deviceType = deviceType;
            deviceFragment.updateCameraList();
        }
    }
}
