/*
 * Carries one camera's motion and input alarm settings as a flat set of accessors: one int per
 * setting plus the device id string. Seven days each have three schedule slots, _0 to _2, kept as
 * separate fields beside schedule_enable. Nothing validates or combines the values; the bean is
 * filled and read field by field, and toString dumps every field for logging.
 */
package com.fendavex.bean;

/**
 * Motion/IO alarm settings of a camera; the schedule slots are 32-bit masks.
 */
public class AlarmParamBean {
	/**
	 * Id of the device these settings belong to; null until setDid runs, and toString then prints
	 * the word null.
	 */
	private String did;
	/**
	 * Flags and levels are plain ints with no range checks, so any value given to a setter is kept
	 * as is; every int field starts at 0.
	 */
	private int motion_armed;
	private int motion_sensitivity;
	private int input_armed;
	private int ioin_level;
	private int iolinkage;
	private int ioout_level;
	private int alermpresetsit;
	private int mail;
	private int snapshot;
	private int record;
	private int upload_interval;
	/**
	 * Kept apart from the slot masks: setting it leaves the 21 slot fields untouched, and changing
	 * slots leaves it untouched.
	 */
	private int schedule_enable;
	/**
	 * Three 32-bit masks per day, 96 bits in all, in the order _0, _1, _2, with the days declared
	 * Sunday to Saturday. A Java int is signed, so a mask with its top bit set reads as negative:
	 * 0x80000000 is -2147483648.
	 */
	private int schedule_sun_0;
	private int schedule_sun_1;
	private int schedule_sun_2;
	/**
	 * Monday's three slots use the same layout as Sunday's, and each later day repeats it through
	 * Saturday.
	 */
	private int schedule_mon_0;
	private int schedule_mon_1;
	private int schedule_mon_2;
	private int schedule_tue_0;
	private int schedule_tue_1;
	private int schedule_tue_2;
	private int schedule_wed_0;
	private int schedule_wed_1;
	private int schedule_wed_2;
	private int schedule_thu_0;
	private int schedule_thu_1;
	private int schedule_thu_2;
	private int schedule_fri_0;
	private int schedule_fri_1;
	private int schedule_fri_2;
	private int schedule_sat_0;
	private int schedule_sat_1;
	private int schedule_sat_2;

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public int getMotion_armed() {
		return motion_armed;
	}

	/**
	 * Any int is stored, not only 0 or 1; nothing clamps it.
	 */
	public void setMotion_armed(int motion_armed) {
		this.motion_armed = motion_armed;
	}

	public int getMotion_sensitivity() {
		return motion_sensitivity;
	}

	public void setMotion_sensitivity(int motion_sensitivity) {
		this.motion_sensitivity = motion_sensitivity;
	}

	public int getInput_armed() {
		return input_armed;
	}

	public void setInput_armed(int input_armed) {
		this.input_armed = input_armed;
	}

	public int getIoin_level() {
		return ioin_level;
	}

	public void setIoin_level(int ioin_level) {
		this.ioin_level = ioin_level;
	}

	public int getIolinkage() {
		return iolinkage;
	}

	public void setIolinkage(int iolinkage) {
		this.iolinkage = iolinkage;
	}

	public int getIoout_level() {
		return ioout_level;
	}

	public void setIoout_level(int ioout_level) {
		this.ioout_level = ioout_level;
	}

	public int getAlermpresetsit() {
		return alermpresetsit;
	}

	public void setAlermpresetsit(int alermpresetsit) {
		this.alermpresetsit = alermpresetsit;
	}

	public int getMail() {
		return mail;
	}

	public void setMail(int mail) {
		this.mail = mail;
	}

	public int getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(int snapshot) {
		this.snapshot = snapshot;
	}

	public int getRecord() {
		return record;
	}

	public void setRecord(int record) {
		this.record = record;
	}

	/**
	 * Stored in whatever unit the caller uses; no conversion happens here.
	 */
	public int getUpload_interval() {
		return upload_interval;
	}

	public void setUpload_interval(int upload_interval) {
		this.upload_interval = upload_interval;
	}

	public int getSchedule_enable() {
		return schedule_enable;
	}

	public void setSchedule_enable(int schedule_enable) {
		this.schedule_enable = schedule_enable;
	}

	/**
	 * Returns the raw signed int; shift it down with >>> rather than >>, since 0x80000000 >> 31
	 * gives -1 while >>> 31 gives 1.
	 */
	public int getSchedule_sun_0() {
		return schedule_sun_0;
	}

	/**
	 * Stores the mask as given; to set all 32 bits pass -1 (0xFFFFFFFF), because 4294967295 does
	 * not fit an int.
	 */
	public void setSchedule_sun_0(int schedule_sun_0) {
		this.schedule_sun_0 = schedule_sun_0;
	}

	public int getSchedule_sun_1() {
		return schedule_sun_1;
	}

	public void setSchedule_sun_1(int schedule_sun_1) {
		this.schedule_sun_1 = schedule_sun_1;
	}

	public int getSchedule_sun_2() {
		return schedule_sun_2;
	}

	public void setSchedule_sun_2(int schedule_sun_2) {
		this.schedule_sun_2 = schedule_sun_2;
	}

	public int getSchedule_mon_0() {
		return schedule_mon_0;
	}

	public void setSchedule_mon_0(int schedule_mon_0) {
		this.schedule_mon_0 = schedule_mon_0;
	}

	public int getSchedule_mon_1() {
		return schedule_mon_1;
	}

