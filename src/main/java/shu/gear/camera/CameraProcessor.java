/*
 * Drives a phone camera from a paired watch. Numeric or text commands arrive through processData
 * and become Camera2 actions: photo, video or audio recording, zoom, control-mode changes and
 * settings. Results go back as short prefixed text messages, base64 JPEG data urls and file
 * transfers. An integer state field sequences the work: openDefaultCamera or openCamera configure
 * a device in setupCamera, deviceCallback receives it, createSession builds a capture session and
 * updatePreview sets the repeating request. Preview frames are drawn onto a shared canvas with
 * rotation, mirroring and an overlay, and each encoded frame waits in dataUrl until the watch asks
 * for it. Still captures pass through captureCallback's focus and exposure wait states, backed by
 * a 3-second timeout, before imageListener saves and shows the JPEG.
 */
package shu.gear.camera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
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
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import lib.gear.common.CamcorderUtils;
import lib.gear.common.Logger;
import lib.gear.common.MediaFileStore;
import lib.gear.common.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import shu.gear.billing.BillingManager;

/**
 * Fields are shared without locks between camera callbacks, broadcast work posted to mainHandler,
 * executor tasks and processData. Most camera calls pass a null handler, so their callbacks run on
 * the Looper of the thread that made the call.
 */
public class CameraProcessor implements DataProcessor, BillingManager.DataUpdater {
    /**
     * Values of state. The preview listener, captureCallback, createSession and updatePreview all
     * branch on them. The WAITING_* values are the still-capture stages that
     * captureCallback.process advances. RECORD_OPENED marks a recorder that is prepared but not
     * started. DONE marks a finished photo or recording whose result stays on the watch until a
     * DONE_CLICK rebuilds the session.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_OPENED = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_DONE = 4;
    private static final int STATE_RECORDING = 5;
    private static final int STATE_RECORD_OPENED = 6;
    private static final int STATE_PAUSED = 7;
    private static final int STATE_CLOSING = 8;
    private static final int STATE_CAPTURING = 9;
    private static final int STATE_CLOSED = 10;
    private static final int STATE_OPENING = 11;
    private static final int STATE_WAITING_PICTURE = 12;

    /**
     * Offsets added to CamcorderProfile quality codes. setupVideoTypes walks them in this order to
     * build each camera's list of video types, and setupMediaRecorder walks them to find the
     * profile whose name matches the stored type.
     */
    private static final int[] qualityOffsets = {0, 1000, 2000};
    /**
     * A final true value, so every premium || unlocked test below passes and every !unlocked test
     * fails, whatever premium holds.
     */
    private final boolean unlocked = true;
    /**
     * Created by initLicense on its own thread when billing is enabled, and disposed in dispose.
     */
    private BillingManager premiumChecker;
    private Context context;
    private PreferenceStore preferences;
    private ServiceConnection connection;
    private SAFileTransfer fileTransfer;
    private Handler mainHandler;
    /**
     * Set to null in dispose. The posted broadcast work checks it, so broadcasts queued before
     * dispose do nothing.
     */
    private BroadcastReceiver receiver;
    /**
     * frameCanvas draws into frameBitmap. initCamera sizes both to the viewport. The preview
     * listener, drawOverlay and showPicture all paint into them, so live frames and the taken
     * picture share one bitmap before encoding.
     */
    private Canvas frameCanvas;
    private Bitmap frameBitmap;
    /**
     * Alpha-only mask drawn over each preview frame when the viewport was built with its
     * full-screen flag.
     */
    private Bitmap maskBitmap;
    /**
     * Created lazily by enableLocation on the first capture with location tagging allowed, and
     * stopped only in dispose.
     */
    private LocationHandler locationHelper = null;
    private boolean premium = false;
    private OrientationListener orientationListener;
    private ScheduledExecutorService executor;
    /**
     * Fallback that takes the picture if the focus and exposure wait does not finish within 3000
     * ms. captureStillPicture cancels it.
     */
    private ScheduledFuture<?> captureTimeout;
    /**
     * Holds an empty task scheduled for 2500 ms by showOverlay. drawOverlay paints the control
     * list only while this future is not done, so the list shows for 2.5 s after camera info is
     * sent.
     */
    private ScheduledFuture<?> overlayTimer;
    private Paint overlayPaint;
    /**
     * Starts closed. processData treats a closed state as a request to start the camera, and
     * onOpened closes any device that finishes opening while closed.
     */
    private int state = STATE_CLOSED;
    /**
     * Newest encoded preview frame. Every frame overwrites it and sendPendingData clears it once
     * sent, so the watch gets at most one frame per request, and always the latest.
     */
    private String dataUrl;
    private File outputFile;
    private Uri outputUri;
    /**
     * True when the watch asked for a frame that was not ready, or when a session has just been
     * configured. The next preview frame is then sent at once instead of waiting for a request.
     */
    private boolean dataPending = false;
    /**
     * Set by recreateSession when no configured session exists yet. onConfigured then throws away
     * the session it receives and builds another one, which reflects the current state and
     * surfaces.
     */
    private boolean restartSession = false;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession = null;
    /**
     * Builder of the current repeating request, rebuilt by updatePreview. captureStillPicture
     * reuses it, changing its intent and targets for the still shot.
     */
    private CaptureRequest.Builder requestBuilder;
    private MediaRecorder mediaRecorder;
    private ImageReader imageReader;
    /**
     * Chosen in setupCamera. takePhoto locks focus first only when it is CONTROL_AF_MODE_AUTO, and
     * goes straight to precapture otherwise.
     */
    private int afMode;
    private SceneModeOption sceneControl;
    private ColorEffectOption effectControl;
    private WhiteBalanceOption wbControl;
    private ExposureOption exposureControl;
    private int sensorOrientation;
    private Rect activeArray;
    /**
     * At 1 there is no crop. Above 1, applyRequestParams crops the sensor region. The value 0.5
     * marks that the wider-angle camera from findWideAngleCameraId is open instead of the default
     * one.
     */
    private float zoomLevel;
    /**
     * Watch frame size used for the frame bitmap, preview scaling and picture sampling. initCamera
     * replaces it for one stored productId value.
     */
    private ViewportSize viewport = new ViewportSize(360, 360, true);
    /**
     * Maximum digital zoom truncated to an int: a reported 4.7 becomes 4, and a missing value
     * becomes 1. setZoom clamps to it.
     */
    private int maxZoom;
    /**
     * Facing of the camera set up last. LENS_FACING_FRONT is 0 and LENS_FACING_BACK is 1, which
     * lets the CAMERA_FACING command flip it with ^ 1.
     */
    private int cameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
    /**
     * Crop-to-fill choice, persisted as fullScreen. When true, preview frames are centred unscaled
     * and may be cropped. When false, they are scaled to fit on a black background.
     */
    private boolean fullScreen = false;
    private boolean soundOn = false;
    private AudioStreamer audioStreamer;
    /**
     * JPEG-derived size no larger than the phone display. createSession passes it to the live view
     * activity when asking for its surface.
     */
    private Size outputSize;
    /**
     * Surface from the live view activity. It is added to sessions and requests only while valid,
     * and released when the closed broadcast arrives.
     */
    private Surface previewSurface;
    /**
     * Input surface of the MediaRecorder, set only for video recording.
     */
    private Surface recorderSurface;
    private FlashModeOption flashControl;
    private PreviewRenderer previewRenderer;
    /**
     * Which option the watch's IN and OUT commands adjust. setupCamera resets it to zoom.
     */
    private ControlType controlMode = ControlType.zoom;
    private FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();

