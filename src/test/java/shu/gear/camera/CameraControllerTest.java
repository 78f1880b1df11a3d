/*
 * Robolectric tests of the legacy Camera controller, driven from a Watch. Each test sends command
 * strings, then checks the messages the watch receives alongside Camera parameters, MediaRecorder
 * shadows, the overlay canvas and saved files. LegacyPhone supplies the fake cameras, and setUp
 * clears the billing state that a static field would otherwise carry between tests. Most tests go
 * through start, which grants permissions, sends "1" and builds the LiveViewActivity the phone
 * launched. The helpers then read the processor's private fields reflectively, and tearDown
 * releases the live view and watch controller.
 */
package shu.gear.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lib.gear.common.Documents;
import shu.gear.billing.BillingManager;

/**
 * Every test runs with LegacyPhone's JpegCamera shadow, plus any shadow a test adds in its own
 * Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyPhone.JpegCamera.class)
public class CameraControllerTest {
    /**
     * The expected back-camera photo list uses "ratio (megapixels) WxH" entries, in the order the
     * controller sends them. For example, 4032x3024 is 12,192,768 pixels, shown as 12.2 M, and
     * 1440x1080 is 1,555,200, shown as 1.6 M.
     */
    private static final String BACK_SIZES = "4:3 (12.2 M) 4032x3024,4:3 (1.6 M) 1440x1080,16:9 (9.1 M) 4032x2268,"
            + "16:9 (3.7 M) 2560x1440,1:1 (9.1 M) 3024x3024,1:1 (6.0 M) 2448x2448";
    /**
     * These are the video types the back camera offers, in the order they appear in the settings
     * message.
     */
    private static final String BACK_TYPES = "2160p,1080p,720p,480p,1080p Time Lapse,720p Time Lapse,"
            + "480p Time Lapse,1080p High Speed";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LiveViewActivity> liveView;
    private Watch watch;

    @Before
    public void setUp() {
        LegacyPhone.setUp();
        // A static field is not reset between tests, so it is cleared here to keep one test's
        // billing state out of the next.
        ReflectionHelpers.setStaticField(BillingManager.class, "securePrefs", null);
    }

    @After
    public void tearDown() {
        // Both checks are needed because a test can end before a live view or watch exists, and
        // liveViewHandsTheCameraOverAndBack destroys its controller itself and nulls watch.
        if (liveView != null) {
            liveView.pause().stop().destroy();
        }
        if (watch != null) {
            watch.controller.destroy();
        }
    }

    /** Builds the live view the camera started and makes its surface ready. */
    private List<String> openLiveView() {
        // The phone starts the activity itself. Checking the intent's target before building it
        // makes a wrong activity fail here, not in a later assertion.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), intent.getComponent().getClassName());
        liveView = LegacyPhone.openLiveView(intent);
        // The result is what reached the watch while the live view opened, such as the settings
        // and zoom messages.
        return watch.received();
    }

    private List<String> surface(boolean created) {
        LegacyPhone.surface(liveView.get(), created);
        return watch.received();
    }

    private ShadowSurfaceView.FakeSurfaceHolder holder() {
        return LegacyPhone.holder(liveView.get());
    }

    private List<String> start(String productId) {
        // Permissions are granted before the Watch exists, so "1" opens the camera rather than the
        // permissions prompt.
        Watch.grantPermissions();
        watch = new Watch("Camera Gear", productId);
        watch.send("1");
        return openLiveView();
    }

    private <T> T field(String name) {
        return LegacyPhone.field(watch, name);
    }

    private ShadowCamera camera() {
        return shadowOf(this.<Camera>field("camera"));
    }

    private Camera.Parameters parameters() {
        return this.<Camera>field("camera").getParameters();
    }

    private List<String> preview() {
        LegacyPhone.previewFrame(watch);
        return watch.received();
    }

    /** What was written on the frames' overlay, the shadows left out. */
    private List<String> overlayTexts() {
        ShadowCanvas overlay = shadowOf(this.<Canvas>field("overlayCanvas"));
        List<String> texts = new ArrayList<>();
        // Only odd indices are read. A history of [shadow, text, shadow, text] yields the entries
        // at 1 and 3, which relies on each text being drawn twice, shadow first.
        for (int i = 1; i < overlay.getTextHistoryCount(); i += 2) {
            texts.add(overlay.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** Whether the settings are written over the frame: white text on the middle of the picture. */
    private static boolean showsSettings(Bitmap frame) {
        // Only the middle third of rows is scanned. Masking with 0xc0c0c0 and comparing for
        // equality means every red, green and blue byte has its top two bits set, that is, each
        // channel is at least 192.
        for (int y = frame.getHeight() / 3; y < frame.getHeight() * 2 / 3; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((frame.getPixel(x, y) & 0xc0c0c0) == 0xc0c0c0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks the messages, a null standing for a frame. */
    private static void assertFrames(List<String> messages, String... texts) {
        // The count is checked first, with the whole list as the failure message, so a missing or
        // extra message fails before any index is read.
        assertEquals(messages.toString(), texts.length, messages.size());
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] == null) {
                Watch.frame(messages.get(i));
            } else {
                assertEquals(texts[i], messages.get(i));
            }
        }
    }

    private void assertSends(String command, String... messages) {
        // watch.send returns what the watch received for this command, so naming no messages
        // asserts that nothing came back.
        assertEquals(command, List.of(messages), watch.send(command));
    }

    private static List<File> files(String type, String folder) {
        // listFiles gives null for a missing folder, which is read as no files.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(type), folder).listFiles();
        return files == null ? List.of() : Arrays.asList(files);
    }

    @Test
    public void initOpensTheLiveViewThenTheCamera() {
        watch = new Watch("CameraWidget", "SM-R800");
        // Without permissions, "1" still opens the live view, but it reports an error and starts
        // PrefActivity. After granting, the same command yields the settings message with the
        // sizes, types and selections, then the zoom message.
        assertSends("1");
        assertEquals(List.of("erPermissions are not granted: open Camera Gear on the phone"), openLiveView());
        assertEquals(PrefActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Watch.grantPermissions();
        assertSends("1");
        assertEquals(List.of("seback;auto;" + BACK_SIZES + ";4:3 (12.2 M) 4032x3024;" + BACK_TYPES + ";2160p;35;1",
                "mdZoom: x1.0"), openLiveView());
        // The preview must run on the live view's own holder.
        assertEquals(holder(), camera().getPreviewDisplay());
        assertTrue(camera().isPreviewing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesReachTheWatchWithTheSettingsWhileTheyShow() throws InterruptedException {
        start("SM-R370");
        // After "7", preview frames carry the settings in white, and so does the frame "7" itself
        // returns.
        assertSends("7");
        Bitmap frame = Watch.frame(preview().get(0));
        // The frame is 218x434, so the centre checked below is (109, 217).
        assertEquals(List.of(218, 434), List.of(frame.getWidth(), frame.getHeight()));
        assertTrue(showsSettings(frame));
        assertTrue(showsSettings(Watch.frame(watch.send("7").get(0))));
        // Once 2 s of looper time and 401 ms of real time have passed, the next frame no longer
        // shows the settings.
        Watch.idleFor(Duration.ofSeconds(2));
        Thread.sleep(401);
        assertSends("7");
        frame = Watch.frame(preview().get(0));
        assertFalse(showsSettings(frame));
        LegacyPhone.assertColour(LegacyPhone.CENTRE, frame.getPixel(109, 217));
        // A second preview frame with no command in between sends nothing to the watch.
        assertEquals(List.of(), preview());
    }

    @Test
    public void photoIsSavedWithItsTagsShownAndDeleted() throws IOException {
        // With location tags on and a last known GPS fix set, the photo's EXIF holds that position
        // to within 0.0001 degrees.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("locationTags", true).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8508167);
        location.setLongitude(-2.35);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        start("SM-R800");
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // This is an accelerometer reading (type 1) with gravity along y, and the photo saved
        // afterwards gets EXIF Orientation 6.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(1)).setValues(new float[] {0, 9.8f, 0}).build());
        // Command "2" answers with three frames and "tr", and the overlay then holds circles of
        // radius 70 and 30.
        assertFrames(watch.send("2"), null, null, null, "tr");
        ShadowCanvas overlay = shadowOf(this.<Canvas>field("overlayCanvas"));
        assertEquals(List.of(70f, 30f), List.of(overlay.getDrawnCircle(0).radius, overlay.getDrawnCircle(1).radius));
        File photo = files(Environment.DIRECTORY_DCIM, "Camera").get(0);
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("6", exif.getAttribute("Orientation"));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertArrayEquals(new float[] {48.8508f, -2.35f}, latLong, 0.0001f);
        assertEquals(List.of(), preview());
        // "5" answers "pv" and reopens the preview. "6" after the second photo also answers "pv"
        // and removes that photo, leaving only the first.
        assertSends("5", "pv");
        assertFrames(preview(), (String) null);
        assertFrames(watch.send("2"), null, null, null, "tr");
        assertSends("6", "pv");
        assertEquals(List.of(photo), files(Environment.DIRECTORY_DCIM, "Camera"));
        // Once a folder is picked, the next photo is saved there as a document, and the following
        // "6" deletes it while the DCIM/Camera photo stays.
        File folder = Documents.pick(app, "DCIM/Cam");
        assertFrames(preview(), (String) null);
        assertFrames(watch.send("2"), null, null, null, "tr");
        File document = folder.listFiles()[0];
        assertEquals("6", new ExifInterface(document.getPath()).getAttribute("Orientation"));
        assertSends("6", "pv");
        assertEquals(List.of(), Arrays.asList(folder.list()));
        assertEquals(List.of(photo), files(Environment.DIRECTORY_DCIM, "Camera"));
    }

    @Test
    public void photoWaitsForTheAutofocusOfACameraWithoutContinuousFocus() {
        // Opening camera 0 beforehand leaves its focus modes as auto and macro only, so the photo
        // waits for the autofocus callback. Even a failed focus (false) lets the photo go ahead.
        Camera back = Camera.open(0);
        back.getParameters().set("focus-mode-values", "auto,macro");
        back.release();
        start("SM-R800");
        assertFrames(watch.send("2"), (String) null);
        camera().invokeAutoFocusCallback(false, field("camera"));
        Watch.idle();
        assertFrames(watch.received(), null, null, "tr");
    }

    @Test
    public void videoAndAudioAreRecordedPausedAndSaved() {
        start("SM-R800");
        // "3" starts a video with frames, "ti" and a frame. "4" answers "pp", and "5" stops with a
        // frame and "tr". "16" then records audio on a new recorder, and both output paths reach
        // the media scanner.
        assertFrames(watch.send("3"), null, null, "ti", null);
        assertEquals("Video recording", overlayTexts().get(0));
        String video = shadowOf(this.<MediaRecorder>field("recorder")).getOutputPath();
        assertSends("4", "pp");
        assertFrames(watch.send("5"), null, "tr");
        assertSends("16", "ti");
        String audio = shadowOf(this.<MediaRecorder>field("recorder")).getOutputPath();
        assertFrames(watch.send("5"), null, "tr");
        assertEquals(Set.of(video, audio), ShadowMediaScannerConnection.getSavedPaths());
        assertTrue(video, video.matches(".*/DCIM/Camera/VID_.*\\.mp4"));
        assertTrue(audio, audio.matches(".*/Music/Recordings/AUD_.*\\.mp4"));
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void videoIsRecordedWithoutSoundWhenNoMicrophoneSourceCanBeSet() {
        start("SM-R800");
        watch.send("video 4K DCI High Speed");
        // With setAudioSource throwing, the video start still answers the same four messages.
        assertFrames(watch.send("3"), null, null, "ti", null);
    }

    /** A microphone that no audio source can be set for, as when another app holds it. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void setAudioSource(int audioSource) {
            throw new RuntimeException("setAudioSource failed.");
        }
    }

    @Test
    public void watchChangesTheCameraAndItsSettings() {
        start("SM-R800");
        // "9" moves to the next setting and "10"/"11" step it up or down, as each reply shows. The
        // resulting parameters are checked below: zoom index 10, exposure index -1, WB auto, mono
        // effect and action scene.
        assertSends("10", "mdZoom: x2.0");
        assertSends("9", "mdFlash: auto");
        assertSends("10", "mdFlash: on");
        assertSends("9", "md(+/-) : 0.0 EV");
        assertSends("11", "md(+/-) : -0.5 EV");
        assertSends("9", "mdWB: auto");
        assertSends("11", "mdWB: cloudy");
        assertSends("9", "mdEffect: none");
        assertSends("10", "mdEffect: mono");
        assertSends("9", "mdScene: auto");
        assertSends("10", "mdScene: action");
        Camera.Parameters parameters = parameters();
        assertEquals(List.of(10, -1, "auto", "mono", "action", "off"), List.of(parameters.getZoom(),
                parameters.getExposureCompensation(), parameters.getWhiteBalance(), parameters.getColorEffect(),
                parameters.getSceneMode(), parameters.getFlashMode()));
        // Commands 210, 202, 203 and 204 set the flash to torch, auto, on and off, with no reply.
        for (String[] flash : new String[][] {{"210", "torch"}, {"202", "auto"}, {"203", "on"}, {"204", "off"}}) {
            assertSends(flash[0]);
            assertEquals(flash[1], parameters().getFlashMode());
        }
        assertSends("13");
        assertSends("7");
        preview();
        List<String> hud = overlayTexts();
        assertEquals(List.of("Flash: off", "Exposure: -0.5 EV", "WB: auto", "Effect: mono", "Scene: action"),
                hud.subList(hud.size() - 5, hud.size()));
        // The preview display is 360x270, a 4:3 frame.
        assertEquals(List.of(360, 270), List.of(field("previewDisplayWidth"), field("previewDisplayHeight")));
        assertSends("photo 4:3 (1.6 M) 1440x1080");
        assertEquals(1440, parameters().getPictureSize().width);
        assertSends("timelapse 8");
        assertSends("video 720p Time Lapse");
        // A dump stamped with the current time is answered with the settings again, now showing
        // the 1440x1080 photo size and the 720p Time Lapse type.
        assertSends("dump:" + System.currentTimeMillis(),
                "se" + BACK_SIZES + ";4:3 (1.6 M) 1440x1080;" + BACK_TYPES + ";720p Time Lapse;35;1", "mdZoom: x1.0");
        assertFrames(watch.send("3"), null, null, "ti", null);
        List<String> texts = overlayTexts();
        assertEquals(List.of("Video recording", "Time-lapse: 8x"), texts.subList(texts.size() - 2, texts.size()));
        MediaRecorder recorder = field("recorder");
        // The time-lapse video records 720 lines, and the recorder's audio source stays 0.
        assertEquals(List.of(720, 0), List.of(shadowOf(recorder).getVideoHeight(), shadowOf(recorder).getAudioSource()));
        assertFrames(watch.send("5"), null, "tr");
        assertSends("5", "pv");
        // "8" switches to camera 1 with its own sizes and types. There, 210 leaves the flash mode
        // null.
        assertSends("8", "se4:3 (8.0 M) 3264x2448,16:9 (3.7 M) 2560x1440;4:3 (8.0 M) 3264x2448;"
                + "1080p,720p,480p,720p Time Lapse;1080p;35;1", "mdZoom: x1.0");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertSends("210");
        assertEquals(null, parameters().getFlashMode());
    }

    @Test
    public void copyToWatchSoundAndPremium() throws IOException, InterruptedException {
        start("SM-R800");
        // With a dump stamped a minute ahead, "14" gets no reply. With the current time it answers
        // "fs" and sends one file with EXIF Orientation 1.
        assertFrames(watch.send("2"), null, null, null, "tr");
        watch.send("dump:" + (System.currentTimeMillis() + 60000));
        assertSends("14");
        watch.send("dump:" + System.currentTimeMillis());
        assertSends("14", "fs");
        assertEquals(1, watch.peer.files.size());
        assertEquals("1", new ExifInterface(new ByteArrayInputStream(watch.peer.files.get(0))).getAttribute("Orientation"));
        byte[] sound = {1, 2, 3, 4};
        // The microphone source returns 4 bytes every 20 ms. After "15" and 200 ms, the watch's
        // last message is those bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(sound, 0, data, offset, 4);
                return 4;
            }
        });
        watch.send("15");
        Thread.sleep(200);
        Watch.idle();
        assertArrayEquals(sound, watch.peer.messages.get(watch.peer.messages.size() - 1));
        // A second "15" stops the stream. Once what was already queued is drained, another 100 ms
        // brings no message.
        watch.send("15");
        Thread.sleep(100);
        Watch.idle();
        watch.received();
        Thread.sleep(100);
        Watch.idle();
        assertEquals(List.of(), watch.received());
        // "12" answers with a premium prompt and opens PrefActivity.
        assertSends("12", "ipGet Premium on your phone to use this function");
        assertEquals(PrefActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveViewHandsTheCameraOverAndBack() {
        start("SM-R800");
        assertFrames(watch.send("3"), null, null, "ti", null);
        // Losing the surface while recording stops it with a frame and "tr" and clears the
        // recorder, yet the camera keeps previewing for the next surface.
        assertFrames(surface(false), null, "tr");
        assertEquals(null, field("recorder"));
        assertTrue(camera().isPreviewing());
        liveView.pause().stop().destroy();
        liveView = Robolectric.buildActivity(LiveViewActivity.class).setup();
        surface(true);
        assertEquals(holder(), camera().getPreviewDisplay());
        DataProcessor processor = ReflectionHelpers.getField(watch.service, "mDataProcessor");
        watch.controller.destroy();
        watch = null;
        // Destroying the controller finishes the open live view.
        assertTrue(liveView.get().isFinishing());
        // A message that reaches the released controller is dropped.
        processor.processData("1".getBytes());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void modeCyclingSkipsWhatTheCameraLacks() {
        start("SM-R800");
        String future = "dump:" + (System.currentTimeMillis() + 60000);
        // With the future dump stamp, "9" cycles through flash and zoom only.
        watch.send(future);
        assertSends("9", "mdFlash: auto");
        assertSends("9", "mdZoom: x1.0");
        watch.send("dump:" + System.currentTimeMillis());
        // With the current stamp and the camera switched by "8", "9" cycles exposure, WB, effect
        // and zoom with no flash step. While recording ("3") it gets no reply.
        watch.send("8");
        assertSends("9", "md(+/-) : 0.0 EV");
        assertSends("9", "mdWB: auto");
        assertSends("9", "mdEffect: none");
        assertSends("9", "mdZoom: x1.0");
        watch.send(future);
        assertSends("9", "mdZoom: x1.0");
        watch.send("3");
        assertSends("9");
    }

    @Test
    public void zoomStepsByTenAndOutToTheWideCamera() {
        // A second back camera, id 2, uses the BACK parameters with 65.5 replaced by 100.
        LegacyPhone.addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, 90, LegacyPhone.BACK.replace("65.5", "100"));
        start("SM-R800");
        for (String zoom : new String[] {"2.0", "3.0", "4.0", "5.0", "5.7"}) {
            // "10" raises zoom from x2.0 to x5.7 and then stops. "11" lowers it past x1.0 to x0.5,
            // opening camera 2, and "10" from there goes back to camera 0 at x1.0.
            assertSends("10", "mdZoom: x" + zoom);
        }
        assertSends("10");
        for (String zoom : new String[] {"5.0", "4.0", "3.0", "2.0", "1.0", "0.5"}) {
            assertSends("11", "mdZoom: x" + zoom);
        }
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        assertSends("11");
        assertSends("10", "mdZoom: x1.0");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void previewSizeFollowsThePictureSizeAndUnknownChoicesFallBack() {
        start("SM-R800");
        // Each row gives the photo choice sent, the picture size expected and the preview size
        // expected. For example, 2560x1440 gets a 1280x720 preview, also 16:9, and the unknown 1x1
        // choice falls back to 4032x3024 with a 640x480 preview.
        String[][] sizes = {{"16:9 (3.7 M) 2560x1440", "2560x1440", "1280x720"},
            {"1:1 (6.0 M) 2448x2448", "2448x2448", "720x720"}, {"4:3 (1 M) 1x1", "4032x3024", "640x480"}};
        for (String[] size : sizes) {
            watch.send("photo " + size[0]);
            Camera.Parameters parameters = parameters();
            assertEquals(size[1], parameters.getPictureSize().width + "x" + parameters.getPictureSize().height);
            assertEquals(size[2], parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height);
        }
        // An unknown video type still records 2160 lines, using the camcorder audio source.
        watch.send("video 4K DCI High Speed");
        watch.send("3");
        MediaRecorder recorder = field("recorder");
        assertEquals(List.of(2160, MediaRecorder.AudioSource.CAMCORDER),
                List.of(shadowOf(recorder).getVideoHeight(), shadowOf(recorder).getAudioSource()));
    }

}
