package com.ixnotia.admediation.common;

import com.ixnotia.admediation.DGAdSetting;

/**
 * State checks that report a failure and return, so the caller keeps going.
 */
public class DGAdAssert {

    public static void checkState(boolean expression) {
        checkState(expression, "checkState failed");
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            // The failure is only recorded and nothing is thrown. The caller goes on past the
            // failed check.
            DGAdSetting.recordException(message);
        }
    }
}
