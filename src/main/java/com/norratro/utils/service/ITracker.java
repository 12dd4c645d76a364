/*
 * Sets the contract for the trackers that TrackingUtil calls in turn. It groups setup calls
 * (context, key, root tag), hits (page views, events, purchases), attributes, and session and
 * dispatch control.
 */
package com.norratro.utils.service;

import android.content.Context;

/**
 * トラッカー共通インターフェース
 * TrackingUtil hands every call to each tracker; a tracker ignores calls until its session is
 * valid.
 */
public interface ITracker {
	void setContext(Context context);

	void setKey(String key, String secret);

	void setRootTag(String tag);

	void stopSession();

	void dispatch();

	void trackPageView(String page);

	void trackEvent(String method);

	/**
	 * The format turns the int into the label that is sent, so one value can be reported in
	 * different forms.
	 */
	void trackEventWithInt(String method, TrackingUtil.IntFormat format, int value);

	void trackEventWithString(String method, String value);

	void trackPurchaseItem(String name, String code, int price, int count, String iapid);

	void trackPurchaseCoin(String type, int coins, String iapid);

	void setAttributeInt(boolean visitor, int id, String name, TrackingUtil.IntFormat format, int value);

	void setAttributeString(boolean visitor, int id, String name, String value);
}
