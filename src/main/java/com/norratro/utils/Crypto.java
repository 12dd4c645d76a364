/*
 * Encrypts or decrypts a whole byte array with AES in one call; both directions share one helper
 * that builds a fresh Cipher each time.
 */
package com.norratro.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 共通鍵暗号（AES）による暗号化・復号
 * The key bytes are used as the AES key as they are, so they must be 16, 24 or 32 bytes long;
 * any other length, or data that does not decrypt under the key, throws
 * IllegalArgumentException.
 */
public class Crypto {

	public static byte[] encrypt(byte[] data, byte[] key) {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] run(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			// On encryption, doFinal pads to the next full 16-byte block, so 5 input bytes give 16
			// and 16 give 32.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Checked crypto exceptions are rethrown unchecked, keeping the cause, so callers need
			// no try block.
			throw new IllegalArgumentException(e.toString(), e);
		}
	}
}
