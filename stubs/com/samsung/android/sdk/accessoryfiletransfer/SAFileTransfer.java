// Stand-in for the Samsung Accessory SDK's SAFileTransfer (Accessory File Transfer): send hands the
// file's bytes to the watch (SAPeerAgent.files) and reports completion before returning.
package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class SAFileTransfer {
    private final EventListener listener;
    private final AtomicInteger lastId = new AtomicInteger();

    public SAFileTransfer(SAAgent agent, EventListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the file at path to the peer.
     *
     * @return the transfer's id, as passed to onTransferCompleted
     */
    public int send(SAPeerAgent peerAgent, String path) {
        int id = lastId.incrementAndGet();
        try {
            peerAgent.files.add(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        listener.onTransferCompleted(id, path, 0);
        return id;
    }

    /**
     * Transfers finish within send, so there is nothing left to cancel; completion is reported.
     */
    public void cancelAll() {
        listener.onCancelAllCompleted(0);
    }

    public interface EventListener {
        void onProgressChanged(int id, int progress);

        void onTransferCompleted(int id, String path, int errorCode);

        void onTransferRequested(int id, String path);

        void onCancelAllCompleted(int errorCode);
    }
}
