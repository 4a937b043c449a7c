package com.cocos2d.melteno.template;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The app's default notification channel, and clearing notifications while the game is in front.
 */
public class SHNotification {
    private static final String DEFAULT_CHANNEL_ID = "default";

    /**
     * Creates the default channel (Android 8 and up), named after the app. Creating it again only
     * updates its name.
     */
    public static void createNotificationDefaultChannel(Context context) {
        // Notification channels exist only from Android 8; before that this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The label is read on every call, so a changed app name reaches the channel the next time
        // this runs.
        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * On while the game is in the background, off when it comes back: turning it off removes the
     * notifications shown meanwhile, as the player is in the game now.
     */
    public static void switchNotification(boolean on) {
        // Only the off switch acts here. Turning it on does nothing, and cancelAll clears only
        // this app's notifications.
        if (!on) {
            NotificationManager nm = Utils.getContext().getSystemService(NotificationManager.class);
            nm.cancelAll();
        }
    }
}
