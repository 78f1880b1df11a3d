/*
 * Fakes a camera2 phone under Robolectric so tests can drive the CameraProcessor behind a Watch.
 * setUp registers three cameras and their camcorder profiles with the shadows, and openLiveView
 * builds the live view and hands it a surface texture. After that, the other helpers reach into
 * the processor's private fields to push frames, capture results and JPEGs into its readers and
 * callbacks. settle follows each step: it idles the loopers and then patches whatever capture
 * session exists. takePicture runs lockFocus, meter and writeJpeg in that order, so the processor
 * sees focus lock, then converged exposure, then the image.
 */
package shu.gear.camera;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.hardware.camera2.CaptureResult.CONTROL_AE_STATE;
import static android.hardware.camera2.CaptureResult.CONTROL_AE_STATE_CONVERGED;
import static android.hardware.camera2.CaptureResult.CONTROL_AE_STATE_SEARCHING;
import static android.hardware.camera2.CaptureResult.CONTROL_AF_STATE;
import static android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
import static android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Gives the phone the cameras of a camera2 device (hardware level FULL, so useAlternateView is
 * true): "0" back, "1" front and "2" a wider back camera, with their video profiles.
 */
public class Camera2Phone {
    /** The HAL format StreamConfigurationMap keeps JPEG sizes under. */
    private static final int BLOB = 0x21;

