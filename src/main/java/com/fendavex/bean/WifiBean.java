/*
 * Holds one device's Wi-Fi settings as five fields with plain accessors and no checks: the switch,
 * channel and auth type as ints, the network name and passphrase as strings.
 */
package com.fendavex.bean;

/**
 * Wi-Fi settings of a device.
 */
public class WifiBean {
	private int enable;
	private int channel;
	private int authtype;
	private String ssid;
	/**
	 * Kept in memory as given and returned unchanged; with no toString here, it is not printed by
	 * default.
	 */
	private String wpa_psk;

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getAuthtype() {
		return authtype;
	}

	public void setAuthtype(int authtype) {
		this.authtype = authtype;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getWpa_psk() {
		return wpa_psk;
	}

	public void setWpa_psk(String wpa_psk) {
		this.wpa_psk = wpa_psk;
	}
}
