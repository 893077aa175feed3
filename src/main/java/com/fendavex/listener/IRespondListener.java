package com.fendavex.listener;

/**
 * Result of a camera request or search: code and obj depend on the call.
 */
public interface IRespondListener {
	void OnResult(String did, int code, Object obj);
}
