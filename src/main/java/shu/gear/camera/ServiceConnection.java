package shu.gear.camera;

import com.samsung.android.sdk.accessory.SASocket;

import lib.gear.common.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The connection to the watch: the socket the accessory SDK creates for ProviderService (by its
 * public no-argument constructor). What the watch sends goes to the receive listener, a lost
 * connection to the disconnect listener; with no listener set, either is dropped.
 */
public class ServiceConnection extends SASocket {
    /** The one channel the watch app and this service talk on. */
    private static final int CHANNEL_ID = 104;

    private volatile OnReceiveDataListener onReceiveDataListener;
    private volatile OnDisconnectListener onDisconnectListener;

    public ServiceConnection() {
    }

    public void setOnReceiveDataListener(OnReceiveDataListener listener) {
        onReceiveDataListener = listener;
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        onDisconnectListener = listener;
    }

    /**
     * Sends the message as UTF-8 text.
     */
    public void sendMessage(String message) {
        sendMessage(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the bytes to the watch. A failed send (the connection is gone) is only logged, as the
     * camera classes send without checking.
     */
    public void sendMessage(byte[] data) {
        try {
            send(CHANNEL_ID, data);
        } catch (IOException e) {
            Logger.report("Connection.sendMessage failed", e);
        }
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        OnReceiveDataListener listener = onReceiveDataListener;
        if (listener != null) {
            listener.onReceive(channelId, data);
        }
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        Logger.debug("Connection.onServiceConnectionLost: reason = " + reason);
        OnDisconnectListener listener = onDisconnectListener;
        if (listener != null) {
            listener.onDisconnect();
        }
    }

    public interface OnReceiveDataListener {
        void onReceive(int channelId, byte[] data);
    }

    public interface OnDisconnectListener {
        void onDisconnect();
    }
}