	public void setSchedule_mon_1(int schedule_mon_1) {
		this.schedule_mon_1 = schedule_mon_1;
	}

	public int getSchedule_mon_2() {
		return schedule_mon_2;
	}

	public void setSchedule_mon_2(int schedule_mon_2) {
		this.schedule_mon_2 = schedule_mon_2;
	}

	public int getSchedule_tue_0() {
		return schedule_tue_0;
	}

	public void setSchedule_tue_0(int schedule_tue_0) {
		this.schedule_tue_0 = schedule_tue_0;
	}

	public int getSchedule_tue_1() {
		return schedule_tue_1;
	}

	public void setSchedule_tue_1(int schedule_tue_1) {
		this.schedule_tue_1 = schedule_tue_1;
	}

	public int getSchedule_tue_2() {
		return schedule_tue_2;
	}

	public void setSchedule_tue_2(int schedule_tue_2) {
		this.schedule_tue_2 = schedule_tue_2;
	}

	public int getSchedule_wed_0() {
		return schedule_wed_0;
	}

	public void setSchedule_wed_0(int schedule_wed_0) {
		this.schedule_wed_0 = schedule_wed_0;
	}

	public int getSchedule_wed_1() {
		return schedule_wed_1;
	}

	public void setSchedule_wed_1(int schedule_wed_1) {
		this.schedule_wed_1 = schedule_wed_1;
	}

	public int getSchedule_wed_2() {
		return schedule_wed_2;
	}

	public void setSchedule_wed_2(int schedule_wed_2) {
		this.schedule_wed_2 = schedule_wed_2;
	}

	public int getSchedule_thu_0() {
		return schedule_thu_0;
	}

	public void setSchedule_thu_0(int schedule_thu_0) {
		this.schedule_thu_0 = schedule_thu_0;
	}

	public int getSchedule_thu_1() {
		return schedule_thu_1;
	}

	public void setSchedule_thu_1(int schedule_thu_1) {
		this.schedule_thu_1 = schedule_thu_1;
	}

	public int getSchedule_thu_2() {
		return schedule_thu_2;
	}

	public void setSchedule_thu_2(int schedule_thu_2) {
		this.schedule_thu_2 = schedule_thu_2;
	}

	public int getSchedule_fri_0() {
		return schedule_fri_0;
	}

	public void setSchedule_fri_0(int schedule_fri_0) {
		this.schedule_fri_0 = schedule_fri_0;
	}

	public int getSchedule_fri_1() {
		return schedule_fri_1;
	}

	public void setSchedule_fri_1(int schedule_fri_1) {
		this.schedule_fri_1 = schedule_fri_1;
	}

	public int getSchedule_fri_2() {
		return schedule_fri_2;
	}

	public void setSchedule_fri_2(int schedule_fri_2) {
		this.schedule_fri_2 = schedule_fri_2;
	}

	public int getSchedule_sat_0() {
		return schedule_sat_0;
	}

	public void setSchedule_sat_0(int schedule_sat_0) {
		this.schedule_sat_0 = schedule_sat_0;
	}

	public int getSchedule_sat_1() {
		return schedule_sat_1;
	}

	public void setSchedule_sat_1(int schedule_sat_1) {
		this.schedule_sat_1 = schedule_sat_1;
	}

	public int getSchedule_sat_2() {
		return schedule_sat_2;
	}

	/**
	 * The last of the 21 slot setters; like the others it does not touch schedule_enable.
	 */
	public void setSchedule_sat_2(int schedule_sat_2) {
		this.schedule_sat_2 = schedule_sat_2;
	}

	/**
	 * Lists every field in declaration order, days Sunday to Saturday, with each slot as a signed
	 * decimal, so a set top bit shows as a minus sign.
	 */
	@Override
	public String toString() {
		return "AlarmParamBean [did=" + did + ", motion_armed=" + motion_armed + ", motion_sensitivity=" + motion_sensitivity + ", input_armed=" + input_armed + ", ioin_level=" + ioin_level + ", iolinkage=" + iolinkage + ", ioout_level=" + ioout_level + ", alermpresetsit=" + alermpresetsit + ", mail=" + mail + ", snapshot=" + snapshot + ", record=" + record + ", upload_interval=" + upload_interval + ", schedule_enable=" + schedule_enable + ", schedule_sun_0=" + schedule_sun_0 + ", schedule_sun_1=" + schedule_sun_1 + ", schedule_sun_2=" + schedule_sun_2 + ", schedule_mon_0=" + schedule_mon_0 + ", schedule_mon_1=" + schedule_mon_1 + ", schedule_mon_2=" + schedule_mon_2 + ", schedule_tue_0=" + schedule_tue_0 + ", schedule_tue_1=" + schedule_tue_1 + ", schedule_tue_2=" + schedule_tue_2 + ", schedule_wed_0=" + schedule_wed_0 + ", schedule_wed_1=" + schedule_wed_1 + ", schedule_wed_2=" + schedule_wed_2 + ", schedule_thu_0=" + schedule_thu_0 + ", schedule_thu_1=" + schedule_thu_1 + ", schedule_thu_2=" + schedule_thu_2 + ", schedule_fri_0=" + schedule_fri_0 + ", schedule_fri_1=" + schedule_fri_1 + ", schedule_fri_2=" + schedule_fri_2 + ", schedule_sat_0=" + schedule_sat_0 + ", schedule_sat_1=" + schedule_sat_1 + ", schedule_sat_2=" + schedule_sat_2 + "]";
	}
}
