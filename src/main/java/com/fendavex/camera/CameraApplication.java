/*
 * Holds process-wide state: onCreate builds one CameraList from stored cameras and registers a
 * DPSReceiver for the MESSAGE action, and screens reach that list through getCameraList. InitP2P
 * and DeinitP2P guard EVCamera.Init and DeInit with one flag, so each native call runs once per
 * cycle. The other fields are plain values set and read through accessors: start mode, event time,
 * event list, main activity and two video flags.
 */
package com.fendavex.camera;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.util.Log;

import com.fendavex.bean.EventDetailBean;
import com.fendavex.push.DPSReceiver;

import java.util.List;

public class CameraApplication extends Application {

    private static final String TAG = "app";
    /**
     * Null until onCreate runs, so getCameraList returns null if it is called before the
     * application is created.
     */
    private CameraList _cameraList = null;
    private int _startMode = 0;
    private int _eventTime = 0;
    private boolean _initP2P = false;
    private boolean isVideo = false;
    private boolean isCallVideo = false;
    private List<EventDetailBean>   _eventList = null;
    private Activity mainActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        _cameraList = new CameraList();
        _cameraList.loadAllCameras(this);
        IntentFilter dynamic_filter = new IntentFilter("com.fendavex.dps.action.MESSAGE");
        DPSReceiver messageReceiver = new DPSReceiver();
        registerReceiver(messageReceiver, dynamic_filter);
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        Log.d(TAG, "onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        // 低内存的时候执行
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // 程序在内存清理的时候执行
        Log.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    public CameraList getCameraList(){
        return _cameraList;
    }

    public int getStartMode() {
        return _startMode;
    }

    public void setStartMode(int _startMode) {
        this._startMode = _startMode;
    }

    /**
     * Returns true only on the call that actually ran EVCamera.Init; later calls return false
     * until DeinitP2P clears the flag.
     */
    public boolean InitP2P(){
        if(!_initP2P){
            EVCamera.Init(this);
            _initP2P = true;
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the flag is clear, so a second DeinitP2P without an InitP2P in between
     * makes no native call.
     */
    public void DeinitP2P(){
        if(_initP2P) {
            EVCamera.DeInit(this);
            _initP2P = false;
        }
    }

    public boolean isInitP2P() {
        return _initP2P;
    }

    public int getEventTime() {
        return _eventTime;
    }

    public void setEventTime(int _eventTime) {
        this._eventTime = _eventTime;
    }

    public void setEventList(List<EventDetailBean> list){
        this._eventList = list;

    }

    public List<EventDetailBean> getEventList() {
        return _eventList;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public boolean isCallVideo() {
        return isCallVideo;
    }

    public void setCallVideo(boolean callVideo) {
        isCallVideo = callVideo;
    }
}
