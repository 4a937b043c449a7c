/*
 * Hosts the Cocos2d-x game view and connects it to native advertising, in-app billing, analytics
 * and attribution helpers. onCreate builds a full-screen RelativeLayout that holds a fixed 320x50
 * dp banner container. It registers this activity, the main-thread handler and two ad listeners
 * with the ADSupport singleton, then starts IAP setup, and starts the game-show module once the
 * advertising ID has been read. Ad callbacks from ADSupport and from MeltenoGameShow are passed to
 * UnityMessenger or UnitySta, and many of them first pause or resume the banner, native ad and
 * bbanner together. Lifecycle calls are passed on to ADSupport, UnityIap and MeltenoGameShow.
 * State is shared through a few flags: the reward-interstitial marker, the rewarded-completion
 * marker, the stored bbanner value and the once-only guard for loadEcpm, which onIP triggers.
 */
package com.ixnotia.android.colorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.GameBaseHandlerInterface;
import com.cocos2d.melteno.template.NativeHelper;
import com.cocos2d.melteno.template.PubShareService;
import com.cocos2d.melteno.template.SHNotification;
import com.cocos2d.melteno.template.SHUtil;
import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.cocos2d.melteno.template.UnityShare;
import com.cocos2d.melteno.template.UnityShareCallback;
import com.cocos2d.melteno.template.Utils;
import com.degoo.diguogameshow.AppConfig;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.degoo.diguogameshow.MeltenoGameShowDelegate;
import com.degoo.diguogameshow.MeltenoSta;
import com.degoo.diguogameshow.MeltenoStaListener;
import com.degoo.diguogameshow.FGAppItem;
import com.degoo.diguogameshow.FGHelper;
import com.degoo.diguogameshow.FGHelperDelegate;
import com.degoo.diguogameshow.FGOnDeviceIdsRead;
import com.melteno.billing.DDIap;
import com.melteno.billing.UnityIap;
import com.melteno.sdk.TA;
import com.fenrezo.UnityMessenger;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdRemoteConfig;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.Supports;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;
import com.google.android.gms.ads.AdSize;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.tinypiece.android.common.support.ADSupport;
import com.tinypiece.android.common.support.ADSupportListener;
import com.tinypiece.android.common.support.AdSupportListenerEx;
import com.tinypiece.android.common.support.UISupport;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import puzzle.tap.merge.bgames.R;

/**
 * The game-side code calls in through GameBaseHandlerInterface. MeltenoStaListener delivers onIP
 * and onNetworkInfo, and FGHelperDelegate is registered in onCreate through FGHelper.setDelegate.
 */
public class UnityPlayerNativeActivity extends Cocos2dxActivity implements GameBaseHandlerInterface, MeltenoStaListener, FGHelperDelegate {
    protected static final String Adjust_App_Token = "Adjust_App_Token";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Bound to the main looper, so work posted through loadHandlerPostMethod, or by ADSupport
     * after it receives this handler in onCreate, runs on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One-shot flag. setWillPausingAllAdsOnNativeShow sets it. The next showNativeAD call that
     * actually shows an ad clears it, after also pausing the stickee.
     */
    protected boolean mWillPausingAllAdsOnNativeShow = false;
    /**
     * Marks that the next interstitial dismissal should also be reported as videoDismiss(2). Both
     * interstitial close paths clear it, and so does a rewarded-video close.
     */
    protected boolean willShowRewardInterstitial = false;
    /**
     * The last token passed to setRewardVideoToken. The same value is forwarded to ADSupport.
     */
    protected String mVideoToken = null;
    /**
     * Guard that makes loadEcpm do its setup only on the first call.
     */
    private boolean mInitedSdk = false;
    /**
     * Holds the token argument of the last showBbanner call, not its placement.
     * onIabPurchaseFinished passes it to hideBbanner, and a hide with disappear set resets it to
     * null.
     */
    private String mBbannerPlacement = null;

    /**
     * Created lazily by getBannerADLayout and then reused, so every call returns the same
     * container.
     */
    private RelativeLayout mADContentLayout = null;
    /**
     * Reset when a rewarded video shows or fails, and set when it completes. onVideoDidClose reads
     * it to choose between dismissal code 1 and code 0.
     */
    private boolean mRewardedCompletedSuccess = false;
    private static final boolean EVENT_LOAD_REWAREDVIDEO = false;
    private static final boolean AD_VIDEO_LOADING_OFF = true;
    private static final boolean EVENT_LOAD_BANNER = false;
    private static final boolean EVENT_LOAD_BBANNER = false;
    private static final boolean EVENT_LOAD_INTERSTITIAL = false;
    private static final boolean EVENT_LOAD_NATIVE = false;

