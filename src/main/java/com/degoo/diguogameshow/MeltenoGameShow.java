package com.degoo.diguogameshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocos2d.melteno.template.Utils;

import java.util.List;

import puzzle.tap.merge.bgames.R;

/**
 * House ads: the app's own promotions from the app config's "house_ads" list, shown as a
 * full-screen interstitial, a native X dialog, a banner in the banner slot, and on the exit alert.
 * Items are used in turn. Runs on the main thread; what happens is reported to the delegate.
 */
public class MeltenoGameShow {
    private static final String TAG = "MeltenoGameShow";

    /** Request code of an opened item link; its activity result closes the clicked house ad. */
    public static final int REQUEST_LINK = 0x4647;

    private static final int KIND_INTERSTITIAL = 0;
    private static final int KIND_NATIVE = 1;
    private static final int EVENT_DISPLAY = 0;
    private static final int EVENT_CLICK = 1;
    private static final int EVENT_CLOSE = 2;

    private static MeltenoGameShowDelegate sDelegate = null;
    private static boolean sInited = false;
    private static boolean sPaused = false;
    private static boolean sInterstitialCaching = false;
    private static boolean sInterstitialEnabled = true;
    /**
     * One counter shared by interstitial, native, banner and alert, so each kind continues the
     * rotation. With 3 items, calls 0, 1, 2, 3 pick items 0, 1, 2, 0.
     */
    private static int sNextItem = 0;
    private static Dialog sLinkDialog = null;
    private static View sBanner = null;
    private static String sBannerPlacement = null;

    public static void setDelegate(MeltenoGameShowDelegate delegate) {
        sDelegate = delegate;
    }

    public static void start() {
        sInited = true;
    }

    public static boolean isInited() {
        return sInited;
    }

    /** Loads the app config: the cached copy first, then the server's. */
    public static void cacheAppConfig() {
        AppConfig.load(Utils.getContext());
    }

    static void onAppConfigLoaded() {
        if (sDelegate != null) {
            sDelegate.didCacheAlertData();
        }
    }

    /**
     * Turns house interstitials on; until this is called none is offered. The item is taken from
     * the list when one is shown, so a list refreshed meanwhile is used.
     */
    public static void cacheInterstitial() {
        sInterstitialCaching = true;
    }

    public static void setInterstitialEnable(boolean enable) {
        sInterstitialEnabled = enable;
    }

    public static void onPause() {
        sPaused = true;
    }

    public static void onResume() {
        sPaused = false;
    }

    public static boolean hasInterstitial() {
        // Any of these blocks the interstitial before the delegate is asked.
        if (!sInterstitialCaching || !sInterstitialEnabled || sPaused || AppConfig.getHouseAds().isEmpty()) {
            return false;
        }
        // With no delegate set, a ready interstitial is always allowed.
        return sDelegate == null || sDelegate.shouldDisplayInterstitial();
    }

    public static void showInterstitial(Activity activity, String placement) {
        if (!hasInterstitial()) {
            if (sDelegate != null) {
                // A refused show is reported as an error, never dropped silently.
                sDelegate.didReciveError("interstitial", placement, "no house interstitial ready");
            }
            return;
        }
        // Art 0 selects the default art. Gravity is unused for the full-screen kind.
        showDialog(activity, KIND_INTERSTITIAL, placement, nextItem(), 0, Gravity.CENTER, null);
    }

    public static boolean hasNative() {
        // Unlike hasInterstitial, this ignores cacheInterstitial and setInterstitialEnable.
        return !sPaused && !AppConfig.getHouseAds().isEmpty();
    }

    /**
     * Shows the next item in a dialog placed by gravity, with the drawable named artName as its
     * art when the app has one. onClose runs when it closes. False when there is nothing to show.
     */
    public static boolean showNative(Activity activity, String placement, String artName, int gravity, Runnable onClose) {
        FGAppItem item = hasNative() ? nextItem() : null;
        if (item == null) {
            return false;
        }
        // getIdentifier returns 0 when no drawable has that name, and showDialog then uses
        // house_art.
        int art = activity.getResources().getIdentifier(artName, "drawable", activity.getPackageName());
        showDialog(activity, KIND_NATIVE, placement, item, art, gravity, onClose);
        return true;
    }

    /** Puts the next item into the banner container, over whatever it holds, until hideBanner. */
    public static void showBanner(ViewGroup container, final String placement) {
        // Only one banner at a time; while one is shown or the app is paused, nothing happens and
        // the rotation does not advance.
        final FGAppItem item = sBanner == null && !sPaused ? nextItem() : null;
        if (item == null) {
            return;
        }
        // The container's context must be an Activity; the link is opened from it for a result.
        final Activity activity = (Activity) container.getContext();
        TextView banner = new TextView(activity);
        banner.setText(item.name + "  " + activity.getString(R.string.house_install));
        banner.setTextColor(Color.WHITE);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundResource(R.drawable.house_button);
        banner.setOnClickListener(v -> {
            if (sDelegate != null) {
                sDelegate.didClickBanner(placement, item);
            }
            openLink(activity, item);
        });
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sBanner = banner;
        sBannerPlacement = placement;
        if (sDelegate != null) {
            sDelegate.didDisplayBanner(placement, item);
        }
    }

