// Stand-in for the Samsung Accessory SDK's SAAuthenticationToken, the token handed to
// SAAgent.onAuthenticationResponse. The stand-in never authenticates a peer (the app never asks it
// to), so this is only the type of that callback's parameter.
package com.samsung.android.sdk.accessory;

public final class SAAuthenticationToken {
    private SAAuthenticationToken() {
    }
}
