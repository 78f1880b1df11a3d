/*
 * Drives CameraProcessor end to end under Robolectric, through a simulated watch and a camera2
 * phone from Camera2Phone. Each test sends the watch's command strings and lets the phone settle.
 * It then checks three things: the messages the watch reports, the processor's private fields and
 * the capture request it builds. The send, settle, frame, surfaceReady and photo helpers each end
 * by returning watch.received(). Every helper reads through the watch field, so start, or a test
 * building its own Watch, must come first. setUp clears static state shared across tests before
 * each one.
 */
package shu.gear.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import lib.gear.common.Documents;
import lib.gear.common.PreferenceStore;
import shu.gear.billing.BillingManager;

/**
 * Robolectric supplies the Android framework, so the watch service, the cameras and the activities
 * run as shadows driven from the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraProcessorTest {
    /**
     * The back camera's photo sizes as the settings reply lists them: a label, then WxH, with
     * commas between entries and a semicolon before the rest of the reply.
     */
    private static final String PHOTO_SIZES = "4:3 (12.0 M) 4000x3000,4:3 (1.6 M) 1440x1080,"
            + "16:9 (9.0 M) 4000x2250,16:9 (2.1 M) 1920x1080,1:1 (9.0 M) 3000x3000;";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore preferences = PreferenceStore.getInstance(app);
    /**
     * Assigned by start or by a test that builds its own Watch; field, send and the other helpers
     * dereference it.
     */
    private Watch watch;
    /**
     * The live view activity built from the intent that the init starts; some tests destroy and
     * rebuild it to see how the processor reattaches.
     */
    private ActivityController<LiveViewActivity2> liveView;

    /**
     * Resets the phone's cameras, the static live view instance and BillingManager's secure
     * preferences, so no state from one test reaches the next.
     */
    @Before
    public void setUp() {
        Camera2Phone.setUp();
        LiveViewActivity2.instance = null;
        ReflectionHelpers.setStaticField(BillingManager.class, "securePrefs", null);
    }

    // One test a job

    @Test
    public void initOpensTheLiveViewWhichOpensTheCamera() {
        // An SM-R360 gets 216x432 frames below, where the SM-R800 that start uses gets 360x360.
        watch = new Watch("GearCamera", "SM-R360");
        // Without permissions the command still starts the live view, which replies with the error
        // message instead of settings.
        send("7");
        assertEquals(List.of("er" + app.getString(R.string.permissions_not_granted)), openLiveView());
        Watch.grantPermissions();
        send("1");
        // With permissions the settings reply is the photo sizes, the chosen size and the video
        // choices; the zoom mode arrives as a separate message.
        assertEquals(List.of("se" + PHOTO_SIZES + "4:3 (12.0 M) 4000x3000;1080p,720p,1080p Time Lapse;1080p;35;1",
                "mdZoom: x1.0"), openLiveView());
        // The surface the activity made for its TextureView must be a target of the repeating
        // request.
        Surface surface = ReflectionHelpers.getField(liveView.get(), "surface");
        assertTrue(request().containsTarget(surface));
        assertEquals(List.of(216, 432), frameSize(frame()));
        // A second init sends nothing but starts the live view activity again.
        assertEquals(List.of(), send("1"));
        assertEquals(LiveViewActivity2.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * NATIVE graphics mode decodes the frames into real pixels, which the colour checks below
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {ShadowImageReader.class, ShadowImageReader.ShadowSurfaceImage.class})
    public void framesGoToTheWatchWhenAskedOrWhenReady() throws Exception {
        start("GearCamera");
        // The first frame goes out as soon as it is ready, without being asked for.
        assertEquals(List.of(360, 360), frameSize(frame()));
        // Asking sends nothing at once; the next preview frame answers it with exactly one
        // message.
        assertEquals(List.of(), send("7"));
        assertEquals(1, frame().size());
        // The settings shown at the start cover the middle of the frames for a while.
        this.<Future<?>>field("overlayTimer").get();
        // With no request pending, a preview frame sends nothing.
        assertEquals(List.of(), frame());
        // Once the overlay is gone, a request is answered at once with a single frame.
        Bitmap shown = picture(send("7"));
        assertEquals(List.of(360, 360), List.of(shown.getWidth(), shown.getHeight()));
        // The centre keeps the middle colour within assertColour's JPEG tolerance, while the pixel
        // at (10, 10) is black.
        LegacyPhone.assertColour(LegacyPhone.CENTRE, shown.getPixel(180, 180));
        LegacyPhone.assertColour(Color.BLACK, shown.getPixel(10, 10));
    }

    @Test
    public void allocationRendererServesTheListedPhones() {
        // The OnePlus brand selects the allocation renderer; frames stay 360x360 before and after
        // the camera switch sent as 8.
        ShadowBuild.setBrand("OnePlus");
        start("GearCamera");
        assertTrue(field("previewRenderer") instanceof AllocationPreviewRenderer);
        assertEquals(List.of(360, 360), frameSize(frame()));
        send("8");
        assertEquals(List.of(360, 360), frameSize(frame()));
    }

    @Test
    public void photoIsFocusedSavedShownThenLeftOrDeleted() {
        // With location tags on, the fix simulated below must reach JPEG_GPS_LOCATION in the
        // capture request.
        preferences.putBoolean("locationTags", true);
        start("GearCamera");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // photo returns the shown frame followed by tr.
        List<String> shown = photo();
        assertEquals(location, request().get(CaptureRequest.JPEG_GPS_LOCATION));
        assertEquals(List.of(360, 360), frameSize(shown.subList(0, 1)));
        assertEquals("tr", shown.get(1));
        // With no folder picked, the file lands under the public DCIM/Camera directory.
        File file = field("outputFile");
        assertTrue(file.getPath().startsWith(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").getPath()));
        assertTrue(file.length() > 0);
        // While the picture is shown, the photo command sends nothing; 5 answers pv, and 6 then
        // deletes the file without replying.
        assertEquals(List.of(), send("2"));
        assertEquals(List.of("pv"), send("5"));
        assertEquals(List.of(), send("6"));
        assertFalse(file.exists());
        // After the deletion, the preview renderer's surface is back in the request.
        assertTrue(request().containsTarget(this.<PreviewRenderer>field("previewRenderer").getSurface()));
        // After a folder is picked through Documents, the next photo is saved there, and 6 alone
        // both deletes it and answers pv.
        File folder = Documents.pick(app, "DCIM/Cam");
        shown = photo();
        assertEquals(List.of(360, 360), frameSize(shown.subList(0, 1)));
        assertEquals("tr", shown.get(1));
        file = field("outputFile");
        assertEquals(folder, file.getParentFile());
        assertTrue(file.length() > 0);
        assertEquals(List.of("pv"), send("6"));
        assertFalse(file.exists());
    }

    @Test
    public void photoAskedForBeforeTheFirstSessionIsTakenOnceItIsReady() {
        Watch.grantPermissions();
        watch = new Watch("GearCamera", "SM-R800");
        send("1");
        liveView = Robolectric.buildActivity(LiveViewActivity2.class, shadowOf(app).getNextStartedActivity()).setup();
        // Pausing the camera looper lets the init's open run exactly one task, so the opened
        // callback waits while the photo command arrives.
        ShadowLooper camera = shadowOf(Watch.cameraLooper());
        camera.pause();
        liveView.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        shadowOf(Looper.getMainLooper()).idle();
        // The init opens the camera, and the photo is asked for before the camera reports it open.
        camera.runOneTask();
        // Sent straight through the peer rather than through send, so nothing settles before the
        // camera looper is released.
        watch.peer.send(104, "2".getBytes());
        camera.unPause();
        settle();
        // Camera2Phone completes the capture; tr shows the postponed photo was taken.
        Camera2Phone.takePicture(watch);
        assertTrue(watch.received().contains("tr"));
    }

    @Test
    public void videoAndAudioAreRecordedPausedAndSaved() {
        start("GearCamera");
        // 3 starts video and answers ti; the recorder's surface joins the request.
        assertEquals(List.of("ti"), send("3"));
        MediaRecorder recorder = field("mediaRecorder");
        assertTrue(request().containsTarget(field("recorderSurface")));
        // 4 pauses and a second 4 resumes, and both answer pp.
        assertEquals(List.of("pp"), send("4"));
        assertEquals(List.of("pp"), send("4"));
        // 5 stops and answers tr; the shadow then shows a 1920-wide recording named VID_*.mp4
        // under DCIM/Camera.
        assertEquals(List.of("tr"), send("5"));
        ShadowMediaRecorder video = shadowOf(recorder);
        assertEquals(1920, video.getVideoWidth());
        assertTrue(video.getOutputPath().matches(".*/DCIM/Camera/VID_.*\\.mp4"));
        assertEquals(List.of("pv"), send("5"));
        // 16 starts an audio-only recording, so mediaRecorder is read again after it and the
        // shadow belongs to the recorder now in use.
        assertEquals(List.of("ti"), send("16"));
        ShadowMediaRecorder audio = shadowOf((MediaRecorder) field("mediaRecorder"));
        assertEquals(List.of("tr"), send("5"));
        // The audio recording uses the camcorder source and is written under Music/Recordings as
        // AUD_*.mp4.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, audio.getAudioSource());
        assertTrue(audio.getOutputPath().matches(".*/Music/Recordings/AUD_.*\\.mp4"));
    }

    @Test
    public void watchSwitchesZoomsAndSetsTheCamera() {
        // CameraWidget's settings reply begins with back;auto;, a layout unlike GearCamera's.
        List<String> info = start("CameraWidget");
        assertTrue(info.get(0).startsWith("seback;auto;"));
        // 8 switches to camera 1 at the front, whose reply shows flash off and drops the back's
        // 1440x1080 and 1920x1080 sizes.
        info = send("8");
        assertEquals("sefront;off;4:3 (12.0 M) 4000x3000,16:9 (9.0 M) 4000x2250,1:1 (9.0 M) 3000x3000;"
                + "4:3 (12.0 M) 4000x3000;1080p,720p,1080p Time Lapse;1080p;35;1", info.get(0));
        assertEquals("1", this.<CameraDevice>field("cameraDevice").getId());
        send("8");
        // 10 steps the zoom to x1.5; the expected crop 666..3334 by 500..2500 is a centred
        // 2668x2000 window, close to 4000x3000 divided by 1.5.
        assertEquals(List.of("mdZoom: x1.5"), send("10"));
        assertEquals(new Rect(666, 500, 3334, 2500), request().get(CaptureRequest.SCALER_CROP_REGION));
        // 11 steps down; going below x1.0 moves to camera 2 at x0.5, with the zoom message third
        // in the reply, and stepping up returns to camera 0.
        assertEquals(List.of("mdZoom: x1.0"), send("11"));
        assertEquals("mdZoom: x0.5", send("11").get(2));
        assertEquals("2", this.<CameraDevice>field("cameraDevice").getId());
        assertEquals("mdZoom: x1.0", send("10").get(2));
        assertEquals("0", this.<CameraDevice>field("cameraDevice").getId());
        // 9 moves to the flash control and 10 steps it, while the three-digit commands set a flash
        // mode directly; torch shows in FLASH_MODE, and off leaves the AE mode at ON.
        assertEquals(List.of("mdFlash: auto"), send("9"));
        assertEquals(List.of("mdFlash: on"), send("10"));
        assertEquals(List.of("mdFlash: torch"), send("210"));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request().get(CaptureRequest.FLASH_MODE));
        assertEquals(List.of("mdFlash: off"), send("204"));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(List.of("mdFlash: on"), send("203"));
        assertEquals(List.of("mdFlash: auto"), send("202"));
        // 13 toggles full screen and stores it as false.
        send("13");
        assertFalse(preferences.getBoolean("fullScreen", true));
        // Text commands choose the photo size, the video quality and the time-lapse speed; the
        // image reader is rebuilt 1440 wide.
        info = send("photo 4:3 (1.6 M) 1440x1080");
        assertTrue(info.get(0).contains(";4:3 (1.6 M) 1440x1080;"));
        assertEquals(1440, this.<ImageReader>field("imageReader").getWidth());
        assertTrue(send("video 720p").get(0).contains(";720p;35;1"));
        send("timelapse 3");
        assertEquals(3, preferences.getInt("timeLapseSpeedInt", 4));
        // A dump time two hours back turns the reply's last field from 1 to 0.
        assertTrue(send("dump:" + (System.currentTimeMillis() - 7200000)).get(0).endsWith(";35;0"));
    }

    @Test
    public void premiumCopiesToTheWatchAndSoundIsStreamed() throws InterruptedException {
        start("GearCamera");
        photo();
        // 14 copies the photo to the watch as one file and answers fs; after the dump it copies
        // nothing.
        assertEquals(List.of("fs"), send("14"));
        assertEquals(1, watch.peer.files.size());
        send("dump:" + (System.currentTimeMillis() - 7200000));
        assertEquals(List.of(), send("14"));
        assertEquals(1, watch.peer.files.size());
        // The first read fills the buffer with 'a'; every later read returns a negative count, so
        // only one buffer of sound exists.
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 'a');
                return reads++ == 0 ? size : -3;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> microphone);
        // 15 starts streaming; the loop settles every 10 ms, up to 200 times, until sound arrives,
        // and the second 15 stops it.
        send("15");
        List<String> sound = List.of();
        for (int i = 0; i < 200 && sound.isEmpty(); i++) {
            Thread.sleep(10);
            sound = settle();
        }
        send("15");
        assertTrue(sound.get(0).matches("a+"));
        // 12 now answers with the premium message and opens PrefActivity.
        assertEquals(List.of("ip" + app.getString(R.string.get_premium_message)), send("12"));
        assertEquals(PrefActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveViewJoinsLeavesAndCloses() {
        start("GearCamera");
        TextureView view = liveView.get().findViewById(R.id.textureView);
        // The transform before 13, which must change once full screen is toggled.
        Matrix crop = view.getTransform(null);
        send("13");
        assertNotEquals(crop, view.getTransform(null));
        Surface first = field("previewSurface");
        // Destroying the live view must clear, invalidate and drop from the request its preview
        // surface.
        liveView.destroy();
        Watch.idle();
        assertNull(field("previewSurface"));
        assertFalse(first.isValid());
        assertFalse(request().containsTarget(first));
        CameraCaptureSession session = field("captureSession");
        // A fresh live view gets a new session whose request targets its new surface.
        liveView = Robolectric.buildActivity(LiveViewActivity2.class).setup();
        settle();
        surfaceReady();
        assertNotSame(session, field("captureSession"));
        assertTrue(request().containsTarget(field("previewSurface")));
        // The processor is read before the service goes, so it can be called after release.
        DataProcessor processor = ReflectionHelpers.getField(watch.service, "mDataProcessor");
        // Destroying the watch's service finishes the live view.
        watch.controller.destroy();
        Watch.idle();
        assertTrue(liveView.get().isFinishing());
        // A message that reaches the released processor is dropped.
        processor.processData("1".getBytes());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // The rules the jobs rest on

    @Test
    public void optimalSizeIsTheSmallestBigEnoughOrTheLargestSmaller() {
        // The 4:3 entries are 1280x960, 960x720, 640x480 and 320x240; 1280x720 and 200x100 have
        // other ratios.
        Size[] sizes = {new Size(1280, 960), new Size(640, 480), new Size(960, 720), new Size(320, 240),
                new Size(1280, 720), new Size(200, 100)};
        // Bounds 360..1080 reject 320x240 as too small, so 640x480 is the smallest fit; 700..1000
        // give 960x720; at 1100..1280 nothing 4:3 is big enough, so the largest, 1280x960, is
        // taken.
        assertEquals(new Size(640, 480), optimalSize(sizes, 360, 1080, new Size(4, 3)));
        assertEquals(new Size(960, 720), optimalSize(sizes, 700, 1000, new Size(4, 3)));
        assertEquals(new Size(1280, 960), optimalSize(sizes, 1100, 1280, new Size(4, 3)));
        // With no 1:1 size listed, the result is the 200x100 entry.
        assertEquals(new Size(200, 100), optimalSize(sizes, 360, 1080, new Size(1, 1)));
    }

    @Test
    public void settingsStepAroundTheSupportedOnesAndAreKept() {
        // Stored values seed white balance and exposure, which are read back after the camera
        // switches away and back.
        preferences.putInt("whiteBalance2", 2);
        preferences.putInt("exposure2", 5);
        start("GearCamera");
        send("9");
        // The second 9 reaches exposure; five steps up with 10 give compensation 12, later shown
        // as +2.0 EV.
        assertEquals(List.of("md(+/-) : +0.7 EV"), send("9"));
        for (int i = 0; i < 5; i++) {
            send("10");
        }
        assertEquals(12, (int) request().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(List.of("mdWB: auto"), send("9"));
        // Stepping wraps around the supported list: 11 goes below auto to shade, and 10 goes above
        // auto to incandescent.
        assertEquals(List.of("mdWB: shade"), send("11"));
        assertEquals(List.of("mdWB: auto"), send("10"));
        assertEquals(List.of("mdWB: incandescent"), send("10"));
        send("9");
        assertEquals(List.of("mdEffect: sepia"), send("11"));
        send("9");
        assertEquals(List.of("mdScene: night"), send("10"));
        // A scene other than auto switches CONTROL_MODE to scene mode.
        assertEquals(CaptureRequest.CONTROL_MODE_USE_SCENE_MODE, (int) request().get(CaptureRequest.CONTROL_MODE));
        // Switching away and back restores +2.0 EV and incandescent, the latter stored as 1.
        send("8");
        send("8");
        send("9");
        assertEquals(List.of("md(+/-) : +2.0 EV"), send("9"));
        assertEquals(List.of("mdWB: incandescent"), send("9"));
        assertEquals(1, preferences.getInt("whiteBalance2", 0));
    }

    @Test
    public void controlModesCycleThroughTheCameraControls() {
        start("GearCamera");
        // On the front camera, 9 cycles through five controls in this order.
        send("8");
        List<String> modes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            modes.addAll(send("9"));
        }
        assertEquals(List.of("md(+/-) : 0.0 EV", "mdWB: auto", "mdEffect: none", "mdScene: auto", "mdZoom: x1.0"),
                modes);
        // After the dump only flash and zoom remain, and while recording after 3, 9 answers
        // nothing.
        send("dump:" + (System.currentTimeMillis() - 7200000));
        send("8");
        assertEquals(List.of("mdFlash: auto"), send("9"));
        assertEquals(List.of("mdZoom: x1.0"), send("9"));
        send("3");
        assertEquals(List.of(), send("9"));
    }

    // Helpers

    private List<String> start(String appName) {
        // Grants permissions, sends init from an SM-R800 watch and returns what arrives when the
        // live view opens.
        Watch.grantPermissions();
        watch = new Watch(appName, "SM-R800");
        send("1");
        return openLiveView();
    }

    private List<String> openLiveView() {
        liveView = Camera2Phone.openLiveView(shadowOf(app).getNextStartedActivity(), watch);
        return watch.received();
    }

    private List<String> surfaceReady() {
        Camera2Phone.surfaceReady(liveView.get(), watch);
        return watch.received();
    }

    /**
     * Immediate replies first, then those that arrive while the phone settles; the returned list
     * must accept addAll.
     */
    private List<String> send(String command) {
        List<String> messages = watch.send(command);
        messages.addAll(settle());
        return messages;
    }

    private List<String> settle() {
        Camera2Phone.settle(watch);
        return watch.received();
    }

    /**
     * A private field of the processor serving the watch.
     */
    private <T> T field(String name) {
        return Camera2Phone.field(watch, name);
    }

    /**
     * A request built from the current builder, so checks see the targets and keys the processor
     * last set.
     */
    private CaptureRequest request() {
        return this.<CaptureRequest.Builder>field("requestBuilder").build();
    }

    private List<String> frame() {
        Camera2Phone.previewFrame(watch);
        return watch.received();
    }

    /**
     * The size of the single frame, failing unless there is exactly one message.
     */
    private static List<Integer> frameSize(List<String> messages) {
        Bitmap bitmap = picture(messages);
        return List.of(bitmap.getWidth(), bitmap.getHeight());
    }

    /** The one frame among the messages. */
    private static Bitmap picture(List<String> messages) {
        assertEquals(1, messages.size());
        return Watch.frame(messages.get(0));
    }

    /** Takes a picture: the camera locks focus, meters through precapture and writes the JPEG. */
    private List<String> photo() {
        // The reader's surface joins the request only after metering, not at focus lock, so the
        // JPEG capture follows precapture.
        send("2");
        ImageReader reader = field("imageReader");
        Camera2Phone.lockFocus(watch);
        assertFalse(request().containsTarget(reader.getSurface()));
        Camera2Phone.meter(watch);
        assertTrue(request().containsTarget(reader.getSurface()));
        Camera2Phone.writeJpeg(watch);
        return settle();
    }

    /**
     * chooseOptimalSize takes four ints; this passes min, min, max, max, then the aspect ratio.
     */
    private static Size optimalSize(Size[] choices, int min, int max, Size ratio) {
        return ReflectionHelpers.callStaticMethod(CameraProcessor.class, "chooseOptimalSize",
                ClassParameter.from(Size[].class, choices), ClassParameter.from(int.class, min),
                ClassParameter.from(int.class, min), ClassParameter.from(int.class, max),
                ClassParameter.from(int.class, max), ClassParameter.from(Size.class, ratio));
    }
}
