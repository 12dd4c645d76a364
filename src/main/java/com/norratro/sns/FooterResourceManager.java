/*
 * Downloads, caches and parses the footer resource zip, and shares the parsed buttons, menus and
 * drawables through one instance. setExecutedListenerAndRun starts the runnable on a worker thread
 * unless one is still running. A second thread waits for that worker, falls back first to the
 * saved footer.zip and then to the zip bundled in assets, and calls the listener only when the
 * state ends as completed. The runnable uses the ETag and Expires kept by FooterInfoStore to
 * choose between the cached zip and a conditional download. Every path ends in loadFooterZip,
 * which fills the fields the getters return; it and setExecutedListenerAndRun lock the same
 * instance.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.WebApiRequestBase.WebApiResultCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * フッタリソース管理クラス.
 */
public class FooterResourceManager {
	
	/** Footer Zipファイル DL 用のURL (Android, 幅480以下). */
	private final String ANDROID_FOOTER_URL   = ServiceUrls.getJacketRoot() + "client/android/footer.zip";
	/** Footer Zipファイル DL 用のURL (Android, 幅540以下). */
	private final String ANDROID_FOOTER_M_URL = ServiceUrls.getJacketRoot() + "client/android/footer_m.zip";
	/** Footer Zipファイル DL 用のURL (Android, 幅540超). */
	private final String ANDROID_FOOTER_H_URL = ServiceUrls.getJacketRoot() + "client/android/footer_h.zip";
	
	/** Footer Zipファイル DL 用のURL (Amazon, 幅480以下). */
	private final String AMAZON_FOOTER_URL   = ServiceUrls.getJacketRoot() + "client/amazon/footer.zip";
	/** Footer Zipファイル DL 用のURL (Amazon, 幅540以下). */
	private final String AMAZON_FOOTER_M_URL = ServiceUrls.getJacketRoot() + "client/amazon/footer_m.zip";
	/** Footer Zipファイル DL 用のURL (Amazon, 幅540超). */
	private final String AMAZON_FOOTER_H_URL = ServiceUrls.getJacketRoot() + "client/amazon/footer_h.zip";
	
	/** 状態定数* 完了状態. */
	private static final int STATE_COMPLETED = 1;
	
	/** 状態定数* 準備中状態. */
	private static final int STATE_PREPARING = 2;
	
	/** 状態定数* エラー状態. */
	private static final int STATE_ERROR     = 4;
	
	/** 実行完了リスナ. */
	public interface ExecutedListener {
		/** 実行完了コールバック. */
		abstract public void onExecuted();
	}
	
	/** コンテキスト. */
	private Context context;

	/** インスタンス. */
	private static FooterResourceManager instance = null;
	
	/** 状態. */
	private int state = STATE_PREPARING;
	
	/** FooterConfig parseが終わったときにこのリスナー経由でコールバックされる. */
	private ExecutedListener listener = null;
	
	/** スレッド. */
	private Thread worker;
	
	/** footer.json の内容を格納する. */
	private String footerJson;
	
	/** footer要素を格納する配列. */
	private ArrayList<FooterButton> footerButtons;
	
	/** メニュー項目を格納する配列. */
	private ArrayList<MenuEntry> menus;
	
	/** 中央ボタン. */
	private FooterCenterButton centerButton;
	
	/** フッターの背景. */
	private Drawable bgDrawable;
	
	/** メニューのタイトル. */
	private Drawable titleDrawable;
	
	/** メニューのタイトルの背景. */
	private Drawable titleBgDrawable;

	/** footer.json から取得したリスト. */
	private ArrayList<String> order;
	
	/**
	 * コンストラクタ
	 * @param _c コンテキスト
	 */
	private FooterResourceManager(Context _c) {
		// Only stores the context. The URL constants above are built from ServiceUrls when the
		// instance is created.
		context = _c;
	}
	
	/**
	 * Returns an instance of FooterResourceManager.
	 * @param _c context
	 */
	public static FooterResourceManager getInstance(Context _c) {
		// The instance is created lazily without a lock. The context from the first call is kept,
		// and contexts passed by later calls are ignored.
		if (null == instance) {
			instance = new FooterResourceManager(_c);
		}
		return instance;
	}
	
	/**
	 * @return footerButtons
	 */
	public ArrayList<FooterButton> getFooterButtons() {
		// Null until loadFooterZip first reaches its parse step. The field itself is returned, so
		// callers see the list built by the latest parse.
		return footerButtons;
	}
	
	/**
	 * @return menus
	 */
	public ArrayList<MenuEntry> getMenus() {
		return menus;
	}
	
