/*
 * Wraps the billing service behind callback methods. startSetup must run first: it binds the
 * service and sets mSetupDone, which every later operation checks. Each operation claims
 * mAsyncOperation through flagStartAsync and releases it through flagEndAsync. Queries and
 * consumption make their service calls on a new thread and hand back through mUiHandler. A
 * purchase stays open until the host activity passes its result to handleActivityResult.
 * disposeWhenFinished unbinds the service, and it waits while an operation holds the flag.
 */
package com.dalrolio.android.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the Play Store's in-app billing service (API version 3). One asynchronous operation runs at
 * a time: queries and consumption run off the UI thread, and every listener is called on the UI
 * thread, never after disposal. Signatures are handed on unverified.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Non-negative codes come from the billing service. The negative IABHELPER_ codes are made
     * here, and getResponseDesc maps both kinds to text.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    private static final String[] RESPONSE_DESC = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item not owned"};
    /**
     * Indexed by -1000 - code, so -1005 lands on index 5. Empty entries mark numbers that have no
     * helper code.
     */
    private static final String[] HELPER_DESC = {"", "Remote exception during initialization",
            "Bad response received", "", "Send intent failed", "User cancelled", "Unknown purchase response",
            "Missing token", "", "Subscriptions not available", "Invalid consumption attempt"};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so whatever is posted through it runs on the UI thread, whichever
     * thread posts it.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;
    /**
     * Once set it is never cleared. checkNotDisposed then rejects new operations, and pending
     * callbacks skip their listeners.
     */
    private boolean mDisposed = false;
    /**
     * Set when disposal is asked for in the middle of an operation. flagEndAsync then completes
     * the disposal.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Names the one running operation, or is null when idle. flagStartAsync refuses to start
     * another while it is set.
     */
    private String mAsyncOperation = null;

    /**
     * handleActivityResult matches incoming results against this code, which is 0 before any
     * purchase starts.
     */
    private int mRequestCode;
    /**
     * Stamped onto the Purchase built from the purchase screen's result.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key goes unused: nothing on the device verifies signatures, which are handed on.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, so the binding made in startSetup and
        // undone in disposeWhenFinished go through one context.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the Play Store's billing service. The listener hears "billing unavailable" where no
     * service answers the intent; otherwise whether in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // After the connection drops, later service calls see null.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after disposal is ignored, so no listener runs and
                // mService stays null.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                int response;
                try {
                    // Subscriptions are probed only when in-app billing answers OK. Otherwise
                    // mSetupDone stays false, and every later operation throws
                    // IllegalStateException from checkSetupDone.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
                                ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        mSetupDone = true;
                    }
                } catch (RemoteException e) {
                    // A remote failure is reported as the helper code -1001 rather than thrown.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("In-app billing response " + response + ", subscriptions " + mSubscriptionsSupported);
                // Only response 0 counts as success. For example, response 3 gives "Error checking
                // for billing v3 support. (response: 3:Billing Unavailable)" through IabResult.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };

        // The intent names the billing action and is pinned to the com.android.vending package, so
        // only that package's service can answer it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is tried only when some service resolves the intent. Setup fails if the lookup
        // is empty or if bindService returns false.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            return;
        }
        // Cleared so that disposeWhenFinished does not unbind a connection that never bound.
        mServiceConn = null;
        // The failure is posted rather than called directly. The listener therefore runs on the UI
        // thread after startSetup returns, as it does in the connected case.
        mUiHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            }
        });
    }

    /**
     * The bound service; null before binding, after the connection is lost and after disposal.
     */
    public IInAppBillingService getService() {
        return mService;
    }

    /**
     * Disposes at once, or, while an operation runs, as soon as it ends.
     */
    public void disposeWhenFinished() {
        // While an operation holds the flag, disposal is only marked. flagEndAsync calls back here
        // once the flag is cleared.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
            return;
        }
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the Play Store's purchase screen for result; extraData becomes the developer payload.
     * The operation ends in handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Setup is checked before the flag is claimed, so an unready or disposed helper throws
        // without leaving an operation open.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        // A subscription purchase fails at once, with no service call, when setup found
        // subscriptions unsupported.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                        itemType, extraData);
                // Bundle.getInt returns 0 for a missing key, so a bundle without RESPONSE_CODE
                // counts as OK.
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // These are stored before the screen starts, because handleActivityResult
                    // reads them when the result arrives.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingItemType = itemType;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                            0, 0, 0);
                    // The operation stays open here, and only handleActivityResult releases the
                    // flag.
                    return;
                }
                failure = new IabResult(response, "Unable to buy item");
            } catch (IntentSender.SendIntentException e) {
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // Every failure path releases the flag before calling the listener, so the listener may
        // start another operation. It runs on the caller's thread.
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Turns the purchase screen's result into an IabResult and a Purchase for the purchase
     * listener; false for other request codes.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves results for other request codes, or results that arrive with no
        // operation open, to the caller.
        if (requestCode != mRequestCode || mAsyncOperation == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        // flagEndAsync may just have run a deferred disposal. In that case, or when there is no
        // listener, the result is consumed without calling anyone.
        if (mDisposed || listener == null) return true;

        // A null data gives -1002, while data without RESPONSE_CODE counts as 0. For example,
        // RESULT_OK with null data reaches the "Problem purchasing item." branch with code -1002.
        int response = data != null ? data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) : IABHELPER_BAD_RESPONSE;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // data can't be null here, because null data already made the response -1002.
                Purchase purchase = new Purchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                // Purchase data that isn't JSON, or that lacks productId, gives -1002 and no
                // purchase.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled screen is reported as -1005, whatever RESPONSE_CODE said.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Owned in-app items and subscriptions and, when asked, the details of the given SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
                                    final List<String> subsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Both checks run on the calling thread, so misuse throws there rather than on the worker
        // thread.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The service calls block, so they run on a fresh thread, and the result returns through
        // endAsyncOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    // The steps run in this order: in-app purchases, in-app details, subscription
                    // purchases, subscription details. The first non-OK code skips the remaining
                    // steps and becomes the result.
                    response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, ITEM_TYPE_INAPP, itemSkus);
                    }
                    // When setup found subscriptions unsupported, they are skipped and the
                    // inventory simply holds none.
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inv, ITEM_TYPE_SUBS, subsSkus);
                        }
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                endAsyncOnUiThread(new Runnable() {
                    public void run() {
                        // On failure the listener gets null rather than the partly filled
                        // inventory.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // A one-element list lets single and multiple consumption share one path, and
        // results.get(0) then pairs with this purchase.
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                // Results line up with purchases by index. Every purchase is tried, even after an
                // earlier one fails.
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                endAsyncOnUiThread(new Runnable() {
                    public void run() {
                        if (singleListener != null) {
                            // singleListener is set only on the single path, whose list has
                            // exactly one element, so get(0) exists.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Subscriptions can't be consumed, so they fail with -1010 and no service call is made.
        if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        // Purchase stores an empty token when purchaseToken is absent, and that case is caught
        // here as -1007.
        if (purchase.getToken().isEmpty()) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successfully consumed sku: "
                    : "Error consuming sku ") + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Owned items arrive in pages. Each response may carry a continuation token, which is sent
     * back to fetch the next page, and a null or empty token ends the loop.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists must be present, and their entries pair by index, each data string with
            // its signature.
            if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // Inventory keys purchases by SKU, so a later purchase of the same SKU replaces an
                // earlier one.
                inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
        // An empty or null SKU list counts as success, and no service call is made.
        if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle querySkus = new Bundle();
        // putStringArrayList takes an ArrayList, so the caller's list is copied into one.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) return IABHELPER_BAD_RESPONSE;
        for (String details : detailsList) {
            inv.addSkuDetails(new SkuDetails(details));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * For example, 7 gives "7:Item Already Owned", and -1007 maps to helper index 7 and gives
     * "-1007:Missing token". -1003 hits an empty entry and -2000 maps to index 1000, out of range,
     * so both end in ":Unknown".
     */
    static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESC.length) return code + ":" + RESPONSE_DESC[code];
        int helper = -1000 - code;
        if (helper > 0 && helper < HELPER_DESC.length && !HELPER_DESC[helper].isEmpty()) return code + ":" + HELPER_DESC[helper];
        return code + ":Unknown";
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    /**
     * Disposal is checked first, so a disposed helper reports that it was disposed rather than
     * that setup is missing.
     */
    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * The flag is set on the caller's thread and cleared on the UI thread by flagEndAsync. Only
     * one operation can hold it at a time.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        // Completes a disposal that disposeWhenFinished put off while this operation ran.
        if (mDisposeAfterAsync) {
            disposeWhenFinished();
        }
    }

    /**
     * Ends the running operation on the UI thread, then calls the listener unless the helper was
     * disposed of meanwhile.
     */
    private void endAsyncOnUiThread(final Runnable callListener) {
        mUiHandler.post(new Runnable() {
            public void run() {
                // The flag is cleared before the listener runs, so the listener can start the next
                // operation. A deferred disposal completed here sets mDisposed, which suppresses
                // the listener.
                flagEndAsync();
                if (!mDisposed) callListener.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
