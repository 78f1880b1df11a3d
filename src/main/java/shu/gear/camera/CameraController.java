/*
 * Drives a phone camera for a connected watch: watch messages arrive through processData as
 * numbers or short text commands and become camera, recorder and settings changes. Results go back
 * over the connection as prefixed text messages, base64 JPEG frames, raw audio bytes or file
 * transfers. Preview frames are pulled, not streamed: each frame request arms a one-shot preview
 * callback, a PreviewFrameTask listener draws the frame into the shared previewBitmap, and the HUD
 * overlay is composited onto it before sending. The camera is opened by subInit, either straight
 * from processData or once a live-view activity broadcasts that it is prepared, and is released by
 * releaseCamera and dispose. cameraState gates which commands act, and choices such as flash,
 * scene, white balance, effect, exposure, photo size and video type are stored in the
 * PreferenceStore and reapplied whenever the camera is reopened.
 */
package shu.gear.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import lib.gear.common.CamcorderUtils;
import lib.gear.common.Logger;
import lib.gear.common.MediaFileStore;
import lib.gear.common.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import shu.gear.billing.BillingManager;

/**
 * Acts as the watch-side DataProcessor: processData, onUiReady and dispose are the entry points,
 * and every other member here is private and reached from them, from camera callbacks or from the
 * live-view broadcast receiver.
 */
public class CameraController implements DataProcessor, BillingManager.DataUpdater {

    /** Bitmap config of the frames sent to the watch. */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

