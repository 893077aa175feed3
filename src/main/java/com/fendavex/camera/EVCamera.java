/*
 * Static front for two device transports, PPCSTran and VSTCTran: it initializes, frees, validates
 * IDs for and searches on both, and Create picks one of them per device ID. The listener setters
 * hand one handler to the bridge service of each transport, so callbacks from both kinds of device
 * reach the same object. The AVI and frame methods forward straight to NativeCaller.
 * CameraApplication calls Init and DeInit through its P2P flag.
 */
package com.fendavex.camera;

import android.content.Context;

import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.ppcs.BridgeService;
import com.fendavex.ppcs.PPCSTran;
import com.fendavex.vstc.VSTCTran;

import object.p2pipcam.nativecaller.NativeCaller;

public class EVCamera {

	/**
	 * Selects which transport IsValidID and StartSearch consult; DEVICE_TYPE_ALL means both.
	 */
	public final static int DEVICE_TYPE_ALL = 0;
	public final static int DEVICE_TYPE_PPCS = 1;
	public final static int DEVICE_TYPE_VSTA = 2;

	public static final int STATUS_UNKNOWN 			= -1;
	public static final int STATUS_CONNECTING 		= 0;
	public static final int STATUS_INITIALING		= 1;
	public static final int STATUS_ON_LINE			= 2;
	public static final int STATUS_CONNECT_FAILED   = 3;
	public static final int STATUS_DISCONNECT       = 4;
	public static final int STATUS_INVALID_ID       = 5;
	public static final int STATUS_DEVICE_NOT_ON_LINE = 6;
	public static final int STATUS_CONNECT_TIMEOUT    = 7;
	public static final int STATUS_INVALID_PWD        = 8;
	public static final int STATUS_INVALID_USER       = 9;

	/* 命令类型 */
	public static final int CMD_PTZ_UP								= 0;		/* 上 */
	public static final int CMD_PTZ_UP_STOP 						= 1;		/* 上停止*/
	public static final int CMD_PTZ_DOWN 							= 2;		/* 下 */
	public static final int CMD_PTZ_DOWN_STOP						= 3;		/* 下停止*/
	public static final int CMD_PTZ_LEFT 							= 4;		/* 左 */
	public static final int CMD_PTZ_LEFT_STOP 						= 5;		/* 左停止*/
	public static final int CMD_PTZ_RIGHT							= 6;		/* 右 */
	public static final int CMD_PTZ_RIGHT_STOP 						= 7;		/* 右停止*/
	public static final int CMD_PTZ_CENTER 							= 25;		/* 回中*/
	public static final int CMD_PTZ_UP_DOWN 						= 26;		/* 上下往复*/
	public static final int CMD_PTZ_UP_DOWN_STOP 					= 27;		/* 上下停止*/
	public static final int CMD_PTZ_LEFT_RIGHT 						= 28;		/* 左右往复*/
	public static final int CMD_PTZ_LEFT_RIGHT_STOP 				= 29;		/* 左右停止*/	
	/**
	 * These mirror codes reuse the values 0 to 3 of the movement commands above, so a number alone
	 * does not tell which of the two sets it belongs to.
	 */
	public static final int CMD_PTZ_VERTICAL_MIRROR               	= 1; 		/* 垂直镜像*/
	public static final int CMD_PTZ_HORIZONAL_MIRROR       			= 2;   		/* 水平镜像*/
	public static final int CMD_PTZ_VERHOR_MIRROR         			= 3;     	/* 垂直水平镜像*/	
	public static final int CMD_PTZ_ORIGINAL              			= 0;   		/*原始*/
	
	/**
	 * Event codes share one int space: record and snapshot events sit at 0x0200 to 0x0204, lock
	 * and feeding events at 0x0101 to 0x0112, and the alarm, call and destroy codes below 0x0100.
	 */
	public static final int EVENT_MANUAL_RECORD = 0x0200;
	public static final int EVENT_BEGIN_RECORD  = 0x0201;
	public static final int EVENT_END_RECORD    = 0x0202;
	public static final int EVENT_MANUAL_SNAP   = 0x0203;
	/** 播放音乐结束回调*/
	public static final int EVENT_PLAY_MUSIC_FINISH = 0x0204;
	public static final int EV_EVENT_OPEN_DOOR = 0x0101; /** 开锁事件 */

	public static final int EV_EVENT_BEGIN_MESSAGE = 0x0102; /** 报警事件开始*/
	public static final int EV_EVENT_ILLEGAL_UNLOCK = 0x0103; /** 非法开锁*/

	public static final int EV_EVENT_MANUAL_FEED = 0x0110;   /** 手动喂食 */
	public static final int EV_EVENT_PLAN_FEED = 0x0111;     /** 定时喂食 */
	public static final int EV_EVENT_FEED_FAULT= 0x0112;     /** 喂食疑似故障 */

	public static final int EV_EVENT_VOICEALARM    = 0x0012;   /** 留言*/
	public static final int EV_EVENT_POWERALARM    = 0x0013;   /** 低电量*/
	public static final int EV_EVENT_HOVERALARM		=0x0007;
	public static final int EV_EVENT_HUMALARM		=0x0020;
	public static final int EV_EVENT_TEMPALARM		=0x0021;
	public static final int EV_EVENT_BODYTEMPALARM  =0x0027;   /**  体温太热*/
	public static final int EV_EVENT_LOWVOL  	    =0x002a;   /**  电量过低 */


	public static final int EVENT_CALL          = 0x0030;
	public static final int EVENT_DEVICE_DESTROY= 0x0028;

	public static final int GPIO_ALARM = 2;
	public static final int MOTION_ALARM = 1;
	public static final int DOORBELL_ALARM = 34;

