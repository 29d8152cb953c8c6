/*
 * Checks whether Google Play services is usable on the Unity activity and reports the outcome to
 * the Unity object "PlatformFacade" through UnitySendMessage. A problem the user can resolve first
 * shows the Play services error dialog, and failure is reported only when that dialog is
 * dismissed. A problem that cannot be resolved reports failure at once.
 */
package com.dalrolio.android.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

public class GoogleServiceUtils
{
    /**
     * Request code handed to getErrorDialog for the resolution activity it may launch.
     */
    public static final int GPS_REQUEST = 34850228;
    public static void PlayServiceCheck()
    {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if(status != ConnectionResult.SUCCESS)
        {
            if(api.isUserResolvableError(status))
            {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(UnityPlayer.currentActivity, status, GPS_REQUEST);
                // Failure is sent on every dismissal, whatever the user did in the dialog. The
                // success message therefore comes only from a later check.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage("PlatformFacade", "OnGoogleServiceCheckFailed", "");
                    }
                });
                dialog.show();
            }
            else
            {
                Log.e("Unity","Fatal Error");
                UnityPlayer.UnitySendMessage("PlatformFacade", "OnGoogleServiceCheckFailed", "");
            }
        }
        else
        {
            Log.e("Unity","Success");
            UnityPlayer.UnitySendMessage("PlatformFacade", "OnGoogleServiceCheckSuccess", "");
        }
    }
}