    /**
     * Set from CameraInfo.orientation for each id examined while opening, so after subInit it
     * holds the opened camera's mounting angle; OrientationListener adds or subtracts the device
     * angle from it to get rotation.
     */
    private int sensorOrientation;
    private Camera camera;
    private Camera.AutoFocusCallback autoFocusCallback;
    private Camera.PreviewCallback previewCallback;
    /**
     * Offscreen preview target used whenever no live-view activity holds the camera; the receiver
     * points the camera back at it when the live view closes.
     */
    private SurfaceTexture surfaceTexture;
    private MediaRecorder recorder;
    private BitmapFactory.Options bitmapOptions;
    /**
     * Watch-sized frame that drawFrame paints each scaled preview frame into; snapshots and HUD
     * frames are sent from it, while focus and recording frames use copies so their markings stay
     * off it.
     */
    private Bitmap previewBitmap;
    /**
     * Transparent layer for the focus circle, recording label and HUD text; each user clears it to
     * transparent before drawing, so only one kind of marking is ever on it.
     */
    private Bitmap overlayBitmap;
    /**
     * Unmarked copy of the most recent preview during recording, refreshed by drawFrame while
     * cameraState is video and sent by sendLastFrame once recording stops.
     */
    private Bitmap lastFrame;
    private Canvas overlayCanvas;
    private Canvas previewCanvas;
    private Paint focusPaint;
    private Paint titlePaint;
    private Paint hudPaint;
    /**
     * Created lazily in onPreviewFrame and cleared by init, so a re-initialised controller builds
     * a new listener bound to the current callbacks.
     */
    private PreviewFrameTask.OnFrameListener frameListener;
    private File mediaFile;
    private int cameraFacing;
    /**
     * When non-null, the current capture lives behind this document uri and mediaFile is either a
     * temporary file or the file resolved from it; when null, mediaFile is the capture itself.
     */
    private Uri mediaUri;
    private int cameraId;
    private int cameraCount;
    /**
     * Zoom index in steps of ten per displayed 1x; the wide-angle camera sets it to -5, which
     * sendModeInfo shows as x0.5.
     */
    private int zoom;
    private BillingManager billingManager;
    private int maxZoom;
    /**
     * Counts start failures of the video recorder in takeMedia: zero means retry with audio, one
     * means retry without, two means give up.
     */
    private int retryCount;
    /**
     * Exposure compensation index, not an EV value; multiplying by exposureStep gives EV.
     */
    private int exposure;
    private int minExposure;
    private AudioStreamer audioStreamer;
    private int maxExposure;
    /**
     * EV per compensation index as reported by the camera, for example 0.33 or 0.5.
     */
    private float exposureStep;
    /**
     * Size the current preview frame is scaled to before it goes onto the watch-sized bitmap,
     * recomputed on every frame from preview size, screen size, orientationIndex and fullScreen.
     */
    private int previewDisplayWidth;
    private int previewDisplayHeight;
    /**
     * Camera preview size; setupSizes sets it to the chosen size or to zero, and zero makes the
     * next preview frame read it from the camera parameters.
     */
    private int previewWidth;
    private int previewHeight;
    private final boolean isFree = true;
    /**
     * Watch frame size in pixels; command 0 replaces it with the small size, which must happen
     * before init allocates the frame bitmaps from these values.
     */
    private int screenWidth = 360;
    private int screenHeight = 360;
    private int smallWidth = 218;
    private int smallHeight = 434;
    /**
     * Gates commands and frames: only ready accepts capture commands, wait and saved make the
     * preview callback drop frames, and video marks an active recorder.
     */
    private CameraState cameraState = CameraState.wait;
    private Mode mode = Mode.zoom;
    private FlashMode flashMode = FlashMode.auto;
    private SceneMode sceneMode = SceneMode.auto;
    private WhiteBalance whiteBalance = WhiteBalance.auto;
    private ColorEffect colorEffect = ColorEffect.none;
    /**
     * Indexed by camera facing value (0 back, 1 front) and holding the id of a wider camera of
     * that facing; zero means none was found, which is why zooming out checks for a value above
     * zero.
     */
    private int[] wideAngleCameraIds = new int[2];
    /**
     * Capture-rate divisor for time-lapse profiles, reloaded from the timeLapseSpeedInt setting
     * each time a time-lapse profile is chosen.
     */
    private int timeLapseFactor = 4;
    private boolean photoMode = true;
    private boolean wideAngle = false;
    private boolean fullScreen = false;
    private boolean soundOn = false;
    private boolean timeLapse = false;
    private boolean videoPaused = false;
    private boolean premium = false;
    private boolean zoomSupported = false;
    private boolean flashSupported = false;
    private boolean exposureSupported = false;
    private boolean sceneSupported = false;
    private boolean whiteBalanceSupported = false;
    private boolean effectsSupported = false;
    /**
     * Set by requestFrame and consumed by the next drawFrame; frames arriving without it only
     * refresh previewBitmap and are not sent.
     */
    private boolean snapshotRequested = false;
    /**
     * showHud says whether drawHud paints the HUD at all; scheduleHudHide says whether the next
     * drawHud should post the delayed hideHud, so one hide is posted per reveal.
     */
    private boolean showHud = true;
    private boolean scheduleHudHide = true;
    /**
     * Time the last frame went out; sendFrame resets it to zero so that the next frame poll asks
     * for a fresh preview frame instead of resending.
     */
    private long lastFrameSentTime = 0L;
    private LocationHandler locationHandler = null;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private Context context;
    private MediaFileStore mediaFileStore;
    private PreferenceStore settings;
    private ServiceConnection connection;
    private SAFileTransfer fileTransfer;
    private OrientationListener orientationListener;
    /**
     * Created on the constructing thread, so receiver work, delayed HUD hiding and audio byte
     * sending all run on that thread's Looper.
     */
    private Handler handler;
    private BroadcastReceiver receiver;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler binds to the calling
     * thread; the camera itself is not opened here but on the first watch message or live-view
     * broadcast.
     */
    CameraController(Context context, ServiceConnection connection, SAFileTransfer fileTransfer) {
        Logger.debug("CameraController()");
        this.context = context;
        mediaFileStore = new MediaFileStore(context);
        settings = PreferenceStore.getInstance(context);
        this.connection = connection;
        this.fileTransfer = fileTransfer;
        // Location updates start here when the locationTags setting is on and fine location is
        // granted; later calls reuse the same LocationHandler.
        enableLocation();
        orientationListener = new OrientationListener();
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // The accelerometer feeds OrientationListener at UI rate, and its rotation is used for
            // EXIF tags, recorder orientation hints and preview frame rotation; dispose
            // unregisters it.
            sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
        handler = new Handler();
        receiver = new BroadcastReceiver() {
            // Runs on the handler thread and covers two cases: with an open camera in any state
            // but wait it moves the preview between the live-view activity and the offscreen
            // texture, and with no camera it finishes an initialisation that processData deferred
            // to the live view.
            private void handleIntent(Intent intent) {
                Logger.debug("Camera.mReceiver onReceive(" + intent.getAction() + ")");
                // dispose sets receiver to null, so tasks posted before unregistering but run
                // after dispose do nothing.
                if (receiver != null) {
                    if (camera != null) {
                        if (cameraState != CameraState.wait) {
                            if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_PREPARED")) {
                                // While a recorder exists the camera stays on its current target;
                                // handing it to the activity only happens between recordings.
                                if (LiveViewActivity.instance != null && recorder == null) {
                                    LiveViewActivity.instance.setCamera(camera);
                                }
                                return;
                            }
                            if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_CLOSED")) {
                                // Closing the live view ends a recording: the state goes to wait
                                // first so incoming preview frames are dropped, then stopVideo
                                // saves the file and sends the last frame.
                                if (cameraState == CameraState.video) {
                                    setCameraState(CameraState.wait);
                                    stopVideo();
                                }
                                try {
                                    // move the preview back to the offscreen texture
                                    camera.stopPreview();
                                    camera.setPreviewTexture(surfaceTexture);
                                    camera.startPreview();
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.report("Set preview texture failed", e);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    // Only reached with no camera, or with a camera in the wait state, where the
                    // camera == null test fails and nothing happens; init opens the camera and the
                    // activity, if present, receives it before settings go to the watch.
                    if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_PREPARED") && camera == null && init()) {
                        LiveViewActivity activity = LiveViewActivity.instance;
                        if (activity != null) {
                            activity.setCamera(camera);
                            sendSettings();
                            sendInitialMode();
                            checkMemory();
                        }
                    }
                }
            }

            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    // The intent is handled later on the handler's thread instead of inside the
                    // broadcast dispatch, so it is ordered with other work posted to that handler.
                    handler.post(() -> handleIntent(intent));
                }
            }
        };
        IntentFilter filter = new IntentFilter("INTENT_ACTION_LIVEVIEW_PREPARED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_CLOSED");
        // Both actions share one receiver, which dispose unregisters.
        this.context.registerReceiver(receiver, filter);
        if (settings.isBillingEnabled()) {
            // Billing is set up on a separate thread and only when the billing setting is on;
            // billingManager stays null otherwise, and dispose checks for that.
            new Thread(() -> initBilling()).start();
        }
    }

    /**
     * Shown when capture begins, after focusing: a 30-pixel yellow circle against the 70-pixel one
     * of sendFocusingFrame, drawn on a copy so previewBitmap stays unmarked.
     */
    private void sendFocusedFrame() {
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        overlayCanvas.drawCircle(screenWidth / 2, screenHeight / 2, 30.0F, focusPaint);
        Bitmap bitmap = previewBitmap.copy(BITMAP_CONFIG, true);
        new Canvas(bitmap).drawBitmap(overlayBitmap, 0.0F, 0.0F, null);
        sendFrame(bitmap);
    }

    private void sendBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] bytes = stream.toByteArray();
        // JPEG at quality 50. NO_WRAP keeps the payload on one line.
        connection.sendMessage("data:i;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
        // Read by frame polls (command 7) to decide between a new preview frame and resending the
        // HUD frame.
        lastFrameSentTime = System.currentTimeMillis();
    }

    private void sendMessage(String message) {
        Logger.debug("Camera.sendMessage: " + message);
        connection.sendMessage(message);
    }

    /**
     * Builds the one-line text for the current mode from the same fields drawHud uses and sends it
     * with the md prefix.
     */
    private void sendModeInfo() {
        String info = "";
        switch (mode) {
            case zoom:
                // zoom 20 gives 20 / 10.0 + 1.0 = 3.0, shown as "x3.0"; the wide-angle value -5
                // gives x0.5.
                info = context.getString(R.string.zoom) + ": x" + round(zoom / 10.0 + 1.0);
                break;
            case exposure:
                // The compensation index times the camera's step: 3 with a step of 1/3 shows
                // "+1.0 EV", -2 with a step of 0.5 shows "-1.0 EV".
                info = "(+/-) : " + (exposure > 0 ? "+" : "") + round(exposure * exposureStep) + " EV";
                break;
            case flash:
                info = context.getString(R.string.flash) + ": " + flashMode;
                break;
            case scene:
                info = context.getString(R.string.scene) + ": " + sceneMode;
                break;
            case wb:
                // Shortens the two longest white-balance names so the text fits, for example "WB:
                // cloudy" instead of cloudy_daylight.
                info = "WB: " + whiteBalance.toString().replace("warm_fluorescent", "warm").replace("cloudy_daylight", "cloudy");
                break;
            case effect:
                info = context.getString(R.string.effect) + ": " + colorEffect;
                break;
            default:
                break;
        }
        Logger.debug("Camera.sendModeInfo: " + info);
        sendMessage(MessagePrefix.md + info);
    }

    /**
     * Sends the first mode line after initialisation; on the wide-angle camera zoom is set to -5
     * first so the line reads x0.5.
     */
    private void sendInitialMode() {
        if (!premium && !isFree) {
            sendMessage(MessagePrefix.md + context.getString(R.string.get_premium_title));
        } else {
            if (wideAngle) {
                // subInit resets zoom to zero, so this display value has to be reapplied after
                // each reopen of the wide camera.
                zoom = -5;
            }
            sendModeInfo();
        }
    }

    /**
     * After sending, the timestamp is reset to zero so the next poll always arms a new preview
     * frame instead of resending a marked frame such as the focus circle or a saved picture.
     */
    private void sendFrame(Bitmap bitmap) {
        sendBitmap(bitmap);
        lastFrameSentTime = 0L;
    }

    private void sendFocusingFrame() {
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        overlayCanvas.drawCircle(screenWidth / 2, screenHeight / 2, 70.0F, focusPaint);
        Bitmap bitmap = previewBitmap.copy(BITMAP_CONFIG, true);
        new Canvas(bitmap).drawBitmap(overlayBitmap, 0.0F, 0.0F, null);
        sendFrame(bitmap);
    }

    /**
     * Sends the capture options as one ';'-separated record: photo size list, chosen photo size,
     * video type list, chosen video type, SDK level and a 1/0 premium flag.
     */
    private void sendSettings() {
        String photoSizeList = settings.getString("photoSizeList" + cameraId);
        String photoSize = settings.getString("photoSize" + cameraId);
        String videoTypeList = getVideoTypeList(cameraId);
        String videoType = settings.getString("videoType" + cameraId);
        int sdk = Build.VERSION.SDK_INT;
        String data = photoSizeList + ";" + photoSize + ";" + videoTypeList + ";" + videoType + ";" + sdk + ";"
                + (premium ? '1' : '0');
        // When the connected peer app has the name tested here, the record gains two leading
        // fields, the camera facing as back or front and the stored flash mode.
        String message = isFree && connection.getConnectedPeerAgent().getAppName().equals("CameraWidget")
                ? (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? "back" : "front") + ";"
                + settings.getString("flashMode", FlashMode.auto.toString()) + ";" + data : data;
        sendMessage(MessagePrefix.se + message);
    }

    /**
     * Draws the recording label (and the time-lapse factor on a second line) as white text over a
     * black copy shifted by two pixels, then sends it composited on a copy of the preview.
     */
    private void sendRecordingFrame() {
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        titlePaint.setColor(Color.BLACK);
        float centerX = screenWidth / 2;
        float centerY = screenHeight / 2;
        float shadowX = centerX + 2.0F;
        overlayCanvas.drawText("Video recording", shadowX, centerY + 2.0F, titlePaint);
        titlePaint.setColor(Color.WHITE);
        overlayCanvas.drawText("Video recording", centerX, centerY, titlePaint);
        if (timeLapse) {
            String text = "Time-lapse: " + timeLapseFactor + "x";
            // The second line sits one text height plus three pixels lower: with text size 30 that
            // is 33 pixels below the centre.
            float lineY = centerY + (titlePaint.getTextSize() + 3.0F);
            titlePaint.setColor(Color.BLACK);
            overlayCanvas.drawText(text, shadowX, 2.0F + lineY, titlePaint);
            titlePaint.setColor(Color.WHITE);
            overlayCanvas.drawText(text, centerX, lineY, titlePaint);
        }
        // Taken before the overlay is composited, so the frame sent when recording stops carries
        // no label.
        lastFrame = previewBitmap.copy(BITMAP_CONFIG, false);
        Bitmap bitmap = previewBitmap.copy(BITMAP_CONFIG, true);
        new Canvas(bitmap).drawBitmap(overlayBitmap, 0.0F, 0.0F, null);
        sendFrame(bitmap);
    }

    private void setCameraState(CameraState state) {
        Logger.debug("Camera.setCameraState: " + cameraState + " -> " + state);
        cameraState = state;
    }

    /**
     * Steps through ColorEffect by step (+1 or -1), wrapping at both ends, until the camera lists
     * the value; the first supported one is applied and stored, and if the walk returns to the
     * start the old effect is kept.
     */
    private void cycleColorEffect(int step) {
        Camera.Parameters parameters = camera.getParameters();
        int start = colorEffect.ordinal();
        // The next index is always taken from the enum just tried, so wrapping carries on: from
        // aqua with +1 the index is 9, which wraps to none, then mono, and so on.
        for (int index = start + step; index != start; index = colorEffect.ordinal() + step) {
            if (index < 0) {
                colorEffect = ColorEffect.values()[ColorEffect.values().length - 1];
            } else if (index >= ColorEffect.values().length) {
                colorEffect = ColorEffect.values()[0];
            } else {
                colorEffect = ColorEffect.values()[index];
            }
            String value = colorEffect.toString();
            if (parameters.getSupportedColorEffects().contains(value)) {
                parameters.setColorEffect(value);
                camera.setParameters(parameters);
                settings.putString("colorEffect", value);
                return;
            }
        }
        // A full circle without a supported value leaves colorEffect unchanged, since the walk
        // ends exactly where it began.
        colorEffect = ColorEffect.values()[start];
    }

    /**
     * Tags crash reports with the stored photo size and video type of the camera just opened;
     * subInit calls it after setupSizes, which may have stored a default size.
     */
    private void setCrashlyticsKeys() {
        Logger.debug("Camera.setCrashlyticsKeys()");
        crashlytics.setCustomKey("Cam Photo" + cameraId, settings.getString("photoSize" + cameraId));
        crashlytics.setCustomKey("Cam Video" + cameraId, settings.getString("videoType" + cameraId));
    }

    /**
     * Clamps to the camera's range before applying: with a range of -12..12, a request of 13
     * applies 12. The value is also stored so setupParameters can restore it.
     */
    private void setExposure(int value) {
        if (value < minExposure) {
            value = minExposure;
        } else if (value > maxExposure) {
            value = maxExposure;
        }
        Camera.Parameters parameters = camera.getParameters();
        exposure = value;
        parameters.setExposureCompensation(value);
        camera.setParameters(parameters);
        settings.putInt("exposure", exposure);
    }

    /**
     * Walks FlashMode like the other cycle methods; choosing a supported flash mode also resets a
     * non-auto scene mode to auto and reveals the HUD so the forced change is visible.
     */
    private void cycleFlashMode(int step) {
        Camera.Parameters parameters = camera.getParameters();
        int start = flashMode.ordinal();
        for (int index = start + step; index != start; index = flashMode.ordinal() + step) {
            if (index < 0) {
                flashMode = FlashMode.values()[FlashMode.values().length - 1];
            } else if (index >= FlashMode.values().length) {
                flashMode = FlashMode.values()[0];
            } else {
                flashMode = FlashMode.values()[index];
            }
            String value = flashMode.toString();
            if (parameters.getSupportedFlashModes().contains(value)) {
                if (sceneSupported) {
                    SceneMode auto = SceneMode.auto;
                    if (sceneMode != auto) {
                        parameters.setSceneMode(auto.toString());
                        settings.putString("sceneMode", auto.toString());
                        sceneMode = auto;
                        scheduleHudHide = true;
                        showHud = true;
                    }
                }
                parameters.setFlashMode(value);
                camera.setParameters(parameters);
                settings.putString("flashMode", value);
                return;
            }
        }
        // No other supported flash mode exists, so the current one is kept.
        flashMode = FlashMode.values()[start];
    }

    /**
     * Used by the direct flash commands (202 to 210), which unlike cycleFlashMode leave the scene
     * mode and the in-memory flashMode field as they are.
     */
    private void setFlashMode(FlashMode flash) {
        // The front camera is skipped, and a value the camera does not list is ignored.
        if (camera != null && cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            String value = flash.toString();
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFlashModes().contains(value)) {
                parameters.setFlashMode(value);
                camera.setParameters(parameters);
                settings.putString("flashMode", value);
            }
        }
    }

    /**
     * Read by the preview callback on every frame, so the change applies from the next frame;
     * stored so init restores it.
     */
    private void setFullScreen(boolean enabled) {
        Logger.debug("Camera.setFullScreen: " + enabled);
        fullScreen = enabled;
        settings.putBoolean("fullScreen", enabled);
    }

    /**
     * Any exception while arming is reported instead of thrown, so a frame request against a
     * failing camera does not abort the command that caused it.
     */
    private void setOneShotPreviewCallback() {
        try {
            Camera camera = this.camera;
            if (camera != null) {
                camera.setOneShotPreviewCallback(previewCallback);
            }
        } catch (Exception e) {
            Logger.report("CameraController.setOneShotPreviewCallback ERROR: " + e.toString(), e);
        }
    }

    /**
     * Runs an autofocus pass before capture when the camera lists auto focus; in every other case,
     * including failed autofocus, it goes straight to takeMedia so the capture still happens.
     */
    private void autoFocus() {
        Logger.debug("Camera.autoFocus()");
        if (camera != null) {
            if (autoFocusCallback == null) {
                // Created once and reused for later autofocus passes.
                autoFocusCallback = (success, focusCamera) -> onAutoFocus(success, focusCamera);
            }
            List<String> focusModes = null;
            try {
                focusModes = camera.getParameters().getSupportedFocusModes();
            } catch (RuntimeException e) {
                Logger.report("gearCamera", e);
                // An empty-parameters failure is tolerated and leaves focusModes null, so capture
                // proceeds without focusing; any other runtime error is rethrown.
                if (!e.getMessage().contains("getParameters failed (empty parameters)")) {
                    throw e;
                }
            }
            if (focusModes != null && focusModes.contains("auto")) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    Logger.report("gearCamera", e);
                    // An "autoFocus failed" error cancels the pending focus and captures
                    // unfocused; other errors propagate.
                    if (!e.getMessage().contains("autoFocus failed")) {
                        throw e;
                    }
                    camera.cancelAutoFocus();
                    takeMedia(true);
                }
            } else {
                takeMedia(true);
            }
        }
    }

    /**
     * Walks SceneMode like the other cycle methods; applying a scene also resets white balance to
     * auto and forces flash to off unless it is auto, revealing the HUD when either changes.
     */
    private void cycleSceneMode(int step) {
        Camera.Parameters parameters = camera.getParameters();
        int start = sceneMode.ordinal();
        for (int index = start + step; index != start; index = sceneMode.ordinal() + step) {
            if (index < 0) {
                sceneMode = SceneMode.values()[SceneMode.values().length - 1];
            } else if (index >= SceneMode.values().length) {
                sceneMode = SceneMode.values()[0];
            } else {
                sceneMode = SceneMode.values()[index];
            }
            String value = sceneMode.toString();
            if (parameters.getSupportedSceneModes().contains(value)) {
                if (whiteBalanceSupported) {
                    WhiteBalance auto = WhiteBalance.auto;
                    if (whiteBalance != auto) {
                        parameters.setWhiteBalance(auto.toString());
                        settings.putString("whiteBalance", auto.toString());
                        whiteBalance = auto;
                        scheduleHudHide = true;
                        showHud = true;
                    }
                }
                // Flash auto is left alone and off is already off, so only on and torch are turned
                // off here.
                if (flashSupported) {
                    if (flashMode != FlashMode.auto) {
                        FlashMode off = FlashMode.off;
                        if (flashMode != off) {
                            parameters.setFlashMode(off.toString());
                            settings.putString("flashMode", off.toString());
                            flashMode = off;
                            scheduleHudHide = true;
                            showHud = true;
                        }
                    }
                }
                parameters.setSceneMode(value);
                camera.setParameters(parameters);
                settings.putString("sceneMode", value);
                return;
            }
        }
        sceneMode = SceneMode.values()[start];
    }

    /**
     * Works in whole MiB: heap limit 256 with 100 allocated and 30 of that free gives 256 - (100 -
     * 30) = 186 available; below 20 the watch gets a warning and a non-fatal report is recorded.
     */
    private void checkMemory() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory() / 1048576L;
        long total = runtime.totalMemory() / 1048576L;
        long free = runtime.freeMemory() / 1048576L;
        long available = max - (total - free);
        Logger.debug("Memory: " + available + " (" + max + ", " + total + ", " + free + ")");
        if (available < 20L) {
            sendMessage(MessagePrefix.ip + context.getString(R.string.no_memory_left_on_device));
            crashlytics.recordException(new Exception("no_memory_left_on_device"));
        }
    }

    /**
     * Walks WhiteBalance like the other cycle methods; applying a value also resets a non-auto
     * scene mode to auto.
     */
    private void cycleWhiteBalance(int step) {
        Camera.Parameters parameters = camera.getParameters();
        int start = whiteBalance.ordinal();
        for (int index = start + step; index != start; index = whiteBalance.ordinal() + step) {
            if (index < 0) {
                whiteBalance = WhiteBalance.values()[WhiteBalance.values().length - 1];
            } else if (index >= WhiteBalance.values().length) {
                whiteBalance = WhiteBalance.values()[0];
            } else {
                whiteBalance = WhiteBalance.values()[index];
            }
            String value = whiteBalance.toString();
            // camera parameter values use '-' where the enum names use '_'
            if (parameters.getSupportedWhiteBalance().contains(value.replace('_', '-'))) {
                if (sceneSupported) {
                    SceneMode auto = SceneMode.auto;
                    if (sceneMode != auto) {
                        parameters.setSceneMode(auto.toString());
                        settings.putString("sceneMode", auto.toString());
                        sceneMode = auto;
                        scheduleHudHide = true;
                        showHud = true;
                    }
                }
                parameters.setWhiteBalance(value.replace('_', '-'));
                camera.setParameters(parameters);
                // The setting keeps the enum spelling with '_', which setupParameters converts
                // back when restoring.
                settings.putString("whiteBalance", value);
                return;
            }
        }
        whiteBalance = WhiteBalance.values()[start];
    }

    /**
     * Sends a reduced JPEG of the given capture to the watch as a file transfer: decode bounds,
     * pick a sample size, decode, re-encode at quality 85 into the external cache, copy the
     * orientation tag, then announce and send.
     */
    private void copyToWatch(File file) {
        if (file == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        // Aims for about three times the screen size: a 4000x3000 photo on a 360x360 screen gives
        // min(4000/360/3, 3000/360/3) = min(3, 2) = 2.
        options.inSampleSize = Math.min(options.outWidth / screenWidth / 3, options.outHeight / screenHeight / 3);
        Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (picture == null) {
            Logger.error("copyToWatch(picture == null)");
            return;
        }
        File cacheFile = new File(getContext().getExternalCacheDir(), file.getName());
        try (FileOutputStream stream = new FileOutputStream(cacheFile)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            picture.recycle();
            stream.flush();
            ExifInterface sourceExif = new ExifInterface(file.getAbsolutePath());
            ExifInterface copyExif = new ExifInterface(cacheFile.getAbsolutePath());
            // The re-encoded JPEG carries no orientation tag of its own, so the source's tag is
            // copied onto it for the watch to rotate the image.
            copyExif.setAttribute("Orientation", sourceExif.getAttribute("Orientation"));
            copyExif.saveAttributes();
            sendMessage(MessagePrefix.fs.toString());
            fileTransfer.send(connection.getConnectedPeerAgent(), cacheFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps to 0..maxZoom and applies immediately; zoom holds the clamped value, so a step past
     * the top, like 90 + 10 with a maximum of 99, lands on 99.
     */
    private void setZoom(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > maxZoom) {
            value = maxZoom;
        }
        Camera.Parameters parameters = camera.getParameters();
        zoom = value;
        parameters.setZoom(value);
        camera.setParameters(parameters);
    }

    /**
     * Deletes the last capture either as a plain file, followed by a media scan so the gallery
     * drops it, or as a document through its uri; both references are cleared either way.
     */
    private void deleteFile() {
        Logger.debug("Camera.deleteFile()");
        if (mediaUri == null) {
            File file = mediaFile;
            if (file == null) {
                return;
            }
            String absolutePath = file.getAbsolutePath();
            if (mediaFile.delete()) {
                scanFile(absolutePath);
            }
        } else {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), mediaUri);
            } catch (IllegalArgumentException | FileNotFoundException e) {
                Logger.report("gearCamera", e);
                e.printStackTrace();
            }
        }
        mediaUri = null;
        mediaFile = null;
    }

    /**
     * Builds and prepares a video recorder on the unlocked camera; audio source failures retry the
     * whole setup recursively with the next source, and the chosen profile's file format decides
     * the output file type.
     */
    private void setupMediaRecorder(boolean withAudio, int audioSource) {
        Logger.debug("Camera.setupMediaRecorder(" + withAudio + ", " + audioSource + ")");
        CamcorderUtils.CaptureType type = CamcorderUtils.CaptureType.video;
        (recorder = new MediaRecorder()).setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Tags the video with the current device rotation so players show it upright.
        recorder.setOrientationHint(orientationListener.rotation);
        if (enableLocation()) {
            Location location = locationHandler.getLocation();
            if (location != null) {
                recorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }
        }
        CamcorderProfile profile;
        if (!premium && !isFree) {
            profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            try {
                if (withAudio) {
                    // on failure fall back to the next audio source: CAMCORDER -> MIC -> DEFAULT
                    if (audioSource == MediaRecorder.AudioSource.DEFAULT) {
                        try {
                            recorder.setAudioSource(audioSource);
                        } catch (RuntimeException e) {
                            Logger.report(e.getMessage(), e);
                        }
                    } else if (audioSource == MediaRecorder.AudioSource.MIC) {
                        try {
                            recorder.setAudioSource(audioSource);
                        } catch (RuntimeException e) {
                            Logger.report(e.getMessage(), e);
                            recorder.release();
                            recorder = null;
                            setupMediaRecorder(withAudio, MediaRecorder.AudioSource.DEFAULT);
                            return;
                        }
                    } else if (audioSource == MediaRecorder.AudioSource.CAMCORDER) {
                        try {
                            recorder.setAudioSource(audioSource);
                        } catch (RuntimeException e) {
                            Logger.report(e.getMessage(), e);
                            recorder.release();
                            recorder = null;
                            setupMediaRecorder(withAudio, MediaRecorder.AudioSource.MIC);
                            return;
                        }
                    }
                }
                recorder.setProfile(profile);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Logger.report(e.getMessage(), e);
            }
        } else {
            profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            try {
                String videoType = settings.getString("videoType" + cameraId);
                timeLapse = false;
                boolean notFound = true;
                // qualities 4..8, then their time-lapse (1000+) and high-speed (2000+) variants
                int offset = 0;
                for (int pass = 0; pass < 3 && notFound; pass++) {
                    // Walks qualities 8 down to 4 for the current offset; the first profile the
                    // camera has whose name equals the stored video type wins, so the stored type
                    // picks both quality and whether time-lapse or high-speed applies.
                    for (int quality = CamcorderProfile.QUALITY_2160P + offset; quality >= offset + CamcorderProfile.QUALITY_480P; quality--) {
                        if (!CamcorderProfile.hasProfile(cameraId, quality)
                                || !videoType.equals(CamcorderUtils.getQualityName(quality))) {
                            continue;
                        }
                        profile = CamcorderProfile.get(cameraId, quality);
                        if (quality >= CamcorderProfile.QUALITY_TIME_LAPSE_480P && quality <= CamcorderProfile.QUALITY_TIME_LAPSE_2160P) {
                            timeLapse = true;
                            int factor = timeLapseFactor = settings.getInt("timeLapseSpeedInt", 4);
                            // Time-lapse captures slower than playback: a 30 fps profile with
                            // factor 4 captures at 7.5 fps, so playback runs four times faster. No
                            // audio source is set, since the recorder records no sound in
                            // time-lapse.
                            recorder.setCaptureRate((double) profile.videoFrameRate / factor);
                        } else if (withAudio) {
                            // The camcorder audio source is set before setProfile, which applies
                            // the profile's audio settings.
                            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                        }
                        recorder.setProfile(profile);
                        notFound = false;
                        break;
                    }
                    offset += 1000;
                }
                // No stored type matched any available profile, so the QUALITY_HIGH profile is
                // used with the same CAMCORDER to MIC to DEFAULT audio fallback as above.
                if (notFound) {
                    if (withAudio && !timeLapse) {
                        switch (audioSource) {
                            case MediaRecorder.AudioSource.DEFAULT:
                                try {
                                    recorder.setAudioSource(audioSource);
                                } catch (RuntimeException e) {
                                    Logger.report(e.getMessage(), e);
                                }
                                break;
                            case MediaRecorder.AudioSource.MIC:
                                try {
                                    recorder.setAudioSource(audioSource);
                                } catch (RuntimeException e) {
                                    Logger.report(e.getMessage(), e);
                                    recorder.release();
                                    recorder = null;
                                    setupMediaRecorder(withAudio, MediaRecorder.AudioSource.DEFAULT);
                                    return;
                                }
                                break;
                            case MediaRecorder.AudioSource.CAMCORDER:
                                try {
                                    recorder.setAudioSource(audioSource);
                                } catch (RuntimeException e) {
                                    Logger.report(e.getMessage(), e);
                                    recorder.release();
                                    recorder = null;
                                    setupMediaRecorder(withAudio, MediaRecorder.AudioSource.MIC);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    recorder.setProfile(profile);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                Logger.report(e.getMessage(), e);
            }
        }
        ParcelFileDescriptor descriptor = null;
        try {
            // An empty uri from the media store means no document uri is available, so the
            // recorder writes to a plain file instead; with a uri it writes through a read-write
            // file descriptor.
            if ((mediaUri = mediaFileStore.createMediaUri(type, profile.fileFormat)).toString().isEmpty()) {
                mediaUri = null;
                File file = mediaFileStore.createMediaFile(type, profile.fileFormat);
                mediaFile = file;
                if (file != null) {
                    recorder.setOutputFile(file.getAbsolutePath());
                }
            } else {
                descriptor = context.getContentResolver().openFileDescriptor(mediaUri, "rw");
                recorder.setOutputFile(descriptor.getFileDescriptor());
            }
            recorder.prepare();
            // From prepare on, the recorder writes through its own copy of the descriptor.
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.report(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Paints one line per supported setting (flash, exposure, white balance, effect, scene) on the
     * overlay, centred on the screen, then composites it onto previewBitmap itself; it does
     * nothing while showHud is false.
     */
    private void drawHud() {
        if (showHud) {
            float lineHeight = hudPaint.getTextSize() + 6.0F;
            String sceneText = "";
            String flashText;
            float totalWidth;
            float lineCount;
            if (flashSupported) {
                flashText = context.getString(R.string.flash) + ": " + flashMode;
                totalWidth = hudPaint.measureText(flashText);
                lineCount = 1.0F;
            } else {
                totalWidth = 0.0F;
                lineCount = 0.0F;
                flashText = "";
            }
            String exposureText;
            if (exposureSupported) {
                exposureText = context.getString(R.string.exposure) + ": " + (exposure > 0 ? "+" : "")
                        + round(exposure * exposureStep) + " EV";
                totalWidth += hudPaint.measureText(exposureText);
                lineCount += 1.0F;
            } else {
                exposureText = "";
            }
            String whiteBalanceText;
            if (whiteBalanceSupported) {
                whiteBalanceText = "WB: " + whiteBalance.toString().replace("warm_fluorescent", "warm").replace("cloudy_daylight", "cloudy");
                totalWidth += hudPaint.measureText(whiteBalanceText);
                lineCount += 1.0F;
            } else {
                whiteBalanceText = "";
            }
            String effectText;
            if (effectsSupported) {
                effectText = context.getString(R.string.effect) + ": " + colorEffect;
                totalWidth += hudPaint.measureText(effectText);
                lineCount += 1.0F;
            } else {
                effectText = "";
            }
            if (sceneSupported) {
                sceneText = context.getString(R.string.scene) + ": " + sceneMode;
                totalWidth += hudPaint.measureText(sceneText);
                lineCount += 1.0F;
            }
            // x centres a line of average width and y centres the block: text size 24 gives
            // 30-pixel lines, so three lines on a 360-pixel screen start at (360 - 2 * 30) / 2 + 7
            // = 157.
            float x = (screenWidth - totalWidth / lineCount) / 2.0F;
            float y = (screenHeight - (lineCount - 1.0F) * lineHeight) / 2.0F + 7.0F;
            overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // each line is drawn twice: a black shadow, then white (default) or yellow (changed) text
            if (flashSupported) {
                hudPaint.setColor(Color.BLACK);
                overlayCanvas.drawText(flashText, x + 2.0F, y + 2.0F, hudPaint);
                hudPaint.setColor(flashMode != FlashMode.auto && flashMode != FlashMode.off ? Color.YELLOW : Color.WHITE);
                overlayCanvas.drawText(flashText, x, y, hudPaint);
                y += lineHeight;
            }
            if (exposureSupported) {
                hudPaint.setColor(Color.BLACK);
                overlayCanvas.drawText(exposureText, x + 2.0F, y + 2.0F, hudPaint);
                hudPaint.setColor(exposure == 0 ? Color.WHITE : Color.YELLOW);
                overlayCanvas.drawText(exposureText, x, y, hudPaint);
                y += lineHeight;
            }
            if (whiteBalanceSupported) {
                hudPaint.setColor(Color.BLACK);
                overlayCanvas.drawText(whiteBalanceText, x + 2.0F, y + 2.0F, hudPaint);
                hudPaint.setColor(whiteBalance == WhiteBalance.auto ? Color.WHITE : Color.YELLOW);
                overlayCanvas.drawText(whiteBalanceText, x, y, hudPaint);
                y += lineHeight;
            }
            if (effectsSupported) {
                hudPaint.setColor(Color.BLACK);
                overlayCanvas.drawText(effectText, x + 2.0F, y + 2.0F, hudPaint);
                hudPaint.setColor(colorEffect == ColorEffect.none ? Color.WHITE : Color.YELLOW);
                overlayCanvas.drawText(effectText, x, y, hudPaint);
                y += lineHeight;
            }
            if (sceneSupported) {
                hudPaint.setColor(Color.BLACK);
                overlayCanvas.drawText(sceneText, x + 2.0F, 2.0F + y, hudPaint);
                hudPaint.setColor(sceneMode == SceneMode.auto ? Color.WHITE : Color.YELLOW);
                overlayCanvas.drawText(sceneText, x, y, hudPaint);
            }
            // Unlike other marked frames this draws onto previewBitmap directly, so the HUD stays
            // in it until the next preview frame overwrites it.
            new Canvas(previewBitmap).drawBitmap(overlayBitmap, 0.0F, 0.0F, null);
            if (scheduleHudHide) {
                scheduleHudHide = false;
                // hideHud only clears showHud, two seconds later; scheduleHudHide is cleared first
                // so repeated draws post a single hide.
                handler.postDelayed(() -> hideHud(), 2000L);
            }
        }
    }

    /**
     * Reports an error both to the watch, with the er prefix, and on the phone as a long Toast of
     * the same string resource.
     */
    private void showError(int messageId) {
        sendMessage(MessagePrefix.er + context.getString(messageId));
        // A Toast needs a Looper on its thread, so it is shown on the main thread, whose Looper
        // outlives it.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, Html.fromHtml(context.getString(messageId)), Toast.LENGTH_LONG).show());
    }

    /**
     * Returns the stored list of video types for a camera, rebuilding it from the camera's
     * profiles when the list or the stored type is empty.
     */
    private String getVideoTypeList(int id) {
        String listKey = "videoTypeList" + id;
        String typeKey = "videoType" + id;
        String typeList = settings.getString(listKey);
        String videoType = settings.getString(typeKey);
        if (!premium && !isFree || typeList.isEmpty() || videoType.isEmpty()) {
            List<String> types = new ArrayList<>();
            String selectedType = "";
            if (videoType.isEmpty()) {
                // Picks the highest standard quality, 8 down to 4, that the camera has and whose
                // name is not "NON"; this becomes the default type.
                for (int quality = CamcorderProfile.QUALITY_2160P; quality >= CamcorderProfile.QUALITY_480P; quality--) {
                    if (CamcorderProfile.hasProfile(id, quality)) {
                        String name = CamcorderUtils.getQualityName(quality);
                        if (!name.equals("NON")) {
                            selectedType = name;
                            break;
                        }
                    }
                }
            }
            int offset = 0;
            for (int pass = 0; pass < 3; pass++) {
                // Same three passes as setupMediaRecorder: standard, then time-lapse, then
                // high-speed qualities, each from highest to lowest, so the list order is fixed by
                // these offsets.
                for (int quality = CamcorderProfile.QUALITY_2160P + offset; quality >= CamcorderProfile.QUALITY_480P + offset; quality--) {
                    if (CamcorderProfile.hasProfile(id, quality)) {
                        String name = CamcorderUtils.getQualityName(quality);
                        if (!name.equals("NON")) {
                            types.add(name);
                            if (!premium && !isFree && quality < 8) {
                                selectedType = name;
                            }
                        }
                    }
                }
                offset += 1000;
            }
            // Stored before reading the list back, so the returned string is in the store's own
            // list format.
            settings.putString(typeKey, selectedType);
            settings.putStringList(listKey, types);
            typeList = settings.getString(listKey);
        }
        return typeList;
    }

    /**
     * Sends the frame kept from the recording, if any, then the tr message; used when recording
     * stops.
     */
    private void sendLastFrame() {
        Bitmap frame = lastFrame;
        if (frame != null) {
            sendFrame(frame.copy(BITMAP_CONFIG, true));
        }
        sendMessage(MessagePrefix.tr.toString());
    }

    /**
     * Checks permissions, allocates the watch-sized bitmaps and paints, creates the preview
     * callback and then opens the camera through subInit; returns false when a permission is
     * missing or the camera cannot be opened.
     */
    private boolean init() {
        Logger.debug("Camera.init()");
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        for (String permission : permissions) {
            // The first missing permission stops initialisation and opens the phone app's launch
            // activity, where the user can grant it.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                showError(R.string.permissions_not_granted);
                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
                return false;
            }
        }
        (previewBitmap = Bitmap.createBitmap(screenWidth, screenHeight, BITMAP_CONFIG)).setDensity(DisplayMetrics.DENSITY_DEFAULT);
        // previewCanvas draws each scaled preview frame straight into previewBitmap, while the
        // ARGB_8888 overlay keeps transparency so it can be cleared and composited over it.
        previewCanvas = new Canvas(previewBitmap);
        (overlayBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)).setDensity(DisplayMetrics.DENSITY_DEFAULT);
        overlayCanvas = new Canvas(overlayBitmap);
        // Full screen defaults to on when never set.
        fullScreen = settings.getBoolean("fullScreen", true);
        // Cleared so the next frame builds a listener for the new preview callback.
        frameListener = null;
        if (focusPaint == null) {
            (focusPaint = new Paint()).setColor(Color.YELLOW);
            focusPaint.setStyle(Paint.Style.STROKE);
            focusPaint.setAntiAlias(true);
            focusPaint.setStrokeWidth(2.0F);
        }
        if (titlePaint == null) {
            (titlePaint = new Paint()).setColor(Color.WHITE);
            titlePaint.setAntiAlias(true);
            titlePaint.setStyle(Paint.Style.FILL);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(30.0F);
            titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        }
        if (hudPaint == null) {
            (hudPaint = new Paint()).setColor(Color.WHITE);
            hudPaint.setAntiAlias(true);
            hudPaint.setStyle(Paint.Style.FILL);
            hudPaint.setTextAlign(Paint.Align.LEFT);
            hudPaint.setTextSize(24.0F);
            hudPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
        // Each armed frame is scaled by a PreviewFrameTask, and its result is drawn by drawFrame;
        // the callback is one-shot, so nothing more arrives until requestFrame or sendHudFrame
        // arms it again.
        previewCallback = new Camera.PreviewCallback() {
            private void drawFrame(Bitmap bitmap) {
                previewCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                // During recording every drawn frame becomes the frame sent when recording stops.
                if (cameraState == CameraState.video) {
                    lastFrame = previewBitmap.copy(BITMAP_CONFIG, false);
                }
                // The request flag is consumed even in wait or saved, so a stale request never
                // sends a later frame.
                if (snapshotRequested) {
                    snapshotRequested = false;
                    if (cameraState != CameraState.wait && cameraState != CameraState.saved) {
                        drawHud();
                        sendBitmap(previewBitmap);
                    }
                }
            }

            @Override
            public void onPreviewFrame(byte[] data, Camera previewCamera) {
                try {
                    boolean fill = fullScreen;
                    // Frames are dropped while a photo is being taken or a saved picture is shown,
                    // so the watch keeps seeing the capture feedback.
                    if (cameraState == CameraState.wait || cameraState == CameraState.saved) {
                        return;
                    }
                    if (previewWidth == 0) {
                        Camera.Parameters parameters = previewCamera.getParameters();
                        previewWidth = parameters.getPreviewSize().width;
                        previewHeight = parameters.getPreviewSize().height;
                    }
                    // A 1280x720 preview upright (orientationIndex 0) on a 360x360 screen scales
                    // to 360 x 360*720/1280 = 360x202; portrait previews are always scaled to the
                    // screen height.
                    if (previewWidth > previewHeight) {
                        if (orientationListener.orientationIndex == 0) {
                            previewDisplayWidth = screenHeight;
                            previewDisplayHeight = screenHeight * previewHeight / previewWidth;
                        } else {
                            previewDisplayWidth = screenWidth;
                            previewDisplayHeight = screenWidth * previewHeight / previewWidth;
                        }
                    } else {
                        previewDisplayWidth = screenHeight * previewWidth / previewHeight;
                        previewDisplayHeight = screenHeight;
                    }
                    // Fill scales the short side up to the screen: 360x202 becomes 360*360/202 =
                    // 641 by 360, overflowing the width instead of leaving bands.
                    if (fill) {
                        if (previewDisplayWidth > previewDisplayHeight) {
                            previewDisplayWidth = previewDisplayWidth * screenHeight / previewDisplayHeight;
                            previewDisplayHeight = screenHeight;
                        } else {
                            previewDisplayHeight = previewDisplayHeight * screenWidth / previewDisplayWidth;
                            previewDisplayWidth = screenWidth;
                        }
                    }
                    PreviewFrameTask task = new PreviewFrameTask(data, previewDisplayWidth, previewDisplayHeight,
                            previewWidth, previewHeight, screenWidth, screenHeight, orientationListener.rotation,
                            cameraFacing);
                    if (frameListener == null) {
                        frameListener = bitmap -> drawFrame(bitmap);
                    }
                    task.setListener(frameListener);
                    task.execute();
                } catch (Exception e) {
                    Logger.report(e.getMessage(), e);
                    // A failed frame re-arms the callback so the stream of frames does not stop.
                    requestFrame();
                }
            }
        };
        // subInit opens the camera and sets state and parameters; its result is init's result.
        return subInit();
    }

    /**
     * Shows the last photo on the watch: scans a plain file into the gallery, decodes a reduced
     * copy, scales it to fit, applies the EXIF orientation, centres it on a screen-sized frame and
     * sends it followed by the tr message.
     */
    private void showPicture() {
        File file = mediaFile;
        if (file == null) {
            return;
        }
        if (mediaUri == null) {
            scanFile(file.getAbsolutePath());
        }
        // Set before decoding, so preview frames stop replacing the picture while it is prepared
        // and shown.
        setCameraState(CameraState.saved);
        // The options, including inSampleSize, are computed from the first picture and reused for
        // every later one.
        if (bitmapOptions == null) {
            (bitmapOptions = new BitmapFactory.Options()).inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), bitmapOptions);
            bitmapOptions.inJustDecodeBounds = false;
            // For a 4000x3000 photo on 360x360: max(11, 8) = 11, which the decoder rounds down to
            // a power of two, 8, giving 500x375.
            bitmapOptions.inSampleSize = Math.max(bitmapOptions.outWidth / screenWidth, bitmapOptions.outHeight / screenHeight);
        }
        Bitmap picture = BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), bitmapOptions);
        if (picture == null) {
            Logger.error("showPicture(picture == null) " + mediaFile.getAbsolutePath());
            return;
        }
        // Landscape fits the width and portrait the height: 500x375 becomes 360 x 375*360/500 =
        // 360x270.
        int width = screenWidth;
        int height = picture.getHeight() * screenWidth / picture.getWidth();
        if (picture.getWidth() < picture.getHeight()) {
            width = picture.getWidth() * screenHeight / picture.getHeight();
            height = screenHeight;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(picture, width, height, false);
        scaled.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        try {
            int orientation = new ExifInterface(mediaFile.getAbsolutePath()).getAttributeInt("Orientation", -1);
            Matrix matrix = new Matrix();
            // Rotating the scaled bitmap by the tag's transform shows it upright; an absent tag
            // (-1) or a normal one leaves the matrix as identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180.0F);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90.0F);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270.0F);
                    break;
                default:
                    break;
            }
            scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
        } catch (Exception e) {
            Logger.report(e.getMessage(), e);
        }
        // Centres the picture: a 360x270 picture on 360x360 gets top = 45, leaving bands above and
        // below.
        int left = (screenWidth - scaled.getWidth()) / 2;
        int top = (screenHeight - scaled.getHeight()) / 2;
        Bitmap frame = Bitmap.createBitmap(screenWidth, screenHeight, BITMAP_CONFIG);
        frame.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        new Canvas(frame).drawBitmap(scaled, left, top, null);
        sendFrame(frame);
        sendMessage(MessagePrefix.tr.toString());
    }

    /**
     * Chooses the photo size, publishes up to six offered sizes to the settings, and picks a
     * preview size with the same aspect ratio as the photo.
     */
    private void setupSizes(Camera.Parameters parameters) {
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        if (pictureSizes != null) {
            Camera.Size size = pictureSizes.get(0);
            Camera.Size wideSize = pictureSizes.get(pictureSizes.size() / 2);
            String savedSize;
            if (!premium && !isFree) {
                savedSize = "";
            } else {
                savedSize = settings.getString("photoSize" + cameraId);
            }
            List<String> offered = new ArrayList<>();
            List<String> standardSizes = new ArrayList<>();
            List<String> wideSizes = new ArrayList<>();
            List<String> squareSizes = new ArrayList<>();
            for (Camera.Size candidate : pictureSizes) {
                int width = candidate.width;
                int height = candidate.height;
                // Sizes under 900,000 pixels are ignored: 1280x720 (921,600) stays, 1024x768
                // (786,432) is dropped.
                if (width * height < 900000) {
                    continue;
                }
                // The label is what the watch shows and stores: 4000x3000 gives "4:3 (12.0 M)
                // 4000x3000", 1920x1080 gives "16:9 (2.1 M) 1920x1080" since 1.78 > 1.55.
                String label = (width == height ? "1:1 (" : (float) width / height > 1.55 ? "16:9 (" : "4:3 (")
                        + (int) (width * height / 100000.0F + 0.5) / 10.0F + " M) " + candidate.width + "x" + candidate.height;
                // A stored label that matches a size selects it; with no match the camera's first
                // listed size stays in use.
                if (savedSize.equals(label)) {
                    size = candidate;
                }
                if (width == height) {
                    squareSizes.add(label);
                    continue;
                }
                if ((float) width / height > 1.55) {
                    wideSizes.add(label);
                    wideSize = candidate;
                    continue;
                }
                standardSizes.add(label);
            }
            if (!premium && !isFree) {
                size = wideSize;
            } else {
                // For each aspect ratio the first listed size is offered, and for the back camera
                // a second one from the middle of that list: with five 4:3 sizes, index min(5/2 +
                // 1, 4) = 3.
                if (standardSizes.size() > 0) {
                    offered.add(standardSizes.get(0));
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && standardSizes.size() > 1) {
                        offered.add(standardSizes.get(Math.min(standardSizes.size() / 2 + 1, standardSizes.size() - 1)));
                    }
                }
                if (wideSizes.size() > 0) {
                    offered.add(wideSizes.get(0));
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && wideSizes.size() > 1) {
                        offered.add(wideSizes.get(wideSizes.size() / 2));
                    }
                }
                if (squareSizes.size() > 0) {
                    offered.add(squareSizes.get(0));
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && squareSizes.size() > 1) {
                        offered.add(squareSizes.get(squareSizes.size() / 2));
                    }
                }
                // With nothing saved, the first offered size, if any, becomes the stored choice.
                if (savedSize.isEmpty() && !offered.isEmpty()) {
                    settings.putString("photoSize" + cameraId, offered.get(0));
                }
                settings.putStringList("photoSizeList" + cameraId, offered);
            }
            parameters.setPictureSize(size.width, size.height);
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            // Zero here means no matching preview size was found, which leaves the camera's
            // preview size untouched and makes onPreviewFrame read it from the camera.
            previewHeight = 0;
            previewWidth = 0;
            int width = size.width;
            int height = size.height;
            // aspect ratio codes: 11 = 1:1, 169 = 16:9, 43 = 4:3
            int ratio = width == height ? 11 : (float) width / height > 1.55 ? 169 : 43;
            // Every matching candidate overwrites the previous one, so the last matching size in
            // the camera's list order is used.
            for (Camera.Size candidate : previewSizes) {
                int candidateWidth = candidate.width;
                // A size is skipped only when both sides are smaller than the screen: on 360x360,
                // 320x240 is skipped but 640x480 is kept.
                if (candidateWidth < screenWidth && candidate.height < screenHeight) {
                    continue;
                }
                int candidateHeight = candidate.height;
                if (ratio == (candidateWidth == candidateHeight ? 11 : (float) candidateWidth / candidateHeight > 1.55 ? 169 : 43)) {
                    previewWidth = candidateWidth;
                    previewHeight = candidateHeight;
                }
            }
            if (previewWidth > 0) {
                parameters.setPreviewSize(previewWidth, previewHeight);
            }
        }
    }

    /**
     * Returns false without starting anything only when auto-start is off and the SDK is below R;
     * otherwise it launches the live-view activity, and initialisation then continues in the
     * receiver when that activity is prepared.
     */
    private boolean startLiveView() {
        if (!settings.getBoolean("liveViewAutoStart") && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        Logger.debug("startLiveView()");
        Intent intent = new Intent(context, LiveViewActivity.class);
        // Starts as a new, cleared task that stays out of the history.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
        return true;
    }

    /**
     * Records which settings the camera supports and restores stored values into the given
     * parameters; callers apply them with setParameters afterwards.
     */
    private void setupParameters(Camera.Parameters parameters) {
        List<String> sceneModes = parameters.getSupportedSceneModes();
        // A setting counts as supported only with more than one choice, except flash, which only
        // needs a list; unsupported settings are left out of the HUD and skipped by mode cycling.
        sceneSupported = sceneModes != null && sceneModes.size() > 1;
        if (premium && sceneSupported) {
            String value = settings.getString("sceneMode", SceneMode.auto.toString());
            if (sceneModes.contains(value)) {
                sceneMode = SceneMode.valueOf(value);
                parameters.setSceneMode(value);
            }
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Flash is restored for every user, while scene, white balance, effect and exposure are
        // restored only when premium is set.
        flashSupported = flashModes != null;
        if (flashSupported) {
            String value;
            if (!premium && !isFree) {
                value = FlashMode.auto.toString();
            } else {
                value = settings.getString("flashMode", FlashMode.auto.toString());
            }
            if (flashModes.contains(value)) {
                flashMode = FlashMode.valueOf(value);
                parameters.setFlashMode(value);
            }
        }
        List<String> whiteBalances = parameters.getSupportedWhiteBalance();
        whiteBalanceSupported = whiteBalances != null && whiteBalances.size() > 1;
        if (premium && whiteBalanceSupported) {
            String value = settings.getString("whiteBalance", WhiteBalance.auto.toString());
            if (whiteBalances.contains(value.replace('_', '-'))) {
                whiteBalance = WhiteBalance.valueOf(value);
                parameters.setWhiteBalance(value.replace('_', '-'));
            }
        }
        List<String> colorEffects = parameters.getSupportedColorEffects();
        effectsSupported = colorEffects != null && colorEffects.size() > 1;
        if (premium && effectsSupported) {
            String value = settings.getString("colorEffect", ColorEffect.none.toString());
            if (colorEffects.contains(value)) {
                colorEffect = ColorEffect.valueOf(value);
                parameters.setColorEffect(value);
            }
        }
        // Continuous picture focus is preferred; with plain auto focus, capture commands run
        // autoFocus first.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
            } else if (focusModes.contains("auto")) {
                parameters.setFocusMode("auto");
            }
        }
        // Applies the current zoom field, which subInit has just reset to zero.
        if (zoomSupported = parameters.isZoomSupported()) {
            maxZoom = parameters.getMaxZoom();
            parameters.setZoom(zoom);
        }
        minExposure = parameters.getMinExposureCompensation();
        maxExposure = parameters.getMaxExposureCompensation();
        exposureStep = parameters.getExposureCompensationStep();
        // Equal limits mean the camera offers no compensation range.
        exposureSupported = minExposure != maxExposure;
        if (premium && exposureSupported) {
            int savedExposure = settings.getInt("exposure", 0);
            if (savedExposure >= minExposure && savedExposure <= maxExposure) {
                exposure = savedExposure;
                parameters.setExposureCompensation(savedExposure);
            }
        }
    }

    /**
     * Broadcasts the stop action, which the live-view activity receives; it does nothing if no
     * activity is listening.
     */
    private void stopLiveView() {
        Logger.debug("stopLiveView()");
        context.sendBroadcast(new Intent(LiveViewActivity.ACTION_STOP));
    }

    /**
     * The success flag is ignored: the capture goes ahead focused or not.
     */
    private void onAutoFocus(boolean success, Camera focusCamera) {
        focusCamera.cancelAutoFocus();
        takeMedia(true);
    }

    /**
     * Stops and frees the recorder, relocks the camera for its own use, registers the result in
     * the gallery or resolves it to a file, sets saved and sends the last recording frame; with no
     * recorder it does nothing.
     */
    private void stopVideo() {
        Logger.debug("Camera.stopVideo()");
        if (recorder != null) {
            try {
                // stop throws if no valid data was recorded; the failure is reported and cleanup
                // continues.
                recorder.stop();
            } catch (RuntimeException e) {
                Logger.report("gearCamera", e);
                setCameraState(CameraState.error);
            }
            recorder.reset();
            recorder.release();
            recorder = null;
            Camera camera = this.camera;
            if (camera != null) {
                // takeMedia unlocked the camera for MediaRecorder, so it is locked again before
                // the controller uses it.
                camera.lock();
            }
            Uri uri = mediaUri;
            if (uri == null) {
                File file = mediaFile;
                if (file != null) {
                    scanFile(file.getAbsolutePath());
                }
            } else {
                // For document output, mediaFile is resolved from the uri so copyToWatch and
                // deleteFile can use it.
                mediaFile = mediaFileStore.getFile(uri, false);
            }
            setCameraState(CameraState.saved);
            sendLastFrame();
        }
    }

    /**
     * Opens the camera for the stored facing (or its wide-angle sibling), sets up parameters and
     * sizes, and starts the preview; with more than two cameras it first opens each one in turn to
     * find wide-angle lenses. Returns true only when a camera was opened.
     */
    private boolean subInit() {
        Logger.debug("Camera.subInit()");
        // Probing runs on every subInit call for these devices, since each camera is opened, read
        // and released before the real open below.
        if ((cameraCount = Camera.getNumberOfCameras()) > 2) {
            // probe all cameras to find wide-angle lenses
            releaseCamera();
            cameraFacing = !premium && !isFree ? 0 : settings.getInt("cameraFacingInt", 0);
            Camera.CameraInfo info = new Camera.CameraInfo();
            int[] facings = new int[cameraCount];
            float[] angles = new float[cameraCount];
            List<String> lines = new ArrayList<>();
            lines.add("Cam Num: " + cameraCount);
            for (int id = 0; id < cameraCount; id++) {
                cameraId = id;
                Camera.getCameraInfo(id, info);
                facings[id] = info.facing;
                StringBuilder builder = new StringBuilder();
                builder.append("id:");
                builder.append(id);
                builder.append(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? " | back" : " | front");
                Camera opened;
                try {
                    // A camera that cannot be opened during probing ends initialisation with an
                    // error.
                    opened = camera = Camera.open(id);
                } catch (RuntimeException e) {
                    crashlytics.setCustomKey("Cam Num", cameraCount);
                    Logger.report("Camera is not accessible", e);
                    setCameraState(CameraState.error);
                    showError(R.string.camera_not_accessible);
                    return false;
                }
                Camera.Parameters parameters = opened.getParameters();
                angles[id] = parameters.getHorizontalViewAngle();
                builder.append(" | angle: ");
                builder.append(angles[id]);
                if (parameters.isZoomSupported()) {
                    builder.append(" | Zoom num:");
                    builder.append(parameters.getZoomRatios().size());
                    builder.append(", max:");
                    builder.append(parameters.getMaxZoom());
                } else {
                    builder.append(" | Zoom:false");
                }
                lines.add(builder.append(" | Focal length: ").append(parameters.getFocalLength()).toString());
                StringBuilder focusBuilder = new StringBuilder("Focus: { ");
                for (String focusMode : parameters.getSupportedFocusModes()) {
                    focusBuilder.append(focusMode);
                    focusBuilder.append(" ");
                }
                lines.add(focusBuilder.append("}").toString());
                releaseCamera();
            }
            for (String line : lines) {
                Logger.debug(line);
            }
            StringBuilder builder = new StringBuilder(" {");
            // Each extra camera is compared with the camera whose id equals its facing value, id 0
            // for back and id 1 for front; a wider view angle marks it as that facing's wide
            // camera, and a later wider one replaces an earlier one.
            for (int id = 2; id < cameraCount; id++) {
                builder.append(id);
                // Example: a back camera at id 3 with 100 degrees against 65 degrees for id 0 sets
                // wideAngleCameraIds[0] = 3.
                if (angles[facings[id]] < angles[id]) {
                    builder.append(":wide");
                    wideAngleCameraIds[facings[id]] = id;
                }
                builder.append(id < cameraCount - 1 ? ", " : "");
            }
            String cameras = cameraCount + builder.append("}").toString();
            crashlytics.setCustomKey("Cam Num", cameras);
            Logger.debug("cams:" + cameras);
            // Some devices, those with more than four cameras or a matching device name, get an
            // extra non-fatal report of the camera count.
            if (isFree && (cameraCount > 4 || CamcorderUtils.getDeviceName(false).contains("Galaxy S20"))) {
                reportCameraCount();
            }
        }
        // Each reopen starts in photo mode, zoom mode and zoom 0, with no paused recording.
        setCameraState(CameraState.wait);
        zoom = 0;
        photoMode = true;
        videoPaused = false;
        mode = Mode.zoom;
        releaseCamera();
        // The stored facing is 0 or 1, toggled by command 8.
        cameraFacing = !premium && !isFree ? 0 : settings.getInt("cameraFacingInt", 0);
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id;
        // The open loop starts at the wide camera's id when wideAngle is set, and otherwise at 0;
        // the first camera from there with the wanted facing is opened.
        if (wideAngle) {
            id = wideAngleCameraIds[cameraFacing];
        } else {
            id = 0;
        }
        for (; id < cameraCount; id++) {
            cameraId = id;
            Camera.getCameraInfo(id, info);
            sensorOrientation = info.orientation;
            if (info.facing == cameraFacing) {
                try {
                    (camera = Camera.open(id)).setErrorCallback((error, errorCamera) -> onCameraError(error, errorCamera));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Logger.report("Camera is not accessible", e);
                    setCameraState(CameraState.error);
                    showError(R.string.camera_not_accessible);
                    return false;
                }
                if (camera == null) {
                    Logger.error("mCamera is null");
                    return false;
                }
                // SurfaceTexture(0) gives the preview an offscreen target, which the camera needs
                // before it delivers preview frames without a view.
                SurfaceTexture texture = surfaceTexture = new SurfaceTexture(0);
                try {
                    camera.setPreviewTexture(texture);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.report("Set preview texture failed", e);
                    return false;
                }
                Camera.Parameters parameters = camera.getParameters();
                // Order matters: setupParameters and setupSizes only fill the parameters object,
                // the crash keys read the photo size setupSizes may have stored, and setParameters
                // applies everything before the preview starts.
                setupParameters(parameters);
                setupSizes(parameters);
                setCrashlyticsKeys();
                camera.setParameters(parameters);
                startPreview();
                try {
                    camera.reconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.report("gearCamera", e);
                }
                return true;
            }
        }
        return false;
    }

    private void hideHud() {
        showHud = false;
    }

    /**
     * Captures a photo or starts a video with the focused frame already on the watch; photo mode
     * goes through onPictureTaken, video through setupMediaRecorder and a start that retries on
     * failure.
     */
    private void takeMedia(boolean withAudio) {
        sendFocusedFrame();
        if (photoMode) {
            Logger.debug("Camera.takeMedia: photo");
            // wait makes preview frames drop until the picture is saved and shown.
            setCameraState(CameraState.wait);
            camera.takePicture(null, null, (data, pictureCamera) -> onPictureTaken(data, pictureCamera));
        } else {
            Logger.debug("Camera.takeMedia: video");
            setCameraState(CameraState.video);
            // MediaRecorder can only use the camera after it is unlocked; stopVideo and the
            // failure path below lock it again.
            camera.unlock();
            setupMediaRecorder(withAudio, MediaRecorder.AudioSource.CAMCORDER);
            try {
                recorder.start();
                sendMessage(MessagePrefix.ti.toString());
                retryCount = 0;
            } catch (IllegalStateException e) {
                Logger.report("gearCamera", e);
                recorder.reset();
                recorder.release();
                recorder = null;
                camera.lock();
                // retry once with audio, then once without
                int retries = retryCount;
                if (retries == 0) {
                    retryCount = retries + 1;
                    takeMedia(true);
                    return;
                }
                if (retries == 1) {
                    retryCount = retries + 1;
                    takeMedia(false);
                    return;
                }
                // Third failure: the counter resets for the next attempt, the error is shown and
                // the connection to the watch is closed.
                retryCount = 0;
                setCameraState(CameraState.error);
                showError(R.string.recorder_not_accessible);
                connection.close();
                return;
            }
            videoPaused = false;
            sendRecordingFrame();
        }
    }

    /**
     * Gives the camera to the live-view activity if one exists, otherwise previews into the
     * offscreen texture; then accepts capture commands and asks for a first frame.
     */
    private void startPreview() {
        LiveViewActivity activity = LiveViewActivity.instance;
        if (activity != null) {
            activity.setCamera(camera);
        } else {
            camera.startPreview();
        }
        setCameraState(CameraState.ready);
        requestFrame();
    }

    private void reportCameraCount() {
        crashlytics.recordException(new Exception("Gear Cam Num"));
    }

    private void initBilling() {
        billingManager = BillingManager.getInstance(this);
    }

    private void sendBytes(byte[] data) {
        connection.sendMessage(data);
    }

    /**
     * Audio data is handed to the handler thread before it goes to the connection, so sends happen
     * on one thread in order.
     */
    private void postBytes(byte[] data) {
        handler.post(() -> sendBytes(data));
    }

    /**
     * Any camera error ends the session: state error, message to watch and phone, and the camera
     * is released.
     */
    private void onCameraError(int error, Camera errorCamera) {
        Logger.error("Camera error: " + CamcorderUtils.getCameraErrorName(error));
        setCameraState(CameraState.error);
        showError(R.string.camera_not_accessible);
        releaseCamera();
    }

    private void onPictureTaken(byte[] data, Camera pictureCamera) {
        Logger.debug("Camera.takeMedia: onPictureTaken");
        savePicture(data);
        showPicture();
    }

    /**
     * Writes latitude and longitude with reference letters from their signs; zero counts as S and
     * W because only values above zero give N or E.
     */
    private void setGpsTags(Location location, ExifInterface exif) {
        if (location == null) {
            return;
        }
        exif.setAttribute("GPSLatitude", LocationHandler.toExifCoordinate(location.getLatitude()));
        exif.setAttribute("GPSLongitude", LocationHandler.toExifCoordinate(location.getLongitude()));
        if (location.getLatitude() > 0.0) {
            exif.setAttribute("GPSLatitudeRef", "N");
        } else {
            exif.setAttribute("GPSLatitudeRef", "S");
        }
        if (location.getLongitude() > 0.0) {
            exif.setAttribute("GPSLongitudeRef", "E");
        } else {
            exif.setAttribute("GPSLongitudeRef", "W");
        }
    }

    /**
     * Toggles pause and resume; recorder pause exists only from API level N, so on older systems
     * and with no recorder nothing happens.
     */
    private void pauseVideo() {
        Logger.debug("Camera.pauseVideo()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && recorder != null) {
            if (videoPaused) {
                Logger.debug("resuming...");
                videoPaused = false;
                recorder.resume();
            } else {
                Logger.debug("pausing...");
                videoPaused = true;
                recorder.pause();
            }
        }
    }

    /**
     * Starting creates one AudioStreamer whose bytes go to the watch through postBytes; stopping
     * stops and drops it, and a second start while one runs does nothing.
     */
    private void playSound(boolean on) {
        Logger.debug("Camera.playSound(" + on + ")");
        if (on) {
            if (audioStreamer == null) {
                audioStreamer = new AudioStreamer(data -> postBytes(data));
            }
        } else {
            AudioStreamer streamer = audioStreamer;
            if (streamer != null) {
                streamer.stop();
                audioStreamer = null;
            }
        }
    }

    /**
     * Marks the next armed frame to be sent, then arms the one-shot callback.
     */
    private void requestFrame() {
        snapshotRequested = true;
        setOneShotPreviewCallback();
    }

    /**
     * Writes the JPEG bytes to the media file, or to a temporary cache file when a document uri
     * exists, adds orientation and location EXIF tags, then copies the tagged file to the uri and
     * switches mediaFile to the stored document.
     */
    private void savePicture(byte[] data) {
        try {
            CamcorderUtils.CaptureType type = CamcorderUtils.CaptureType.image;
            int format = Bitmap.CompressFormat.JPEG.ordinal();
            if ((mediaUri = mediaFileStore.createMediaUri(type, format)).toString().isEmpty()) {
                mediaUri = null;
                mediaFile = mediaFileStore.createMediaFile(type, format);
            } else {
                // written to a temporary file first, then copied to the document uri
                mediaFile = File.createTempFile("tempFile", "jpg", context.getCacheDir());
            }
            if (mediaFile == null) {
                return;
            }
            try (FileOutputStream stream = new FileOutputStream(mediaFile, true)) {
                stream.write(data);
            } catch (IOException e) {
                if (e.getMessage().contains("No space left on device")) {
                    showError(R.string.no_space_left_on_device);
                    return;
                }
                throw e;
            }
            ExifInterface exif = new ExifInterface(mediaFile.getCanonicalPath());
            int rotation = orientationListener.rotation;
            // Maps the capture rotation to EXIF orientation values: 90 to 6, 180 to 3, 270 to 8, 0
            // to 1; with a back sensor at 90 held upright the tag is 6.
            if (rotation == 0) {
                exif.setAttribute("Orientation", "1");
            } else if (rotation == 90) {
                exif.setAttribute("Orientation", "6");
            } else if (rotation == 180) {
                exif.setAttribute("Orientation", "3");
            } else if (rotation == 270) {
                exif.setAttribute("Orientation", "8");
            }
            if (enableLocation()) {
                setGpsTags(locationHandler.getLocation(), exif);
            }
            exif.saveAttributes();
            // With no uri the file written above is the final capture.
            if (mediaUri == null) {
                return;
            }
            try (InputStream input = new FileInputStream(mediaFile);
                 OutputStream output = context.getContentResolver().openOutputStream(mediaUri)) {
                // Copies in 1 KB chunks until read returns zero or less.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
            } catch (IOException e) {
                if (e.getMessage().contains("No space left on device")) {
                    showError(R.string.no_space_left_on_device);
                    return;
                }
                throw e;
            }
            // After the copy, mediaFile points to the stored document instead of the temporary
            // file, which is deleted.
            File tempFile = mediaFile;
            mediaFile = mediaFileStore.getFile(mediaUri, false);
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.report("onPictureTaken.IOException", e);
        }
    }

    /**
     * Records audio alone from the camcorder source with the camera's high-quality profile
     * settings, writing to a file or a document uri like setupMediaRecorder.
     */
    private void recordAudio() {
        Logger.debug("Camera.recordAudio()");
        setCameraState(CameraState.video);
        CamcorderUtils.CaptureType type = CamcorderUtils.CaptureType.audio;
        CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        (recorder = new MediaRecorder()).setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        // MediaRecorder requires this order: source, output format, then encoder and its settings.
        recorder.setOutputFormat(profile.fileFormat);
        recorder.setAudioEncoder(profile.audioCodec);
        recorder.setAudioSamplingRate(profile.audioSampleRate);
        recorder.setAudioEncodingBitRate(profile.audioBitRate);
        recorder.setAudioChannels(profile.audioChannels);
        ParcelFileDescriptor descriptor = null;
        try {
            if ((mediaUri = mediaFileStore.createMediaUri(type, profile.fileFormat)).toString().isEmpty()) {
                mediaUri = null;
                File file = mediaFileStore.createMediaFile(type, profile.fileFormat);
                mediaFile = file;
                if (file != null) {
                    recorder.setOutputFile(file.getAbsolutePath());
                }
            } else {
                descriptor = context.getContentResolver().openFileDescriptor(mediaUri, "rw");
                recorder.setOutputFile(descriptor.getFileDescriptor());
            }
            recorder.prepare();
            // From prepare on, the recorder writes through its own copy of the descriptor.
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.report(e.getLocalizedMessage(), e);
        }
        try {
            recorder.start();
            sendMessage(MessagePrefix.ti.toString());
        } catch (IllegalStateException e) {
            // As in takeMedia, a recorder that cannot start is released and ends the connection.
            Logger.report("gearCamera", e);
            recorder.release();
            recorder = null;
            setCameraState(CameraState.error);
            showError(R.string.recorder_not_accessible);
            connection.close();
            return;
        }
        videoPaused = false;
    }

    /**
     * Stops the preview and drops the preview callback before release so no callback reaches a
     * released camera; with no camera it only logs.
     */
    private void releaseCamera() {
        if (camera == null) {
            Logger.debug("Camera.releaseCamera(null)");
        } else {
            Logger.debug("Camera.releaseCamera()");
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            Logger.debug("Camera.released");
        }
    }

    /** Rounds to one decimal place. */
    private static double round(double value) {
        // Example: 1.3333 becomes 13.333, rounds to 13, and returns 1.3.
        double factor = 10.0;
        return Math.round(value * factor) / factor;
    }

    /** Starts location updates when location tags are enabled and permitted. */
    private boolean enableLocation() {
        // Returns true each time it is called while enabled and permitted, creating and starting
        // the LocationHandler only once.
        if (settings.getBoolean("locationTags") && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            if (locationHandler == null) {
                (locationHandler = new LocationHandler(context)).start();
                Logger.debug("Camera.enableLocation: new LocationHandler(context)");
            }
            return true;
        }
        return false;
    }

    private void scanFile(String path) {
        // Adds or removes the path in the media store; the completion callback is empty.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, (scannedPath, uri) -> {});
    }

    /**
     * Resends the current preview with the HUD and re-arms the callback without setting
     * snapshotRequested, so the next frame only refreshes previewBitmap and is not sent by itself.
     */
    private void sendHudFrame() {
        drawHud();
        sendBitmap(previewBitmap.copy(BITMAP_CONFIG, false));
        setOneShotPreviewCallback();
    }

    /**
     * Tears down in order: any recording is stopped first while the camera is still open, then the
     * receiver, live view, camera, sensors, location, settings, billing and audio stream are
     * released.
     */
    @Override
    public void dispose() {
        Logger.debug("Camera.dispose()");
        if (cameraState == CameraState.video) {
            stopVideo();
        }
        BroadcastReceiver receiver = this.receiver;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            this.receiver = null;
        }
        stopLiveView();
        releaseCamera();
        if (orientationListener != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(orientationListener);
            }
            orientationListener = null;
        }
        if (locationHandler != null) {
            locationHandler.stop();
            locationHandler = null;
        }
        // settings is closed and set to null; onUiReady checks for null afterwards.
        PreferenceStore settings = this.settings;
        if (settings != null) {
            settings.close();
            this.settings = null;
        }
        BillingManager billing = billingManager;
        if (billing != null) {
            billing.dispose();
            billingManager = null;
        }
        playSound(false);
        Logger.debug("Camera.disposed");
    }

    /**
     * Entry point for every watch message. Numbers pick a command; text lines set photo size,
     * video type, trial state or time-lapse speed. With no camera open, every message initialises.
     */
    @Override
    public void processData(byte[] data) {
        // After dispose, settings is null and the message is dropped.
        if (settings == null) {
            return;
        }
        String message = new String(data);
        int command;
        if (camera == null) {
            // without a camera every message initializes it; Fit devices use the small screen size
            command = !CamcorderUtils.getProductName(settings.getString("productId"), false).contains("Fit") ? 1 : 0;
        } else {
            try {
                // Non-numeric text is only parsed while a camera is open; each text command
                // returns without reaching the switch.
                command = Integer.parseInt(message);
            } catch (NumberFormatException e) {
                Logger.debug("Camera.processData: " + message);
                // "photo <label>" and "video <type>" store the value after the first space for the
                // current camera and reopen it so the new size or profile applies.
                if (message.indexOf("photo") == 0) {
                    String value = message.substring(message.indexOf(" ") + 1);
                    settings.putString("photoSize" + cameraId, value);
                    subInit();
                } else if (message.indexOf("video") == 0) {
                    String value = message.substring(message.indexOf(" ") + 1);
                    settings.putString("videoType" + cameraId, value);
                    subInit();
                } else if (message.indexOf("dump") == 0) {
                    // The text after ':' goes to isTrialActive. Settings and mode are then sent
                    // again with the new premium flag.
                    premium = BillingManager.isPremium(context)
                            || BillingManager.isTrialActive(context, message.substring(message.indexOf(":") + 1));
                    sendSettings();
                    sendInitialMode();
                } else if (message.indexOf("timelapse") == 0) {
                    String value = message.substring(message.indexOf(" ") + 1);
                    // "timelapse <n>" stores n, which setupMediaRecorder reads when a time-lapse
                    // profile is chosen.
                    settings.putInt("timeLapseSpeedInt", Integer.parseInt(value));
                } else {
                    Logger.error(message + " not int. return");
                }
                return;
            }
        }
        switch (command) {
            // Commands 0 and 1 end the switch and run the initialisation after it; command 0
            // switches to the small screen size first so init allocates bitmaps at that size.
            case 0:
                screenWidth = smallWidth;
                screenHeight = smallHeight;
                break;
            case 1:
                break;
            case 2:
                Logger.debug("Camera.processData: photoId");
                // falls through
            case 3:
                Logger.debug("Camera.processData: videoId");
                // Capture needs state ready; any other state, including prepare_take_media while a
                // capture is already starting, answers with pv and does nothing.
                if (cameraState != CameraState.ready) {
                    sendMessage(MessagePrefix.pv.toString());
                    return;
                }
                photoMode = command == 2;
                setCameraState(CameraState.prepare_take_media);
                sendFocusingFrame();
                // Only plain auto focus runs a focus pass; continuous or fixed focus captures at
                // once.
                if (camera.getParameters().getFocusMode().equals("auto")) {
                    autoFocus();
                    return;
                }
                takeMedia(true);
                return;
            case 4:
                Logger.debug("Camera.processData: pauseId");
                pauseVideo();
                sendMessage(MessagePrefix.pp.toString());
                return;
            // Delete shares the done handling: a saved capture is removed, then the preview
            // resumes.
            case 6:
                Logger.debug("Camera.processData: deleteFileId");
                deleteFile();
                // falls through
            case 5: {
                Logger.debug("Camera.processData: doneClickId");
                CameraState state = cameraState;
                if (state == CameraState.saved) {
                    sendMessage(MessagePrefix.pv.toString());
                    startPreview();
                    return;
                }
                if (state == CameraState.video) {
                    setCameraState(CameraState.wait);
                    stopVideo();
                }
                return;
            }
            case 7:
                // A gap over 400 ms, or a reset timestamp of zero, gets a fresh preview frame; a
                // poll sooner than that resends the current frame with the HUD.
                if (System.currentTimeMillis() - lastFrameSentTime > 400L) {
                    requestFrame();
                    return;
                }
                sendHudFrame();
                return;
            case 8:
                Logger.debug("Camera.processData: switchCamId");
                // XOR with 1 swaps facing 0 and 1; the wide camera is dropped since it belongs to
                // the old facing.
                settings.putInt("cameraFacingInt", cameraFacing ^ 1);
                wideAngle = false;
                if (subInit()) {
                    sendSettings();
                    sendModeInfo();
                    scheduleHudHide = true;
                    showHud = true;
                }
                return;
            case 9: {
                Logger.debug("Camera.processData: changeModeId");
                if (cameraState == CameraState.video) {
                    return;
                }
                if (!premium && !isFree) {
                    mode = Mode.zoom;
                    return;
                }
                // skip modes the camera does not support
                int next;
                // Skips flash, scene, effect and white balance when unsupported; exposure is never
                // skipped. From exposure with no white balance, effect or scene support, next runs
                // 3, 4, 5, 6.
                for (next = mode.ordinal() + 1; !flashSupported && next == Mode.flash.ordinal()
                        || !sceneSupported && next == Mode.scene.ordinal()
                        || !effectsSupported && next == Mode.effect.ordinal()
                        || !whiteBalanceSupported && next == Mode.wb.ordinal(); next++) {
                }
                // Without premium only the first two modes are reachable: from zoom the next is
                // flash, or index 2 when flash is unsupported, which wraps to zoom. Any index past
                // the end also wraps to zoom.
                int index = next < (premium ? Mode.values().length : 2) ? next : 0;
                mode = Mode.values()[index];
                sendModeInfo();
                return;
            }
            case 10:
                Logger.debug("Camera.processData: inId");
                switch (mode) {
                    case zoom:
                        // On the wide camera, zooming in returns to the normal camera at x1 rather
                        // than zooming, except while recording.
                        if (wideAngle) {
                            if (cameraState == CameraState.video) {
                                return;
                            }
                            wideAngle = false;
                            subInit();
                            break;
                        }
                        // Steps ten indices (1x) at a time; at the maximum nothing changes and no
                        // mode line is sent.
                        if (zoomSupported && zoom != maxZoom) {
                            setZoom(zoom + 10);
                            break;
                        }
                        return;
                    case exposure:
                        if (exposureSupported && exposure != maxExposure) {
                            setExposure(exposure + 1);
                            break;
                        }
                        return;
                    case flash:
                        cycleFlashMode(1);
                        break;
                    case scene:
                        cycleSceneMode(1);
                        break;
                    case wb:
                        cycleWhiteBalance(1);
                        break;
                    case effect:
                        cycleColorEffect(1);
                        break;
                    default:
                        break;
                }
                if (!premium && !isFree) {
                    return;
                }
                sendModeInfo();
                return;
            case 11:
                Logger.debug("Camera.processData: outId");
                switch (mode) {
                    case zoom:
                        if (!wideAngle && zoomSupported) {
                            int value = zoom;
                            if (value == 0) {
                                // zooming out past 1x switches to the wide-angle camera
                                if (wideAngleCameraIds[cameraFacing] > 0 && cameraState != CameraState.video) {
                                    wideAngle = true;
                                    subInit();
                                    zoom = -5;
                                    break;
                                }
                                return;
                            }
                            // A maximum off the grid of tens is rounded up first so stepping down
                            // lands on tens again: with maxZoom 99, value 100 leads to
                            // setZoom(90).
                            if (value == maxZoom && maxZoom % 10 != 0) {
                                value = maxZoom + 10 - maxZoom % 10;
                            }
                            zoom = value;
                            value -= 10;
                            setZoom(value);
                            break;
                        }
                        return;
                    case exposure:
                        if (exposureSupported && exposure != minExposure) {
                            setExposure(exposure - 1);
                            break;
                        }
                        return;
                    case flash:
                        cycleFlashMode(-1);
                        break;
                    case scene:
                        cycleSceneMode(-1);
                        break;
                    case wb:
                        cycleWhiteBalance(-1);
                        break;
                    case effect:
                        cycleColorEffect(-1);
                        break;
                    default:
                        break;
                }
                if (!premium && !isFree) {
                    return;
                }
                sendModeInfo();
                return;
            case 12: {
                Logger.debug("Camera.processData: getPremiumId");
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                    sendMessage(MessagePrefix.ip + context.getString(R.string.get_premium_message));
                }
                return;
            }
            case 13:
                // Toggles fill mode, which the preview callback reads from the next frame on.
                setFullScreen(!fullScreen);
                return;
            case 14:
                Logger.debug("Camera.processData: copy2watchId");
                if (premium) {
                    copyToWatch(mediaFile);
                }
                return;
            case 15:
                Logger.debug("Camera.processData: soundId");
                // Flips soundOn and passes the new value, so repeated commands alternate starting
                // and stopping the audio stream.
                playSound(soundOn ^= true);
                return;
            case 16:
                Logger.debug("Camera.processData: audioId");
                recordAudio();
                return;
            case 202:
                setFlashMode(FlashMode.auto);
                return;
            case 203:
                setFlashMode(FlashMode.on);
                return;
            case 204:
                setFlashMode(FlashMode.off);
                return;
            case 210:
                setFlashMode(FlashMode.torch);
                return;
            default:
                return;
        }
        // Initialisation path for commands 0 and 1: premium is refreshed before init so stored
        // settings are restored with the right entitlement.
        Logger.debug("Camera.processData: initId");
        premium = BillingManager.isPremium(context) || BillingManager.isTrialActive(context, null);
        // When the live view is launched, init is skipped here and happens in the receiver once
        // the activity reports it is prepared.
        if (!startLiveView() && init()) {
            sendSettings();
            sendInitialMode();
            checkMemory();
        }
    }

    /**
     * Reloads settings changed by the phone UI and refreshes premium; after dispose the null
     * settings make it return at once.
     */
    @Override
    public void onUiReady() {
        Logger.debug("Camera.onUiReady()");
        PreferenceStore settings = this.settings;
        if (settings == null) {
            return;
        }
        settings.reload();
        premium = BillingManager.isPremium(context) || BillingManager.isTrialActive(context, null);
    }

    @Override
    public Context getContext() {
        Logger.debug("Camera.getContext()");
        return context;
    }

    /** Tracks the device orientation from the accelerometer. */
    private class OrientationListener implements SensorEventListener {
        /**
         * 0 upright, 1 upside down, 2 and 3 on either side; only index 0 changes preview sizing,
         * and the last classified value is kept while the device is tilted between poses.
         */
        private int orientationIndex = 2;
        private int rotation = 0;
        private int deviceRotation = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] values = event.values;
                float x = values[0];
                float y = values[1];
                // One axis must exceed twice the other and pass 4.5 m/s² to count: x = 9, y = 1
                // gives index 2 and a device angle of 90, while x = 5, y = 4 changes nothing.
                if (Math.abs(x) > Math.abs(y * 2.0F)) {
                    if (x > 4.5F) {
                        orientationIndex = 2;
                        deviceRotation = 90;
                    } else if (x < -4.5F) {
                        orientationIndex = 3;
                        deviceRotation = 270;
                    }
                } else if (Math.abs(y) > Math.abs(x * 2.0F)) {
                    if (y > 4.5F) {
                        orientationIndex = 0;
                        deviceRotation = 0;
                    } else if (y < -4.5F) {
                        orientationIndex = 1;
                        deviceRotation = 180;
                    }
                }
                // Front cameras add the device angle and back cameras subtract it: a back sensor
                // at 90 held upright gives 90, and turned to 90 gives 0.
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (sensorOrientation + deviceRotation) % 360;
                } else {
                    rotation = (sensorOrientation - deviceRotation + 360) % 360;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }

    /**
     * Names double as camera parameter strings and their order is the cycling order; none is the
     * default shown in white on the HUD.
     */
    private enum ColorEffect {
        none,
        mono,
        negative,
        solarize,
        sepia,
        posterize,
        whiteboard,
        blackboard,
        aqua
    }

    /**
     * Names match camera white-balance strings after '_' is replaced by '-', for example
     * warm_fluorescent becomes warm-fluorescent.
     */
    private enum WhiteBalance {
        auto,
        incandescent,
        fluorescent,
        warm_fluorescent,
        daylight,
        cloudy_daylight,
        twilight,
        shade
    }

    /**
     * Names are used as camera scene-mode strings; order sets the cycling order.
     */
    private enum SceneMode {
        auto,
        action,
        night,
        hdr
    }

    /**
     * Names are used as camera flash-mode strings; auto and off show white on the HUD, on and
     * torch yellow.
     */
    private enum FlashMode {
        auto,
        on,
        off,
        torch
    }

    /**
     * Order is the order of mode cycling, and the first two are the only modes offered without
     * premium.
     */
    private enum Mode {
        zoom,
        flash,
        exposure,
        wb,
        effect,
        scene
    }

    /**
     * Only ready accepts capture commands; wait and saved stop preview frames from being drawn or
     * sent.
     */
    private enum CameraState {
        ready,
        wait,
        saved,
        video,
        prepare_take_media,
        error
    }

    /** Message prefixes understood by the watch app. */
    private enum MessagePrefix {
        /**
         * A constant's name is sent alone for signal-only messages or put directly before the
         * text, with no separator, for messages that carry text.
         */
        da,
        tr,
        pv,
        ti,
        pp,
        se,
        md,
        er,
        ip,
        fs
    }
}
