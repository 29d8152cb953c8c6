/*
 * Reports notch state from a global setting, notch presence from a system property read by
 * reflection, and notch size from the platform's dimension resources. Each method stands alone,
 * and none needs a call order.
 */
package com.android.os.utils;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

class XiaomiOsUtill {
    private static String LogTag = "xiaomiOsUtils";

    /**
     * True when the global setting force_black is 1.
     */
    static boolean isNotchSwitchOpen(Context context) {
        // A setting that was never written reads as the default 0, so the result is false.
        return Settings.Global.getInt(context.getContentResolver(), "force_black", 0) == 1;
    }

    /**
     * True when the system property ro.miui.notch is 1.
     */
    static boolean hasNotchInScreen(Context context) {
        boolean ret = false;
        try {
            // SystemProperties is a hidden platform class, so its getInt is reached by reflection.
            // A failure is logged and leaves false, and the same default 0 applies when the
            // property is unset.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            ret = (Integer) systemProperties.getMethod("getInt", String.class, int.class).invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            Log.i(LogTag, "hasNotchInScreen " + e);
        }

        Log.i(LogTag, "has notch in screen " + ret);
        return ret;
    }

    /**
     * {notch_width, notch_height} of package "android"; a dimension that is absent stays 0.
     */
    static int[] getNotchSize(Context context) {
        int[] ret = new int[2];
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists, which the > 0 checks below catch.
        int widthId = res.getIdentifier("notch_width", "dimen", "android");
        int heightId = res.getIdentifier("notch_height", "dimen", "android");
        if (widthId > 0) {
            // getDimensionPixelSize converts the dimension into whole pixels for the current
            // display.
            ret[0] = res.getDimensionPixelSize(widthId);
        }
        if (heightId > 0) {
            ret[1] = res.getDimensionPixelSize(heightId);
        }

        return ret;
    }
}
