/*
 * Resets the account: resetAccount deletes the app's databases and cache directories, clears
 * PrefStore, shows a finish dialog and sets restartPending. A later restartApp call then
 * relaunches this package's launcher activity and kills the current process. restartApp does
 * nothing until resetAccount has run, so the two must be called in that order. The remaining
 * methods here are empty or return fixed values (supported, not locked, status 0, auto-launch
 * allowed) for subclasses to override.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.service.PackageResource;
import com.norratro.ticket.TicketListeners.MenuListener;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.FileUtil;

import java.io.File;
import java.util.List;

/**
 * メニューをまとめるAbstractクラス
 */
public abstract class AbstractTicketMenu implements TicketMenuCallback{

	/**
	 * resetAccount casts this to Activity for its finish dialog, so account reset needs an
	 * Activity here.
	 */
	private Context context;
	
    /**
     * 全削除後にアプリを再起動するかどうか
     */
	private boolean restartPending = false;
	
    public AbstractTicketMenu(Context context) {
    	super();
    	this.context = context;
    
    }
    
    protected Context getContext(){
		return this.context; 	
    }

    /**
     * 全削除後の場合、アプリを再起動する。
     * それ以外は何もしない。
     * 
     */
    @Override public void restartApp() {
        // 全削除後のapp再起動
        if (this.restartPending) {
            String launcherClassName = null; // 起動するActivityのクラス名
            RuntimeLog.d("all delete restart");
            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Lists every launcher activity on the device and keeps the ones in this package; if
            // several match, the last one in the list wins.
            final List<ResolveInfo> resInfos = getContext().getPackageManager().queryIntentActivities(intent, 0);
            for (int i = 0; i < resInfos.size(); i++) {
                final ResolveInfo resInfo = resInfos.get(i);
                if (resInfo.activityInfo.packageName.equals(getContext().getPackageName())) {
                    launcherClassName = resInfo.activityInfo.name;
                }
            }
            // When no launcher activity of this package is found, nothing is started and the
            // process keeps running.
            if (launcherClassName != null) {
                final Intent launchIntent = new Intent("android.intent.action.MAIN");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launchIntent.setClassName(getContext().getPackageName(), launcherClassName);
                getContext().startActivity(launchIntent);

                // プロセスごと終了する
                Process.killProcess(Process.myPid());
            }
        }
    }

	/**
	 * ダミー
	 */
	@Override
	public void onPauseGame() {}

    /**
     * ダミー リスナーインタフェース
     */
    @Override
	public void setMenuListener(MenuListener listener) {

	}

	/**
	 * ダミー
	 */
	@Override
	public void onStopGame() {}

	/**
	 * ダミー
	 */
	@Override
	public void reload() {}

	/**
	 * ダミー
	 */
	@Override
	public void onGameLoaded() {}

	/**
	 *  ダミー
	 */
	@Override
	public void initializeGame() {

	}

    /**
     * reset.
     */
    @Override
    public void resetAccount() {
        try {
            RuntimeLog.d("resetAccount start");
            // The flag goes first so that restartApp restarts even if deletion or the dialog below
            // throws.
            this.restartPending = true;
            final ApplicationInfo appInfo =
                            getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0);
            // Paths are dataDir plus separator, "databases" or "cache" and a separator, e.g.
            // "/data/data/pkg" gives "/data/data/pkg/databases/".
            FileUtil.deleteDir(new File(appInfo.dataDir.concat(File.separator).concat("databases").concat(File.separator)));
            FileUtil.deleteDir(new File(appInfo.dataDir.concat(File.separator).concat("cache").concat(File.separator)));
            PrefStore.clearAll(getContext());
            // The cast throws ClassCastException when the context is not an Activity; the catch
            // below then also skips the cookie removal.
            DialogUtil.drawFinishDlg((Activity)getContext(),getContext(), getContext().getString(PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_all_uninstall_complete")), true, null);
            // Cookies are removed only on KITKAT (API 19) and later; on older versions they stay
            // in place.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
        } catch (final Exception e) {
        	RuntimeLog.e("resetAccount error", e);
        }
    }

	/**
	 * ダミー
	 */
	@Override
	public void onCheckUpdateEvent() {}

	/**
	 * ダミー
	 */
	@Override
	public void setRuntime(boolean isRuntime) {

	}

	/**
	 * ダミー
	 */
	@Override
	public boolean isSupported() {
		return true;
	}

    /**
     * 常に false を返す
     */
    @Override
	public boolean isLocked() {
		return false;
	}

	/**
	 * 常に 0 を返す
	 */
	@Override
	public int getStatus() {
		// TicketGameMenu passes this value to GameDataVerifier as its mode.
		return 0;
	}

	/**
	 * ダミー
	 */
	@Override
	public boolean canAutoLaunch() {
		return true;
	}
    
}
