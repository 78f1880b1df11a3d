package shu.gear.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import lib.gear.common.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Play In-app Billing helper (IabHelper, from Google's Play Billing
 * sample code) over the Play billing service, which does not exist here. It answers unpaid:
 * setup succeeds, subscriptions are supported, the inventory holds no purchase and no price,
 * and every purchase flow ends as cancelled by the user (response -1005).
 * <p>
 * Like the real service it answers asynchronously: every answer is posted to the main looper
 * (under Robolectric's paused looper it runs when the main looper idles). Only a test puts a
 * purchase into the inventory, through {@link #setTestPurchases}.
 */
public class IabHelper {
    /** Response of a purchase flow the user cancelled. */
    public static final int USER_CANCELLED = -1005;

    private static volatile List<Purchase> testPurchases = Collections.emptyList();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private volatile boolean setupDone;
    private volatile boolean disposed;
    /** The asynchronous operation in progress, or null. */
    private String asyncOperation;
    private int purchaseRequestCode;
    /** The listener of the pending purchase flow, or null when none is pending. */
    private PurchaseCallback purchaseCallback;

    /**
     * @param base64PublicKey the app's licence key the real helper checks signatures with; the
     *                        stand-in's purchases carry no signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Test hook, called by no production code: the purchases the inventory holds from now on
     * (none by default, none again when called without arguments).
     */
    public static void setTestPurchases(Purchase... purchases) {
        testPurchases = Arrays.asList(purchases);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(SetupListener listener) {
        log("Starting setup.");
        answer(() -> {
            setupDone = true;
            listener.onSetupFinished(new IabResult(0, "Setup successful."));
        });
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseCallback listener, String developerPayload)
            throws IabAsyncInProgressException {
        launchSubscriptionPurchaseFlow(activity, sku, "inapp", null, requestCode, listener, developerPayload);
    }

    /**
     * Starts a purchase flow. There is no store screen to pay in: the user backs out at once, so
     * the flow ends, posted, with {@link #USER_CANCELLED}, or earlier through
     * {@link #handleActivityResult} with the flow's request code.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, String itemType,
                                               List<String> oldSkus, int requestCode,
                                               PurchaseCallback listener, String developerPayload)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        log("Purchase flow for " + sku + " (" + itemType + "), request code " + requestCode);
        purchaseRequestCode = requestCode;
        purchaseCallback = listener;
        mainHandler.post(this::endPurchaseFlow);
    }

    /**
     * @return true when requestCode is the one of the pending purchase flow, which ends here
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseCallback == null || requestCode != purchaseRequestCode)
            return false;
        endPurchaseFlow();
        return true;
    }

    public void queryInventoryAsync(InventoryListener listener) throws IabAsyncInProgressException {
        startAsync("queryInventory");
        answer(() -> listener.onInventoryQueried(new IabResult(0, "Inventory refresh successful."),
                new Inventory(testPurchases)));
    }

    /**
     * Queries the owned purchases and the details of the given products; the stand-in's store
     * lists no product, so the inventory has no SkuDetails.
     */
    public void querySkuDetailsAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus, SkuDetailsListener listener)
            throws IabAsyncInProgressException {
        startAsync("querySkuDetails");
        answer(() -> listener.onSkuDetailsQueried(new IabResult(0, "Inventory refresh successful."),
                new Inventory(testPurchases)));
    }

    /**
     * Disposes the helper. Nothing runs in the stand-in's service, so it disposes at once;
     * answers not yet delivered are dropped.
     */
    public void disposeWhenFinished() {
        log("Disposing.");
        disposed = true;
        setupDone = false;
        purchaseCallback = null;
        asyncOperation = null;
    }

    private void endPurchaseFlow() {
        PurchaseCallback callback = purchaseCallback;
        if (callback == null)
            return;
        purchaseCallback = null;
        asyncOperation = null;
        log("Purchase flow cancelled by the user.");
        callback.onPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        log("Starting async operation: " + operation);
    }

    /**
     * Posts an answer of the service to the main looper; it ends the operation in progress and
     * is dropped once the helper is disposed.
     */
    private void answer(Runnable answer) {
        mainHandler.post(() -> {
            if (disposed)
                return;
            asyncOperation = null;
            answer.run();
        });
    }

    private void log(String message) {
        if (debugLogging)
            Logger.debug("IabHelper: " + message);
    }

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryQueried(IabResult result, Inventory inventory);
    }

    public interface SkuDetailsListener {
        void onSkuDetailsQueried(IabResult result, Inventory inventory);
    }

    public interface PurchaseCallback {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Thrown when an asynchronous operation starts while another is still in progress.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
