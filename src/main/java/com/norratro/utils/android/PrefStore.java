/*
 * Keeps small string values encrypted in the app's private SharedPreferences. write puts the key
 * name and "=" in front of the value, encrypts that text with Crypto under a 16-byte MD5 digest of
 * the password, Base64-encodes it and commits it under the plain key. read reverses these steps
 * and checks the key-name prefix. Every overload ends in one of these two methods.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.norratro.utils.Crypto;

import java.security.MessageDigest;

/**
 * 暗号化プリファレンス
 * Every value is stored AES-encrypted under the MD5 of its password, in the default preference
 * file unless a file name is given. A value that is absent, or that was written with another
 * password, reads as "". The call forms below are aliases of read/write.
 */
public final class PrefStore {
	/**
	 * File used by every overload that takes no file name, and the only file that clear empties.
	 */
	private static final String DEFAULT_FILE = "ggee_pref";

	private PrefStore() {
	}

	public static String read(Context context, String key, String password, String fileName) {
		try {
			String stored = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
			if (stored == null) {
				return "";
			}
			// Base64 decoding, decryption, UTF-8 conversion and a null password all fail inside
			// this try, so each one ends in the catch below and reads as "".
			String plain = new String(Crypto.decrypt(Base64.decode(stored, Base64.NO_WRAP), digest(password)), "UTF-8");
			// The key name is stored in front of the value, so a wrong password that happens to
			// give valid padding is still caught.
			String head = key + "=";
			// For key "token" holding "a=b" the plaintext is "token=a=b" and this returns "a=b". A
			// value copied under another key name fails the check and reads as "".
			return plain.startsWith(head) ? plain.substring(head.length()) : "";
		} catch (Exception e) {
			RuntimeLog.d("PrefStore read failed key:" + key);
			return "";
		}
	}

	public static void write(Context context, String key, String value, String password, String fileName) {
		try {
			// The key name goes into the plaintext so that read can check it. commit writes before
			// returning, and its boolean result is ignored.
			byte[] enc = Crypto.encrypt((key + "=" + value).getBytes("UTF-8"), digest(password));
			context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
					.putString(key, Base64.encodeToString(enc, Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			// Any exception here comes before putString, so nothing is stored and any earlier
			// value stays.
			RuntimeLog.e("PrefStore write failed key:" + key, e);
		}
	}

	/**
	 * MD5 always yields 16 bytes, so passwords of every length give a key of that one size.
	 */
	private static byte[] digest(String password) throws Exception {
		return MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
	}

	public static String load(Context context, String key, String password, String fileName) {
		return read(context, key, password, fileName);
	}

	public static void save(Context context, String key, String value, String password, String fileName) {
		write(context, key, value, password, fileName);
	}

	public static String get(Context context, String key, String password) {
		return read(context, key, password, DEFAULT_FILE);
	}

	public static String getString(Context context, String key, String password) {
		return read(context, key, password, DEFAULT_FILE);
	}

	public static String getValue(Context context, String key, String password) {
		return read(context, key, password, DEFAULT_FILE);
	}

	public static String getEncryptedString(Context context, String key, String password) {
		return read(context, key, password, DEFAULT_FILE);
	}

	public static void put(Context context, String key, String value, String password) {
		write(context, key, value, password, DEFAULT_FILE);
	}

	public static void putString(Context context, String key, String value, String password) {
		write(context, key, value, password, DEFAULT_FILE);
	}

	public static void setValue(Context context, String key, String value, String password) {
		write(context, key, value, password, DEFAULT_FILE);
	}

	public static void putEncryptedString(Context context, String key, String value, String password) {
		write(context, key, value, password, DEFAULT_FILE);
	}

	public static void setSharedData(Context context, String key, String value, String password) {
		write(context, key, value, password, DEFAULT_FILE);
	}

	/**
	 * Removes every value of the default file. Named files (alarms, billing records) are kept.
	 */
	public static void clear(Context context) {
		// commit runs synchronously, so a read right after clear already returns "".
		context.getSharedPreferences(DEFAULT_FILE, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void clearAll(Context context) {
		clear(context);
	}
}
