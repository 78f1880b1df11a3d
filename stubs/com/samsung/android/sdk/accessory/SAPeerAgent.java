// Stand-in for the Samsung Accessory SDK's SAPeerAgent, and the watch itself: a run plays the
// watch app through this class. It asks an agent to connect (connect), sends bytes to the phone
// (send), drops the connection (disconnect), and reads what the phone sent: socket messages in
// messages, transferred files' bytes in files.
package com.samsung.android.sdk.accessory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SAPeerAgent {
    /** Bytes the phone sent on the connection, in order. */
    public final List<byte[]> messages = new CopyOnWriteArrayList<>();
    /** Contents of the files the phone transferred, in order. */
    public final List<byte[]> files = new CopyOnWriteArrayList<>();

    private final String appName;
    private final String profileVersion;
    private final SAPeerAccessory accessory;
    volatile SASocket socket;

    /**
     * A watch app named appName ("CameraWidget" is the free widget) on the watch model productId.
     */
    public SAPeerAgent(String appName, String profileVersion, String productId) {
        this.appName = appName;
        this.profileVersion = profileVersion;
        this.accessory = new SAPeerAccessory(productId);
    }

    public String getAppName() {
        return appName;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    /**
     * Asks the agent for a service connection, as the watch does when its app starts.
     */
    public void connect(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    /**
     * Sends bytes to the phone on the open connection's channel.
     */
    public void send(int channelId, byte[] data) {
        socket.onReceive(channelId, data);
    }

    /**
     * Drops the open connection, as when the watch app closes or the watch goes out of range.
     */
    public void disconnect() {
        socket.lose(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
    }
}
