package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Bugly's crash reporter, whose real client sends every report to Tencent's servers:
 * here each report is logged.
 */
public class CrashReport
{
    public static void initCrashReport(Context context, String appId, boolean isDebug)
    {
        Log.i("CrashReport", "initCrashReport " + appId + " debug " + isDebug);
    }

    public static void postCatchedException(Throwable thr)
    {
        Log.e("CrashReport", "postCatchedException", thr);
    }
}
