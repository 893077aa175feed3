package com.fendavex.gtpush;

import android.content.Context;

import com.fendavex.dps.WiPNUtils;

/**
 * GT (Getui) push binding of VST cameras, the counterpart of WiPNUtils' subscriptions. The bind
 * state is kept per DID beside them, under agent "GT": 1 bound, 0 not.
 */
public final class GTPushUtils {
	public static void bindDevices(Context context, String did) {
		WiPNUtils.saveSubState(context, did, "GT", 1);
	}

	public static void unbindDevices(Context context, String did) {
		WiPNUtils.saveSubState(context, did, "GT", 0);
	}

	public static int getBindState(Context context, String did) {
		return WiPNUtils.getSubState(context, did, "GT");
	}
}
