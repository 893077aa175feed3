/*
 * Holds a device's SD-card recording settings together with the card's presence and capacity. Each
 * field has a plain getter and setter with no checks, so values pass through as given, and
 * toString lists them all for logging.
 */
package com.fendavex.bean;

/**
 * SD-card recording settings and card state; sizes in MB, record_sd_status 1 = card present.
 */
public class SdcardBean {
	private String did;
	private int record_conver_enable;
	private int record_timer;
	private int record_size;
	private int record_time_enable;
	/**
	 * Only 1 marks a card as present, so the default 0 reads as no card until the setter runs.
	 */
	private int record_sd_status;
	/**
	 * Sizes are whole MB in ints; used space is sdtotal minus sdfree, for example 7580 total and
	 * 3020 free give 4560 MB used, and nothing checks that sdfree stays within sdtotal.
	 */
	private int sdtotal;
	private int sdfree;
	private int recordMode;
	private int enable_audio;

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public int getRecord_conver_enable() {
		return record_conver_enable;
	}

	public void setRecord_conver_enable(int record_conver_enable) {
		this.record_conver_enable = record_conver_enable;
	}

	public int getRecord_timer() {
		return record_timer;
	}

	public void setRecord_timer(int record_timer) {
		this.record_timer = record_timer;
	}

	public int getRecord_size() {
		return record_size;
	}

	public void setRecord_size(int record_size) {
		this.record_size = record_size;
	}

	public int getRecord_time_enable() {
		return record_time_enable;
	}

	public void setRecord_time_enable(int record_time_enable) {
		this.record_time_enable = record_time_enable;
	}

	public int getRecord_sd_status() {
		return record_sd_status;
	}

	public void setRecord_sd_status(int record_sd_status) {
		this.record_sd_status = record_sd_status;
	}

	public int getSdtotal() {
		return sdtotal;
	}

	public void setSdtotal(int sdtotal) {
		this.sdtotal = sdtotal;
	}

	public int getSdfree() {
		return sdfree;
	}

	public void setSdfree(int sdfree) {
		this.sdfree = sdfree;
	}

	public int getRecordMode() {
		return recordMode;
	}

	public void setRecordMode(int recordMode) {
		this.recordMode = recordMode;
	}

	public int getEnable_audio() {
		return enable_audio;
	}

	public void setEnable_audio(int enable_audio) {
		this.enable_audio = enable_audio;
	}

	/**
	 * Prints every field in declaration order, did first, so the output shows which device the
	 * values came from.
	 */
	@Override
	public String toString() {
		return "SdcardBean [did=" + did + ", record_conver_enable=" + record_conver_enable + ", record_timer=" + record_timer + ", record_size=" + record_size + ", record_time_enable=" + record_time_enable + ", record_sd_status=" + record_sd_status + ", sdtotal=" + sdtotal + ", sdfree=" + sdfree + ", recordMode=" + recordMode + ", enable_audio=" + enable_audio + "]";
	}
}
