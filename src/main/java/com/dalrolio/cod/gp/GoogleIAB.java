/*
 * Wraps IabHelper in static methods that Unity calls, and reports results back to Unity's
 * PlatformFacade object through UnitySendMessage. Init stores the Activity, and StartPayService
 * parses the SKU lists and calls CheckHelper, which builds a helper and starts asynchronous setup.
 * When setup succeeds, the setup callback registers a purchases-updated receiver and queries
 * inventory. mGotInventoryListener then stores prices, consumes leftover in-app purchases, marks
 * setup done and replays any queued Order. Pay and PaySubscription queue an Order while setup is
 * pending and otherwise launch a flow whose result comes back through onActivityResult to
 * mPurchaseFinishedListener. Every callback shares the static state, and a null mHelper means the
 * helper was disposed, so late callbacks return early.
 */
package com.dalrolio.cod.gp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.dalrolio.android.iab.util.IabBroadcastReceiver;
import com.dalrolio.android.iab.util.IabHelper;
import com.dalrolio.android.iab.util.IabResult;
import com.dalrolio.android.iab.util.Inventory;
import com.dalrolio.android.iab.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAB {
    private static final String TAG = "GoogleIAB";

    /**
     * Must be an Activity, because Pay, PaySubscription, StartPayService and StopPayService cast
     * it to run work on the UI thread.
     */
    private static Context mContext = null;
    /**
     * Holds at most one queued request. While it is non-null, further Pay or PaySubscription calls
     * overwrite its fields instead of launching, so only the latest request is replayed.
     */
    private static Order mPendingOrder = null;
    private static ProgressDialog mAutoLoginWaitingDlg = null;
    /**
     * Becomes true only after a startup inventory query finds no owned items, or after every
     * leftover purchase is consumed. Any startup failure, stop or failed consumption resets it.
     */
    private static boolean mSetupDone = false;
    private static boolean mDebug = false;
    /**
     * Filled from the comma-separated strings given to StartPayService. These lists stay null when
     * the strings were null, and both lists are passed to every inventory query.
     */
    private static List<String> mItemSkus = null;
    private static List<String> mSubsSkus = null;

    private static boolean mQuerySkusDetails = false;
    /**
     * Set by the first successful inventory query, so later routine queries stop requesting SKU
     * details unless a refresh is forced.
     */
    private static boolean mQuerySkusDone = false;
    /**
     * Inventory from the last query that was allowed to replace it. The price getters read it and
     * return sentinels while it is null.
     */
    private static Inventory mInventory = null;


    /**
     * Null means no helper or a disposed one. Each listener checks for null first so that results
     * from a dropped helper are ignored.
     */
    private static IabHelper mHelper;
    private static IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Request code passed to both purchase flows. MainActivity hands every non-Play-services
     * result to onActivityResult below.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Set by QueryProductsPrice and cleared once a successful query stores its inventory. It
     * forces both a details query and the replacement of mInventory.
     */
    private static boolean mForceRefreshInventory = false;

    /**
     * Returns mSetupDone when a helper with a bound service already exists. Otherwise it disposes
     * the stale helper, starts setup on a new one and returns false, so callers treat false as
     * "not ready, queue the request". needNotifyUnity decides whether a setup failure sends
     * OnPayFailed.
     */
    private static boolean CheckHelper(final boolean needNotifyUnity) {
        IabHelper.OnIabSetupFinishedListener setupCallback = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On setup failure the queued order and its waiting dialog are dropped and the
                // helper is discarded, so the next CheckHelper call starts over.
                if (!result.isSuccess()) {
                    CleanPendingOrder();
                    mHelper.disposeWhenFinished();
                    mHelper = null;
                    Complain("Problem setting up in-app billing: " + result, needNotifyUnity);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                    // Purchases-updated broadcasts trigger a fresh inventory query with the same
                    // details rule as the initial query. After setup is done, the result only
                    // replaces mInventory when a refresh is forced.
                    public void receivedBroadcast() {
                        Log.d(TAG, "Received broadcast notification. Querying inventory.");
                        try {
                            // Details are requested when a refresh is forced, or when they were
                            // asked for and not yet fetched. For example, mQuerySkusDetails true
                            // and mQuerySkusDone false gives true, and after the first success
                            // this gives false unless mForceRefreshInventory is set.
                            mHelper.queryInventoryAsync(mForceRefreshInventory
                                    || (mQuerySkusDetails && !mQuerySkusDone), mItemSkus, mSubsSkus, mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Complain("Error querying inventory. Another async operation in progress.", false);
                        }
                    }
                });
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);

                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // This first query drives the startup work in mGotInventoryListener: storing
                    // prices, consuming leftovers and replaying the queued order.
                    mHelper.queryInventoryAsync(mForceRefreshInventory
                            || (mQuerySkusDetails && !mQuerySkusDone), mItemSkus, mSubsSkus, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Complain("Error querying inventory. Another async operation in progress.", false);
                }
            }
        };

        // A helper whose service is still bound is reused, and its setup state is returned as is.
        if (mHelper != null) {
            if (mHelper.getService() != null)
                return mSetupDone;
            // A helper without a service is disposed and replaced rather than reused.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }

        String payload = null;
        mHelper = new IabHelper(mContext, payload);

        // Debug logging follows the flag last given to StartPayService.
        mHelper.enableDebugLogging(mDebug);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(setupCallback);

        // A freshly started setup is never ready yet. The caller queues its request, and
        // mGotInventoryListener or mConsumeMultipleFinishedListener replays it later.
        return false;
    }

    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Handles the single consumption started after a successful in-app purchase.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                // A failed consumption resets setup and drops the helper. The next CheckHelper
                // then rebuilds it, and the startup query retries consuming whatever is still
                // owned.
                mSetupDone = false;

                mHelper.disposeWhenFinished();
                mHelper = null;
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Must run before any other method, because the others dereference or cast mContext.
     * MainActivity passes itself.
     */
    public static void Init(Context context) {
        mContext = context;
    }

    /**
     * Dismisses the dialog only when an order was pending, since Pay and PaySubscription show the
     * dialog when they queue one.
     */
    static void CleanPendingOrder() {
        if (mPendingOrder != null) {
            mPendingOrder = null;
            StopWaiting();
        }
    }

    /**
     * Returns false when there is no helper, so MainActivity passes the result on to its
     * superclass.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the UI thread in one of three ways: overwrite an already queued order, queue a new
     * one while setup is pending, or launch the purchase flow. The success handler reports the
     * purchase's developer payload under the key orderId.
     */
    public static void Pay(final String productId, final String orderId) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mPendingOrder != null) {
                    mPendingOrder.productId = productId;
                    mPendingOrder.orderId = orderId;
                    mPendingOrder.isSubscription = false;
                    return;
                }

                // true makes a setup failure notify Unity with OnPayFailed, because a purchase is
                // waiting on it.
                if (!CheckHelper(true)) {
                    StartWaiting();
                    mPendingOrder = new Order();
                    mPendingOrder.productId = productId;
                    mPendingOrder.orderId = orderId;
                    mPendingOrder.isSubscription = false;
                    return;
                }

                StartWaiting();
                try {
                    mHelper.launchPurchaseFlow((Activity) mContext, productId, RC_REQUEST,
                            mPurchaseFinishedListener, orderId);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    mPendingOrder = null;
                    Complain("Error launching purchase flow. Another async operation in progress.", true);
                    StopWaiting();
                }
            }
        });
    }

    /**
     * Same three cases as Pay, with isSubscription set. Here the dialog is shown before
     * CheckHelper, so it also shows while the order is queued.
     */
    public static void PaySubscription(final String productId, final String orderId) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mPendingOrder != null) {
                    mPendingOrder.productId = productId;
                    mPendingOrder.orderId = orderId;
                    mPendingOrder.isSubscription = true;
                    return;
                }

                StartWaiting();

                if (!CheckHelper(true)) {
                    mPendingOrder = new Order();
                    mPendingOrder.productId = productId;
                    mPendingOrder.orderId = orderId;
                    mPendingOrder.isSubscription = true;
                    return;
                }

                try {
                    mHelper.launchSubscriptionPurchaseFlow((Activity) mContext, productId, RC_REQUEST,
                            mPurchaseFinishedListener, orderId);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    mPendingOrder = null;
                    Complain("Error launching purchase flow. Another async operation in progress.", true);
                    StopWaiting();
                }
            }
        });
    }

    /**
     * Always logs the message. Only when needNotifyUnity is set does it send OnPayFailed with the
     * message to Unity.
     */
    private static void Complain(final String message, boolean needNotifyUnity) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        if (needNotifyUnity) {
            UnityPlayer.UnitySendMessage("PlatformFacade", "OnPayFailed", message);
        }
    }

    /**
     * Creates the dialog once and reuses it. Dismissing before showing means repeated calls leave
     * a single visible dialog.
     */
    public static void StartWaiting() {
        mAutoLoginWaitingDlg = mAutoLoginWaitingDlg != null ? mAutoLoginWaitingDlg : new ProgressDialog(mContext);
        StopWaiting();
        mAutoLoginWaitingDlg.setTitle("waiting...");
        mAutoLoginWaitingDlg.show();
    }

    public static void StopWaiting() {
        if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
            mAutoLoginWaitingDlg.dismiss();
        }
    }

    /**
     * Splits each comma-separated list into SKUs. For example, "gems_10,gems_50" gives [gems_10,
     * gems_50]; "" gives a one-element list holding an empty string; "," splits to zero elements
     * and leaves the previous list in place, as does null.
     */
    public static void StartPayService(boolean querySkusDetails, String itemSkuIds, String subsSkuIds, boolean debug) {
        mDebug = debug;
        mQuerySkusDetails = querySkusDetails;
        if (itemSkuIds != null) {
            String[] itemArray = itemSkuIds.split(",");
            if (itemArray != null && itemArray.length != 0) {
                mItemSkus = new ArrayList<String>(itemArray.length);
                for (String item : itemArray) {
                    mItemSkus.add(item);
                    if (mDebug) {
                        Log.d(TAG, "Init item sku: " + item);
                    }
                }
            }
        }
        if (subsSkuIds != null) {
            String[] itemArray = subsSkuIds.split(",");
            if (itemArray != null && itemArray.length != 0) {
                mSubsSkus = new ArrayList<String>(itemArray.length);
                for (String item : itemArray) {
                    mSubsSkus.add(item);
                    if (mDebug) {
                        Log.d(TAG, "Init subs sku: " + item);
                    }
                }
            }
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                // Passes false, so a setup failure here is only logged.
                CheckHelper(false);
            }
        });
    }

    public static void StopPayService() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                StopPayServiceInUIThread();
            }
        });
    }

    /**
     * Resets setup, drops the queued order and disposes the helper. mInventory and mQuerySkusDone
     * survive, so prices stay readable. MainActivity calls this directly from onDestroy, which
     * already runs on the UI thread.
     */
    public static void StopPayServiceInUIThread() {
        mSetupDone = false;
        CleanPendingOrder();
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Returns an empty string when no inventory is loaded or it has no details for the SKU.
     */
    public static String GetProductPrice(String sku) {
        if (mInventory != null && mInventory.hasDetails(sku)) {
            return mInventory.getSkuDetails(sku).getPrice();
        }
        return "";
    }

    /**
     * Returns -1 when there are no details. Otherwise it returns the price in micros, where 0.99
     * is 990000.
     */
    public static long GetPriceAmountMicros(String sku) {
        if (mInventory != null && mInventory.hasDetails(sku)) {
            return mInventory.getSkuDetails(sku).getPriceAmountMicros();
        }
        return -1;
    }

    public static String GetProductPriceCurrencyCode(String sku) {
        if (mInventory != null && mInventory.hasDetails(sku)) {
            return mInventory.getSkuDetails(sku).getPriceCurrencyCode();
        }
        return "";
    }

    /**
     * Sets the force flag first. If the helper is not ready, the setup query started by
     * CheckHelper picks up the flag; if it is ready, the query with details starts now.
     */
    public static void QueryProductsPrice() {
        mForceRefreshInventory = true;
        if (CheckHelper(false)) {
            try {
                mHelper.queryInventoryAsync(true, mItemSkus, mSubsSkus, mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Complain("Error querying inventory. Another async operation in progress.", false);
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after every inventory query. It stores prices when allowed, and on the first
        // successful query it consumes leftover in-app purchases before setup is considered done
        // and the queued order is replayed.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // During startup, Unity is told of the failure only when a purchase was waiting. A
                // failure after setup is only logged, and the helper is kept.
                boolean needNofityUnity = false;
                if (!mSetupDone) {
                    needNofityUnity = mPendingOrder != null;
                    CleanPendingOrder();

                    mHelper.disposeWhenFinished();
                    mHelper = null;
                }
                Complain("Failed to query inventory: " + result, needNofityUnity);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Stores the inventory on the first success or a forced refresh and tells Unity with
            // OnQueryProductsDone. Routine broadcast queries after that leave mInventory
            // unchanged.
            if (!mQuerySkusDone || mForceRefreshInventory) {
                mQuerySkusDone = true;
                mForceRefreshInventory = false;
                mInventory = inventory;
                Log.d(TAG, "Set inventory Done.");
                UnityPlayer.UnitySendMessage("PlatformFacade", "OnQueryProductsDone", "");
            }

            if (!mSetupDone) {
                // Startup path: owned in-app purchases are consumed before any new purchase is
                // launched.
                List<String> allOwnedSkus = inventory.getAllOwnedSkus();
                int ownedItemsCount = allOwnedSkus != null ? allOwnedSkus.size() : 0;
                if (ownedItemsCount > 0) {
                    List<Purchase> ownedDiamonds = new ArrayList<Purchase>();
                    for (int i = 0; i < ownedItemsCount; ++i) {
                        Purchase p = inventory.getPurchase(allOwnedSkus.get(i));
                        // Only "inapp" items are consumed, so owned subscriptions are left alone.
                        if (p.getItemType().equals("inapp")) {
                            ownedDiamonds.add(p);
                        }
                    }
                    try {
                        mHelper.consumeAsync(ownedDiamonds, mConsumeMultipleFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Complain("Error consuming diamond. Another async operation in progress.", true);
                        CleanPendingOrder();

                        mHelper.disposeWhenFinished();
                        mHelper = null;
                    }
                    // The queued order is replayed later by mConsumeMultipleFinishedListener, once
                    // consumption succeeds.
                    return;
                } else {
                    mSetupDone = true;
                }
            } else {
                // After setup is done, queries only refresh prices. The queued-order replay below
                // is reached only on the startup success path.
                return;
            }

            if (mPendingOrder != null) {
                Order order = mPendingOrder;
                // The order is cleared before replay, because Pay and PaySubscription would
                // otherwise just overwrite it instead of launching a flow.
                mPendingOrder = null;
                if (order.isSubscription) {
                    PaySubscription(order.productId, order.orderId);
                } else {
                    Pay(order.productId, order.orderId);
                }
            }
        }
    };

    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives every purchase-flow result and closes the waiting dialog first, even when the
        // helper was disposed.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            StopWaiting();
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            if (result.isFailure()) {
                // response 1 (user canceled) or -1005 (helper user cancelled)
                if (result.getResponse() == 1
                        || result.getResponse() == -1005) {
                    // Cancellations send OnPayCancel instead of OnPayFailed.
                    Toast.makeText(mContext, "Pay Canceled", Toast.LENGTH_LONG).show();
                    UnityPlayer.UnitySendMessage("PlatformFacade", "OnPayCancel", "");
                    return;
                }

                Complain("Error purchasing: " + result, true);
                return;
            }

            // The success message carries the raw purchase JSON, the developer payload and the
            // signature. If a put fails, the partly filled object is still sent.
            JSONObject product = new JSONObject();
            try {
                product.put("content", purchase.getOriginalJson());
                product.put("orderId", purchase.getDeveloperPayload());
                product.put("sign", purchase.getSignature());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unity is notified before consumption, so a later consumption failure does not undo
            // the reported success.
            UnityPlayer.UnitySendMessage("PlatformFacade", "OnPaySuccess", product.toString());

            Log.d(TAG, "Purchase successful.");

            // Only in-app items are consumed; subscriptions stay owned.
            if (purchase.getItemType().equals("inapp")) {
                // In-app item is consumable, so consume it.
                Log.d(TAG, "Purchase is diamond. Starting diamond consumption.");
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // false, because Unity already received OnPaySuccess for this purchase.
                    Complain("Error consuming diamond. Another async operation in progress.", false);
                }
            }
        }
    };

    static IabHelper.OnConsumeMultiFinishedListener mConsumeMultipleFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                // Completes startup consumption. One failed result fails the whole batch, and null
                // or empty results count as success.
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    IabResult firstError = null;
                    int n = results != null ? results.size() : 0;
                    for (int i = 0; i < n; ++i) {
                        if (results.get(i).isFailure()) {
                            firstError = results.get(i);
                            break;
                        }
                    }

                    if (firstError == null) {
                        // Setup is done, and the order queued during startup is replayed.
                        mSetupDone = true;
                        if (mPendingOrder != null) {
                            Order order = mPendingOrder;
                            mPendingOrder = null;
                            if (order.isSubscription) {
                                PaySubscription(order.productId, order.orderId);
                            } else {
                                Pay(order.productId, order.orderId);
                            }
                        }
                    } else {
                        // Failure resets setup, drops the queued order and the helper, and tells
                        // Unity with OnPayFailed.
                        mSetupDone = false;

                        CleanPendingOrder();
                        mHelper.disposeWhenFinished();
                        mHelper = null;
                        Complain("Error while consuming: " + firstError, true);
                    }
                }
            };
}
