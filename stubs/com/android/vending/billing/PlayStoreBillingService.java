/*
 * Catalogue, owned purchases and signatures live only in this object's memory, so ownership ends
 * with it, unlike the Play Store, which keeps purchases per account on its servers; a purchase
 * becomes owned only through purchaseScreenResult.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service (the Play Store is a host program, not rebuilt here).
 * Its catalogue is filled by whoever sets the store up. The purchase screen answers unpaid: the user
 * cancels. A paid purchase stays owned until it is consumed, and its data is signed with a key of
 * this store's own.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub
{
    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>();
    private final Map<String, String> mSignatures = new LinkedHashMap<>();
    private final KeyPair mKeys;
    private JSONObject mOnScreen;
    private int mOrderCount = 0;

    public PlayStoreBillingService(Context context) throws GeneralSecurityException
    {
        mContext = context;
        // A fresh key pair is made for each instance, so no purchase signature here verifies
        // against the app's licensing public key, whereas the Play Store signs with that app's own
        // key.
        mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public synchronized void addProduct(String sku, String type, String price, long priceAmountMicros, String currency) throws JSONException
    {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currency));
    }

    /**
     * Whether the user pays on the purchase screen; never, in this store.
     */
    protected boolean paid()
    {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            JSONObject product = mCatalogue.get(sku);
            if (product != null && type.equals(product.optString("type")))
            {
                details.add(product.toString());
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        JSONObject product = mCatalogue.get(sku);
        if (product == null || !type.equals(product.optString("type")))
        {
            return response(4);
        }
        if (mOwned.containsKey(sku))
        {
            return response(7);
        }
        try
        {
            mOnScreen = new JSONObject().put("packageName", packageName).put("productId", sku).put("type", type)
                    .put("developerPayload", developerPayload);
        }
        catch (JSONException e)
        {
            return response(6);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle result = response(0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * What the purchase screen opened by the last buy intent returns to the activity that started it.
     */
    public synchronized Instrumentation.ActivityResult purchaseScreenResult() throws JSONException, GeneralSecurityException
    {
        JSONObject purchase = mOnScreen;
        mOnScreen = null;
        if (purchase == null || !paid())
        {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        purchase.put("orderId", "GPA." + (++mOrderCount)).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString());
        String data = purchase.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String sku = purchase.getString("productId");
        mOwned.put(sku, purchase);
        mSignatures.put(sku, signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet())
        {
            if (type.equals(owned.getValue().optString("type")))
            {
                skus.add(owned.getKey());
                data.add(owned.getValue().toString());
                signatures.add(mSignatures.get(owned.getKey()));
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet())
        {
            if (purchaseToken.equals(owned.getValue().optString("purchaseToken")) && "inapp".equals(owned.getValue().optString("type")))
            {
                mOwned.remove(owned.getKey());
                mSignatures.remove(owned.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code)
    {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
