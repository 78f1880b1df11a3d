// Stand-in for the Samsung Accessory SDK's SASocket: one service connection between the phone's
// agent and a watch (SAPeerAgent). What the phone sends lands in the peer's messages list; what the
// peer sends arrives in onReceive. Callbacks run on the thread of the call that causes them.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SASocket {
    static final int CONNECTION_LOST_UNKNOWN_REASON = 512;
    static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;

    private volatile SAPeerAgent peer;
    private final AtomicBoolean connected = new AtomicBoolean();

    void open(SAPeerAgent peerAgent) {
        peer = peerAgent;
        peerAgent.socket = this;
        connected.set(true);
    }

    /**
     * The watch at the other end (still answered after the connection is lost).
     */
    public SAPeerAgent getConnectedPeerAgent() {
        return peer;
    }

    /**
     * Writes data on the channel to the watch.
     *
     * @throws IOException if the connection is closed or lost
     */
    public void send(int channelId, byte[] data) throws IOException {
        if (!connected.get()) {
            throw new IOException("Service connection is not open");
        }
        peer.messages.add(data);
    }

    /**
     * Ends the connection; like any lost connection it is reported to onServiceConnectionLost.
     */
    public void close() {
        lose(CONNECTION_LOST_UNKNOWN_REASON);
    }

    void lose(int reason) {
        if (!connected.getAndSet(false)) {
            return;
        }
        if (peer.socket == this) {
            peer.socket = null;
        }
        onServiceConnectionLost(reason);
    }

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
