/*
 * Rebuilds a scheduled notification from the extras of the firing intent.
 */
package com.dalrolio.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Posts a notification that NotificationHelper scheduled, when its alarm fires.
 */
public class DelayShowNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Extras missing from the intent arrive as 0 for id and as null for the rest. The image
        // extra is cast to Bitmap.
        NotificationHelper.ShowNotification(intent.getIntExtra("id", 0), context, intent.getStringExtra("title"),
                intent.getStringExtra("content"), intent.getStringExtra("ticker"), (Bitmap) intent.getParcelableExtra("image"));
    }
}
