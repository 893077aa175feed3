/*
 * Holds a device's firmware state: its current version, an upgrade-state code, and the version,
 * download server and file path of an available upgrade.
 */
package com.fendavex.bean;

/**
 * Firmware state; have_upgrade: 1 upgradable, 2..100 download %, 101 no SD card, 102 up to date, 103 busy.
 */
public class DeviceInfoBean {
	private String deviceVersion;
	/**
	 * One int carries both state and progress: 2 to 100 is a download percentage, so 50 means half
	 * downloaded, while 101 to 103 are states.
	 */
	private int have_upgrade;
	private String upgradeVersion;
	private String downloadServer;
	private String filePath;

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public int getHave_upgrade() {
		return have_upgrade;
	}

	public void setHave_upgrade(int have_upgrade) {
		this.have_upgrade = have_upgrade;
	}

	public String getUpgradeVersion() {
		return upgradeVersion;
	}

	public void setUpgradeVersion(String upgradeVersion) {
		this.upgradeVersion = upgradeVersion;
	}

	public String getDownloadServer() {
		return downloadServer;
	}

	public void setDownloadServer(String downloadServer) {
		this.downloadServer = downloadServer;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