	/**
	 * @return centerButton
	 */
	public FooterCenterButton getCenterButton() {
		return centerButton;
	}
	
	/**
	 * @return bgDrawable
	 */
	public Drawable getBgDrawable() {
		return bgDrawable;
	}
	
	/**
	 * @return titleDrawable
	 */
	public Drawable getTitleDrawable() {
		return titleDrawable;
	}
	
	/**
	 * @return titleBgDrawable
	 */
	public Drawable getTitleBgDrawable() {
		return titleBgDrawable;
	}
	
	/**
	 * @return order
	 */
	public ArrayList<String> getOrder() {
		// Holds the list from getVisibleUrlPatterns of the last footer.json whose images all
		// loaded.
		return order;
	}
	
	/**
	 * Runnable実装.
	 */
	private Runnable runnable = new Runnable() {
		/** Executes the Run method. */
		@Override
		public void run() {
			RuntimeLog.d("run()");
			// 実行開始時点で完了状態とし、失敗時のみエラー状態にする
			state = STATE_COMPLETED;
			// loadInfo returns false when footer_json_info.json is missing or lacks either value,
			// as on the first run. isExpired is true when Expires is past or cannot be parsed.
			// Either case leads to a download.
			FooterInfoStore infoStore = new FooterInfoStore(context);
			// JSONのキャッシュフラグのチェック
			if (!infoStore.loadInfo() || infoStore.isExpired()) {
				// info取得失敗、または期限が切れてる場合はJSONの取得を行う
				// JSON(zip)をダウンロード
				FooterDownloader zipDl = new FooterDownloader(context, getFooterZipUrl(), "footer.tmp");
				zipDl.prepare();
				// If-None-Matchヘッダの設定
				String eTag = infoStore.getEtag();
				// The stored ETag is the JSON value read back, so a server value "abc" returns as
				// abc and is sent as If-None-Match:"abc". W/"abc" already ends in a quote and is
				// sent unchanged. An empty ETag sends no header, so the request is unconditional.
				if (eTag != null && eTag.length() != 0) {
					// クォーテーションで終わらない場合は「"」でETAGを囲む (弱いETag W/"abc" はそのまま)
					if (true == eTag.endsWith("\"")) {
						zipDl.addHeader("If-None-Match:" + eTag);
					} else {
						zipDl.addHeader("If-None-Match:" + "\"" + eTag + "\"");
					}
				}
				// ダウンロードのリクエスト
				WebApiResultCode resultCode = zipDl.execute();
				RuntimeLog.d("run() resultCode" + resultCode);
				// With RESULT_OK the new zip is in the files directory as footer.tmp. It is parsed
				// before it replaces footer.zip, so a download that fails to parse never
				// overwrites the saved copy.
				if (WebApiResultCode.RESULT_OK == resultCode) {
					// 保存先ディレクトリ
					String zipFileBaseDir = context.getFilesDir().getAbsolutePath();
					// ダウンロードしたzipを読み込めない場合は
					//      footer.tmpを削除して既存のfooter.zipを再読込する
					if (!loadFooterZip("footer.tmp")) {
						// footer.tmp is removed before this retry of the saved footer.zip. If the
						// retry fails, the state ends as error and the waiting thread installs the
						// bundled asset zip.
						RuntimeLog.d("run() setFooterResource:false");
						File fileFooterZip = new File(zipFileBaseDir + "/footer.tmp");
						if (fileFooterZip != null && fileFooterZip.exists()) {
							fileFooterZip.delete();
						}
						// Zipファイルのロード
						if (!loadFooterZip("footer.zip")) {
							RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
							state = STATE_ERROR;
							return;
						}
					} else {
						// The old footer.zip is deleted first so that footer.tmp can take its
						// name. If the rename fails, the state becomes error and the waiting
						// thread falls back.
						File fileFooterZip = new File(zipFileBaseDir + "/footer.zip");
						if (fileFooterZip != null && fileFooterZip.exists()) {
							fileFooterZip.delete();
						}
						if (!new File(zipFileBaseDir + "/footer.tmp").renameTo(new File(zipFileBaseDir + "/footer.zip"))) {
			                RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");    
			                state = STATE_ERROR;
			                return;
			            }
					}
				} else if (WebApiResultCode.HTTP_304_NOT_MODIFIED == resultCode) {
					// Zipファイルのロード
					if (!loadFooterZip("footer.zip")) {
						// A 304 reply means the saved footer.zip is still current, so if it fails
						// to parse, this thread has nothing else to try.
						RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
						state = STATE_ERROR;
						return;
					}
				} else if (WebApiResultCode.FILE_IO_ERROR == resultCode) {
					// 異常終了
					RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
					state = STATE_ERROR;
					return;
				} else {
					// 異常終了
					RuntimeLog.d("run() mResult:RESULT_ERROR (OTHER)");
					// Any other result code also sets error. The cache info is not rewritten, so
					// the next run still sees the old ETag and Expires.
					state = STATE_ERROR;
					return;
				}
				// キャッシュ情報の更新
				FooterInfoStore infoStore2 = new FooterInfoStore(context);
				// Reached after RESULT_OK or 304. The values the downloader reports for this
				// response replace the stored ones, so a 304 also renews the expiry.
				if (!infoStore2.saveInfo(zipDl.getETag(), zipDl.getExpires())) {
					RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
					state = STATE_ERROR;
					return;
				}
			} else {
				// キャッシュが有効な場合は保存済みのZipファイルをロード
				if (!loadFooterZip("footer.zip")) {
					// The cache is still valid, so no request is made and the saved footer.zip is
					// parsed directly.
					RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
					state = STATE_ERROR;
					return;
				}
			}
			// JSONのパース
			if (STATE_PREPARING == state
					&& !loadFooterZip("footer.zip")) {
				RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
				state = STATE_ERROR;
			} else {
				RuntimeLog.d("run() mResult:RESULT_SUCCESS");
			}
		}
		
	};

