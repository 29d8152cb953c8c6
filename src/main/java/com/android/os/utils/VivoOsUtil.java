package com.android.os.utils;

import android.content.Context;
import android.util.Log;

class VivoOsUtil {
    private static String LogTag = "vivoOsUtils";

    private static final int VIVO_NOTCH = 0x00000020;

    /**
     * Always false on Vivo. No setting is queried.
     */
    static boolean isNotchSwitchOpen(Context context) {
        return false;
    }

    /**
     * Asks Vivo's FtFeature; false where that class is absent.
     */
    static boolean hasNotchInScreen(Context context) {
        boolean ret = false;
        try {
            Class<?> ftFeature = context.getClassLoader().loadClass("android.util.FtFeature");
            ret = (Boolean) ftFeature.getMethod("isFeatureSupport", int.class).invoke(null, VIVO_NOTCH);
        } catch (Exception e) {
            Log.i(LogTag, "hasNotchInScreen " + e);
        }

        Log.i(LogTag, "has notch in screen " + ret);
        return ret;
    }

    /**
     * With a notch this gives 100 dp by 27 dp in pixels; without it, {0, 0}.
     */
    static int[] getNotchSize(Context context) {
        int[] ret = new int[2];

        if(hasNotchInScreen(context))
        {
            float density = context.getResources().getDisplayMetrics().density;
            ret[0] = (int) (100 * density + 0.5f);
            ret[1] = (int) (27 * density + 0.5f);
        }

        return ret;
    }
}
