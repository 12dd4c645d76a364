/*
 * Connects a GgeeGameWebView to the SDK. init stores the listener and then hands gameHandler to
 * the web view, so messages only arrive after the listener is set. Each message is dispatched by
 * its what code to a purchase view, an app launch, a market or runtime launch through
 * GameTicketHandler, or a game-finish callback, and several codes are only logged. loadGameUrl
 * places an event URL in the eventurl query parameter of the payment prefix page, and
 * getSocialGameUrl pulls such a URL back out of launch intent arguments.
 */
package com.norratro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.ticket.AbstractGameLauncher;
import com.norratro.utils.android.RuntimeLog;

import java.net.URLEncoder;

// Handles communication between the web page and ggee.
public class GgeeGameWebViewBridge {
    /**
     * Set by init; case 6 and openPurchaseView read it.
     */
    private GgeeGameWebViewOnListener gameListener;

    /**
     * Created without a Looper argument, so messages are handled on the thread that constructed
     * the bridge.
     */
    private final Handler gameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RuntimeLog.d("mGameHandler: msg.what:" + msg.what);
        	
			// Any exception, such as a too-short msg.obj array or a failed cast, is swallowed so
			// that one bad message cannot stop later ones.
			try {
				switch (msg.what) {
				case 458753: {
					RuntimeLog.d("HANDLER_TYPE_OPEN_PURCHASE_VIEW");
					// msg.obj must be a String[] with at least three entries: payment id, app id
					// and price.
					String script[] = (String[]) msg.obj;
					openPurchaseView(script[0], script[1], script[2]); // script[0]:paymentId script[1]:appId
					break;
				}
				// These codes reach only the unsupported log line and have no other effect.
				case 327684:
				case 327686:
				case 393217:
				case 393218:
				case 393219:
				case 458754:
				case 458755: {
					RuntimeLog.e("HANDLER_TYPE not support what:" + msg.what);
					break;
				}
				// Ends the game through the listener and does not use msg.obj.
				case 6: {
					gameListener.onGameFinish();
					break;
				}
				case 327685: {
					String script[] = (String[]) msg.obj;
					// script[0] must hold "package/Class"; script[1] is the URL opened if
					// launching that class fails.
					launchApp(script[0], script[1]); // script[0]:packageName/ClassName script[1]:AppUrl
					break;
				}
				// msg.obj, when present, is a String handed to launchMarket with a null second
				// argument; a null obj does nothing.
				case 2: {
					if (msg.obj != null)
						ticketHandler.launchMarket((String)msg.obj, null);
					break;
				}
				// Same rule as case 2, but the String goes to launchRuntime.
				case 3: {
					if (msg.obj != null)
						ticketHandler.launchRuntime((String) msg.obj, null);
					break;
				}                    
				}
			} catch (Exception e) {
			}
        }
    };

    
    private GgeeGameWebView webView;
    private GameTicketHandler ticketHandler;

    /**
     * webView must be non-null, because its context is read right away to build ticketHandler.
     */
    GgeeGameWebViewBridge(GgeeGameWebView gameWebView) {
    	RuntimeLog.D("Constructor");
        webView = gameWebView;
        ticketHandler = new GameTicketHandler(getWebViewContext());
    }
    
    private Context getWebViewContext() {
    	return webView.getContext();
    }

    /**
     * The listener is stored before webView.set receives gameHandler; any failure is only logged,
     * which leaves the bridge without a listener.
     */
    void init(GgeeGameWebViewOnListener onListener, Intent intent) {
        try {
            // Add listener.
        	gameListener = onListener;

        	RuntimeLog.D("init set call");
            
            // Set listener and preference.
            webView.set(gameHandler,
            		GgeeSdk.getInstance().getApplicationId(),
                    "portrait",
                    ServiceManager.getInstance().getServerAddress(),
                    null,
                    "");

        } catch (Exception e) {
            RuntimeLog.e("init error", e);
        }
    }

    /**
     * With a url of "x?y=1" the page becomes <prefix>?eventurl=x%3Fy%3D1, and a null url loads the
     * bare prefix.
     */
    void loadGameUrl(String url) {
        String targetUrl = ServiceUrls.getPaymentPrefix();
        try {
            if (url != null) {
                targetUrl += "?eventurl=" + URLEncoder.encode(url, "UTF-8");
            }
            webView.loadUrl(targetUrl);
        } catch (Exception e) {
            RuntimeLog.e("loadGameUrl error", e);
        }
    }

    // The last "http" argument wins; non-URL arguments are skipped.
    String getSocialGameUrl(Intent intent) {
        String socialGameUrl = null;
        try {
            // Without an "arguments" extra there is nothing to scan, so the result is null.
            if (!intent.hasExtra("arguments")) {
                return null;
            }

            String[] datas = intent.getStringArrayExtra("arguments");
            for (String data : datas) {
                RuntimeLog.d("data:" + data);
                // Every argument starting with "http" replaces the previous candidate, so the last
                // one wins.
                if (data.startsWith("http")) {
                    socialGameUrl = data;
                    // Only the text after "eventurl=" is changed: if it contains "://", the whole
                    // remainder, including any later "&" parameters, is URL-encoded into a single
                    // value.
                    int index = socialGameUrl.indexOf("eventurl=");
                    RuntimeLog.d("index=:" + index);
                    if (index != -1) {
                        String base = socialGameUrl.substring(0, index + "eventurl=".length());
                        String param = "" + socialGameUrl.substring(index + "eventurl=".length());
                        
                        // A remainder that is already encoded has no "://", so it is not encoded a
                        // second time.
                        if (param.indexOf("://") != -1) {
                            param = URLEncoder.encode(param, "UTF-8");
                        }
                        socialGameUrl = base + param;
                        RuntimeLog.d("socialGameUrl base:" + base + "  param:" + param);
                    }
                }
            }
            // A result equal to the bare payment prefix carries no event, so it is reported as
            // null.
            if (ServiceUrls.getPaymentPrefix().equals(socialGameUrl)) {
            	socialGameUrl = null;
            }
        } catch (Exception e) {
            RuntimeLog.e("getSocialGameUrl error", e);
        }
        return socialGameUrl;
    }

    // ソーシャルアプリ起動。
    private void launchApp(final String classPath, final String appFinalUrl) {
        try {
            // With no "/" in classPath, packageName[1] throws, and the catch opens appFinalUrl
            // instead.
            String packageName[] = classPath.split("/");
            Intent intent = new Intent();
            intent.setClassName(packageName[0], packageName[1]);
            // NEW_TASK lets startActivity run from the web view's context, which need not be an
            // Activity; CLEAR_TOP is added to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("playtype", "direct");
            getWebViewContext().startActivity(intent);
        } catch (Exception e) {
            // This fallback also handles a missing target class; if viewing the URL fails as well,
            // the failure is only logged.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appFinalUrl));
            try {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getWebViewContext().startActivity(i);
            } catch (Exception e2) {
                RuntimeLog.e("jacket_browserLaunch url:" + appFinalUrl);
            }
        }
    }

    /**
     * price is passed through unchanged and is left out of the log line.
     */
    private void openPurchaseView(final String paymentId, final String appId, final String price) {
    	RuntimeLog.D("openPurchaseViewAbstract() paymentId:" + paymentId + " appId:" + appId);
    	PurchaseBridge.getInstance().startSocialWebPurchase(gameListener, paymentId, appId, price);
    }

    // 自前の起動クラスのGameTicketHandlerはAbstractGameLauncherから派生させる
    private class GameTicketHandler extends AbstractGameLauncher {
    	/**
    	 * Built with the web view's context, and used for the market and runtime launches in cases
    	 * 2 and 3.
    	 */
    	protected GameTicketHandler(Context parent) {
    		super(parent);
    	}

    	/**
    	 * The empty bodies make both dialog hooks do nothing for this launcher.
    	 */
    	@Override
    	public void showInstallDialog(boolean bRuntime) {}

    	@Override
    	public void showLaunchErrorDialog() {}
    }
}