    /**
     * Receives per-placement events from ADSupport and mostly passes them to UnityMessenger. The
     * load callbacks are left empty, so the game hears nothing until an ad shows.
     */
    private ADSupportListener mADSupportListener = new ADSupportListener() {
        @Override
        public void onBannerDidShow(String placement, String token) {
            UnityMessenger.onBannerShown(placement, token);
        }

        @Override
        public void onBannerDidClick(String placement, String token) {
            UnityMessenger.onBannerClicked(placement, token);
        }

        @Override
        public void onBannerDidLoad(String placement, String token) {
        }

        @Override
        public void onBbannerDidLoad(String placement, String token) {
        }

        @Override
        public void onBbannerDidShow(String placement, String token) {
            UnityMessenger.onBbannerShown(placement, token);
        }

        @Override
        public void onBbannerDidClick(String placement, String token) {
            UnityMessenger.onBbannerClicked(placement, token);
        }

        @Override
        public void onInterstitialDidLoad(String placement, String token) {
        }

        @Override
        public void onInterstitialDidShow(String placement, String token) {
            UnityMessenger.onInterstitialShown(placement, token);
        }

        // A click handles the surfaces the same way a dismissal does: banner, native ad and
        // bbanner are resumed and the system bars are hidden again before the game is told.
        @Override
        public void onInterstitialDidClick(String placement, String token) {
            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            hideSystemUI();
            UnityMessenger.onInterstitialClicked(placement, token);
        }

        @Override
        public void onInterstitialDidDismiss(String placement, String token) {
            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            hideSystemUI();

            UnityMessenger.onInterstitialDismissed(placement, token);

            // The flag is cleared before the extra videoDismiss(2), so a later dismissal does not
            // report the reward interstitial a second time.
            if (willShowRewardInterstitial) {
                setWillShowRewardInterstitial(false);
                UnityMessenger.videoDismiss(2);
            }
        }

        @Override
        public void onVideoDidLoad(String placement, String token) {
        }

        @Override
        public void onVideoDidShow(String placement, String token) {
            // Cleared when the video shows, so a completion left from an earlier video cannot turn
            // this one into a rewarded close.
            mRewardedCompletedSuccess = false;
            UnityMessenger.onRewardedVideoShown(placement, token);
        }

        @Override
        public void onVideoDidClick(String placement, String token) {
            UnityMessenger.onRewardedVideoClicked(placement, token);
        }

        // Hides the system UI, clears the reward-interstitial flag, and reports the dismissal. It
        // then sends videoDismiss(1) if onVideoDidComplete fired since the show, or
        // videoDismiss(0) otherwise. For example, show, complete, close gives 1, while show, close
        // gives 0. The flag is reset at the end so the next video starts clean.
        @Override
        public void onVideoDidClose(String placement, String token) {
            hideSystemUI();
            setWillShowRewardInterstitial(false);

            UnityMessenger.onRewardedVideoDismissed(placement, token);

            if (mRewardedCompletedSuccess) {
                UnityMessenger.videoDismiss(1);
            } else {
                UnityMessenger.videoDismiss(0);
            }
            mRewardedCompletedSuccess = false;
        }

        // A playback failure is reported as an unrewarded close. Because the flag is cleared
        // before onVideoDidClose runs, the game receives videoDismiss(0).
        @Override
        public void onVideoDidFailToPlay(String placement, String token) {
            mRewardedCompletedSuccess = false;
            onVideoDidClose(placement, token);
        }

        @Override
        public void onVideoDidComplete(String placement, String token) {
            // Set before the close callback arrives, which is what lets onVideoDidClose report
            // code 1.
            mRewardedCompletedSuccess = true;
            UnityMessenger.onRewardedVideoCompleted(placement, token);
        }

        @Override
        public void onNativeDidLoad(String placement, String token) {
        }

        @Override
        public void onNativeDidShow(String placement, String token) {
            UnityMessenger.onNativeAdShown(placement, token);
        }

        @Override
        public void onNativeDidClick(String placement, String token) {
            UnityMessenger.onNativeAdClicked(placement, token);
        }

        @Override
        public void onAdMediationDidLaunch() {
        }

        // Cancelling the exit dialog brings back the four ad surfaces. The stickee resume is an
        // empty method in this class.
        @Override
        public void onExitDialogDidCancel() {
            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            resumeMCAdStickee();
        }

        // While the pause dialog is up, every ad surface and the exit dialog are paused.
        // onPauseDialogDidClose reverses each step and then reports onNativeXDismissed with an
        // empty placement.
        @Override
        public void onPauseDialogDidShow() {
            pauseADBanner();
            pauseNativeAD();
            pauseBbanner();
            pauseMCAdStickee();
            pauseExitDialog();
        }

        @Override
        public void onPauseDialogDidClose() {
            resumeADBanner();
            resumeNativeAD();
            resumeBbanner();
            resumeMCAdStickee();
            resumeExitDialog();
            UnityMessenger.onNativeXDismissed("");
        }

        // Tapjoy readiness and currency grants are passed to the game unchanged.
        @Override
        public void tapjoyContentIsReady() {
            UnityMessenger.tapjoyContentIsReady();
        }

        @Override
        public void addTapjoyCurrency(int value) {
            UnityMessenger.addTapjoyCurrency(value);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call and the
        // display-cutout setup come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SHUtil.enableDisplayCutout(this, true);
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // A second launch of the activity into an existing task stops here, before SDKs, listeners
        // and the ad layout are set up again, and this instance is finished.
        if (!isTaskRoot()) {
            // 如果我们不在主任务的根目录下，那么就结束了
            finish();
            return;
        }

        // Multitouch is turned off so the game receives single touches only. The getter is checked
        // for null before it is used.
        if (UnityPlayerNativeActivity.this.getGLSurfaceView() != null) {
            UnityPlayerNativeActivity.this.getGLSurfaceView().setMultipleTouchEnabled(false);
        }

        // Registered here, before MeltenoSta.queryIP further down, so that the onIP callback can
        // reach this activity.
        Utils.setActivity(this);
        MeltenoSta.setListener(this);

        // The ad overlay is a full-size RelativeLayout added as a child of the window's content
        // view, and the banner container is placed inside it.
        ViewGroup content = findViewById(android.R.id.content);
        UISupport.getInstance().setMainView(content);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout frameLayout = new RelativeLayout(this);
        frameLayout.setLayoutParams(params);

        content.addView(frameLayout);

        RelativeLayout adLayout = getBannerADLayout();
        frameLayout.addView(adLayout);

        PubShareService.getInstance().setGameHandler(this);

        UnityFB.getInstance().onCreate();

        // 默认创建通知渠道
        SHNotification.createNotificationDefaultChannel(this);

        // ADSupport is given the main handler, the banner container and the event listener before
        // loadMeltenoGameShow runs, so its callbacks have somewhere to go.
        ADSupport.getInstance(this).setGameHandle(this.mHandler);

        ADSupport.getInstance(this).setBannerContentLayout(adLayout);
        ADSupport.getInstance(this).setADSupportListener(mADSupportListener);

        // Captured so the advertising-ID callback below can read manifest metadata and reach
        // ADSupport.
        final Context context = this;
        // A second listener that sends impressions, rewards, clicks, dismissals and paid revenue
        // to UnitySta for analytics. It runs alongside mADSupportListener, which feeds
        // UnityMessenger.
        ADSupport.getInstance(this).setAdListener(new AdSupportListenerEx() {
            @Override
            public void onAdImpression(String adType, ADSupport.AdInfo adInfo) {
                UnitySta.onAdImpressionEvent(adInfo, adType);
            }

            @Override
            public void onAdRewarded(String placement, ADSupport.AdInfo adInfo) {
                UnitySta.onAdRewarded(adInfo, placement);
            }

            @Override
            public void onAdDidClick(String adType, ADSupport.AdInfo adInfo) {
                UnitySta.onAdDidClick(adInfo, adType);
            }

            @Override
            public void onAdDidDismiss(String adType, ADSupport.AdInfo adInfo) {
                UnitySta.onAdDidDismiss(adInfo, adType);
            }

            @Override
            public void onRevenuePaid(ADSupport.AdInfo adInfo) {
                UnitySta.onRevenuePaid(adInfo);
            }
        });
        // Connects the game-show module to ADSupport through dgGameDelegate, which is defined
        // below.
        ADSupport.getInstance(this).loadMeltenoGameShow(dgGameDelegate);

        FGHelper.setDelegate(this);
        // The game show starts inside this callback. A null ad ID still lets it start; only the
        // stored play ad ID is skipped.
        FGHelper.getGoogleAdId(this, new FGOnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String adId) {
                if (adId != null) {
                    Utils.setPlayAdId(adId);
                }

                MeltenoGameShow.start();
                MeltenoGameShow.cacheAppConfig();

                // Manifest meta-data switch. When it is true, ADSupport spreads the banner
                // automatically.
                boolean localBanner = DGAdUtils.getMetaDataBoolean(context, "com.melteno.dcb.banner.on");
                if (localBanner) {
                    ADSupport.getInstance(context).setAutoSpreadBanner(true);
                }

                boolean localCBMore = DGAdUtils.getMetaDataBoolean(context, "com.melteno.dcb.more.on");
                // Interstitial caching needs both the AppConfig switch and the manifest switch.
                // After that, a non-organic attribution caches, and an organic one caches only
                // when the "Non-Organic" test switch is on; otherwise interstitials are disabled.
                // If the attribution or its network is still null, nothing is cached and nothing
                // is disabled.
                boolean localCBInterstitial = AppConfig.getIsLocalCBInterstititial() && DGAdUtils.getMetaDataBoolean(context, "com.melteno.dcb.interstitial.on");
                if (localCBInterstitial) {
                    AdjustAttribution attribution = Adjust.getAttribution();
                    if (attribution != null && attribution.network != null) {
                        boolean organic = UnityAdjust.isOrganic(attribution);
                        if (!organic) {
                            MeltenoGameShow.cacheInterstitial();
                        } else if (DDJni.isTestOn("Non-Organic")) {
                            MeltenoGameShow.cacheInterstitial();
                        } else {
                            MeltenoGameShow.setInterstitialEnable(false);
                        }
                    }
                }
            }
        });

