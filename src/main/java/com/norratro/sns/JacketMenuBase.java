/*
 * Drives a social menu screen inside a host activity. init() finds the named views, attaches a
 * GameMenuWebView wired to the main-looper handler, starts the footer load and opens the first
 * page. Page requests arrive as handler messages and become the abstract callbacks. Footer
 * buttons, the footer menu and the tutorial overlay are rebuilt or toggled from those messages.
 * Options-menu and dialog choices both go through doCommand, which ends in onMenuClosed except for
 * the "more" entry, which reopens a dialog and recurses. Subclasses supply the callbacks, and the
 * package hooks default to doing nothing.
 */
package com.norratro.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.DispUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * ソーシャル画面のメニュー基底クラス.
 * <p>
 * Hosts a {@link GameMenuWebView} in the activity's layout (view "ggee_game_menu_web_view"),
 * with its progress bar ("ggee_game_menu_progressbar"), the footer built from the footer zip
 * ("ggee_footer", "ggee_footer_menu") and the transparent tutorial overlay
 * ("ggee_transparent_view"). The pages' requests arrive as handler messages and are turned into
 * the callbacks below; the options menu and {@link GameMenuDialog} share one set of command ids.
 */
public abstract class JacketMenuBase {

	/** お知らせ画面を開くPOSTパラメータ. */
	private static final String NEWS_POST_PARAM = "targetPageCode=NOTIFICATION";

	/** ライセンス画面. */
	private static final String URL_LICENSES = "file:///android_asset/ggee/jacket/%locale%/view/licenses.html";

	/** メニューのコマンドID: 閉じる / 終了 / 更新 / お知らせ / その他. */
	static final int COMMAND_CLOSE = 8;
	/**
	 * doCommand switches over both the main ids and the more-menu ids, so all of these values must
	 * stay distinct; a repeated value would be a duplicate case label and fail to compile.
	 */
	static final int COMMAND_FINISH = 3;
	static final int COMMAND_REFRESH = 4;
	static final int COMMAND_NOTIFICATIONS = 11;
	static final int COMMAND_MORE = -16711936;
	/** その他のコマンドID: ライセンス / 改ざん検出 / 初期化 / キャッシュ削除 / 拡大縮小 / バージョン. */
	static final int COMMAND_LICENSES = 5;
	static final int COMMAND_VERIFY = 9;
	static final int COMMAND_GAME_INIT = 2;
	static final int COMMAND_CLEAR_CACHE = 0;
	static final int COMMAND_SCALE_ON = 12;
	static final int COMMAND_SCALE_OFF = 13;
	static final int COMMAND_VERSION = 10;

	/**
	 * Set only by init(); findView and every view lookup dereference mMenuActivity, so init must
	 * run before any other method that touches the layout.
	 */
	private Activity mMenuActivity;
	private String mMenuAppId;
	private String mCookieUrl;
	private String mMenuTitle;

	private GameMenuWebView mWebView;
	private SNSTutorialWebView mTutorialView;
	private ViewGroup mWebContainer;
	private ViewGroup mOverlayContainer;
	private ProgressBar mProgressBar;
	private ViewGroup mFooter;
	private ViewGroup mFooterMenu;
	private ImageView mCenterButtonView;
	/**
	 * Each footer ImageView mapped to its button so highlightFooter can restyle it. It is cleared
	 * and refilled on every build, and while it is empty highlightFooter does nothing.
	 */
	private Map<ImageView, FooterButton> mFooterButtonViews = new HashMap<ImageView, FooterButton>();

	/** 起動するゲームに渡すパラメータ. */
	private String[] mArguments = null;

	/** メニューの表示内容: ログイン済み / メイン画面 / ライセンス表示 / WebView内. */
	private boolean mLogin = false;
	/**
	 * Overwritten by each createOptionsMenu call and read when the "more" dialog is created, so
	 * the dialog reflects the flags of the last menu build.
	 */
	private boolean mMainLogin = true;
	private boolean mHasLicense = false;
	private boolean mWebViewMode = false;

	private final SocialGameMuramasaTracker mTracker = new SocialGameMuramasaTracker();

