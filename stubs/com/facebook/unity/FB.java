package com.facebook.unity;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Facebook's Unity bridge (not served): it logs the launch intent handed to it.
 */
public class FB
{
    public static void SetIntent(Intent intent)
    {
        Log.i("FB", "SetIntent " + intent);
    }
}
