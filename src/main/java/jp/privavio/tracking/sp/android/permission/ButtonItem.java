/*
 * Supplies the positive and negative button labels for a permission dialog, each read through
 * MetaDataProxy with "OK" or "NG" as the fallback.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class ButtonItem extends AbstractItem {

	/**
	 * Declares NameNotFoundException even though the body only stores the context, so callers must
	 * still catch it.
	 */
	public ButtonItem(final Context context) throws PackageManager.NameNotFoundException {
		super(context);
	}

	public final String getPositiveButtonName() {
		String value = MetaDataProxy.getString(this.getContext(), MetaData.alertButtonYes);
		// Both null and "" fall back, so a stored empty string cannot leave the button unlabeled.
		if (value == null || value.equals("")) value = "OK";
		return value;
	}

	public final String getNegativeButtonName() {
		String value = MetaDataProxy.getString(this.getContext(), MetaData.alertButtonNo);
		if (value == null || value.equals("")) value = "NG";
		return value;
	}

}
