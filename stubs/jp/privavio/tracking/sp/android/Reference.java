// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.Reference): the URL a browser
// hand-off opens.
package jp.privavio.tracking.sp.android;

public class Reference {
	private final String url;

	Reference(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
