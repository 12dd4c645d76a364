// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.bland.Service): the SDK's own
// name (log tag) and the name of its preference file.
package jp.privavio.tracking.sp.android.bland;

public enum Service {
	name("PrivaVio"), preference("jp.privavio.tracking.preference");

	private final String text;

	Service(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
