package com.dalrolio.cod.gp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Looks up the advertising ID off the UI thread and hands it, or null when the lookup fails, to the
 * listener on the UI thread.
 */
public class GAID extends AsyncTask<Void, Void, String> {
    public interface OnCompleteListener {
        void onComplete(String result);
    }

    private final Context mContext;
    private final OnCompleteListener mListener;

    public GAID(Context context, OnCompleteListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
        } catch (Exception e) {
            Log.w("GAID", "advertising ID lookup failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mListener.onComplete(result);
    }
}
