/*
 * WebView subclass for social games that passes URL resolution and game loading to a bridge
 * created with the view. init must run first: it gives the bridge its listener and starting
 * intent, and the URL resolved from that intent becomes the first page loaded. Later intents
 * arrive through onNewIntent and activity results through onActivityResult, and both load the URL
 * the bridge derives from them. In the Japan social services onNewIntent instead handles
 * notifications and loads nothing. dispatchKeyEvent swallows the Back key.
 */
package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.norratro.c2dm.C2dmManager;
import com.norratro.sns.SocialGameWebView;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

/**
 * WebView for social games.
 */
public class GgeeGameWebView extends SocialGameWebView implements noProguardInterface {

	/**
	 * Created at field initialisation with this view, so it exists before any constructor body or
	 * init call.
	 */
	private GgeeGameWebViewBridge mBridge = new GgeeGameWebViewBridge(this);

    /**
     * constructor.
     */
    public GgeeGameWebView(Context context) {
        super(context);
    }

    /**
     * constructor.
     */
	public GgeeGameWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * constructor.
	 */
	public GgeeGameWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Initialize.
     * @param listener
     * @param intent
     */
	public void init(GgeeGameWebViewOnListener listener, Intent intent){
		// The bridge must be initialised before it resolves the URL; a null URL leaves the first
		// load URL unset, and exceptions are only logged.
		this.mBridge.init(listener, intent);

		try {
			String url = this.mBridge.getSocialGameUrl(intent);
			if(url != null){
				this.setFirstLoadUrl(url);
			}

		} catch (Exception e) {
			RuntimeLog.e("init error", e);
		}
	}

    /**
     * When you send Intent. (Process game start again side).
     * @param it
     */
    public void onNewIntent(Intent it) {
		RuntimeLog.d("onNewIntent it:" + it);

		// In the two Japan social services, a notification without playtype opens the notification
		// activity with its target URL, where empty becomes null. Every other intent is ignored,
		// because the method returns before the URL load below unless an exception is thrown.
		if(GgeeSdk.getInstance().getServiceId() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL
				|| GgeeSdk.getInstance().getServiceId() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL){
			boolean gcmRet = false;
			try {
				gcmRet = C2dmManager.getInstance().getGcmHandler().isC2dmIntent(it);
			} catch (Exception ex) {
			}

			try {
				if (gcmRet && !it.hasExtra("playtype")) {
					String url = "";
					try {
						url = C2dmManager.getInstance().getGcmHandler().buildTargetParams(it);
					} catch (Exception ex) {
					}

					if(url != null && url.length() <= 0){
						url = null;
					}

					RuntimeLog.d("gcm news start");
					GgeeSdk.getInstance().startSocialNotificationActivity(url);
				}
				return;

			} catch (Exception e){
				RuntimeLog.e("onNewIntent error", e);
			}
		}

		try{
			String url = this.mBridge.getSocialGameUrl(it);
			if(url != null){
				this.loadUrl(url);
			}

		} catch (Exception e){
			RuntimeLog.e("onNewIntent error", e);
		}
    }

	/**
	 * when you send result.
	 * @hide
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	RuntimeLog.d("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " intent:" + data);
    	// Only one specific result code triggers a load; any other result is ignored.
    	if (resultCode == 131078) {
			String url = this.mBridge.getSocialGameUrl(data);
			if(url != null){
				this.loadUrl(url);
			}
	    }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean retval = false;
    	
    	switch (event.getKeyCode()) {
		// Back returns false without reaching the superclass, so the WebView never handles it.
		case KeyEvent.KEYCODE_BACK:
			break;
		default:			
			retval = super.dispatchKeyEvent(event);
		}
    	
        return retval;       
    }

	/**
	 * load game url.
	 * @param url
	 */
	public void loadGadgetUrl(String url){
		this.mBridge.loadGameUrl(url);
	}
	
	/**
	 * setActivity.
	 * @hide
	 * @param activity
	 */
	@Override
	public void setActivity(Activity activity){
		super.setActivity(activity);
    }
}
