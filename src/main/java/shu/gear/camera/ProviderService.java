/*
 * Background agent for an accessory peer that drives camera processing over a socket. onCreate
 * starts a session on the helper object, starts a dedicated camera thread, goes foreground with a
 * notification and initialises the accessory SDK and file transfer. When a connection succeeds the
 * socket is kept, its data and disconnect listeners are attached, and a data processor is built on
 * the camera thread; incoming payloads are posted to that same thread, so the processor is
 * created, fed and released only there. onDestroy closes the socket, waits for the processor
 * release on the camera thread and then stops that thread.
 */
package shu.gear.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import lib.gear.common.CamcorderUtils;
import lib.gear.common.GearFunctions;
import lib.gear.common.Logger;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("rawtypes")
public class ProviderService extends SAAgent {

    /**
     * Used on API 26+ for both the notification channel and the builder.
     */
    private static final String CHANNEL_ID = "shu.gear.camera";
    private static final String CHANNEL_NAME = "Camera Gear Channel";

    /**
     * A fixed id, so startForeground always refers to the same notification.
     */
    private static final int NOTIFICATION_ID = 938272748;
    /**
     * Passed to the SAAgent constructor as the socket class, which is why sockets in
     * onServiceConnectionResponse can be cast to ServiceConnection.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set only on a successful connection response; cleared in onDestroy and onLowMemory.
     */
    ServiceConnection serviceConnection;
    SAFileTransfer mSAFileTransfer;
    /**
     * Created, fed and disposed only through posts to mCameraHandler, so only the camera thread
     * touches it; null until a connection succeeds.
     */
    private DataProcessor mDataProcessor = null;
    private Context context;
    private Handler mCameraHandler;
    private HandlerThread mCameraThread;
    /**
     * Set at the start of onDestroy; both connection callbacks check it, so a late request or
     * response is ignored.
     */
    private boolean destruction;
    /**
     * Kept in fields so the same listener instances are attached to each socket.
     */
    private ServiceConnection.OnReceiveDataListener onReceiveDataListener = (channelId, data) -> onReceiveData(channelId, data);
    private ServiceConnection.OnDisconnectListener onDisconnectListener = () -> onDisconnectRequested();
    private GearFunctions fun;

    public ProviderService() {
        super("gearCamera", SASOCKET_CLASS);
        Logger.debug("ProviderService()");
    }

    /**
     * Posting keeps payloads in arrival order on the camera thread instead of processing them
     * inside the callback.
     */
    private void onReceiveData(int channelId, final byte[] data) {
        mCameraHandler.post(() -> {
            processData(data);
        });
    }

    /**
     * Initialises the accessory SDK with the application context; unsupported-SDK errors are
     * classified by processUnsupportedException, and any other failure stops the service. onError
     * calls this again for error 2049.
     */
    private void initAccessory() {
        Logger.debug("Provider.initAccessory()");
        SA sa = new SA();
        try {
            sa.initialize(context);
        } catch (SsdkUnsupportedException e) {
            // the device does not have Samsung Accessory SDK
            Logger.debug("Provider.initAccessory() ERROR: " + e.getMessage());
            Logger.logException(e);
            processUnsupportedException(e);
        } catch (Exception e1) {
            Logger.debug("Provider.initAccessory() ERROR1: " + e1.getMessage());
            Logger.logException(e1);
            stopSelf();
        }
    }

