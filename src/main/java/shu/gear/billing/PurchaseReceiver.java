/*
 * Forwards every broadcast it receives to the listener given at construction and ignores the
 * intent's content, so any action it is registered for counts as a purchases update.
 */
package shu.gear.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast and tells the listener.
 */
public class PurchaseReceiver extends BroadcastReceiver {
    private final PurchaseListener listener;

    public PurchaseReceiver(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPurchasesUpdated();
    }

    public interface PurchaseListener {
        void onPurchasesUpdated();
    }
}
