package shu.gear.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * Makes the phone one whose cameras are LEGACY to camera2, so that the watch is served by
 * CameraController on android.hardware.Camera: a back and a front camera with the parameters,
 * picture sizes and camcorder profiles such a phone lists.
 */
public class LegacyPhone {
    static final String BACK = "picture-size-values=4032x3024,4032x2268,3024x3024,3264x2448,3264x1836,"
            + "2448x2448,2560x1440,1920x1080,1440x1080,640x480;preview-size-values=1920x1080,1440x1080,1280x720,"
            + "1088x1088,960x720,720x720,640x480,352x288,320x240;zoom-supported=true;max-zoom=47;"
            + "zoom-ratios=100,200,400,800;min-exposure-compensation=-4;max-exposure-compensation=4;"
            + "exposure-compensation-step=0.5;focus-mode-values=auto,macro,continuous-picture;"
            + "flash-mode-values=off,auto,on,torch;scene-mode-values=auto,action,portrait,night,sports,hdr;"
            + "whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;"
            + "effect-values=none,mono,negative,sepia,aqua;horizontal-view-angle=65.5;focal-length=4.2";
    static final String FRONT = "picture-size-values=3264x2448,2560x1920,2560x1440,1920x1080,640x480;"
            + "preview-size-values=1920x1080,1280x720,640x480;zoom-supported=true;max-zoom=8;zoom-ratios=100,400;"
            + "min-exposure-compensation=-4;max-exposure-compensation=4;exposure-compensation-step=0.5;"
            + "focus-mode-values=fixed;focus-mode=fixed;flash-mode-values=;flash-mode=;scene-mode-values=auto;"
            + "whitebalance-values=auto,daylight;effect-values=none,mono;horizontal-view-angle=70;focal-length=2.9";
    /** The colour in the middle of what the cameras see. */
    public static final int CENTRE = Color.rgb(230, 120, 40);
    /** What the cameras see: blocks of colour, three by three, CENTRE in the middle. */
    private static final int[] BLOCKS = {Color.BLUE, Color.YELLOW, Color.GREEN, Color.MAGENTA, CENTRE, Color.CYAN,
        Color.RED, Color.WHITE, Color.rgb(40, 60, 160)};

    /** The phone's cameras, its camcorder profiles and its accelerometer. */
    public static void setUp() {
        ShadowCamera.clearCameraInfo();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, BACK, 4, 5, 6, 8, 1004, 1005, 1006, 2004);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, FRONT, 4, 5, 6, 1005);
    }

    /** A camera with its parameters, its camcorder profiles and its camera2 LEGACY description. */
    static void addCamera(int id, int facing, int orientation, String parameters, int... qualities) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters cameraParameters = camera.getParameters();
        for (String entry : parameters.split(";")) {
            String[] pair = entry.split("=", 2);
            if (pair[1].isEmpty()) {
                cameraParameters.remove(pair[0]);
            } else {
                cameraParameters.set(pair[0], pair[1]);
            }
        }
        camera.release();
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, profile(CamcorderProfile.QUALITY_HIGH));
        for (int quality : qualities) {
            ShadowCamcorderProfile.addProfile(id, quality, profile(quality));
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing == 0
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera(String.valueOf(id), characteristics);
    }

    /** The live view Android starts for the intent, its surface made ready. */
    public static ActivityController<LiveViewActivity> openLiveView(Intent intent) {
        ActivityController<LiveViewActivity> liveView = Robolectric.buildActivity(LiveViewActivity.class, intent).setup();
        surface(liveView.get(), true);
        return liveView;
    }

    /** The live view's surface is created or destroyed. */
    public static void surface(LiveViewActivity liveView, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(liveView);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        Watch.idle();
    }

    public static ShadowSurfaceView.FakeSurfaceHolder holder(LiveViewActivity liveView) {
        return shadowOf((SurfaceView) liveView.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
    }

    /** A field of the CameraController serving the watch. */
    public static <T> T field(Watch watch, String name) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(watch.service, "mDataProcessor"), name);
    }

    /** The open camera delivers a preview frame of what it sees. */
    public static void previewFrame(Watch watch) {
        Camera camera = field(watch, "camera");
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            shadowOf(camera).invokePreviewCallback(picture(size.width, size.height));
            Watch.idle();
        }
    }

    /** Checks that a pixel the watch was shown has the colour, as near as a JPEG of quality 50 keeps it. */
    public static void assertColour(int colour, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(pixel), colour >> shift & 0xff, pixel >> shift & 0xff, 24);
        }
    }

    /** What the cameras see, in NV21 (as android.hardware.Camera delivers it): full-range BT.601 YUV. */
    public static byte[] picture(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int colour = BLOCKS[row * 3 / height * 3 + col * 3 / width];
                int r = Color.red(colour);
                int g = Color.green(colour);
                int b = Color.blue(colour);
                nv21[row * width + col] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int uv = width * height + row / 2 * width + col;
                    nv21[uv] = (byte) Math.min(255, Math.round(128 + 0.5 * r - 0.419 * g - 0.081 * b));
                    nv21[uv + 1] = (byte) Math.min(255, Math.round(128 - 0.169 * r - 0.331 * g + 0.5 * b));
                }
            }
        }
        return nv21;
    }

    /**
     * The camera whose pictures are JPEGs, as a phone's are (ShadowCamera hands an empty one): a
     * run that takes pictures names it in its Config's shadows.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, null);
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width / 8, size.height / 8, Bitmap.Config.RGB_565);
            picture.eraseColor(Color.GREEN);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            jpeg.onPictureTaken(stream.toByteArray(), camera);
        }
    }

    private static CamcorderProfile profile(int quality) {
        int height = new int[] {480, 2160, 144, 288, 480, 720, 1080, 240, 2160}[quality % 1000];
        // MPEG_4 with H264 video and AAC audio, 30 fps (a time-lapse profile records at 30 too)
        return ShadowCamcorderProfile.createProfile(30, quality, 2, 2, height * 8000, 30,
                height * 16 / 9, height, 3, 96000, 48000, 2);
    }
}
