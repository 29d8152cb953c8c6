/*
 * Parses one purchase's JSON once, in the constructor, and keeps it unchanged with the signature
 * and item type the caller supplies. IabHelper builds these from purchase results and owned-item
 * lists, and it consumes them by token.
 */
package com.dalrolio.android.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item ("inapp") or subscription ("subs"), parsed from the billing service's purchase data.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required. getString throws JSONException when it is absent, and IabHelper
        // turns that into a bad-response result.
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // optString yields an empty string when the key is absent, and IabHelper's consume treats
        // an empty token as missing.
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
