// Stands in for the sound-wave Wi-Fi set-up library's encoder (voice.encoder.DataEncoder): frames the AP's BSSID
// suffix and the Wi-Fi password for VoicePlayer as [suffix length, suffix, password length, password, checksum].
package voice.encoder;

public class DataEncoder {
	public static byte[] encodeMacWiFi(byte[] mac, String password) {
		byte[] pwd = password.getBytes();
		byte[] out = new byte[mac.length + pwd.length + 3];
		out[0] = (byte) mac.length;
		System.arraycopy(mac, 0, out, 1, mac.length);
		out[mac.length + 1] = (byte) pwd.length;
		System.arraycopy(pwd, 0, out, mac.length + 2, pwd.length);
		for (int i = 0; i < out.length - 1; i++) out[out.length - 1] += out[i];
		return out;
	}
}
