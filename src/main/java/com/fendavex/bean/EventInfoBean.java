package com.fendavex.bean;

/**
 * Number of records on the device's SD card.
 */
public class EventInfoBean {
	private int total;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public String toString() {
		return "EventInfoBean [total=" + total + "]";
	}
}
