/*
 * Declares the operations a device session offers, whichever transport backs it. EVCamera.Create
 * returns it as a VSTCTran or a PPCSTran, and CameraList stores and drives sessions only through
 * this type. The calls include start/stop pairs for the connection, video, audio, talk and
 * playback. Most device queries and settings take an IRespondListener handler as their last
 * argument.
 */
package com.fendavex.camera;

import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.FeedPlanBean;
import com.fendavex.bean.LockBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;

public interface ICamera {

	/**
	 * CameraList calls Start for every camera in its Start, and in ReConnect only for cameras that
	 * are not connected. CloseAll and Stop call Stop on every camera.
	 */
	void Start();
	void Stop();
	/**
	 * 预览
	 */
	void StartVideo();
	/**
	 * 停止预览
	 */
	void StopVideo();
	
	void StartAudio();
	void StopAudio();
	
	void StartTalk();
	void StopTalk();

	void TalkAudioData(byte[] pcm, int nLen, byte[] byEncBuf, int nArraySize);
	
	void StartPlayBack(String strFileName);
	void StopPlayBack();
	
	boolean isStartVideo();
	/**
	 * ReConnect relies on this to skip sessions that already report a connection.
	 */
	boolean isConnected();
	/**
	 * CameraList matches on this value with equals and compareTo, so an implementation that
	 * returns null makes getIndex and getCamera throw NullPointerException.
	 */
	String getID();	
	String getUser();
	String getPwd();
	String getName();
	
	/**
	 * CameraList.Add calls setName and setPwd when a loaded ID is already listed; the user is left
	 * as it was.
	 */
	void setName(String strName);
	void setPhotoPath(String path);
	void setVideoPath(String path);
	void setPwd(String strPwd);
	void setStatus(int nStatus);
	int getStatus();
	
	void putTag(String key, Object value);
	Object getTag(String key);
	/**
	 * 等待接听门铃
	 */
	void bellAnswer();
	/**
	 * 挂断门铃
	 */
	void bellHangup();
	
	/**
	 * @param flag 0:反转 1:180度翻转
	 */
	void setRotate(int flag, IRespondListener handler);
	/**
	 * 默认不显示 0 不显示 1 显示
	 * @param flag
	 * @param handler
	 */
	void setShowOSD(int flag,IRespondListener handler);
		
	/**
	 * @param nLanguage 0中文 其它 英文
	 */
	void setLanguage(int nLanguage, IRespondListener handler);
	void snapShot(IRespondListener handler);
	void startRecord(IRespondListener handler);
	void stopRecord(IRespondListener handler);
	void PTZControl(int nCommand, IRespondListener handler);
	void modifyPassword(String strUser, String strOldPwd, String strNewPwd, IRespondListener handler);
	void setTime();
	void setBrightness(int brightness, IRespondListener handler);
	void setContrast(int contrast, IRespondListener handler);
	void setVideoQuality(int quality);
	
	void reboot();
	void startPair(IRespondListener handler);
	void writeFeedSoundData(int offset, int totalLen, int currentLen, byte[] data, IRespondListener handler);
	/**
	 * @param flag 0:关闭 1:开启
	 */
	void setSensor(int flag, IRespondListener handler);
	/**
	 * @param status 1:关灯 0:开灯
	 */
	void setLightValue(int status, int value, IRespondListener handler);
	void setFeedParam(int count, IRespondListener handler);
	void setWiFiName(String name, IRespondListener handler);
	void queryEventList(int page, int pageSize, IRespondListener handler);
	/**
	 * 查询告警记录
	 * @param photoDir 存放图片的目录
	 * @param eventIndex 告警记录的序号
	 * @param handler
	 */
	void queryEvent(String photoDir, int eventIndex, IRespondListener handler);
	//停止查询
	void stopQueryRecord(IDownloadListener handler);
	//查询
	void queryRecord(String videoDir, int recordIndex, int offset, IDownloadListener handler);
	//设置时间参数
	void setTimeParam(DateBean bean, IRespondListener handler);
	//查询设备信息
	void queryDeviceInfo(IRespondListener handler);
	//查询灯光的值
	void queryLightValue(IRespondListener handler);
	//查询参数
	void queryParams(IRespondListener handler);
	//查询时间参数
	void queryTimeParam(IRespondListener handler);
	//设置录像参数
	void setRecordParam(SdcardBean param,IRespondListener handler);
	//查询录像参数
	void queryRecordParam(IRespondListener handler);
	//查询定时喂食计划
	void queryFeedPlan(IRespondListener handler);
	//设置定时喂食计划
	void setFeedPlan(FeedPlanBean param,IRespondListener handler);
	//查询告警参数
	void queryAlarmParam(IRespondListener handler);
	//设置告警参数
	void setAlarmParam(AlarmParamBean param, IRespondListener handler);
	//查询喂食参数
	void queryFeedParam(IRespondListener handler);
	//查询Wi-Fi参数
	void queryWiFiParam(IRespondListener handler);

	void querystorageState(IRespondListener handler);
	void formatTF(IRespondListener handler);

	void queryWifiResult(IRespondListener handler);
	void scanWiFi(IRespondListener handler);
	//设置Wi-Fi参数
	void setWiFiParam(WifiBean wifiBean,IRespondListener handler);
	//设置LCD文本
	void setLCDText(String text,IRespondListener handler);
	//查询LCD文本
	void queryLCDText(IRespondListener handler);
	//查询锁参数
	void queryLockParam(IRespondListener handler);
	//设置锁参数
	void setLockParam(LockBean bean, IRespondListener handler);
	//开锁
	void openLock(String byPassword,IRespondListener handler);
	//设置设备名称
	void putDeviceName(String strNewName, IRespondListener handler);
	//校验事件列表
	void queryEventInfo( IRespondListener handler );
	//检查更新
	void upgradeCheck( IRespondListener handler );
	//升级设备
	void upgradeDevice( IRespondListener handler );
	/** 查询设备状态*/
	void queryDeviceStatus(IRespondListener handler);
	
	
}
