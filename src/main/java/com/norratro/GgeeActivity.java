/*
 * Launch activity that validates configuration and permissions, routes re-entry intents, prepares
 * storage and billing, and then shows either a login web page or the game menu before handing off
 * to the game's main activity. onCreate drives the sequence. checkSdkConfig, handleIntentRouting
 * and prepareStorage each return false to stop creation, after showing a finishing dialog or after
 * finishing the activity. The inner TicketController builds the menu in setView and decides on a
 * direct launch from a stored start-view counter. It then starts the game component named by the
 * SDK and finishes this activity. The activity callbacks and that controller share gameView,
 * ticketHelper, ticketController, cookieUrl, trackPage and firstLaunch.
 */
package com.norratro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.c2dm.C2dmManager;
import com.norratro.purchase.AmazonPurchaseActivity;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.purchase.googlev3.RecoveryListener;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.AbstractGameLauncher;
import com.norratro.ticket.GameLauncher;
import com.norratro.ticket.TicketGameMenu;
import com.norratro.ticket.TicketHelper;
import com.norratro.ticket.TicketLoaderWebView;
import com.norratro.ticket.util.InviteHelper;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.ActivityTrackSimpleBase;
import com.norratro.utils.SdkInitializer;
import com.norratro.utils.StartupTask;
import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.VersionDialog;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.utils.service.SessionCookieUtil;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;

/**
 * Initial launch activity.
 */
public class GgeeActivity extends ActivityTrackSimpleBase {

	/**
	 * Null until onCreate assigns the activity itself; hasRequiredPermissions and prepareStorage
	 * read it, so they depend on that assignment having happened first.
	 */
	private Context context;
	private TicketHelper ticketHelper = null;
	private GameLauncher ticketController = null;
	/**
	 * Stays null until TicketController.setView builds the menu; the login path and the splash
	 * direct-launch path never create it, which is why every callback checks it for null.
	 */
	private TicketGameMenu gameView = null;
	private String cookieUrl;

    /**
     * Page name reported to tracking: onCreate switches it to "login" when no login exists, and
     * setView resets it to "sns" when it builds the menu.
     */
    private String trackPage = "sns";
    /**
     * Set only on the login path; the first playGame or retry adds the pid and first extras and
     * clears it, so later launches in this instance omit them.
     */
    private boolean firstLaunch = false;

