/*
 * Supplies the opt-out checkbox label and the close-button label for a permission dialog, each
 * read through MetaDataProxy with a fixed Japanese default when the value is null or empty.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class ChecBoxItem extends AbstractItem {

	public ChecBoxItem(final Context context) throws PackageManager.NameNotFoundException {
		super(context);
	}

	public final String getDenySelection() {
		String value = MetaDataProxy.getString(this.getContext(), MetaData.alertDenySelection);
		// Example: with alertDenySelection in neither preferences nor metadata, getString returns
		// null and this default label is used.
		if (value == null || value.equals("")) value = "IMEIを送信しない";
		return value;
	}

	/**
	 * Reads alertButtonClose rather than alertButtonYes, so this label is independent of
	 * ButtonItem's positive button.
	 */
	public final String getPositiveButtonName() {
		String value = MetaDataProxy.getString(this.getContext(), MetaData.alertButtonClose);
		if (value == null || value.equals("")) value = "閉じる";
		return value;
	}

}
