/*
 * Static helpers for purchase notifications: parsing a coin count from display text, posting the
 * charge-success and recovery notifications, cancelling a notification, and reading the store
 * session key. Two static fields hold shared state. recoveryPending is set by
 * showRecoveryNotification and cleared by cancelNotification. monetaryUnit is set by
 * setMonetaryUnit or loaded from resources when empty. The recovery and cancel methods change the
 * flag at once on the calling thread but post the NotificationManager work to the main looper, so
 * the flag can change before the notification appears or goes away.
 */
package com.norratro.purchase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.service.SessionCookieUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 決済完了などの通知を行うクラス
 *
 */
public class CoinNotifier {
	
	/**
	 * 全角数字「０」のUTF-8バイト列
	 */
	private static final byte[] fullWidthZeroBytes = new byte[] {(byte) 0xef, (byte) 0xbc, (byte) 0x90};

	/**
	 * 全角数字「９」のUTF-8バイト列
	 */
	private static final byte[] fullWidthNineBytes = new byte[] {(byte) 0xef, (byte) 0xbc, (byte) 0x99};
	
	/**
	 * 全角カンマ「，」のUTF-8バイト列
	 */
	private static final byte[] fullWidthCommaBytes = new byte[] {(byte) 0xef, (byte) 0xbc, (byte) 0x8c};
	
	/**
	 * 回復状態の監視用フラグ
	 * 現在回復状態通知を出しているか監視する。
	 */
	private static boolean recoveryPending = false;
	
	/**
	 * Empty until setMonetaryUnit sets it or the first success notification loads the
	 * ggee_monetary_unit string; once non-empty it is reused and not reloaded.
	 */
	private static String monetaryUnit = "";
	
	/**
	 * 文字列からコイン数を取得します。
	 * 
	 * @param coinText 文字列
	 * @return コイン数。文字列に数値が含まれていない場合「-1」
	 */
	public static int parseCoinValue( final String coinText ) {

		// -1 is the result when no digits are found, the text is null or empty, or parsing throws.
		int val = -1;

		RuntimeLog.d("getCoinIntValue() coinText:" + coinText);
		if( coinText != null && coinText.length() != 0 ) {
			try {
				// Half-width and full-width commas are removed first, so "1,200 coins" parses as
				// 1200 rather than stopping at 1.
				String exNumeric = coinText.replaceAll("," , "" );
				exNumeric = exNumeric.replaceAll( new String( fullWidthCommaBytes, "UTF-8") , "" );
				
				// 半角数字の抽出
				Pattern p = Pattern.compile("([0-9]+)");
				Matcher m = p.matcher(exNumeric);
				// Pass 0 looks for half-width digits; only if none match is the matcher rebuilt
				// for full-width digits on pass 1. The first run found wins, so "Balance 30 (50)"
				// gives 30.
				for( int i = 0; i < 2; i++ ) {
					if( 1 == i ) {
						// 半角数字が見つからない場合は全角数字を抽出
						p = Pattern.compile("([" + new String( fullWidthZeroBytes, "UTF-8") + "-" + new String(fullWidthNineBytes , "UTF-8") + "]+)");
						m = p.matcher(exNumeric);
					}
					if( m.find() ) {
						// Integer.parseInt also accepts full-width digits, because it reads
						// Unicode decimal digits. A run too long for an int throws
						// NumberFormatException, which the catch logs, leaving val at -1.
						val = Integer.parseInt(m.group(0));
						break;
					}
				}
			} catch (Exception e) {
				RuntimeLog.d("getCoinIntValue() Exception e:" + e.toString());
			}
		}
		
		RuntimeLog.d("getCoinIntValue() val:" + val);
		return val;
	}
	
	/**
	 * 決済成功の通知を表示します。
	 * 
	 * @param context コンテキスト
	 */
	public static void showChargeSuccessNotification(final Context context) {
		RuntimeLog.v("showNotificationCoinChargeSuccess()");
		final long when = System.currentTimeMillis();
		// The current time cast to int is the notification id, so each success notification
		// normally gets a new id instead of replacing an earlier one. The cast can yield a
		// negative id.
		showChargeSuccessNotificationSub(context, (int)when, when);
	}
	
	/**
	 * 決済成功の通知を表示します。
	 * 
	 * @param context コンテキスト
	 * @param id 通知ID
	 */
	public static void showChargeSuccessNotificationWithId(final Context context, final int id) {
		RuntimeLog.v("showNotificationCoinChargeSuccess() id:" + id);
		showChargeSuccessNotificationSub(context, id, System.currentTimeMillis());
	}
	
