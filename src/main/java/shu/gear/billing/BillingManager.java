/*
 * Manages Google Play in-app billing for one premium unlock, sold as a one-time product or a
 * subscription, through a reference-counted singleton. Construction starts asynchronous helper
 * setup; on success a purchases-updated receiver is registered and the inventory is queried. Each
 * owned item is recorded by grantPremium in SecurePreferences, then SKU details may be fetched to
 * fill price before DataUpdater.onUiReady is called. launchPurchaseFlow and handleActivityResult
 * drive a purchase whose outcome returns through purchaseListener. Static methods read premium and
 * trial state from one shared store, and each getInstance call needs a matching dispose.
 */
package shu.gear.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import lib.gear.common.CamcorderUtils;
import lib.gear.common.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import shu.gear.camera.R;

public class BillingManager implements PurchaseReceiver.PurchaseListener {
    /**
     * Formats a purchase time as day.month.year hour:minute plus a zone offset for the stored
     * orderTime preference and the Crashlytics key.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm Z", Locale.US);
    /**
     * Stays empty until onSkuDetailsQueried copies the store's formatted price; queryPrice only
     * runs while it is empty, so the price is fetched at most once per instance.
     */
    public String price = ""; // "$1.99" ...
    /**
     * Created on first use by putSecureValue or getSecureValue with whatever context that call
     * passes, then shared by the static and instance methods.
     */
    private static SecurePreferences securePrefs = null;

    private static final Object lock = new Object();
    /**
     * Counts getInstance calls not yet balanced by dispose; the instance is torn down only when it
     * drops back to zero.
     */
    private static int refCount = 0;

    /**
     * Instance
     *
     */
    private static BillingManager instance = null;
    private IabHelper iabHelper;
    private DataUpdater dataUpdater;

