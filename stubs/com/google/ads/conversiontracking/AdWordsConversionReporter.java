package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google's AdWords conversion reporter (not served): each conversion report is logged
 * with its values.
 */
public class AdWordsConversionReporter
{
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable)
    {
        Log.i("AdWordsConversion", conversionId + " " + label + " " + value + " repeatable " + isRepeatable);
    }
}
