/*
 * A WebView that runs the ticket flow. load configures JavaScript, the user agent and a script
 * bridge named "vividruntime", and builds the query and post strings that every later page load
 * sends. Pages go through loadUrlWithParams, which loads local asset pages directly and posts to
 * remote ones. RpkController reports download results through loadListener, which launches the
 * game, shows the menu or switches to a local error page, while the bridge lets page scripts call
 * the controller, the menu handler and the activity. load must run before loadLogin, loadMenu or
 * any bridge call, since rpkController, menuHandler and requestParams stay null until then.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.FileUtil;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.DeviceTokenProvider;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.utils.service.QueryParams;
import com.norratro.utils.service.TrackerMars;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.UniqueIdUtil;

import java.io.File;

import org.apache.http.util.EncodingUtils;

public class TicketLoaderWebView extends WebView {
	/**
	 * Read from ServiceManager once, when the class initializes, so later changes there are not
	 * seen.
	 */
	private static final String baseUrl = ServiceManager.getInstance().getServerAddress();
	private static final String loginUrl = ServiceManager.getInstance().getLoginUrl();
	private static final String trialOvertimeUrl = TicketLoaderWebView.baseUrl +  "view/ticket/trialOvertime.html";

	/**
	 * A Handler created without a Looper binds to the constructing thread; the code posts page
	 * loads and dialogs through it from listener and bridge callbacks.
	 */
	private Handler handler;
	private TicketWebViewClient webClient = null;
	private MenuHandler menuHandler;
	private RpkController rpkController;
	private String applicationId;

	private String requestParams;
	private String postParams = "";

	/**
	 * Pairs a back DOWN with its UP so that an UP whose DOWN went elsewhere is ignored.
	 */
	protected boolean backKeyPressed = false;

	private int lastErrorCode = 0;

	/**
	 * Type codes: 0 launches the game, 1 shows the menu, 2 is an error and 3 a cancelled download;
	 * any other value is ignored. In update mode, 2 and 3 show a finish dialog instead of a page.
	 */
	private GameDataListener.OnloadUrlListener loadListener = new GameDataListener.OnloadUrlListener() {
		@Override
		public void onLoadUrl(final int type) {
			try {
				RuntimeLog.d("GameDataListener.OnloadUrlListener type:" + type);
				switch (type) {
				case 0:
					// Called directly on the listener's thread, unlike the other cases, which post
					// to the handler.
					menuHandler.launchGame();
					break;
				case 1:
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadMenuDefault();
						}
					});
					break;
				case 2:
				case 3:
					if (rpkController.isUpdateMode()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
						        DialogUtil.drawFinishDlg(null, getContext(), getContext().getString(PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_update_error")), false, null);
							}
						});
					} else {
						if (type == 2) {
							loadLocalPage("file:///android_asset/ggee/webview/%locale%/view/error.html");
						} else if (type == 3) {
							loadLocalPage("file:///android_asset/ggee/webview/%locale%/view/download_cancel.html");
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Covers cases such as a callback arriving before load set the controller fields.
				RuntimeLog.e("load error type:" + type + " e:" + e.toString());
			}
		}
	};

	/**
	 * Neither listener overrides anything; they exist only to be registered with the controller.
	 */
	private GameDataListener.DownloadListener downloadListener = new GameDataListener.DownloadListener() {
	};

	private GameDataListener.ProgressListener progressListener = new GameDataListener.ProgressListener() {
	};

	public TicketLoaderWebView(Context context) {
		super(context);
		handler = new Handler();
		setupWebView();
	}

	public void setupWebView() {

		webClient = new TicketWebViewClient();
		// The client is also kept in a field because shouldInterceptBack and ticket_updateUserInfo
		// query it.
		setWebViewClient(webClient);

		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		requestFocus();
		setFocusable(true);
		setClickable(true);
	}

	public void load(Intent intent, String applicationId, ProgressBar progressBar, RpkController rpkController, MenuHandler menuHandler) {
		this.applicationId = applicationId;
		this.rpkController = rpkController;
		this.menuHandler = menuHandler;

		String userAgent = NetworkUtil.getUserAgent();
		RuntimeLog.D("userAgent :" + userAgent);
		getSettings().setJavaScriptEnabled(true);
		// With LOAD_NO_CACHE every page is fetched fresh from its source.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setUserAgentString(userAgent);
		setWebChromeClient(new TicketWebChromeClient(progressBar));
		// Page scripts see this object as window.vividruntime; only its @JavascriptInterface
		// methods are callable from them.
		addJavascriptInterface(new VIVIDRuntimeJsObj(), "vividruntime");

		TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The result has the form "<NetworkUtil params>&imei=…&applicationId=…&imsi=…";
		// loadUrlWithParams later appends postParams after another "&".
		requestParams = NetworkUtil.getRequestParams() + "&imei=" + UniqueIdUtil.getUniqueID(getContext()) + "&applicationId=" + applicationId + "&imsi=" + UniqueIdUtil.getIMSI(tm);
		String dataUrl = TicketLoaderUtil.getOldRootDir() + "/data";
		postParams = NetworkUtil.buildPostParams(ServiceManager.getInstance().getTicketAddPostData(intent, dataUrl));
		// Registered last so that callbacks find applicationId, rpkController and menuHandler
		// already set.
		rpkController.setListeners(loadListener, downloadListener);
		rpkController.setProgressListener(progressListener);
	}

	public void loadLogin() {
		RuntimeLog.d("loadLogin");
		loadUrlWithParams(loginUrl);
	}

	public void loadMenuDefault() {
		loadMenu(true);
	}

	public void loadMenu(boolean allowGeo) {
		RuntimeLog.d("loadMenu");
		// Outside jacket mode it may start the rpk download, then loads the local menu page; in
		// jacket mode it records a page view and shows the native SNS menu.
		if (!ServiceManager.getInstance().isJacket()) {
			if (ServiceManager.getInstance().isAvatarEnabled() && rpkController.isDownloadRequired()) {
				rpkController.downloadRpk();
			}
			TicketLoaderUtil.makeShortcutCheck(getContext(), handler);
			rpkController.setMenuMode(true);
			loadUrlWithParams(TicketLoaderUtil.oldConvertStringLocal(getContext(), "file:///android_asset/ggee/webview/%locale%/view/menu.html"));
		} else {
			TrackingUtil.trackPageView("sns");
			menuHandler.showSnsMenu(allowGeo);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		RuntimeLog.d("TicketLoaderWebView dispatchKeyEvent:" + event.getKeyCode() + " " + event);
		switch (event.getKeyCode()) {
		// Both DOWN and UP are consumed; the action fires only on an UP that follows a first,
		// non-repeated DOWN. It goes back in history unless history is empty or the web client
		// reports an error; in those cases it finishes the hosting activity. Returning true stops
		// the default back handling.
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                backKeyPressed = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && backKeyPressed) {
            	backKeyPressed = false;
        		if (canGoBack() && !shouldInterceptBack()) {
        			RuntimeLog.d("goBack");
        			goBack();
        		} else {
        			// If the context is not an Activity, the cast fails, the exception is
        			// swallowed and the key press does nothing.
        			try {
        				((Activity)getContext()).finish();
        			} catch (Exception e) {
        			}
        		}
            }
			return true;

		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	private boolean shouldInterceptBack() {
		boolean result = false;
		try {
			// Any failure reading the client's state is treated as "no error", so back navigation
			// proceeds.
			result = webClient.isErrorOccurred();
		} catch (Exception e) {
			RuntimeLog.e(e.toString());
		}
		return result;
	}

	// Local pages are loaded directly; remote pages receive the request parameters by POST.
	private void loadUrlWithParams(String url) {
		RuntimeLog.D("loadUrl url:" + url);
		try {
			String params = requestParams;
			try {
				// Example: requestParams "a=1" and postParams "b=2" give "a=1&b=2"; an empty
				// postParams leaves "a=1".
				if (postParams.length() > 0) params += "&" + postParams;
			} catch (Exception e2) {
			}
			RuntimeLog.D("post data:" + params);
			// A URL with an empty host is loaded plainly; any exception here, including one from
			// getHost, lands in the catch below, and then nothing loads.
			if (Uri.parse(url).getHost().length() == 0) {
				super.loadUrl(url);
			} else {
				super.postUrl(url, EncodingUtils.getBytes(params, "BASE64"));
			}
		} catch(Exception e) {
			RuntimeLog.d("wrong url: " + e.getMessage());
		}
	}

	private void loadLocalPage(String oldUrl) {
		// The %locale% path is resolved on the caller's thread, but the load itself is posted to
		// the handler's thread.
		final String url = TicketLoaderUtil.oldConvertStringLocal(getContext(), oldUrl);
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadUrlWithParams(url);
			}
		});
	}

	/**
	 * Methods here are invoked by page scripts; those that touch UI go through the handler or
	 * through DialogUtil helpers that receive it.
	 */
	class VIVIDRuntimeJsObj implements noProguardInterface {

		public VIVIDRuntimeJsObj() {
		}

		@JavascriptInterface
		 public void ticket_downloadRpk() {
			 RuntimeLog.d("ticket_downloadRpk");
			 rpkController.downloadRpk();
		 }

		@JavascriptInterface
		 public void ticket_updateUserInfo(String type, String value) {
			 RuntimeLog.d("ticket_updateUserInfo type:" + type);
			 int typeNum = 0;
			 try {
				 // A non-numeric type leaves typeNum at 0, which falls to default, and nothing is
				 // stored.
				 typeNum = Integer.parseInt(type);
			 } catch (Exception e1) {
			 }
			 // Rooted at the same data directory that load passes to getTicketAddPostData.
			 QueryParams queryParams = new QueryParams(TicketLoaderUtil.getOldRootDir() + "/data");
			switch (typeNum) {
			case 1:
				queryParams.putValue("email", value, "YOUR_QUERY_KEY");
				break;
			case 2:
				queryParams.putValue("lsik", value, queryParams.getDefaultKey());
				try {
					// Without auto-login, the avatar directory resolved from the "avatar" alias is
					// deleted; any failure is ignored.
					if (!webClient.isAutoLogin()) {
						RuntimeLog.d("delete Avatar lite data");
						String avatarDir = ServiceManager.getInstance().resolveAlias("avatar");
						RuntimeLog.d("dir:" + avatarDir);
						FileUtil.deleteDirectory(new File(avatarDir));
					}
				} catch (Exception e) {
				}
				break;
			case 3:
				queryParams.putValue("member_code", value, "YOUR_QUERY_KEY");
				break;
			default:
				break;
			}
		}

		@JavascriptInterface
		public int ticket_getDownloadApplicationGetLastErrorCode() {
			RuntimeLog.d("ticket_getDownloadApplicationGetLastErrorCode");
			return lastErrorCode;
		}

		@JavascriptInterface
		public void ticket_launchGame() {
			try {
				RuntimeLog.d("ticket_launchGame");
				menuHandler.launchGame();
			} catch (Exception e) {
				RuntimeLog.e("playGame error");
			}
		}

		@JavascriptInterface
		public void ticket_deleteGame() {
			 RuntimeLog.d("ticket_deleteGame");
			    // The game is deleted only from the positive button; the popup is shown through
			    // the handler.
			    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	rpkController.deleteGame();
			        }
			    };
			    DialogUtil.showUIThreadYesNoPopup(handler, getContext(), PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_delete_confirm"), listener, null);
		 }

		@JavascriptInterface
		 public void ticket_versionCheck() {
			RuntimeLog.d("ticket_versionCheck");
			 rpkController.checkVersion();
		 }

		@JavascriptInterface
		public void ticket_showGamecenterWeb() {
			RuntimeLog.d("ticket_showGamecenterWeb");
			try {
				RuntimeLog.d("ticket_showGamecenterWeb");
				try {
					// The setting is expected as "package class" separated by a space. If it has
					// fewer than two parts or the activity cannot be started, a browser opens the
					// find-more-games URL instead.
					String[] component = ServiceManager.getInstance().getFindMoreGamePackage().split(" ");
					Intent launchIntent = new Intent(Intent.ACTION_MAIN);
					launchIntent.setClassName(component[0], component[1]);
					getContext().startActivity(launchIntent);
				} catch (Exception e) {
					String url = ServiceManager.getInstance().getFindMoreGameUrl(getContext().getPackageName(), applicationId);
					getContext().startActivity(new Intent(Intent.ACTION_VIEW ,
							Uri.parse(url )));
				}
			} catch (Exception e) {
			}
		}

		@JavascriptInterface
		public void ticket_accountSetting() {
			RuntimeLog.d("ticket_accountSetting");
			loadLocalPage(ServiceManager.getInstance().getAccountUrl());
		}

		@JavascriptInterface
		 public void ticket_showGameMenu() {
			 RuntimeLog.d("ticket_showGameMenu");
			 loadLocalPage("file:///android_asset/ggee/webview/%locale%/view/menu.html");
		}

		@JavascriptInterface
		public void ticket_launchBrowser(String url) {
			RuntimeLog.d("ticket_launchBrowser");
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW ,Uri.parse(url ));
				// NEW_TASK lets the start succeed even when the context is not an Activity; a
				// malformed URL or missing browser is ignored.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			} catch (Exception e) {
			}
		}

		@JavascriptInterface
		public void ticket_finish() {
			RuntimeLog.d("ticket_finish");
			try {
				((Activity)getContext()).finish();
			} catch (Exception e) {
			}
		}

		@JavascriptInterface
		public String ticket_getDeviceTokenForPayPal() {
			RuntimeLog.d("ticket_getDeviceTokenForPayPal");
			try {
		   		// Returns "" when PayPal is off or the token request throws.
		   		if (ServiceManager.getInstance().isPaypal()) {
		   			String waitMessage = getContext().getString(PackageResource.getInstance().getIdentifier("string", "ggee_main_wait_message"));
					DeviceTokenProvider provider = new DeviceTokenProvider();
					return provider.getDeviceToken(handler, getContext(), waitMessage);
		   		}
			} catch (Exception e) {
				RuntimeLog.e("getDeviceTokenForPayPal error:" + e.toString());
			}
			return "";
		}

		@JavascriptInterface
		public void ticket_playTrialApp(int playSec, int cancelCountLimit) {
			// playSec and cancelCountLimit are only logged; this call and ticket_reTrialApp both
			// just start the trial.
			RuntimeLog.D("ticket_playTrialApp limitTime:" + playSec + " limitCount:" + cancelCountLimit);
			rpkController.startTrial();
		}

		@JavascriptInterface
		public void ticket_reTrialApp() {
			RuntimeLog.D("ticket_reTrialApp");
			rpkController.startTrial();
		}

		@JavascriptInterface
		public String ticket_getAppInfo(String type) {
			 String ret = "";
			 RuntimeLog.d("ticket_getAppInfo:" + type);
			try {
				// Only type "1" yields data; other numbers log a warning, and non-numeric input is
				// caught, both returning "".
				switch(Integer.parseInt(type)) {
				case 1:
					ret = TrackerMars.getAppInfo(getContext());
					break;
				default:
					RuntimeLog.w("unknown type:" + type);
				}
			} catch (Exception e) {
				RuntimeLog.d("ticket_getAppInfo error e:" + e.toString());
			}
			return ret;
		 }
	}
}
