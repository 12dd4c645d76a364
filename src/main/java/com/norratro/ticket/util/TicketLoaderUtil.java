/*
 * Static helpers for the ticket app: storage checks and paths, login detection, a one-time
 * home-screen shortcut offer and a reward-browser flag. sRootDir caches the storage directory,
 * either set directly or filled from getAppRootDir on the first getRootDir call. mStart is a
 * process-wide flag set by startRewardBrowser and cleared by resetRewardBrowser. makeShortcutCheck
 * records its offer in preferences before it shows the dialog, and accepting the dialog runs
 * makeShortcut.
 */
package com.norratro.ticket.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.utils.service.SessionCookieUtil;

import java.io.File;
import java.util.List;

public class TicketLoaderUtil implements noSdkProguardInterface{

	/**
	 * Null means not yet resolved; setRootDir(null) puts it back, so the next getRootDir
	 * recomputes it.
	 */
	private static String sRootDir = null;
	
	private static boolean mStart = false;

	/**
	 * SDカードがマウントされてるか
	 * @return マウントされていればtrue
	 */
	public static boolean isSDCardStatus(Activity activity, Context context){
		try{
			String extStore = Environment.getExternalStorageState();
			if (extStore.equals( Environment.MEDIA_MOUNTED ) == false) {
				// With a null activity no dialog is shown and the method only returns false.
				if(activity != null){
					String errstr = null;
					if (extStore.equals( Environment.MEDIA_SHARED )) {// USBマスストレージ
						errstr = context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_sdcard_busy_dlg_msg"));
				    }
					else { // any other state is also an error
						errstr = context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_no_sdcard_dlg_msg"));
					}
					DialogUtil.drawFinishDlg(activity, context, errstr, true, null);
				}
				return false;
			} else {
				try {
					// 外部ストレージにアクセスできるか確認
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						// Touches the app's external files directory as an access probe; any
						// exception here, including a null directory, shows the busy dialog and
						// returns false.
						File todir = context.getExternalFilesDir(null);
						todir.getPath();
					}
				}
				catch( Exception e ) {
					DialogUtil.drawFinishDlg(activity, context, context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_sdcard_busy_dlg_msg")), true, null);
					return false;
				}
			}
		}catch(Exception e){
			RuntimeLog.e("isSDCardStatus error", e);
		}
		// Exceptions outside the probe are only logged, so they still yield true.
		return true;
	}
	
