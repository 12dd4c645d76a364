// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.code.MetaData): the
// settings the SDK reads; getText is the meta-data / preference key, the constant's own name.
package jp.privavio.tracking.sp.android.code;

public enum MetaData {
	AccessCode, RedirectUrl, alertTitle, alertDescription, alertButtonYes, alertButtonNo, alertDenySelection,
	alertButtonClose;

	public String getText() {
		return name();
	}
}
