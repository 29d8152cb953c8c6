package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in's client: signing out succeeds where Play services are present and
 * fails where they are not.
 */
public class GoogleSignInClient
{
    private final Context mContext;

    GoogleSignInClient(Context context)
    {
        mContext = context;
    }

    public Task<Void> signOut()
    {
        boolean present = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
        return new Task<Void>(present ? null : new IllegalStateException("Google Play services not available"));
    }
}
