/*
 * Answers screen-notch questions by finding the device maker from Build.MANUFACTURER and passing
 * the call to that maker's helper class. Each public method redoes this detection on every call
 * and switches on the resulting AndroidPhoneType. When the maker is not recognised, it returns a
 * fixed default instead. No state is kept between calls.
 */
package com.android.os.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AndroidOsUtil {
    private static String LogTag = "AndroidOsUtil";

    /**
     * Unrecognised makers give false without calling any helper. Otherwise the result is whatever
     * the matched helper reports.
     */
    public static boolean isNotchSwitchOpen(Context curContext)
    {
        boolean ret;

        switch(GetAndroidPhoneType())
        {
            case HuaWei:
                ret = HuaWeiOsUtil.isNotchSwitchOpen(curContext);
                break;
            case XiaoMi:
                ret = XiaomiOsUtill.isNotchSwitchOpen(curContext);
                break;
            case OPPO:
                ret = OppoOsUtil.isNotchSwitchOpen(curContext);
                break;
            case VIVO:
                ret = VivoOsUtil.isNotchSwitchOpen(curContext);
                break;
            case NONE:
            default:
                ret = false;
        }

        return ret;
    }

    /**
     * Logs the context, then delegates. An unrecognised maker gives false.
     */
    public static boolean hasNotchInScreen(Context curContext) {
        Log.i(LogTag, "curContext:" + curContext);
        boolean ret = false;
        switch (GetAndroidPhoneType())
        {
            case HuaWei:
                ret = HuaWeiOsUtil.hasNotchInScreen(curContext);
                break;
            case XiaoMi:
                ret = XiaomiOsUtill.hasNotchInScreen(curContext);
                break;
            case OPPO:
                ret = OppoOsUtil.hasNotchInScreen(curContext);
                break;
            case VIVO:
                ret = VivoOsUtil.hasNotchInScreen(curContext);
                break;
            case NONE:
            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * For an unrecognised maker the new two-element array is returned as {0, 0}. For a matched
     * maker the helper's array replaces it, so its length and contents depend on that helper.
     */
    public static int[] getNotchSize(Context curContext) {
        Log.i(LogTag, "curContext:" + curContext);
        int[] ret = new int[2];
        switch (GetAndroidPhoneType())
        {
            case HuaWei:
                ret = HuaWeiOsUtil.getNotchSize(curContext);
                break;
            case XiaoMi:
                ret = XiaomiOsUtill.getNotchSize(curContext);
                break;
            case OPPO:
                ret = OppoOsUtil.getNotchSize(curContext);
                break;
            case VIVO:
                ret = VivoOsUtil.getNotchSize(curContext);
                break;
            case NONE:
            default:
                break;
        }

        return ret;
    }

    /**
     * Matching is a substring test run in a fixed order, so the first listed name found wins. A
     * value such as "Acme" matches none and gives NONE.
     */
    private static AndroidPhoneType GetAndroidPhoneType()
    {
        String manufacturer = GetManufature();
        AndroidPhoneType type = AndroidPhoneType.NONE;

        // Uppercasing lets the all-caps literals below match a manufacturer string reported in any
        // case.
        manufacturer = manufacturer.toUpperCase();

        if(manufacturer.contains("HUAWEI"))
        {
            type = AndroidPhoneType.HuaWei;
        }
        else if(manufacturer.contains("XIAOMI"))
        {
            type = AndroidPhoneType.XiaoMi;
        }
        else if(manufacturer.contains("OPPO"))
        {
            type = AndroidPhoneType.OPPO;
        }
        else if(manufacturer.contains("VIVO"))
        {
            type = AndroidPhoneType.VIVO;
        }

        Log.i(LogTag, "type:" + type);
        return type;
    }

    private static String GetModel()
    {
        return Build.MODEL;
    }

    private static String GetManufature()
    {
        return Build.MANUFACTURER;
    }

    public enum AndroidPhoneType{
        NONE,
        HuaWei,
        XiaoMi,
        OPPO,
        VIVO
    }
}
