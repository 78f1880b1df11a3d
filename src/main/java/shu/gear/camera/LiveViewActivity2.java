package shu.gear.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import lib.gear.common.Logger;

/**
 * The phone's live view for camera2. CameraProcessor's capture session draws on the surface that
 * {@link #prepareSurface} returns; the view's transform crops the frames to fill the screen or
 * fits them. Sends "INTENT_ACTION_LIVEVIEW_PREPARED" when its surface is ready and
 * "INTENT_ACTION_LIVEVIEW_CLOSED" when it closes; closes on {@link #stopAction}.
 */
public class LiveViewActivity2 extends Activity implements TextureView.SurfaceTextureListener {
    /** Broadcast action that closes the live view. */
    public static final String stopAction = "shu.gear.camera.LiveViewActivity2.STOP";
    /** The open live view, or null. */
    public static LiveViewActivity2 instance;

    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private Size bufferSize;
    private boolean cropToFill;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("LiveViewActivity2.onCreate()");
        // Black shows around the frames in fit mode (a TextureView takes no background).
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.activity_live_view2);
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        registerReceiver(stopReceiver, new IntentFilter(stopAction));
        instance = this;
    }

    @Override
    protected void onDestroy() {
        Logger.debug("LiveViewActivity2.onDestroy()");
        unregisterReceiver(stopReceiver);
        if (instance == this) {
            instance = null;
        }
        // CameraProcessor releases the surface and drops it from the session.
        sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_CLOSED"));
        super.onDestroy();
    }

    /**
     * Returns the surface the camera draws the live view on, with buffers of the given size, or
     * null while the view has no texture. fullScreen crops the frames to fill the view, otherwise
     * they are fitted.
     */
    public Surface prepareSurface(Size size, boolean fullScreen) {
        if (surfaceTexture == null) {
            return null;
        }
        bufferSize = size;
        surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        // One surface per texture; a new one once CameraProcessor has released it.
        if (surface == null || !surface.isValid()) {
            surface = new Surface(surfaceTexture);
        }
        setCropToFill(fullScreen);
        return surface;
    }

    /** Crops the frames to fill the view (true) or fits them into it (false). */
    public void setCropToFill(boolean crop) {
        cropToFill = crop;
        runOnUiThread(this::applyTransform);
    }

    /**
     * The camera draws its buffer upright for the display's natural (portrait) orientation and
     * the view stretches it over its bounds. The matrix undoes the stretch, turns the image against
     * the display rotation, then scales it evenly to fill or fit the view.
     */
    private void applyTransform() {
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        if (bufferSize == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // The sensor is landscape, so the upright image is the buffer turned a quarter.
        float width = bufferSize.getHeight();
        float height = bufferSize.getWidth();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        float shownWidth = turned ? height : width;
        float shownHeight = turned ? width : height;
        float scale = cropToFill
                ? Math.max(viewWidth / shownWidth, viewHeight / shownHeight)
                : Math.min(viewWidth / shownWidth, viewHeight / shownHeight);
        float centerX = viewWidth / 2;
        float centerY = viewHeight / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(width / viewWidth, height / viewHeight, centerX, centerY);
        matrix.postRotate(-90 * rotation, centerX, centerY);
        matrix.postScale(scale, scale, centerX, centerY);
        textureView.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        Logger.debug("LiveViewActivity2.onSurfaceTextureAvailable(" + width + 'x' + height + ')');
        surfaceTexture = texture;
        applyTransform();
        sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_PREPARED"));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        applyTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surfaceTexture = null;
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