        // Sets up billing. This runs while the advertising-ID lookup may still be pending.
        initSdk();

        // For adaptive banners, the width is the screen width in dp and the height is the one the
        // Ads SDK picks for that width in the current orientation. The Point passed to
        // DGAdBannerView therefore holds dp values, not pixels.
        if (DGAdUtils.isAdmobAdaptiveBannerOn()) {
            // 获取屏幕宽度（以 dp 为单位）
            int adWidth = DGAdDips.screenWidthAsIntDips(this);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            int adHeight = adSize.getHeight();
            DGAdBannerView.setBannerSize(new Point(adWidth, adHeight));
        }

        // A first country code comes from FGHelper. onIP overwrites it with a non-empty code when
        // one arrives.
        DGAdUtils.setCountryCode(FGHelper.getCountryCode());
        // onIP, the MeltenoStaListener callback registered above, is the place where loadEcpm is
        // started.
        MeltenoSta.queryIP();

        // Shows the standard banner using the configured horizontal-banner show time, with no
        // placement or token.
        showAD(false, false, 0);

        UnityShare.sUnityShareCallback = new UnityShareCallback() {
            @Override
            public void onUnityShareResult(boolean result) {
                UnityMessenger.onUnityShareResult(result);
            }
        };

        // If attribution is already known at launch, it is passed to TA. A null attribution sends
        // nothing.
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution != null) {
            TA.trackAttribution(attribution);
        }

        // Uses the PLAY_SERVICES_RESOLUTION_REQUEST-free helper in Supports to check Google Play
        // services availability for this activity.
        Supports.checkGooglePlayServices(this);
    }

    /**
     * Callbacks for the game-show module's own interstitials, banners, stickees and "more" page.
     * shouldDisplayInterstitial always allows display, and several callbacks are empty.
     */
    private MeltenoGameShowDelegate dgGameDelegate = new MeltenoGameShowDelegate() {
        @Override
        public boolean shouldDisplayInterstitial() {
            return true;
        }

        @Override
        public void didDisplayInterstitial(String placement, FGAppItem appItem) {
            UnityMessenger.interstitialDidShow(placement);
            // Tracker URLs are sent only for items with a non-empty adjust_tracker. Displays use
            // the impression URL and clicks use the click URL, both tagged with the package name
            // and the ad kind.
            if (appItem != null && appItem.adjust_tracker != null && !appItem.adjust_tracker.isEmpty()) {
                UnityAdjust.adjustTrackUrl(UnityAdjust.impressionTrackUrl, appItem.adjust_tracker, getPackageName(), "interstitial", appItem.adjust_creative);
            }
        }

        @Override
        public void didClickInterstitial(String placement, FGAppItem appItem) {
            UnityMessenger.interstitialDidClick(placement);
            if (appItem != null && appItem.adjust_tracker != null && !appItem.adjust_tracker.isEmpty()) {
                UnityAdjust.adjustTrackUrl(UnityAdjust.clickTrackUrl, appItem.adjust_tracker, getPackageName(), "interstitial", appItem.adjust_creative);
            }
        }

        // Runs on the UI thread and handles the reward-interstitial flag the same way the
        // ADSupport dismissal path does, so a reward interstitial gets one videoDismiss(2) from
        // whichever network showed it.
        @Override
        public void didCloseInterstitial() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.interstitialDidClose("");
                    if (willShowRewardInterstitial) {
                        setWillShowRewardInterstitial(false);
                        UnityMessenger.videoDismiss(2);
                    }
                }
            });
        }

        // This callback and the ones like it post to the UI thread before calling UnityMessenger.
        @Override
        public void didDisplayStartInterstitial(String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.startInterstitialDidShow(placement);
                }
            });
        }

        @Override
        public void didClickStartInterstitial(String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.startInterstitialDidClick(placement);
                }
            });
        }

        @Override
        public void didDisplayStickee(String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.stickeeDidShow(placement);
                }
            });
        }

        @Override
        public void didClickStickee(String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.stickeeDidClick(placement);
                }
            });
        }

        @Override
        public void didCacheAlertData() {

        }

        @Override
        public void didRefreshMore(long hours, long count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.moreDidRefresh(hours, count);
                }
            });
        }

        @Override
        public void didDisplayAlert(String placement) {

        }

        @Override
        public void didClickAlert(String placement) {

        }

        @Override
        public void didHideBanner(String placement) {

        }

        // Banner displays and clicks are only tracked; the game receives no message for them.
        @Override
        public void didDisplayBanner(String placement, FGAppItem appItem) {
            if (appItem != null && appItem.adjust_tracker != null && !appItem.adjust_tracker.isEmpty()) {
                UnityAdjust.adjustTrackUrl(UnityAdjust.impressionTrackUrl, appItem.adjust_tracker, getPackageName(), "banner", appItem.adjust_creative);
            }
        }

        @Override
        public void didClickBanner(String placement, FGAppItem appItem) {
            if (appItem != null && appItem.adjust_tracker != null && !appItem.adjust_tracker.isEmpty()) {
                UnityAdjust.adjustTrackUrl(UnityAdjust.clickTrackUrl, appItem.adjust_tracker, getPackageName(), "banner", appItem.adjust_creative);
            }
        }

        // Allows the "more" page only when the attribution and its network are known, and the
        // attribution is non-organic or the "Non-Organic" test switch is on. For example, a null
        // attribution returns false even with the test switch on.
        @Override
        public boolean shouldDisplayMore() {
            AdjustAttribution attribution = Adjust.getAttribution();
            boolean show = false;
            if (attribution != null && attribution.network != null) {
                boolean organic = UnityAdjust.isOrganic(attribution);
                if (!organic) {
                    show = true;
                } else if (DDJni.isTestOn("Non-Organic")) {
                    show = true;
                }
            }
            return show;
        }

        @Override
        public void didDisplayMore(String placement) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityMessenger.moreDidShow(placement);

                }
            });
        }

        @Override
        public void didClickMore(String placement) {

        }

        @Override
        public void didDisplayNative(String placement) {

        }

        @Override
        public void didClickNative(String placement) {

        }

        @Override
        public void didHideNative(String placement) {

        }

        @Override
        public void didReciveError(String tag, String placement, String error) {

        }
    };

    /**
     * Converts 320x50 dp to pixels using the display density, and the cast truncates. At density
     * 3.0 this gives 960x150 px; at 1.5 it gives 480x75 px.
     */
    private RelativeLayout getBannerADLayout() {
        if (null == mADContentLayout) {
            mADContentLayout = new RelativeLayout(this);

            int bw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            int bh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bw, bh);
            mADContentLayout.setLayoutParams(params);
        }

        return mADContentLayout;
    }

    /**
     * Called on start, resume, focus gain and after interstitials and videos close, so that the
     * system bars stay hidden.
     */
    public void hideSystemUI() {
        UISupport.getInstance().hideSystemUI();
    }

    /**
     * Queues the action on the main thread's message queue, behind any work already posted there.
     */
    @Override
    public void loadHandlerPostMethod(Runnable action) {
        mHandler.post(action);
    }

    /**
     * Returns whatever ADSupport.showBanner returns. It always uses the configured show time and
     * passes null for both placement and token.
     */
    @Override
    public float showAD(boolean bDischarge, boolean bPlayStammer, int delayTime) {
        return showBanner(AppConfig.getHBannerShowTime(), bDischarge, bPlayStammer, delayTime, null, null);
    }

    @Override
    public float showBanner(float banner, boolean bDischarge, boolean bPlayStammer, int delayTime, String placement, String token) {
        return ADSupport.getInstance(this).showBanner(banner, bDischarge, bPlayStammer, delayTime, placement, token);
    }

    /**
     * These pass straight through to the ADSupport singleton, as do most of the methods below.
     */
    @Override
    public void pauseADBanner() {
        ADSupport.getInstance(this).pauseADBanner();
    }

    @Override
    public void resumeADBanner() {
        ADSupport.getInstance(this).resumeADBanner();
    }

    @Override
    public void setADLayoutUp(boolean up) {
    }

    /**
     * Billing resumes before ADSupport, and the system bars are hidden again every time the
     * activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        UnityIap.getInstance().onStart();
        hideSystemUI();
        ADSupport.getInstance(this).onStart();
    }

    /**
     * setIntent makes later getIntent calls return this intent; ADSupport then receives it as
     * well.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        ADSupport.getInstance(this).onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // ADSupport is torn down before the framework's destroy, and the process is killed at the
        // end, so nothing in the singletons outlives this activity. A second instance, finished in
        // onCreate, set nothing up and leaves the running one alone.
        if (!isTaskRoot()) {
            super.onDestroy();
            return;
        }
        ADSupport.getInstance(this).onDestroy();

        super.onDestroy();
        DDIap.getInstance().onDestroy();
        Cocos2dxHelper.terminateProcess();
    }

    /**
     * Marks the app as paused, then suspends ADSupport and pauses the game show and billing.
     * Notifications are switched with true here and false in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils.setAppPaused(true);

        ADSupport.getInstance(this).onPause();
        ADSupport.getInstance(this).setSuspend(true);
        MeltenoGameShow.onPause();
        UnityIap.getInstance().onPause();
        SHNotification.switchNotification(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setAppPaused(false);
        hideSystemUI();

        ADSupport.getInstance(this).onResume();
        MeltenoGameShow.onResume();
        UnityIap.getInstance().onResume();
        SHNotification.switchNotification(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnityIap.getInstance().onStop();
        ADSupport.getInstance(this).onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * super.onBackPressed is never called, so Back does not finish the activity by default.
     * ADSupport and the game decide what happens.
     */
    @Override
    public void onBackPressed() {
        ADSupport.getInstance(this).onBackPressed();

        UnityMessenger.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        ADSupport.getInstance(this).onRestart();
    }

    /**
     * Only gaining focus triggers hiding. Losing focus to a dialog or an ad leaves the bars alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Every result is passed to billing, then FB, then the framework, then ADSupport. Each of them
     * filters by request code on its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DDIap.getInstance().onActivityResult(requestCode, resultCode, data);

        UnityFB.getInstance().onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        ADSupport.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * These return ADSupport's answer directly. A false from a show method is passed back to the
     * game unchanged.
     */
    @Override
    public boolean showGameInterstitialAd(String adType, String token) {
        return ADSupport.getInstance(this).showGameInterstitialAd(adType, token);
    }

    @Override
    public boolean isGameInterstitialAdReady(String token) {
        return ADSupport.getInstance(this).isGameInterstitialAdReady(token);
    }

    @Override
    public boolean showAdWithPlatforms(String tag, String platform, long frequencyTimeLimit) {
        return ADSupport.getInstance(this).showAdWithPlatforms(tag, platform, frequencyTimeLimit);
    }

    @Override
    public boolean hasAdWithPlatforms(String tag, long frequencyTimeLimit) {
        return ADSupport.getInstance(this).hasAdWithPlatforms(tag, frequencyTimeLimit);
    }

    /**
     * Note that the ADSupport method is named showRewardedGameInterstitialAd, a different name
     * from this interface method.
     */
    @Override
    public boolean showGameRewardedInterstitialAd() {
        return ADSupport.getInstance(this).showRewardedGameInterstitialAd();
    }

    @Override
    public boolean isGameRewardedInterstitialAdReady() {
        return ADSupport.getInstance(this).isGameRewardedInterstitialAdReady();
    }

    @Override
    public boolean isRewardVideoReady() {
        return ADSupport.getInstance(this).isRewardVideoReady();
    }

    @Override
    public void saveAssetsFileToSD(String sandboxPath) {
    }

    /**
     * Shows the video only when it is ready. When it is not ready, nothing happens and no
     * dismissal callback is sent, so the game must check isRewardVideoReady itself.
     */
    @Override
    public void showRewardVideo() {
        if (ADSupport.getInstance(this).isRewardVideoReady()) {
            ADSupport.getInstance(this).showRewardVideo();
        }
    }

    /**
     * Store the token before handing it to ADSupport so that mVideoToken always matches the value
     * last sent.
     */
    @Override
    public void setRewardVideoToken(String token) {
        mVideoToken = token;
        ADSupport.getInstance(this).setRewardedVideoToken(mVideoToken);
    }

    /**
     * Set by the game before it shows a rewarded interstitial. Cleared by the dismissal handlers.
     */
    @Override
    public void setWillShowRewardInterstitial(boolean value) {
        willShowRewardInterstitial = value;
    }

    @Override
    public void setWillPausingAllAdsOnNativeShow() {
        mWillPausingAllAdsOnNativeShow = true;
    }

    @Override
    public boolean hasNativeAd() {
        return ADSupport.getInstance(this).hasNativeAd();
    }

    @Override
    public boolean hasAdMobNativeAd() {
        return ADSupport.getInstance(this).hasAdmobNativeAd();
    }

    /**
     * The rect is forwarded with the trailing flag true, the same way the showNativeAD overload
     * that takes a rect does it.
     */
    @Override
    public void setNativeAdRect(float x, float y, float width, float height) {
        ADSupport.getInstance(this).setNativeAdRect(x, y, width, height, true);
    }

    @Override
    public void showNativeAD(String placement, String token) {
        // When placement and token are both null or empty, nothing new is shown. A previously
        // paused native ad is resumed instead, and the banner and bbanner are left as they are.
        if ((placement == null || placement.isEmpty()) && (token == null || token.isEmpty())) {
            resumeNativeAD(token);
            return;
        }
        ADSupport.getInstance(this).showNativeAd(token, placement);
        pauseADBanner();
        pauseBbanner();
        // The stickee is paused only on the first show after setWillPausingAllAdsOnNativeShow,
        // because the flag is cleared right away.
        if (mWillPausingAllAdsOnNativeShow) {
            pauseMCAdStickee();
            mWillPausingAllAdsOnNativeShow = false;
        }
    }

    /**
     * Sets the rect and then shows. Unlike the other overload, it has no empty-argument check.
     */
    @Override
    public void showNativeAD(String placement, float x, float y, float width, float height, String token) {
        ADSupport.getInstance(this).setNativeAdRect(x, y, width, height, true);
        ADSupport.getInstance(this).showNativeAd(token, placement);
        pauseADBanner();
        pauseBbanner();
        if (mWillPausingAllAdsOnNativeShow) {
            pauseMCAdStickee();
            mWillPausingAllAdsOnNativeShow = false;
        }
    }

    /**
     * Hiding gives the space back to the banner, bbanner and stickee. The native ad's own pause
     * state is not touched.
     */
    @Override
    public void hideNativeAD(boolean doAnimation) {
        ADSupport.getInstance(this).hideNativeAd(doAnimation);
        resumeADBanner();
        resumeBbanner();
        resumeMCAdStickee();
    }

    @Override
    public void doPresentAnimation(NativeHelper.NativeAnimation showAction, long delayTime) {
        ADSupport.getInstance(this).doPresentAnimation(showAction, delayTime);
    }

    @Override
    public void pauseNativeAD() {
        ADSupport.getInstance(this).pauseNativeAd();
    }

    /**
     * Resumes without a token. ADSupport receives the call through its no-argument resumeNativeAd.
     */
    public void resumeNativeAD() {
        ADSupport.getInstance(this).resumeNativeAd();

    }

    @Override
    public void resumeNativeAD(String token) {
        ADSupport.getInstance(this).resumeNativeAd(token);
    }

    /**
     * The stickee hooks are empty here, so every pause or resume call routed through them has no
     * effect in this class.
     */
    @Override
    public void pauseMCAdStickee() {

    }

    @Override
    public void resumeMCAdStickee() {

    }

    /**
     * Called from the pause-dialog callbacks so the exit dialog waits while that dialog is
     * visible.
     */
    public void pauseExitDialog() {
        ADSupport.getInstance(this).pauseExitDialog();
    }

    public void resumeExitDialog() {
        ADSupport.getInstance(this).resumeExitDialog();
    }

    @Override
    public void startGAIScreenForApp(String screenName) {

    }

    @Override
    public boolean hasTapjoyRewards() {
        return ADSupport.getInstance(this).hasTapjoyRewards();
    }

    @Override
    public void showTapjoyRewards() {
        ADSupport.getInstance(this).showTapjoyRewards();
    }

    /**
     * Sets up billing only once per UnityIap instance. The setup result goes to
     * DGAdAssert.checkState along with its message.
     */
    @Override
    public void initSdk() {
        if (!UnityIap.getInstance().isInited()) {
            boolean supported = UnityIap.getInstance().setup(this);
            DGAdAssert.checkState(supported, "Iap 配置错误！");
        }
    }

    /**
     * Runs its body only on the first call; later calls, for example from repeated onIP callbacks,
     * return at once.
     */
    @Override
    public void loadEcpm() {
        if (mInitedSdk) {
            return;
        }
        mInitedSdk = true;

        // Exceptions and custom keys raised inside the ad mediation layer are passed to
        // Crashlytics through UnityFirebase.
        DGAdSetting.setExceptionHandler(new DGAdSetting.ExceptionHandler() {
            @Override
            public void onException(@NonNull Throwable e) {
                UnityFirebase.recordException(e);
            }

            @Override
            public void setExceptionCustomKey(@NonNull String key, @NonNull String value) {
                UnityFirebase.setCrashlyticsCustomKey(key, value);
            }
        });

        // Remote-config lookups for the ad layer read from AppConfig's game-function settings, and
        // the default is used when a key is missing.
        DGAdRemoteConfig.getInstance().setListener(new DGAdRemoteConfig.Listener() {
            @Override
            public boolean getBoolForKey(@NonNull String key, boolean defaultValue) {
                return AppConfig.getGameFunctionSettingBool(key, defaultValue);
            }

            @Override
            public int getIntForKey(@NonNull String key, int defaultValue) {
                // Integers are read as floats and then truncated, so a stored 2.9 comes back as 2.
                // Doubles go through float and lose precision beyond what a float can hold.
                return (int)AppConfig.getGameFunctionSettingFloat(key, defaultValue);
            }

            @Override
            public double getDoubleForKey(@NonNull String key, double defaultValue) {
                return AppConfig.getGameFunctionSettingFloat(key, (float) defaultValue);
            }

            @Override
            public String getStringForKey(@NonNull String key, String defaultValue) {
                return AppConfig.getGameFunctionSettingString(key, defaultValue);
            }
        });

        // The "ad" test switch turns on toast debugging in the mediation manager before ecpm
        // loading starts.
        if (DDJni.isTestOn("ad")) {
            DGAdMediationManager.getInstance().enableToastDebug(true);
        }

        // Ecpm loading starts only after the exception handler and remote config are in place, so
        // the ad layer can use both.
        ADSupport.getInstance(this).loadEcpm();
    }

    @Override
    public void onIabPurchaseFinished(String sku) {
        // Only a purchase that turns off ads has any effect. The banner is shown again so that
        // ADSupport can apply the new state, and the stored bbanner is hidden with disappear set,
        // which also clears it.
        if (UnityIap.isIAPNoAD()) {
            showAD(false, false, 0);
            if (mBbannerPlacement != null) {
                hideBbanner(mBbannerPlacement, true);
            }

            DGAdMediationManager.getInstance().setNoAdDefault();
        }
    }

    @Override
    public boolean hasBbanner(String placement) {
        return ADSupport.getInstance(this).hasBbanner(placement);
    }

    /**
     * Stores the token, not the placement. That stored value is what onIabPurchaseFinished later
     * passes as the placement to hideBbanner.
     */
    @Override
    public void showBbanner(String placement, String token, Rect rect, boolean disappear) {
        mBbannerPlacement = token;
        ADSupport.getInstance(this).showBbanner(placement, token, rect, disappear);
    }

    @Override
    public void hideBbanner(String placement, boolean disappear) {
        // A hide without disappear keeps the stored value, so a later no-ads purchase can still
        // remove that bbanner.
        if (disappear) {
            mBbannerPlacement = null;
        }
        ADSupport.getInstance(this).hideBbanner(placement, disappear);
    }

    @Override
    public void resumeBbanner(String placement, String token) {
        ADSupport.getInstance(this).resumeBbanner(placement, token);
    }

    public void pauseBbanner() {
        ADSupport.getInstance(this).pauseBbanner();
    }

    public void resumeBbanner() {
        ADSupport.getInstance(this).resumeBbanner();
    }

    // 退出确认框
    @Override
    public void showExitConfirmDlg() {
        // The OK button only sends onAppQuit to the game, which decides whether to quit. Cancel
        // has a null listener, so it just closes the dialog.
        new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dlg_exit_title)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UnityMessenger.onAppQuit();
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, null).show();
    }

    @Override
    public boolean hasMeltenoInterstitial() {
        return ADSupport.getInstance(this).hasMeltenoInterstitial();
    }

    @Override
    public void showMeltenoInterstitial(String placement) {
        ADSupport.getInstance(this).showMeltenoInterstitial(placement);
    }

    @Override
    public boolean hasNativeAdX() {
        return ADSupport.getInstance(this).hasNativeAdX();
    }

    /**
     * Every other surface is paused before the full native X ad appears. onPauseDialogDidClose is
     * where they are resumed.
     */
    @Override
    public void showNativeAdX(String resourceName, String placement, int gravity) {
        pauseADBanner();
        pauseNativeAD();
        pauseBbanner();
        pauseMCAdStickee();
        ADSupport.getInstance(this).showNativeAdX(resourceName, placement, gravity);
    }

    protected void delayedShowNormalAlert(float delay) {
    }

    /**
     * Callback from MeltenoSta after the IP query. It is the only shown caller of loadEcpm.
     */
    @Override
    public void onIP(String ip, String cc, boolean isV) {
        // An empty or null country code leaves the earlier FGHelper value in place and skips the
        // super property.
        if (!TextUtils.isEmpty(cc)) {
            DGAdUtils.setCountryCode(cc);
            UnitySta.setCountryCode(cc);
            // set super properties
            JSONObject properties = new JSONObject();
            // put is declared to throw JSONException, but a literal key and a non-empty string
            // give it nothing to reject here.
            try {
                properties.put("country_code", cc);
            } catch (JSONException ignored) {
            }

            TA._setSuperProperties(properties);
        }

        // Auto tracking and ecpm loading run whether or not a country code arrived.
        TA.enableAutoTrack();

        loadEcpm();
    }

    @Override
    public void onNetworkInfo(String unpackRelation) {

    }

    /**
     * Returns an empty string instead of null while Adjust has no ID yet.
     */
    @Override
    public String getAdjustId() {
        String adjust_id = Adjust.getAdid();
        if (adjust_id != null) {
            return adjust_id;
        } else {
            return "";
        }
    }

    @Override
    public boolean isAmazon() {
        return false;
    }

    @Override
    public boolean isAndroid() {
        return true;
    }

    /**
     * The game reads this as its platform code. isAndroid always returns true and isAmazon always
     * returns false.
     */
    @Override
    public int getPlatform() {
        return 2;
    }

    public void showChartboost(String atPlacement) {

    }

    @Override
    public void loadAD() {
    }

    /**
     * Queues the runnable on the Cocos2d-x GL thread, not on the UI thread where mHandler posts.
     */
    @Override
    public void runOnGameThread(Runnable r) {
        Cocos2dxHelper.runOnGLThread(r);
    }

    @Override
    public void setIsPlayingMiniGame(boolean value) {

    }

    /**
     * Each touch is first reported to DetectTouchUtils under a fixed tag, then dispatched as
     * usual. The framework's return value is kept.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("org.coco2dx", event);
        return super.dispatchTouchEvent(event);
    }

}
