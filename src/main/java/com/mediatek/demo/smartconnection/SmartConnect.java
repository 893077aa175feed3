/*
 * Lets the user send the current Wi-Fi password as sound from a dialog. The constructor loads the
 * native library through JniLoader and logs its versions. start() first runs getWifi(), which
 * reads the connected SSID and picks a short hex BSSID suffix into sendMac. It then shows the
 * dialog with the SSID filled in and read-only. The confirm button calls startSmartConnect(),
 * which calls the native InitSmartConnection with the typed password and, on a 0 return, plays
 * sendMac and the password as tones. Either button then reports its view id to the optional
 * listener.
 */
package com.mediatek.demo.smartconnection;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

public class SmartConnect {
	private EditText textViewPwd = null;
	private EditText textWifiName = null;
	private String wifiName;
	private String currentBssid;
	/**
	 * Hex BSSID suffix written only by getWifi(); it stays null, or keeps its last value, when no
	 * unique suffix is found.
	 */
	private String sendMac = null;
	private Context mContext = null;
	private JniLoader loader;
	private VoicePlayer player = new VoicePlayer();
	private IOnClickListener onClick = null;

	public SmartConnect(Context context) {
		mContext = context;
		String libStatus = "Load Smart Connection Library Result ：";
		libStatus += JniLoader.LoadLib();
		Log.e("SmartConnection", libStatus + "");

		loader = new JniLoader();
		int proV = loader.GetProtoVersion();
		Log.e("SmartConnection", "proV ：" + proV);

		int libV = loader.GetLibVersion();
		Log.e("SmartConnection", "libV ：" + libV);
	}

