/*
 * Abstract holder of the per-device state that ICamera and IEVFPV subclasses share; it has no
 * connection logic of its own. The constructor stores only the id, server, user and password, so
 * the name and media paths stay null until their setters run. Connection and video state are read
 * back from fields that subclasses set: isConnected and getStatus follow _isConnected, and
 * isStartVideo follows whether _videoListener is null.
 */
package com.fendavex.base;

import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.fpv.IEVFPV;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.struct.EVCommandDefs;

/**
 * State shared by device transports: identity, connection flags, the device's params and
 * storage structs and the listeners of pending requests.
 */
public abstract class EVBaseDevice implements ICamera, IEVFPV {
	protected String _ID;
	protected String _server;
	protected String _user;
	protected String _pwd;
	protected String _name;
	protected String _photoPath;
	protected String _videoPath;

	/**
	 * Set only outside this class; getStatus turns true into STATUS_ON_LINE and false into
	 * STATUS_UNKNOWN, with no third value.
	 */
	protected boolean _isConnected = false;
	protected boolean _isRecording = false;
	protected int _startRecordTime = 0;
	protected int _eventFileID = 0;

	protected EVCommandDefs.DeviceParams DeviceParams = new EVCommandDefs.DeviceParams();
	protected EVCommandDefs.EVStorageState _storageStateStruct = new EVCommandDefs.EVStorageState();

	/**
	 * Its nullness doubles as the video-running flag that isStartVideo reports, so clearing it
	 * ends that report too.
	 */
	protected IVideoDataListener _videoListener;
	protected IDownloadListener downRecordListener;
	protected IRespondListener _commandListener;
	protected IRespondListener _queryEventInfoListener;
	protected IRespondListener _queryEventListener;
	protected IRespondListener _queryEventsListener;
	protected IRespondListener _searchEventsListener;

	public EVBaseDevice(String id, String server, String userName, String password) {
		_ID = id;
		_server = server;
		_user = userName;
		_pwd = password;
	}

	/** True while a video listener is set (StartVideo(listener) until StopVideo). */
	public boolean isStartVideo() {
		return _videoListener != null;
	}

	public boolean isConnected() {
		return _isConnected;
	}

	public String getID() {
		return _ID;
	}

	public String getUser() {
		return _user;
	}

	public String getPwd() {
		return _pwd;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setPhotoPath(String path) {
		_photoPath = path;
	}

	public void setVideoPath(String path) {
		_videoPath = path;
	}

	public void setPwd(String pwd) {
		_pwd = pwd;
	}

	public int getStatus() {
		return _isConnected ? EVCamera.STATUS_ON_LINE : EVCamera.STATUS_UNKNOWN;
	}
}
