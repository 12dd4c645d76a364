/*
 * Mirrors web view load progress on a progress bar.
 */
package com.norratro.ticket;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * ログイン画面用WebChromeClient。読み込みの進捗をプログレスバーに表示し、完了で隠す。
 */
public class TicketWebChromeClient extends WebChromeClient {

	private ProgressBar progressBar;

	/**
	 * A null bar is allowed; progress updates are then ignored.
	 */
	public TicketWebChromeClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (this.progressBar != null) {
			this.progressBar.setProgress(newProgress);
			// Any value under 100 keeps the bar visible; reaching 100 hides it with GONE, so it
			// takes no layout space. A later load that starts lower shows it again.
			this.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		}
	}
}