	/**
	 * Footer.json をparseした後にコールバックで指定してもらうリスナーをセットする。footer.json はスレッドで parse される.
	 * @param _listener footer.json の parse の終了のコールバックリスナ
	 */
	public synchronized void setExecutedListenerAndRun(final ExecutedListener _listener) {
		RuntimeLog.d("setExecutedListenerAndRun()");
		// The listener is replaced on every call, but each waiting thread notifies the listener of
		// its own call when its worker finishes.
		listener = _listener;
		// A call made while the worker is still running starts no new download; its waiting thread
		// joins the same worker.
		if (worker == null || (worker != null && !worker.isAlive())) {
			// フッタ用zipファイルをダウンロード・解析
			worker = new Thread(runnable);
			worker.start();
		}
		// The wait runs on its own thread, so the caller returns at once and the listener is later
		// called on this background thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If the wait is interrupted, the code goes on with whatever state the worker
					// has reached.
					worker.join();
				} catch (InterruptedException e) {
					RuntimeLog.d("setExecutedListenerAndRun() InterruptedException");
				}
				// 完了していない場合は保存済みのfooter.zipを、それも読めない場合はassetのfooter.zipを使う
				if (STATE_COMPLETED != state && loadFooterZip("footer.zip")) {
					state = STATE_COMPLETED;
				}
				if (STATE_COMPLETED != state) {
					// 常にLocalに保存しないとパース処理が動かないため.
					RuntimeLog.d("setExecutedListenerAndRun() SET DEFAULT footer.zip ");
					// The cache info belongs to the server's zip; without it the next run downloads anew.
					context.deleteFile("footer_json_info.json");
					String zipFileBaseDir = context.getFilesDir().getAbsolutePath();
					File fileFooterZip = new File(zipFileBaseDir + "/footer.zip");
					if (fileFooterZip != null && fileFooterZip.exists()) {
						fileFooterZip.delete();
					}
					AssetManager assetManager = context.getResources().getAssets();
					InputStream is = null;
					FileOutputStream fos = null;
					// The bundled zip is copied 1024 bytes per read. The last read may return
					// fewer bytes, and size limits each write to the bytes actually read.
					byte[] data = new byte[1024];
					int size;
					try {
						is = assetManager.open("ggee/footer/footer.zip");
						fos = context.openFileOutput("footer.zip", Context.MODE_PRIVATE);
						while (-1 != (size = is.read(data))) {
							fos.write(data, 0, size);
						}
						if (loadFooterZip("footer.zip")) {
							// The state becomes completed only when the copied asset parses;
							// otherwise the listener is never called.
							state = STATE_COMPLETED;
						}
					} catch (Exception e) {
						RuntimeLog.e("setExecutedListenerAndRun() Exception");
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								RuntimeLog.e("setExecutedListenerAndRun() IOException");
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								RuntimeLog.e("setExecutedListenerAndRun() IOException");
							}
						}
					}
				}
				RuntimeLog.d("mResult:" + state);
				if (state == STATE_COMPLETED) {
					// The listener passed to this call is used, not the listener field. It runs
					// only after a successful parse.
					_listener.onExecuted();
				}
			}
		}).start();
	}

	/**
	 * フッタリソースのZipファイルをパースする.
	 * @return ファイル取得成否 : true 成功 false:失敗
	 */
	private synchronized boolean loadFooterZip(String filename) {
		// The zip is opened by path from the files directory, so every caller first places the
		// file there.
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(context.getFilesDir().getAbsolutePath() + "/" + filename);
			// If footer.json is missing, extractFile returns null and building the reader throws;
			// the catch below turns that into false.
			InputStream jsonStream = extractFile(zipFile, "footer.json");
			// The JSON text is decoded with the platform default charset.
			InputStreamReader jsonReader = new InputStreamReader(jsonStream);
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[512];
			int length;
			while ((length = jsonReader.read(buffer)) >= 0) {
				sb.append(buffer, 0, length);
			}
			// json文字列を得る.
			footerJson = sb.toString();
			RuntimeLog.d("setFooterResource() mFooterJson:" + footerJson);
			FooterConfig config = new FooterConfig(footerJson);
			// jsonのparseと同時にDrawableリソースのセット.
			if (config.parse()) {
				// New lists are created for each parse, so lists that the getters handed out
				// earlier keep their old contents.
				footerButtons = new ArrayList<FooterButton>();
				menus = new ArrayList<MenuEntry>();
				for (FooterElement element : config.getFooterElements()) {
					if ("footer".equals(element.getType())) {
						// footerボタンのリソース.
						FooterButton bt = new FooterButton(element);
						// Each footer element needs three images named after its icon. For
						// example, icon home needs images/footer/footer_home_released.png plus the
						// _pressed and _highlight files. One missing image makes the whole load
						// fail.
						InputStream releasedStream = extractFile(zipFile,
								"images/footer/footer_" + element.getIcon() + "_released" + ".png");
						if (releasedStream == null) {
							return false;
						}
						// BitmapDrawable(InputStream) decodes the image at once, so the zip can be
						// closed in the finally block after parsing.
						bt.setReleasedDrawable(new BitmapDrawable(releasedStream));
						InputStream pressedStream = extractFile(zipFile,
								"images/footer/footer_" + element.getIcon() + "_pressed" + ".png");
						if (pressedStream == null) {
							return false;
						}
						bt.setPressedDrawable(new BitmapDrawable(pressedStream));
						InputStream highLightStream = extractFile(zipFile,
								"images/footer/footer_" + element.getIcon() + "_highlight" + ".png");
						if (highLightStream == null) {
							return false;
						}
						bt.setHighlightDrawable(new BitmapDrawable(highLightStream));
						// Buttons are appended in the order listed and sorted by position below.
						footerButtons.add(bt);
					} else if ("menu".equals(element.getType())) {
						// Menuのリソース.
						MenuEntry me = new MenuEntry(element);
						// Menu images are optional. With an empty icon only menu_default.png is
						// looked up, and the empty pressed name makes extractFile return null, so
						// no pressed drawable is set.
						String menuReleasedFileName = "";
						String menuPressedFileName = "";
						if (me.getIcon() != null && me.getIcon().length() != 0) {
							menuReleasedFileName = "images/menu/menu_" + element.getIcon() + "_released" + ".png";
							menuPressedFileName = "images/menu/menu_" + element.getIcon() + "_pressed" + ".png";
						} else {
							// ボタンのiconが空の場合.
							menuReleasedFileName = "images/menu/menu_default.png";
						}
						InputStream releasedStream = extractFile(zipFile, menuReleasedFileName);
						if (releasedStream != null) {
							me.setReleasedDrawable(new BitmapDrawable(releasedStream));
						}
						InputStream pressedStream = extractFile(zipFile, menuPressedFileName);
						if (pressedStream != null) {
							me.setPressedDrawable(new BitmapDrawable(pressedStream));
						}
						menus.add(me);
					}
				}
				centerButton = new FooterCenterButton();
				// The center button uses fixed names, footer_5_ with four states, whatever
				// elements footer.json lists.
				InputStream releasedStream = extractFile(zipFile, "images/footer/footer_5_released" + ".png");
				if (releasedStream == null) {
					return false;
				}
				centerButton.setReleasedDrawable(new BitmapDrawable(releasedStream));
				InputStream pressedStream = extractFile(zipFile, "images/footer/footer_5_pressed" + ".png");
				if (pressedStream == null) {
					return false;
				}
				centerButton.setPressedDrawable(new BitmapDrawable(pressedStream));
				InputStream openedReleasedStream = extractFile(zipFile, "images/footer/footer_5_opened_released" + ".png");
				if (openedReleasedStream == null) {
					return false;
				}
				centerButton.setOpenedReleasedDrawable(new BitmapDrawable(openedReleasedStream));
				InputStream openedPressedStream = extractFile(zipFile, "images/footer/footer_5_opened_pressed" + ".png");
				if (openedPressedStream == null) {
					return false;
				}
				centerButton.setOpenedPressedDrawable(new BitmapDrawable(openedPressedStream));
				// The footer background and the two menu title images are also required.
				InputStream bgStream = extractFile(zipFile, "images/footer/footer_bg" + ".png");
				if (bgStream == null) {
					return false;
				}
				bgDrawable = new BitmapDrawable(bgStream);
				InputStream titleStream = extractFile(zipFile, "images/menu/menu_title" + ".png");
				if (titleStream == null) {
					return false;
				}
				titleDrawable = new BitmapDrawable(titleStream);
				InputStream titleBgStream = extractFile(zipFile, "images/menu/menu_title_bg" + ".png");
				if (titleBgStream == null) {
					return false;
				}
				titleBgDrawable = new BitmapDrawable(titleBgStream);

				// Sorts by ascending position. For positions 3 and 1 the comparator returns 2, so
				// position 1 comes first. Collections.sort is stable, so equal positions keep
				// their footer.json order.
				Collections.sort(footerButtons, new Comparator() {
					@Override
					public int compare(Object a, Object b) {
						return compareFooterButtons((FooterButton) a, (FooterButton) b);
					}

					public int compareFooterButtons(FooterButton a, FooterButton b) {
						return a.getPosition() - b.getPosition();
					}
				});
				// Menus are sorted the same way, by ascending position.
				Collections.sort(menus, new Comparator() {
					@Override
					public int compare(Object a, Object b) {
						return compareMenus((MenuEntry) a, (MenuEntry) b);
					}

					public int compareMenus(MenuEntry a, MenuEntry b) {
						return a.getPosition() - b.getPosition();
					}
				});
				
				// order is set only after every required image has loaded.
				order = config.getVisibleUrlPatterns();
			} else {
				return false;
			}
		} catch (Exception e) {
			// ログに留める.
			RuntimeLog.e("setFooterResource() Exception");
			// Any exception, including a missing or corrupt zip file, ends as false.
			return false;
		} finally {
			// This also runs on the early returns above, so the zip is closed on every path.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					RuntimeLog.e("setFooterResource() IOException");
				}
			}
		}
		return true;
	}

	/**
	 * Zipファイルから指定ファイルのストリームを得る.
	 * @param zipFile ZipFile
	 * @param targetFilename ターゲットファイル名
	 * @return ファイルのストリーム
	 */
	private InputStream extractFile(ZipFile zipFile, String targetFilename) {
		RuntimeLog.d("extractFile() targetFilename:" + targetFilename);
		InputStream ret = null;
		if (zipFile != null
				&& targetFilename != null && targetFilename.length() != 0) {
			try {
				// For a name that is not in the zip, getEntry returns null and getInputStream then
				// throws; the catch turns that into null. A null or empty name also gives null.
				ZipEntry entry = zipFile.getEntry(targetFilename);
				ret = zipFile.getInputStream(entry);
			} catch (Exception e) {
				// ログに留める.
				RuntimeLog.e("extractFile() Exception");
			}
		}
		return ret;
	}

	/**
	 * Zipファイルダウンロード用URL取得.
	 * @return URL
	 */
	private String getFooterZipUrl() {
		String footerZipUrl = "";
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// 端末コード 11, 12 は Amazon 向け
		if (ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON
				|| ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
			// Widths up to 480 get footer.zip, up to 540 footer_m.zip, and above that
			// footer_h.zip; for example, 720 gives footer_h.zip.
			if (480 >= width) {
				footerZipUrl = AMAZON_FOOTER_URL;
			} else if (540 >= width) {
				footerZipUrl = AMAZON_FOOTER_M_URL;
			} else {
				footerZipUrl = AMAZON_FOOTER_H_URL;
			}
		} else {
			if (480 >= width) {
				footerZipUrl = ANDROID_FOOTER_URL;
			} else if (540 >= width) {
				footerZipUrl = ANDROID_FOOTER_M_URL;
			} else {
				footerZipUrl = ANDROID_FOOTER_H_URL;
			}
		}
		// The width is also sent as a query, for example footer_h.zip?width=720.
		footerZipUrl += ("?width=" + width);
		RuntimeLog.d("getFooterZipUrl() url:" + footerZipUrl);
		return footerZipUrl;
	}
}
