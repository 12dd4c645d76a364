/*
 * Runs the social jacket screen for one game. onCreate reads the app id, title, cookie URL, start
 * URL and extra POST data from the launching Intent, picks a layout by service region and provider
 * type, and passes everything to a JacketMenu. Every lifecycle and key callback is forwarded to
 * that menu. The menu calls back through its on-methods to close the screen, launch a game, reset
 * the account or start the install activity. Most outcomes end the activity with a result code for
 * the caller, sometimes with the app id and the menu's pending arguments, which are cleared once
 * handed over.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.GgeeSdk;
import com.norratro.service.AvatarInstallInfo;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.FileUtil;
import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;

public class JacketActivity extends ActivityBase {
	
	// menu
	private JacketMenu jacketMenu = null;
	/**
	 * Resolved in onCreate and passed to both setContentView and JacketMenu.init, so the screen
	 * and the menu use the same layout.
	 */
	private int layoutId;
	/**
	 * Starts as an empty string, but onCreate overwrites it with the Intent extra, which is null
	 * when the extra is absent.
	 */
	private String appId = "";
	private String gameTitle = "";

	@Override
	public String getSnsTag() {
		return "to_sns";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RuntimeLog.d("JacketActivity onCreate");

		// Region 0 hides the title bar; requestWindowFeature has to run before setContentView
		// further down.
		if (ServiceManager.getInstance().getRegion() == 0) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// 初期URL取得
	    final Intent intent = getIntent();

	    appId = intent.getStringExtra("appid");

		final String cookieUrl = intent.getStringExtra("cookie_url");
		final String addPost = intent.getStringExtra("jacket_add_post");
		
		gameTitle = intent.getStringExtra("title");

		// view creation
		if (ServiceManager.getInstance().getRegion() == 0
			||ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN
            ||ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL
            || ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON
            || ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL
		) {
			// Region 0 and the Japan services share one layout. Elsewhere, provider type 2 picks a
			// per-region layout from PackageResource, and any other provider uses the generic
			// game-menu layout.
			layoutId = GgeeSdk.getInstance().getResourceId("R.layout.ggee_outer");
		} else {
			int providerType = AssetUtil.getProviderType(getApplication(), null);
			int region = ServiceManager.getInstance().getRegion();			
			// Under provider type 2, no branch assigns a layout for regions other than global,
			// Amazon or Korea, so layoutId keeps its field default of 0.
			if( providerType == 2){
				if(region == GgeeSdk.SERVICE_ID_GLOBAL || region == GgeeSdk.SERVICE_ID_AMAZON){
					layoutId =PackageResource.getInstance().getIdentifier("layout", "ggee_layout_game_menu_gg");
				} else if(region == GgeeSdk.SERVICE_ID_KOREA){
                    layoutId =PackageResource.getInstance().getIdentifier("layout", "ggee_layout_game_menu_kg");
                }
			}else{
				layoutId = GgeeSdk.getInstance().getResourceId("R.layout.ggee_layout_game_menu");
			}
		}

		// start url from the intent if specified
		String startUrl = ServiceUrls.getSocialRedirectUrl();
		// A start_url extra overrides the service's social redirect URL.
		if (intent.hasExtra("start_url")) {
			startUrl = intent.getStringExtra("start_url");
		}
		
		String postParam = addPost; 
		// Without jacket_add_post, the menu opens with the MYPAGE target code.
		if (postParam == null) {
			postParam = "targetPageCode=MYPAGE";
		}
		
		// The content view is set before the menu is built from the same layoutId.
		setContentView(layoutId);

		jacketMenu = new JacketMenu();
		jacketMenu.initMenu(this, cookieUrl, postParam, startUrl);		
	}

	@Override
	public void onStart() {
		super.onStart();
		RuntimeLog.v("onStart()");
		// Each lifecycle callback runs the base class first and then forwards to the menu when one
		// exists.
		if (jacketMenu != null) {
			jacketMenu.onActivityStart();
		}
	}
	
	@Override
	public void onResume() {
		// The tracking root tag is set before super.onResume, so it is already in place while the
		// base class resumes.
		TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
		super.onResume();
		RuntimeLog.v("onResume");
		if (jacketMenu != null) {
			jacketMenu.onActivityResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		RuntimeLog.v("onPause");
		if (jacketMenu != null) {
			jacketMenu.onActivityPause();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		RuntimeLog.v("onStop()");
		if (jacketMenu != null) {
			jacketMenu.onActivityStop();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		RuntimeLog.v("onDestroy()");
		if (jacketMenu != null) {
			jacketMenu.onActivityDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		RuntimeLog.d("onKeyDown:" + keyCode + " " + event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back presses go to the menu but still reach the superclass, whose result is
			// returned.
			jacketMenu.onBackKeyDown(event);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		RuntimeLog.d("onKeyUp:" + keyCode + " " + event);
		boolean fRet = true;
		switch (keyCode) {
		// When a menu exists, a back release goes only to the menu and true is returned, so the
		// superclass never sees it.
		case KeyEvent.KEYCODE_BACK:
			if (jacketMenu != null) {
				jacketMenu.onBackKeyUp(event);
				break;
			}
			// without a menu the key is passed on
		default:
			fRet = super.onKeyUp(keyCode, event);
			break;
		}
		return fRet;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		jacketMenu.createOptionsMenu(this, menu, false, true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		jacketMenu.selectOptionsItem(this, item, gameTitle);
		// Returning false after delegating lets normal menu processing continue.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RuntimeLog.d("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
		switch (requestCode) {
		// This request code is the one startRootActivityForResult uses. Only a successful result
		// is passed on, as 131079 with the returned data, and then the activity closes.
		case 65545:
			if (resultCode == Activity.RESULT_OK) {
				setResult(131079, data);
				finish();
			}
			break;
		default:
			break;
		}
	}

	public class JacketMenu extends JacketMenuBase {

		/**
		 * Failures in init are logged and not rethrown, so onCreate still completes.
		 */
		public void initMenu(Activity parent, String cookieUrl, String postParam, String startUrl) {
			try {
				init(parent, appId, cookieUrl, gameTitle, postParam, layoutId, startUrl);
			} catch (Exception e) {
				RuntimeLog.e("JacketMenu init error e:" + e, e);
			}
		}

		@Override
		public void onExitRequested() {
			finish();
		}

		@Override
		public void onLaunchDirect(String appId) {
			// to Market
			launchDirectRuntime(appId);
		}

		@Override
		public void onLaunchGame(String appId) {
			// to Market or Service
			launchRuntime(appId);
		}

		@Override
		public void onStartRequested() {
			startRootActivityForResult();
		}

		@Override
		public void onMenuShown() {
		}

		@Override
		public void onMenuHidden() {
		}

		@Override
		public void onMenuEvent() {
		}

		@Override
		public void onResetAccount() {
			// The result code is set first, so it stays set even if a later step throws. The steps
			// then delete the databases and cache directories under dataDir, clear preferences,
			// show the completion dialog and, on KitKat and later, remove all cookies.
			setResult(131080);
			try {
				RuntimeLog.d("resetAccount start");
				PackageManager pkgMgr = getPackageManager();
				ApplicationInfo app = pkgMgr.getApplicationInfo(getPackageName(), 0);
	        	
	        	// Example: the path built here is dataDir followed by /databases/.
	        	File databaseDir = new File(app.dataDir.concat(File.separator).concat("databases").concat(File.separator));
	        	FileUtil.deleteRecursive(databaseDir);
	        	
	        	File cacheDir = new File(app.dataDir.concat(File.separator).concat("cache").concat(File.separator));
	        	FileUtil.deleteRecursive(cacheDir);

	    	    PrefStore.clear(JacketActivity.this);
	    	    DialogUtil.drawFinishDlg(JacketActivity.this, JacketActivity.this, getString(PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_all_uninstall_complete")), true, null);
	            
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					CookieManager mgr = CookieManager.getInstance();
					mgr.removeSessionCookie();
					mgr.removeAllCookie();
					CookieSyncManager.getInstance().sync();
				}
	            
	        } catch(Exception e) {
			}
		}

		@Override
		public void onTrackEvent(String path, String title, String args) {
		}
		
		@Override
		public void onMenuClosed() {
		}
		
	}
	
	private void startRootActivityForResult() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName(getPackageName(), AvatarInstallInfo.getInstallActivityClassName()));
			// Pending menu arguments move into the Intent and are cleared, so they are delivered
			// only once.
			if (jacketMenu != null && jacketMenu.getArguments() != null) {
				intent.putExtra("arguments", jacketMenu.getArguments());
				jacketMenu.clearArguments();
			}
			// This request code matches the case handled in onActivityResult.
			startActivityForResult(intent, 65545);
		} catch(Exception e) {
			RuntimeLog.e(e);
		}
	}

	/**
	 * start game for prompt
	 */
	private void launchDirectRuntime(String appIdDirect) {
		try {
			// Provider type 2 opens the store page whose URL is the market search base, then the
			// market id, then the app id, joined with no separator. With another provider, an
			// empty id or a store failure, the activity returns 131075 with the id and finishes.
			if (AssetUtil.getProviderType(this, null) == 2) {
				try {
					RuntimeLog.d("launchDirectRuntime appid:" + appIdDirect);
					if (appIdDirect != null && appIdDirect.length() != 0) {

						final String marketId = AssetUtil.getMarketId(this);
						final String storeName = ServiceManager.getInstance().getMarketSearchBase();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeName + marketId + appIdDirect));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	// CLEAR_TASK is added only above API 10, the first level where the flag
				    	// exists.
				    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				    	}
						startActivity(intent);
						return;
					}
				} catch (Exception e) {
					RuntimeLog.e("launch Market error:" + e.toString(), e);
				}
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			if (appIdDirect != null) {
				intent.putExtra("appid", appIdDirect);
			}
			setResult(131075, intent);
			finish();
		} catch(Exception e) {
			RuntimeLog.e(e);
		}

	}

	/**
	 * direct start game 
	 */
	private void launchRuntime(String appId) {
		try {
			// There are two paths. With a provider other than 2 and the isNotVividLauncher check
			// false, the launch goes back to the caller as result 131078. Otherwise the game is
			// opened directly through its scheme URL.
			if (AssetUtil.getProviderType(this, null) != 2
				&& !ServiceManager.isNotVividLauncher(this)) {

				try {
					// finish for the same app
					if (this.appId.equals(appId)) {
						if (jacketMenu == null || jacketMenu.getArguments() == null) {
							finish();
							return;
						}
					}
				} catch (Exception e) {
					RuntimeLog.e(e);
				}

				
				Intent intent = new Intent(Intent.ACTION_MAIN);
				if (appId != null) {
					intent.putExtra("appid", appId);
				}
				intent.putExtra("playtype", "direct");
				if (jacketMenu != null && jacketMenu.getArguments() != null) {
					intent.putExtra("arguments", jacketMenu.getArguments());
					jacketMenu.clearArguments();
				}
				setResult(131078, intent);
				finish();
				
			} else {
				// In the direct path, the same app returns any pending arguments with 131078;
				// otherwise the activity just finishes.
				if (this.appId != null && this.appId.equals(appId)) {
					RuntimeLog.d("launchDirectRuntime appid:" + appId);
					if (jacketMenu != null && jacketMenu.getArguments() != null) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.putExtra("arguments", jacketMenu.getArguments());
						jacketMenu.clearArguments();
						setResult(131078, intent);
						finish();
						return;
					} else {
						finish();
						return;
					}
				}
				
				
				final String marketId = AssetUtil.getMarketId(this);
				boolean fArgs = false;
				try {
					Intent intent;
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(ServiceManager.getInstance().getScheme() + "://launch/" + appId + "/"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("playtype", "direct");
					// transfer arguments
					if (jacketMenu != null) {
						String[] args = jacketMenu.getArguments();
						if (args != null) {
							// If any argument is playtype=inapp, none are forwarded and fArgs is
							// set, so a failed launch tries the web trial first. The arguments are
							// cleared either way.
							for (String arg : args) {
								if (arg.equals("playtype=inapp")) {
									args = null;
									fArgs = true;
								}
							}
							if (args != null) {
								intent.putExtra("arguments", args);
								jacketMenu.clearArguments();
							}
						}
						jacketMenu.clearArguments();
					}
					
					startActivity(intent);
					// Returning here skips the fallback; only an exception from startActivity,
					// such as no app handling the URI, reaches the code below.
					return;
				} catch (Exception ne) {
				}
				// As a fallback, the web trial is used only when the in-app argument was seen and
				// the region allows it; otherwise the store path in launchDirectRuntime runs.
				RuntimeLog.d("not install start game :" + marketId + appId);
				// launch direct
				if (fArgs && launchDirectWebGame(appId)) {
					// launched as web game
				} else {
					launchDirectRuntime(appId);
				}
			}
		} catch(Exception e) {
			RuntimeLog.e(e);
		}
	}

	private boolean launchDirectWebGame(String appIdOther) {
		try {
			int region = ServiceManager.getInstance().getRegion();
			// Only the listed regions offer the trial. The activity class is looked up by name, so
			// if it is absent the lookup throws, the error is logged and false is returned, which
			// sends the caller to launchDirectRuntime.
			if (region == 1
				|| region == 6
				|| region == 11
				|| region == 12) {
			
				Class<?> cls = Class.forName("com.norratro.webgame.TrialActivity");
				Intent intent = new Intent(this, cls);
				intent.putExtra("appid", appIdOther);
				TrackingUtil.trackPageView(appIdOther + "/" + "start_inapp_webgame");
				startActivity(intent);
				return true;
				
			}
		} catch(Exception e) {
			RuntimeLog.e("launchDirectWebGame error", e);
		}
		return false;
	}

}