	public GgeeActivity() {
		this.context = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackingUtil.onCreate(this);
		RuntimeLog.d("onCreate");

		// Must precede checkSdkConfig, whose permission check calls through this field.
		this.context = this;

		// Any exception in the setup below reaches the outer catch, which relaunches the intent
		// and kills the process.
		try {
			// A false result has already shown a dialog that finishes the activity, so setup stops
			// here.
			if(!checkSdkConfig()){
				return;
			}

			this.ticketHelper = new GgeeTicketHelper(this);
			ticketController = new TicketController(this);

	        // The title bar is removed except in the two Japan social regions;
	        // requestWindowFeature has to run before any setContentView, which is why it sits
	        // ahead of all layout code here.
	        if(ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL ||
	        		ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL){
	        	// keep the title bar
	        } else {
	        	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        }

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Used by prepareStorage as the source URL for session cookie key copies, and passed
			// to the game menu in setView.
			cookieUrl = ServiceManager.getInstance().getServerAddress();

        	// False means this instance has already finished itself and forwarded the intent
        	// elsewhere, so nothing more is set up.
        	if(!this.handleIntentRouting()){
        		return;
        	}
			
        	SdkInitializer.initialize(this,GgeeSdk.getInstance().getServiceId(),GgeeSdk.getInstance().getApplicationId(), PurchaseBridge.getInstance().getAppMode());
        	// StartupTask runs on its own thread after SdkInitializer has been called, so it is
        	// not executed on the UI thread.
        	new Thread (new Runnable() {
				@Override
				public void run() {
					new StartupTask().execute(GgeeActivity.this);	
				}
        	}).start();
        	
			// False when the SD card check fails.
			if(!this.prepareStorage()){
				return;
			}

	    	// The recovery result is ignored; the listener body is empty.
	    	InAppBillingV3.startRecoveryAsync(this.getApplicationContext(), ServiceManager.getInstance().getAppId(), new RecoveryListener(){
				@Override
				public void onRecovered(String result) {
				}
	    	});
	    	
	        // for Amazon In-App Purchase
	        AmazonPurchaseActivity.initBilling(this.getApplicationContext());
	        
			// Not logged in shows the login web view in the ggee_ticket layout; logged in builds
			// the menu, or direct-launches, through the controller.
			if(!TicketLoaderUtil.isLogin(context, ServiceManager.getInstance().getServerAddress())){

                this.firstLaunch = true;

                this.trackPage = "login";

	        	// Layouts and view ids are looked up by name at runtime through getIdentifier
	        	// instead of generated R constants.
	        	this.setContentView(getResources().getIdentifier("ggee_ticket", "layout", getPackageName()));
	        	RelativeLayout webLayout = (RelativeLayout)this.findViewById(getResources().getIdentifier("ggee_ticket_webview", "id", getPackageName()));
	        	TicketLoaderWebView ticketWebView = new TicketLoaderWebView(this);
	        	webLayout.addView(ticketWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	        	ProgressBar bar = (ProgressBar)findViewById(getResources().getIdentifier("ggee_progressbar", "id", getPackageName()));
	        	ticketWebView.load(this.getIntent(), GgeeSdk.getInstance().getApplicationId(), bar, ticketHelper, ticketController);
	        	ticketWebView.loadLogin();

			} else {
				// When handleDirectLaunch takes the splash path no menu is built and gameView
				// stays null, so the notification and news step below is skipped.
				this.ticketController.setView(false);

                if(this.gameView != null){
                    // handleGcmIntent with handleGame true returns false for a notification
                    // carrying playtype and for any non-notification intent; in both cases the
                    // news panel opens with no target URL.
                    if(!this.handleGcmIntent(this.getIntent(), true, true)){
                        this.gameView.showNews(null);
                    }
                }
			}

	        TrackingUtil.trackPageView(this.trackPage);

            try {
                // The start-view counter is stored as a string; an empty value is treated as "0".
                // The event is tracked with the count before incrementing: stored "4" tracks "4"
                // and then stores "5". A parse failure skips the increment silently. Because this
                // runs after setView, handleDirectLaunch sees the count from before the current
                // launch.
                String countStart = PrefStore.getString(this, "ggee_start_view_cnt", "uowi3ujlsadf43fj");
                if(countStart.length() == 0){
                    countStart = "0";
                }
                TrackingUtil.trackEvent(this.trackPage, countStart);
                long startCnt = Long.parseLong(countStart);
                startCnt++;
                PrefStore.putString(this, "ggee_start_view_cnt", Long.toString(startCnt), "uowi3ujlsadf43fj");
            } catch (Exception e) {
            }

		} catch (Exception e){
			RuntimeLog.e("onCreate error e:" + e.toString(), e);

			// Restarts the same intent only if the SDK instance exists; the process is killed
			// afterwards in either case.
			try{
				Intent intent = this.getIntent();
				this.finish();
				if(GgeeSdk.getInstance() != null){
					this.startActivity(intent);
				}
			} catch (Exception ex){
			}
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * onPause.
	 * {@inheritDoc}
	 */
	@Override
    public void onPause() {
        super.onPause();
		RuntimeLog.d("onPause");
		// The menu is marked paused and told to pause; onResume reverses both steps in the same
		// order.
		if (this.gameView != null) {
			this.gameView.setPaused(true);
			this.gameView.onPause();
		}
		if (this.ticketHelper != null) {
			this.ticketHelper.pause();
		}
    }

	/**
	 * onResume.
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
        super.onResume();
        TrackingUtil.onResume(this);
		RuntimeLog.d("Resume");
		// The tracking root tag is set again from the app id on every resume.
		TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
		if (this.gameView != null) {
			this.gameView.setPaused(false);
			this.gameView.onResume();
		}
		if (this.ticketHelper != null) {
			this.ticketHelper.resume();
		}
	}

	/**
	 * onDestroy.
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		RuntimeLog.d("Destroy");
		// Only the menu gets a destroy call; ticketHelper receives only pause and resume.
		if (this.gameView != null) {
			this.gameView.onDestroy();
		}
	}

    /**
     * onKeyDown.
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		RuntimeLog.d("onKeyDown:" + keyCode + " " + event);
    	// Back is forwarded to the menu, and the superclass still gets the event afterwards.
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (this.gameView != null) {
				this.gameView.onKeyDown(event);
			}
			break;
		}
    	return super.onKeyDown(keyCode, event);
    }

    /**
     * onKeyUp.
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
    	boolean retval = false;
    	RuntimeLog.d("onKeyUp:" + keyCode + " " + event);
    	// Back always returns true so that key-up does not end the activity through the default
    	// path; without a menu, super.onKeyUp still runs but its result is discarded.
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (this.gameView != null) {
				this.gameView.onKeyUp(event);
			} else {
                super.onKeyUp(keyCode, event);
			}
		    //Back execution prohibition
			retval = true;
			break;
		default:
			retval = super.onKeyUp(keyCode, event);
			break;
		}
		return retval;
    }

    /**
     * check permission
     */
    private boolean hasRequiredPermissions() {
    	// All five permissions must be granted; the loop stops at the first denied one.
    	String[] permissions = {"android.permission.ACCESS_WIFI_STATE",
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.READ_PHONE_STATE",
				"android.permission.INTERNET",
				"android.permission.WRITE_EXTERNAL_STORAGE"
				};

		boolean granted = true;
		for (int i = 0; i < permissions.length; i++) {
			if(context.checkCallingOrSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED){
				granted = false;
				break;
			}
		}

		return granted;
    }

    /**
     * check permission for billing
     */
    private boolean hasBillingPermission() {
    	int serviceId = GgeeSdk.getInstance().getServiceId();
    	// Three service ids skip the billing check entirely.
    	if(serviceId == 3
    			|| serviceId == 11
    			|| serviceId == 12){
    		return true;
    	}

		// When the billing permission is granted, the result depends on whether the in-app billing
		// activity class is declared; when it is denied, the method still returns true.
		if(this.checkCallingOrSelfPermission("com.android.vending.BILLING") != PackageManager.PERMISSION_DENIED){
			return AssetUtil.hasActivity(this.getApplicationContext(), "com.norratro.purchase.InAppBillingV3Activity");
		}

    	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent it){
    	// Invite handling runs first. The notification check passes handleGame false, so a
    	// notification carrying playtype starts the game before showing news.
    	RuntimeLog.d("onNewIntent : " + it.toString());

		InviteHelper.handleInviteIntent(this, it);

		if(this.handleGcmIntent(it, false, true)){
			return;
		}
    }

    /**
     * check SDK configuration.
     */
    private boolean checkSdkConfig(){
        GgeeSdk sdk = GgeeSdk.getInstance();

		int serviceId = sdk.getServiceId();
		int serverId = sdk.getServerId();
		String appId = sdk.getApplicationId();
		// The checks run in a fixed order, and only the first failure is reported: package prefix,
		// permissions, billing, unsupported service id 4, then the -1 sentinel ids. Each failure
		// shows a dialog that finishes the activity.
		String message = "";
		boolean retval = true;

		String errPkgName = getString(getResources().getIdentifier("ggeesdk_packagename_error", "string", getPackageName()));
		//PackageName check
		if(!PurchaseBridge.getInstance().getContext().getPackageName().startsWith("com.norratro.")){
			DialogUtil.drawFinishDlg(this, this, errPkgName, true,null);
			retval = false;

		} else if(!hasRequiredPermissions()){
			message = getString(getResources().getIdentifier("permission_error", "string", getPackageName()));
			DialogUtil.drawFinishDlg(this, this, message, true,null);
			retval = false;

		} else if(!hasBillingPermission()){
			message = getString(getResources().getIdentifier("billing_setting_error", "string", getPackageName()));
			DialogUtil.drawFinishDlg(this, this, message, true,null);
			retval = false;

		} else if (serviceId == 4) {
			message = getString(getResources().getIdentifier("not_supported", "string", getPackageName()));
			DialogUtil.drawFinishDlg(this, this, message, true,null);
			retval = false;

		} else if (!appId.equals(Integer.toString(-1)) && serviceId != -1 && serverId != -1) {
			; // configuration is valid.

		} else {
			message = "";
	    	// The message names only the first invalid id, in the order app, service, server.
	    	if(appId.equals(Integer.toString(-1))){
	    		message = "Application ID is Invalid!!";
	    	} else if(serviceId == -1){
	    		message = "Service ID is Invalid!!";
	    	} else if(serverId == -1){
	    		message = "Server ID is Invalid!!";
	    	}

			DialogUtil.drawFinishDlg(this, this, message, true,null);
			retval = false;
		}

		return retval;
    }

    /**
     * Relay Intent.
     */
    private boolean handleIntentRouting(){
    	// Returns false whenever this instance finishes, so onCreate stops.
    	boolean retval = true;

    	//Resume
    	if(!this.getIntent().hasExtra("timeout") && !this.isTaskRoot() && (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0){
    		if(this.handleGcmIntent(this.getIntent(), false, false)){
    			RuntimeLog.d("intent finish resume gcm");
    			this.finish();
    			retval = false;
    		} else {
        		try{
        			if(this.getIntent().hasExtra("arguments")){
        				RuntimeLog.d("initIntent game resume");
                        Intent runtimeIntent = new Intent(Intent.ACTION_MAIN);
                        runtimeIntent.setComponent(new ComponentName(this.getPackageName(), GgeeSdk.getInstance().getClassName()));

                        if(this.getIntent().hasExtra("arguments")){
                        	try{
                        		runtimeIntent.putExtra("arguments", this.getIntent().getStringArrayExtra("arguments"));
                        	} catch (Exception e){}
                        }

                        // NEW_TASK with CLEAR_TOP clears any activities above an already running
                        // game activity, so the game resumes rather than stacking a second copy.
                        runtimeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        runtimeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        this.startActivity(runtimeIntent);
        			}

        		} catch (Exception e){
        			RuntimeLog.e("initIntent check game resume error" , e);
        		}

    			RuntimeLog.d("intent finish");
    			this.finish();
    			retval = false;
    		}

    	//Browser resume
    	} else if(!this.isTaskRoot()
    			&& (this.getIntent().getFlags() == 0)
    			&&"android.intent.action.VIEW".equals(this.getIntent().getAction())){
    		RuntimeLog.d("get back from browser");

    		if(TicketLoaderUtil.isRewardBrowser()){
    			TicketLoaderUtil.resetRewardBrowser();

        		// tracking
        		TrackingUtil.trackEvent("track_back");
    		}

    		// The activity's own intent is reused with new flags. REORDER_TO_FRONT brings an
    		// existing instance forward instead of creating another one.
    		Intent backIntent = this.getIntent();
        	backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	backIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        	// Overwrites the first_dl preference before leaving.
        	PrefStore.putString(this.context, "first_dl", "", "uowi3ujlsadf43fj");
    		this.finish();
        	this.startActivity(backIntent);
        	retval = false;
    	}

    	return retval;
    }

    /**
     * initialize storage.
     */
    private boolean prepareStorage(){
    	boolean retval = true;

		// Cancel if the SD card is unavailable.
		if(!TicketLoaderUtil.isSDCardStatus(this, this)){
			return false;
		}
		
	    NetworkUtil.setup(this, "nvme0oda4tyu3gjs");

		// A null list means there are no other URLs to copy the cookie key to.
		if(ServiceManager.getInstance().getOldCookieUrls() != null){
			String [] social = ServiceManager.getInstance().getOldCookieUrls();
			// Copies the session cookie key, taken from cookieUrl, to every configured social URL.
			for (String socialUrl : social) {
				SessionCookieUtil.copyKey(cookieUrl, socialUrl);
			}
		}

		//data dir check
		String dataDirPath = TicketLoaderUtil.getRootDir(this.context) + "/data";
		File dataDir = new File(dataDirPath);
		// Creates the data directory under the root when it is missing; the result of mkdirs is
		// not checked.
		if (!dataDir.isDirectory()) {
			new File(dataDirPath).mkdirs();
		}

		//.nomedia
		File nomediaFile = new File(TicketLoaderUtil.getRootDir(context) + "/.nomedia");
		// A .nomedia file tells the Android media scanner to skip this directory; a failure to
		// create it is ignored.
		if(!nomediaFile.isFile()){
	   		try{
    			RuntimeLog.d("make nomedia file");
				nomediaFile.createNewFile();
			}catch(Exception e){
			}
		}

		// Always true once the SD card check has passed.
		return retval;
    }

    /**
     * onCreateOptionsMenu.
     * {@inheritDoc}
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retval = false;

		// No menu is shown until the game menu exists.
		if(this.gameView != null){
			this.gameView.createOptionsMenu(this.context, menu, false, false);
			retval = true;
		}
		return retval;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(this.gameView != null){
			// Item id 10 opens the version dialog with the app and SDK versions; every other item
			// goes to the menu. The method returns false in every case.
			if(item.getItemId() == 10){
				new VersionDialog(this).show(ticketHelper.getAppVersion() ,GgeeSdk.getInstance().getSdkVersionName());
			} else{
				this.gameView.selectOptionsItem(context, item, GgeeSdk.getInstance().getApplicationName());
			}
		}

        return false;
	}


    /**
     * Processing when received from GCM.
     * @param it
     * @param handleGame : true later than game start, false game started.
     * @param handleNews : true is News Intent.
     */
	public boolean handleGcmIntent(Intent it, boolean handleGame, boolean handleNews) {
		// Returns true when the intent is a notification and has been handled. The exception is a
		// notification with playtype when handleGame is true, which returns false so the caller
		// can show news itself. A throw from isC2dmIntent counts as not a notification.
		boolean gcmRet = false;

		try {
			gcmRet = C2dmManager.getInstance().getGcmHandler().isC2dmIntent(it);
		} catch (Exception ex) {
		}

		try {
			if (gcmRet) {
				// With handleNews true and no menu, nothing happens but true is still returned.
				if(handleNews){
					if (gameView != null) {
						if (it.hasExtra("playtype")) {
							if(handleGame){
								return false;
							}

							RuntimeLog.d("gcm game start");
			                // playGame finishes this activity, but the news panel below is still
			                // asked to show.
			                ticketController.playGame();
						}

						String url = "";
						try {
							url = C2dmManager.getInstance().getGcmHandler().buildTargetParams(it);
						} catch (Exception ex) {
						}

						// An empty URL becomes null, so showNews gets null for no target. An
						// exception leaves "" and also ends as null, while a null return stays
						// null.
						if(url != null && url.length() <= 0){
							url = null;
						}

						RuntimeLog.d("gcm news start");
						gameView.showNews(url);
					}

				} else{
					// With handleNews false, only the Japan social service forwards the extras to
					// the game class; other services do nothing but still return true.
					if (GgeeSdk.getInstance().getServiceId() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL) {
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.setComponent(new ComponentName(this.getPackageName(), GgeeSdk.getInstance().getClassName()));
						i.putExtras(it.getExtras());
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				}

				return true;
			}

		} catch (Exception e) {
			RuntimeLog.e("startGCMUpdate Exception", e);
		}

		return false;
	}

	/**
	 * AnimationFalse Splash
	 */
	private void showSplash(){
		// After 3000 ms the game starts only if the window still has focus; otherwise the activity
		// finishes instead of launching in the background.
		this.setContentView(PackageResource.getInstance().getIdentifier("layout","ggee_noanimation_splash"));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	if(GgeeActivity.this.hasWindowFocus()){
                    ticketController.playGame();
            	} else{
            		GgeeActivity.this.finish();
            	}
            }
        }, 3000);
	}

	/**
	 * Shows the game menu and starts the game.
	 */
	public class TicketController extends AbstractGameLauncher {

		public TicketController(Context context) {
			super(context);
			RuntimeLog.d("TicketController create");
		}

		/**
		 * Decides whether to skip the menu. With the ggee_moratorium_of_sns flag on, the
		 * configured ggeesdk_direct_game_count is compared with the stored start-view counter:
		 * configured 3 and counter 1 give 3 > 1, so the launch is direct; counter 3 is not. An
		 * empty counter or config skips the comparison.
		 */
		private boolean handleDirectLaunch(boolean isDirect){
			boolean retval = false;

			if(AssetUtil.isFlagEnabled(GgeeActivity.this.getApplicationContext(), "ggee_moratorium_of_sns")){
				try {
		    	    String directCntStr =
		    	    		GgeeActivity.this.getString(GgeeActivity.this.getResources().getIdentifier("ggeesdk_direct_game_count", "string", GgeeActivity.this.getPackageName()));
	
		    	    String cntStart = PrefStore.getString(GgeeActivity.this.getApplicationContext(), "ggee_start_view_cnt", "uowi3ujlsadf43fj");
	
		    	    RuntimeLog.d("directCnt:" + directCntStr);
		    	    RuntimeLog.d("cntStart:" + cntStart);
	
		    	    if(directCntStr != null && (directCntStr.length() != 0) && (cntStart.length() != 0)){
		    	    	long directCnt = Long.parseLong(directCntStr);
		    			long cntView = Long.parseLong(cntStart);
	
			    	    if(directCnt > cntView){
			    	    	isDirect = true;
			    	    	// Outside the Japan social regions a direct launch shows the splash
			    	    	// and returns true, so setView builds no menu.
			    	    	if((ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_SOCIAL) &&
			    	    			(ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL)){
				    	    	GgeeActivity.this.showSplash();
				    	    	return true;
				    	    }
			    	    }
		    	    }
				} catch (Exception e) {
			    	RuntimeLog.e("error e:", e);
				}
			}

			// Otherwise playtype=direct is put on this activity's intent: in the Japan social
			// regions only when direct, and elsewhere also when the ggee_skip_of_sns flag is on.
			// False is returned, so the menu is still built.
			if((ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL) ||
	    			(ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL)){
				if(isDirect){
					GgeeActivity.this.getIntent().putExtra("playtype", "direct");
				}

			} else if(AssetUtil.isFlagEnabled(GgeeActivity.this.getApplicationContext(), "ggee_skip_of_sns") || isDirect){
				GgeeActivity.this.getIntent().putExtra("playtype", "direct");
			}

			return retval;
		}

		@Override
	    public void setView(boolean hasProgress)
	    {
	    	try {
	        	// The first call builds the menu; later calls only show the existing one again.
	        	if(GgeeActivity.this.gameView == null){
	        		if(!handleDirectLaunch(hasProgress)){
			    		int layoutId = 0;

                        GgeeActivity.this.trackPage = "sns";

			    		int serviceId = GgeeSdk.getInstance().getServiceId();
			    	    // The layout is chosen by service id; layoutId is also passed to initMenu.
			    	    if(serviceId == GgeeSdk.SERVICE_ID_AMAZON || serviceId == GgeeSdk.SERVICE_ID_GLOBAL) {
		    				layoutId = GgeeActivity.this.getResources().getIdentifier("ggee_layout_game_menu_gg", "layout", GgeeActivity.this.getPackageName());
		    	    	} else if(serviceId == GgeeSdk.SERVICE_ID_KOREA) {
				              layoutId = GgeeActivity.this.getResources().getIdentifier(
				            		  "ggee_layout_game_menu_kg", "layout", GgeeActivity.this.getPackageName());
			    	    } else {
			            	layoutId = GgeeActivity.this.getResources().getIdentifier(
			    	    			"ggee_outer", "layout", GgeeActivity.this.getPackageName());
			    	    }
			    		GgeeActivity.this.setContentView(layoutId);

			    		//gadget webviewAdd
			    		try{
		    				//create web view
			    			GgeeActivity.this.gameView = new TicketGameMenu();
			    			// Exceptions from initMenu are swallowed, and gameView remains
			    			// assigned.
			    			GgeeActivity.this.gameView.initMenu(GgeeActivity.this, GgeeSdk.getInstance().getApplicationId(),
				                GgeeActivity.this.cookieUrl, GgeeActivity.this.ticketHelper, GgeeActivity.this.ticketController, hasProgress,
				                GgeeSdk.getInstance().getApplicationIcon(), layoutId);

				    	} catch (Exception e) {
				    	}
	        		}

			    	try{
				    	C2dmManager.getInstance().getGcmHandler().setStatus(GgeeActivity.this, 1);
				    } catch (Exception e) {
					}

	        		// Runs after the splash direct-launch path as well as after building the menu.
	        		InviteHelper.postInviteNotice(GgeeActivity.this.context);

	        	} else {
	        		GgeeActivity.this.gameView.showMenu(GgeeActivity.this);
	        	}

	    	} catch (Exception e) {
				// On failure the activity restarts its own intent and the process is killed.
				RuntimeLog.e("********************* setView error:" + e.toString());
				try{
					Intent intent = GgeeActivity.this.getIntent();
					GgeeActivity.this.finish();
					GgeeActivity.this.startActivity(intent);
				} catch (Exception ex){
				}

				Process.killProcess(Process.myPid());
			}
	    }

		@Override
	    public void playGame() {
	    	// Starts the SDK-configured game class with this intent's arguments extra and the
	    	// first-launch extras. Playgame is tracked outside the Japan social regions. This
	    	// activity finishes even if startActivity throws.
	    	RuntimeLog.d("playGame");

	        Intent runtimeIntent = new Intent(Intent.ACTION_MAIN);
	        runtimeIntent.setComponent(new ComponentName(GgeeActivity.this.getPackageName(), GgeeSdk.getInstance().getClassName()));
	        if(GgeeActivity.this.getIntent().hasExtra("arguments")){
	        	try{
	        		runtimeIntent.putExtra("arguments", GgeeActivity.this.getIntent().getStringArrayExtra("arguments"));
	        	} catch (Exception e){}
	        }

			if(firstLaunch){
				runtimeIntent.putExtra("pid", Process.myPid());
				runtimeIntent.putExtra("first", true);
				firstLaunch = false;
			}

	        try{
				GgeeActivity.this.startActivity(runtimeIntent);

                if((ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_SOCIAL) &&
                		(ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL)){
                    TrackingUtil.trackPageView("playgame");
                }

	        } catch (Exception e){
	        }

	        GgeeActivity.this.finish();
	    }

		@Override
		public void retry(Object... objs) {
			// The same launch as playGame, but the arguments come from objs. The cast requires
			// objs to be a String[] at runtime, which launchRuntime provides by passing its array
			// through as Object[].
			RuntimeLog.d("playGame objs:" + objs);

	        Intent runtimeIntent = new Intent(Intent.ACTION_MAIN);
	        runtimeIntent.setComponent(new ComponentName(GgeeActivity.this.getPackageName(), GgeeSdk.getInstance().getClassName()));
	        if(objs != null){
	        	runtimeIntent.putExtra("arguments", (String[])objs);
	        }

			if(firstLaunch){
				runtimeIntent.putExtra("pid", Process.myPid());
				runtimeIntent.putExtra("first", true);
				firstLaunch = false;
			}

	        try{
				GgeeActivity.this.startActivity(runtimeIntent);

                if((ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_SOCIAL) &&
                		(ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL)){
                    TrackingUtil.trackPageView("playgame");
                }

	        } catch (Exception e){
	            RuntimeLog.e("playGame" , e);
	        }

	        GgeeActivity.this.finish();
		}

		@Override
		public void launchRuntime(String appId, String[] arg) {
			try{
				RuntimeLog.d("launchDirectGame call appid:" + appId + " sdk appid:" + GgeeSdk.getInstance().getApplicationId());
				// A matching app id is launched here through retry; a different id, or an
				// exception, falls through to the superclass.
				if(GgeeSdk.getInstance().getApplicationId().equals(appId)){
					this.retry((Object[])arg);
					return;
				}

			} catch (Exception e){
				RuntimeLog.e("launchDirectGame" , e);
			}
			super.launchRuntime(appId, arg);
		}

		@Override
		public String getAppVersionName(Context context) {
			// Reports the SDK version, or an empty string if the lookup throws.
			String sdkVersionName = "";
			try{
				sdkVersionName = GgeeSdk.getInstance().getSdkVersionName();
			} catch (Exception e){
			}

			return sdkVersionName;
		}
	}
}
