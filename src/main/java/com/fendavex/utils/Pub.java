/*
 * Static helpers for the camera app: typed getters and setters over the "system", "device" and
 * "camera_info" SharedPreferences files, little-endian byte packing, text for event and status
 * codes, notification IDs taken from dashed device IDs, and folders under external storage.
 * Incoming device events enter at onEvent. It checks the notification setting, looks up the camera
 * and its push subscriptions, and records the event in EventReceiveTable. It then opens
 * VideoCallActivity, shows a toast with a ringtone, or posts a notification through
 * showNotification. A few static fields hold in-memory flags (auto run, a pending Wi-Fi change,
 * debug) that last only as long as the process.
 */
package com.fendavex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fendavex.activity.StartActivity;
import com.fendavex.activity.VideoCallActivity;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.EventReceiveTable;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.gtpush.GTPushUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Pub {
    /**
     * In-memory flag: set_auto_run sets it to 1, and nothing here sets it back to 0. It is
     * separate from the persisted "auto_run" preference read by getAutoRun.
     */
    private static int _auto_run = 0;
    /**
     * One-shot flag paired with _set_wifi_id: setWifi raises it, and the first getWifi call with
     * the matching ID reads it and clears it.
     */
    private static int _set_wifi = 0;
    private static String _set_wifi_id = "";
    private static boolean _save_log_file = false;
    private static boolean isDebug = false;

    /**
     * Returns true in every case, so any check on it always passes.
     */
    public static boolean isNeedAppBackgroud() {
        return true;
    }

    //判断APP是否处于前台
    public static boolean isAppOnForeground(Context context) {
        String packageName = context.getPackageName();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates the user name lazily: on the first call (empty or missing value) it builds five
     * random lowercase letters, for example "qkzma", and commits them, so every later call returns
     * the same string. There are 26^5 = 11,881,376 possible names.
     */
    public static String getCameraUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("camera_info", Context.MODE_PRIVATE);
        String val = preferences.getString("camera_user", "");
        // An empty stored string is treated the same as a missing one, so it also triggers a new
        // name.
        if (TextUtils.isEmpty(val)) {
            char[] seeds = new char[26];
            for (int i = 0; i < 26; i++) {
                seeds[i] = (char) ('a' + i);
            }

            Random random = new Random();
            char[] userArray = new char[5];

            for (int i = 0; i < 5; i++) {
                userArray[i] = seeds[random.nextInt(seeds.length)];
            }
            val = new String(userArray);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("camera_user", val);
            editor.commit();
        }
        return val;
    }

    /**
     * The range check happens on read because the setter stores any int: a stored 50 or 60000
     * comes back as the default 6000, while 100 and 50000 themselves are kept.
     */
    public static int get_ao_start_threshold(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("input_volume_limit", 6000);
        if (val > 50000 || val < 100)
            val = 6000;
        return val;
    }

    public static void set_ao_start_threshold(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("input_volume_limit", val);
        editor.commit();
    }

    /**
     * Same clamp as the start threshold but with default 2000: a stored value outside 100..50000
     * reads back as 2000.
     */
    public static int get_ao_continue_threshold(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("output_volume_limit", 2000);
        if (val > 50000 || val < 100)
            val = 2000;
        return val;
    }

    public static void set_ao_continue_threshold(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("output_volume_limit", val);
        editor.commit();
    }


    /**
     * No range check on read; the default of 30 is used only when the key has never been written.
     */
    public static int get_event_reserve_days(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("event_reserve_days", 30);
        return val;
    }

    public static void set_event_reserve_days(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("event_reserve_days", val);
        editor.commit();
    }

    /**
     * Returns the stored value unchecked, or 200 when never set.
     */
    public static int get_event_max_count(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("event_max_count", 200);
        return val;
    }

    public static void set_event_max_count(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("event_max_count", val);
        editor.commit();
    }

    /**
     * Default 0 means is_push_dps reports false until a 1 is stored.
     */
    public static int get_push_mode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("push_mode", 0);
        return val;
    }

    public static void set_push_mode(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("push_mode", val);
        editor.commit();
    }

    /**
     * Returns the stored mode, or 2 when nothing has been saved.
     */
    public static int get_duplex_mode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("duplex_mode", 2);
        return val;
    }

    public static void set_duplex_mode(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("duplex_mode", val);
        editor.commit();
    }

    /**
     * Only the exact value 1 counts; 0, 2 or any other stored mode returns false.
     */
    public static boolean is_push_dps(Context context) {
        int push_mode = get_push_mode(context);

        if (push_mode == 1)
            return true;
        return false;
    }


    /**
     * Defaults to true, so events are shown until the user turns this off; onEvent drops every
     * event while it is false.
     */
    public static boolean get_event_notification(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        boolean val = preferences.getBoolean("event_notification", true);
        return val;
    }

    /**
     * Judged by whether the application has initialised P2P, not by process importance; onEvent
     * uses it to choose between a toast and a system notification.
     */
    public static boolean isOnForeground(Context context) {
        CameraApplication app = (CameraApplication) context.getApplicationContext();
        if (app.isInitP2P())
            return true;
        return false;
    }

    public static void set_event_notification(Context context, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putBoolean("event_notification", val);
        editor.commit();
    }

    public static boolean getSaveLogFile(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        boolean val = preferences.getBoolean("save_log", false);
        return val;
    }

    /**
     * Like the other setters, uses commit(), which writes to disk before returning; the boolean
     * result is ignored.
     */
    public static void setSaveLogFile(Context context, boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putBoolean("save_log", val);
        editor.commit();
    }

    /**
     * Persisted counterpart of the in-memory _auto_run flag; the default is 1 when never set.
     */
    public static int getAutoRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("auto_run", 1);
        return val;
    }

    public static void setAcceptLicense(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("accept_license", val);
        editor.commit();
    }

    /**
     * Returns 0 until setAcceptLicense stores another value.
     */
    public static int getAcceptLicense(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt("accept_license", 0);
        return val;
    }

    /**
     * One key per device, for example did "ABCD-123456-EFGH" gives "CallTime_ABCD-123456-EFGH";
     * onEvent stores the event time here before opening the call screen.
     */
    public static void setCallTime(Context context, String did, int val) {
        String key = String.format("CallTime_%s", did);
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.commit();
    }

    /**
     * Returns 0 for a device whose call time was never stored.
     */
    public static int getCallTime(Context context, String did) {
        String key = String.format("CallTime_%s", did);
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt(key, 0);
        return val;
    }

    /**
     * Per-device key "NotifyTime_" plus the did, stored in the same "system" file as the call
     * time.
     */
    public static void setNotifyTime(Context context, String did, int val) {
        String key = String.format("NotifyTime_%s", did);
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public static int getNotifyTime(Context context, String did) {
        String key = String.format("NotifyTime_%s", did);
        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int val = preferences.getInt(key, 0);
        return val;
    }

    /**
     * The raw did is the key inside the separate "device" preferences file, so state values never
     * collide with the "system" settings.
     */
    public static void setDeviceState(Context context, String did, int state) {
        SharedPreferences.Editor editor = context.getSharedPreferences("device", Context.MODE_PRIVATE).edit();
        editor.putInt(did, state);
        editor.commit();
    }

    /**
     * Devices with no stored state read as 0.
     */
    public static int getDeviceState(Context context, String did) {
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        int val = preferences.getInt(did, 0);
        return val;
    }

    public static void setAutoRun(Context context, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("system", Context.MODE_PRIVATE).edit();
        editor.putInt("auto_run", val);
        editor.commit();
    }

    /**
     * Masks the last five characters, for example "ABCD-123456-EFGHI" becomes "ABCD-123456-XXXXX";
     * a did shorter than five characters makes substring throw StringIndexOutOfBoundsException.
     */
    public static String getDisturbUID(String did) {
        return did.substring(0, did.length() - 5) + "XXXXX";
    }

    // little-endian
    public static int byte2int(byte[] b, int offset) {
        // Reads bytes offset..offset+3 with the lowest first, so {0x01, 0x02, 0x00, 0x00} gives
        // 0x0201 = 513. The & 0xFF masks stop negative bytes from sign-extending over the higher
        // bits.
        return ((b[3 + offset] & 0xFF) << 24) |
                ((b[2 + offset] & 0xFF) << 16) |
                ((b[1 + offset] & 0xFF) << 8) |
                (b[offset] & 0xFF);
    }

    /**
     * Two bytes, low first: {0xFF, 0x7F} gives 0x7FFF = 32767, while a high byte of 0x80 or more
     * gives a negative short after the cast.
     */
    public static short byte2short(byte[] b, int offset) {
        return (short) (((b[1 + offset] & 0xFF) << 8) | (b[offset] & 0xFF));
    }

    /**
     * Inverse of byte2short: writes the low byte at offset and the high byte at offset + 1, for
     * example 513 becomes {0x01, 0x02}.
     */
    public static void short2byte(short v, byte[] b, int offset) {
        b[0 + offset] = (byte) (v & 0xFF);
        b[1 + offset] = (byte) ((v >> 8) & 0xFF);
    }

    /**
     * Maps an event code to a localized string; raw value 36 shares the motion-alarm text, and any
     * code not listed also falls back to the motion-alarm text.
     */
    public static String getEventTypeText(Context context, int eventType) {
        switch (eventType) {
            case EVCamera.MOTION_ALARM:
            case 36:
                return context.getString(R.string.alerm_motion_alarm);
            case EVCamera.GPIO_ALARM:
                return context.getString(R.string.alerm_gpio_alarm);
            case EVCamera.EV_EVENT_HOVERALARM:
                return context.getString(R.string.event_hover);
            case EVCamera.EV_EVENT_VOICEALARM:
                return context.getString(R.string.event_voice);
            case EVCamera.EV_EVENT_TEMPALARM:
                return context.getString(R.string.event_temperature);
            case EVCamera.EV_EVENT_HUMALARM:
                return context.getString(R.string.event_humidity);
            case EVCamera.EV_EVENT_POWERALARM:
                return context.getString(R.string.event_lowvol);
            case EVCamera.DOORBELL_ALARM:
                return context.getString(R.string.event_bell_call);
            case EVCamera.EVENT_DEVICE_DESTROY:
                return context.getString(R.string.event_remove);
            case EVCamera.EV_EVENT_BODYTEMPALARM:
                return context.getString(R.string.event_bodytemp);
            case EVCamera.EVENT_CALL:
                return context.getString(R.string.event_urgent_call);
            case EVCamera.EVENT_BEGIN_RECORD:
                return context.getString(R.string.event_record);
            case EVCamera.EV_EVENT_OPEN_DOOR:
                return context.getString(R.string.event_open_door);
            case EVCamera.EV_EVENT_BEGIN_MESSAGE:
                return context.getString(R.string.event_message);
            case EVCamera.EV_EVENT_ILLEGAL_UNLOCK:
                return context.getString(R.string.event_illegal_unlock);
        }
        return context.getString(R.string.alerm_motion_alarm);
    }

    /**
     * Returns 0 for every type.
     */
    public static int getEventTypeRes(int type) {
        return 0;
    }

    /**
     * For power, temperature and humidity events, devType carries a reading in tenths whenever it
     * is below 1000. For example, a power alarm with 37 becomes "(3.7V)" and a humidity alarm with
     * 655 becomes "(65.5RH)". Values of 1000 or more, and all other event types, get no suffix.
     */
    public static String getEventText(Context context, int eventType, int devType) {
        String eventText = getEventTypeText(context, eventType);
        String extText = "";
        if (devType < 1000) {
            switch (eventType) {
                case EVCamera.EV_EVENT_POWERALARM:
                    extText = String.format("(%d.%dV)", devType / 10, devType % 10);
                    break;
                case EVCamera.EV_EVENT_TEMPALARM:
                case EVCamera.EV_EVENT_BODYTEMPALARM:
                    extText = String.format("(%d.%d\ufffd\ufffd)", devType / 10, devType % 10);
                    break;
                case EVCamera.EV_EVENT_HUMALARM:
                    extText = String.format("(%d.%dRH)", devType / 10, devType % 10);
                    break;
            }
        }
        return eventText + extText;
    }

    /**
     * Four status codes have their own text; every other status, including unknown ones, is
     * reported as disconnected.
     */
    public static String getDeviceStatusText(Context context, int iStatus) {
        switch (iStatus) {
            case EVCamera.STATUS_CONNECTING:
                return context.getString(R.string.pppp_status_connecting);
            case EVCamera.STATUS_ON_LINE:
                return context.getString(R.string.pppp_status_online);
            case EVCamera.STATUS_INVALID_PWD:
                return context.getString((R.string.pppp_status_incorrect_password));
            case EVCamera.STATUS_INVALID_USER:
                return context.getString((R.string.pppp_status_invalid_user));
        }
        return context.getString(R.string.pppp_status_disconnect);
    }

    /**
     * The string holds seconds since the epoch; a non-numeric value makes parseInt throw
     * NumberFormatException. The 1000L factor makes the product a long, so milliseconds do not
     * overflow int.
     */
    public static String getEventTimeText(String sEventTime) {
        int iEventTime = Integer.parseInt(sEventTime);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date.setTime(iEventTime*1000L);
        return sdf.format(date);
    }

    /**
     * Compares only the calendar day of date with today minus dayCount days: 0 tests today and 1
     * tests yesterday, and the time of day is ignored. Setting DATE below 1 relies on Calendar's
     * lenient rollover, so subtracting one day from the first of a month lands on the last day of
     * the previous month.
     */
    public static boolean isToday(Date date, int dayCount) {
        Calendar date_cal = Calendar.getInstance();
        date_cal.setTime(date);
        int date_year = date_cal.get(Calendar.YEAR);
        int date_month = date_cal.get(Calendar.MONTH) + 1;
        int date_day = date_cal.get(Calendar.DAY_OF_MONTH);

        Calendar now_cal = Calendar.getInstance();
        now_cal.setTime(new Date());
        now_cal.set(Calendar.DATE, now_cal.get(Calendar.DATE) - dayCount);
        int now_year = now_cal.get(Calendar.YEAR);
        int now_month = now_cal.get(Calendar.MONTH) + 1;
        int now_day = now_cal.get(Calendar.DAY_OF_MONTH);

        if (date_year == now_year && date_month == now_month && date_day == now_day)
            return true;
        return false;
    }

    /**
     * Events from today show as "Today 09:15:02" and those from yesterday as "Yesterday 09:15:02";
     * anything older keeps the full yyyy-MM-dd HH:mm:ss text. All formatting uses the device's
     * default time zone.
     */
    public static String getEventTimeText(int iEventTime) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date.setTime(iEventTime * 1000L);
        String eventTime = sdf.format(date);
        if (isToday(date, 0)) {
            sdf = new SimpleDateFormat("HH:mm:ss");
            eventTime = "Today " + sdf.format(date);
        } else if (isToday(date, 1)) {
            sdf = new SimpleDateFormat("HH:mm:ss");
            eventTime = "Yesterday " + sdf.format(date);
        }
        return eventTime;
    }

    /**
     * Group 1 gives the three call-related types, group 2 gives motion only, and any other value,
     * 0 included, gives all six types.
     */
    public static List<Integer> getEventTypeList(int eventGroup) {
        List<Integer> list = new ArrayList<>();
        if (eventGroup == 1) {
            list.add(EVCamera.DOORBELL_ALARM);
            list.add(EVCamera.EV_EVENT_BEGIN_MESSAGE);
            list.add(EVCamera.EV_EVENT_OPEN_DOOR);
        } else if (eventGroup == 2) {
            list.add(EVCamera.MOTION_ALARM);
        } else {
            list.add(EVCamera.DOORBELL_ALARM);
            list.add(EVCamera.EV_EVENT_BEGIN_MESSAGE);
            list.add(EVCamera.MOTION_ALARM);
            list.add(EVCamera.EV_EVENT_OPEN_DOOR);
            list.add(EVCamera.EV_EVENT_ILLEGAL_UNLOCK); //非法开锁
            list.add(EVCamera.EVENT_DEVICE_DESTROY); //设备移除
        }
        return list;
    }

    /**
     * Only raises the flag; nothing shown here clears it.
     */
    public static void set_auto_run() {
        _auto_run = 1;
    }

    public static int get_auto_run() {
        return _auto_run;
    }

    /**
     * Remembers the device ID and arms the one-shot flag; a second call before it is consumed
     * overwrites the ID.
     */
    public static void setWifi(String strId) {
        _set_wifi_id = strId;
        _set_wifi = 1;
    }

    /**
     * Returns 1 once for the matching ID and then clears the flag, so repeated calls return 0. A
     * different ID returns 0 and leaves the flag armed; a null strId throws NullPointerException.
     */
    public static int getWifi(String strId) {
        if (strId.equals(_set_wifi_id)) {
            int val = _set_wifi;
            _set_wifi = 0;
            return val;
        }
        return 0;
    }

    /**
     * A three-part did such as "ABCD-123456-EFGH" yields its middle number, 123456; any other
     * shape yields 1000. A non-numeric middle part throws NumberFormatException.
     */
    public static int getNotifyID(String did) {
        String didList[] = did.split("-");
        if (didList.length == 3)
            return Integer.parseInt(didList[1]);
        return 1000;
    }

    /**
     * Offsets the middle number by 1,000,000, so "ABCD-123456-EFGH" gives 1123456; the call
     * notification for a device then has a different ID from its event notification.
     */
    public static int getCallNotifyID(String did) {
        String didList[] = did.split("-");
        if (didList.length == 3)
            return 1000000 + Integer.parseInt(didList[1]);
        return 1000000;
    }

    /**
     * Offsets by 2,000,000, so "ABCD-123456-EFGH" gives 2123456; other did shapes give 2000000.
     */
    public static int getMissNotifyID(String did) {
        String didList[] = did.split("-");
        if (didList.length == 3) {
            return 2000000 + Integer.parseInt(didList[1]);
        }
        return 2000000;
    }

    /**
     * Returns the middle part as text without parsing it, so unlike the ID helpers it cannot throw
     * on a non-numeric segment; other shapes return the whole did.
     */
    public static String getDIDNum(String did) {
        String didList[] = did.split("-");
        if (didList.length == 3) {
            return didList[1];
        }
        return did;
    }

    /**
     * The wake lock turns the screen on (ACQUIRE_CAUSES_WAKEUP) and is acquired with a 3000 ms
     * timeout, so it releases itself and needs no explicit release.
     */
    private static void wakeup(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "SimpleTimer");
        wakeLock.acquire(3000);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static  void createNotificationChannel(NotificationManager manager) {
        NotificationChannel channel = new NotificationChannel("channel_1", "channel_name_1",NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds and posts one notification for a camera event and returns the ID used, so the caller
     * can later cancel or replace it. The ID also serves as the PendingIntent request code, and
     * FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same code.
     */
    public static int showNotification(Context context, ICamera camera, int eventType, int devType, int eventTime, int send_period) {
        wakeup(context);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curTime = sdf.format(date);
        String cameraName = camera.getName();
        String contentText = getEventText(context, eventType, devType);
        String titleText = cameraName;
        int notifyID = getNotifyID(camera.getID());
        int largeIcon = R.mipmap.ic_launcher;
        Intent intentNotification = new Intent(context, StartActivity.class);
        // Seconds since the epoch, truncated to int, so StartActivity can tell when the
        // notification was posted.
        int notify_time = (int)(System.currentTimeMillis() / 1000L);
        // 10 is the start mode for StartActivity; the doorbell branch switches to 11 together with
        // VideoCallActivity.
        int start_mode = 10;
        boolean auto_cancel = true;
        // event types above 32768 are missed calls
        if (eventType > 32768) {
            // Missed calls and ringing doorbells both use the call ID for the device, so a
            // missed-call notification replaces the ringing one for the same device instead of
            // stacking beside it.
            notifyID = getCallNotifyID(camera.getID());
            contentText = context.getString(R.string.missed) + getEventText(context, eventType - 32768, devType);
            intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            largeIcon = R.mipmap.missed_call;
        } else if (eventType == EVCamera.DOORBELL_ALARM) {
            intentNotification.setClass(context, VideoCallActivity.class);
            start_mode = 11;
            notifyID = getCallNotifyID(camera.getID());
            contentText = contentText + "...";
            largeIcon = R.mipmap.call_start;
            // The ringing notification stays until it is replaced or cancelled, rather than
            // vanishing when tapped.
            auto_cancel = false;
        } else {
            intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intentNotification.putExtra("start_mode", start_mode);
        intentNotification.putExtra("device_did", camera.getID());
        intentNotification.putExtra("event_type", eventType);
        intentNotification.putExtra("event_time", eventTime);
        intentNotification.putExtra("send_period", send_period);
        intentNotification.putExtra("notify_time", notify_time);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        remoteViews.setTextViewText(R.id.no_title, titleText);
        remoteViews.setTextViewText(R.id.no_time, "" + curTime);
        remoteViews.setImageViewResource(R.id.no_img, largeIcon);
        remoteViews.setTextViewText(R.id.no_content, contentText);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // From Android O onward a notification needs a channel, so the channel is created and the
        // builder is rebuilt with its id before any field is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager);
            builder = new Notification.Builder(context, "channel_1");
        }

        builder.setSmallIcon(largeIcon);// 必须设置图标
        builder.setContentIntent(pendingIntent);
        builder.setContent(remoteViews);
        // Only events sent less than 300 seconds ago play the default sound; older ones arrive
        // silently.
        if (send_period < 300)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        Notification n = builder.build();
        if (auto_cancel)
            n.flags |= Notification.FLAG_AUTO_CANCEL;
        Log.i("Pub", "notify:" + notifyID + " type:" + eventType);
        notificationManager.notify(notifyID, n);
        return notifyID;
    }

    /**
     * Returns null when the application has no camera list yet; otherwise returns whatever
     * CameraList returns for the did, and onEvent treats null as an unknown device.
     */
    public static ICamera getCamera(Context context, String did) {
        CameraApplication app = (CameraApplication) context
                .getApplicationContext();
        CameraList cameraList = app.getCameraList();
        if (cameraList != null) {
            ICamera camera = cameraList.getCamera(did);
            return camera;
        }
        return null;
    }

    /**
     * Time in milliseconds of the last toast, shared by every camera and updated on the UI thread;
     * showEventToast uses it to limit the ringtone.
     */
    private static long lastToastTime = 0;

    /**
     * Events older than 30 seconds are dropped without any toast. The toast needs the main
     * activity's UI thread, so nothing is shown when getMainActivity returns null.
     */
    private static void showEventToast(Context context, String cameraName, int eventType,
                                       int eventTime, int send_period) {
        if (send_period > 30)
            return;
        String eventText = getEventTypeText(context, eventType);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        date.setTime(eventTime * 1000L);
        String eventTimeText = sdf.format(date);
        // For example, "Front door", a doorbell event and 09:15:02 give "Front door <event text>
        // 09:15:02"; the time uses the event's own timestamp, not the current time.
        String text = String.format("%s %s %s", cameraName, eventText, eventTimeText);

        CameraApplication app = (CameraApplication) context.getApplicationContext();
        Activity activity = app.getMainActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    long ct = System.currentTimeMillis();
                    // The sound plays when the event is fresh (under 30 s) or more than 10 s have
                    // passed since the last toast. Because lastToastTime is updated on every toast,
                    // toasts arriving every 8 s with send_period 30 ring only on the first.
                    if (send_period < 30 || (ct - lastToastTime > 10 * 1000)) {
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone sound = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
                        sound.play();
                    }
                    lastToastTime = ct;
                }
            });
        }
    }

    /**
     * Returns false without starting anything when a call video or a video is already active, so
     * the caller can fall back to a toast. FLAG_ACTIVITY_NEW_TASK is needed because the context
     * may not be an Activity.
     */
    public static boolean OpenLockScreen(Context context, String did, int send_period,
                                         int alarm) {
        CameraApplication app = (CameraApplication) context.getApplicationContext();
        if (app.isCallVideo())
            return false;
        if(app.isVideo())
            return false;
        Intent intent = new Intent();
        intent.setClass(context, VideoCallActivity.class);
        intent.putExtra("device_did", did);
        // play_mode 1 and the event type tell VideoCallActivity to open as an incoming event
        // rather than a user-started view.
        intent.putExtra("play_mode", 1);
        intent.putExtra("event_type", alarm);
        intent.putExtra("send_period", send_period);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
        return true;
    }

    /**
     * The checks run in order: the notification setting, the camera lookup, at least one nonzero
     * subscription state among "DPS", "FCM" and GT binding, and then the EventReceiveTable record.
     * Any failing check ends processing silently apart from a log line.
     */
    public static void onEvent(Context context, String did, int snapIndex, int eventType,
                               int devType, int eventTime, int send_period) {
        if (!Pub.get_event_notification(context))
            return;
        ICamera camera = getCamera(context, did);
        if (camera == null) {
            LogUtil.i("Pub","onEvent,not find camera:" + did);
            return;
        }
        int subDPS = WiPNUtils.getSubState(context, did, "DPS");
        int subFCM = WiPNUtils.getSubState(context, did, "FCM");
        int subGT = GTPushUtils.getBindState(context, did);
        if (subDPS == 0 && subGT == 0 && subFCM == 0) {
            LogUtil.i("Pub","device not sub " + did);
            return;
        }

        // A return of 1 means this did/type/time event has already been recorded, so a repeated
        // delivery produces no second alert.
        int ret = EventReceiveTable.Save(context, did, eventType, eventTime);
        if (ret == 1) {
            LogUtil.i("Pub", "onEvent,have event!");
            return;
        }
        // Only doorbell and device-removal events sent less than 30 seconds ago open the
        // full-screen call view. The same events arriving later take the else branch like any
        // other event.
        if ((eventType == EVCamera.DOORBELL_ALARM || eventType == EVCamera.EVENT_DEVICE_DESTROY) && send_period < 30) {
            LogUtil.i("Pub","OpenLockScreen:" + did + " index:" + snapIndex + " type:" + eventType);
            setCallTime(context, did, eventTime);
            boolean isShow = OpenLockScreen(context, did, send_period,eventType);
            if (!isShow) {
                showEventToast(context, camera.getName(), eventType, eventTime, send_period);
            }
        } else {
            // With P2P running, the user gets a wake-up and an in-app toast; otherwise a system
            // notification is posted with devType 0 and the original send period.
            if (isOnForeground(context)) {
                wakeup(context);
                showEventToast(context, camera.getName(), eventType, eventTime, send_period);
            } else {
                showNotification(context, camera, eventType, 0, eventTime, send_period);
            }
        }
    }

    public static String getSavePath(Context context) {
        // The dot is escaped because split takes a regex; "com.fendavex.easyring" gives the folder
        // "easyring" at the external storage root.
        String[] packages = context.getPackageName().split("\\.");
        // The full package name is the fallback folder name; split always returns at least one
        // element, so the last segment normally replaces it.
        String saveName = context.getPackageName();
        if (packages.length > 0)
            saveName = packages[packages.length - 1];
        String path = Environment.getExternalStorageDirectory() + "/" + saveName;
        File pathFile = new File(path);
        // mkdir creates only this last level, and its result is ignored, so the path is returned
        // even if creation failed.
        if (!pathFile.exists())
            pathFile.mkdir();
        return path;
    }

    /**
     * mkdirs also creates missing parents, so "Snaps" is made even when the root folder could not
     * be.
     */
    public static File snapPathFile(Context context) {
        File file = new File(getSavePath(context), "Snaps");
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    /**
     * Uses single-level mkdir for both "Snaps" and the device folder, which depends on getSavePath
     * having already created the root.
     */
    public static File snapPathFile(Context context, String did) {
        File file = new File(getSavePath(context), "Snaps");
        if (!file.exists())
            file.mkdir();
        File target = new File(file, did);
        if (!target.exists())
            target.mkdir();
        return target;
    }

    public static File recordPathFile(Context context) {
        File file = new File(getSavePath(context), "Records");
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    /**
     * The result is a path under Records/<did>, for example fileName "clip1" gives
     * ".../Records/<did>/clip1.avi"; only the folders are created, not the file.
     */
    public static String recordPathName(Context context, String did, String fileName) {
        File file = new File(getSavePath(context), "Records");
        if (!file.exists())
            file.mkdirs();
        File target = new File(file, did);
        if (!target.exists())
            target.mkdirs();
        return target.getAbsolutePath() + "/" + fileName + ".avi";
    }

    public static String getPhotoPath(Context context) {
        File file = new File(Pub.getSavePath(context), "Photos");
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    public static String getVideoPath(Context context) {
        File file = new File(Pub.getSavePath(context), "Videos");
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Expects a compact timestamp laid out as yyyyMMddHHmmss and turns its first eight characters
     * into yyyy-MM-dd; a string shorter than eight characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String getDateString(String snapTime) {
        String dateString = snapTime.substring(0, 4) + "-" + snapTime.substring(4, 6) + "-" + snapTime.substring(6, 8);
        return dateString;
    }

    /**
     * Takes characters 8 to 13 of the same layout as HH:mm:ss, so the input needs at least 14
     * characters.
     */
    public static String getTimeString(String snapTime) {
        String timeString = snapTime.substring(8, 10) + ":" + snapTime.substring(10, 12) + ":" + snapTime.substring(12, 14);
        return timeString;
    }


    /**
     * Integer division truncates, so 5000000 gives "4MB"; sizes above 1 GiB are shown in G, and
     * sizes up to 1024 in B.
     */
    public static String getSizeString(long size) {
        // For example, 2048 gives "2KB" and 1048577 gives "1MB"; zero and negative sizes fall
        // through to the B branch.
        String text = "";
        if (size > 1024 && size <= 1024 * 1024)
            text = size / 1024 + "KB";
        else if (size > 1024 * 1024 && size <= 1024 * 1024 * 1024)
            text = size / 1024 / 1024 + "MB";
        else if (size > 1024 * 1024 * 1024)
            text = size / 1024 / 1024 / 1024 + "G";
        else
            text = size + "B";
        return text;
    }

    /**
     * A few device models listed by name always report no hardware decoder. Other devices are
     * judged by the system codec list: the first MediaCodec entry whose first attribute starts
     * with "OMX." but not "OMX.google." counts as hardware.
     */
    public static boolean isSupportMediaCodecHardDecoder() {
        String model = Build.MODEL;

        Log.i("pub", "model:" + model);

        if (model.equals("SM-G5309W"))
            return false;
        if (model.equals("Coolpad 8297W"))
            return false;
        if (model.equals("X1 7.0"))
            return false;
        if (model.equals("MI 3W"))
            return false;
        boolean isSupport = false;
        File file = new File("/system/etc/media_codecs.xml");
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (Exception e) {
        }

        // A missing or unreadable file leaves the stream null and the result false; parser errors
        // are swallowed, so the method returns whatever was found before the error.
        if (inputStream != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                // look for a hardware (non-google) OMX codec
                for (int i = parser.getEventType(); (i != XmlPullParser.END_DOCUMENT) && !isSupport; ) {

                    // The loop advances before testing, and it stops at END_DOCUMENT or as soon as
                    // one hardware codec is found.
                    i = parser.next();
                    if ((i == XmlPullParser.START_TAG) && ("MediaCodec".equals(parser.getName()))) {
                        // Reads the attribute by position, assuming the codec name is the first
                        // attribute of the MediaCodec tag.
                        String codecName = parser.getAttributeValue(0);
                        if ((codecName.startsWith("OMX.")) && (!codecName.startsWith("OMX.google.")))
                            isSupport = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return isSupport;
    }

    /**
     * One named device model gets talk volume 8; every other model gets 10.
     */
    public static int getTalkVol() {
        String model = Build.MODEL;
        Log.i("pub", "model:" + model);
        if (model.equals("OPPO R9m"))
            return 8;
        return 10;
    }


    /**
     * True when the phone's current Wi-Fi SSID starts with the prefix held in the WifiSSIDPrefix
     * string resource; a phone joined to any other network gets false.
     */
    public static boolean isDeviceWifiAp(Context context) {
        WifiUtils wifiUtils = new WifiUtils(context);
        String ssid = wifiUtils.getCurrentSSID();
        if (ssid.startsWith(context.getResources().getString(R.string.WifiSSIDPrefix)))
            return true;
        return false;
    }

   /**
    * Process-wide flag kept only in memory; it resets to false whenever the process restarts.
    */
   public static void setDebug(boolean val) {
       isDebug = val;
   }

   public static boolean getDebug() {
        return isDebug;
    }
}