    /**
     * Each camera's characteristics come from camera(). The loop then gives ids 0, 1 and 2 the
     * same four profiles, so whichever of these qualities a camera asks for, it finds one. Each
     * profile is 1920x1080 at 30 fps, H264 at 12 Mbit/s in MPEG-4, with mono AAC audio at 96
     * kbit/s and 48 kHz.
     */
    public static void setUp() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", camera(LENS_FACING_BACK, 4.25f, true));
        shadowOf(manager).addCamera("1", camera(LENS_FACING_FRONT, 3f, false));
        // Camera 2 faces back like camera 0 but has a 2 mm focal length against 4.25 mm on the
        // same 6.17x4.55 mm sensor, which gives it the widest field of view.
        shadowOf(manager).addCamera("2", camera(LENS_FACING_BACK, 2f, true));
        for (int id = 0; id < 3; id++) {
            for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P,
                    CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_TIME_LAPSE_1080P}) {
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                        0, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        12000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1));
            }
        }
    }

    /**
     * All three cameras share sizes, active array, sensor size and control modes. They differ only
     * in facing, focal length and flash. Facing also picks the sensor orientation and whether
     * autofocus modes beyond OFF are offered.
     */
    private static CameraCharacteristics camera(int facing, float focalLength, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // The JPEG sizes span 4:3, 16:9 and 1:1, and the largest, 4000x3000, equals the active
        // array set below.
        for (Size size : new Size[]{new Size(4000, 3000), new Size(4000, 2250), new Size(3000, 3000),
                new Size(1920, 1080), new Size(1440, 1080), new Size(640, 480)}) {
            map.addOutputSize(BLOB, size);
        }
        // The YUV sizes are not in size order, so code choosing among them cannot rely on the
        // order they come back in.
        for (Size size : new Size[]{new Size(1440, 1080), new Size(1280, 960), new Size(960, 720),
                new Size(640, 480), new Size(1920, 1080), new Size(1280, 720), new Size(320, 240)}) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(LENS_FACING, facing);
        shadow.set(REQUEST_AVAILABLE_CAPABILITIES, new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(SENSOR_ORIENTATION, facing == LENS_FACING_BACK ? 90 : 270);
        shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
        shadow.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        // A front camera offers only CONTROL_AF_MODE_OFF, so a focus lock on it has no scan to
        // run.
        shadow.set(CONTROL_AF_AVAILABLE_MODES, facing == LENS_FACING_BACK
                ? new int[]{CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_MACRO}
                : new int[]{CONTROL_AF_MODE_OFF});
        shadow.set(FLASH_INFO_AVAILABLE, flash);
        shadow.set(CONTROL_AE_AVAILABLE_MODES, new int[]{CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH,
                CONTROL_AE_MODE_ON_ALWAYS_FLASH, CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE});
        shadow.set(CONTROL_AWB_AVAILABLE_MODES, new int[]{CONTROL_AWB_MODE_AUTO, CONTROL_AWB_MODE_INCANDESCENT,
                CONTROL_AWB_MODE_DAYLIGHT, CONTROL_AWB_MODE_SHADE});
        shadow.set(CONTROL_AVAILABLE_EFFECTS, new int[]{CONTROL_EFFECT_MODE_OFF, CONTROL_EFFECT_MODE_MONO,
                CONTROL_EFFECT_MODE_SEPIA});
        shadow.set(CONTROL_AVAILABLE_SCENE_MODES, new int[]{CONTROL_SCENE_MODE_NIGHT, CONTROL_SCENE_MODE_HDR});
        shadow.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.5f);
        // Steps of 1/6 EV over -12..12 give a range of -2 EV to +2 EV.
        shadow.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        return characteristics;
    }

    /** The live view Android starts for the intent, its surface made ready. */
    public static ActivityController<LiveViewActivity2> openLiveView(Intent intent, Watch watch) {
        // setup() carries the activity through create, start and resume, but Robolectric never
        // renders, so the texture-available callback still has to be fired by hand.
        ActivityController<LiveViewActivity2> liveView = Robolectric.buildActivity(LiveViewActivity2.class, intent).setup();
        surfaceReady(liveView.get(), watch);
        return liveView;
    }

    public static void surfaceReady(LiveViewActivity2 liveView, Watch watch) {
        // This is what a TextureView does once its texture is ready, here at 320x470. The settle
        // that follows lets the camera opening and session creation this triggers run to
        // completion.
        liveView.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        settle(watch);
    }

    /** Lets the phone answer; a shadow session has no abort drainer, so its abortCaptures is made a no-op. */
    public static void settle(Watch watch) {
        // A session can exist only after idling, and a new one can appear after any
        // reconfiguration, so the patch is redone on every settle rather than once.
        Watch.idle();
        Object session = field(watch, "captureSession");
        if (session != null) {
            ReflectionHelpers.setField(session, "mAborting", true);
        }
    }

    /** A field of the CameraProcessor serving the watch. */
    public static <T> T field(Watch watch, String name) {
        // Two reflective reads: the service's mDataProcessor, then the named field on it. T is an
        // unchecked cast, so asking for the wrong type fails with ClassCastException where the
        // value is used.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(watch.service, "mDataProcessor"), name);
    }

    /**
     * The camera delivers a YUV preview frame of what it sees to the open preview renderer,
     * semi-planar as many cameras' YUV_420_888 is: the U and V planes are NV21's interleaved V and U.
     */
    public static void previewFrame(Watch watch) {
        // A null renderer means no preview is open, and nothing is delivered.
        PreviewRenderer renderer = field(watch, "previewRenderer");
        if (renderer != null) {
            ImageReader reader = ReflectionHelpers.getField(renderer, "reader");
            // Worked for 640x480: pixels is 307200. Y covers bytes 0..307199, V starts at 307200
            // with 153600 bytes, and U starts at 307201 with 153599 bytes, both read with a pixel
            // stride of 2. slice() makes each plane start at position 0.
            int pixels = reader.getWidth() * reader.getHeight();
            byte[] nv21 = LegacyPhone.picture(reader.getWidth(), reader.getHeight());
            deliver(reader, reader.getWidth(), 2, ByteBuffer.wrap(nv21, 0, pixels).slice(),
                    ByteBuffer.wrap(nv21, pixels + 1, pixels / 2 - 1).slice(),
                    ByteBuffer.wrap(nv21, pixels, pixels / 2).slice());
            // The renderer's image callback is posted to its own handler, so that handler's looper
            // is idled to run it before returning.
            shadowOf(ReflectionHelpers.<Handler>getField(renderer, "handler").getLooper()).idle();
        }
    }

    /** The camera answers a still capture: it locks focus, meters and writes the JPEG asked for. */
    public static void takePicture(Watch watch) {
        // Without a capture session there is nothing to answer, so the call does nothing.
        if (field(watch, "captureSession") != null) {
            lockFocus(watch);
            meter(watch);
            ImageReader reader = field(watch, "imageReader");
            // The JPEG is written only when the current request targets the image reader's
            // surface. A request aimed elsewhere still gets the focus and metering results, but no
            // image.
            if (Camera2Phone.<CaptureRequest.Builder>field(watch, "requestBuilder").build()
                    .containsTarget(reader.getSurface())) {
                writeJpeg(watch);
            }
            settle(watch);
        }
    }

    /** Focus scans, then locks while exposure still searches. */
    public static void lockFocus(Watch watch) {
        // Three results reach the capture callback in this order: an active scan with exposure
        // converged, then focus locked twice with exposure searching.
        captureCompleted(watch, CONTROL_AF_STATE_ACTIVE_SCAN, CONTROL_AE_STATE_CONVERGED);
        captureCompleted(watch, CONTROL_AF_STATE_FOCUSED_LOCKED, CONTROL_AE_STATE_SEARCHING);
        captureCompleted(watch, CONTROL_AF_STATE_FOCUSED_LOCKED, CONTROL_AE_STATE_SEARCHING);
    }

    /** The precapture sequence ends and exposure converges. */
    public static void meter(Watch watch) {
        CameraCaptureSession.CaptureCallback callback = field(watch, "captureCallback");
        // The sequence completion is delivered before the converged result, so anything waiting on
        // either sees both by the time meter returns.
        callback.onCaptureSequenceCompleted(field(watch, "captureSession"), 1, 1);
        captureCompleted(watch, CONTROL_AF_STATE_FOCUSED_LOCKED, CONTROL_AE_STATE_CONVERGED);
    }

    public static void writeJpeg(Watch watch) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A new 800x600 bitmap is compressed to JPEG at quality 90. It is delivered as one plane
        // with row stride 0 and pixel stride 1, since JPEG data has no rows.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        deliver(field(watch, "imageReader"), 0, 1, ByteBuffer.wrap(jpeg.toByteArray()));
    }

    private static void captureCompleted(Watch watch, int afState, int aeState) {
        // The result is built on empty metadata, and its mResults is filled reflectively because
        // TotalCaptureResult offers no setters. The request passed with it is built from the
        // processor's current builder.
        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
        CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
        metadata.set(CONTROL_AF_STATE, afState);
        metadata.set(CONTROL_AE_STATE, aeState);
        CameraCaptureSession.CaptureCallback callback = field(watch, "captureCallback");
        callback.onCaptureCompleted(field(watch, "captureSession"),
                Camera2Phone.<CaptureRequest.Builder>field(watch, "requestBuilder").build(), result);
    }

    /**
     * The camera writes an image into the reader. Robolectric's images carry no planes, so the
     * image the reader hands out gets these as it is acquired: the first with the row stride and
     * a pixel stride of 1, the others with the row stride and the given pixel stride. Robolectric's
     * native ImageReader takes no YUV image from a test, so a run in native graphics names the Java
     * one (ShadowImageReader and its ShadowSurfaceImage) in its Config's shadows.
     */
    private static void deliver(ImageReader reader, int rowStride, int pixelStride, ByteBuffer... planes) {
        // The list is swapped in before the frame is posted, so the planes are set while the
        // reader acquires the image, before any listener calls getPlanes.
        ReflectionHelpers.setField(reader, "mAcquiredImages", new ArrayList<Image>() {
            @Override
            public boolean add(Image image) {
                // SurfacePlane is a private inner class, so it is loaded by name and constructed
                // reflectively with the image as its enclosing instance.
                Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        "android.media.ImageReader$SurfaceImage$SurfacePlane");
                // The array keeps SurfacePlane as its element type so that it can be stored in the
                // image's mPlanes field.
                Object[] surfacePlanes = (Object[]) Array.newInstance(type, planes.length);
                for (int i = 0; i < planes.length; i++) {
                    surfacePlanes[i] = ReflectionHelpers.callConstructor(type,
                            ClassParameter.from(image.getClass(), image),
                            ClassParameter.from(int.class, rowStride),
                            ClassParameter.from(int.class, i == 0 ? 1 : pixelStride),
                            ClassParameter.from(ByteBuffer.class, planes[i]));
                }
                ReflectionHelpers.setField(image, "mPlanes", surfacePlanes);
                return super.add(image);
            }
        });
        Surface surface = reader.getSurface();
        // Locking and posting a canvas on the reader's surface queues a frame, which leads the
        // reader to acquire an image into the patched list.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }
}
