// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.code.BrowserStatus): whether
// the app's browser hand-off is switched on.
package jp.privavio.tracking.sp.android.code;

public enum BrowserStatus {
	active, inactive
}