    public static void hideBanner() {
        if (sBanner == null) {
            return;
        }
        ((ViewGroup) sBanner.getParent()).removeView(sBanner);
        sBanner = null;
        if (sDelegate != null) {
            // Reported with the placement it was shown for, since hideBanner takes none.
            sDelegate.didHideBanner(sBannerPlacement);
        }
    }

    /**
     * The exit question with the next item offered beside it; null (nothing shown) when there is
     * no item. OK runs onQuit; cancel, back and the item's button run onCancel.
     */
    public static AlertDialog showAlert(final Activity activity, final String placement, final Runnable onQuit, final Runnable onCancel) {
        // Takes an item even when the caller then quits, so the rotation advances on every alert.
        final FGAppItem item = nextItem();
        if (item == null) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_TRADITIONAL)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dlg_exit_title)
                .setPositiveButton(R.string.dlg_ok, (d, which) -> onQuit.run())
                .setNegativeButton(R.string.dlg_cancel, (d, which) -> onCancel.run())
                .setNeutralButton(item.name, (d, which) -> {
                    if (sDelegate != null) {
                        sDelegate.didClickAlert(placement);
                    }
                    openLink(activity, item);
                    // Opening the item also counts as not quitting.
                    onCancel.run();
                })
                .setOnCancelListener(d -> onCancel.run())
                .show();
        if (sDelegate != null) {
            sDelegate.didDisplayAlert(placement);
        }
        return dialog;
    }

    /** The user is back from an item link: the house ad that opened it closes. */
    public static void onLinkReturned() {
        if (sLinkDialog != null) {
            // Dismissing runs the dialog's dismiss listener, which clears sLinkDialog and reports
            // the close.
            sLinkDialog.dismiss();
        }
    }

    private static FGAppItem nextItem() {
        List<FGAppItem> items = AppConfig.getHouseAds();
        if (items.isEmpty()) {
            return null;
        }
        return items.get(sNextItem++ % items.size());
    }

    private static boolean openLink(Activity activity, FGAppItem item) {
        try {
            // Always started with REQUEST_LINK, so the result comes back to the activity's
            // onActivityResult.
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)), REQUEST_LINK);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing opens " + item.link);
            return false;
        }
    }

    private static void showDialog(final Activity activity, final int kind, final String placement, final FGAppItem item, int art, int gravity, final Runnable onClose) {
        // Interstitials fill the screen; native ads use a dialog window that gravity can place.
        final Dialog dialog = new Dialog(activity, kind == KIND_INTERSTITIAL
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        // 16 dp in pixels: at density 2.0 pad is 32 px and the art is 320 px square.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundResource(R.drawable.house_background);
        root.setPadding(pad, pad, pad, pad);

        Button close = button(activity, R.string.house_close);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END;
        root.addView(close, closeParams);

        ImageView image = new ImageView(activity);
        image.setImageResource(art != 0 ? art : R.drawable.house_art);
        root.addView(image, new LinearLayout.LayoutParams(pad * 10, pad * 10));

        TextView name = new TextView(activity);
        name.setText(item.name);
        name.setTextColor(Color.WHITE);
        name.setTextSize(22);
        name.setPadding(pad, pad, pad, pad);
        root.addView(name);

        Button install = button(activity, R.string.house_install);
        root.addView(install);

        dialog.setContentView(root);
        if (kind == KIND_NATIVE) {
            // Only the native dialog window is placed by gravity; the full-screen one keeps its
            // own placement.
            dialog.getWindow().setGravity(gravity);
        }
        // Closing goes through dismiss, so the close is reported by the dismiss listener like
        // every other close.
        close.setOnClickListener(v -> dialog.dismiss());
        install.setOnClickListener(v -> {
            report(kind, EVENT_CLICK, placement, item);
            // Stays open until the user comes back from the link, or closes now if nothing opens it.
            if (openLink(activity, item)) {
                // Kept so onLinkReturned can close it when the activity result arrives.
                sLinkDialog = dialog;
            } else {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(d -> {
            // Cleared only if it is this dialog, so another dialog still waiting on its link is
            // kept.
            if (sLinkDialog == dialog) {
                sLinkDialog = null;
            }
            // Every dismissal reports the close exactly once, whatever caused it.
            report(kind, EVENT_CLOSE, placement, item);
            if (onClose != null) {
                onClose.run();
            }
        });
        dialog.show();
        // Display is reported only after show has run.
        report(kind, EVENT_DISPLAY, placement, item);
    }

    private static Button button(Activity activity, int text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.house_button);
        return button;
    }

    private static void report(int kind, int event, String placement, FGAppItem item) {
        if (sDelegate == null) {
            return;
        }
        if (kind == KIND_INTERSTITIAL) {
            if (event == EVENT_DISPLAY) {
                sDelegate.didDisplayInterstitial(placement, item);
            } else if (event == EVENT_CLICK) {
                sDelegate.didClickInterstitial(placement, item);
            } else {
                // The interstitial close event carries no placement or item.
                sDelegate.didCloseInterstitial();
            }
        } else {
            if (event == EVENT_DISPLAY) {
                sDelegate.didDisplayNative(placement);
            } else if (event == EVENT_CLICK) {
                sDelegate.didClickNative(placement);
            } else {
                sDelegate.didHideNative(placement);
            }
        }
    }
}