    private Context context;
    private PurchaseReceiver receiver;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Runs after every inventory query, both at startup and after a purchases-updated broadcast,
     * and decides when the UI is told it may proceed.
     */
    private IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onInventoryQueried(IabResult result, Inventory inventory) {
            Logger.debug("Bill: Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null)
                return;

            // A failed query leaves the stored premium flags as they were and never calls
            // onUiReady.
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
                return;
            }

            Logger.debug("Bill: Query inventory was successful.");

            // Check for items we own.
            grantPremium(inventory.getPurchase("gear_camera_premium"), "gear_camera_premium");
            // Both SKUs are checked, so a device owning neither gets both flags written as "false"
            // by grantPremium.
            grantPremium(inventory.getPurchase("sub_gear_camera_premium"), "sub_gear_camera_premium");

            // queryPrice returns true when it has started, or tried to start, a SKU details query
            // whose own path calls onUiReady; onUiReady is called here only when no such query was
            // begun, so it fires once per inventory pass.
            if (!queryPrice()) {
                Logger.debug("Bill: Initial inventory query finished; enabling main UI.");
                if (dataUpdater != null)
                    dataUpdater.onUiReady();
            }
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.PurchaseCallback purchaseListener = new IabHelper.PurchaseCallback() {
        // Handles the result of a flow started by launchPurchaseFlow, reached once
        // handleActivityResult has forwarded the activity result to the helper.
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null)
                return;

            if (result.getResponse() == IabHelper.USER_CANCELLED) {
                Bundle bundle = createEventBundle("gpurchase_canceled");
                analytics.logEvent("gpurchase_canceled", bundle);
                logEvent("gpurchase_canceled");
                // After a cancel, an explanation screen is opened only on devices where the
                // subscription, not the one-time product, was offered.
                if (isSubscriptionSupported()) {
                    Intent screen = new Intent(context, TextActivity.class);
                    Bundle bundleText = new Bundle();
                    bundleText.putInt("title", R.string.subscription_explanation_title);
                    bundleText.putInt("text", R.string.subscription_explanation_text);

                    // NEW_TASK is set because context comes from the DataUpdater and may not be an
                    // Activity; starting an activity from a non-activity context requires it.
                    screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    screen.putExtras(bundleText);
                    context.startActivity(screen);
                }
                return;
            }

            // Failure and a rejected purchase are both reported as "gpurchase_failed"; only the
            // "error" value tells them apart.
            if (result.isFailure()) {
                showError("Error purchasing: " + result);
                Bundle bundle = createEventBundle("gpurchase_failed");
                bundle.putString("error", result.getMessage());
                analytics.logEvent("gpurchase_failed", bundle);
                logEvent("gpurchase_failed");

            } else if (!verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                Bundle bundle = createEventBundle("gpurchase_failed");
                bundle.putString("error", "PayloadIsIncorrect");
                analytics.logEvent("gpurchase_failed", bundle);
                logEvent("gpurchase_failed");

            } else {
                Logger.debug("Purchase successful.");

                // Uses the SKU from the purchase itself, so the matching flag is set whichever
                // product was bought.
                grantPremium(purchase, purchase.getSku());

                if (dataUpdater != null)
                    dataUpdater.onUiReady();
            }
        }
    };

    // constructor
    private BillingManager(DataUpdater dataUpdater) {
        Logger.debug("Bill(...)");

        setDataUpdater(dataUpdater);

        this.analytics = FirebaseAnalytics.getInstance(context);

        // Create the helper, passing it our context and the public key to
        // verify signatures with
        Logger.debug("Bill: Creating IAB helper.");
        iabHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Logger.debug("Bill: Starting setup.");
        iabHelper.startSetup(result -> onIabSetupFinished(result));
    }

    /**
     * Picks the subscription SKU when subscriptions are supported, the same choice
     * launchPurchaseFlow makes, so the shown price matches the product offered. onUiReady is
     * called even when no inventory or details came back.
     */
    private void onSkuDetailsQueried(IabResult result, Inventory inventory) {
        Logger.debug("Bill: Query sku details inventory finished.");

        if (iabHelper == null)
            return;

        // получать цену покупки премиум
        if (inventory != null) {
            String product_sku = isSubscriptionSupported() ? "sub_gear_camera_premium" : "gear_camera_premium";
            SkuDetails premiumDetails = inventory.getSkuDetails(product_sku);
            if (premiumDetails != null) {
                this.price = premiumDetails.getPrice();
            }
        }

        if (dataUpdater != null)
            dataUpdater.onUiReady();
    }

    private void logCanceledException() {
        crashlytics.recordException(new Exception());
    }

    private void logFailedException() {
        crashlytics.recordException(new Exception());
    }

    private void logShowException() {
        crashlytics.recordException(new Exception());
    }

    private void logSuccessException() {
        crashlytics.recordException(new Exception());
    }

    private void putPreferenceInt(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Records ownership of one SKU: with a purchase it stores order data and sets the matching
     * flag to "true"; without one it sets that flag to "false".
     */
    private void grantPremium(Purchase purchase, String sku) {
        String curPremium = "isPremium";

        if ((purchase != null) && verifyPurchase(purchase)) {
            String order = purchase.getOrderId();
            // Age of the purchase in milliseconds. Integer division by 86,400,000 gives whole
            // days, so a purchase 30 hours old yields 108,000,000 / 86,400,000 = 1 and no success
            // event; only purchases under 24 hours old are logged as new.
            Long purchaseTime = new Date().getTime() - (purchase.getPurchaseTime());
            int days = (int) (purchaseTime / (1000 * 60 * 60 * 24));
            String orderTime = dateFormat.format(new Date(purchase.getPurchaseTime()));
            String phoneName = CamcorderUtils.getPhoneName(true);
            String watchName = CamcorderUtils.getWatchName(context, true);

            if (days == 0) {
                Bundle bundle = createEventBundle("gpurchase_success");
                bundle.putString("gpurchase_success" + "data", order + " " + phoneName + " " + watchName);
                analytics.logEvent("gpurchase_success", bundle);
            }

            // userId is stored before the ".SUB" suffix is added, so for a subscription userId and
            // orderId differ by that suffix.
            crashlytics.setUserId(order);
            putPreferenceString("userId", order);

            if (sku.equals("gear_camera_premium")) {
                // bought the premium upgrade!
                putSecureValue("isPremium", "true", context);

            } else if (sku.equals("sub_gear_camera_premium")) {
                // bought the subscription premium upgrade!
                putSecureValue("isPremiumSub", "true", context);

                order += ".SUB";

            } else {
                // An unrecognised SKU leaves the userId already written but sets no premium flag
                // and stores no order data.
                return;
            }

            putPreferenceString("orderId", order);
            putPreferenceString("orderTime", orderTime);

            crashlytics.setCustomKey("Order id", order);
            crashlytics.setCustomKey("Order time", orderTime);

            if (days == 0)
                logEvent("gpurchase_success");

            return;
        }


        // Any SKU other than the one-time product maps to the subscription flag here.
        if (sku.equals("gear_camera_premium")) {
            curPremium = "isPremium";
        } else
            curPremium = "isPremiumSub";

        putSecureValue(curPremium, "false", context);
    }

    private void putPreferenceString(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void putSecureValue(String key, String value, Context context) {
        if (securePrefs == null)
            securePrefs = new SecurePreferences(context, "file", "YOUR_SECURE_PREFS_KEY", true);
        securePrefs.put(key, value);
    }

    private void refreshPurchases() {
        queryPurchasedItems(dataUpdater);
    }

    /**
     * Sets device keys on Crashlytics, then records a non-fatal exception for the four known
     * purchase events; any other event name only updates the keys.
     */
    private void logEvent(String event) {
        String phoneName = CamcorderUtils.getPhoneName(true);
        String watchName = CamcorderUtils.getWatchName(context, true);
        crashlytics.setCustomKey("Phone Name", phoneName);
        crashlytics.setCustomKey("Watch Name", watchName);
        crashlytics.setCustomKey("FINGERPRINT", Build.FINGERPRINT);

        switch (event) {
            case "gpurchase_show":
                logShowException();
                break;
            case "gpurchase_canceled":
                logCanceledException();
                break;
            case "gpurchase_success":
                logSuccessException();
                break;
            case "gpurchase_failed":
                logFailedException();
                break;
        }
    }

    /**
     * Replaces both the callback target and the context; every later preference, dialog and
     * receiver call uses this context.
     */
    private void setDataUpdater(DataUpdater dataUpdater) {
        Logger.debug("Bill.setDataUpdater(...)");

        this.dataUpdater = dataUpdater;
        this.context = dataUpdater.getContext();
    }

    private boolean isSubscriptionSupported() {
        return iabHelper.subscriptionsSupported();
    }

    private boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        //TODO: verify that the developer payload of the purchase is correct.
        //It will be the same one that you sent when initiating the purchase.

        return true;
    }

    /**
     * Shows a dialog only when context is an Activity; otherwise the cast fails and the message is
     * only logged.
     */
    private void showAlertDialogOk(String msg) {
        Logger.debug("AlertDialogOk: " + msg);
        AlertDialog.Builder bld = null;
        try {
            bld = new AlertDialog.Builder((Activity) context);
            bld.setMessage(msg);
            bld.setNeutralButton("OK", null);
            bld.create().show();

        } catch (ClassCastException e) {
            // Context is not an activity
        }
    }

    private void showError(String message) {
        String error = "Error: " + message;
        Logger.error(error);
        showAlertDialogOk(error);
    }

    /**
     * Every key is prefixed with the event name, so "gpurchase_show" produces keys like
     * "gpurchase_showandroid" and "gpurchase_showcountry".
     */
    private Bundle createEventBundle(String event) {
        Bundle bundle = new Bundle();
        bundle.putString(event + "android", CamcorderUtils.getAndroidVersion());
        bundle.putString(event + "country", Locale.getDefault().getDisplayCountry(Locale.US));
        bundle.putString(event + "phone_name", CamcorderUtils.getPhoneName(true));
        bundle.putString(event + "phone_type", CamcorderUtils.getPhoneName(false));
        return bundle;
    }

    /**
     * Singleton methods
     */
    public static BillingManager getInstance(DataUpdater dataUpdater) {
        Logger.debug("Bill.getInstance(...)");

        synchronized (lock) {
            if (instance == null)
                instance = new BillingManager(dataUpdater);

            refCount++;
            return instance;
        }
    }

    private int getPreferenceInt(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(key, 0);
    }

    /**
     * True when the one-time flag holds "true" (Boolean.valueOf ignores case) or when the
     * subscription flag is set; a missing value counts as false.
     */
    public static boolean isPremium(Context activity) {
        String premium = getSecureValue("isPremium", activity);
        return (premium != null && Boolean.valueOf(premium)) || isPremiumSub(activity);
    }

    public static boolean isPremiumSub(Context activity) {
        String premiumSub = getSecureValue("isPremiumSub", activity);
        return premiumSub == null ? false : Boolean.valueOf(premiumSub);
    }

    /**
     * Allows a one-hour trial. A stored "trial_time" more than an hour old ends it. If starttime_s
     * is given, the trial is inactive when it lies in the future, and when over an hour old it is
     * stored as "trial_time" and the trial ends. For start 10:00, now 10:30 gives true, while now
     * 11:05 stores 10:00 and gives false. With neither value present it returns true, and a
     * non-numeric value returns false through the catch.
     */
    public static boolean isTrialActive(Context context, String starttime_s) {
        try {
            String endtime_s = getSecureValue("trial_time", context);

            Calendar endtime = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            if (endtime_s != null) {
                endtime.setTimeInMillis(Long.valueOf(endtime_s));
                endtime.add(Calendar.HOUR_OF_DAY, 1);

                if (endtime.compareTo(now) < 0)
                    return false;
            }

            if (starttime_s != null) {
                endtime.setTimeInMillis(Long.valueOf(starttime_s));

                if (endtime.compareTo(now) > 0)
                    return false;

                endtime.add(Calendar.HOUR_OF_DAY, 1);

                if (endtime.compareTo(now) < 0) {
                    putSecureValue("trial_time", starttime_s, context);
                    return false;
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }

        return true;
    }

    /**
     * Stores the current time only when no trial time exists yet, so repeated calls never extend
     * the trial.
     */
    public static void startTrial(Context context) {
        String endtime = getSecureValue("trial_time", context);

        if (endtime == null)
            putSecureValue("trial_time", String.valueOf(Calendar.getInstance().getTimeInMillis()), context);
    }

    private static String getSecureValue(String key, Context context) {
        if (securePrefs == null)
            securePrefs = new SecurePreferences(context, "file", "YOUR_SECURE_PREFS_KEY", true);
        return securePrefs.getString(key);
    }

    /**
     * Interface for callbacks
     */
    public interface DataUpdater {
        /**
         * Called when billing has finished its startup or purchase work and the UI may proceed.
         */
        void onUiReady();

        Context getContext();
    }

    /**
     * iab methods
     */
    private void onIabSetupFinished(IabResult result) {
        Logger.debug("Bill: IAB Setup finished.");

        if (!result.isSuccess())
            return;


        if (iabHelper == null)
            return;

        // Important: Dynamically register for broadcast messages about updated purchases.
        // The receiver must be registered after IabHelper is set up.
        receiver = new PurchaseReceiver(this);
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        context.registerReceiver(receiver, filter);

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        refreshPurchases();
    }

    /**
     * Returns true once setup is done and the helper is not disposed, even if the flow could not
     * start because another async call was running. dataUpdater must be an Activity, because it is
     * cast to one to host the flow.
     */
    public boolean launchPurchaseFlow(DataUpdater dataUpdater) {

        if (iabHelper.isSetupDone()
                && !iabHelper.isDisposed()) {

            setDataUpdater(dataUpdater);

            try {
                // A per-device count of purchase screens shown; the analytics label gets it from
                // the second showing on, e.g. "subscription 3".
                int count = getPreferenceInt("gpurchase_show") + 1;
                putPreferenceInt("gpurchase_show", count);
                Bundle bundle = createEventBundle("gpurchase_show");
                if (isSubscriptionSupported()) {
                    iabHelper.launchSubscriptionPurchaseFlow(((Activity) dataUpdater), "sub_gear_camera_premium", "subs", null, 10001, purchaseListener, "");
                    bundle.putString("gpurchase_show" + "purchase_type", "subscription" + (count > 1 ? " " + count : ""));
                } else {
                    iabHelper.launchPurchaseFlow(((Activity) dataUpdater), "gear_camera_premium", 10001, purchaseListener, "");
                    bundle.putString("gpurchase_show" + "purchase_type", "once" + (count > 1 ? " " + count : ""));
                }
                analytics.logEvent("gpurchase_show", bundle);
                logEvent("gpurchase_show");
            } catch (IabHelper.IabAsyncInProgressException e) {
                showError("Error launching purchase flow. Another async operation in progress.");
            }
            return true;
        }
        return false;
    }

    /**
     * Skipped once a price is known or the user is already premium.
     */
    public boolean queryPrice() {
        // чтоб получать Цену покупки в разных вариантах
        if (price.isEmpty() && !isPremium(context) && iabHelper.isSetupDone()
                && !iabHelper.isDisposed()) {
            Logger.debug("Bill.queryPrice()");

            try {
                // The first list carries in-app SKUs and the second subscription SKUs, so both
                // prices are requested in one query.
                iabHelper.querySkuDetailsAsync(true, new ArrayList<String>() {{
                    add("gear_camera_premium");
                }}, new ArrayList<String>() {{
                    add("sub_gear_camera_premium");
                }}, (result, inventory) -> onSkuDetailsQueried(result, inventory));

            } catch (IabHelper.IabAsyncInProgressException e) {
                Logger.error(e.getMessage());

                if (dataUpdater != null)
                    dataUpdater.onUiReady();
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing, and never calls onUiReady, until setup is done; an inventory query still
     * running leads to an error dialog instead of a second query.
     */
    public void queryPurchasedItems(DataUpdater dataUpdater) {
        Logger.debug("Bill.queryPurchasedItems()");
        if (iabHelper.isSetupDone()
                && !iabHelper.isDisposed()) {
            setDataUpdater(dataUpdater);

            try {
                iabHelper.queryInventoryAsync(inventoryListener);

            } catch (IabHelper.IabAsyncInProgressException e) {
                showError("Error querying inventory. Another async operation in progress.");
            }
        }
    }

    @Override
    public void onPurchasesUpdated() {
        Logger.debug("Bill.receivedBroadcast() - Received broadcast notification. Querying inventory.");
        refreshPurchases();
    }

    /**
     * Setting iabHelper to null makes callbacks that arrive later return early. An
     * IllegalArgumentException from unregisterReceiver, thrown when the receiver is not
     * registered, is ignored.
     */
    public void dispose() {
        Logger.debug("Bill.dispose()");

        synchronized (lock) {
            refCount--;
            if (refCount == 0) {
                Logger.debug("Bill.disposing");
                instance = null;
                dataUpdater = null;

                if (receiver != null) {
                    try {
                        context.unregisterReceiver(receiver);

                    } catch (IllegalArgumentException e) {

                    } finally {
                        receiver = null;
                    }
                }

                context = null;

                if (iabHelper != null) {
                    Logger.debug("Bill.mHelper.disposeWhenFinished()");
                    iabHelper.disposeWhenFinished();
                    iabHelper = null;
                }
            }
        }
        Logger.debug("Bill.disposed");
    }

    /**
     * Passes the activity result on to the helper; the hosting Activity's onActivityResult should
     * call this so a flow started with code 10001 can reach purchaseListener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("Bill.handleActivityResult(...) result: " + resultCode);
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
