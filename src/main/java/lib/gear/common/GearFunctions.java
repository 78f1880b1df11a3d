package lib.gear.common;

import android.content.Context;

/**
 * The service's link to the app's settings for one watch session: opened when the service starts,
 * given the connected watch's details, closed when the service ends.
 */
public class GearFunctions {
    private final Context context;
    private PreferenceStore store;

    private GearFunctions(Context context) {
        this.context = context;
    }

    public static GearFunctions create(Context context) {
        return new GearFunctions(context);
    }

    /**
     * Opens the settings store.
     */
    public void initialize() {
        store = PreferenceStore.getInstance(context);
    }

    public void startSession() {
        Logger.debug("GearFunctions.startSession()");
    }

    /**
     * Keeps the connected watch's product id under "productId", where the camera classes and the
     * watch name read it.
     */
    public void setAccessoryInfo(String profileVersion, String productId) {
        Logger.debug("GearFunctions.setAccessoryInfo: profile " + profileVersion + ", product " + productId);
        store.putString("productId", productId);
    }

    public void onConnected() {
        Logger.debug("GearFunctions.onConnected: " + store.getString("productId"));
    }

    /**
     * Closes the settings store.
     */
    public void release() {
        store.close();
        store = null;
    }
}
