/*
 * Every lifecycle call (setContext, setKey, setRootTag) funnels into setupSession, which reads the
 * AccessCode metadata through MetaDataProxy using the stored context. The key and tag themselves
 * are not kept. Once valid, the tracking calls check mIsValid and mMarsUse before calling
 * PrivaVioConnector, and the purchase calls build action keys from the app id that ServiceManager
 * returns. The two static helpers read the same metadata without any instance state.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

import org.json.JSONObject;

/**
 * Sends only launch events and purchase action keys through PrivaVioConnector. A session is valid
 * only when the AccessCode metadata is non-empty.
 */
public final class TrackerMars implements noProguardInterface, ITracker
{
	private Context  mContext  = null;
	private boolean  mIsValid  = false;
	private String   mPageName = null;
	/**
	 * Set together with mIsValid and cleared with it in stopSession.
	 */
	private boolean  mMarsUse  = false;

	/**
	 * Limit for item purchase keys; the price is appended only while the key stays within it.
	 */
	private static final int  ACTION_KEY_MAX_LENGTH = 30;
	private static final String PARAM_NAME_UDID       = "udid";
	private static final String PARAM_NAME_ACCESSCODE = "accessCode";

	/**
	 * Until a session is valid, each call replaces the context and rechecks the metadata.
	 */
	public void setContext(Context context)
	{
		if(!mIsValid)
		{
			mContext = context;
			setupSession();
		}
	}

	/**
	 * Both arguments are ignored; only setupSession is retried.
	 */
	public void setKey(String key, String website)
	{
		if(!mIsValid)
		{
			setupSession();
		}
	}

	public void setRootTag(String tag)
	{
		if(!mIsValid)
		{
			setupSession();
		}
	}

	/**
	 * Any Throwable from the metadata read is logged and leaves the session invalid.
	 */
	private void setupSession()
	{
		try
		{
			RuntimeLog.d("setupSession()");

			if (mIsValid)
			{
				stopSession();
			}
			String access_code = MetaDataProxy.getString(mContext, MetaData.AccessCode);
			if (access_code != null && access_code.length() > 0)
			{
				mMarsUse = true;
				mIsValid = true;
			}
		}

		catch (Throwable e)
		{
			RuntimeLog.e("Get Mars Setup fail ");
			RuntimeLog.d(e.toString());
		}

		mPageName = null;
	}

