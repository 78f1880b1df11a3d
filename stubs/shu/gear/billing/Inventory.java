package shu.gear.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Inventory of the Google Play In-app Billing helper (Play Billing sample code):
 * the purchases owned, by product id. The stand-in's store lists no product details.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(List<Purchase> owned) {
        for (Purchase purchase : owned)
            purchases.put(purchase.getSku(), purchase);
    }

    /**
     * @return the purchase of the product, or null when it is not owned
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * @return the product's details with its price; always null, as the stand-in's store lists none
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
