/*
 * Keeps one background thread blocked in DPS_RecvNotify and turns each received JSON message into
 * a broadcast carrying its content and decoded custom fields. onCreate starts that thread and a
 * 30-second repeating alarm, whose receiver restarts the service when the loop looks stalled. A
 * restart with the connectivity-change action deinitializes the library and clears dps_init, so
 * the thread's next pass re-initializes and requests a fresh token. The thread reads dps_init
 * inside a block synchronized on the service, and onDestroy ends the loop by clearing RUN_THREAD.
 */
package com.fendavex.dps;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.easyring.R;
import com.fendavex.utils.LogUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DPSService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	//change to your DPS Server and key
	private static final String DPS_Server_4 = "203.0.113.4";
	private static final String DPS_Server_1 = "203.0.113.1";
	
	/**
	 * Keys pair with the server constants by suffix. DPS_Init uses the _4 pair for packages ending
	 * in ".wobell" and the _1 pair for all others.
	 */
	private static final String DPS_AES128Key_1="YOUR_AES128_KEY_1";
	private static final String DPS_AES128Key_4="YOUR_AES128_KEY_4";
		
	private final String TAG="DPS";
	Thread readthread,alive_thread,reinit_thread;
	private boolean isWriteLog=false;
	private Handler handler=new Handler();
	private int send_ALive_count=0;
	/**
	 * When true, the receive loop waits 2 s after error -1 instead of calling DPS_Init itself.
	 * runnable_reInit sets it back to false once its retries end.
	 */
	private boolean isReinit=false;
	/**
	 * Set by the receive thread once DPS_Init returns 0 or -2. onStartCommand clears it on a
	 * connectivity change, which forces a new init and token on the next loop pass.
	 */
	private boolean  dps_init=false;
	private static final String CONNECT_ACTION="android.net.conn.CONNECTIVITY_CHANGE";
	
	/**
	 * Returns -1 without touching the library if the chosen server or key is empty. Otherwise it
	 * returns DPS_Initialize's code for port 32750. Callers count 0 and -2 as success; the version
	 * query only feeds the log.
	 */
	public int DPS_Init(){
		String serverIP;
		String aes128Key;

		if(this.getPackageName().endsWith(".wobell")) {
			serverIP=DPS_Server_4;
			aes128Key=DPS_AES128Key_4;									
		}else{
			serverIP=DPS_Server_1;
			aes128Key=DPS_AES128Key_1;	
		}
		
		if(TextUtils.isEmpty(aes128Key))
			return -1;
		
		if(TextUtils.isEmpty(serverIP))
			return -1;

		LogUtil.i(TAG, "DPS_Initialize....server:"+serverIP);
		int iRet = DPS_API.DPS_Initialize(serverIP, 32750, aes128Key, 0);
		LogUtil.i(TAG, "DPS_Initialize:"+iRet+" server:"+serverIP);
		
		int[] i = new int[1];
		int iVer = DPS_API.DPS_GetAPIVersion(i);
		LogUtil.i(TAG, "DPS_Version:"+iVer+" i:"+i[0]);
		
		return iRet;
	}
	
	
	
	//Start Alarm to check DPS_RecvNotify has exit
    public void SetAlarm(){

         // Cancelling first keeps a single repeating alarm. stopAlarm builds a PendingIntent with
         // the same request code and component, and extras are ignored when PendingIntents are
         // matched.
         stopAlarm(); 
         
         AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
         long firstime = SystemClock.elapsedRealtime();
         
         Intent i = new Intent(this, Alarm_Receiver.class);
         i.putExtra("msg","send_alive");
         i.putExtra("isWriteLog",this.isWriteLog); 
         // The alarm fires at once and then every 30 000 ms of elapsed time, waking the device.
         // With the 35 threshold in Alarm_Receiver, one missed alive period triggers a restart.
         alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 30/*alarm 30s*/*1000, PendingIntent.getBroadcast(this, 0, i, 0)); 
         LogUtil.i(TAG,"DPSService SetAlarm");
    }
    
    
    public void stopAlarm()
    {
        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, Alarm_Receiver.class);
   	    alarm.cancel(PendingIntent.getBroadcast(this, 0, i, 0));
    }
    
	/**
	 * Checked by both runnables before each retry. onDestroy clears it so they stop looping.
	 */
	Boolean RUN_THREAD=false;
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		LogUtil.v(TAG,"DPSService onCreate");
		super.onCreate();
			
		LogUtil.setLogFileName(this.getPackageName());
		
		
		//Start Thread DPS_RecvNotify
		RUN_THREAD=true;
		readthread=new Thread(runnable_Recv);
		readthread.start();
        // Reset so the first onStartCommand of this instance promotes it to the foreground.
        haveForeground=false;
           
		
	    //Start Alarm
	    SetAlarm();
	}

	
	Boolean haveForeground=false;
	
	/**
	 * On API 26 and above the channel must exist before a notification that names it can be shown.
	 * Tapping the notification opens the app's launch activity.
	 */
	private void startForeground() {
		if(android.os.Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("com.object.easyview", "Channel One", NotificationManager.IMPORTANCE_HIGH);
			 // Configure the notification channel.
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.setShowBadge(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			
		}
			
		PackageManager pm=this.getApplication().getPackageManager();
        ApplicationInfo appInfo = this.getApplication().getApplicationInfo();
        Intent startIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
        
        Notification.Builder builder = new Notification.Builder(this)
            .setTicker("Nature")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(appInfo.loadLabel(pm).toString())  //设置通知显示的标题
            .setContentIntent(pendingIntent);
        if(android.os.Build.VERSION.SDK_INT >= 26)
            builder.setChannelId("com.object.easyview");
        Notification notification = builder.getNotification();
        // Keeps the user from clearing the ongoing notification while the service runs.
        notification.flags|=Notification.FLAG_NO_CLEAR;
        // An ID above those of the event (DID number), call (1000000+) and missed-call (2000000+) notices
        startForeground(3000000,notification);	//Make the Service enter to Foreground status and make it sticky.
	}
	

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.i(TAG,"onStartCommand intent:"+intent);
		
		// The system passes a null intent when it recreates a sticky service. In that case the
		// logging flag and session state keep their current values.
		if(intent != null) {
			isWriteLog=intent.getBooleanExtra("WriteLog",false);
	        LogUtil.writeLogToFile(isWriteLog);
	        
	        String action = intent.getStringExtra("Action");
	        LogUtil.i(TAG,"action:"+action);
	        if(CONNECT_ACTION.equals(action)) {
		        if(dps_init){
		        	// Only a session that finished initializing is torn down. Clearing the flag
		        	// makes the receive thread call DPS_Init and fetch a new token on its next
		        	// pass.
		        	LogUtil.i(TAG,"DPS_ReInitialize:"+ DPS_API.DPS_DeInitialize());
		        	dps_init=false;	//让它重新初始化	
		        }
	        }
		}
        
		LogUtil.setLogFileName(this.getPackageName());
		// A service started with startForegroundService must call startForeground promptly. The
		// flag limits that call to the first command, since later commands from the alarm arrive
		// while the service is already in the foreground.
		if(haveForeground==false) {
        	haveForeground=true;
            startForeground();
        }
		
		// The system recreates the service after it is killed, which produces the null-intent case
		// above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LogUtil.i(TAG,"DPSService onDestroy");
		// The flag is cleared before the interrupt. An interrupted sleep then escapes run()
		// through the outer catch, and any other wake-up fails the loop test.
		RUN_THREAD= false;
		readthread.interrupt();
		readthread=null;
		stopAlarm();
		LogUtil.i(TAG,"DPS_DeInitialize:"+DPS_API.DPS_DeInitialize());
		WiPNUtils.Deinit();
		haveForeground=false;
		super.onDestroy();
	}
	
	
	//	Start DPS_RecvNotify
	String DPS_token="";
	
	/**
	 * Each loop pass first makes sure the library is initialized, then blocks for one message. The
	 * token in DPS_token is fetched after each init in this loop and again after error -11.
	 */
	Runnable runnable_Recv=new Runnable() {
		
		@Override
		public void run() {
			try {
		
		
			
			int i=0;
			
			// Every message must fit this 1408-byte buffer.
			byte[] bufMsg = new byte[1408];
			int[] pMsgSize = new int[1];
				
			//申请Token, request token
			WiPNUtils.Init();
			while (RUN_THREAD){
				
                // Initialization retries once a second until DPS_Init returns 0 or -2. The token
                // is requested only after a successful init.
                synchronized(DPSService.this) {
			        if(dps_init==false) {
				        i=DPS_Init();
				        if(i==0 || i==-2)
				        {
				        	dps_init=true;
				        }else{
				        	Thread.sleep(1000);
				        	continue;
				        }	        	
						
				        DPS_token = WiPNUtils.getToken(DPSService.this,true);
			        }
		        }
		        
		        
				// The buffer is zeroed and pMsgSize is reset to full capacity on every pass. The
				// call overwrites the size with the received length, which the copy below relies
				// on.
				for(i=0;i<bufMsg.length;i++){
					bufMsg[i]=0x0;
				}
				
				pMsgSize[0] = bufMsg.length;
				LogUtil.i(TAG,"Start DPS_RecvNotify:"+DPS_token);
				i=DPS_API.DPS_RecvNotify(DPS_token, bufMsg, pMsgSize, 295*1000);
				
				// Each error falls through to a 1 s sleep before the next receive.
				if(i<0){
					LogUtil.i(TAG,"DPS DPS_RecvNotify Error:"+i);
					
					// Error -1 re-initializes directly unless runnable_reInit is marked as
					// running.
					if(-1==i)
					{
						if(isReinit){
							Thread.sleep(2000);
						}else 
						{
							DPS_Init();
						}
					}
		        	if(-11==i) {
						DPS_token = WiPNUtils.getToken(DPSService.this,true);
		        	
		        	}
					// For these codes the session is torn down and rebuilt right away. The re-init
					// result is not checked and dps_init stays true, so the next pass goes
					// straight to DPS_RecvNotify.
					if(-8==i || -4==i|| -5==i|| -6==i|| -7==i)
					{
						LogUtil.i(TAG,"DPS DPS_RecvNotify Error:"+i);	
						DPS_API.DPS_DeInitialize();
						if(RUN_THREAD)
							i=DPS_Init();
					}
					Thread.sleep(1000);
		        	continue;
				}				
				
				// Only the received length is decoded, using the platform default charset.
				String jsonContent = new String(Arrays.copyOf(bufMsg, pMsgSize[0]));
				
				
				// A NumberFormatException from a bad custom field lands here. The message is then
				// dropped without a broadcast, but the loop keeps running.
				try {
					dealRecvNotify(jsonContent);
				}catch(Exception e) {
					LogUtil.i(TAG,"dealRecvNotify Exception:"+e.getMessage());
					e.printStackTrace();
				}
				
					
			}							
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Input that is not JSON, or that lacks "content", is logged and dropped. Otherwise custom
		// fields are added first, then content, and the intent is broadcast.
		private void dealRecvNotify(String message) throws JSONException {
		     
			LogUtil.i(TAG,"DPS_RecvNotify:"+message);
			
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(message);
			}catch(JSONException e) {
				LogUtil.i(TAG,"error JSONObject:"+message);
				e.printStackTrace();
			}
			
			if(customJson == null) {
				LogUtil.i(TAG,"customJson is null");
				return;
			}
				
			if(customJson.isNull("content")==true ) {
				LogUtil.i(TAG,"customJson no content");
				return;	
			}
			
			Intent intent = new Intent("com.fendavex.dps.action.MESSAGE");
            dealCustomContent(customJson,intent);
            		
			String strContent = customJson.getString("content");
			Log.i(TAG,"DPS_RecvNotify ,content:"+strContent);
			
			intent.putExtra("content",strContent);
			
            // Above API 26 the intent targets the app's DPSReceiver explicitly, since manifest
            // receivers no longer get most implicit broadcasts. API 26 itself stays in the
            // implicit branch.
            if(Build.VERSION.SDK_INT > 26)
            	intent.setComponent(new ComponentName(DPSService.this.getPackageName(),"com.fendavex.push.DPSReceiver") );
                
			sendBroadcast(intent);
		}
		
		// Works on custom_content, or on its "payload" string when custom_content is itself JSON.
		// The text is Base64-decoded and then read as comma-separated key:value pairs. For
		// example, decoded "Type:3,FileID:12" adds event_type 3 and file_id 12.
		private void dealCustomContent(JSONObject customJson,Intent intent) {
			if(customJson.isNull("custom_content")==true)
				return;
			
			String custom_content=null;
			try {
				custom_content = customJson.getString("custom_content");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
            Log.i(TAG,"DPS_RecvNotify ,custom_content:"+custom_content);
			if(custom_content == null)
				return;
					
			
			JSONObject jsonCustom=null;
			String payload =null;
			try {
				 // If custom_content is not JSON, the exception is caught and the raw string is
				 // decoded instead.
				 jsonCustom= new JSONObject(custom_content);
				 if(jsonCustom.isNull("payload")==false) {
					 payload = jsonCustom.getString("payload");
				 }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(payload!=null)	//用新的
				custom_content=payload;
			
			if(TextUtils.isEmpty(custom_content)==false) {
				byte[] pin = custom_content.getBytes();
				byte[] pout = Base64.decode(pin,android.util.Base64.DEFAULT);
				String strValue = new String(pout);

                Log.i(TAG,"DPS_RecvNotify ,payload_content:"+strValue);

				String[] items = strValue.split(",");

				for(String s: items){
					// Only items with exactly one colon are used, so any value containing ':' is
					// skipped.
					String[] kv = s.split(":");
					if(kv.length != 2)
						continue;
					
					String key = kv[0];
					String value = kv[1];
					if(key.equals("UTCT")){
						
						int time = Integer.parseInt(value);

						// Start from wall-clock delay: current epoch seconds minus the server
						// timestamp.
						int period=(int) (System.currentTimeMillis()/1000 - time);

						long last_server_time = WiPNUtils.getServerTime(DPSService.this);
						long last_local_time = WiPNUtils.getLocalTime(DPSService.this);
						long nowLocalTime = SystemClock.elapsedRealtime()/1000;
						// With a stored pair the delay becomes local elapsed time minus server
						// elapsed time. For example, server 1000 and local 500 stored, now 560 and
						// time 1050, give 60 − 50 = 10. A reboot resets elapsedRealtime, making
						// now smaller than the stored local time, so the code falls back to the
						// wall-clock value.
						if(last_server_time != 0 && nowLocalTime >= last_local_time){
							long local_time_period = nowLocalTime -  last_local_time;
							long server_time_period = time -  last_server_time;

							period=(int) (local_time_period-server_time_period);

							LogUtil.i(TAG,String.format("local:%d(%d->%d) server:%d(%d->%d) period:%d",
									local_time_period,last_local_time,nowLocalTime,
									server_time_period,last_server_time,(long)time,period));

						}
						// A negative delay from clock skew is reported as 0.
						if(period <0)
							period=0;

						intent.putExtra("send_period",period);
					}//if(key.equals("UTCT")){ end
					else if(key.equals("Time")){
						int time = Integer.parseInt(value);

						intent.putExtra("event_time",time);


					}
					else if(key.equals("FileID")){
						int fileid = Integer.parseInt(value);
						intent.putExtra("file_id",fileid);
					}
					else if(key.equals("Type")){
						int type = Integer.parseInt(value);
						intent.putExtra("event_type",type);
					}
					else if(key.equals("DID")){
						intent.putExtra("did",value);
					}

				}


			}


		}
	};
	

	
    /**
     * Deinitializes, then returns at once if the service is stopping. Otherwise it waits 1 s and
     * retries DPS_Init every second until it returns 0 or -2 or the service stops.
     */
    Runnable runnable_reInit = new Runnable() {
		
		@Override
		public void run() {
			
			
			LogUtil.i(TAG,"DPS_DeInitialize....");
			LogUtil.i(TAG,"DPS_DeInitialize:"+DPS_API.DPS_DeInitialize());
			
			if(RUN_THREAD == false)
				return ;
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			while (RUN_THREAD){
				int iRet=DPS_Init();
				if(iRet==0 || iRet==-2)
					break;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Cleared on both exits of the loop, so the receive thread's -1 path can resume
			// calling DPS_Init.
			isReinit=false;
			
		}
	};

}
