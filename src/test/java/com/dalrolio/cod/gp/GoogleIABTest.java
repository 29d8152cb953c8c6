/*
 * Drives GoogleIAB's static billing calls end to end against a PlayStoreBillingService that
 * Robolectric hands over when GoogleIAB binds the Play Store billing intent. What GoogleIAB sends
 * to Unity is read back through Host.unityMessages, and log lines under the GoogleIAB tag mark
 * when background flows such as consumption or inventory queries have ended. A purchase finishes
 * the way Android would finish it: the request code of the last intent-sender start and the
 * store's purchase-screen result are passed to the activity's onActivityResult. Tests that need
 * the store call installStore before any GoogleIAB call that binds.
 */
package com.dalrolio.cod.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleIABTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayStoreBillingService store;

    /** The store as a test sets it: the user pays on the purchase screen. */
    private static class PaidStore extends PlayStoreBillingService {
        PaidStore(android.content.Context context) throws Exception {
            super(context);
        }

        @Override
        protected boolean paid() {
            return true;
        }
    }

    @Before
    public void launch() throws Exception {
        // GoogleIAB keeps its state in statics; a new process starts without an inventory or a dialog.
        ReflectionHelpers.setStaticField(GoogleIAB.class, "mQuerySkusDone", false);
        ReflectionHelpers.setStaticField(GoogleIAB.class, "mAutoLoginWaitingDlg", null);
        controller = Host.launch(new Intent());
        activity = controller.get();
    }

    @After
    public void destroy() {
        // Takes each test's activity through pause, stop and destroy, so its teardown runs before
        // the next test launches a new one.
        controller.pause().stop().destroy();
    }

    /**
     * Registers a one-time product gem1 priced in USD and a subscription vip priced in EUR, with
     * amounts in micros (990000 micros = 0.99). It then makes the billing bind intent resolve to a
     * service in com.android.vending and answers that bind with this store, so GoogleIAB's binding
     * reaches it.
     */
    private void installStore(PlayStoreBillingService playStore) throws Exception {
        store = playStore;
        store.addProduct("gem1", "inapp", "$0.99", 990000, "USD");
        store.addProduct("vip", "subs", "€4.99", 4990000, "EUR");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    private void startPayService() throws Exception {
        // The product list names gem2, which the store does not know, so queries return no details
        // for it. The wait on OnQueryProductsDone marks the end of setup, including the first
        // query.
        GoogleIAB.StartPayService(true, "gem1,gem2", "vip", true);
        Host.waitUntil(() -> Host.unityMessages().contains("PlatformFacade.OnQueryProductsDone()"));
    }

    /** The purchase screen returns its result to the activity, with the request code it was started with. */
    private void purchaseScreenReturns() throws Exception {
        // The last intent-sender start is the purchase screen GoogleIAB opened; its request code
        // must come back unchanged for GoogleIAB to match the result.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Instrumentation.ActivityResult result = store.purchaseScreenResult();
        activity.onActivityResult(requestCode, result.getResultCode(), result.getResultData());
    }

    private int owned(String type) throws Exception {
        // Counts the owned items of one type from the store's purchase list, using billing API
        // version 3 and no continuation token, so only the first page is read.
        return store.getPurchases(3, activity.getPackageName(), type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
    }

    @Test
    public void startPayServiceConsumesLeftoverItems() throws Exception {
        installStore(new PaidStore(activity));
        // Buying directly on the store before GoogleIAB starts leaves one owned, unconsumed inapp
        // item for start-up to find.
        store.getBuyIntent(3, activity.getPackageName(), "gem1", "inapp", "old-order");
        store.purchaseScreenResult();
        assertEquals(1, owned("inapp"));

        startPayService();
        // Consumption runs in the background, so the test polls until nothing is owned; checked
        // exceptions are wrapped in AssertionError because a BooleanSupplier cannot throw them.
        Host.waitUntil(() -> {
            try {
                return owned("inapp") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void payBeforeSetupIsParkedThenCancelledByUser() throws Exception {
        installStore(new PlayStoreBillingService(activity));
        // Pay comes straight after StartPayService, before binding and the query finish; the
        // progress dialog shows while the request waits, and the purchase screen appears only once
        // setup is done.
        GoogleIAB.StartPayService(false, "gem1", "vip", false);
        GoogleIAB.Pay("gem1", "order-1");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Host.waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        purchaseScreenReturns();
        // The base store's result counts as a cancellation: the dialog closes, a "Pay Canceled"
        // toast appears and Unity receives OnPayCancel.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Pay Canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.unityMessages().contains("PlatformFacade.OnPayCancel()"));
    }

    @Test
    public void paidItemIsReportedThenConsumedAndSubscriptionKept() throws Exception {
        installStore(new PaidStore(activity));
        startPayService();

        GoogleIAB.Pay("gem1", "order-2");
        purchaseScreenReturns();
        // The success message wraps a JSON object; cutting off the method prefix and the closing
        // parenthesis leaves it. Both orderId and the developerPayload inside content must equal
        // the order id given to Pay, and the signature must not be empty.
        String success = Host.unityMessages().stream().filter(m -> m.startsWith("PlatformFacade.OnPaySuccess(")).findFirst().get();
        JSONObject product = new JSONObject(success.substring("PlatformFacade.OnPaySuccess(".length(), success.length() - 1));
        assertEquals("order-2", product.getString("orderId"));
        assertEquals("order-2", new JSONObject(product.getString("content")).getString("developerPayload"));
        assertFalse(product.getString("sign").isEmpty());
        // The bought inapp item is consumed after success is reported; the log line marks the end
        // of that flow before the owned count is checked.
        Host.waitUntil(() -> ShadowLog.getLogsForTag("GoogleIAB").stream().anyMatch(l -> l.msg.equals("End consumption flow.")));
        assertEquals(0, owned("inapp"));

        // The subscription produces a second OnPaySuccess but stays owned after the looper idles,
        // since it is not consumed.
        GoogleIAB.PaySubscription("vip", "order-3");
        purchaseScreenReturns();
        assertEquals(2, Host.unityMessages().stream().filter(m -> m.startsWith("PlatformFacade.OnPaySuccess(")).count());
        ShadowLooper.idleMainLooper();
        assertEquals(1, owned("subs"));

        // Counting the log lines first and skipping them means only a line written after the
        // broadcast ends the wait, so PURCHASES_UPDATED must start a new inventory query.
        int queries = ShadowLog.getLogsForTag("GoogleIAB").size();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.waitUntil(() -> ShadowLog.getLogsForTag("GoogleIAB").stream().skip(queries)
                .anyMatch(l -> l.msg.equals("Query inventory was successful.")));
    }

    @Test
    public void pricesComeFromQueriedCatalogue() throws Exception {
        installStore(new PlayStoreBillingService(activity));
        startPayService();
        // Clearing the log removes the earlier OnQueryProductsDone, so the wait below passes only
        // on the message from QueryProductsPrice.
        ShadowLog.reset();

        GoogleIAB.QueryProductsPrice();
        Host.waitUntil(() -> Host.unityMessages().contains("PlatformFacade.OnQueryProductsDone()"));
        // Known products answer with the store's price text, micros and currency; gem2, unknown to
        // the store, answers with an empty string and -1.
        assertEquals("$0.99", GoogleIAB.GetProductPrice("gem1"));
        assertEquals(4990000, GoogleIAB.GetPriceAmountMicros("vip"));
        assertEquals("EUR", GoogleIAB.GetProductPriceCurrencyCode("vip"));
        assertEquals("", GoogleIAB.GetProductPrice("gem2"));
        assertEquals(-1, GoogleIAB.GetPriceAmountMicros("gem2"));
        assertEquals("", GoogleIAB.GetProductPriceCurrencyCode("gem2"));
    }

    @Test
    public void payWithoutPlayStoreFailsAndStopDropsHelper() throws Exception {
        // No store is installed yet, so the bind intent resolves to nothing; Pay must end in
        // OnPayFailed and close its dialog.
        GoogleIAB.Pay("gem1", "order-4");
        Host.waitUntil(() -> Host.unityMessages().stream().anyMatch(m -> m.startsWith("PlatformFacade.OnPayFailed(")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        installStore(new PlayStoreBillingService(activity));
        ShadowApplication app = shadowOf(activity.getApplication());
        // One bound connection after start and none after StopPayService show the helper's binding
        // is released on stop.
        startPayService();
        assertEquals(1, app.getBoundServiceConnections().size());
        GoogleIAB.StopPayService();
        assertTrue(app.getBoundServiceConnections().isEmpty());

        // Destroying the activity also releases a binding made by a new start. A fresh controller
        // is launched afterwards so the teardown destroys a live activity.
        GoogleIAB.StartPayService(true, "gem1", "vip", false);
        assertEquals(1, app.getBoundServiceConnections().size());
        controller.pause().stop().destroy();
        Host.waitUntil(() -> app.getBoundServiceConnections().isEmpty());
        controller = Host.launch(new Intent());
    }
}