	public void stopSession()
	{
		try
		{
			RuntimeLog.d("stopSession()");
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
		mMarsUse  = false;
		mIsValid  = false;
	}

	public void dispatch()
	{
		try
		{
			if(mIsValid)
			{
				RuntimeLog.d("dispatch()");
			}
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
	}

	public void trackPageView(String page)
	{
		try
		{
			if(mIsValid)
			{
				RuntimeLog.d("trackPageView(" + page + ")");
			}
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
		mPageName = page;
	}

	/**
	 * Only the actions initial and launch reach PrivaVioConnector.track; all others are just
	 * logged. A null action throws and is caught below.
	 */
	public void trackEvent(String action)
	{
		try
		{
			if(mIsValid)
			{
				RuntimeLog.d("trackEvent(" + action + ")");
				if (mMarsUse == true) {
			        // 初回起動時、アプリ起動時計測 起動時計測は人力
					if ( action.equals("initial") || action.equals("launch") )
					{
				        PrivaVioConnector.track(mContext);
					}
				}
			}
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
	}

	/**
	 * Logged only; nothing is sent.
	 */
	public void trackEventWithInt(String action, TrackingUtil.IntFormat labelFormat,int value)
	{
		try
		{
			if(mIsValid)
			{
				RuntimeLog.d("trackEventWithInt()");
			}
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
	}

	public void trackEventWithString(String action, String value)
	{
		try
		{
			if(mIsValid)
			{
				RuntimeLog.d("trackEventWithString()");
			}
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
	}

	/**
	 * The key is the app id, then G, then the unpadded coin count, so app id 123 and 500 coins
	 * give 123G500. A zero or negative count sends nothing.
	 */
	public void trackPurchaseCoin(String iapType, int coins, String iapId)
	{
		try
		{
			if(mIsValid)
			{
				RuntimeLog.d("trackPurchaseCoin(" + iapType + "," + coins + "," + iapId + ")");

				// コイン購入イベント ※購入時計測
				if (mMarsUse) {
					if ( coins > 0 ) {
				        String key = ServiceManager.getInstance().getAppId() + "G" + coins;

				        RuntimeLog.d("Action Key:" + key);
				        PrivaVioConnector.event(mContext, key);
					}
				}
			}
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
	}

	/**
	 * The key is the app id, I, the coins as ten zero-padded digits, then G. For app id 123, 50
	 * coins and price 120, the base 123I0000000050G has 15 characters; adding 3 for the price
	 * gives 18, within 30, so 123I0000000050G120 is sent. itemCode is not part of the key.
	 */
	public void trackPurchaseItem(String itemName, String itemCode, int itemPrice, int coins, String JPYPaymentId)
	{
		try
		{
			if(mIsValid)
			{
				RuntimeLog.d("trackPurchaseItem(" + itemName + "," + itemCode + "," + itemPrice + "," + coins + "," + JPYPaymentId + ")");

				// アイテム購入イベント
				if (mMarsUse) {

			        String key = ServiceManager.getInstance().getAppId()
			        		     .concat("I")
				                 .concat(String.format("%010d", coins))
				                 .concat("G");

			        // 購入価格を連結してもkeyが30文字以内に収まる場合のみ、keyに連結する
		            if ( key.length() + String.valueOf(itemPrice).length() <= ACTION_KEY_MAX_LENGTH)
		            {
		            	key = key + String.valueOf(itemPrice);
		            }

			        RuntimeLog.d("Action Key:" + key);
			        PrivaVioConnector.event(mContext, key);
				}
			}
		}
		catch (Throwable e)
		{
			RuntimeLog.e(e);
		}
	}

	// Nothing method
	public void setAttributeInt(boolean isShared, final int level, String key, TrackingUtil.IntFormat labelFormat, int value)
	{
	}

	// Nothing method
	public void setAttributeString(boolean isShared, final int level, String key, String value)
	{
	}

	/***
	 * 動的データ取り込み (MarsAppInfo)
	 */
	public static String getAppInfo(Context context)
	{
		RuntimeLog.d("getAppInfo");
		// Returns a JSON object with accessCode and the PrivaVioDevice id as udid when the
		// metadata is present. It returns an empty string when the metadata is absent or anything
		// fails, never null.
		String result = "";
		try
		{
			String access_code = MetaDataProxy.getString(context, MetaData.AccessCode);
			if (access_code != null && access_code.length() > 0)
			{
				JSONObject jsonInfo = new JSONObject();
				String    udid = PrivaVioDevice.getId(context);
				jsonInfo.put(PARAM_NAME_ACCESSCODE, access_code);
				jsonInfo.put(PARAM_NAME_UDID, udid);
				result = jsonInfo.toString();
			}
			else
			{
				RuntimeLog.d("not MARS");
			}

		}
		catch (Throwable e)
		{
			RuntimeLog.e("Get Mars Appinfo fail ");
			RuntimeLog.d(e.toString());
			result = "";
		}
		return result;
	}

	/***
	 * MARSメタ有無チェック
	 */
	public static boolean getMarsStatus(Context context) {
		RuntimeLog.d("getMarsStatus");
		// Same metadata test as setupSession, without touching instance state; any failure reads
		// as false.
		boolean status = false;
		try
		{
			String access_code = MetaDataProxy.getString(context, MetaData.AccessCode);
			if (access_code != null && access_code.length() > 0)
			{
				status = true;
			}
			else
			{
				RuntimeLog.d("not MARS");
				status = false;
			}

		}
		catch (Throwable e)
		{
			RuntimeLog.e("Get Mars Status fail ");
			RuntimeLog.d(e.toString());
			status = false;
		}
		return status;
	}
}
