/*
 * Singleton entry point that the host app drives by placement name: it forwards activity lifecycle
 * calls, show/hide/cache queries and tokens to placement objects, and relays their callbacks to
 * one app listener. onCreate keeps a weak activity, sets up shared utilities, registers this
 * manager as listener of the cache database and device loader, then starts a config fetch.
 * launchEcpm builds the placements once, and only after both the ecpm config and the device data
 * have arrived, with auto launch on or launch() called. Calls made earlier are parked in
 * name-keyed maps and replayed onto the new placements. Afterwards it routes cache changes and
 * load events to placements of the matching ad type, and pauses or resumes them on network loss
 * and after a delayed background timer.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdNetworkListener;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.natives.DGAdNativeRendererRegistry;
import com.ixnotia.admediation.natives.DGAdStaticNativeAdRenderer;
import com.ixnotia.admediation.natives.DGAdViewBinder;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdBrowserAgent;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DGAdMediationManager
	implements DGAdConfig.Listener, DGS3Devices.DGS3DevicesListener, DGAdCacheDataBase.Listener, DGAdPlacement.DGAdPlacementListener, DGAdEventListener, DGAdNetworkListener
{
	/**
	 * Callbacks for the host app, each fed from the same-named placement callback below; the
	 * rewarded ones arrive as onRewardedAd* and leave as onRewardedVideo*, and onRevenuePaid drops
	 * the ad object.
	 */
	public interface DGAdMediationManagerListener
	{
		public void onAdMediationDidLaunch();

		public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object adObject);

		public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info);

		public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object adObject);

		public void onRevenuePaid(DGAdPlacement placement, DGAdInfo info);

		public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info);

		public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info);

		public void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info);

		public void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info);

		public void onBannerDidRefresh(DGAdPlacement placement, String platform);

		public void onBannerDidFailToRefresh(DGAdPlacement placement, String error);
	}

	public static final String VERSION_STRING = "8.1.3";

	private static DGAdMediationManager mInstance = null;

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls cannot build two
	 * managers. The instance has no activity or placements until onCreate and launch run.
	 */
	public static synchronized DGAdMediationManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new DGAdMediationManager();
		}
		return mInstance;
	}

	/**
	 * Static, so one browser agent setting is shared by the whole process; defaults to IN_APP.
	 */
	private static DGAdBrowserAgent mBrowserAgent = DGAdBrowserAgent.IN_APP;

	/**
	 * Weak so the manager does not keep a finished activity alive; getActivity returns null once
	 * it is collected.
	 */
	private WeakReference<Activity> mActivity = null;
	/**
	 * Stays null until launchEcpm fills it; while null, the name-based calls fall back to the
	 * pending maps below or return defaults.
	 */
	private DGAdPlacement[] mPlacements = null;
	private DGAdMediationManagerListener mListener = null;

	/**
	 * Once true, placements whose ad type is disabledByNoAd are kept disabled, both immediately
	 * and during the launch replay.
	 */
	private boolean mNoAd = false;
	/**
	 * Guards pause and resume so each acts only on a real state change.
	 */
	private boolean mPaused = false;
	/**
	 * Set at the start of launchEcpm so placements are built at most once per process.
	 */
	private boolean mLaunched = false;
	/**
	 * The two readiness conditions; launch happens only when both are true.
	 */
	private boolean mEcpmLoaded = false;
	private boolean mDevicesLoaded = false;

	/**
	 * True between onPause and onResume; network reconnects do not resume placements while it is
	 * set.
	 */
	private boolean mEnterbackground = false;
	private DGAdTimer mEnterbackgroundTimer = null;

	/**
	 * When true, the second of the two load callbacks launches automatically; launch() sets it
	 * when called too early.
	 */
	private boolean mAutoLaunch = true;
	/**
	 * Pending maps keyed by placement name for calls made before that placement exists; launchEcpm
	 * reads them when replaying.
	 */
	private HashMap<String, String> mTokens = new HashMap<>();
	private HashMap<String, Boolean> mEnableds = new HashMap<>();
	private HashMap<String, BannerPos> mVisibles = new HashMap<>();

	private boolean mDebugToast = false;

	public void enablePlacementSubs(String placement) {}

	public void overridePlacementSaturation(String placement, long saturation) {}

	public void overrideSchedualInterval(long schedualInterval) {}

	public static boolean needConsent()
	{
		return DGAdUtils.needConsent();
	}

	public static void grantConsent()
	{
		DGAdUtils.setGDPRConsent(1);
	}

	public static void revokeConsent()
	{
		DGAdUtils.setGDPRConsent(-1);
	}

	/**
	 * Wraps the caller's listener so consent is stored as 1 or -1 before the caller, which may be
	 * null, hears about it; link taps open the privacy policy or terms using DGAdUtils' activity.
	 */
	public static void showConsent(Context context, DGAdConsentDialog.Listener listener)
	{
		DGAdConsentDialog.showConsent(context, new DGAdConsentDialog.Listener()
		{
			@Override
			public void onDismissWithConsent(boolean consent)
			{
				if (consent)
				{
					grantConsent();
				}
				else
				{
					revokeConsent();
				}

				if (listener != null)
				{
					listener.onDismissWithConsent(consent);
				}
			}

			@Override
			public void onClickUrl(DGAdConsentDialog.UrlType urlType)
			{
				if (urlType.equals(DGAdConsentDialog.UrlType.Privacy))
				{
					DGSpreadPrivacyPolicy.showPrivacyPolicy(DGAdUtils.getActivity());
				}
				else
				{
					DGSpreadPrivacyPolicy.showTermsOfService(DGAdUtils.getActivity());
				}
			}
		});
	}

	public Activity getActivity()
	{
		if (mActivity != null)
		{
			return mActivity.get();
		}
		return null;
	}

	/**
	 * Linear search by name; returns null before launch or for an unknown name, and the first
	 * match wins if two share a name.
	 */
	public DGAdPlacement getPlacement(String name)
	{
		if (mPlacements != null)
		{
			for (DGAdPlacement placement : mPlacements)
			{
				if (placement.getPlacement().equals(name))
				{
					return placement;
				}
			}
		}
		return null;
	}

	public DGAdMediationManagerListener getListener()
	{
		return mListener;
	}

	public void setListener(DGAdMediationManagerListener listener)
	{
		mListener = listener;
	}

	public void setContentView(View view)
	{
		DGAdUtils.setContentView(view);
	}

	public void showPlacement(String name)
	{
		showPlacement(name, false);
	}

	public void showPlacement(String name, boolean vertical)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			placement.showAD(vertical);
		}
	}

	/**
	 * platforms is a bit mask of DGAdPlatform values. When it shares any bit with the first
	 * platform value tested, the second one is OR-ed in, so asking for the first also allows the
	 * second. Nothing happens before launch.
	 */
	public void showPlacementByPlatforms(String name, long platforms)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			if ((DGAdPlatform.Admob.getValue() & platforms) > 0)
			{
				platforms |= DGAdPlatform.GoogleAdManager.getValue();
				placement.showADByPlatforms(platforms);
			}
			else
			{
				placement.showADByPlatforms(platforms);
			}
		}
	}

	public void hidePlacement(String name)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			placement.hideAD();
		}
		else
		{
			// Before launch this cancels a banner show that was parked by showBanner, so the
			// replay will not show it.
			mVisibles.remove(name);
		}
	}

	public void pauseRefreshTimer(String name)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			placement.pauseRefreshTimer();
		}
	}

	public void resumeRefreshTimer(String name)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			placement.resumeRefreshTimer();
		}
	}

	/**
	 * Delegates to the placement; false for unknown names and before launch.
	 */
	public boolean hasCached(String name)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			return placement.hasCached();
		}
		return false;
	}

	public boolean hasCached(String name, long grades)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			return placement.hasCached(grades);
		}
		return false;
	}

	/**
	 * Widens the mask the same way as showPlacementByPlatforms before asking the placement.
	 */
	public boolean hasCacheByPlatforms(String name, long selectedPlatforms)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			if ((DGAdPlatform.Admob.getValue() & selectedPlatforms) > 0)
			{
				return placement.hasCacheByPlatforms(selectedPlatforms | DGAdPlatform.GoogleAdManager.getValue());
			}
			else
			{
				return placement.hasCacheByPlatforms(selectedPlatforms);
			}
		}
		return false;
	}

	/**
	 * Counts come straight from the shared cache database, so they work even before launch.
	 */
	public int cacheCount(DGAdType adType)
	{
		return DGAdCacheDataBase.getInstance().count(adType);
	}

	public int cacheCount(DGAdType adType, long grades)
	{
		return DGAdCacheDataBase.getInstance().count(adType, grades);
	}

	/**
	 * Price of the top cached adapter for that ad type, or 0 when nothing of that type is cached.
	 */
	public double getPrice(DGAdType adType)
	{
		DGAdAdapter adapter = DGAdCacheDataBase.getInstance().top(adType);
		if (adapter != null)
		{
			return adapter.getPrice();
		}
		return 0d;
	}

	public boolean shouldPresentSubs(String name)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			return placement.shouldPresentSubs();
		}
		return false;
	}

	/**
	 * After launch reads the top of the placement's token stack; before launch reads the parked
	 * token; null if none was set.
	 */
	public String getToken(String name)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			return placement.getTokens().top();
		}
		else
		{
			return mTokens.get(name);
		}
	}

	/**
	 * The token is recorded as an exception custom key first, whatever the placement state. Before
	 * launch a null token removes any parked one rather than storing null.
	 */
	public void setToken(String name, String token)
	{
		DGAdSetting.setExceptionCustomKey(name, token);

		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			placement.getTokens().set(token);
		}
		else if (token != null)
		{
			mTokens.put(name, token);
		}
		else
		{
			mTokens.remove(name);
		}
	}

	/**
	 * Before launch the flag is parked and applied during replay, where false disables the cache
	 * and any other case enables it.
	 */
	public void enablePlacement(String name, boolean enabled)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			placement.enableCache(enabled);
		}
		else
		{
			mEnableds.put(name, enabled);
		}
	}

	/**
	 * The flag is set first so a call before launch still takes effect during replay; after launch
	 * every placement whose ad type is disabledByNoAd is disabled at once through enablePlacement.
	 */
	public void setNoAdDefault()
	{
		mNoAd = true;

		if (mPlacements != null)
		{
			for (DGAdPlacement placement : mPlacements)
			{
				if (placement.getAdtype().disabledByNoAd())
				{
					enablePlacement(placement.getPlacement(), false);
				}
			}
		}
	}

	public static String getVersion()
	{
		return DGAdMediationManager.VERSION_STRING;
	}

	public void enableToastDebug(boolean enable)
	{
		mDebugToast = enable;
	}

	/**
	 * Only acts when toast debugging is on; the same format string and args go to logcat,
	 * formatted with Locale.US, and to the toast.
	 */
	public void debugToast(String message, Object... args)
	{
		if (mDebugToast)
		{
			Log.d("debugToast", String.format(Locale.US, message, args));
			DGAdUtils.toast(message, args);
		}
	}

	/**
	 * Null unless the named placement exists and is a native placement.
	 */
	public DGAdNativeAdapter getNativeAd(String name)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null && placement instanceof DGAdNativePlacement)
		{
			return ((DGAdNativePlacement) placement).getNativeAd();
		}
		return null;
	}

	public void setNativeLayoutParams(String name, RelativeLayout.LayoutParams layoutParams)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null && placement instanceof DGAdNativePlacement)
		{
			((DGAdNativePlacement) placement).setLayoutParams(layoutParams);
		}
	}

	public void showBanner(String name, boolean top, boolean immediately)
	{
		// Uses DGAdAnchor.Right as the default horizontal anchor.
		showBanner(name, top, immediately, DGAdAnchor.Right);
	}

	/**
	 * If the placement is a banner placement, sets its position and shows it. Otherwise, before
	 * launch or for a non-banner, the position is parked; replay later shows it only if the
	 * placement's type is a banner.
	 */
	public void showBanner(String name, boolean top, boolean immediately, DGAdAnchor anchor)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null && placement instanceof DGAdBannerPlacement)
		{
			DGAdBannerPlacement bannerPlacement = (DGAdBannerPlacement) placement;
			bannerPlacement.setPosition(top, anchor);
			bannerPlacement.showAD(immediately);
		}
		else
		{
			mVisibles.put(name, new BannerPos(top, anchor));
		}
	}

	/**
	 * Only for the Bbanner type; the frame is taken from rect, e.g. Rect(10, 20, 330, 70) gives x
	 * 10, y 20, width 320, height 50. Ignored before launch.
	 */
	public void showBbanner(String name, Rect rect, boolean animated)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null && placement.getAdtype() == DGAdType.Bbanner)
		{
			DGAdBannerPlacement bannerPlacement = (DGAdBannerPlacement) placement;
			bannerPlacement.setFrame(rect.left, rect.top, rect.width(), rect.height(), animated);
			bannerPlacement.showAD(false);
		}
	}

	/**
	 * cleanup true calls cleanAd, false just hides the banner.
	 */
	public void hideBbanner(String name, boolean cleanup)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null && placement.getAdtype() == DGAdType.Bbanner)
		{
			DGAdBannerPlacement bannerPlacement = (DGAdBannerPlacement) placement;
			if (cleanup)
			{
				bannerPlacement.cleanAd();
			}
			else
			{
				bannerPlacement.hideAD();
			}
		}
	}

	public void resumeBbanner(String name)
	{
		resumeBbanner(name, null);
	}

	/**
	 * A non-empty token is pushed only when it differs from the current top, so repeated resumes
	 * with the same token do not stack duplicates; the banner is then shown with true.
	 */
	public void resumeBbanner(String name, String token)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null && placement.getAdtype() == DGAdType.Bbanner)
		{
			DGAdBannerPlacement bannerPlacement = (DGAdBannerPlacement) placement;

			if (token != null && !token.isEmpty())
			{
				String oldToken = bannerPlacement.getTokens().top();
				if (oldToken == null || !token.equals(oldToken))
				{
					bannerPlacement.getTokens().push(token);
				}
			}
			bannerPlacement.showAD(true);
		}
	}

	public static DGAdBrowserAgent getBrowserAgent()
	{
		return mBrowserAgent;
	}

	public static void setBrowserAgent(DGAdBrowserAgent agent)
	{
		mBrowserAgent = agent;
	}

	public boolean isAutoLaunch()
	{
		return mAutoLaunch;
	}

	public void setAutoLaunch(boolean autoLaunch)
	{
		mAutoLaunch = autoLaunch;
	}

	/**
	 * Order matters: the main-looper handler and context are set before anything that posts to the
	 * UI thread, and this manager is registered as cache and device listener before updateConfigs
	 * runs, so the load callbacks reach it.
	 */
	public void onCreate(Activity activity, String packageName)
	{
		Log.i("DGAd", "VERSION_STRING=" + VERSION_STRING);

		mActivity = new WeakReference<Activity>(activity);

		Handler handler = new Handler(Looper.getMainLooper());
		DGAdUtils.setContext(activity);
		DGAdUtils.setHandler(handler);

		DGAdNetwork.getInstance(activity);

		if (packageName != null && !packageName.isEmpty())
		{
			DGS3Devices.setPackageName(packageName);
		}

		try
		{
			// Binds the native ad fields to view ids in native_ad_layout; a NoSuchFieldError from
			// missing resource ids is caught so onCreate continues without the renderer.
			final DGAdStaticNativeAdRenderer adRenderer = new DGAdStaticNativeAdRenderer(new DGAdViewBinder.Builder(R.layout.native_ad_layout)
				.titleId(R.id.native_title)
				.textId(R.id.native_text)
				.mediaLayoutId(R.id.native_mediaLayout)
				.iconImageId(R.id.native_icon_image)
				.callToActionId(R.id.native_cta)
				.privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
				.build());
			DGAdNativeRendererRegistry.getInstance().registerAdRenderer(adRenderer);
		}
		catch (NoSuchFieldError ex)
		{
			ex.printStackTrace();
		}

		DGAdCacheDataBase.getInstance().setListener(this);
		DGS3Devices.getInstance().setListener(this);
		DGAdLifecycleManager.getInstance().onCreate(activity);

		// The config fetch is posted through runOnUIThread with zero delay instead of running
		// inline.
		DGAdUtils.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateConfigs();
			}
		}, 0);

		// Warns only through debugToast, so it is visible only when toast debugging is on.
		if (DGAdSetting.getExceptionHandler() == null)
		{
			debugToast("未注册广告聚合异常处理！");
		}
	}

	public void onStart(Activity activity)
	{
		DGAdLifecycleManager.getInstance().onStart(activity);
	}

	public void onStop(Activity activity)
	{
		DGAdLifecycleManager.getInstance().onStop(activity);
	}

	/**
	 * The background flag is set even before launch so a later launch can start the timer. After
	 * launch the timer is restarted fresh and banner placements pause at once, including their
	 * refresh timers; other placements pause only when the timer fires.
	 */
	public void onPause(Activity activity)
	{
		mEnterbackground = true;

		if (mLaunched)
		{
			// 暂停
			stopEnterBackgroundTimer();
			startEnterBackgroundTimer();

			if (mPlacements != null)
			{
				for (DGAdPlacement placement : mPlacements)
				{
					if (placement.getAdtype().isBanner())
					{
						placement.pause();
						placement.pauseRefreshTimer();
					}
				}
			}
		}

		DGAdLifecycleManager.getInstance().onPause(activity);
	}

	/**
	 * Clearing the flag and cancelling the timer comes first so a pending background pause cannot
	 * fire. Placements resume only when launched and connected; offline, they wait for
	 * onNetworkStatusDidChange.
	 */
	public void onResume(Activity activity)
	{
		mEnterbackground = false;
		stopEnterBackgroundTimer();

		if (mLaunched)
		{
			NetworkInfo networkInfo = DGAdNetwork.getInstance(activity).getNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected())
			{
				// 恢复
				resume();

				if (mPlacements != null)
				{
					for (DGAdPlacement placement : mPlacements)
					{
						if (placement.getAdtype().isBanner())
						{
							placement.resume();
							placement.resumeRefreshTimer();
						}
					}
				}
			}
		}

		DGAdLifecycleManager.getInstance().onResume(activity);
	}

	/**
	 * Stops network monitoring, destroys each placement and cancels the background timer;
	 * mPlacements and mLaunched keep their values.
	 */
	public void onDestroy(Activity activity)
	{
		DGAdNetwork.getInstance(activity).stopMonitoring();

		DGAdLifecycleManager.getInstance().onDestroy(activity);

		if (mPlacements != null)
		{
			for (DGAdPlacement placement : mPlacements)
			{
				placement.destroy();
			}
		}

		stopEnterBackgroundTimer();
	}

	public void onRestart(Activity activity)
	{
		DGAdLifecycleManager.getInstance().onRestart(activity);
	}

	public boolean onBackPressed(Activity activity)
	{
		return DGAdLifecycleManager.getInstance().onBackPressed(activity);
	}

	/**
	 * Launches now if both loads are done, otherwise turns on auto launch so the later load
	 * callback launches; a second launch returns at once inside launchEcpm.
	 */
	public void launch()
	{
		if (mEcpmLoaded && mDevicesLoaded)
		{
			launchEcpm();
		}
		else
		{
			if (!mAutoLaunch)
			{
				mAutoLaunch = true;
			}
		}
	}

	/**
	 * mPaused changes only when placements exist, so a pause requested before launch is not
	 * remembered.
	 */
	public void pause()
	{
		if (!mPaused)
		{
			if (mPlacements != null)
			{
				mPaused = true;

				for (DGAdPlacement placement : mPlacements)
				{
					placement.pause();
				}
			}
		}
	}

	/**
	 * Mirror of pause: only resumes placements that were paused through pause().
	 */
	public void resume()
	{
		if (mPaused)
		{
			if (mPlacements != null)
			{
				mPaused = false;

				for (DGAdPlacement placement : mPlacements)
				{
					placement.resume();
				}
			}
		}
	}

	public void unlockBanner()
	{
		if (mPlacements == null)
		{
			return;
		}
	}

	/**
	 * Whichever of this and onEcpmConfigLoaded arrives second triggers launch; e.g. ecpm first
	 * sets only mEcpmLoaded, then devices arriving here finds it true and launches.
	 */
	@Override
	public void onDevicesLoaded(DGS3Devices devices)
	{
		DGAdLog.d("onDevicesLoaded");
		mDevicesLoaded = true;

		if (mEcpmLoaded && mAutoLaunch)
		{
			launchEcpm();
		}
	}

	@Override
	public void onMaxConfigLoaded(DGAdConfig adConfig)
	{
		DGAdLog.d("onMaxConfigLoaded");
	}

	@Override
	public void onEcpmConfigLoaded(DGAdConfig adConfig)
	{
		DGAdLog.d("onEcpmConfigLoaded");
		mEcpmLoaded = true;

		if (mDevicesLoaded && mAutoLaunch)
		{
			launchEcpm();
		}
	}

	/**
	 * Needs the activity to still be alive; refreshes device data and starts an asynchronous
	 * config load reporting back to this manager.
	 */
	private void updateConfigs()
	{
		Context context = getActivity().getApplicationContext();
		DGS3Devices.getInstance().updateDevices();
		DGAdConfig.getInstance().async(context, this);
	}

	/**
	 * mLaunched is set before the config checks, so if either config is null the method records an
	 * exception and returns, later calls return at the first check, and mPlacements stays null.
	 */
	private void launchEcpm()
	{
		if (mLaunched)
		{
			return;
		}

		mLaunched = true;

		// Low devices get the Min cache strategy, others Max.
		if (DGS3Devices.getInstance().isLowDevice())
		{
			DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Min);
		}
		else
		{
			DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Max);
		}

		List<DGAdPlacement> placementList = new ArrayList<>();
		Context context = getActivity().getApplicationContext();
		DGAdConfig adConfig = DGAdConfig.getInstance();
		adConfig.async(context, this);

		JSONObject maxBanner;
		JSONObject maxJsonObject;
		String[] placements;
		JSONObject ecpms;
		JSONObject maxConfig = adConfig.getMaxConfig();
		if (maxConfig == null)
		{
			DGAdSetting.recordException("getMaxConfig is null");
			return;
		}

		if (adConfig.getEcpmConfig() == null)
		{
			DGAdSetting.recordException("getEcpmConfig is null");
			return;
		}

		// If the remote test_devices string contains this device's advertising id as a substring,
		// debug mode and toasts are turned on.
		String test_devices = DGAdRemoteConfig.getInstance().getStringForKey("test_devices", null);
		if (test_devices != null && !test_devices.isEmpty())
		{
			String advertisingId = Supports.getAdvertisingId();
			if (advertisingId != null && test_devices.contains(advertisingId))
			{
				DGAdSetting.setDebug(true);
				enableToastDebug(true);
			}
		}

		// optString gives an empty string and optBoolean false when the keys are missing, so
		// Supports.init always receives non-null values.
		String amazonAppKey = maxConfig.optString("amazon_app_key");
		boolean disableAutoRetry = maxConfig.optBoolean("disable_auto_retry", false);
		Supports.init(getActivity(), disableAutoRetry, amazonAppKey);

		// The banner_0 placement is added only when the max config holds a JSON object under that
		// key, and it goes first in the array.
		String bannerId = "banner_0";
		if (maxConfig.has(bannerId))
		{
			maxBanner = maxConfig.optJSONObject(bannerId);
			if (maxBanner != null)
			{
				String unitId = maxBanner.optString("unit_id");
				String amazonUnitId = maxBanner.optString("amazon_unit_id");
				String amazonPadUnitId = maxBanner.optString("amazon_pad_unit_id");
				placementList.add(new DGAdBannerPlacement(bannerId, unitId, amazonUnitId, amazonPadUnitId, this));
			}
		}

		placements = DGAdConfig.getInstance().getPlacements();
		if (placements != null && placements.length > 0)
		{
			for (String placement : placements)
			{
				// Placements with no platforms in the ecpm config are skipped; only interstitial
				// and rewarded video types are built here, others are logged.
				ecpms = DGAdConfig.getInstance().getPlatforms(placement);
				if (ecpms == null || ecpms.length() == 0)
				{
					continue;
				}

				DGAdType adType = DGAdConfig.getAdType(placement);
				if (DGAdType.Interstitial == adType)
				{
					String maxUnitID;
					String amazonUnitId;
					boolean amazonVideoUnit;

					maxUnitID = null;
					amazonUnitId = null;
					amazonVideoUnit = false;
					if (maxConfig.has(placement))
					{
						maxJsonObject = maxConfig.optJSONObject(placement);
						if (maxJsonObject != null)
						{
							maxUnitID = maxJsonObject.optString("unit_id");
							amazonUnitId = maxJsonObject.optString("amazon_video_unit_id");
							// The video unit id wins when present; if empty, the plain unit id is
							// used with the video flag false. Placements with no max entry keep
							// null ids.
							if (TextUtils.isEmpty(amazonUnitId))
							{
								amazonUnitId = maxJsonObject.optString("amazon_unit_id");
								amazonVideoUnit = false;
							}
							else
							{
								amazonVideoUnit = true;
							}
						}
					}

					DGAdInterstitialPlacement adPlacement = new DGAdInterstitialPlacement(placement, maxUnitID, amazonUnitId, amazonVideoUnit, this);
					placementList.add(adPlacement);
					// In debug mode the placement's max ad starts loading immediately.
					if (DGAdSetting.isDebug())
					{
						if (adPlacement.getMaxAd() != null)
						{
							adPlacement.getMaxAd().loadAd(getActivity());
						}
					}
				}
				else if (DGAdType.RewardedVideo == adType)
				{
					String maxUnitID;
					String amazonUnitId;

					maxUnitID = null;
					amazonUnitId = null;
					if (maxConfig.has(placement))
					{
						maxJsonObject = maxConfig.optJSONObject(placement);
						if (maxJsonObject != null)
						{
							maxUnitID = maxJsonObject.optString("unit_id");
							amazonUnitId = maxJsonObject.optString("amazon_unit_id");
						}
					}

					DGAdRewardedVideoPlacement adPlacement = new DGAdRewardedVideoPlacement(placement, maxUnitID, amazonUnitId, this);
					placementList.add(adPlacement);
					if (DGAdSetting.isDebug())
					{
						if (adPlacement.getMaxAd() != null)
						{
							adPlacement.getMaxAd().loadAd(getActivity());
						}
					}
				}
				else
				{
					DGAdLog.w("skip ad type=%s", adType);
				}
			}
		}

		// Array order follows the list: banner_0 first, then placements in config order.
		mPlacements = placementList.toArray(new DGAdPlacement[placementList.size()]);

		if (mNoAd)
		{
			setNoAdDefault();
		}

		// Replays what was requested before launch: stored tokens, enable flags and banner
		// positions. Enable flags run through enableCache(true) unless explicitly false or the
		// placement is disabled by no-ad.
		for (DGAdPlacement placement : mPlacements)
		{

			String name = placement.getPlacement();

			String token = mTokens.get(name);
			// set is called with null when no token was parked for this name.
			placement.getTokens().set(token);

			Boolean enabled = mEnableds.get(name);
			if ((enabled != null && !enabled) || (mNoAd && placement.getAdtype().disabledByNoAd()))
			{
				placement.enableCache(false);
			}
			else
			{
				placement.enableCache(true);
			}

			if (placement.getAdtype().isBanner())
			{
				BannerPos pos = mVisibles.get(name);
				if (pos != null)
				{
					// The placement now exists, so showBanner sets its position and shows it
					// instead of parking again.
					showBanner(name, pos.top, false, pos.anchor);
				}
			}
		}

		// The network listener is registered only after placements exist, and the current state is
		// applied at once: offline pauses everything, while online resume() does nothing because
		// nothing is paused yet.
		context = DGAdUtils.getContext();
		DGAdNetwork.getInstance(context).registerListener(this);
		DGAdNetwork.getInstance(context).startMonitoring();

		onNetworkStatusDidChange(DGAdNetwork.getInstance(context).getNetworkInfo());

		// The app is told about launch only after placements, replay and network state are in
		// place.
		if (mListener != null)
		{
			mListener.onAdMediationDidLaunch();
		}

		// If launch finished while in the background, the timer is restarted so placements still
		// pause after the delay.
		if (mEnterbackground)
		{
			stopEnterBackgroundTimer();
			startEnterBackgroundTimer();
		}
	}

	/**
	 * Maps the platform name to the placement's platform id and returns its price; 0 when the
	 * placement or platform is unknown.
	 */
	public double getEcpm(String name, String platform)
	{
		DGAdPlacement placement = getPlacement(name);
		if (placement != null)
		{
			platform = placement.getPlacementData().getPlatformId(platform);
			if (platform != null)
			{
				return placement.getPlacementData().getPrice(platform);
			}
		}
		return 0d;
	}

	/**
	 * Each placement with the adapter's ad type is told about the new cache entry on the UI
	 * thread; nothing is delivered before launch.
	 */
	@Override
	public void onCacheDidInsert(DGAdCacheDataBase cacheDB, final DGAdAdapter adapter)
	{
		if (mPlacements == null)
		{
			return;
		}

		DGAdUtils.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mPlacements == null)
				{
					return;
				}

				for (DGAdPlacement placement : mPlacements)
				{
					if (placement.getAdtype() == adapter.getAdType())
					{
						placement.onAdapterCached(adapter);
					}
				}
			}
		}, 0);
	}

	@Override
	public void onCacheDidRemove(DGAdCacheDataBase cacheDB, final DGAdAdapter adapter)
	{
		if (mPlacements == null)
		{
			return;
		}

		DGAdUtils.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mPlacements == null)
				{
					return;
				}

				for (DGAdPlacement placement : mPlacements)
				{
					if (placement.getAdtype() == adapter.getAdType())
					{
						placement.onAdapterRemoved(adapter);
					}
				}
			}
		}, 0);
	}

	/**
	 * Logs, shows a debug toast when enabled, then forwards to the app listener if one is set.
	 */
	@Override
	public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object adObject)
	{
		DGAdLog.d("onPlacementClick:%s:%s", placement.getPlacement(), info.getPlatformId());
		debugToast("点击 %s,等级=%s,平台=%s,广告位=%s,CreativeID=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId(), info.getCreativeId());

		if (mListener != null)
		{
			mListener.onPlacementClick(placement, info, adObject);
		}
	}

	@Override
	public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info)
	{
		DGAdLog.d("onPlacementFilled:%s:%s", placement.getPlacement(), info.getPlatformId());

		if (mListener != null)
		{
			mListener.onPlacementFilled(placement, info);
		}
	}

	@Override
	public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object adObject)
	{
		DGAdLog.d("onPlacementImpression:%s:%s", placement.getPlacement(), info.getPlatformId());
		debugToast("展示 %s,等级=%s,平台=%s,广告位=%s,CreativeID=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId(), info.getCreativeId());

		if (mListener != null)
		{
			mListener.onPlacementImpression(placement, info, adObject);
		}

		// Impressions of full-screen ad types also call unlockBanner.
		if (info.getAdType().isFullScreenAd())
		{
			unlockBanner();
		}
	}

	@Override
	public void onRevenuePaid(DGAdPlacement placement, DGAdInfo info, Object adObject)
	{
		if (mListener != null)
		{
			mListener.onRevenuePaid(placement, info);
		}
	}

	@Override
	public void onBannerDidRefresh(DGAdPlacement placement, String platform)
	{
		DGAdLog.d("onBannerDidRefresh:%s:%s", placement.getPlacement(), platform);

		if (mListener != null)
		{
			mListener.onBannerDidRefresh(placement, platform);
		}
	}

	@Override
	public void onBannerDidFailToRefresh(DGAdPlacement placement, String error)
	{
		DGAdLog.d("onBannerDidFailToRefresh:%s", placement.getPlacement());

		if (mListener != null)
		{
			mListener.onBannerDidFailToRefresh(placement, error);
		}
	}

	@Override
	public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info)
	{
		DGAdLog.d("onPlacementDismissed:%s:%s", placement.getPlacement(), info.getPlatformId());
		debugToast("关闭 %s,等级=%s,平台=%s,广告位=%s,CreativeID=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId(), info.getCreativeId());

		if (mListener != null)
		{
			mListener.onPlacementDismissed(placement, info);
		}
	}

	@Override
	public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info)
	{
		DGAdLog.d("onPlacementFailedToShow:%s:%s", placement.getPlacement(), info.getPlatformId());

		if (mListener != null)
		{
			mListener.onPlacementFailedToShow(placement, info);
		}
	}

	@Override
	public void onRewardedAdPlayCompleted(DGAdPlacement placement, DGAdInfo info)
	{
		DGAdLog.d("onRewardedAdPlayCompleted:%s:%s", placement.getPlacement(), info.getPlatformId());
		debugToast("收到奖励 %s,等级=%s,平台=%s,广告位=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId());

		if (mListener != null)
		{
			mListener.onRewardedVideoPlayCompleted(placement, info);
		}
	}

	@Override
	public void onRewardedAdDidFailToPlay(DGAdPlacement placement, DGAdInfo info)
	{
		DGAdLog.d("onRewardedAdDidFailToPlay:%s:%s", placement.getPlacement(), info.getPlatformId());
		debugToast("播放失败 %s,等级=%s,平台=%s,广告位=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId());

		if (mListener != null)
		{
			mListener.onRewardedVideoDidFailToPlay(placement, info);
		}
	}

	/**
	 * Offers the event to placements of the same ad type in array order; the first whose
	 * onAdDidLoadEvent returns non-null claims it and true is returned. False before launch or
	 * when none claims it.
	 */
	@Override
	public boolean onAdDidLoadEvent(DGAdEvent event)
	{
		if (mPlacements == null)
		{
			return false;
		}

		for (DGAdPlacement placement : mPlacements)
		{
			if (placement.getAdtype() == event.getAdType())
			{
				if (placement.onAdDidLoadEvent(event) != null)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reconnecting resumes placements only in the foreground; losing the network pauses them
	 * regardless.
	 */
	@Override
	public void onNetworkStatusDidChange(NetworkInfo info)
	{
		if (info != null && info.isConnected())
		{
			if (!mEnterbackground)
			{
				resume();
			}
		}
		else
		{
			pause();
		}
	}

	/**
	 * Created only when none is pending. When it fires it clears its own field before pausing, so
	 * a later onPause can create a new one.
	 */
	private void startEnterBackgroundTimer()
	{
		if (mEnterbackgroundTimer == null)
		{
			mEnterbackgroundTimer = new DGAdTimer(new DGAdTimer.TimerRunnable()
			{
				@Override
				public void run(DGAdTimer timer)
				{
					mEnterbackgroundTimer = null;

					pause();
				}
			}, EnterBackgroundDelay, false);
			mEnterbackgroundTimer.scheduleNow();
		}
	}

	/**
	 * Invalidates and drops the pending timer; safe to call when none exists.
	 */
	private void stopEnterBackgroundTimer()
	{
		if (mEnterbackgroundTimer != null)
		{
			mEnterbackgroundTimer.invalidate();
			mEnterbackgroundTimer = null;
		}
	}

	/**
	 * 30 * 1000 * 2 evaluates to 60000, the delay handed to DGAdTimer.
	 */
	public static final int EnterBackgroundDelay = 30 * 1000 * 2; // 进入后台 1 分钟后再暂停广告

	/**
	 * Banner position parked by showBanner before the placement exists, replayed in launchEcpm.
	 */
	static class BannerPos
	{
		public boolean top;
		public DGAdAnchor anchor;

		public BannerPos(boolean _top, DGAdAnchor _anchor)
		{
			top = _top;
			anchor = _anchor;
		}
	}
}
