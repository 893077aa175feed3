/*
 * Polls the EVIPCam search repeatedly, pausing one second after each miss. It either takes the
 * first device reported or checks whether a device with a given DevID is present. Both give up
 * after retry-1 attempts or when interrupted, returning null or false.
 */
package com.fendavex.common;

import java.util.ArrayList;

public class CamUtils {
	
	public static EV_NetInfo SearchOneInfo(int retry)
	{
		int retryTime=0;
		// With retry 3 the body runs twice; retry 1 or less returns at once without searching.
		while((++retryTime)<retry)
		{
			ArrayList<EV_NetInfo> EV_NetInfoList = EVIPCam.Search(1000);
			if(EV_NetInfoList!=null){
				if(EV_NetInfoList.size()>0){
					return EV_NetInfoList.get(0);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();	// keep the interrupt and stop searching
				break;
			}
		}
		return null;
	}
	
	public static boolean findInfo(EV_NetInfo ev_NetInfo,int retry)
	{
		int retryTime=0;
		while((++retryTime)<retry)
		{
			ArrayList<EV_NetInfo> EV_NetInfoList = EVIPCam.Search(1000);
			if(EV_NetInfoList!=null){
				for(EV_NetInfo tmpNetInfo : EV_NetInfoList)
				{
					if(tmpNetInfo.DevID.equals(ev_NetInfo.DevID))
					{
						return true;
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();	// keep the interrupt and stop searching
				break;
			}
		}
		return false;
	}

}
