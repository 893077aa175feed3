package com.fendavex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone Wi-Fi through WifiManager: current network, scan, and joining a device's open access point.
 */
public class WifiUtils {
	private final Context _context;
	private final WifiManager _wifiManager;

	public WifiUtils(Context context) {
		_context = context.getApplicationContext();
		_wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
	}

	/** SSID of the current network without quotes; "" when there is none. */
	public String getCurrentSSID() {
		WifiInfo info = _wifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null) return "";
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public boolean WifiEnabled() {
		return _wifiManager.isWifiEnabled();
	}

	/** Starts a scan and returns the latest results; never null. */
	public List<ScanResult> Scan() {
		_wifiManager.startScan();
		List<ScanResult> list = _wifiManager.getScanResults();
		return list == null ? new ArrayList<ScanResult>() : list;
	}

	/** Joins the open network ssid and waits up to 15 s for it; true when connected to it. */
	public boolean Connect(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int netId = _wifiManager.addNetwork(config);
		if (netId < 0 || !_wifiManager.enableNetwork(netId, true)) return false;
		for (int i = 0; i < 30; i++) {
			if (ssid.equals(getCurrentSSID()) && checkWifiConnection(_context)) return true;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** True when the active network is a connected Wi-Fi. */
	public static boolean checkWifiConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
