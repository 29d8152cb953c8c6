/*
 * Reads one secure setting and calls a vendor class by reflection to report notch state and size.
 * Any reflection failure is logged and leaves the defaults, false and {0, 0}.
 */
package com.android.os.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

class HuaWeiOsUtil {
    private static String LogTag = "huaweiOsUtils";

    /**
     * True when the secure setting display_notch_status is 1.
     */
    static boolean isNotchSwitchOpen(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) == 1;
    }

    /**
     * Asks Huawei's HwNotchSizeUtil; false where that class is absent.
     */
    static boolean hasNotchInScreen(Context context) {
        boolean ret = false;
        try {
            // A missing class or method, or a null result that can't unbox to boolean, lands in
            // the catch and leaves false.
            ret = (Boolean) callHwNotchSizeUtil(context, "hasNotchInScreen");
        } catch (Exception e) {
            Log.i(LogTag, "hasNotchInScreen " + e);
        }

        Log.i(LogTag, "has notch in screen " + ret);
        return ret;
    }

    /**
     * Huawei's {width, height}; {0, 0} where HwNotchSizeUtil is absent.
     */
    static int[] getNotchSize(Context context) {
        int[] ret = new int[2];
        try {
            // A failed lookup keeps the freshly allocated {0, 0} rather than returning null.
            ret = (int[]) callHwNotchSizeUtil(context, "getNotchSize");
        } catch (Exception e) {
            Log.i(LogTag, "getNotchSize " + e);
        }

        return ret;
    }

    private static Object callHwNotchSizeUtil(Context context, String method) throws Exception {
        // The vendor class is loaded through the context's class loader, and the named static
        // method takes no arguments, hence invoke(null). Failures propagate to the caller, which
        // catches them.
        return context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil").getMethod(method).invoke(null);
    }
}