	/**
	 * Public, static and not assigned here, so each stays null until other code sets it.
	 */
	public static String videoPath;
	public static String photoPath;
	/**
	 * Initializes PPCSTran first, then VSTCTran; DeInit frees them in the same order.
	 */
	public static void Init(Context context){
		PPCSTran.Init(context);
		VSTCTran.Init(context);
	}

	/**
	 * Reports PPCSTran's state alone; VSTCTran's state is not consulted.
	 */
	public static boolean IsInit(){
		return PPCSTran.isInit();
	}

	public static void DeInit(Context context){
		PPCSTran.Free(context);
		VSTCTran.Free(context);
	}

	public static boolean IsValidID(String strID){
		// Both checks always run because |= does not short-circuit. The ID counts as valid if
		// either transport accepts it.
		boolean b = PPCSTran.IsValidID(strID);
		b |= VSTCTran.IsValidID(strID);
		return b;
	}

	public static boolean IsValidID(String strID, int nDeviceType){
		// Unlike the one-argument overload, DEVICE_TYPE_ALL accepts any ID without checking either
		// transport. An unknown type rejects every ID.
		if(nDeviceType == DEVICE_TYPE_ALL){
			return true;
		}
		else if(nDeviceType == DEVICE_TYPE_PPCS){
			return PPCSTran.IsValidID(strID);
		}
		else if(nDeviceType == DEVICE_TYPE_VSTA){
			return VSTCTran.IsValidID(strID);
		}
		return false;
	}

	/**
	 * An unknown type starts nothing. With DEVICE_TYPE_ALL both searches share one listener and
	 * port, so results from both arrive there.
	 */
	public static void StartSearch(String strKey, IRespondListener listener, int nPort, int nDeviceType){
		if(nDeviceType == DEVICE_TYPE_PPCS){
			PPCSTran.StartSearch(strKey, listener, nPort);
		}
		if(nDeviceType == DEVICE_TYPE_VSTA){
			VSTCTran.StartSearch(strKey, listener, nPort);
		}
		if(nDeviceType == DEVICE_TYPE_ALL){
			PPCSTran.StartSearch(strKey, listener, nPort);
			VSTCTran.StartSearch(strKey, listener, nPort);
		}
	}

	/**
	 * Stops both searches, whichever type was started.
	 */
	public static void StopSearch(){
		PPCSTran.StopSearch();
		VSTCTran.StopSearch();
	}

	public static ICamera Create(String strName, String strDID, String strUser, String strPwd){
		// Chooses by a case-insensitive prefix: "VSTA1234" or "vsta1234" gives a VSTCTran, and
		// "ABCD1234" gives a PPCSTran. A null strDID throws NullPointerException from toLowerCase.
		if(strDID.toLowerCase().startsWith("vsta")){
			return new VSTCTran(strName, strDID, strUser, strPwd);
		}
		else{
			return new PPCSTran(strName, strDID, strUser, strPwd);
		}
	}

	/**
	 * Status, video, audio, alarm and playback listeners go to both bridges, and the bell answer
	 * listener only to PPCSTran.
	 */
	public static void setStatusListener(IRespondListener handler){
		BridgeService.setStatusListener(handler);
		com.fendavex.vstc.BridgeService.setStatusListener(handler);
	}

	public static void setVideoListener(IVideoDataListener handler){
		BridgeService.setVideoDataListener(handler);
		com.fendavex.vstc.BridgeService.setVideoDataListener(handler);
	}

	public static void setAudioListener(IDataListener handler){
		BridgeService.setAudioListener(handler);
		com.fendavex.vstc.BridgeService.setAudioListener(handler);
	}

	public static void setAlarmListener(IRespondListener handler){
		BridgeService.setAlarmListener(handler);
		com.fendavex.vstc.BridgeService.setAlarmListener(handler);
	}

	public static void setPlayBackVideoListener(IVideoDataListener handler){
		BridgeService.setPlayBackVideoDataListener(handler);
		com.fendavex.vstc.BridgeService.setPlayBackVideoDataListener(handler);
	}

	public static void setBellAnswerListener(IRespondListener handler){
		PPCSTran.setBellAnswerListener(handler);
	}

	/**
	 * Returns NativeCaller's int unchanged, as do the write, close and frame conversion methods
	 * below.
	 */
	public static int OpenAvi(String filePath, String strDID, int nVideoWidth, int nVideoHeight, int nVideoRate){
		return NativeCaller.OpenWriteAvi(filePath, nVideoWidth, nVideoHeight, nVideoRate);
	}

	public static int CloseAvi(){
		return NativeCaller.CloseWriteAvi();
	}

	public static int WriteData(byte[] byFrameData, int nDataID, int nByteLength) {
		return NativeCaller.WriteAviData(byFrameData, nDataID, nByteLength);
	}

	public static int YUV4202RGB565(byte[] yuv, byte[] rgb565, int nVideoWidth, int nVideoHeight){
		return NativeCaller.YUV4202RGB565(yuv, rgb565, nVideoWidth, nVideoHeight);
	}

	public static int DecodeH264Frame(byte[] byIn,int nLen,byte[] byOut,int nBufferlen,int[] iPicSize){
		return NativeCaller.DecodeH264Frame(byIn, nLen, byOut, nBufferlen, iPicSize);
	}
	
	/**
	 * Case-sensitive, unlike Create: "VSTA1234" counts as VST here but "vsta1234" does not.
	 * "VSTB1234" counts as VST here, while Create makes it a PPCSTran. A null did throws
	 * NullPointerException.
	 */
	public static boolean isVST( String did ){
		
		if( did.startsWith("VST") ){
			
			return true;
		}
		return false;
	}
}
