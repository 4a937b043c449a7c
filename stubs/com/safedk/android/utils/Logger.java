// Stand-in for the SafeDK SDK's logger (SafeDK is not available here): writes to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    /**
     * d(msg) logs under the tag "SafeDK", d(tag, msg) under the given tag.
     */
    public static void d(String... args) {
        if (args.length == 1) {
            Log.d("SafeDK", args[0]);
        } else {
            Log.d(args[0], args[1]);
        }
    }
}
