/*
 * Shows a splash layout with two logos and, when isConsent allows, a text line, then fades itself
 * out and hands focus back to a title view. start loads the animations and runs both logos
 * together. The end of the second logo's animation drives every later step through mHandler
 * messages, which run one at a time on the looper of the thread that built the view.
 * finishSplashAnimation acts once: it calls the finish listener and schedules the fade and the
 * title restore. Callers set the title, listener and direct-game flag before start, and the layout
 * must already hold the logo and text child views.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.DeviceInfoUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.util.Locale;

/**
 * スプラッシュ画面を表示するレイアウト
 */
public class GameMenuSplash extends RelativeLayout
        implements View.OnTouchListener, Animation.AnimationListener, noProguardInterface {

    /**
     * 演出終了ウェイトタイム
     */
    private static final int DEFAULT_FINISH_ANIMATION_WAIT_TIME = 1500;

    /**
     * 演出終了処理
     */
    private static final int FINISH_SPLASH_ANIMATION = 100;

    /**
     * 1. レイアウト非表示
     */
    private static final int GONE_LAYOUT = 102;

    /**
     * 2. レイアウト非表示後処理
     */
    private static final int GONE_LAYOUT_STOP = 103;

    /**
     * 非同期処理（開始）
     */
    private static final int VISIBLE_VIEW_LOGO1 = 0;

    /**
     * 非同期処理（２．表示）
     */
    private static final int VISIBLE_VIEW_LOGO2 = 1;

    /**
     * 非同期処理（３．表示）
     */
    private static final int VISIBLE_VIEW_LOGO3 = 2;

    /**
     * スプラッシュViewが起動させたActivityから表示される場合にTrueを設定する
     */
    private boolean mDirectGame = false;

    /**
     * Title画面のメインレイヤー
     */
    private View mTitle;

    /**
     * スプラッシュ画面終了時のイベントを受け取るリスナ
     */
    private GameMenuSplashFinishListener mGameMenuSplashFinishListener = null;

    /**
     * 演出終了処理が走ったかどうかを表す
     */
    private boolean mStartFinishAnimation = false;

    /**
     * Loaded from the same resource as mAnimationVisible but kept as a separate object, so the
     * listener set in visibleAnimation2 applies only to the logo 2 run.
     */
    Animation mAnimationVisibleEndListener;
    Animation mAnimationVisible;
    Animation mAnimationLayoutGone;

    /**
     * Set by start from isConsent and read when logo 2 ends, to choose between the immediate
     * finish and the touch-to-skip path.
     */
    private boolean mConsent;

    /**
     * 内部で呼び出す非同期処理
     */
    private final Handler mHandler = new Handler() {

        // Each splash step runs here in the order its message comes due; codes not listed are
        // ignored.
        @Override
        public void handleMessage(Message msg) {
            // Message codes 0, 1, 2, 100, 102 and 103 must stay distinct.
            switch (msg.what) {
                case VISIBLE_VIEW_LOGO1:
                    visibleAnimation1();
                    break;
                case VISIBLE_VIEW_LOGO2:
                    visibleAnimation2();
                    break;
                case VISIBLE_VIEW_LOGO3:
                    visibleAnimation3();
                    break;
                case FINISH_SPLASH_ANIMATION:
                    finishSplashAnimation(DEFAULT_FINISH_ANIMATION_WAIT_TIME);
                    break;
                case GONE_LAYOUT:
                    goneLayout();
                    break;
                case GONE_LAYOUT_STOP:
                    goneLayoutPostProcess();
                    break;
            }
        }
    };

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public GameMenuSplash(Context context) {
        super(context);
        RuntimeLog.d("TicketGameMenuSplash init 1");
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public GameMenuSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
        RuntimeLog.d("TicketGameMenuSplash init 2");
    }

    /**
     * コンストラクタ
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr int
     */
    public GameMenuSplash(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RuntimeLog.d("TicketGameMenuSplash init 3");
    }

    /**
     * Title画面のレイアウトを設定する
     *
     * @param view View
     */
    public void set(View view) {
        mTitle = view;
    }

    /**
     * スプラッシュ終了時のイベントを受け取るリスナを設定します
     *
     * @param listener GameMenuSplashFinishListener
     */
    public void setFinishListener(GameMenuSplashFinishListener listener) {
        mGameMenuSplashFinishListener = listener;
    }

    /**
     * スプラッシュViewが起動させたActivityからonCreateされた場合にコールする
     */
    public void setDirectGame() {
        RuntimeLog.d("setDirectGame");
        mDirectGame = true;
    }

    /**
     * True only when the region is one of the four listed ids, the locale's first two letters are
     * ja, and the app's meta-data has no non-empty content_type. Example: ja_JP with no
     * content_type gives true; en_US, another region or any thrown exception gives false.
     */
    private boolean isConsent() {
        if (ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN ||
                ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL ||
                ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON ||
                ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
            try {
                // A locale string shorter than two characters throws here and ends in the catch,
                // which gives false.
                String language = getContext().getResources().getConfiguration().locale
                        .toString().substring(0, 2);
                if (Locale.JAPANESE.getLanguage().equals(language)) {
                    boolean isConsent = true;
                    String packageName = getContext().getPackageName();
                    ApplicationInfo appInfo = getContext().getPackageManager()
                            .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    // With no meta-data at all, consent stays true.
                    if (appInfo.metaData != null) {
                        if (appInfo.metaData.getString("content_type") != null
                                && appInfo.metaData.getString("content_type").length() != 0) {
                            isConsent = false;
                        }
                    }
                    return isConsent;
                }
            } catch (Exception e) {
                RuntimeLog.e("isConsent error", e);
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press ends the splash with a 1 ms wait, or 1500 ms for a direct game. This
                // listener is installed only on the consent path.
                finishSplashAnimation(1);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // Returning false lets the event reach onTouchEvent, which consumes it.
        return false;
    }

    private void makeAnimation() {
        mAnimationVisible = AnimationUtils.loadAnimation(getContext(),
                PackageResource.getInstance().getIdentifier("anim", "ggee_splash"));
        mAnimationVisibleEndListener = AnimationUtils.loadAnimation(getContext(),
                PackageResource.getInstance().getIdentifier("anim", "ggee_splash"));
        mAnimationLayoutGone = AnimationUtils.loadAnimation(getContext(),
                PackageResource.getInstance().getIdentifier("anim", "ggee_endsplash"));
    }

    /**
     * 1. 演出を開始
     * 2. レイアウトのフェードアウト
     */
    public void start() {
        // Order matters here. mConsent must be set before logo 2 can end, and the animations must
        // be loaded before the two visibleAnimation calls start them.
        mConsent = isConsent();
        makeAnimation();
        visibleAnimation1();
        visibleAnimation2();
        if (mConsent) {
            // The text appears 1400 ms after the logos start, and only on the consent path.
            mHandler.sendEmptyMessageDelayed(VISIBLE_VIEW_LOGO3, 1400);
        }
        // GL rendering
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                String renderer = DeviceInfoUtil.get(getContext(), "gl_renderer");
                // A 1x1 probe view is added only on API 16 and later, and only when DeviceInfoUtil
                // has no gl_renderer value. Any failure is logged and the splash goes on.
                if (renderer.length() == 0) {
                    addView(new GlRendererProbeView(getContext()),
                            new RelativeLayout.LayoutParams(1, 1));
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("Device info error", e);
        }
    }

    /**
     * アニメーションが終了すると、レイアウトのフェードアウトへ移行
     *
     * @param a Animation
     */
    @Override
    public void onAnimationEnd(Animation a) {
        RuntimeLog.d("onAnimationEnd");
        // Without consent the finish runs at once, so the fade starts 1500 ms after logo 2 ends.
        // With consent the splash waits for a touch: if logo 2 ends at T, the finish comes at
        // T+1600, the fade at T+3100 and the title restore at T+3300. A press before T+1600
        // instead fades after 1 ms.
        if (!mConsent) {
            mHandler.sendEmptyMessage(FINISH_SPLASH_ANIMATION);
        } else {
            requestFocus();
            setOnTouchListener(this);
            int waitTime = DEFAULT_FINISH_ANIMATION_WAIT_TIME + 100;
            RuntimeLog.d("waitTime:" + waitTime);
            mHandler.sendEmptyMessageDelayed(FINISH_SPLASH_ANIMATION, waitTime);
        }
    }

    @Override
    public void onAnimationRepeat(Animation a) {
    }

    @Override
    public void onAnimationStart(Animation a) {
    }

    /**
     * 演出終了処理を行う
     *
     * @param time 待ち時間
     */
    private void finishSplashAnimation(int time) {
        RuntimeLog.d("finishSplashAnimation time:" + time);
        // The flag lets only the first caller, whether the timer or a touch, notify the listener
        // and schedule the fade; later calls just log.
        if (mStartFinishAnimation) {
            RuntimeLog.d("finishSplashAnimation end");
            return;
        }
        mStartFinishAnimation = true;
        requestFocus();
        if (mGameMenuSplashFinishListener != null) {
            mGameMenuSplashFinishListener.onFinish();
        }

        // A direct game always waits 1500 ms, which overrides the 1 ms touch wait.
        if (mDirectGame) {
            time = DEFAULT_FINISH_ANIMATION_WAIT_TIME;
        }
        RuntimeLog.d("set gone layout");
        mHandler.sendEmptyMessageDelayed(GONE_LAYOUT, time);
        // The title comes back 200 ms after the fade starts; until then goneLayout keeps it
        // invisible.
        mHandler.sendEmptyMessageDelayed(GONE_LAYOUT_STOP, time + 200);
    }

    /**
     * ロゴ1のアニメーション表示
     */
    private void visibleAnimation1() {
        // Expects a child with this id in the layout; the id is looked up through PackageResource
        // on each call.
        ImageView image = (ImageView) findViewById(PackageResource.getInstance()
                .getIdentifier("id", "ggee_game_menu_image_splash_logo1"));
        image.setVisibility(View.VISIBLE);
        image.startAnimation(mAnimationVisible);
    }

    /**
     * ロゴ2のアニメーション表示
     * 終了時にonAnimationEndが呼ばれる
     */
    private void visibleAnimation2() {
        ImageView image = (ImageView) findViewById(PackageResource.getInstance()
                .getIdentifier("id", "ggee_game_menu_image_splash_logo2"));
        image.setVisibility(View.VISIBLE);
        // Only this animation carries the listener, so onAnimationEnd fires once per start rather
        // than once per logo.
        mAnimationVisibleEndListener.setAnimationListener(this);
        image.startAnimation(mAnimationVisibleEndListener);
    }

    /**
     * テキストのアニメーション表示
     */
    private void visibleAnimation3() {
        TextView text = (TextView) findViewById(PackageResource.getInstance()
                .getIdentifier("id", "ggee_game_menu_text_splash1"));
        text.setVisibility(View.VISIBLE);
        // DO NOT apply animation to API 11-13
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR1
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2) {
            // A fresh animation object is loaded on each call, not one of the fields from
            // makeAnimation.
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    PackageResource.getInstance().getIdentifier("anim",
                            "ggee_splash"));
            text.startAnimation(animation);
        }
    }

    /**
     * 1. 状態を非表示
     * 2. フェードアウトする
     */
    private void goneLayout() {
        try {
            RuntimeLog.d("goneLayout start");
            // The splash is set GONE only when the fade ends, so it stays visible and keeps
            // consuming touches while it fades.
            mAnimationLayoutGone.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                }
            });
            RuntimeLog.d("finish animation start");
            startAnimation(mAnimationLayoutGone);
            if (mTitle != null) {
                mTitle.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            RuntimeLog.e("goneLayout error", e);
        }
    }

    /**
     * Title画面を再表示してフォーカスを移す
     */
    private void goneLayoutPostProcess() {
        try {
            if (mTitle != null) {
                mTitle.setVisibility(View.VISIBLE);
                // Focus moves to the title so key input goes there once the splash has gone.
                mTitle.requestFocus();
            }
        } catch (Exception e) {
            RuntimeLog.e("goneLayoutPostProcess error", e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the splash, so touches do not pass through to the
        // views behind it.
        return true;
    }
}
