package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player view (the Unity engine is not rebuilt here). UnitySendMessage logs each
 * message that would reach a game object's method, so a run shows what Unity was sent.
 */
public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Context context)
    {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }

    public void quit()
    {
        Log.i("UnityPlayer", "quit");
    }
}
