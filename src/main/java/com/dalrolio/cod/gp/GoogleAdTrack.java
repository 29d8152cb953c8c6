/*
 * Keeps the advertising ID state that MainActivity fills in, and reports AdWords conversions
 * through the context stored by Init. Init must run before Track, because Track dereferences
 * mContext.
 */
package com.dalrolio.cod.gp;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class GoogleAdTrack
{
    public static String adid;
    /**
     * Set to -1 at load, 0 by MainActivity while its GAID task runs, 1 when that task returned an
     * ID, and 2 when MainActivity fell back to ANDROID_ID.
     */
    public static int adidGetStatus = -1;

    private static Context mContext;

    public static void Init(Context context) {
        mContext = context;
    }

    public static void Track(String conversionId, String label, String value, boolean isRepeatable){
        AdWordsConversionReporter.reportWithConversionId(
                mContext.getApplicationContext(),
                conversionId,
                label,
                value,
                isRepeatable);
    }
}