    // Saves a taken picture and shows it on the watch
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        // Runs for each JPEG the ImageReader delivers. The reader holds one image at a time, so
        // the try-with-resources close frees it for the next capture.
        @Override
        public void onImageAvailable(ImageReader reader) {
            // STATE_DONE is set first so sendPendingData stops sending live frames, which would
            // otherwise replace the picture shown on the watch.
            setState(STATE_DONE);
            try (Image image = reader.acquireNextImage()) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                MediaFileStore fileStore = new MediaFileStore(context);
                // An empty uri string selects the file branch. outputUri is then set to null, so
                // deleteFile and stopRecord work with outputFile instead.
                outputUri = fileStore.createMediaUri(CamcorderUtils.CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal());
                if (outputUri.toString().isEmpty()) {
                    outputUri = null;
                    outputFile = fileStore.createMediaFile(CamcorderUtils.CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal());
                    // The channel writes from the buffer's current position. showPicture rewinds
                    // the buffer before reading it again.
                    try (FileChannel channel = new FileOutputStream(outputFile, true).getChannel()) {
                        // The media scanner is given the new path so the media store indexes the
                        // saved picture.
                        if (channel.isOpen()) {
                            channel.write(buffer);
                            scanMediaFile(outputFile.getAbsolutePath());
                        }
                    }
                } else {
                    try (OutputStream stream = context.getContentResolver().openOutputStream(outputUri)) {
                        if (stream != null) {
                            buffer.rewind();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            stream.write(bytes);
                        }
                    }
                    // outputFile is resolved from the uri because showPicture needs a path for
                    // the EXIF orientation, and copyToWatch and deleteFile need the file.
                    outputFile = fileStore.getFile(outputUri, false);
                }
                // With no resolvable file, this IOException is reported by the catch below and no
                // picture is shown.
                if (outputFile == null) {
                    throw new IOException("File not found");
                }
                showPicture(buffer, outputFile.getAbsolutePath());
                // tr follows the picture. stopRecord sends the same message when a recording ends.
                sendMessage(MessageType.tr.toString());
            } catch (IOException e) {
                Logger.report("onPictureTaken.IOException", e);
                // Only the out-of-space case reaches the user as a toast. Other IO errors are only
                // reported.
                if (e.getMessage().contains("No space left on device")) {
                    showToast(R.string.no_space_left_on_device);
                }
            }
        }
    };

    // Draws each preview frame and keeps it ready as a data url for the watch
    private final PreviewRenderer.FrameListener previewListener = new PreviewRenderer.FrameListener() {
        // Called for each rendered preview bitmap. Builds one matrix that places, rotates and
        // mirrors the frame, draws frame, mask and overlay onto the shared canvas, then encodes
        // the result.
        @Override
        public void onFrame(Bitmap bitmap) {
            Matrix matrix = new Matrix();
            if (!fullScreen) {
                frameCanvas.drawColor(Color.BLACK);
                // Fit scale. A 640x480 frame in a 360x360 viewport gets min(0.5625, 0.75) = 0.5625
                // and becomes 360x270. The scale pivot depends on whether the frame is wider than
                // it is tall.
                float scale = Math.min((float) viewport.getWidth() / bitmap.getWidth(),
                        (float) viewport.getHeight() / bitmap.getHeight());
                if (bitmap.getHeight() < bitmap.getWidth()) {
                    matrix.setScale(scale, scale, 0, viewport.getHeight() / 2);
                } else {
                    matrix.setScale(scale, scale, viewport.getWidth() / 2, 0);
                }
            } else {
                // Crop-to-fill skips scaling and only centres. A 480x480 frame in a 360x360
                // viewport is shifted by (360 - 480) / 2 = -60 on both axes, so 60 pixels are cut
                // from each edge.
                matrix.setTranslate((viewport.getWidth() - bitmap.getWidth()) / 2,
                        (viewport.getHeight() - bitmap.getHeight()) / 2);
            }
            // Rotation is applied after placement, about the viewport centre. It uses the
            // accelerometer rotation combined with the sensor orientation, the same value used for
            // JPEG and video orientation.
            matrix.postRotate(orientationListener.getOrientation(cameraFacing),
                    viewport.getWidth() / 2, viewport.getHeight() / 2);
            // mirror the front camera
            if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                matrix.postScale(-1, 1, viewport.getWidth() / 2, viewport.getHeight() / 2);
            }
            frameCanvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            if (viewport.isFullScreen()) {
                frameCanvas.drawBitmap(maskBitmap, 0, 0, null);
            }
            // Overlay by state: a radius-70 circle while focus locks, a radius-30 circle during
            // precapture and capture, and otherwise the timed control list from drawOverlay.
            if (state == STATE_WAITING_LOCK) {
                frameCanvas.drawCircle(viewport.getWidth() / 2, viewport.getHeight() / 2, 70, overlayPaint);
            } else if (state != STATE_WAITING_PRECAPTURE && state != STATE_WAITING_NON_PRECAPTURE
                    && state != STATE_CAPTURING) {
                drawOverlay();
            } else {
                frameCanvas.drawCircle(viewport.getWidth() / 2, viewport.getHeight() / 2, 30, overlayPaint);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Each frame goes out as text: the data url header,
            // then a quality-50 JPEG in base64 on a single line (NO_WRAP).
            frameBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            dataUrl = "data:i;base64," + Base64.encodeToString(stream.toByteArray(),
                    Base64.NO_WRAP | Base64.NO_CLOSE);
            // A frame requested earlier goes out now. Otherwise it waits in dataUrl for the next
            // NULL_VALUE request.
            if (dataPending) {
                sendPendingData();
            }
        }
    };

    /**
     * Device callbacks. openCamera is called with a null handler, so these run on the Looper of
     * the thread that opened the camera.
     */
    private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice device) {
            super.onClosed(device);
            Logger.debug("Camera2.cameraDeviceStateCallback.onClosed");
            // Clearing the field makes createSession, updatePreview and the other device checks
            // see no camera.
            cameraDevice = null;
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            Logger.debug("Camera2.cameraDeviceStateCallback.onDisconnected");
            showToast(R.string.camera_not_accessible);
            // closeCamera releases session, recorder, renderer and reader. The device passed in is
            // then closed directly, because it may never have been stored in cameraDevice. The
            // watch connection is closed last.
            closeCamera();
            device.close();
            connection.close();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            // Only ERROR_CAMERA_IN_USE shows a toast; the other codes are only logged. Every code
            // then ends the same way as a disconnect.
            switch (error) {
                case ERROR_CAMERA_IN_USE:
                    showToast(R.string.camera_not_accessible);
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_IN_USE");
                    break;
                case ERROR_MAX_CAMERAS_IN_USE:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_MAX_CAMERAS_IN_USE");
                    break;
                case ERROR_CAMERA_DISABLED:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DISABLED");
                    break;
                case ERROR_CAMERA_DEVICE:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DEVICE");
                    break;
                case ERROR_CAMERA_SERVICE:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_SERVICE");
                    break;
            }
            closeCamera();
            device.close();
            connection.close();
        }

        @Override
        public void onOpened(CameraDevice device) {
            Logger.debug("Camera2.cameraDeviceStateCallback.onOpened");
            // A device that opens after dispose set STATE_CLOSED is closed at once. Otherwise
            // STATE_OPENED is set before createSession, so the new session includes the
            // ImageReader surface.
            if (state != STATE_CLOSED) {
                cameraDevice = device;
                setState(STATE_OPENED);
                createSession();
            } else {
                device.close();
            }
        }
    };

    /**
     * Drives the still-capture wait states. It is attached to the repeating preview request and to
     * the lock and precapture requests, so every result advances process until captureStillPicture
     * sets STATE_CAPTURING, a state process ignores.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Converged or locked AE counts as ready, and so does a result that reports no AE state at
        // all.
        private boolean isAeReady(CaptureResult result) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            return aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                    || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
        }

        // Unlike AE, a missing AF state counts as not ready. On a device whose results carry no AF
        // state, none of the wait states captures, and the 3000 ms timeout from takePhoto takes
        // the picture.
        private boolean isAfReady(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            return afState != null && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                    && afState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
        }

        // Any AWB state other than searching counts as ready, including none.
        private boolean isAwbReady(CaptureResult result) {
            Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
            return awbState == null || awbState != CaptureResult.CONTROL_AWB_STATE_SEARCHING;
        }

        // Always-flash mode always needs flash. Auto-flash and red-eye modes need it only when AE
        // reports FLASH_REQUIRED. Any other mode, or no mode, never does.
        private boolean isFlashRequired(CaptureRequest request, CaptureResult result) {
            Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
            if (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
                return true;
            }
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            return aeMode != null
                    && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                    || aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)
                    && aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        }

        // WAITING_LOCK: once focus settles, capture at once if exposure and white balance are
        // ready and no flash is needed, otherwise start precapture. WAITING_PRECAPTURE: capture
        // when all are ready. WAITING_NON_PRECAPTURE: capture once AE reports a state other than
        // precapture or searching, without checking flash.
        private void process(CaptureResult result, CaptureRequest request) {
            switch (state) {
                case STATE_WAITING_LOCK:
                    if (isAfReady(result)) {
                        if (isAeReady(result) && isAwbReady(result) && !isFlashRequired(request, result)) {
                            captureStillPicture();
                        } else {
                            runPrecapture();
                        }
                    }
                    break;
                case STATE_WAITING_PRECAPTURE:
                    if (isAfReady(result) && isAeReady(result) && isAwbReady(result)
                            && !isFlashRequired(request, result)) {
                        captureStillPicture();
                    }
                    break;
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            && aeState != CaptureResult.CONTROL_AE_STATE_SEARCHING
                            && isAfReady(result) && isAwbReady(result)) {
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        // Partial results from onCaptureProgressed and full results both go through process, so a
        // wait state can end before a frame's result is complete.
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result, request);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Logger.debug("Camera2.mPhotoCaptureCallback.onCaptureFailed() - " + failure.getReason());
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            process(result, request);
        }

        // When a capture sequence ends, completed or aborted, while precapture is awaited, the
        // wait relaxes to STATE_WAITING_NON_PRECAPTURE, whose test no longer checks for a flash
        // requirement.
        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            if (state == STATE_WAITING_PRECAPTURE) {
                setState(STATE_WAITING_NON_PRECAPTURE);
            }
        }

        // Same relaxation as for an aborted sequence.
        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            if (state == STATE_WAITING_PRECAPTURE) {
                setState(STATE_WAITING_NON_PRECAPTURE);
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp,
                                     long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    /**
     * Only wires listeners and helpers. The camera itself opens later, when the first watch
     * message or a live-view broadcast leads to initCamera.
     */
    CameraProcessor(Context context, ServiceConnection connection, SAFileTransfer fileTransfer) {
        Logger.debug("CameraProcessor()");
        this.context = context;
        preferences = PreferenceStore.getInstance(context);
        this.connection = connection;
        this.fileTransfer = fileTransfer;

        enableLocation();

        // Accelerometer updates at UI rate feed OrientationListener. It supplies the rotation for
        // preview frames, JPEG orientation and the recorder's orientation hint.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationListener = new OrientationListener();
        if (sensorManager != null) {
            sensorManager.registerListener(orientationListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }

        // A single scheduler thread runs the capture timeout and the overlay timer. The timeout
        // hands its work back to mainHandler through postCapture.
        executor = Executors.newSingleThreadScheduledExecutor();
        // A Handler built this way binds to the Looper of the constructing thread. Session
        // callbacks, broadcast work, audio data and timed captures all run there.
        mainHandler = new Handler();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    // Broadcast work is posted to mainHandler so it runs on the same thread as the
                    // session callbacks that read the same fields.
                    mainHandler.post(() -> {
                        // action handling code
                        Logger.debug("Camera2.BroadcastReceive(" + intent.getAction() + ')');
                        if (receiver != null) {
                            switch (intent.getAction()) {
                                case "INTENT_ACTION_LIVEVIEW_PREPARED":
                                    // With a camera open or recording, the session is rebuilt so
                                    // it includes the newly prepared live-view surface. With the
                                    // camera closed, this broadcast starts it.
                                    if (state == STATE_OPENED || state == STATE_RECORD_OPENED ||
                                            state == STATE_RECORDING || state == STATE_PAUSED) {
                                        recreateSession();
                                    } else if (state == STATE_CLOSED) {
                                        initCamera();
                                    }
                                    break;
                                case "INTENT_ACTION_LIVEVIEW_CLOSED":
                                    if (previewSurface != null) {
                                        previewSurface.release();
                                        previewSurface = null;
                                    }
                                    // The released surface is skipped by updatePreview because it
                                    // is now null, so new requests stop targeting it.
                                    updatePreview(); // remove surface from session
                            }
                        }
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter("INTENT_ACTION_LIVEVIEW_PREPARED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_CLOSED");
        context.registerReceiver(receiver, filter);
        // Yellow 2-pixel outline used for the focus circles in the preview listener.
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(Color.YELLOW);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setStrokeWidth(2);

        // Billing setup runs on its own thread so the constructor does not wait for it.
        if (preferences.isBillingEnabled())
            new Thread(() -> initLicense()).start();
    }

    /**
     * Called from the executor thread by the capture timeout. The capture itself then runs on
     * mainHandler's thread.
     */
    private void postCapture() {
        mainHandler.post(() -> runCapture());
    }

    /**
     * Sends one preview-template request with AF trigger START. The state is set before the
     * capture call, so captureCallback reads every following result as STATE_WAITING_LOCK,
     * including the repeating request's results.
     */
    private void lockFocus() {
        Logger.debug("Camera2.lockFocus()");
        try {
            // This is how to tell the camera to lock focus.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewRenderer.getSurface());
            applyRequestParams(builder);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
            setState(STATE_WAITING_LOCK);
            captureSession.capture(builder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Opens the camera with the stored facing. Returns early while another open is in progress,
     * since STATE_OPENING stays set until onOpened or an error replaces it.
     */
    private void openDefaultCamera() {
        if (state == STATE_OPENING)
            return;

        Logger.debug("Camera2.openDefaultCamera()");
        // closeCamera also stops any recording, so switching cameras finalises the file first.
        closeCamera();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            // Stored facing, defaulting to back. The back camera is forced only when neither
            // premium nor unlocked holds.
            int preferredFacing = premium || unlocked ? preferences.getInt("cameraFacingInt", CameraMetadata.LENS_FACING_BACK)
                    : CameraMetadata.LENS_FACING_BACK;

            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    // Only backward-compatible cameras that are not logical multi-cameras qualify.
                    // The first one with the wanted facing and a stream map is used, and the loop
                    // returns even when the camera permission is missing, leaving the state at
                    // STATE_CLOSING.
                    if (ArrayUtils.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) &&
                            !ArrayUtils.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (facing != null && facing == preferredFacing) {
                            if (streamConfigurationMap != null) {
                                setupCamera(cameraId, characteristics, streamConfigurationMap);
                                sendCameraInfo(cameraId);
                                if (context.checkSelfPermission(Manifest.permission.CAMERA) ==
                                        PackageManager.PERMISSION_GRANTED) {
                                    // STATE_OPENING blocks re-entry into openDefaultCamera and
                                    // openCamera until the device callback changes the state.
                                    setState(STATE_OPENING);
                                    cameraManager.openCamera(cameraId, deviceCallback, null);
                                }
                                return;
                            }
                        }
                    }
                }
            } catch (CameraAccessException e) {
                handleCameraError(e);
            }
        }
    }

    /**
     * Opens one specific id, as setZoom does for the wide-angle camera. Unlike openDefaultCamera
     * it applies no capability filter, and it does nothing when the id is not listed.
     */
    private void openCamera(String id) {
        if (state == STATE_OPENING)
            return;

        Logger.debug("Camera2.openCamera(" + id + ')');
        closeCamera();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                if (ArrayUtils.contains(cameraManager.getCameraIdList(), id)) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    setupCamera(id, characteristics, streamConfigurationMap);
                    sendCameraInfo(id);
                    if (context.checkSelfPermission(Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                        setState(STATE_OPENING);
                        cameraManager.openCamera(id, deviceCallback, null);
                    }
                }
            } catch (CameraAccessException e) {
                handleCameraError(e);
            }
        }
    }

    /**
     * MediaRecorder pause and resume need API 24 (N), so older devices ignore the command. The
     * state flips before the recorder call, and pp is sent for both directions. States other than
     * recording or paused are ignored.
     */
    private void toggleRecordPause() {
        Logger.debug("Camera2.toggleRecordPause()");
        if (mediaRecorder == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        if (state == STATE_PAUSED) {
            Logger.debug("resuming...");
            setState(STATE_RECORDING);
            mediaRecorder.resume();
            sendMessage(MessageType.pp.toString());
        } else if (state == STATE_RECORDING) {
            Logger.debug("pausing...");
            setState(STATE_PAUSED);
            mediaRecorder.pause();
            sendMessage(MessageType.pp.toString());
        }
    }

    /**
     * Turned on and off by the PLAY_SOUND toggle. Stopping and clearing the streamer makes the
     * next enable build a fresh one.
     */
    private void setSoundEnabled(boolean on) {
        Logger.debug("Camera2.setSoundEnabled(" + on + ')');
        if (on) {
            // Only one streamer exists at a time. Its audio bytes reach the watch through
            // mainHandler.
            if (audioStreamer == null) {
                audioStreamer = new AudioStreamer(bytes -> postData(bytes));
            }
        } else {
            if (audioStreamer != null) {
                audioStreamer.stop();
                audioStreamer = null;
            }
        }
    }

    /**
     * Rebuilds the session so its surfaces and requests match the current state, for example after
     * a recorder is prepared or a finished photo is dismissed. Nothing happens without a device.
     * While a session is still being configured, the flag defers the rebuild to onConfigured.
     */
    private void recreateSession() {
        if (cameraDevice == null)
            return;
        if (captureSession != null) {
            Logger.debug("Camera2.recreateSession() mCaptureSession");
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            } finally {
                captureSession.close();
                captureSession = null;
            }
            createSession();
        } else {
            Logger.debug("Camera2.recreateSession() mRestartSessionFlag");
            restartSession = true;
        }
    }

    /**
     * Handles the watch's IN and OUT commands. In zoom mode they zoom by 0.5 steps. In other modes
     * they step the current option one position and reapply the preview request. The status line
     * is sent in either case.
     */
    private void adjustControl(int inc) {
        if (controlMode == ControlType.zoom) {
            if (inc > 0) {
                zoomIn();
            } else {
                zoomOut();
            }
        } else {
            if (getControl(controlMode) != null) {
                getControl(controlMode).step(inc);
                updatePreview();
            }
        }
        sendStatus();
    }

    /**
     * Rounds half up to one decimal: 1.25 gives 12.5, rounded to 13, so 1.3; 0.6667 gives 6.667,
     * rounded to 7, so 0.7.
     */
    private static float roundToTenth(double x) {
        return Math.round(x * 10) / 10f;
    }

    /**
     * Run the precapture sequence for capturing a still image.
     */
    private void runPrecapture() {
        // Has the same one-shot shape as lockFocus, with the AE precapture trigger instead. It is
        // reached from takePhoto when AF is not AUTO, or from process when exposure, white balance
        // or flash are not ready after the focus lock.
        Logger.debug("Camera2.runPrecapture()");
        try {
            // This is how to tell the camera to trigger.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewRenderer.getSurface());
            applyRequestParams(builder);
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setState(STATE_WAITING_PRECAPTURE);
            captureSession.capture(builder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Called before each capture, so a changed locationTags setting or a newly granted permission
     * takes effect. Returns true only when both hold. A started helper keeps running until
     * dispose, even if the setting is later turned off.
     */
    private boolean enableLocation() {
        if (preferences.getBoolean("locationTags") &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            if (locationHelper == null) {
                Logger.debug("Camera2.enableLocation()");
                locationHelper = new LocationHandler(context);
                locationHelper.start();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets the media store pick up a new or deleted file path. No completion callback is used.
     */
    private void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The scheduled task is empty and only marks a 2.5 s window for drawOverlay. With unlocked
     * true, the window is opened only for premium users.
     */
    private void showOverlay() {
        if ((!unlocked || premium) && executor != null) {
            overlayTimer = executor.schedule(() -> {
            }, 2500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Encodes the given bitmap as a quality-50 JPEG data url and sends it at once, bypassing the
     * request-driven dataUrl path that live frames use. Used for the taken picture.
     */
    private void sendBitmap(Bitmap bmp) {
        if (bmp != null && connection != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byte[] byteArray = stream.toByteArray();
            connection.sendMessage("data:i;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP));
        }
    }

    /**
     * In STATE_DONE nothing is sent and no request is remembered, so the picture shown on the
     * watch stays until the session is rebuilt.
     */
    private void sendPendingData() {
        // send the latest preview frame if one is ready
        if (state != STATE_DONE) {
            if (dataUrl != null) {
                connection.sendMessage(dataUrl);
                dataUrl = null;
                dataPending = false;
            } else {
                dataPending = true;
            }
        }
    }

    private void sendMessage(String msg) {
        Logger.debug("Camera.sendMessage: " + msg);
        connection.sendMessage(msg);
    }

    /**
     * Sends md followed by the status text. In zoom mode a level of 1.5 gives the zoom label plus
     * ": x1.5". Other modes use the option's status text, and a null option sends md with an empty
     * text.
     */
    private void sendStatus() {
        String modeMessage = "";
        if (!premium && !unlocked) {
            modeMessage = context.getString(R.string.get_premium_title);
        } else if (controlMode == ControlType.zoom) {
            modeMessage = context.getString(R.string.zoom) + ": x" + roundToTenth(zoomLevel);
        } else if (getControl(controlMode) != null) {
            modeMessage = getControl(controlMode).getStatusText();
        }
        sendMessage(MessageType.md + modeMessage);
    }

    /**
     * Sends se followed by the semicolon-joined photo size list, chosen size, video type list,
     * chosen type, SDK level and a 1 or 0 premium flag, all read from the per-camera preferences
     * written in setupCamera. The status and the timed overlay follow.
     */
    private void sendCameraInfo(String id) {
        String photoSizeList = preferences.getString("photoSizeList" + id);
        String photoSize = preferences.getString("photoSize" + id);
        String videoTypeList = preferences.getString("videoTypeList" + id);
        String videoType = preferences.getString("videoType" + id);
        String infoMsg = photoSizeList + ';' + photoSize + ';' +
                videoTypeList + ';' + videoType + ';' + Build.VERSION.SDK_INT + ';' + (premium ? '1' : '0');
        // For one specific peer app name, the message gets two leading fields: the facing as back
        // or front, and the flash mode name, or off when the camera has no flash.
        if (unlocked && connection.getConnectedPeerAgent().getAppName().equals("CameraWidget")) {
            infoMsg = (cameraFacing == CameraMetadata.LENS_FACING_BACK ? "back" : "front") + ';' +
                    (flashControl != null ? flashControl.getFlashModeName() : "off") + ';' + infoMsg;
        }
        sendMessage(MessageType.se + infoMsg);
        sendStatus();
        showOverlay();
    }

    /**
     * The facing is stored before reopening, because openDefaultCamera reads cameraFacingInt to
     * pick the camera.
     */
    private void setCameraFacing(int facing) {
        if (cameraFacing != facing) {
            Logger.debug("Camera2.setCameraFacing: " + (facing == CameraCharacteristics.LENS_FACING_BACK ? "Back" : "Front"));
            preferences.putInt("cameraFacingInt", facing);
            openDefaultCamera();
        }
    }

    /**
     * Takes an index into FlashModeOption: 0 auto, 1 always flash, 2 off, 4 torch. setValue
     * ignores an index the camera does not support, but the status and the preview request are
     * refreshed either way.
     */
    private void setFlashMode(int value) {
        if (flashControl != null) {
            flashControl.setValue(value);
            sendStatus();
            updatePreview();
        }
    }

    /**
     * Persists the choice and tells the live view activity to crop to fill. The preview listener
     * reads fullScreen on its next frame.
     */
    private void setFullScreen(boolean on) {
        fullScreen = on;
        preferences.putBoolean("fullScreen", on);
        LiveViewActivity2 liveViewActivity = LiveViewActivity2.instance;
        if (liveViewActivity != null) {
            liveViewActivity.setCropToFill(fullScreen);
        }
    }

    /**
     * Copies the current control choices into a request builder. Preview, record, focus-lock and
     * precapture requests all get the same flash, crop, exposure, focus, scene, effect and
     * white-balance values, with automatic defaults where a control is absent.
     */
    private void applyRequestParams(CaptureRequest.Builder builder) {
        Logger.debug("Camera2.applyRequestParams()");
        if (flashControl != null) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, flashControl.getCameraValue());
            builder.set(CaptureRequest.FLASH_MODE, flashControl.getTorchValue());
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
        if (zoomLevel > 1 && activeArray != null) {
            // Centre crop. For a 4000x3000 active array at zoom 2, cropW = 2000 - 1000 = 1000 and
            // cropH = 1500 - 750 = 750, giving Rect(1000, 750, 3000, 2250), half the width and
            // height. A zoom of 1 or 0.5 sets no crop.
            int cropW = (int) (activeArray.centerX() - activeArray.centerX() / zoomLevel);
            int cropH = (int) (activeArray.centerY() - activeArray.centerY() / zoomLevel);
            Rect zoomRect = new Rect(cropW, cropH, activeArray.width() - cropW, activeArray.height() - cropH);
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        }
        if (exposureControl != null) {
            // The selected value is in compensation-step units, not EV. ExposureOption keeps it
            // within the camera's range.
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureControl.getSelectedValue());
        } else {
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        }
        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        if (sceneControl != null) {
            builder.set(CaptureRequest.CONTROL_MODE, sceneControl.getCameraControlMode());
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneControl.getCameraSceneValue());
        } else {
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        }

        if (effectControl != null) {
            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectControl.getCameraValue());
        }
        if (wbControl != null) {
            builder.set(CaptureRequest.CONTROL_AWB_MODE, wbControl.getCameraValue());
        } else {
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Any camera access failure ends the watch session after a toast and an er message.
     */
    private void handleCameraError(CameraAccessException e) {
        e.printStackTrace();
        showToast(R.string.camera_not_accessible);
        connection.close();
    }

    /**
     * The single place that changes state, with a log line for each transition.
     */
    private void setState(int state) {
        Logger.debug("Camera2.setState: " + this.state + " -> " + state);
        this.state = state;
    }

    /**
     * Logs the characteristics of every camera.
     */
    private void logCameraInfo() {
        // Diagnostic only. It records the camera count as a crash-report key and logs one line per
        // camera, covering facing, field of view, zoom, focal lengths, AF and AE modes,
        // capabilities and megapixels.
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                int camNum = cameraManager.getCameraIdList().length;
                crashReporter.setCustomKey("Cam Num", camNum);

                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    StringBuilder info = new StringBuilder();
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    info.append("id:").append(id).append(facing == null ? " | null" : (facing == CameraCharacteristics.LENS_FACING_BACK ? " | back" : " | front"))
                            .append(" | angle: ").append(String.format(Locale.US, "%.3f", computeFieldOfView(cameraCharacteristics)))
                            .append(" | zoom: ").append(cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) != null ? cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) : "null");
                    float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    info.append(" | focal length: { ");
                    if (focalLengths != null) {
                        for (float focalLength : focalLengths) {
                            info.append(focalLength).append(" ");
                        }
                    }
                    info.append('}');
                    // The name arrays are indexed by the constant's value. Values past an array's
                    // end are printed as numbers.
                    String[] afModeNames = new String[]{"OFF", "AUTO", "MACRO", "CONT_VIDEO", "CONT_PICT", "EDOF"};
                    int[] modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    info.append(" | focus: { ");
                    if (modes != null) {
                        for (int i : modes) {
                            info.append(i < afModeNames.length ? afModeNames[i] : i).append(" ");
                        }
                    }
                    info.append('}');
                    Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (flashAvailable != null && flashAvailable) {
                        info.append(" | flash: { ");
                        String[] modeNames = new String[]{"AUTO", "ON", "OFF", "REDEYE", "TORCH", "EXTERN"};
                        modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                        if (modes != null) {
                            for (int i : modes) {
                                info.append(i < modeNames.length ? modeNames[i] : i).append(" ");
                            }
                        }
                        info.append('}');
                    } else {
                        info.append(" | no flash");
                    }
                    String[] capabilityNames = new String[]{"BACKWARD", "MANUAL_SENSOR", "MANUAL_POST_PROC", "RAW", "PRIVATE_REPROC", "READ_SENSOR_SETTINGS", "BURST", "YUV_REPROC", "DEPTH_OUTPUT", "HI_SPEED_VIDEO", "MOTION_TRACK", "MULTI_CAMERA", "MONOCHROME", "SECURE_IMAGE_DATA"};
                    modes = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    info.append(" | capabilities: { ");
                    if (modes != null) {
                        for (int i : modes) {
                            info.append(i < capabilityNames.length ? capabilityNames[i] : i).append(" ");
                        }
                    }
                    info.append('}');
                    Size pixelSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    if (pixelSize != null) {
                        // Megapixels as pixels divided by 1.024e6 and rounded: 4032x3024 =
                        // 12,192,768 gives 11.9, printed as 12.
                        info.append(" | mp: ").append(Math.round(pixelSize.getWidth() * pixelSize.getHeight() / 1.024e6));
                    }
                    Logger.debug(info.toString());
                }
                // More than four cameras is reported as a non-fatal event.
                if (unlocked && camNum > 4) reportCameraCount();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Zoom levels come in 0.5 steps from zoomIn and zoomOut. Values above maxZoom are clamped. 0.5
     * switches to a wider camera, and leaving 0.5 switches back. openCamera and openDefaultCamera
     * reset zoomLevel to 1 in setupCamera, so the assignment below runs after them and records the
     * final level.
     */
    private void setZoom(float val) {
        if (zoomLevel == val)
            return;
        if (val > maxZoom)
            val = maxZoom;
        // The wide camera is used only from STATE_OPENED and only if one exists. Otherwise the
        // level falls back to 1 and the current camera stays.
        if (val == 0.5) {
            String id = findWideAngleCameraId();
            if (state == STATE_OPENED && id != null) {
                openCamera(id);
            } else {
                val = 1;
            }
        } else if (zoomLevel == 0.5) {
            // Returning from the wide camera reopens the default one. Outside STATE_OPENED the
            // level stays at 0.5.
            if (state == STATE_OPENED) {
                openDefaultCamera();
            } else {
                val = 0.5f;
            }
        }
        zoomLevel = val;
        updatePreview();
    }

    /**
     * Capture a still picture. Called from {@link #captureCallback} once focus and exposure are
     * ready, or when the capture times out.
     */
    private void captureStillPicture() {
        // cancel(false) does not interrupt. When the timeout itself led here, its task has already
        // run and the cancel has no effect.
        try {
            Logger.debug("Camera2.captureStillPicture()");
            if (captureTimeout != null) {
                captureTimeout.cancel(false);
            }
            // STATE_CAPTURING is set before the device check, so process stops triggering captures
            // even when no device is left.
            setState(STATE_CAPTURING);
            if (cameraDevice == null) {
                return;
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // The preview builder is reused, with its targets swapped for the ImageReader.
            // updatePreview therefore creates a fresh builder before the preview resumes.
            requestBuilder.removeTarget(previewRenderer.getSurface());
            if (previewSurface != null)
                requestBuilder.removeTarget(previewSurface);
            // The still request targets only the ImageReader, whose listener receives the JPEG.
            requestBuilder.addTarget(imageReader.getSurface());
            // The JPEG orientation uses the same sensor-plus-rotation value as the preview, so the
            // saved picture matches what the watch showed.
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientationListener.getOrientation(cameraFacing));
            if (enableLocation())
                requestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, locationHelper.getLocation());
            // Stopping the repeating request halts live frames. They resume only when the session
            // is rebuilt, after DONE_CLICK or deleteFile.
            captureSession.stopRepeating();
            // No callback is attached to the still request, so its results never reach process.
            captureSession.capture(requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Configures the camera controls, the output sizes and the image reader.
     */
    private void setupCamera(String id, CameraCharacteristics characteristics, StreamConfigurationMap map) {
        // Reads one camera's characteristics into the control fields and builds the ImageReader
        // and preview renderer before the device is opened, so createSession finds both ready when
        // onOpened calls it.
        Logger.debug("Camera2.setupCamera(...)");
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        // A missing facing counts as the back camera.
        cameraFacing = facing != null ? facing : CameraCharacteristics.LENS_FACING_BACK;
        // Focus preference: continuous picture if offered, then AUTO, otherwise OFF.
        afMode = CameraMetadata.CONTROL_AF_MODE_OFF;
        int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (availableModes != null) {
            if (ArrayUtils.contains(availableModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                afMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            } else if (ArrayUtils.contains(availableModes, CameraMetadata.CONTROL_AF_MODE_AUTO)) {
                afMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
            }
        }

        // Flash is set only when premium or unlocked holds, and the premium-only controls below
        // are set only for premium users. Otherwise these fields keep the values from an earlier
        // setup.
        if (premium || unlocked) {
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable != null && flashAvailable) {
                int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                flashControl = aeModes == null ? null : new FlashModeOption(aeModes);
            } else {
                flashControl = null;
            }
        }
        if (premium) {
            sceneControl = null;
            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            if (modes != null) {
                // DISABLED is prepended to the supported scene modes, so index 0 of
                // SceneModeOption, which maps to DISABLED, is always supported.
                int[] sceneModes = new int[modes.length + 1];
                System.arraycopy(modes, 0, sceneModes, 1, modes.length);
                sceneModes[0] = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
                sceneControl = new SceneModeOption(sceneModes);
            }
            modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            effectControl = modes == null ? null : new ColorEffectOption(modes);
            modes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            wbControl = modes == null ? null : new WhiteBalanceOption(modes);
            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational rational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Exposure control exists only with a range whose upper end is not 0 and a known step.
            exposureControl = range != null && range.getUpper() != 0 && rational != null ?
                    new ExposureOption(range, rational.floatValue()) :
                    null;
        }
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation != null ? orientation : 0;
        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        this.maxZoom = maxZoom == null ? 1 : maxZoom.intValue();
        // Each new camera starts unzoomed, with IN and OUT controlling zoom.
        zoomLevel = 1;
        controlMode = ControlType.zoom;
        // Crop-to-fill defaults to on for a camera set up without a stored choice.
        setFullScreen(preferences.getBoolean("fullScreen", true));

        // Video types are set up before photo sizes. Both write the per-camera lists that
        // sendCameraInfo sends next.
        setupVideoTypes(id);
        // picture size for still photo
        Size photoSize = choosePhotoSize(map.getOutputSizes(ImageFormat.JPEG), id, cameraFacing);

        // maxImages 1 means one still image can be held at a time. imageListener closes each image
        // to free the slot.
        imageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, /*maxImages*/1);
        imageReader.setOnImageAvailableListener(imageListener, null);

        // frame size for the watch preview
        Size frameSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888),
                viewport.getWidth(), viewport.getHeight(), viewport.getWidth() * 3, viewport.getHeight() * 3,
                photoSize);
        // Particular build model or brand values get the other renderer, and a non-fatal event is
        // recorded when it is chosen.
        if (Build.MODEL.equals("LYA-L29") || Build.BRAND.toUpperCase().equals("ONEPLUS")) {
            crashReporter.recordException(new Exception("AllocationReaderIntrinsic Test"));
            previewRenderer = new AllocationPreviewRenderer(context, frameSize,
                    viewport.getSize(), previewListener);
        } else {
            previewRenderer = new PreviewRenderer(context, frameSize,
                    viewport.getSize(), previewListener);
        }

        // live view size on the phone display
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point displaySize = new Point();
        wm.getDefaultDisplay().getSize(displaySize);
        // Live-view output size: the largest JPEG size with the photo's aspect ratio that fits the
        // phone display.
        outputSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG),
                displaySize.x, displaySize.y, displaySize.x, displaySize.y,
                photoSize);
    }

    /**
     * Cycles controlMode, skipping options that are null. From zoom (0), mode 1 is flash. With no
     * flash control it moves to 2, exposure, and so on. Past scene (5), mode 6 matches none of the
     * tests, so the loop stops, and 6 >= 6 wraps to zoom. Without premium, any mode of 2 or more
     * wraps, so only zoom and flash alternate. The change applies only in STATE_OPENED.
     */
    private void changeControlMode() {
        if (state == STATE_OPENED) {
            if (premium || unlocked) {
                int mode = controlMode.ordinal() + 1;
                while (true) {
                    if ((flashControl != null || mode != ControlType.flash.ordinal()) &&
                            (exposureControl != null || mode != ControlType.exposure.ordinal()) &&
                            (sceneControl != null || mode != ControlType.scene.ordinal()) &&
                            (effectControl != null || mode != ControlType.effect.ordinal()) &&
                            (wbControl != null || mode != ControlType.wb.ordinal()))
                        break;
                    mode++;
                }
                if (mode >= (premium ? ControlType.values().length : 2)) // mode out of bound of supported length
                    mode = 0;
                controlMode = ControlType.values()[mode];
            } else {
                controlMode = ControlType.zoom;
            }
            sendStatus();
        }
    }

    /**
     * Builds and prepares a MediaRecorder for video or audio, picks the output file or uri, and
     * keeps the recorder surface for video. It calls itself with the next audio source when one
     * fails, releasing the failed recorder first.
     */
    private void setupMediaRecorder(CamcorderUtils.CaptureType captureMode, int audioSource)
            throws IOException {
        Logger.debug("Camera2.setupMediaRecorder(" + captureMode + ", " + audioSource + ')');
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener((mr, what, extra) -> Logger.debug("Camera2.mMediaRecorder.setOnErrorListener.onError(" + what + ", " + extra + ')'));
        // The camera id must parse as an integer. A NumberFormatException reaches takeRecord,
        // which treats it as a recorder failure.
        final String vType = preferences.getString("videoType" + cameraDevice.getId());
        int id = Integer.parseInt(cameraDevice.getId());
        // QUALITY_HIGH is used when no stored video type matches an available profile. It also
        // supplies the audio settings for audio-only recording.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH);
        if (captureMode == CamcorderUtils.CaptureType.video) {
            int timeLapseInterval = 0;
            // qualityOffsets are added to the CamcorderProfile quality codes: 0 for the
            // normal profiles, 1000 for time-lapse and 2000 for high-speed. Each family is scanned
            // from its 2160P code down four codes, looking for the stored video type name.
            for (int qualityOffset : qualityOffsets) {
                int quality = CamcorderProfile.QUALITY_2160P + qualityOffset;
                for (int q = quality; q >= quality - 4; q--) {
                    if (CamcorderProfile.hasProfile(id, q) && vType.equals(CamcorderUtils.getQualityName(q))) {
                        crashReporter.setCustomKey("Cam2 video", vType);
                        camcorderProfile = CamcorderProfile.get(id, q);
                        if (qualityOffset == 1000) {
                            timeLapseInterval = preferences.getInt("timeLapseSpeedInt", 4);
                            // Time-lapse capture rate is the profile frame rate divided by the
                            // stored interval. With 30 fps and the default 4, frames are captured
                            // at 7.5 fps.
                            mediaRecorder.setCaptureRate((double) camcorderProfile.videoFrameRate / timeLapseInterval);
                        }
                        break;
                    }
                }
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOrientationHint(orientationListener.getOrientation(cameraFacing));
            if (enableLocation()) {
                Location location = locationHelper.getLocation();
                if (location != null) {
                    mediaRecorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
                }
            }
            // A time-lapse recording gets no audio source.
            if (timeLapseInterval == 0) {
                // Audio source fallback: CAMCORDER, then MIC, then DEFAULT. A failure on DEFAULT
                // is only logged and setup continues.
                switch (audioSource) {
                    case MediaRecorder.AudioSource.CAMCORDER:
                        try {
                            mediaRecorder.setAudioSource(audioSource);
                        } catch (RuntimeException re) {
                            Logger.report(re.getMessage(), re);
                            // fall back to another audio source
                            mediaRecorder.release();
                            mediaRecorder = null;
                            setupMediaRecorder(captureMode, MediaRecorder.AudioSource.MIC);
                            return;
                        }
                        break;
                    case MediaRecorder.AudioSource.MIC:
                        try {
                            mediaRecorder.setAudioSource(audioSource);
                        } catch (RuntimeException re) {
                            Logger.report(re.getMessage(), re);
                            // fall back to another audio source
                            mediaRecorder.release();
                            mediaRecorder = null;
                            setupMediaRecorder(captureMode, MediaRecorder.AudioSource.DEFAULT);
                            return;
                        }
                        break;
                    case MediaRecorder.AudioSource.DEFAULT:
                        try {
                            mediaRecorder.setAudioSource(audioSource);
                        } catch (RuntimeException re) {
                            Logger.report(re.getMessage(), re);
                        }
                }
            }
            // setProfile applies the output format, encoders, size and bit rates of the chosen
            // profile.
            mediaRecorder.setProfile(camcorderProfile);
        } else {
            switch (audioSource) {
                case MediaRecorder.AudioSource.CAMCORDER:
                    try {
                        mediaRecorder.setAudioSource(audioSource);
                    } catch (RuntimeException re) {
                        Logger.report(re.getMessage(), re);
                        // fall back to another audio source
                        mediaRecorder.release();
                        mediaRecorder = null;
                        setupMediaRecorder(captureMode, MediaRecorder.AudioSource.MIC);
                        return;
                    }
                    break;
                case MediaRecorder.AudioSource.MIC:
                    try {
                        mediaRecorder.setAudioSource(audioSource);
                    } catch (RuntimeException re) {
                        Logger.report(re.getMessage(), re);
                        // fall back to another audio source
                        mediaRecorder.release();
                        mediaRecorder = null;
                        setupMediaRecorder(captureMode, MediaRecorder.AudioSource.DEFAULT);
                        return;
                    }
                    break;
                case MediaRecorder.AudioSource.DEFAULT:
                    try {
                        mediaRecorder.setAudioSource(audioSource);
                    } catch (RuntimeException re) {
                        Logger.report(re.getMessage(), re);
                    }
            }
            // Audio-only recording takes its format and audio settings from the QUALITY_HIGH
            // profile, with no video set.
            mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
            mediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
            mediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
            mediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
            mediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
        }
        MediaFileStore fileStore = new MediaFileStore(context);
        outputUri = fileStore.createMediaUri(captureMode, camcorderProfile.fileFormat);
        ParcelFileDescriptor descriptor = null;
        // Audio recordings always go to a plain file. Video goes to a content uri unless the uri
        // comes back empty.
        if (outputUri.toString().isEmpty() || captureMode == CamcorderUtils.CaptureType.audio) {
            outputUri = null;
            outputFile = fileStore.createMediaFile(captureMode, camcorderProfile.fileFormat);
            if (outputFile != null) {
                mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            }
        } else {
            // The uri is opened read-write and the recorder writes through its file descriptor.
            descriptor = Objects.requireNonNull(context.getContentResolver().openFileDescriptor(outputUri, "rw"));
            mediaRecorder.setOutputFile(descriptor.getFileDescriptor());
        }
        mediaRecorder.prepare();
        // From prepare on, the recorder writes through its own copy of the descriptor.
        if (descriptor != null) {
            descriptor.close();
        }
        // Only video gets a recorder surface. createSession and updatePreview add it only while it
        // is valid.
        if (captureMode == CamcorderUtils.CaptureType.video) {
            recorderSurface = mediaRecorder.getSurface();
        }
    }

    /**
     * Free heap is the maximum minus the heap in use. With max 256, total 200 and free 20 MB, that
     * leaves 256 - 180 = 76 MB. Below 20 MB, the watch gets a warning and a non-fatal event is
     * recorded.
     */
    private void checkMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final long mb = 1024L * 1024L;
        final long maxHeapSizeInMB = runtime.maxMemory() / mb;
        final long totalHeapSizeInMB = runtime.totalMemory() / mb;
        final long freeHeapSizeInMB = runtime.freeMemory() / mb;
        final long leftMemInMB = maxHeapSizeInMB - (totalHeapSizeInMB - freeHeapSizeInMB);
        Logger.debug("Memory: " + leftMemInMB + " (" + maxHeapSizeInMB + ", " + totalHeapSizeInMB + ", " + freeHeapSizeInMB + ')');
        if (leftMemInMB < 20) {
            sendMessage(MessageType.ip + context.getString(R.string.no_memory_left_on_device));
            crashReporter.recordException(new Exception("no_memory_left_on_device"));
        }
    }

    /**
     * Error text goes both to the watch, prefixed er, and to a phone toast. Html.fromHtml lets the
     * string resource carry markup.
     */
    private void showToast(final int id) {
        sendMessage(MessageType.er + context.getString(id));
        // Toast needs a Looper on the calling thread, so it is shown on the main thread, whose
        // Looper outlives it.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, Html.fromHtml(context.getString(id)), Toast.LENGTH_LONG).show());
    }

    /**
     * Given {@code choices} of {@code Size}s supported by a camera, chooses the smallest one whose
     * width and height are at least as large as the respective requested values, and whose aspect
     * ratio matches with the specified value.
     *
     * @param choices         The list of sizes that the camera supports for the intended output
     *                        class
     * @param width           The minimum desired width
     * @param height          The minimum desired height
     * @param maxWidth        The maximum allowed width
     * @param maxHeight       The maximum allowed height
     * @param aspectRatioSize The Size with the desired aspect ratio
     * @return The optimal {@code Size}, else the largest smaller one with that aspect ratio, else
     * the smallest of all choices
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatioSize) {

        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<>();
        // Height over width of the reference size: 4000x3000 gives 0.75. A choice qualifies only
        // if its height equals width times this value exactly, for example 640x480 but not
        // 1920x1080.
        float aspectRatio = (float) aspectRatioSize.getHeight() / aspectRatioSize.getWidth();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * aspectRatio) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            // The smallest large-enough size wins. Otherwise the largest smaller one with the
            // right ratio is used, and if no size has the ratio, the smallest of all choices.
            return Collections.min(bigEnough, new AreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaComparator());
        } else {
            return Collections.min(Arrays.asList(choices), new AreaComparator());
        }
    }

    /**
     * Decodes the saved JPEG at reduced resolution, rotates and mirrors it by its EXIF
     * orientation, fits it into the viewport and sends it as one data url. It returns silently on
     * an empty path or an undecodable image.
     */
    private void showPicture(ByteBuffer buffer, String path) {
        if (path == null || path.isEmpty())
            return;

        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inJustDecodeBounds = false;
        // Sample factor from the larger ratio: a 4000x3000 picture and a 360x360 viewport give
        // max(11, 8) = 11, which the decoder may round down to a power of two, such as 8, giving
        // 500x375.
        opts.inSampleSize = Math.max(opts.outWidth / viewport.getWidth(),
                opts.outHeight / viewport.getHeight());
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

        if (picture == null) {
            Logger.error("showPicture(picture == null) " + path);
            return;
        }

        // Fit scale for the decoded picture: 500x375 in 360x360 gives min(0.72, 0.96) = 0.72.
        float scale = Math.min(viewport.getWidth() / (float) picture.getWidth(),
                viewport.getHeight() / (float) picture.getHeight());
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            // Flip cases negate scale. The final postScale uses scale on x and its absolute value
            // on y, so the negative sign mirrors only horizontally. An unreadable EXIF leaves the
            // picture unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180f, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90f, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270f, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270f, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
            }
        } catch (Exception ignored) {
        }

        matrix.postScale(scale, Math.abs(scale));
        // Centres the scaled picture: 500x375 at 0.72 is 360x270, shifted by (0, 45).
        matrix.postTranslate((viewport.getWidth() - picture.getWidth() * scale) / 2,
                (viewport.getHeight() - picture.getHeight() * scale) / 2);

        frameCanvas.drawColor(Color.BLACK);
        frameCanvas.drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The picture is sent at once through sendBitmap, while STATE_DONE keeps live frames from
        // replacing it.
        sendBitmap(frameBitmap);
    }

    /**
     * Records a non-fatal event so devices with many cameras show up in crash reports.
     */
    private void reportCameraCount() {
        crashReporter.recordException(new Exception("Gear Cam Num"));
    }

    /**
     * Closes the current CameraDevice
     */
    private void closeCamera() {
        // Shuts down in dependency order: recording, then session, then device, then the frame
        // renderer and the still reader. Each step tolerates a missing or already-closed object.
        Logger.debug("Camera2.closeCamera(" + (cameraDevice == null ? "null)" : "...)"));
        // stopRecord runs before STATE_CLOSING is set, because it only finalises a recording while
        // the state is still recording or paused.
        stopRecord();
        setState(STATE_CLOSING);
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException ignored) {
            } finally {
                captureSession.close();
                captureSession = null;
            }
        }
        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (IllegalStateException ignored) {
            } finally {
                cameraDevice = null;
            }
        }
        if (previewRenderer != null) {
            previewRenderer.release();
            previewRenderer = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Starts the live view activity; returns false when it is not started.
     */
    private boolean startLiveView() {
        // Returns false, so the caller starts the camera directly, only when auto-start is off on
        // an API level below R (30). Otherwise the activity is launched and the camera starts
        // later from its prepared broadcast.
        if (!preferences.getBoolean("liveViewAutoStart") && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        Logger.debug("Camera2.startLiveView()");
        Intent intent = new Intent(context, LiveViewActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
        return true;
    }

    /**
     * Premium only. Writes a reduced JPEG copy of the last capture to the external cache and sends
     * it to the connected watch by file transfer. Returns quietly when there is no file or it
     * cannot be decoded.
     */
    private void copyToWatch(File sourcePhoto) {
        if (sourcePhoto == null)
            return;
        // copy file to gear
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePhoto.getAbsolutePath(), opts);
        opts.inJustDecodeBounds = false;
        // Sample factor aimed at about three times the viewport: 4000x3000 with a 360x360 viewport
        // gives min(4000/360/3, 3000/360/3) = min(3, 2) = 2.
        opts.inSampleSize = Math.min(opts.outWidth / viewport.getWidth() / 3, opts.outHeight /
                viewport.getHeight() / 3);
        Bitmap picture = BitmapFactory.decodeFile(sourcePhoto.getAbsolutePath(), opts);
        if (picture == null)
            return;
        File destPhoto = new File(this.getContext().getExternalCacheDir(), sourcePhoto.getName());
        try (FileOutputStream out = new FileOutputStream(destPhoto)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 85, out);
            picture.recycle();
            out.flush();
            // The source's orientation tag is copied to the re-encoded copy, so the smaller file
            // keeps the same orientation.
            ExifInterface oldExif = new ExifInterface(sourcePhoto.getAbsolutePath());
            ExifInterface newExif = new ExifInterface(destPhoto.getAbsolutePath());
            newExif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
            newExif.saveAttributes();
            // notify
            sendMessage(MessageType.fs.toString());
            // fs is sent before the transfer starts.
            fileTransfer.send(connection.getConnectedPeerAgent(), destPhoto.getAbsolutePath());
        } catch (IOException ioError) {
            ioError.printStackTrace();
        }
    }

    /**
     * Asks the live view activity to finish through its stop broadcast.
     */
    private void stopLiveView() {
        Logger.debug("Camera2.stopLiveView()");
        Intent closeAction = new Intent(LiveViewActivity2.stopAction);
        context.sendBroadcast(closeAction);
    }

    /**
     * Create a {@link CameraCaptureSession} for camera preview.
     */
    private void createSession() {
        // Builds a session from the renderer surface, the live-view surface if valid, and either
        // the recorder surface in recording states or the ImageReader surface otherwise. It
        // returns early until the device, renderer and reader all exist.
        Logger.debug("Camera2.createSession()");
        if (cameraDevice == null || previewRenderer == null || imageReader == null) {
            return;
        }
        List<Surface> surfaces = new ArrayList<Surface>();
        surfaces.add(previewRenderer.getSurface());
        LiveViewActivity2 liveViewActivity = LiveViewActivity2.instance;
        if (liveViewActivity != null) {
            previewSurface = liveViewActivity.prepareSurface(outputSize, fullScreen);
            if (previewSurface != null && previewSurface.isValid()) {
                surfaces.add(previewSurface);
            }
        }
        // A session holds either the recorder surface or the still reader, never both, so no photo
        // can be taken while a recorder is open.
        if (state == STATE_PAUSED ||
                state == STATE_RECORD_OPENED ||
                state == STATE_RECORDING) {
            // Set up Surface for the MediaRecorder
            if (recorderSurface != null && recorderSurface.isValid()) {
                surfaces.add(recorderSurface);
            }
        } else {
            surfaces.add(imageReader.getSurface());
        }


        try {
            // Session callbacks run on mainHandler, the same thread as the broadcast work.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Logger.debug("Camera2.captureSession.onConfigured()");
                    // validate cameraDevice
                    if (cameraDevice == null ||
                            !cameraDevice.equals(session.getDevice()))
                        return;

                    // A rebuild requested while this session was being configured is honoured
                    // here, and the new session is dropped.
                    if (restartSession) {
                        restartSession = false;
                        createSession();
                    } else {
                        // CameraDevice is connected, so start camera preview
                        captureSession = session;
                        // The first frame of the new session goes to the watch without waiting for
                        // a request.
                        dataPending = true;
                        // Leaving STATE_DONE marks the end of a shown photo or recording. pv tells
                        // the watch live preview is back.
                        if (state == STATE_DONE) {
                            setState(STATE_OPENED);
                            sendMessage(MessageType.pv.toString());
                        }
                        // A photo requested before the session existed is taken now, once the
                        // preview runs and its request builder exists.
                        boolean photoWaiting = state == STATE_WAITING_PICTURE;
                        if (photoWaiting) {
                            setState(STATE_OPENED);
                        }
                        updatePreview();
                        if (photoWaiting) {
                            takePhoto();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.debug("Camera2.captureSession.onConfigureFailed()");
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    Logger.debug("Camera2.captureSession.onClosed()");
                    super.onClosed(session);
                }
            }, mainHandler);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (IllegalStateException e) {
            connection.close();
        }
    }

    /**
     * Finalises a running or paused recording, indexes the file and sends tr. The recorder is
     * released in every case, including one that was prepared but never started.
     */
    private void stopRecord() {
        Logger.debug("Camera2.stopRecord()");
        if (mediaRecorder != null) {
            // crash when closed before start record
            if (state == STATE_RECORDING || state == STATE_PAUSED) {
                // STATE_DONE is set before stop, so the frame listener and sendPendingData already
                // treat the recording as finished.
                setState(STATE_DONE);
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // recorded. The state then becomes STATE_ERROR, but the file handling below
                    // still runs.
                    setState(STATE_ERROR);
                }
                MediaFileStore mediaFileStore = new MediaFileStore(context);
                if (outputUri != null) {
                    // A uri-based output is resolved to a file so it can be scanned and later
                    // copied or deleted.
                    outputFile = mediaFileStore.getFile(outputUri, false);
                }
                if (outputFile != null) {
                    scanMediaFile(outputFile.getAbsolutePath());
                }
                sendMessage(MessageType.tr.toString());
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (recorderSurface != null) {
            recorderSurface.release();
        }
    }

    /**
     * Deletes the last capture through its uri, or through its file followed by a rescan. With
     * neither set it does nothing. Otherwise both references are cleared and the session is
     * rebuilt to resume the preview.
     */
    private void deleteFile() {
        Logger.debug("Camera2.deleteFile()");
        if (outputUri != null) {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), outputUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (outputFile != null) {
            String filePath = outputFile.getAbsolutePath();
            if (outputFile.delete()) {
                scanMediaFile(filePath);
            }
        } else {
            return;
        }
        outputUri = null;
        outputFile = null;
        recreateSession();
    }

    /**
     * Initiate a still image capture.
     */
    private void takePhoto() {
        // Only works from STATE_OPENED. STATE_WAITING_PICTURE is set even when the session is not
        // ready yet, so onConfigured can finish the request.
        Logger.debug("Camera2.takePhoto()");
        if (state != STATE_OPENED)
            return;
        setState(STATE_WAITING_PICTURE);
        if (cameraDevice == null || captureSession == null || requestBuilder == null) {
            return;
        }
        // If the auto focus mode is set to AUTO, lock the focus as well.
        // Otherwise, start running the precapture sequence to compute
        // the appropriate exposure and take the picture.
        if (afMode == CameraMetadata.CONTROL_AF_MODE_AUTO) {
            // With AF in AUTO, focus is locked first. Continuous or disabled AF goes straight to
            // precapture.
            lockFocus();
        } else {
            runPrecapture();
        }
        if (executor != null) {
            // Fallback: after 3000 ms the picture is taken whatever the focus and exposure state.
            captureTimeout = executor.schedule(() -> {
                postCapture();
            }, 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Paints one text row per non-null control, centred in the viewport, with a black shadow
     * offset by 2 pixels. Runs only while overlayTimer is pending.
     */
    private void drawOverlay() {
        if (overlayTimer != null && !overlayTimer.isDone()) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(24);
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

            int row = 0;
            float maxWidth = 0, rowHeight = textPaint.getTextSize() + 6;
            // compute box size
            for (CameraOption controlOpt : getControls()) {
                if (controlOpt != null) {
                    maxWidth += textPaint.measureText(controlOpt.getDisplayText());
                    row++;
                }
            }
            // compute center position
            float x = (viewport.getWidth() - maxWidth / row) / 2;
            // Rows are 24 + 6 = 30 pixels apart. With three controls in a 360-pixel viewport, y
            // starts at (360 - 60) / 2 + 7 = 157. x centres the average row width, not the widest
            // row.
            float y = (viewport.getHeight() - rowHeight * (row - 1)) / 2 + 7;
            for (CameraOption controlOpt : getControls()) {
                if (controlOpt != null) {
                    // background shadow
                    textPaint.setColor(Color.BLACK);
                    frameCanvas.drawText(controlOpt.getDisplayText(), x + 2, y + 2, textPaint);
                    // A control is white at its default (index 0, or flash index 2, off) and
                    // yellow when changed.
                    if (controlOpt == flashControl) {
                        textPaint.setColor(flashControl.getSelectedValue() == 0 || flashControl.getSelectedValue() == 2 ?
                                Color.WHITE : Color.YELLOW);
                    } else if (controlOpt == exposureControl) {
                        textPaint.setColor(exposureControl.getSelectedValue() == 0 ? Color.WHITE : Color.YELLOW);
                    } else if (controlOpt == wbControl) {
                        textPaint.setColor(wbControl.getSelectedValue() == 0 ? Color.WHITE : Color.YELLOW);
                    } else if (controlOpt == effectControl) {
                        textPaint.setColor(effectControl.getSelectedValue() == 0 ? Color.WHITE : Color.YELLOW);
                    } else if (controlOpt == sceneControl) {
                        textPaint.setColor(sceneControl.getSelectedValue() == 0 ? Color.WHITE : Color.YELLOW);
                    }
                    frameCanvas.drawText(controlOpt.getDisplayText(), x, y, textPaint);
                    y += rowHeight;
                }
            }
        }
    }

    /**
     * Starts video or audio recording from STATE_OPENED. STATE_RECORD_OPENED is set before setup,
     * so a failure can move it to STATE_ERROR.
     */
    private void takeRecord(CamcorderUtils.CaptureType captureType) {
        Logger.debug("Camera2.takeRecord()");
        if (cameraDevice == null || state != STATE_OPENED ||
                captureType != CamcorderUtils.CaptureType.audio && captureType != CamcorderUtils.CaptureType.video) {
            return;
        }
        // RECORD_OPENED makes the recreated session include the recorder surface and lets
        // updatePreview start the recorder.
        setState(STATE_RECORD_OPENED);
        try {
            setupMediaRecorder(captureType, MediaRecorder.AudioSource.CAMCORDER);
        } catch (IOException | NumberFormatException re) {
            Logger.report(re.getLocalizedMessage(), re);
            setState(STATE_ERROR);
            showToast(R.string.recorder_not_accessible);
            connection.close();
            return;
        }
        recreateSession();
    }

    /**
     * Maps a control mode to its option object. Zoom, or an option the camera lacks, gives null.
     */
    private CameraOption getControl(ControlType mode) {
        switch (mode) {
            case wb:
                return wbControl;
            case effect:
                return effectControl;
            case exposure:
                return exposureControl;
            case flash:
                return flashControl;
            case scene:
                return sceneControl;
        }
        return null;
    }

    /**
     * Updates the repeating request of the capture session.
     */
    private void updatePreview() {
        // Replaces the repeating request to match the state and the current control values.
        // Outside STATE_OPENED and the recording states it only stops the repeating request.
        Logger.debug("Camera2.updatePreview()");
        if (captureSession == null || cameraDevice == null) {
            return;
        }
        try {
            captureSession.stopRepeating();
            if (state == STATE_OPENED) {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(previewRenderer.getSurface());
                if (LiveViewActivity2.instance != null) {
                    if (previewSurface != null && previewSurface.isValid()) {
                        requestBuilder.addTarget(previewSurface);
                    }
                }
                applyRequestParams(requestBuilder);
                // A one-shot CANCEL of both triggers clears any focus lock or precapture left by
                // an earlier photo. The repeating request then runs with IDLE triggers.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                captureSession.capture(requestBuilder.build(), null, null);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // Finally, we start displaying the camera preview.
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
            }
            if (state == STATE_RECORD_OPENED || state == STATE_PAUSED ||
                    state == STATE_RECORDING) {
                // Recording uses the record template, with the recorder surface first and the
                // preview surfaces after it. No capture callback is attached, so the photo wait
                // states never run while recording.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                if (recorderSurface != null && recorderSurface.isValid()) {
                    requestBuilder.addTarget(recorderSurface);  // for video recording
                }
                requestBuilder.addTarget(previewRenderer.getSurface());
                if (LiveViewActivity2.instance != null) {
                    if (previewSurface != null && previewSurface.isValid()) {
                        requestBuilder.addTarget(previewSurface);
                    }
                }
                applyRequestParams(requestBuilder);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
                // Start recording if waiting for record.
                if (state == STATE_RECORD_OPENED) {
                    try {
                        Logger.debug("Camera2.mMediaRecorder.start()");
                        // The recorder starts only after the repeating request feeds its surface,
                        // then STATE_RECORDING is set and ti is sent.
                        mediaRecorder.start();
                        sendMessage(MessageType.ti.toString());
                        setState(STATE_RECORDING);
                    } catch (IllegalStateException e) {
                        showToast(R.string.recorder_not_accessible);
                        connection.close();
                    }
                }
            }
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (IllegalStateException e) {
            Logger.error("updatePreview() IllegalStateException - " + e.getMessage());
            connection.close();
        }
    }

    /**
     * List order is the overlay row order. Null entries stand for unsupported controls and are
     * skipped by drawOverlay.
     */
    private List<CameraOption> getControls() {
        return Arrays.asList(flashControl, exposureControl, wbControl, effectControl,
                sceneControl);
    }

    /**
     * Stores a per-camera choice and reopens the camera so setupCamera applies it. For example
     * "photo 4:3 (12.0 M) 4000x3000" stores "4:3 (12.0 M) 4000x3000" under photoSize plus the
     * camera id. Empty values, or no open device, are ignored.
     */
    private void saveCameraSetting(String pref, String val) {
        if (cameraDevice != null && val != null && val.length() > 0) {
            preferences.putString(pref + cameraDevice.getId(), val);
            openDefaultCamera();
        }
    }

    // returns the horizontal field of view in radians
    private float computeFieldOfView(CameraCharacteristics characteristics) {
        // Field of view = 2·atan(w / 2f). A sensor 6.4 mm wide with a 4.0 mm lens gives
        // 2·atan(0.8) ≈ 1.349 rad. Only the first focal length is used.
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (physicalSize != null) {
            float sensorWidth = physicalSize.getWidth();

            Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
            Size originalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

            if (activeArray != null && originalSize != null) {
                // The width is reduced to the pre-correction active part of the pixel array.
                sensorWidth *= (float) activeArray.width() / originalSize.getWidth();
            }

            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focalLengths != null && focalLengths.length > 0) {
                return (float) (Math.atan2(sensorWidth, focalLengths[0] * 2.0f) * 2.0);
            }
        }
        // Missing size or focal data gives 1 rad, so such cameras compare as neither wide nor
        // narrow.
        return 1;
    }

    /**
     * From 1 or above, steps up by 0.5. From the wide level 0.5, returns to 1.
     */
    private void zoomIn() {
        if (zoomLevel >= 1)
            setZoom(zoomLevel + 0.5f);
        else
            setZoom(1);
    }

    /**
     * Launches the app's own launch activity and tells the watch, with the ip message, to continue
     * there.
     */
    private void restartApp() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            context.startActivity(intent);
            sendMessage(MessageType.ip + context.getString(R.string.get_premium_message));
        }
    }

    /**
     * Above 1, steps down by 0.5. At 1 or below, asks for the wide level 0.5.
     */
    private void zoomOut() {
        if (zoomLevel > 1)
            setZoom(zoomLevel - 0.5f);
        else
            setZoom(0.5f);
    }

    /**
     * Returns the id of another camera with the same facing and a wider field of view.
     */
    private String findWideAngleCameraId() {
        // Returns the first other backward-compatible camera with the same facing and a larger
        // field of view than the open one, or null. Logical multi-cameras are not excluded here.
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null || cameraDevice == null)
            return null;

        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (ArrayUtils.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == cameraFacing) {
                        if (!cameraDevice.getId().equals(id)) {
                            if (computeFieldOfView(cameraManager.getCameraCharacteristics(id)) >
                                    computeFieldOfView(cameraManager.getCameraCharacteristics(cameraDevice.getId()))) {
                                return id;
                            }
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refreshes the premium state, requires the camera, audio and storage permissions, builds the
     * frame bitmap and mask, then opens the default camera. A missing permission stops it with a
     * toast before any camera work.
     */
    private void initCamera() {
        Logger.debug("Camera2.initCamera()");
        premium = BillingManager.isPremium(context) ||
                BillingManager.isTrialActive(context, null);

        // check platform permission
        String[] DANGEROUS_PERMISSIONS = {android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : DANGEROUS_PERMISSIONS) {
            if (context.checkSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permissions_not_granted);
                return;
            }
        }
        // One stored productId value gets a 216x432 viewport without the full-screen flag.
        if (preferences.getString("productId").equals("SM-R360")) {
            viewport = new ViewportSize(216, 432, false);
        }
        frameBitmap = Bitmap.createBitmap(viewport.getWidth(),
                viewport.getHeight(), Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        // Only the mask drawable's alpha is kept, so drawing it darkens through its alpha.
        maskBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mask, null).extractAlpha();
        openDefaultCamera();
        checkMemory();
        logCameraInfo();
    }

    /**
     * Picks the still size and stores the offered size list. Each size of at least 900,000 pixels
     * gets a label such as "4:3 (12.0 M) 4000x3000". With premium or unlocked, the size whose
     * label matches the stored choice is returned. With no choices at all, 320x240 is returned.
     */
    private Size choosePhotoSize(Size[] choices, String id, int facing) {
        if (choices != null) {
            // storedSize starts at the first choice and becomes the size whose label matches the
            // stored preference. size starts at the middle choice.
            Size storedSize = choices[0];
            Size size = choices[choices.length / 2];
            String prefPhotoSize = premium || unlocked ? preferences.getString("photoSize" + id) : "";

            List<String> photoSizeList = new ArrayList<>();
            List<String> normalList = new ArrayList<>();
            List<String> landscapeList = new ArrayList<>();
            List<String> squareList = new ArrayList<>();

            for (Size option : choices) {
                // Sizes under 300 × 300 × 10 = 900,000 pixels get no label and are never offered.
                if (option.getWidth() * option.getHeight() >= 300 * 300 * 10) {
                    String label;
                    if (option.getWidth() == option.getHeight()) {
                        label = "1:1 (";
                    } else {
                        if ((float) option.getWidth() / option.getHeight() > 1.55)
                            label = "16:9 (";
                        else
                            label = "4:3 (";
                    }
                    // Label from the ratio and megapixels rounded to one decimal: 1920x1080 has
                    // ratio 1.78 > 1.55, so "16:9", and 2,073,600 pixels give (int)(20.736 + 0.5)
                    // / 10 = 2.1, so "16:9 (2.1 M) 1920x1080".
                    label += (int) (option.getWidth() * option.getHeight() / 100000.0f + 0.5) / 10f + " M) " +
                            option.getWidth() + "x" + option.getHeight();
                    storedSize = prefPhotoSize.equals(label) ? option : storedSize;
                    if (option.getWidth() == option.getHeight()) {
                        squareList.add(label);
                    } else if ((float) option.getWidth() / option.getHeight() > 1.55) {
                        landscapeList.add(label);
                        // Without premium or unlocked, the returned size ends up as the last 16:9
                        // size in the list, or the middle choice when there is none.
                        size = option;
                    } else {
                        normalList.add(label);
                    }
                }
            }

            if (premium || unlocked) {
                if (normalList.size() > 0) {
                    photoSizeList.add(normalList.get(0));
                    // For the back camera, a second size from each ratio group is offered: with
                    // five 4:3 sizes, index min(5 / 2 + 1, 4) = 3.
                    if (facing == CameraCharacteristics.LENS_FACING_BACK && normalList.size() > 1)
                        photoSizeList.add(normalList.get(Math.min(normalList.size() / 2 + 1, normalList.size() - 1)));
                }
                if (landscapeList.size() > 0) {
                    photoSizeList.add(landscapeList.get(0));
                    if (facing == CameraCharacteristics.LENS_FACING_BACK && landscapeList.size() > 1)
                        photoSizeList.add(landscapeList.get(landscapeList.size() / 2));
                }
                if (squareList.size() > 0) {
                    photoSizeList.add(squareList.get(0));
                    if (facing == CameraCharacteristics.LENS_FACING_BACK && squareList.size() > 1)
                        photoSizeList.add(squareList.get(squareList.size() / 2));
                }
                // With no stored choice, the first offered size, if any, becomes the stored default.
                if (prefPhotoSize.isEmpty() && !photoSizeList.isEmpty())
                    preferences.putString("photoSize" + id, photoSizeList.get(0));
                // The offered list is rewritten each time, so it follows the camera's current
                // sizes.
                preferences.putStringList("photoSizeList" + id, photoSizeList);
                size = storedSize;
            }
            return size;
        } else {
            return new Size(320, 240);
        }
    }

    /**
     * Builds the per-camera list of video types and the default type from CamcorderProfile. It
     * keeps stored values only when premium or unlocked holds and both the list and the type are
     * already stored.
     */
    private void setupVideoTypes(String id) {
        String videoTypeList = preferences.getString("videoTypeList" + id);
        String videoType = preferences.getString("videoType" + id);
        // The camera id must parse as an integer; Integer.parseInt throws otherwise.
        int camId = Integer.parseInt(id);
        if ((premium || unlocked) && !videoTypeList.isEmpty() && !videoType.isEmpty())
            return;
        List<String> profileList = new ArrayList<>();
        String defaultType = "";
        if (videoType.isEmpty()) {
            // default to the highest available quality
            for (int q = CamcorderProfile.QUALITY_2160P; q >= CamcorderProfile.QUALITY_480P; q--) {
                // The default type is the highest available standard profile whose name is not
                // NON, scanning five codes from QUALITY_2160P down to QUALITY_480P.
                if (CamcorderProfile.hasProfile(camId, q)) {
                    String profile = CamcorderUtils.getQualityName(q);
                    if (!profile.equals("NON")) {
                        defaultType = profile;
                        break;
                    }
                }
            }
        }
        for (int qualityOffset : qualityOffsets) {
            // For offsets 1000 and 2000, the same five codes shifted by the offset are probed,
            // adding time-lapse and other profile families to the list.
            for (int q = CamcorderProfile.QUALITY_2160P + qualityOffset; q >= CamcorderProfile.QUALITY_480P + qualityOffset; q--) {
                if (CamcorderProfile.hasProfile(camId, q)) {
                    String profile = CamcorderUtils.getQualityName(q);
                    if (!profile.equals("NON")) {
                        profileList.add(profile);
                        // free users get the last standard profile below 2160p
                        if (!(premium || unlocked) && q < CamcorderProfile.QUALITY_2160P)
                            defaultType = profile;
                    }
                }
            }
        }
        // Both preferences are rewritten here. The early return above is the only path that keeps
        // the stored ones.
        preferences.putString("videoType" + id, defaultType);
        preferences.putStringList("videoTypeList" + id, profileList);
    }

    /**
     * Runs on the thread started in the constructor.
     */
    private void initLicense() {
        premiumChecker = BillingManager.getInstance(this);
    }

    /**
     * Binary data goes straight through the connection. postData routes audio bytes here on
     * mainHandler's thread.
     */
    private void sendData(byte[] data) {
        connection.sendMessage(data);
    }

    /**
     * Target of the timeout posted by postCapture.
     */
    private void runCapture() {
        captureStillPicture();
    }

    private void postData(byte[] msg) {
        mainHandler.post(() -> sendData(msg));
    }

    /**
     * Releases everything in order: receiver, live view, camera (which also stops any recording),
     * sensors, location, preferences, billing, then the executor and audio. STATE_CLOSED is set
     * last.
     */
    @Override
    public void dispose() {
        Logger.debug("Camera2.dispose()");
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // recover status
        stopLiveView();
        // close camera
        closeCamera();
        if (orientationListener != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null)
                sensorManager.unregisterListener(orientationListener);
            orientationListener = null;
        }
        // stop GPS service
        if (locationHelper != null) {
            locationHelper.stop();
            locationHelper = null;
        }
        if (preferences != null) {
            preferences.close();
            preferences = null;
        }
        if (premiumChecker != null) {
            premiumChecker.dispose();
            premiumChecker = null;
        }
        // stop timer
        if (executor != null) {
            // shutdownNow drops a pending capture timeout and the overlay timer.
            executor.shutdownNow();
        }
        setSoundEnabled(false);
        // STATE_CLOSED is set last. A camera that opens after this is closed in onOpened, and
        // later messages are dropped by processData.
        setState(STATE_CLOSED);
        Logger.debug("Camera2.disposed()");
    }

    /**
     * Entry point for watch messages. Numeric text is a CameraProtocol command. Non-numeric text
     * beginning with photo, video, dump or timelapse carries a setting.
     */
    @Override
    public void processData(byte[] userData) {
        // After dispose, preferences is null and the message is dropped.
        if (preferences == null)
            return;
        // While closed, any message only starts the camera and is otherwise dropped.
        if (state == STATE_CLOSED) {
            Logger.debug("Camera2.processData: init by mCameraDevice == null");
            if (!startLiveView()) {
                initCamera();
            }
            return;
        }
        String jsonMsg = new String(userData);
        int cmd;
        try {
            cmd = Integer.parseInt(jsonMsg);
            switch (cmd) {
                case CameraProtocol.INIT:
                    Logger.debug("Camera2.processData: INIT");
                    if (!startLiveView()) {
                        initCamera();
                    }
                    break;
                case CameraProtocol.LONG_CLICK:
                    Logger.debug("Camera2.processData: LONG_CLICK");
                    setFullScreen(!fullScreen);
                    break;
                case CameraProtocol.TAKE_PHOTO:
                    Logger.debug("Camera2.processData: TAKE_PHOTO");
                    takePhoto();
                    break;
                case CameraProtocol.GET_PREMIUM:
                    Logger.debug("Camera2.processData: GET_PREMIUM");
                    restartApp();
                    break;
                case CameraProtocol.DONE_CLICK:
                    Logger.debug("Camera2.processData: DONE_CLICK");
                    // In STATE_DONE this resumes the preview after a photo or recording. In any
                    // other state it stops a recording if one runs.
                    if (state == STATE_DONE) {
                        recreateSession();
                    } else {
                        stopRecord();
                    }
                    break;
                case CameraProtocol.COPY_TO_WATCH:
                    Logger.debug("Camera2.processData: COPY_2_WATCH");
                    // The last capture is copied only for premium users.
                    if (premium) {
                        copyToWatch(outputFile);
                    }
                    break;
                case CameraProtocol.DELETE_FILE:
                    Logger.debug("Camera2.processData: DELETE_FILE");
                    deleteFile();
                    break;
                // The watch's request for the next preview frame.
                case CameraProtocol.NULL_VALUE:
                    sendPendingData();
                    break;
                case CameraProtocol.IN:
                    Logger.debug("Camera2.processData: IN");
                    adjustControl(1);
                    break;
                case CameraProtocol.OUT:
                    Logger.debug("Camera2.processData: OUT");
                    adjustControl(-1);
                    break;
                case CameraProtocol.TAKE_VIDEO:
                    Logger.debug("Camera2.processData: TAKE_VIDEO");
                    takeRecord(CamcorderUtils.CaptureType.video);
                    break;
                case CameraProtocol.TAKE_AUDIO:
                    Logger.debug("Camera2.processData: TAKE_AUDIO");
                    takeRecord(CamcorderUtils.CaptureType.audio);
                    break;
                case CameraProtocol.PAUSE_VIDEO:
                    Logger.debug("Camera2.processData: PAUSE_VIDEO");
                    toggleRecordPause();
                    break;
                case CameraProtocol.CHANGE_MODE:
                    Logger.debug("Camera2.processData: CHANGE_MODE");
                    changeControlMode();
                    break;
                case CameraProtocol.CAMERA_FACING:
                    Logger.debug("Camera2.processData: CAMERA_FACING");
                    // Flips between front (0) and back (1): back 1 ^ 1 gives 0, front.
                    setCameraFacing(cameraFacing ^ 1);
                    break;
                case CameraProtocol.PLAY_SOUND:
                    Logger.debug("Camera2.processData: PLAY_SOUND");
                    soundOn = !soundOn;
                    setSoundEnabled(soundOn);
                    break;
                case CameraProtocol.FLASH_AUTO:
                    // The flash commands map to FlashModeOption indexes 0 auto, 1 always, 2 off
                    // and 4 torch.
                    setFlashMode(0);
                    break;
                case CameraProtocol.FLASH_ON:
                    setFlashMode(1);
                    break;
                case CameraProtocol.FLASH_OFF:
                    setFlashMode(2);
                    break;
                case CameraProtocol.FLASH_TORCH:
                    setFlashMode(4);
                    break;
            }
        } catch (NumberFormatException e) {
            // Text commands: the part after the first space is the stored value, for example
            // "timelapse 8" stores 8 as the time-lapse interval.
            if (jsonMsg.indexOf("photo") == 0) {
                saveCameraSetting("photoSize", jsonMsg.substring(jsonMsg.indexOf(" ") + 1));
            } else if (jsonMsg.indexOf("video") == 0) {
                saveCameraSetting("videoType", jsonMsg.substring(jsonMsg.indexOf(" ") + 1));
            } else if (jsonMsg.indexOf("dump") == 0) {
                // The text after the first colon is passed to the trial check. Camera info is
                // resent so the watch sees the new premium flag.
                premium = BillingManager.isPremium(context) ||
                        BillingManager.isTrialActive(context, jsonMsg.substring(jsonMsg.indexOf(":") + 1));
                if (cameraDevice != null)
                    sendCameraInfo(cameraDevice.getId());
            } else if (jsonMsg.indexOf("timelapse") == 0) {
                String timelapseSpeed = jsonMsg.substring(jsonMsg.indexOf(" ") + 1);
                preferences.putInt("timeLapseSpeedInt", Integer.parseInt(timelapseSpeed));
            } else {
                Logger.error(jsonMsg + " not int. return");
            }
        }
    }

    /**
     * Ignored after dispose. Otherwise the stored settings are reloaded and the premium status
     * refreshed.
     */
    @Override
    public void onUiReady() {
        Logger.debug("Camera2.onUiReady()");
        if (preferences == null)
            return;
        preferences.reload();
        // refresh approval status
        premium = BillingManager.isPremium(context) ||
                BillingManager.isTrialActive(context, null);
    }

    /**
     * Returns the context given to the constructor. copyToWatch also uses it for the cache
     * directory.
     */
    @Override
    public Context getContext() {
        Logger.debug("Camera2.getContext()");
        return this.context;
    }

    /**
     * Order matters: changeControlMode steps by ordinal, and users without premium cycle only
     * through the first two, zoom and flash.
     */
    private enum ControlType {zoom, flash, exposure, wb, effect, scene}

    // the constant names are sent to the watch as message prefixes
    private enum MessageType {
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

    /**
     * Fixed watch frame size plus a flag that makes the preview listener draw the mask.
     */
    public class ViewportSize {
        private int width;

        private int height;

        private boolean full;

        public ViewportSize(int w, int h, boolean fullscreen) {
            full = fullscreen;
            width = w;
            height = h;
        }

        public int getHeight() {
            return height;
        }

        public Size getSize() {
            return new Size(getWidth(), getHeight());
        }

        public int getWidth() {
            return width;
        }

        public boolean isFullScreen() {
            return full;
        }
    }

    /**
     * Turns accelerometer readings into a coarse device rotation of 0, 90, 180 or 270 degrees,
     * combined with sensorOrientation for each facing.
     */
    private class OrientationListener implements SensorEventListener {

        private int rotation = 0; // portrait

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        /**
         * Front: (rotation + sensor) % 360. Back: (sensor - rotation + 360) % 360. A back sensor
         * at 90 with rotation 90 gives 0, and a front sensor at 270 with rotation 90 gives 0.
         */
        private int getOrientation(int facing) {
            if (facing == CameraMetadata.LENS_FACING_FRONT)
                return (rotation + sensorOrientation) % 360;
            else
                return (-rotation + sensorOrientation + 360) % 360;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // An axis decides only when it is more than twice the other and beyond ±4.5 m/s². x =
            // 8, y = 1 gives 90 degrees. Tilts in between keep the previous rotation.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float xValue = event.values[0];
                float yValue = event.values[1];
                if (Math.abs(xValue) > Math.abs(yValue * 2)) {
                    if (xValue > 4.5f) {
                        rotation = 90;
                    } else if (xValue < -4.5f) {
                        rotation = 270;
                    }
                } else if (Math.abs(yValue) > Math.abs(xValue * 2)) {
                    if (yValue > 4.5f) {
                        rotation = 0;
                    } else if (yValue < -4.5f) {
                        rotation = 180;
                    }
                }
            }
        }
    }

    /**
     * Orders sizes by pixel area, so 640x480 (307,200) sorts before 800x480 (384,000).
     */
    static class AreaComparator implements Comparator<Size> {

        @Override
        public int compare(Size s1, Size s2) {
            return Integer.signum(s1.getWidth() * s1.getHeight() -
                    s2.getWidth() * s2.getHeight());
        }
    }

    /**
     * Common contract for the adjustable controls used by the status line, the overlay and the IN
     * and OUT commands. getSelectedValue is an index for mode controls and a step count for
     * exposure.
     */
    public interface CameraOption {
        int getSelectedValue();

        String getStatusText();

        String getDisplayText();

        void step(int change);
    }

    /**
     * Holds a selected index into labels. toCameraValue maps an index to a camera constant, and an
     * index is usable only if that constant is in supportedValues. Every change is persisted under
     * prefKey.
     */
    private abstract class ModeSetting implements CameraOption {
        private String prefKey;
        private int selectedIndex;
        ArrayList<Integer> supportedValues;
        private String[] labels;

        /**
         * A stored index that is not the right type, or whose camera constant the device lacks,
         * falls back to defaultMode.
         */
        ModeSetting(String key, int[] modes, int defaultMode, String[] names) {
            supportedValues = new ArrayList<>(Arrays.asList(ArrayUtils.toWrapperArray(modes)));
            try {
                selectedIndex = preferences.getInt(key, defaultMode);
            } catch (ClassCastException e) {
                selectedIndex = defaultMode;
            }
            if (!supportedValues.contains(toCameraValue(selectedIndex)))
                selectedIndex = defaultMode;
            prefKey = key;
            labels = names;
        }

        abstract int toCameraValue(int selectedIndex);

        /**
         * Moves to the next supported index in the step direction, wrapping at both ends. With
         * three labels, from 2 stepping +1 tries 0. If the loop returns to the start, or inc is 0,
         * nothing changes.
         */
        public void step(int inc) {
            int newIndex = selectedIndex;
            while (true) {
                newIndex += inc;
                if (newIndex == selectedIndex) // end of loop
                    return;
                if (newIndex < 0) // loop
                    newIndex = labels.length - 1;
                else if (newIndex >= labels.length)
                    newIndex = 0;
                if (supportedValues.contains(toCameraValue(newIndex))) {
                    break;
                }
            }
            selectedIndex = newIndex;
            preferences.putInt(prefKey, selectedIndex);
        }

        public int getSelectedValue() {
            return selectedIndex;
        }

        public String getSelectedLabel() {
            return labels[selectedIndex];
        }

        /**
         * Ignores an index whose camera constant is unsupported, leaving the selection unchanged.
         */
        public void setValue(int val) {
            if (supportedValues.contains(toCameraValue(val))) {
                selectedIndex = val;
                preferences.putInt(prefKey, selectedIndex);
            }
        }
    }

    public class FlashModeOption extends ModeSetting {
        FlashModeOption(int[] supported) {
            super("flashMode2", supported, 0, context.getResources().getStringArray(R.array.flashModeNames));
        }

        public String getStatusText() {
            return context.getString(R.string.flash) + ": " + getSelectedLabel();
        }

        public String getDisplayText() {
            return getStatusText();
        }

        /**
         * Index order: 0 auto flash, 1 always flash, 2 AE on (flash off), 3 red-eye, 4 torch and 5
         * external flash. Torch uses plain AE on, with getTorchValue adding the torch.
         */
        int toCameraValue(int index) {
            int cameraValue;
            switch (index) {
                case 0:
                    cameraValue = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                    break;
                case 1:
                    cameraValue = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                    break;
                case 2:
                    cameraValue = CaptureRequest.CONTROL_AE_MODE_ON;
                    break;
                case 3:
                    cameraValue = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                    break;
                case 5:
                    // External flash exists only from API 28 (P). Below that, -1 is never
                    // supported, so index 5 is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        cameraValue = CaptureRequest.CONTROL_AE_MODE_ON_EXTERNAL_FLASH;
                    else
                        cameraValue = -1;
                    break;
                case 4:
                default:
                    cameraValue = CaptureRequest.CONTROL_AE_MODE_ON;
                    break;
            }
            return cameraValue;
        }

        public int getCameraValue() {
            return toCameraValue(getSelectedValue());
        }

        /**
         * Only index 4 turns the torch on. Every other index keeps the flash off outside AE
         * control.
         */
        public int getTorchValue() {
            int cameraValue;
            switch (getSelectedValue()) {
                case 4:
                    cameraValue = CaptureRequest.FLASH_MODE_TORCH;
                    break;
                default:
                    cameraValue = CaptureRequest.FLASH_MODE_OFF;
            }
            return cameraValue;
        }

        /**
         * Name sent in the camera-info prefix. Indexes 3 and 5 also report auto.
         */
        public String getFlashModeName() {
            switch (getSelectedValue()) {
                case 1:
                    return "on";
                case 2:
                    return "off";
                case 4:
                    return "torch";
                default:
                    return "auto";
            }
        }
    }

    /**
     * Index 0 and unknown indexes map to no effect. Indexes 1 to 8 map to the camera's effect
     * modes.
     */
    public class ColorEffectOption extends ModeSetting {
        ColorEffectOption(int[] supported) {
            super("colorEffect2", supported, 0, context.getResources().getStringArray(R.array.colorFilterModeNames));
        }

        public String getStatusText() {
            return context.getString(R.string.effect) + ": " + getSelectedLabel();
        }

        public String getDisplayText() {
            return getStatusText();
        }

        int toCameraValue(int index) {
            switch (index) {
                case 0:
                default:
                    return CaptureRequest.CONTROL_EFFECT_MODE_OFF;
                case 1:
                    return CaptureRequest.CONTROL_EFFECT_MODE_MONO;
                case 2:
                    return CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE;
                case 3:
                    return CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE;
                case 4:
                    return CaptureRequest.CONTROL_EFFECT_MODE_SEPIA;
                case 5:
                    return CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE;
                case 6:
                    return CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD;
                case 7:
                    return CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD;
                case 8:
                    return CaptureRequest.CONTROL_EFFECT_MODE_AQUA;
            }
        }

        public int getCameraValue() {
            return toCameraValue(getSelectedValue());
        }
    }

    /**
     * Exposure compensation in camera step units, moved two steps at a time and clamped to the
     * camera's range, persisted as exposure2.
     */
    public class ExposureOption implements CameraOption {
        private Range<Integer> range;
        private float step;
        private int value;

        ExposureOption(Range<Integer> compensationRange, float compensationStep) {
            value = preferences.getInt("exposure2", 0);
            // Rounds toward zero to an even count: 5 becomes 4 and -3 becomes -2, matching the
            // two-step moves.
            value = value / 2 * 2;
            range = compensationRange;
            step = compensationStep;
            value = compensationRange.clamp(value);
        }

        public String getStatusText() {
            return "(+/-) : " + getValueText();
        }

        /**
         * An IN command moves +2 steps. At the range limit the clamp holds the value.
         */
        public void step(int inc) {
            value += inc * 2;
            value = range.clamp(value);
            preferences.putInt("exposure2", value);
        }

        public int getSelectedValue() {
            return value;
        }

        public String getDisplayText() {
            return context.getString(R.string.exposure) + ": " + getValueText();
        }

        /**
         * EV text from steps times step size: 2 steps of 1/3 EV give 0.667, shown as "+0.7 EV".
         */
        public String getValueText() {
            return (value > 0 ? "+" : "") + roundToTenth(value * step) + " EV";
        }
    }

    /**
     * Index 0 maps to DISABLED, which setupCamera always adds to the supported list. Other indexes
     * map to action, night, HDR and face priority.
     */
    public class SceneModeOption extends ModeSetting {
        SceneModeOption(int[] supported) {
            super("sceneMode2", supported, 0, context.getResources().getStringArray(R.array.sceneModeNames));
        }

        public String getStatusText() {
            return context.getString(R.string.scene) + ": " + getSelectedLabel();
        }

        public String getDisplayText() {
            return getStatusText();
        }

        /**
         * Index 0 leaves the control mode automatic. Any other scene needs USE_SCENE_MODE for
         * CONTROL_SCENE_MODE to take effect.
         */
        public int getCameraControlMode() {
            if (getSelectedValue() == 0) {
                return CaptureRequest.CONTROL_MODE_AUTO;
            } else {
                return CaptureRequest.CONTROL_MODE_USE_SCENE_MODE;
            }
        }

        int toCameraValue(int index) {
            switch (index) {
                case 0:
                default:
                    return CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
                case 1:
                    return CaptureRequest.CONTROL_SCENE_MODE_ACTION;
                case 2:
                    return CaptureRequest.CONTROL_SCENE_MODE_NIGHT;
                case 3:
                    return CaptureRequest.CONTROL_SCENE_MODE_HDR;
                case 4:
                    return CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY;
            }
        }

        public int getCameraSceneValue() {
            return toCameraValue(getSelectedValue());
        }
    }

    /**
     * Index 0 and unknown indexes map to auto white balance. Indexes 1 to 7 map to fixed presets.
     */
    public class WhiteBalanceOption extends ModeSetting {
        WhiteBalanceOption(int[] supported) {
            super("whiteBalance2", supported, 0, context.getResources().getStringArray(R.array.whiteBalanceModeNames));
        }

        public String getStatusText() {
            return "WB: " + getSelectedLabel();
        }

        public String getDisplayText() {
            return getStatusText();
        }

        int toCameraValue(int index) {
            int cameraValue;
            switch (index) {
                case 1:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
                    break;
                case 2:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
                    break;
                case 3:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;
                    break;
                case 4:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
                    break;
                case 5:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                    break;
                case 6:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;
                    break;
                case 7:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_SHADE;
                    break;
                case 0:
                default:
                    cameraValue = CaptureRequest.CONTROL_AWB_MODE_AUTO;
                    break;
            }
            return cameraValue;
        }

        public int getCameraValue() {
            return toCameraValue(getSelectedValue());
        }
    }

    /**
     * Numeric command codes as parsed by processData. The flash codes sit apart, from 202 upward.
     */
    protected abstract class CameraProtocol {
        public static final int TAKE_PHOTO = 2;
        public static final int TAKE_VIDEO = 3;
        public static final int NULL_VALUE = 7;
        public static final int CAMERA_FACING = 8;
        public static final int CHANGE_MODE = 9;
        public static final int IN = 10;
        public static final int OUT = 11;
        public static final int INIT = 1;
        public static final int PAUSE_VIDEO = 4;
        public static final int DONE_CLICK = 5;
        public static final int COPY_TO_WATCH = 14;
        public static final int DELETE_FILE = 6;
        public static final int LONG_CLICK = 13;
        public static final int GET_PREMIUM = 12;
        public static final int PLAY_SOUND = 15;
        public static final int TAKE_AUDIO = 16;
        public static final int FLASH_AUTO = 202;
        public static final int FLASH_TORCH = 210;
        public static final int FLASH_ON = 203;
        public static final int FLASH_OFF = 204;
    }
}
