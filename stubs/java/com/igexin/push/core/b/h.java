// Stands in for the Getui push SDK's value keeper (com.igexin.push.core.b.h): the members its store tasks in
// src/main/java/com/igexin/push/core/b call; values are written by id into the task's store, plain or encrypted.
package com.igexin.push.core.b;

import com.igexin.push.util.EncryptUtils;

import java.util.Map;

public class h {
	private static final h instance = new h();

	public static h a() {
		return instance;
	}

	static void access$3700(h owner, Map<Integer, Object> store, int id, String value) {
		store.put(id, value);
	}

	static void access$3800(h owner, Map<Integer, Object> store, int id, byte[] value) {
		store.put(id, value);
	}

	static byte[] access$3900(h owner, String value) {
		return EncryptUtils.getBytesEncrypted(value.getBytes());
	}

	void h() {
	}
}
