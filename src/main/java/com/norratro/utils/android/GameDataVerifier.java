/*
 * Checks the installed APK in the background and hands a numeric verdict to a listener on the UI
 * thread. doInBackground reads every entry outside META-INF through a verifying JarFile, then
 * compares each entry's signer certificates with the package's installed signatures. onPostExecute
 * passes the result, together with the task itself, to the listener. The config is read only for
 * its mode, which is logged.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * ゲームデータ（インストール済みAPK）の改ざん確認
 * Every file of the installed APK must carry a valid signature, and every signer must be one of
 * the certificates the package is installed with. The result is 0 when the APK passes, 1 when a
 * file is unsigned, altered or signed by another certificate, and 2 when the APK cannot be read.
 */
public class GameDataVerifier extends ExtendedAsyncTask<Void, Void, Integer> {

	public interface ResultListener {
		void onResult(GameDataVerifier verifier, int result);
	}

	public interface ConfigProvider {
		int getMode();
	}

	private final Context context;
	private final ResultListener listener;
	private final ConfigProvider config;

	public GameDataVerifier(Context context, ResultListener listener, ConfigProvider config) {
		this.context = context;
		this.listener = listener;
		this.config = config;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		RuntimeLog.d("GameDataVerifier start mode:" + config.getMode());
		try {
			Signature[] installed = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			// The true flag turns on jar verification, which is what makes an altered entry throw
			// while it is being read.
			JarFile jar = new JarFile(context.getApplicationInfo().sourceDir, true);
			try {
				byte[] buf = new byte[8192];
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					// META-INF holds the signature files themselves, which are not signed entries,
					// and directories have no content to check.
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
						continue;
					}
					// Reading the entry to its end makes the jar check its digest; an altered
					// file throws SecurityException here.
					InputStream in = jar.getInputStream(entry);
					// The bytes read are discarded; only reaching the end matters. One buffer is
					// reused for every entry.
					while (in.read(buf) != -1) {
					}
					in.close();
					// getCertificates is filled in only after the entry has been read to its end,
					// so this check must follow the read loop.
					if (!isSignedBy(entry.getCertificates(), installed)) {
						RuntimeLog.e("GameDataVerifier bad signer:" + entry.getName());
						return 1;
					}
				}
			} finally {
				jar.close();
			}
			return 0;
		} catch (SecurityException e) {
			RuntimeLog.e("GameDataVerifier altered:" + e);
			return 1;
		} catch (Exception e) {
			RuntimeLog.e("GameDataVerifier error:" + e);
			return 2;
		}
	}

	private static boolean isSignedBy(Certificate[] certs, Signature[] installed) throws Exception {
		// An entry with no certificates is unsigned and fails; a missing installed-signature list
		// fails too.
		if (certs == null || certs.length == 0 || installed == null) {
			return false;
		}
		for (Certificate cert : certs) {
			boolean known = false;
			for (Signature sig : installed) {
				// Both sides are encoded certificate bytes, so a byte-for-byte match means the
				// same certificate.
				if (Arrays.equals(cert.getEncoded(), sig.toByteArray())) {
					known = true;
				}
			}
			// Every signer of the entry must be known; one unknown signer fails the whole APK with
			// 1.
			if (!known) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Integer result) {
		RuntimeLog.d("GameDataVerifier result:" + result);
		// Runs on the UI thread after doInBackground; with a null listener the result is only
		// logged.
		if (listener != null) {
			listener.onResult(this, result);
		}
	}
}