    private void initSAFileTransfer() {
        // The listener only cleans up: each transferred file is removed when its transfer ends,
        // and the whole external cache after a cancel-all.
        mSAFileTransfer = new SAFileTransfer(this, new SAFileTransfer.EventListener() {
            // Depth-first delete: children first, returning false at the first one that fails,
            // then the directory itself; a null directory, as getExternalCacheDir returns when
            // storage is unavailable, gives false.
            private boolean deleteDir(File dir) {
                if (dir != null) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f: files) {
                            if (!deleteDir(f)) {
                                return false;
                            }
                        }
                    }
                    return dir.delete();
                } else {
                    return false;
                }
            }
            @Override
            public void onCancelAllCompleted(int i) {
                // The external cache directory itself is deleted as well as its contents.
                deleteDir(getExternalCacheDir());
            }
            @Override
            public void onTransferCompleted(int id, String file, int error) {
                // The file is deleted regardless of the error value.
                if (file != null) {
                    File f = new File(file);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            @Override
            public void onProgressChanged(int id, int progress) {}
            @Override
            public void onTransferRequested(int id, String file) {}
        });
    }

    private void onDisconnectRequested() {
        onDisconnect();
    }

    private void processData(final byte[] data) {
        // Payloads that arrive before the processor exists, or after it was released, are dropped.
        if (null != mDataProcessor) {
            mDataProcessor.processData(data);
        }
    }

    private void releaseDataProcessor(CountDownLatch countDownLatch) {
        try {
            if (mDataProcessor != null) {
                mDataProcessor.dispose();
                mDataProcessor = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            // countDown sits in finally so onDestroy's wait ends even when dispose throws.
            countDownLatch.countDown();
        }
    }

    private void onDisconnect() {
        Logger.debug("Connection.onDisconnect()");
        stopSelf();
    }

    private void createDataProcessor() {
        // The same useAlternateView switch picks the activity opened from the notification in
        // runAsForeground.
        mDataProcessor = CamcorderUtils.useAlternateView(context)
            ? new CameraProcessor(context, serviceConnection, mSAFileTransfer)
            : new CameraController(context, serviceConnection, mSAFileTransfer);
    }

    /**
     * try to handle SsdkUnsupportedException
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        Logger.error("Provider.processUnsupportedException(...)");
        e.printStackTrace();
        // Types 0 and 1 stop the service, 2 and 3 only log, 4 logs and returns false; every type
        // except 4 returns true.
        int errType = e.getType();
        if (errType == 0
            || errType == 1) {
            // stop the service
            stopSelf();
        } else if (errType == 2) {
            Logger.error("You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == 3) {
            Logger.error("You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == 4) {
            Logger.error("We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
        return true;
    }

    private void showToastMessage(CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private void runAsForeground() {

        Logger.debug("Provider.runAsForeground()");

        Intent notificationIntent = new Intent(context,
            CamcorderUtils.useAlternateView(context)
                ? LiveViewActivity2.class
                : LiveViewActivity.class
        );
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this target before creating a
        // new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification;

        Notification.Builder builder;
        // API 26+ requires a channel before a notification can be posted; this one is created at
        // IMPORTANCE_NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_NONE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        notification = builder.setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.stat_notify_camera)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // Promotes the service to foreground; onCreate calls this before the accessory SDK is set
        // up.
        startForeground(NOTIFICATION_ID, notification);
    }

    /*
     * show a toast message without blocking the UI thread
     */
    private void showToast(final CharSequence text) {
        mCameraHandler.post(() -> {
            showToastMessage(text);
        });
    }

    private void showToastResource(int resId) {
        // Called through the camera thread, whose HandlerThread supplies the Looper that Toast
        // needs.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(final int resId) {
        mCameraHandler.post(() -> {
            showToastResource(resId);
        });
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        Logger.debug("Provider.onAuthenticationResponse: error = " + Logger.describeError(error));
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("Provider.onBind(...)");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("Provider.onCreate()");
        context = getApplicationContext();
        fun = GearFunctions.create(context);
        fun.initialize();
        fun.startSession();
        mCameraThread = new HandlerThread("CameraThread");
        mCameraThread.start();
        Looper looper = mCameraThread.getLooper();
        // Falls back to the calling thread's looper if the camera thread returns none.
        mCameraHandler = new Handler(looper != null ? looper : Looper.myLooper());
        // The handler exists before the SDK is initialised, so any connection callback can post to
        // it.
        runAsForeground();
        initAccessory();
        initSAFileTransfer();
    }

    @Override
    public void onDestroy() {
        Logger.debug("Provider.onDestroy()");
        destruction = true;
        if (serviceConnection != null) {
            // The disconnect listener is detached before close, so the service no longer reacts to
            // this socket's disconnect during shutdown.
            serviceConnection.setOnDisconnectListener(null);
            serviceConnection.close();
            serviceConnection = null;
        }
        if (null != fun) {
            fun.release();
            fun = null;
        }
        // The release is queued behind pending payloads on the camera thread; onDestroy waits at
        // most 10 seconds and then continues, because await's result is ignored.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        mCameraHandler.post(() -> {
            releaseDataProcessor(countDownLatch);
        });
        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.logException(e);
        }
        // The camera thread ends once what is queued on it, the release included, has run.
        mCameraThread.quitSafely();
        // Its completion callback, set in initSAFileTransfer, clears the external cache.
        mSAFileTransfer.cancelAll();
        Logger.debug("Provider.onDestroy() super");
        super.onDestroy();
        Logger.debug("Provider.Destroyed");
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int error) {
        Logger.error("Provider.onError: error = " + Logger.describeError(error) + ", message = '" + errorMessage + "'");
        super.onError(peerAgent, errorMessage, error);
        // For error 2049 the accessory SDK is initialised again.
        if (error == 2049) {
            initAccessory();
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        Logger.debug("Provider.onFindPeerAgentResponse: result = " + Logger.describeError(result));
        // On result 0 a connection is requested to every peer found; other results are only
        // logged.
        if (result == 0) {
            for (SAPeerAgent peerAgent : peerAgents) {
                requestServiceConnection(peerAgent);
            }
        }
    }

    @Override
    public void onLowMemory() {
        Logger.debug("Provider.onLowMemory()");
        if (serviceConnection != null) {
            // Closes the connection but keeps the data processor and the camera thread.
            serviceConnection.close();
            serviceConnection = null;
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        Logger.debug("Provider.onServiceConnectionRequested: PeerAgent - " +
            (peerAgent == null ? "null" : "connection accepted"));
        // Ignored once onDestroy has started.
        if (destruction) return;
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
            // The peer's profile version and accessory product id are recorded on the helper
            // before it is told about the connection.
            fun.setAccessoryInfo(
                peerAgent.getProfileVersion(),
                peerAgent.getAccessory().getProductId());
            fun.onConnected();
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        Logger.debug("Provider.onServiceConnectionResponse: result = " + Logger.describeError(result));
        if (destruction) return; // it is possible onDestroy() was executed first
        switch (result) {
        case 0:
            // assign a detailed listener
            if (socket != null) {
                this.serviceConnection = (ServiceConnection) socket;
                this.serviceConnection.setOnReceiveDataListener(onReceiveDataListener);
                this.serviceConnection.setOnDisconnectListener(onDisconnectListener);
                mCameraHandler.post(this::createDataProcessor);
            }
            break;
        // Results 1028, 1030 and 1031 all end in onDisconnect, which stops the service.
        case 1028:
            onDisconnect();
            break;
        case 1280: {
            // wait a bit and try to connect
            try {
                synchronized (this) {
                    wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.logException(e);
            }
            requestServiceConnection(peerAgent);
            break;
        }
        case 1030:
            onDisconnect();
            break;
        case 1031:
            onDisconnect();
            break;
        }
    }

    /**
     * Lets a client bound in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        @SuppressWarnings("unused")
        public ProviderService getService() {
            Logger.debug("Provider.getService()");
            return ProviderService.this;
        }
    }
}
