package shu.gear.billing;

/**
 * Stand-in for Purchase of the Google Play In-app Billing helper (Play Billing sample code):
 * one purchase of a product.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final String developerPayload;

    public Purchase(String sku, String orderId, long purchaseTime, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * @return the time of the purchase, in milliseconds since the epoch
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
