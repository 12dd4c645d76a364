/*
 * putValue writes the Base64 text of the encrypted value to a file named by the key, replacing any
 * earlier file. getValue reads that file whole and reverses the steps. An instance holds only the
 * folder path, so two instances on the same path see the same values.
 */
package com.norratro.utils.service;

import android.util.Base64;

import com.norratro.utils.Crypto;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * 起動パラメータの保存領域
 * Each value is one file in the folder, named after its key and encrypted under the MD5 of
 * its crypt key, so that other apps of the service can read it back from the same folder.
 */
public class QueryParams {
	private final File dir;

	public QueryParams(String dir) {
		this.dir = new File(dir);
	}

	/**
	 * The key used for values that have no key of their own: derived from the folder.
	 */
	public String getDefaultKey() {
		// The absolute path is the folder itself. A relative folder is resolved against the
		// working directory.
		return dir.getAbsolutePath();
	}

	/**
	 * @return the stored value, or "" when it is absent or the crypt key does not match
	 */
	public String getValue(String key, String cryptKey) {
		try {
			File file = new File(dir, key);
			if (!file.exists()) {
				return "";
			}
			// The buffer is sized to the file, and the loop is needed because read may return
			// fewer bytes than asked.
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int off = 0;
				while (off < data.length) {
					int n = in.read(data, off, data.length - off);
					if (n < 0) {
						break;
					}
					off += n;
				}
			} finally {
				in.close();
			}
			// Any failure here, such as bad Base64, a failed decryption or a null crypt key, is
			// logged at debug level and gives "".
			return new String(Crypto.decrypt(Base64.decode(data, Base64.NO_WRAP), digest(cryptKey)), "UTF-8");
		} catch (Exception e) {
			RuntimeLog.d("QueryParams getValue failed key:" + key);
			return "";
		}
	}

	/**
	 * Stores the value; a folder that cannot be written is logged and ignored.
	 */
	public void putValue(String key, String value, String cryptKey) {
		try {
			// The result of mkdirs is not checked. A folder that still does not exist makes the
			// FileOutputStream throw, and the catch logs that.
			dir.mkdirs();
			byte[] enc = Crypto.encrypt(value.getBytes("UTF-8"), digest(cryptKey));
			FileOutputStream out = new FileOutputStream(new File(dir, key));
			try {
				out.write(Base64.encode(enc, Base64.NO_WRAP));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			RuntimeLog.e("QueryParams putValue failed key:" + key + " " + e);
		}
	}

	private static byte[] digest(String key) throws Exception {
		return MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
	}
}