	/**
	 * フレンズログイン済みか
	 * @param context
	 * @return true：ログイン済み、false：未ログイン
	 */
	public static boolean isLogin(Context context , String url){
		boolean ret = false;
		try{
			RuntimeLog.d("isLogin");
			try {
				String sessionCookie = SessionCookieUtil.getKey(context,url, true, true);
				// Logged in means a non-empty cookie; an exception from getKey, or a null result,
				// leaves ret false.
				if(sessionCookie.length() > 0){
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}catch (Exception e) {
			RuntimeLog.e("isLogin error:"+e.toString());
		}
		return ret;
	}
	/**
	 * フレンズログインを共有から取得
	 * @param context
	 * @return true：ログイン済み、false：未ログイン
	 */
	public static boolean isLoginShareData(Context context){
		boolean ret = false;
		try{
			RuntimeLog.d("isLoginShareData");
			try {
				String friendsKey = PrefStore.getString(context, "local_lsik", "nvme0oda4tyu3gjs");
				// Same rule as isLogin, but the key is read from stored preferences instead of the
				// cookie store.
				if(friendsKey.length() != 0){
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}catch (Exception e) {
			RuntimeLog.e("isLoginShareData error:"+e.toString());
		}
		return ret;
	}

	/**
	 * ストレージディレクトリパスを設定
	 * @param rootPath ストレージディレクトリパス / なし
	 */
	public static void setRootDir(String rootPath){
		RuntimeLog.d("setRootDir:"+rootPath);
		sRootDir = rootPath;
	}
	
	/**
     * ゲーム用の保存ディレクトリを取得します
     *
     * @return 保存ディレクトリパス / なし
     */
	public static String getRootDir(Context context){
		if(sRootDir == null){
			// The path is filled only once; later calls return the cached value even if storage
			// changes.
			sRootDir = getAppRootDir(context);
		}
		return sRootDir;
	}
	
	public static String getAppRootDir(Context context){
		try{
			// API 8 and above use getExternalFilesDir. Older devices, or an exception, fall back
			// to the built path below: for package com.example that is
			// <external>/Android/data/com.example/files/, which ends with a slash, unlike getPath.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				File todir = context.getExternalFilesDir(null);
				return todir.getPath();
			}
		}catch(Exception e){
			RuntimeLog.e("error getAppRootDir", e);
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"Android"
			+"/"+"data"
			+"/"+context.getPackageName()
			+"/"+"files"
			+"/";
	}
    
    public static String getOldRootDir(){
		// Legacy layout: RuntimeApps under external storage, plus the ticket data directory name
		// from ServiceManager.
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"RuntimeApps"+"/"+ServiceManager.getInstance().getTicketDataDirectory();
	}
	
	/**
	 * ローカライズ文字に変換
	 *@param context コンテキスト
	 *@param url 変換するURL
	 *@return 変換されたURL
	 */
	public static String oldConvertStringLocal(Context context,String url){
		return NetworkUtil.convertLocal(context, url);
	}
	
	public static void makeShortcutCheck(final Context context, Handler handler){
		// The flag is written before the dialog appears, so the offer is shown at most once,
		// whether or not the user accepts.
		if( PrefStore.getString( context, "make_shortcut", "PREF_PASSWORD_PLACEHOLDER_2").length() == 0 ){
			RuntimeLog.d("makeShortcutCheck dialog");
			PrefStore.putString( context, "make_shortcut", "1", "PREF_PASSWORD_PLACEHOLDER_2" );
			DialogInterface.OnClickListener onOKClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					makeShortcut(context);
				}
			};
			DialogUtil.showUIThreadYesNoPopup( handler, context, PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_shortcut_confirm"), onOKClick, null );
		}
	}

    /**
	 * ショートカット作成
	 * @param context コンテキスト
	 */
	public static void makeShortcut(Context context){
		try {
			RuntimeLog.d("makeShortcut");
			String startname = null;
			int iconId   = PackageResource.getInstance().getIdentifier("drawable", "ggee_icon");
			String title = context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_application_game_name"));

			// アプリの情報を取得
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);
			// Takes the first launcher activity in this package, with its class name, label and
			// icon. It uses the application's label or icon when the activity's value is 0.
			for (int j = 0; j < list.size(); j++) {
				ResolveInfo info = list.get(j);
				//パッケージ名が同じ場合はゲームの情報
				if(info.activityInfo.packageName.equals(context.getPackageName())){
					//開始アクティビティを取得
					startname = info.activityInfo.name;
					//タイトルを取得
					title = info.activityInfo.labelRes == 0?
							context.getString(context.getApplicationInfo().labelRes):
								context.getString(info.activityInfo.labelRes);
					//アイコンを取得
					iconId = info.activityInfo.icon == 0? context.getApplicationInfo().icon : info.activityInfo.icon;
					break;
				}
			}
			RuntimeLog.d("startname:"+startname);
			RuntimeLog.d("iconId:"+iconId);
			//error
			if(startname == null){
				// With no launcher activity in this package, nothing is broadcast.
				return;
			}

			final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.setClassName(context.getPackageName(), startname);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, iconId);

			// sendBroadcast gives no result, so the caller cannot tell whether a launcher added
			// the shortcut.
			final Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			//インテントを渡す
			installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
			//タイトル
			installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			//アイコン
			installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

			//インストール開始
			context.sendBroadcast(installIntent);
		}catch (Exception e) {}
	}
	
	/**
	 * 再開用にセットする
	 */
	public static void startRewardBrowser(){
		// Read by isRewardBrowser and cleared by resetRewardBrowser.
		mStart = true;
	}

	/**
	 * 開始状態をクリア
	 */
	public static void resetRewardBrowser(){
		mStart = false;
	}
	
	/**
	 * 再開ブラウザか
	 * @return trueなら再開ブラウザ
	 */
	public static boolean isRewardBrowser(){
		// The flag lives only in memory, so it is false again after the process restarts.
		return mStart;
	}

}
