/*
 * Hosts a web-based game menu in a WebView and turns page loads, link taps, back presses and
 * script calls into Handler messages for whoever supplied the Handler. initWebView must run before
 * any page loads, because it stores the Handler that every callback posts to and installs
 * GameMenuClient and the GameMenuJI bridge named "vividruntime". The client and the key handling
 * share pageLoaded, localMenuOpened and mReceivedError. The first finished page sets pageLoaded,
 * and after that each page start counts as a transition rather than the initial load. When
 * mPassThrough is set, key events skip this class's handling entirely.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceEndpoints;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.NetworkUtil;

public class GameMenuWebView extends JacketView {

	// ggee Social URLs 
	private final String primaryUrlPrefix = ServiceEndpoints.getInstance().getSocialGame(1);
	/**
	 * Links that begin with either prefix are never loaded here; shouldOverrideUrlLoading hands
	 * them to the Handler instead.
	 */
	private final String secondaryUrlPrefix = ServiceEndpoints.getInstance().getSocialGame(2);
	
	/**
	 * When true, dispatchKeyEvent defers every key to the superclass, so the back-key history step
	 * and the exit dialog are skipped.
	 */
	private boolean mPassThrough = false;
	private Handler handler;
	private String dialogTitle;
	/**
	 * Set by openLocalMenu and cleared again at every page start.
	 */
	private boolean localMenuOpened = false;
	/**
	 * Stays false until the first onPageFinished and decides which message onPageStarted sends.
	 */
	private boolean pageLoaded = false;
	
	public GameMenuWebView(Context context) {
		super(context);
	}
	
	/**
	 * Must be called once before loading. The handler is kept here as well as passed to the
	 * superclass because every callback in this class posts to it, and a null handler would make
	 * them throw.
	 */
	public void initWebView(Handler handler,String appId,String orientation,String cookieUrl,ProgressBar progressBar, String dialogTitle) {
		super.set(handler,appId,orientation,cookieUrl,progressBar);
		this.handler = handler;
		this.dialogTitle = dialogTitle;
		setWebViewClient(new GameMenuClient(getContext()));
		addJavascriptInterface(new GameMenuJI(), "vividruntime");
	}

	public void setPassThrough(boolean passThrough) {
		mPassThrough = passThrough;
	}

	private class GameMenuClient extends JacketWebClient {

		public GameMenuClient(Context context) {
			super(context);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			RuntimeLog.d("onPageStarted url:" + url);
			localMenuOpened = false;
			super.onPageStarted(view, url, favicon);
			// Before any page has finished, a start sends one message. Every later start counts as
			// a navigation and sends another, unless a local menu is open or the view is an
			// SNSTutorialWebView.
			if (pageLoaded) {
				// 画面遷移した
				if ((!localMenuOpened) && (!(view instanceof SNSTutorialWebView))) {
					Message msg = handler.obtainMessage(327683); 
					handler.sendMessage(msg); 
				}
			} else {
				// 初回のロード
				Message msg = handler.obtainMessage(327682); 
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Setting the flag before posting means the next onPageStarted is treated as a
			// transition; the finished URL travels as the message object.
			pageLoaded = true;
			RuntimeLog.d("onPageFinished url:" + url);
			// For highlight
			handler.sendMessage(handler.obtainMessage(393219, url)); 
			super.onPageFinished(view, url);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			// A true result means the shared handler already dealt with the error, so no local
			// error page is loaded.
			if (onRecievedErrorProcess(view, errorCode, description, failingUrl)) {
				return;
			}
			// 接続失敗
			setReceivedError(true);
			
			// The asset path still holds a %locale% token, so it goes through
			// NetworkUtil.convertLocal before loadAssetsErrorPage shows it with the failing URL.
			String fileName = 
				NetworkUtil.convertLocal(getContext(), "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html");
			loadAssetsErrorPage(fileName, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			RuntimeLog.d("shouldOverrideUrlLoading() url:" + url);

			// Returning true stops the WebView from navigating and leaves the URL to the Handler.
			// Other URLs follow the JacketWebClient rules.
			if (url.startsWith(primaryUrlPrefix) || url.startsWith(secondaryUrlPrefix)) {
				handler.sendMessage(handler.obtainMessage(393217, url)); 
				return true;

			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			// Only logs; the superclass callback is not invoked.
			RuntimeLog.d("doUpdateVisitedHistory() url:" + url + " isReload:" + isReload);
		}
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mPassThrough) {
			return super.dispatchKeyEvent(event);
		}
		RuntimeLog.d("GameMenuWebView dispatchKeyEvent:" + event.getKeyCode() + " " + event);
		boolean fRet = true;
		// Back is consumed, with fRet left true, on both press and release; every other key goes
		// to the superclass.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Tracking starts only on a first, non-repeated press, so a release is acted on only
			// if this view also saw the press, and repeats of a held key are ignored.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				mBackKeyTracking = true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
				mBackKeyTracking = false;
				// With history and no load error, the previous entry's URL is posted before
				// goBack, so the highlight matches the page about to show. Example: with entries A
				// and B and current index 1, lastUrl is A.
				if (canGoBack() && !mReceivedError) {
					// For highlight When going back in history ends up in the same url as startup url
					WebBackForwardList bfl = copyBackForwardList();
					String lastUrl = bfl.getItemAtIndex(bfl.getCurrentIndex() - 1).getUrl();
					RuntimeLog.d("dispatchKeyEvent() lastUrl:" + lastUrl);
					handler.sendMessage(handler.obtainMessage(393219, lastUrl)); 
					RuntimeLog.d("dispatchKeyEvent() goBack()");
					goBack(); 
				} else {
					// At the first page, or after a load error, a non-cancelable confirm dialog
					// appears instead. Only the positive button posts a message; the negative
					// button just closes it.
					try {
						final AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext());
						DialogUtil.setInvalidSearchButton(alertDlg);
						final String finish = getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_OKButton"));
						final String cancel = getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_OKCancel"));
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
					        	RuntimeLog.d("onClick:" + which);
					        	Message msg;
					            switch (which) {
					            case AlertDialog.BUTTON_POSITIVE:
					            	msg = handler.obtainMessage(6, null); 
									handler.sendMessage(msg); 
					                break;
					            case AlertDialog.BUTTON_NEGATIVE:
					                break;
					            default:
					                break;
					            }
							}
						};
						alertDlg.setCancelable(false);
						alertDlg.setTitle(dialogTitle);
						alertDlg.setMessage(getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_Title")));
						alertDlg.setPositiveButton(finish, listener);
						alertDlg.setNegativeButton(cancel, null);
						alertDlg.show();
					} catch(Exception e) {
					}
				}
			}
			break;
		default:
			fRet = super.dispatchKeyEvent(event);
			break;
		}
		return fRet;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Take focus on touch down
			final int action = event.getAction();
			// Masking strips the pointer-index bits. A primary touch-down takes focus so that
			// later key events reach this view, and the event is always passed on to the
			// superclass.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (!isFocused()) {
					requestFocus();
				}
				break;
			}
		} catch (Exception e) {
			RuntimeLog.e("onTouchEvent e:" + e.toString());
		}
		return super.onTouchEvent(event);
	}

	public void loadErrorPage() {
		// Loads the social error asset directly with loadUrl, unlike onReceivedError, which uses
		// loadAssetsErrorPage and sets the received-error flag.
		loadUrl(NetworkUtil.convertLocal(getContext(), "file:///android_asset/ggee/jacket/%locale%/view/error_social.html"));
	}
	
	@Override
	protected void openLocalMenu() {
		RuntimeLog.d("openLocalMenu ******");
		localMenuOpened = true;
	}
	
	/**
	 * Methods that page scripts reach through the vividruntime bridge. They run on the WebView's
	 * bridge thread and only post to the Handler, which leaves any UI work to the Handler's
	 * thread.
	 */
	public class GameMenuJI extends JI {

		@JavascriptInterface
		public void footerHighlight(String url) {
			RuntimeLog.d("GameMenuJI footerHighlight() url:" + url);
			handler.sendMessage(handler.obtainMessage(393218, url)); 
		}

		@JavascriptInterface
		public void footerHighlight() {
			RuntimeLog.d("GameMenuJI footerHighlight()");
			handler.sendMessage(handler.obtainMessage(393218, null)); 
		}

		@JavascriptInterface
		public void openTransparentView(String url) {
			RuntimeLog.d("GameMenuJI openTransparentView() url:" + url);
			handler.sendMessage(handler.obtainMessage(458754, url)); 
		}

	}
	
}
