// Stand-in for the Samsung Accessory SDK's SA class, the entry point that checks the device has the
// Samsung Accessory Service Framework. Here the stand-in classes are that framework.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /**
     * Succeeds: the stand-in framework is always present and needs no setup.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
