/*
 * Holds one device id returned by the native EVIPCam.Search.
 */
package com.fendavex.common;

public class EV_NetInfo {
	public String DevID;
}
