package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for Firebase's Unity bridge (not served): a forwarded push message is handed to Unity.
 */
public class MessageForwardingService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
        {
            UnityPlayer.UnitySendMessage("FirebaseMessaging", "OnMessageReceived", String.valueOf(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
