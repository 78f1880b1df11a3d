// Stand-in for the Samsung SDK's SsdkUnsupportedException (Samsung Accessory SDK): thrown when the
// device lacks the accessory framework. The stand-in framework is always there, so nothing throws it.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    /**
     * Why the SDK is unsupported (ProviderService.processUnsupportedException tells the types apart).
     */
    public int getType() {
        return type;
    }
}
