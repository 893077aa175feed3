/*
 * Watchdog for DPSService's receive loop, run on each tick of its repeating alarm. If
 * DPS_GetLastAliveTime fails or reports more than 35, it restarts DPSService with a
 * connectivity-change action, which makes the service drop and rebuild its DPS session.
 */
package com.fendavex.dps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.utils.LogUtil;

public class Alarm_Receiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp=context.getSharedPreferences("system", Context.MODE_PRIVATE);
    	// The alarm's own extras are not read; the logging choice comes only from this preference.
    	boolean isWriteLog = sp.getBoolean("save_log", false);
    			
    	Log.i("DPS","isWriteLog:"+isWriteLog);
		if(isWriteLog){
			LogUtil.writeLogToFile(true);	
			LogUtil.setLogFileName(context.getPackageName());
		}
		
		int []within_alive = new int[1];
		int ret = DPS_API.DPS_GetLastAliveTime(within_alive);
		LogUtil.i("DPS", "DPS_GetLastAliveTime, ret:"+ret+" time:"+within_alive[0]);
		if(ret == -1 || within_alive[0] > 35){
			Intent service=new Intent(context,DPSService.class);
			service.putExtra("WriteLog",isWriteLog); 
			service.putExtra("Action", "android.net.conn.CONNECTIVITY_CHANGE");
			// A receiver may not start a background service on API 26 and above, so a foreground
			// start is used there. DPSService.onStartCommand then calls startForeground.
			if(android.os.Build.VERSION.SDK_INT >= 26)
				context.startForegroundService(service);
			else
				context.startService(service);
		}
	
		
	}

}
