package com.fendavex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fendavex.dps.DPSService;
import com.fendavex.utils.Pub;

/**
 * Registered by the main screen for ACTION_SCREEN_OFF. With the screen off, events reach the app
 * by push, so when push goes through DPS it makes sure DPSService runs, started as MainActivity
 * starts it.
 */
public class ScreenOffReceiver extends BroadcastReceiver {
	private static ScreenOffReceiver receiver = null;

	public static void register(Context context) {
		if (receiver != null)
			return;
		receiver = new ScreenOffReceiver();
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	public static void unregister(Context context) {
		if (receiver == null)
			return;
		context.getApplicationContext().unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && Pub.is_push_dps(context)) {
			Intent service = new Intent(context, DPSService.class);
			service.putExtra("WriteLog", Pub.getSaveLogFile(context));
			context.startService(service);
		}
	}
}
