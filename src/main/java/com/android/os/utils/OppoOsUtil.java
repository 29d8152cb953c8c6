/*
 * Reports a notch when a package-manager system feature is present and derives a fixed notch size
 * from that. The notch switch is never reported as on.
 */
package com.android.os.utils;

import android.content.Context;
import android.util.Log;

class OppoOsUtil {
    private static String LogTag = "oppoOsUtils";

    static boolean isNotchSwitchOpen(Context context) {
        return false;
    }

    static boolean hasNotchInScreen(Context context) {
        boolean ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");

        Log.i(LogTag, "has notch in screen " + ret);
        return ret;
    }

    /**
     * Only element 1 is set, to 80, when the feature is present. A device without the feature gets
     * {0, 0}.
     */
    static int[] getNotchSize(Context context) {
        int[] ret = new int[2];

        if(hasNotchInScreen(context))
        {
            ret[1] = 80;
        }

        return ret;
    }
}
