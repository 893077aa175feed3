package com.fendavex.bean;

/**
 * A record on the device's SD card; the name starts with yyyyMMddHHmmss.
 */
public class RecordInfoBean {
	private String fileName;
	private int fileSize;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
}
