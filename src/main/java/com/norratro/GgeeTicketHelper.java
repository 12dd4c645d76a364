/*
 * Gives TicketHelper the device language and, from the GgeeSdk instance, the app name and version;
 * the two SDK getters need GgeeSdk created first.
 */
package com.norratro;

import android.content.Context;

import com.norratro.ticket.TicketHelper;

import java.util.Locale;

/**
 * GgeeActivity のチケットヘルパー。ゲームメニューとバージョン表示に SDK の情報を渡す。
 */
public class GgeeTicketHelper extends TicketHelper {

	public GgeeTicketHelper(Context context) {
		super(context);
	}

	/**
	 * 端末の言語
	 */
	@Override
	public String getLocale() {
		// Only the language code, e.g. "ja" on a ja_JP device.
		return Locale.getDefault().getLanguage();
	}

	/**
	 * メニューに表示するアプリ名
	 */
	@Override
	public String getMenuContent() {
		return GgeeSdk.getInstance().getApplicationName();
	}

	/**
	 * SNS(チケット)のバージョン
	 */
	@Override
	public String getAppVersion() {
		return GgeeSdk.getInstance().getSnsVersionName();
	}
}