	/** ページからの通知を受けるハンドラ. */
	private final Handler mMenuHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Bound to the main looper, so callbacks run on the UI thread even when the message
			// comes from a JavaScript interface call on another thread.
			RuntimeLog.d("JacketMenuBase handleMessage what:" + msg.what);
			// A message whose obj has the wrong type throws, for example a ClassCastException. It
			// is logged here, so one bad message does not stop the handler.
			try {
				switch (msg.what) {
				case 6:
					onExitRequested();
					break;
				case 2:
					onLaunchDirect((String) msg.obj);
					break;
				case 3:
					onLaunchGame((String) msg.obj);
					break;
				case 393217:
					launchFromUrl((String) msg.obj);
					break;
				case 327682:
					RuntimeLog.d("first load");
					break;
				case 327683:
					onMenuEvent();
					break;
				case 327686:
					onStartRequested();
					break;
				case 327687:
					onResetAccount();
					break;
				case 393218:
					// A null payload falls back to the URL currently shown in the web view.
					highlightFooter(msg.obj != null ? (String) msg.obj : mWebView.getUrl());
					break;
				case 393219:
					onPageLoaded((String) msg.obj);
					break;
				case 458753: {
					// Expects the three-element array built by jacket_openPurchaseView, in the
					// order paymentId, appId, price.
					String[] info = (String[]) msg.obj;
					onPurchaseRequested(info[0], info[1], info[2]);
					break;
				}
				case 458754:
					openTutorial((String) msg.obj);
					break;
				case 458755:
					closeTutorial();
					break;
				default:
					RuntimeLog.d("not support what:" + msg.what);
					break;
				}
			} catch (Exception e) {
				RuntimeLog.e("handleMessage error what:" + msg.what, e);
			}
		}
	};

	/**
	 * 初期化. The activity's content view must already be set.
	 *
	 * @param parent Activity
	 * @param appId アプリID
	 * @param cookieUrl セッションcookieのURL
	 * @param title タイトル (ダイアログに表示)
	 * @param postParam 最初のページにPOSTするパラメータ (null ならGET)
	 * @param layoutId 表示中のレイアウト
	 * @param startUrl 最初に開くURL (null なら開かない)
	 */
	public void init(Activity parent, String appId, String cookieUrl, String title, String postParam, int layoutId,
			String startUrl) {
		RuntimeLog.d("JacketMenuBase init appId:" + appId + " layoutId:" + layoutId + " startUrl:" + startUrl);
		mMenuActivity = parent;
		mMenuAppId = appId;
		mCookieUrl = cookieUrl;
		mMenuTitle = title;

		// The fields above must be set first, because findView reads mMenuActivity. Only the web
		// container is used unchecked; the overlay, footer and footer menu may be missing from the
		// layout.
		mWebContainer = (ViewGroup) findView("ggee_game_menu_web_view");
		mOverlayContainer = (ViewGroup) findView("ggee_transparent_view");
		mProgressBar = (ProgressBar) findView("ggee_game_menu_progressbar");
		mFooter = (ViewGroup) findView("ggee_footer");
		mFooterMenu = (ViewGroup) findView("ggee_footer_menu");

		mWebView = new GameMenuWebView(parent);
		mWebView.setActivity(parent);
		// The web view gets the same handler, so its page requests end up in handleMessage above.
		mWebView.initWebView(mMenuHandler, appId, "portrait", cookieUrl, mProgressBar, title);
		mWebContainer.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.requestFocus();

		// The footer is loaded only when the layout has a footer view. Otherwise
		// mFooterButtonViews stays empty and highlighting is skipped.
		if (mFooter != null) {
			loadFooter();
		}
		// With a null startUrl nothing is loaded, and the caller opens a page later through
		// loadPage or loadNews.
		if (startUrl != null) {
			loadPage(startUrl, postParam);
		}
	}

	/**
	 * メニュー内容の設定.
	 *
	 * @param login ログイン済み (ゲーム初期化を表示)
	 * @param hasLicense ライセンスと改ざん検出を表示
	 */
	void setMenuContent(boolean login, boolean hasLicense) {
		mLogin = login;
		mHasLicense = hasLicense;
	}

	Activity getMenuActivity() {
		return mMenuActivity;
	}

	String getMenuAppId() {
		return mMenuAppId;
	}

	GameMenuWebView getMenuWebView() {
		return mWebView;
	}

	View findView(String name) {
		return mMenuActivity.findViewById(PackageResource.getInstance().getIdentifier("id", name));
	}

	/**
	 * ページを開く.
	 *
	 * @param url URL
	 * @param postParam POSTするパラメータ (null ならGET)
	 */
	void loadPage(String url, String postParam) {
		RuntimeLog.d("loadPage url:" + url + " post:" + postParam);
		if (postParam != null) {
			// getBytes() without a charset encodes the parameters with the platform default
			// charset.
			mWebView.postUrl(url, postParam.getBytes());
		} else {
			mWebView.loadUrl(url);
		}
	}

	/**
	 * お知らせ画面を開く.
	 *
	 * @param postParam 通知のパラメータ (null なら一覧)
	 */
	void loadNews(String postParam) {
		// A null parameter opens the notification list via NEWS_POST_PARAM; otherwise the given
		// parameter selects a particular notice.
		loadPage(ServiceUrls.getSocialRedirectUrl(), postParam != null ? postParam : NEWS_POST_PARAM);
	}

	/**
	 * @return 起動するゲームに渡すパラメータ (ない場合は null)
	 */
	public String[] getArguments() {
		return mArguments;
	}

	void setArguments(String[] arguments) {
		mArguments = arguments;
	}

	public void clearArguments() {
		mArguments = null;
	}

	/**
	 * A tapped social game URL, "<social game root><appId>[?query]": starts that game, with the URL
	 * and each query parameter as the arguments when the URL has a query.
	 */
	private void launchFromUrl(String url) {
		// Example: ".../123?a=1&b=2" sets the arguments to {url, "a=1", "b=2"} and launches app
		// "123", the last path segment.
		Uri uri = Uri.parse(url);
		String query = uri.getEncodedQuery();
		// Without a query the arguments are left as they were, whether null or set earlier.
		if (query != null && query.length() != 0) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(url);
			for (String param : query.split("&")) {
				args.add(param);
			}
			mArguments = args.toArray(new String[args.size()]);
		}
		onLaunchGame(uri.getLastPathSegment());
	}

	private void onPageLoaded(String url) {
		// Every load updates the footer and the tracker. The subclass tracking callback gets path,
		// page title and raw query only for a non-null URL.
		highlightFooter(url);
		mTracker.sendView(url);
		if (url != null) {
			Uri uri = Uri.parse(url);
			onTrackEvent(uri.getPath(), mWebView.getTitle(), uri.getQuery());
		}
	}

	// ----- tutorial overlay -----

	private void openTutorial(String url) {
		// Closing any current tutorial first keeps at most one tutorial view alive.
		closeTutorial();
		// Without an overlay view, the tutorial is stacked on top of the main web view inside the
		// web container.
		ViewGroup container = mOverlayContainer != null ? mOverlayContainer : mWebContainer;
		mTutorialView = new SNSTutorialWebView(mMenuActivity);
		container.addView(mTutorialView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.setVisibility(View.VISIBLE);
		mTutorialView.startTutorial(mMenuHandler, mMenuAppId, "portrait", mCookieUrl, url, null, mMenuTitle);
		mTutorialView.requestFocus();
	}

	private void closeTutorial() {
		if (mTutorialView == null) {
			return;
		}
		// The parent is looked up rather than remembered, so removal works for whichever container
		// openTutorial used.
		ViewGroup container = (ViewGroup) mTutorialView.getParent();
		if (container != null) {
			container.removeView(mTutorialView);
			// Only the overlay is hidden; hiding the web container would also hide the main page.
			if (container == mOverlayContainer) {
				container.setVisibility(View.GONE);
			}
		}
		mTutorialView.destroy();
		mTutorialView = null;
		// Focus returns to the main page so keys reach it again. This needs mWebView to still be
		// set.
		mWebView.requestFocus();
	}

	// ----- footer -----

	private void loadFooter() {
		FooterResourceManager.getInstance(mMenuActivity.getApplicationContext()).setExecutedListenerAndRun(
				new FooterResourceManager.ExecutedListener() {
					@Override
					public void onExecuted() {
						// Posting to the main-looper handler makes buildFooter touch views on the
						// UI thread, whatever thread runs onExecuted.
						mMenuHandler.post(new Runnable() {
							@Override
							public void run() {
								buildFooter();
							}
						});
					}
				});
	}

	/**
	 * A footer URL without a scheme is a path under the jacket root, e.g. "jacket/mailSetting".
	 */
	private static String footerUrl(String url) {
		return url.indexOf("://") < 0 ? ServiceUrls.getJacketRoot() + url : url;
	}

	private static Drawable states(Drawable released, Drawable pressed) {
		if (pressed == null) {
			return released;
		}
		// A StateListDrawable uses the first state set that matches. The pressed state must be
		// added before the empty set, which matches everything; the other way round, the pressed
		// image would never show.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawable.addState(new int[] {}, released);
		return drawable;
	}

	/**
	 * Footer buttons in their order with the center (menu) button in the middle, and the menu
	 * entries under the menu title.
	 */
	private void buildFooter() {
		FooterResourceManager resources = FooterResourceManager.getInstance(mMenuActivity.getApplicationContext());
		// Another screen may be loading the footer again on its worker meanwhile.
		synchronized (resources) {
			buildFooter(resources);
		}
	}

	private void buildFooter(FooterResourceManager resources) {
		// Rebuilding from scratch keeps repeated loads from duplicating buttons or leaving stale
		// map entries.
		mFooter.removeAllViews();
		mFooterButtonViews.clear();
		mFooter.setBackgroundDrawable(resources.getBgDrawable());
		// Width 0 with weight 1 gives every footer item, including the center button, an equal
		// share of the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		ArrayList<FooterButton> buttons = resources.getFooterButtons();
		final FooterCenterButton center = resources.getCenterButton();
		mCenterButtonView = new ImageView(mMenuActivity);
		mCenterButtonView.setImageDrawable(states(center.getReleasedDrawable(), center.getPressedDrawable()));
		mCenterButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFooterMenu(mFooterMenu != null && mFooterMenu.getVisibility() != View.VISIBLE);
			}
		});
		// The loop runs one step past the last button so that the center can go at the end of an
		// empty or one-button list. Example with 4 buttons: b0 b1 C b2 b3; with 3 buttons, 3/2 = 1
		// gives b0 C b1 b2; with 0 buttons only C is added before the break.
		for (int i = 0; i <= buttons.size(); i++) {
			if (i == buttons.size() / 2) {
				mFooter.addView(mCenterButtonView, params);
			}
			if (i == buttons.size()) {
				break;
			}
			final FooterButton button = buttons.get(i);
			ImageView view = new ImageView(mMenuActivity);
			view.setImageDrawable(states(button.getReleasedDrawable(), button.getPressedDrawable()));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWebView.loadUrl(footerUrl(button.getUrl()));
				}
			});
			mFooterButtonViews.put(view, button);
			mFooter.addView(view, params);
		}

		if (mFooterMenu != null) {
			mFooterMenu.removeAllViews();
			ImageView title = new ImageView(mMenuActivity);
			title.setImageDrawable(resources.getTitleDrawable());
			title.setBackgroundDrawable(resources.getTitleBgDrawable());
			mFooterMenu.addView(title);
			for (final MenuEntry entry : resources.getMenus()) {
				ImageView view = new ImageView(mMenuActivity);
				view.setImageDrawable(states(entry.getReleasedDrawable(), entry.getPressedDrawable()));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu closes before the load so the center button image and
						// onMenuHidden are restored first; onMenuEvent then reports the
						// navigation.
						showFooterMenu(false);
						mWebView.loadUrl(footerUrl(entry.getUrl()));
						onMenuEvent();
					}
				});
				mFooterMenu.addView(view);
			}
		}
		// The page may have loaded before the footer existed, so the current URL is highlighted
		// now.
		highlightFooter(mWebView.getUrl());
	}

	private void showFooterMenu(boolean show) {
		// Both views exist only after a footer build, so calls made earlier, such as a back key,
		// do nothing.
		if (mFooterMenu == null || mCenterButtonView == null) {
			return;
		}
		FooterCenterButton center = FooterResourceManager.getInstance(mMenuActivity.getApplicationContext())
				.getCenterButton();
		mFooterMenu.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			mCenterButtonView.setImageDrawable(states(center.getOpenedReleasedDrawable(), center.getOpenedPressedDrawable()));
			onMenuShown();
		} else {
			mCenterButtonView.setImageDrawable(states(center.getReleasedDrawable(), center.getPressedDrawable()));
			onMenuHidden();
		}
	}

	/**
	 * Highlights the footer button whose URL the page URL starts with, and shows the footer only on
	 * pages matching one of the footer's visible URL patterns (on every page when it has none).
	 */
	private void highlightFooter(String url) {
		if (mFooter == null || mFooterButtonViews.isEmpty()) {
			return;
		}
		for (Map.Entry<ImageView, FooterButton> e : mFooterButtonViews.entrySet()) {
			FooterButton button = e.getValue();
			// Prefix match on the resolved footer URL. Example: a button "jacket/mailSetting"
			// highlights ".../jacket/mailSetting?tab=1". Every non-matching button is reset to its
			// normal images.
			if (url != null && url.startsWith(footerUrl(button.getUrl()))) {
				e.getKey().setImageDrawable(button.getHighlightDrawable());
			} else {
				e.getKey().setImageDrawable(states(button.getReleasedDrawable(), button.getPressedDrawable()));
			}
		}
		ArrayList<String> patterns = FooterResourceManager.getInstance(mMenuActivity.getApplicationContext()).getOrder();
		// A null pattern list shows the footer everywhere. With a list, a null URL or an empty
		// list hides it.
		boolean visible = (patterns == null);
		if (patterns != null && url != null) {
			for (String pattern : patterns) {
				// find() matches anywhere in the URL, so a pattern need not cover the whole URL.
				// Each pattern is compiled on every call.
				if (Pattern.compile(pattern).matcher(url).find()) {
					visible = true;
					break;
				}
			}
		}
		mFooter.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// ----- lifecycle and keys -----

	public void onActivityStart() {
		RuntimeLog.d("JacketMenuBase onActivityStart");
	}

	public void onActivityResume() {
		// mWebView is null after onActivityDestroy, so lifecycle calls after destroy do nothing.
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	public void onActivityPause() {
		if (mWebView != null) {
			mWebView.onPause();
		}
		try {
			// Flushes the session cookies to storage while the activity goes to the background. A
			// failure is only logged.
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
			RuntimeLog.e("cookie sync error", e);
		}
	}

	public void onActivityStop() {
		RuntimeLog.d("JacketMenuBase onActivityStop");
	}

	public void onActivityDestroy() {
		// The tutorial is closed before the web view is nulled, because closeTutorial calls
		// mWebView.requestFocus().
		closeTutorial();
		if (mWebView != null) {
			mWebContainer.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
	}

	private View keyTarget() {
		// An open tutorial receives key events instead of the main page.
		return mTutorialView != null ? mTutorialView : mWebView;
	}

	public void onBackKeyDown(KeyEvent event) {
		if (mWebView != null) {
			keyTarget().dispatchKeyEvent(event);
		}
	}

	public void onBackKeyUp(KeyEvent event) {
		// A back press first closes an open footer menu. Only when it is closed does the key up
		// reach the tutorial or the page.
		if (mFooterMenu != null && mFooterMenu.getVisibility() == View.VISIBLE) {
			showFooterMenu(false);
		} else if (mWebView != null) {
			keyTarget().dispatchKeyEvent(event);
		}
	}

	// ----- options menu -----

	/**
	 * オプションメニューの作成.
	 *
	 * @param context Context
	 * @param menu Menu
	 * @param webView WebView内の表示 (黒文字)
	 * @param mainLogin ソーシャル画面 ("閉じる"、バージョンなし)
	 */
	public void createOptionsMenu(Context context, Menu menu, boolean webView, boolean mainLogin) {
		// These flags are kept for the "more" dialog that a later COMMAND_MORE opens.
		mWebViewMode = webView;
		mMainLogin = mainLogin;
		// The menu is cleared first, so rebuilding on each call never duplicates items.
		menu.clear();
		PackageResource res = PackageResource.getInstance();
		// The main social screen offers a direct close; other screens offer finish, which asks for
		// confirmation first.
		if (mainLogin) {
			menu.add(Menu.NONE, COMMAND_CLOSE, 0, res.getIdentifier("string", "ggee_jacket_webview_close"))
					.setIcon(res.getIdentifier("drawable", "ggee_menu_finish"));
		} else {
			menu.add(Menu.NONE, COMMAND_FINISH, 0, res.getIdentifier("string", "ggee_MainFinish_OKButton"))
					.setIcon(res.getIdentifier("drawable", "ggee_menu_finish"));
		}
		menu.add(Menu.NONE, COMMAND_REFRESH, 1, res.getIdentifier("string", "ggee_jacket_webview_refresh"))
				.setIcon(res.getIdentifier("drawable", "ggee_menu_refresh"));
		menu.add(Menu.NONE, COMMAND_NOTIFICATIONS, 2, res.getIdentifier("string", "ggee_menu_loader_notifications"))
				.setIcon(res.getIdentifier("drawable", "ggee_menu_notifications"));
		menu.add(Menu.NONE, COMMAND_MORE, 3, res.getIdentifier("string", "ggee_Main_more_menu"))
				.setIcon(res.getIdentifier("drawable", "ggee_menu_more"));
	}

	/**
	 * オプションメニューの選択.
	 *
	 * @param context Context
	 * @param item 選択された項目
	 * @param title 終了確認ダイアログのタイトル
	 */
	public void selectOptionsItem(Context context, MenuItem item, String title) {
		doCommand(context, item.getItemId(), title);
	}

	private void doCommand(final Context context, int commandId, final String title) {
		RuntimeLog.d("doCommand id:" + commandId);
		switch (commandId) {
		case COMMAND_CLOSE:
			onExitRequested();
			break;
		case COMMAND_FINISH: {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			DialogUtil.setInvalidSearchButton(builder);
			PackageResource res = PackageResource.getInstance();
			builder.setTitle(title);
			builder.setMessage(res.getIdentifier("string", "ggee_MainFinish_Title"));
			builder.setPositiveButton(res.getIdentifier("string", "ggee_MainFinish_OKButton"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onExitRequested();
						}
					});
			// The cancel button has no listener, so it only dismisses the dialog.
			builder.setNegativeButton(res.getIdentifier("string", "ggee_MainFinish_OKCancel"), null);
			builder.show();
			break;
		}
		case COMMAND_REFRESH:
			mWebView.reload();
			onRefresh();
			break;
		case COMMAND_NOTIFICATIONS:
			loadNews(null);
			break;
		// The dialog maps the chosen row to one of the ids above and runs doCommand again. The
		// early return keeps onMenuClosed from firing until that inner command has run.
		case COMMAND_MORE: {
			final GameMenuDialog dialog = new GameMenuDialog(context, mLogin, mMainLogin, mHasLicense, mWebViewMode);
			dialog.show(context, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					doCommand(context, dialog.getCommandId(which), title);
				}
			}, true);
			return;
		}
		case COMMAND_LICENSES:
			mWebView.loadUrl(NetworkUtil.convertLocal(context, URL_LICENSES));
			break;
		case COMMAND_VERIFY:
			onVerifyRequested();
			break;
		case COMMAND_GAME_INIT:
			onInitRequested();
			break;
		case COMMAND_CLEAR_CACHE:
			// Clearing the cache alone would not refresh what is shown, so the page is reloaded as
			// well.
			mWebView.clearCache(true);
			mWebView.reload();
			break;
		case COMMAND_SCALE_ON:
		case COMMAND_SCALE_OFF:
			// One case serves both ids; the setting is true only for COMMAND_SCALE_ON.
			DispUtil.setUserSetting(context, commandId == COMMAND_SCALE_ON);
			break;
		case COMMAND_VERSION:
			onVersionRequested();
			break;
		default:
			break;
		}
		// Reached by every id except COMMAND_MORE, including unknown ids that fall to the default.
		onMenuClosed();
	}

	// ----- hooks of the game menu -----

	void onRefresh() {
	}

	void onVerifyRequested() {
	}

	void onInitRequested() {
	}

	void onVersionRequested() {
	}

	void onPurchaseRequested(String paymentId, String appId, String price) {
		RuntimeLog.d("purchase not support paymentId:" + paymentId + " appId:" + appId);
	}

	// ----- callbacks -----

	/** 画面を閉じる要求. */
	public abstract void onExitRequested();

	/** ストア等からのゲーム起動要求. */
	public abstract void onLaunchDirect(String appId);

	/** ゲーム起動要求 (引数は {@link #getArguments()}). */
	public abstract void onLaunchGame(String appId);

	/** アバター(開始)画面の起動要求. */
	public abstract void onStartRequested();

	/** フッタメニューを開いた. */
	public abstract void onMenuShown();

	/** フッタメニューを閉じた. */
	public abstract void onMenuHidden();

	/** メニュー内での画面遷移. */
	public abstract void onMenuEvent();

	/** アカウントリセット要求. */
	public abstract void onResetAccount();

	/** ページ表示のトラッキング. */
	public abstract void onTrackEvent(String path, String title, String args);

	/** メニューのコマンドを処理した. */
	public abstract void onMenuClosed();
}
