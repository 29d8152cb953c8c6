package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-ID client: without Play services the lookup
 * throws; with them the device's advertising ID is a random UUID made once and kept.
 */
public class AdvertisingIdClient
{
    private static String sDeviceAdvertisingId;

    public static Info getAdvertisingIdInfo(Context context) throws IOException
    {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
        {
            throw new IOException("Google Play services not available");
        }
        synchronized (AdvertisingIdClient.class)
        {
            if (sDeviceAdvertisingId == null)
            {
                sDeviceAdvertisingId = UUID.randomUUID().toString();
            }
            return new Info(sDeviceAdvertisingId);
        }
    }

    public static class Info
    {
        private final String mId;

        Info(String id)
        {
            mId = id;
        }

        public String getId()
        {
            return mId;
        }
    }
}
