/*
 * Carries lock settings: an unlock time and an old and new lock password for a change; accessors
 * store and return values unchanged.
 */
package com.fendavex.bean;

/**
 * Lock settings: unlock time and the lock password change.
 */
public class LockBean {
	private int openLockTime;
	private String oldLockPwd;
	private String newLockPwd;

	public int getOpenLockTime() {
		return openLockTime;
	}

	public void setOpenLockTime(int openLockTime) {
		this.openLockTime = openLockTime;
	}

	public String getOldLockPwd() {
		return oldLockPwd;
	}

	public void setOldLockPwd(String oldLockPwd) {
		this.oldLockPwd = oldLockPwd;
	}

	public String getNewLockPwd() {
		return newLockPwd;
	}

	public void setNewLockPwd(String newLockPwd) {
		this.newLockPwd = newLockPwd;
	}
}
