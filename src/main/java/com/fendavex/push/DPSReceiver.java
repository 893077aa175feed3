/*
 * Turns push broadcasts into device alarm events: it reads the event fields from the intent extras
 * and, when no event type is given, infers it from a text prefix on the content. The event is
 * forwarded to Pub.onEvent only if the device is subscribed on either push channel and send_period
 * is below the limit.
 */
package com.fendavex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.fendavex.camera.EVCamera;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.gtpush.GTPushUtils;
import com.fendavex.utils.LogUtil;
import com.fendavex.utils.Pub;

public class DPSReceiver extends BroadcastReceiver {
	private static final String OPEN_DOOR = " Open door success ";
	private static final String ILLEGAL_UNLOCK = " Open door failed ";
	private static final String DOORBELL_ALARM = " Bell ";
	private static final String DEVICE_DESTROY = " Tamper ";
	private static final String MOTION_ALARM = " Motion Detection ";
	/**
	 * AlarmStrings and AlarmTypes are parallel arrays, so entry i of one maps to entry i of the
	 * other, and both must keep the same order and length.
	 */
	private static final String[] AlarmStrings = {ILLEGAL_UNLOCK, OPEN_DOOR, DOORBELL_ALARM, DEVICE_DESTROY, MOTION_ALARM};
	private static final Integer[] AlarmTypes = {EVCamera.EV_EVENT_ILLEGAL_UNLOCK, EVCamera.EV_EVENT_OPEN_DOOR,
			EVCamera.DOORBELL_ALARM, EVCamera.EVENT_DEVICE_DESTROY, EVCamera.MOTION_ALARM};
	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getStringExtra("content");
        int index = -1;
        int send_period = intent.getIntExtra("send_period", -1);
        int event_time = intent.getIntExtra("event_time", -1);
        int event_type = intent.getIntExtra("event_type", -1);
        String did = intent.getStringExtra("did");
        int file_id = intent.getIntExtra("file_id", -1);

        // No event type sent: derive it from the alarm text prefix of the content
        if (event_type == -1) {
        	// Each matching prefix sets the type and is cut off the content, so " Bell dev1 x"
        	// gives DOORBELL_ALARM and content "dev1 x".
        	for(int i=0; i<AlarmStrings.length; i++) {
        		if(content.startsWith(AlarmStrings[i])) {
        			event_type = AlarmTypes[i];
        			content = content.substring(AlarmStrings[i].length());
        		}
        	}
        }
        // Still -1 means no prefix matched, so the event is logged and dropped.
        if (event_type == -1) {
        	LogUtil.i("DPS", String.format("onReceive unkown alarm:%s", content));
        	return;
        }
        String[] words = content.split(" ");
        // Without a did extra, the first word of the content is used, "dev1" in the example above.
        if(TextUtils.isEmpty(did)) did = words[0];
        Log.i("DPS", "did:"+did+" content:"+content+" length:"+words.length);
        if (WiPNUtils.getSubState(context, did, "DPS") == 1 || GTPushUtils.getBindState(context, did) == 1) {
        	LogUtil.i("DPS", String.format("onReceive %s index:%d type:%d time:%d file_id:%d send_period:%d", did, index, event_type, event_time, file_id, send_period));
        	// The limit is 6*60*60 = 21600, and the default send_period of -1 passes it.
        	if(send_period<6*60*60) {
        		Pub.onEvent(context, did, -1, event_type, -1, event_time, send_period);
        	}else {
        		LogUtil.i("DPS", "timeout of send_period!");
        	}
        }else {
        	LogUtil.i("DPS", String.format("onReceive unsub %s index:%d type:%d time:%d file_id:%d", did, index, event_type, event_time, file_id));
        }
	}

}
