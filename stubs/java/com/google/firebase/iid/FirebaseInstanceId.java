// Stands in for Firebase's com.google.firebase.iid.FirebaseInstanceId. No Firebase project is set up here, so there is
// no token, and the app takes its DPS push path.
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return null;
	}
}
