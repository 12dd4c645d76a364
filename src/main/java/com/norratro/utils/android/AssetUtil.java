/*
 * Answers questions about the app's own packaging: numbers and flags stored as assets, the
 * package-name prefix used for store links, asset URLs, and whether a class, manifest component or
 * requested permission exists. Every check catches its own failures and returns a default (0,
 * false, null or "not found") instead of throwing, so callers can use results directly. Several
 * methods are aliases of another under a second name.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * アプリ構成（アセット、マニフェスト）の確認ユーティリティ
 */
public final class AssetUtil {
	/**
	 * Scheme and folder prefix of web view URLs that point into the APK's assets.
	 */
	private static final String ASSET_PREFIX = "file:///android_asset/";
	/** Asset holding the provider type (asset version) as a number. */
	private static final String VERSION_ASSET = "ggee/asset_version";

	private AssetUtil() {
	}

	/**
	 * The package prefix of this publisher's games: the own package name without its trailing
	 * app id digits, for example "com.norratro.vividruntime.gg_" for
	 * "com.norratro.vividruntime.gg_1666". A store link is the market base + prefix + app id.
	 */
	public static String getStoreName(Context context) {
		// The regex strips only digits at the very end, so "game12" becomes "game", while a name
		// without trailing digits comes back unchanged.
		return context.getPackageName().replaceAll("[0-9]+$", "");
	}

	public static String getMarketId(Context context) {
		return getStoreName(context);
	}

	/**
	 * The number in the given asset (VERSION_ASSET when null), or 0 when it is absent or not a
	 * number. 2 marks a game shipped as its own package.
	 */
	public static int getAssetVersion(Context context, String assetName) {
		try {
			// Only the first line is read and trimmed, so " 2 " gives 2. An empty file gives 0
			// through the null check, and "2a" throws and falls through to 0.
			InputStream in = context.getAssets().open(assetName != null ? assetName : VERSION_ASSET);
			try {
				String line = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
				return line == null ? 0 : Integer.parseInt(line.trim());
			} finally {
				// Closing in finally keeps the stream from leaking when parsing fails.
				in.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getProviderType(Context context, String assetName) {
		return getAssetVersion(context, assetName);
	}

	/**
	 * A flag is on when an asset of that name exists.
	 */
	public static boolean isFlagEnabled(Context context, String name) {
		try {
			// Opening and closing at once tests existence without reading; any failure to open
			// counts as off.
			context.getAssets().open(name).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The asset-relative path of a "file:///android_asset/..." URL, or null for any other path.
	 */
	public static String getAssetPath(String path) {
		if (path != null && path.startsWith(ASSET_PREFIX)) {
			return path.substring(ASSET_PREFIX.length());
		}
		return null;
	}

	public static boolean isClassAvailable(Context context, String className) {
		try {
			// With false, the class is looked up without running its static initialisers.
			// Throwable is caught because a missing or broken class can raise errors such as
			// NoClassDefFoundError, not only exceptions.
			Class.forName(className, false, context.getClassLoader());
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean hasActivity(Context context, String className) {
		return contains(context, PackageManager.GET_ACTIVITIES, className);
	}

	public static boolean hasReceiver(Context context, String className) {
		return contains(context, PackageManager.GET_RECEIVERS, className);
	}

	public static boolean hasService(Context context, String className) {
		return contains(context, PackageManager.GET_SERVICES, className);
	}

	private static boolean contains(Context context, int flag, String className) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flag);
			// The flag selects which component array is searched; any flag other than activities
			// or receivers falls through to services.
			ComponentInfo[] list = flag == PackageManager.GET_ACTIVITIES ? info.activities
					: flag == PackageManager.GET_RECEIVERS ? info.receivers : info.services;
			// The array is null when the manifest declares no component of that kind, which counts
			// as not found.
			if (list != null) {
				for (ComponentInfo c : list) {
					// Names are compared exactly, so className must be the fully qualified name
					// the manifest records; a null className throws inside the try and ends as
					// false.
					if (className.equals(c.name)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("manifest check error:" + className, e);
		}
		return false;
	}

	/**
	 * True when the package requests the permission (exact name).
	 */
	public static boolean hasPermission(Context context, String packageName, String permission) {
		try {
			// Looks up any installed package, not just this one; a package that is not installed
			// throws and yields false.
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String p : info.requestedPermissions) {
					if (permission.equals(p)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("hasPermission error:" + permission, e);
		}
		return false;
	}

	public static boolean checkPermission(Context context, String packageName, String permission) {
		return hasPermission(context, packageName, permission);
	}
}
