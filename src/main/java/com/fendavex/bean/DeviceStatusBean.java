package com.fendavex.bean;

/**
 * Call state of a doorbell: still ringing, answered by another client.
 */
public class DeviceStatusBean {
	private boolean calling;
	private boolean answer;

	public boolean isCalling() {
		return calling;
	}

	public void setCalling(boolean calling) {
		this.calling = calling;
	}

	public boolean isAnswer() {
		return answer;
	}

	public void setAnswer(boolean answer) {
		this.answer = answer;
	}

	@Override
	public String toString() {
		return "DeviceStatusBean [calling=" + calling + ", answer=" + answer + "]";
	}
}
