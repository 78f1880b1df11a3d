// Stand-in for the Samsung Accessory SDK's SAAgent, the service an accessory app extends. It
// connects watches (SAPeerAgent) at once: a socket of the class given to the constructor is made
// and answered to onServiceConnectionResponse with result 0, on the calling thread.
package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {
    private final Class<? extends SASocket> socketClass;

    /**
     * @param name the agent's name (one agent here, so it is not looked up)
     * @param socketClass the socket class made for each connection; needs a public no-arg
     *                    constructor
     */
    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    /**
     * A watch asks to connect; by default it is accepted.
     */
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    private void connect(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            socket = socketClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + socketClass.getName(), e);
        }
        socket.open(peerAgent);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    /**
     * Framework errors; the stand-in framework reports none of its own and has nothing to undo.
     */
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int error) {
    }

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error);
}
