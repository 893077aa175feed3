package com.fendavex.bean;

/**
 * A device answering a LAN search; for bells deviceName holds a decimal number.
 */
public class SearchResultBean {
	public String ID;
	public String deviceName;
	public String mac;
	public int version;
}
