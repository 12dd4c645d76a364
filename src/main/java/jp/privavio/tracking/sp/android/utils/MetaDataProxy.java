/*
 * Both put methods write only to preferences, so a stored value shadows the manifest value for
 * every later read of that key. The class holds no state: each call fetches preferences and the
 * meta-data bundle afresh. Lookup failures never propagate from the getters; getString yields null
 * and getBoolean yields the caller's default.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;

/**
 * <h1>MetaDataクラスへの値の取得に関する委譲処理を行います.</h1>
 * <p>	
 * 実行環境のMetaDataクラスに対して、<br>
 * 外部ファイルから(AndroidManifestなど)取得したライブラリの<br>
 * 識別毎のデータを扱います。<br>
 * また、取得の際はデータ保存領域を優先的に検索します。<br>
 * </p> 
 *
 */
public final class MetaDataProxy {

	private MetaDataProxy() {}

	public static void putString(Context context, MetaData key, String value) {

		SharedPreferences sp = getPreferences(context);
		// commit() writes synchronously, so a getString made right afterwards in this process sees
		// the new value.
		sp.edit().putString(key.getText(), value).commit();
	}
	
	public static void putBoolean(Context context, MetaData key, boolean value) {
		
		SharedPreferences sp = getPreferences(context);
		sp.edit().putBoolean(key.getText(), value).commit();
	}

	/**
	 * 指定されたキーに対応するデータとしてString値を取得します。<br>
	 * データ保存領域を優先的に検索し、存在しない場合は<br>
	 * 外部ファイル(AndroidManifest.xmlなど)から取得したデータを<br>
	 * 検索します。
	 * @param context
	 * @param key
	 * @return キーに対応するデータ。存在しない場合はnull。
	 */
	public static String getString(Context context, MetaData key) {

		String value = null;

		SharedPreferences sp = getPreferences(context);
		// contains decides the source: once a key exists in preferences, the manifest is never
		// consulted for it.
		if (sp.contains(key.getText())) {
			// SharedPreferences.getString throws ClassCastException if the key was stored with
			// another type, such as a boolean.
			value = sp.getString(key.getText(), null);

		} else {
			try {
				value = getBundle(context).getString(key.getText());
			} catch (PackageManager.NameNotFoundException e) {
				// 取得に失敗した場合、nullが返る
			}
		}

		return value;
	}

	/**
	 * <h1>指定されたキーに対応するデータとしてboolean値を取得します.</h1>
	 * <p>	
	 * データ保存領域を優先的に検索し、存在しない場合は<br>
	 * 外部ファイル(AndroidManifest.xmlなど)から取得したデータを<br>
	 * 検索します。
	 * </p> 
	 * 
	 * @param key
	 * @param defaultBoolean デフォルト値
	 * @return キーに対応するデータ。存在しない場合は引数で指定されたデフォルト値。
	 */
	public static boolean getBoolean(Context context, MetaData key, boolean defaultBoolean) {

		SharedPreferences sp = getPreferences(context);
		boolean result = defaultBoolean;

		if (sp.contains(key.getText())) {
			result = sp.getBoolean(key.getText(), result);
		} else {
			try {
				// Bundle.getBoolean returns the default when the key is missing or holds a value
				// of another type.
				result = getBundle(context).getBoolean(key.getText(), result);
			} catch (PackageManager.NameNotFoundException e) {
				// 取得に失敗した場合、デフォルト値が返る
			}
		}

		return result;
	}

	/**
	 * SharedPreferencesを取得する.<br>
	 * 
	 * @param context
	 * @return SharedPreferences 
	 */
	public static SharedPreferences getPreferences(Context context) {

        // All classes here share this one private file, including the OpenedBrowser flag written
        // by TrackVirgin.
        return context.getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE );
	}

	
	private static Bundle getBundle(Context context) throws PackageManager.NameNotFoundException {
		Bundle result = null;

		try {
			result = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// An app that declares no meta-data has none: read as an empty bundle.
			if (result == null) {
				result = new Bundle();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Logged and rethrown so that each public getter applies its own fallback value.
			Logger.error("ApplicationInfo", "取得に失敗しました", e);
			throw e;
		}

		return result;
	}

}
