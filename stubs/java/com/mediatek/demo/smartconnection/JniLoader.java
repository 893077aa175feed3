// Stands in for MediaTek's Smart Connection JNI wrapper (com.mediatek.demo.smartconnection.JniLoader and its native
// library): it keeps the Wi-Fi key, target and send options it is given; the app starts no sending, so none is done.
package com.mediatek.demo.smartconnection;

public class JniLoader {
	private String key, target;
	private int sendV1, sendV4, sendV5;
	private float oldInterval, newInterval;

	public static boolean LoadLib() {
		return true;
	}

	public int GetProtoVersion() {
		return 5;
	}

	public int GetLibVersion() {
		return 1;
	}

	public int InitSmartConnection(String key, String target, int sendV1, int sendV4, int sendV5) {
		this.key = key;
		this.target = target;
		this.sendV1 = sendV1;
		this.sendV4 = sendV4;
		this.sendV5 = sendV5;
		return 0;
	}

	public int SetSendInterval(float oldInterval, float newInterval) {
		this.oldInterval = oldInterval;
		this.newInterval = newInterval;
		return 0;
	}
}
