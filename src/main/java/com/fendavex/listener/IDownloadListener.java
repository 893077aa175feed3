package com.fendavex.listener;

/**
 * Record download: progress while it runs, then the result and the local file.
 */
public interface IDownloadListener {
	void OnResult(String did, int result, String filePath);
	void OnProgress(String did, int cur, int total);
}
