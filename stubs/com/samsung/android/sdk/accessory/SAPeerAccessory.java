// Stand-in for the Samsung Accessory SDK's SAPeerAccessory: the watch (device) a peer agent runs on.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String productId;

    SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    /**
     * The watch's model, e.g. "SM-R360".
     */
    public String getProductId() {
        return productId;
    }
}
