// Stands in for the NDT library's network-detect result (com.ndt.ppcs_api.st_NDT_NetInfo): the field the app reads.
package com.ndt.ppcs_api;

public class st_NDT_NetInfo {
	/** 1 when the server answered the hello */
	public byte bServerHelloAck;
}
