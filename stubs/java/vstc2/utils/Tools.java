// Stand-in for the vstc2 SDK's helper vstc2.utils.Tools: the phone facts its playback call takes.
package vstc2.utils;

import android.os.Build;

public class Tools {
	public static int getPhoneSDKIntForPlayBack() {
		return Build.VERSION.SDK_INT;
	}

	/** Memory the app may use, in MB. */
	public static int getPhoneMemoryForPlayBack() {
		return (int) (Runtime.getRuntime().maxMemory() >> 20);
	}
}
