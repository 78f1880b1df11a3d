package shu.gear.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import lib.gear.common.Logger;

/**
 * The phone's live view of the camera while the watch drives it. It broadcasts
 * INTENT_ACTION_LIVEVIEW_PREPARED when its surface is created and INTENT_ACTION_LIVEVIEW_CLOSED
 * when the surface is destroyed; CameraController then hands the camera over or takes it back.
 */
public class LiveViewActivity extends Activity implements SurfaceHolder.Callback {

    /** Broadcast action that closes the live view. */
    public static final String ACTION_STOP = "shu.gear.camera.LiveViewActivity.STOP";

    /** The open live view, or null. */
    public static LiveViewActivity instance;

    private SurfaceHolder holder;
    private volatile boolean surfaceReady = false;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("LiveView.onCreate()");
        setContentView(R.layout.activity_live_view);
        holder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
        holder.addCallback(this);
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
        instance = this;
    }

    @Override
    protected void onDestroy() {
        Logger.debug("LiveView.onDestroy()");
        if (instance == this) {
            instance = null;
        }
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    /**
     * Moves the camera's preview onto this view's surface and (re)starts it. Called on the camera
     * thread. Before the surface exists the preview is only restarted on its current target.
     */
    public void setCamera(Camera camera) {
        Logger.debug("LiveView.setCamera()");
        try {
            camera.stopPreview();
            if (surfaceReady) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (Exception e) {
            Logger.report("LiveView.setCamera failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.debug("LiveView.surfaceCreated()");
        surfaceReady = true;
        sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_PREPARED"));
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.debug("LiveView.surfaceDestroyed()");
        surfaceReady = false;
        sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_CLOSED"));
    }
}
