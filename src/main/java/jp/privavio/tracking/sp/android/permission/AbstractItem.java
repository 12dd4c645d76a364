/*
 * Base for permission-dialog items: it reads the shared title and description through
 * MetaDataProxy and gives subclasses the stored context for their own lookups.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public abstract class AbstractItem {

	/**
	 * Kept exactly as passed; every lookup here and in subclasses resolves preferences and
	 * metadata through it.
	 */
	private Context applicationContext = null;

	public AbstractItem(final Context context) {
		this.applicationContext = context;
	}

	public final String getTitle() {
		String value = MetaDataProxy.getString(this.applicationContext, MetaData.alertTitle);
		// Only null is replaced; a stored empty string is returned as is and no default text is
		// supplied.
		if (value == null) value = "";
		return value;
	}

	public final String getDescription() {
		String value = MetaDataProxy.getString(this.applicationContext, MetaData.alertDescription);
		if (value == null) value = "";
		return value;
	}

	protected final Context getContext() {
		return this.applicationContext;
	}

}
