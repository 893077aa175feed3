// Stands in for the Getui push SDK's com.igexin.push.util.EncryptUtils: AES with a key made for this process (the
// SDK's key is not here).
package com.igexin.push.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptUtils {
	private static SecretKey key;

	public static synchronized byte[] getBytesEncrypted(byte[] data) {
		try {
			if (key == null) key = KeyGenerator.getInstance("AES").generateKey();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
