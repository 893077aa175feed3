/*
 * Bridges Java and the native evnet library. It loads the library once, declares the native entry
 * points, and holds the single camera and the listeners that the static callbacks forward to.
 * OnCommand and OnNotify reach the registered DCamera and progress goes to the download listener,
 * while the other callbacks only log or do nothing. All state is static, so the whole process
 * shares one camera and one sender.
 */
package com.fendavex.evnet;

import android.util.Log;

import com.fendavex.struct.EVCommandDefs;

public class EVNet {

	private static IProgressListener 	downListener;
	private static ICommandListener 	_commandListener;	
	private static IDataListener		_dataListener;
	/**
	 * Shared by the progress and data listeners; whichever setter ran last decides the sender that
	 * progress callbacks receive.
	 */
	private static Object 			_sender;
	private static DCamera 			_camera;
	public static EVCommandDefs.DeviceParams 		DeviceParams;
	static{
		// A load failure is only printed, so later native calls throw UnsatisfiedLinkError.
		try
        {
            System.loadLibrary("evnet");
        }
        catch(UnsatisfiedLinkError ule)
        {
            System.out.println("loadLibrary(evnet)," + ule.getMessage());
        }
		
		// Created once per process and shared by every reference to EVNet.DeviceParams.
		DeviceParams = new EVCommandDefs.DeviceParams();
	}
	
	public static void SetCamera(DCamera camera){
		_camera = camera;
	}
	
	public static void SetDownProgressListener(Object sender, IProgressListener listener) {
		_sender = sender;
		downListener = listener;
		Log.i("EVNet", String.format("set listener:"+downListener));
	}
	
	/**
	 * Passes the stored sender along, and does nothing when no progress listener is set.
	 */
	public static void CallBack_OnProgress(int current, int total){
		if(downListener != null){
			downListener.OnProgress(_sender, current, total);
		}
	}
		
	public static void setDataListener(Object sender, IDataListener listener) {
		_dataListener = listener;
		_sender = sender;
	}
	
	/**
	 * Replies are dropped if no camera has been constructed yet.
	 */
	public static void OnCommand(int command, byte[] data, int len){
		if(_camera != null){
			_camera.OnCommand(command, data, len);
		}
	}
	
	public static void OnData(byte[] data, int len) {
		
	}
	
	public static void OnCustomData(int command, byte[] data, int len){
		
	}
	
	public static void OnDeviceState(int state, int total, int free, int period, int reserved){
		Log.i("EVNet", String.format("OnDeviceState:"+state+" total:"+total+" period:"+period+" free:"+free));
	}
	
	public static void OnNotify(int type, int param) {
		
		if(_camera != null){
			_camera.OnNotify(type, param);
		}
	}
	
	public static native int GetVersion();
	public static native int Initial ();
	public static native int Deinitial ();
	public static native int StartVideo();
	public static native int StopVideo();
	
	public static native int SetRssi(int rssi);
	/**
	 * Callers with no payload pass null and 0.
	 */
	public static native int Command(int command, byte[] data, int len);
	public static native int RequestCustomData(int protocol, byte[] data, int len);
	public static native int StopCumstomData(int channel);
	
	public static native int RequestEvent(String event, String path, int pts);
	
	public static native int DownRecord(String fileName, String downloadPath, String url, int pts, String manager, int dateTime, int duration);
	
	public static native int StopDownRecord();
	
	public interface ICommandListener {
		public void OnCommand(int command, byte[] data, int len);
	}
	
	public interface IDataListener {
		public void OnData(Object sender, byte[] data, int len);
	}
	
	public interface IProgressListener {
		public void OnProgress(Object sender, int current, int total);
	}
}