	/**
	 * Formats the success text from a string resource with monetaryUnit and wraps the intent from
	 * ServiceManager.createIntent in a PendingIntent whose request code is the id. The
	 * notification is then posted under that same id. Any exception, including a missing resource,
	 * is logged and nothing is shown.
	 */
	private static void showChargeSuccessNotificationSub(final Context context, final int id, final long when) {
		RuntimeLog.v("showNotificationCoinChargeSuccessSub() id:" + id + " when:" + when);
		try {
			final ServiceManager mgr = ServiceManager.getInstance();

			String numAppId = mgr.getAppId();
			try {
				// The app id goes to createIntent only if it parses as an int. Any other value,
				// including null, becomes an empty string.
				Integer.parseInt(numAppId);
			} catch (final Exception e) {
				numAppId = "";
			}
			
			RuntimeLog.v("showNotificationCoinChargeSuccess() appId:" + numAppId);
			
			if (monetaryUnit == null || monetaryUnit.length() == 0) {
				monetaryUnit = context.getString(context.getResources().getIdentifier("ggee_monetary_unit", "string", context.getPackageName()));
			}
			
			final String text = context.getString(context.getResources().getIdentifier("ggee_notification_msg_coin_charge_success", "string", context.getPackageName()), monetaryUnit);
			
			// 通知をクリックしたときのインテント
			final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
			final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, ServiceManager.getInstance().createIntent(numAppId), flags);
			
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			final Notification notification = NotificationBuilder.create(context, id, text, System.currentTimeMillis(), pendingIntent);
			notificationManager.notify(id, notification);
		} catch (Exception e) {
			RuntimeLog.e("showNotificationCoinChargeSuccess() Exception e:" + e.toString());
		}
	}
	
	/**
	 * 回復状態の通知を表示します。.
	 * 
	 * @param context コンテキスト.
	 * @param id 通知ID.
	 * @param when 通知時刻.
	 */
	public static void showRecoveryNotification(final Context context, final int id, final long when) {
		// Set before posting, so isRecoveryPending reports true while the notification is still
		// queued on the main thread.
		recoveryPending = true;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			@Override
			public void run() {
				RuntimeLog.v("showNotificationRecovery() id:" + id + " when:" + when);
				try {
					final int resId = context.getResources().getIdentifier("ggee_notification_msg_coin_charge_recovery", "string", context.getPackageName());
					final String text = context.getString(resId);
					// 通知をクリックしたときに、なにも処理を行わない。
					final Intent intent = new Intent();
					// Every recovery notification uses request code 0 and the same empty Intent,
					// whatever its id.
					final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
					final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					final Notification notification = NotificationBuilder.create(context, id, text, System.currentTimeMillis(), pendingIntent);
					// 通知を消されないようにする
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					notificationManager.notify(id, notification);

				} catch (Exception e) {
					RuntimeLog.e("showNotificationRecovery()", e);
				}
			}
		});
	}
	
	/**
	 * 通知をキャンセルします。.
	 * 
	 * @param ctx コンテキスト.
	 * @param id 通知ID.
	 */
	public static void cancelNotification(final Context ctx, final int id) {
		// Cleared at once; the cancel itself runs later on the main looper.
		recoveryPending = false;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			@Override
			public void run() {
				final NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(id);
			}
		});
	}
	
	/**
	 * 回復状態の通知を出しているか検査します。.
	 * 
	 * @return 回復通知を出しているならtrue.
	 */
	public static boolean isRecoveryPending() {
		return recoveryPending;
	}
	
	/**
	 * ゲームURLに対応する値をSessionCookieUtilから取得します.
	 * 
	 * @param ctx コンテキスト
	 * @return ゲームURLに対応する値
	 */
	public static String getStoreSessionKey(Context ctx) {
		SessionCookieUtil.ensureCookieSyncManager(ctx);
		// The key is looked up for the store's game/ path, after ensureCookieSyncManager has been
		// called on the context.
		return SessionCookieUtil.getKey(ctx, ServiceUrls.getStoreRoot() + "game/", true, true);
	}
	
	/**
	 * 通貨単位の文字列を設定します
	 * 
	 * @param unit 通貨単位
	 */
	public static void setMonetaryUnit(final String unit) {
		monetaryUnit = unit;
	}
}
