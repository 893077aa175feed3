/*
 * Plain holder for one alarm notification: six int fields with paired accessors and no checks on
 * their values.
 */
package com.fendavex.bean;

/**
 * An alarm pushed by a camera (BridgeService.CallBack_AlarmNotify); times in seconds.
 */
public class AlarmBean {
	private int alarmType;
	private int beginTime;
	private int endTime;
	private int eventIndex;
	private int eventValue;
	/**
	 * Like every field here it reads 0 until its setter runs, so 0 cannot be told apart from
	 * unset.
	 */
	private int fileID;

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getEventIndex() {
		return eventIndex;
	}

	public void setEventIndex(int eventIndex) {
		this.eventIndex = eventIndex;
	}

	public int getEventValue() {
		return eventValue;
	}

	public void setEventValue(int eventValue) {
		this.eventValue = eventValue;
	}

	public int getFileID() {
		return fileID;
	}

	public void setFileID(int fileID) {
		this.fileID = fileID;
	}

	@Override
	public String toString() {
		// Prints all six fields in declaration order; a new field shows in logs only if it is
		// added here by hand.
		return "AlarmBean [alarmType=" + alarmType + ", beginTime=" + beginTime + ", endTime=" + endTime + ", eventIndex=" + eventIndex + ", eventValue=" + eventValue + ", fileID=" + fileID + "]";
	}
}