	private void getWifi() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		wifiName = wifiinfo.getSSID();
		if (wifiName.length() > 2 && wifiName.charAt(0) == '"' && wifiName.charAt(wifiName.length() - 1) == '"') {
			wifiName = wifiName.substring(1, wifiName.length() - 1);
		}
		List<ScanResult> scanResultList = wifiManager.getScanResults();
		List<String> scanBssid = new ArrayList<String>();
		scanBssid.clear();
		for (int i = 0; i < scanResultList.size(); i++) {
			ScanResult result = null;
			result = scanResultList.get(i);
			scanBssid.add(result.BSSID.toString());
		}
		String tempMac;
		// A null, empty or all-zero BSSID from the connection is replaced by the first scanned AP
		// whose SSID matches the quote-stripped name.
		currentBssid = wifiinfo.getBSSID();
		if (currentBssid == null) {
			for (int i = 0; i < scanResultList.size(); i++) {
				if (scanResultList.get(i).SSID.equals(wifiName)) {
					currentBssid = scanResultList.get(i).BSSID.toString();
					break;
				}
			}
		} else {
			if (currentBssid.equals("00:00:00:00:00:00") || currentBssid.equals("")) {
				for (int i = 0; i < scanResultList.size(); i++) {
					if (scanResultList.get(i).SSID.equals(wifiName)) {
						currentBssid = scanResultList.get(i).BSSID.toString();
						break;
					}
				}
			}
		}
		// No connection and no scanned AP of that SSID: no BSSID, so sendMac stays as it is
		if (currentBssid == null)
			return;
		// Keep the shortest BSSID suffix that tells the current AP apart from the scanned ones
		String[] wf = currentBssid.split(":");
		// From the last octet backward, this drops every other scanned BSSID whose octet at index
		// differs from the current one's, and stops once at most one entry is left. Example: the
		// current BSSID 11:22:33:44:55:66 and one other AP 77:88:99:aa:bb:cc leave one entry at
		// index 5, so sendMac is "66". If the current BSSID appears twice in the scan, the count
		// never falls and sendMac is left as it was.
		int index = wf.length - 1;
		while (index > -1) {
			for (int i = scanBssid.size() - 1; i > -1; i--) {
				String[] sw = scanBssid.get(i).split(":");
				if (!currentBssid.equals(scanBssid.get(i))) {
					if (!wf[index].equals(sw[index])) {
						scanBssid.remove(i);
					}
				}
			}
			if ((scanBssid.size() == 1 || scanBssid.size() == 0) && index != -1) {
				// Index 5 sends the last octet and index 4 the last two in order. Any lower index
				// sends octets 5, 4 and 3 reversed, so ...:44:55:66 gives "665544".
				if (index == 5) {
					tempMac = wf[index];

				} else if (index == 4) {
					tempMac = wf[index] + wf[index + 1];

				} else {
					tempMac = wf[5] + wf[4] + wf[3];

				}
				sendMac = tempMac;
				break;
			} else {
				index--;
				continue;
			}
		}
	}

	/**
	 * A null or non-hex bssid throws inside the try, is printed, and returns here without sound; a
	 * suffix longer than six bytes also returns.
	 */
	private void sendSonic(String bssid, String password) {
		byte[] bssidByte = null;
		byte[] bssidTmp = null;
		try {
			bssidTmp = HexString2Bytes(bssid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bssidTmp == null || bssidTmp.length > 6)
			return;
		// Copies one to six bytes into a new array; an empty suffix gives zero bytes, matches no
		// branch and leaves bssidByte null.
		if (bssidTmp.length == 2)
			bssidByte = new byte[] { bssidTmp[0], bssidTmp[1] };
		else if (bssidTmp.length == 3)
			bssidByte = new byte[] { bssidTmp[0], bssidTmp[1], bssidTmp[2] };
		else if (bssidTmp.length == 4)
			bssidByte = new byte[] { bssidTmp[0], bssidTmp[1], bssidTmp[2], bssidTmp[3] };
		else if (bssidTmp.length == 5)
			bssidByte = new byte[] { bssidTmp[0], bssidTmp[1], bssidTmp[2], bssidTmp[3], bssidTmp[4] };
		else if (bssidTmp.length == 6)
			bssidByte = new byte[] { bssidTmp[0], bssidTmp[1], bssidTmp[2], bssidTmp[3], bssidTmp[4], bssidTmp[5] };
		else if (bssidTmp.length == 1)
			bssidByte = new byte[] { bssidTmp[0] };

		// Nineteen tones, from 6500 up in steps of 200 to 10100.
		int freq8[] = new int[19];
		freq8[0] = 6500; // 6.5k
		for (int i = 0; i < 18; ++i) {
			freq8[i + 1] = freq8[i] + 200;
		}
		player.setFreqs(freq8);
		// The password is trimmed only here; InitSmartConnection received it untrimmed.
		byte[] data = DataEncoder.encodeMacWiFi(bssidByte, password.trim());
		player.play(data, 5, 1000);
	}

	/**
	 * Decodes two ASCII hex digits into one byte: the first, shifted left by 4, forms the high
	 * nibble and XOR adds the second, so '6','6' gives 0x66. A non-hex digit throws
	 * NumberFormatException.
	 */
	private static byte uniteBytes(byte src0, byte src1) {
		byte b0 = Byte.decode("0x" + new String(new byte[] { src0 })).byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x" + new String(new byte[] { src1 })).byteValue();
		return (byte) (b0 ^ b1);
	}

	/**
	 * Pairs characters from the start and ignores an odd last one, so "665544" gives {0x66, 0x55,
	 * 0x44}.
	 */
	private static byte[] HexString2Bytes(String src) {
		byte[] ret = new byte[src.length() / 2];
		byte[] tmp = src.getBytes();
		for (int i = 0; i < src.length() / 2; i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * Calls InitSmartConnection with the password field, six 0xff values as id and all three send
	 * flags set; a nonzero result ends the method here, and the SSID read later is only logged.
	 */
	private void startSmartConnect() {
		boolean sendV1 = true;
		boolean sendV4 = true;
		boolean sendV5 = true;
		String key = textViewPwd.getText().toString();
		String id = "0xff 0xff 0xff 0xff 0xff 0xff";
		if (key == null) {
			Log.e("SmartConnection", "init Smart key is null");
		} else {
			Log.e("SmartConnection", "init Smart key-len=" + key.length() + ", key-emp=" + key.isEmpty());
		}
		Log.e("SmartConnection", "init Smart key=***" + ", sendV1=" + (sendV1?1:0) + ", sendV4=" + (sendV4?1:0) + ", sendV5=" + (sendV5?1:0));
		int retValue = loader.InitSmartConnection(key, id, sendV1?1:0, sendV4?1:0, sendV5?1:0);
		Log.e("SmartConnection", "init return retValue=" + retValue);
		if (retValue != 0)
			return;
		float oI = 0;
		float nI = 0;
		Log.e("SmartConnection", "Send Smart oI=" + oI + ", nI=" + nI);
		loader.SetSendInterval(oI, nI);
		String ssid = textWifiName.getText().toString();
		String password = textViewPwd.getText().toString();
		String custom = null;
		if (custom == null) {
			Log.e("SmartConnection", "Start Smart Custom is null");
		}
		Log.e("SmartConnection", "Start Smart SSID=" + ssid + ", Password=***" + ", Custom=" + custom);

		// sendMac comes from getWifi(), so start() must have run before this.
		sendSonic(sendMac, password);
		Log.e("SmartConnection", "start return retValue=" + retValue);
	}

	/**
	 * The int arguments are resource ids for the dialog layout and its views; getWifi() runs first
	 * so that the SSID field can be filled.
	 */
	public void start(final int alterView, final int btnSC, final int btnCancel, final int wName, final int pass, IOnClickListener _onClick) {
		onClick = _onClick;
		getWifi();
		final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		alertDialog.show();

		Window window = alertDialog.getWindow();
		window.setContentView(alterView);

		// 作为弹出对话框时，edittext不能获得焦点，导致输入键盘无法弹出。
		// 加上去掉标记位，才能弹出软键盘
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		textWifiName = window.findViewById(wName);
		textWifiName.setText(wifiName);
		textWifiName.setKeyListener(null);

		textViewPwd = window.findViewById(pass);

		Button btn_add = window.findViewById(btnSC);

		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.hide();

				startSmartConnect();

				if (onClick != null) {
					onClick.OnResult(arg0.getId());
				}
			}
		});
		Button btn_cancel = window.findViewById(btnCancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.hide();
				if (onClick != null) {
					onClick.OnResult(v.getId());
				}
			}
		});
	}

	public interface IOnClickListener {
		void OnResult(int viewId);
	}
}
