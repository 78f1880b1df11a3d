/*
 * Tests ProviderService through the Watch helper: which live view the service opens for the
 * cameras present, the order of its replies, when it stops or closes its connection, and how it
 * deletes files. Each Watch builds and connects a fresh service. The shared preferences and the
 * camera2 cameras added here persist within a test method, so checks that follow depend on what
 * earlier lines set up.
 */
package shu.gear.camera;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    /**
     * One application per test, so the "productId" preference written by one connection is still
     * visible to later assertions in the same method.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsInForegroundOpeningTheLiveViewOfItsCameraApi() {
        // No camera2 device is registered yet, so the first live view is expected.
        assertEquals(LiveViewActivity.class.getName(), liveView());
        addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The camera added earlier stays registered, so this adds a LEGACY camera next to the FULL
        // one; one LEGACY camera is enough to fall back to the first live view.
        assertEquals(LiveViewActivity2.class.getName(), liveView());
        addCamera2("1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertEquals(LiveViewActivity.class.getName(), liveView());
    }

    @Test
    public void servesTheWatchInOrderOfItsMessages() {
        Watch.grantPermissions();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera device = Camera.open(0);
        // Registers camera 0 and sets a picture size on its parameters before the service opens
        // it.
        device.getParameters().set("picture-size-values", "1280x960");
        device.release();
        Watch watch = new Watch("CameraWidget", "SM-R360");
        assertEquals("SM-R360",
                PreferenceManager.getDefaultSharedPreferences(app).getString("productId", null));
        // send reads the replies to "1", so the later received() call returns only the replies to
        // the two queued commands.
        watch.send("1");
        // The service registers a receiver for this action, which the second test checks.
        app.sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_PREPARED"));
        Watch.idle();
        ShadowLooper camera = shadowOf(Watch.cameraLooper());
        // Pausing the camera looper holds both commands in its queue, which shows they are handed
        // to the camera thread instead of being handled at once. Unpausing then runs them in the
        // order they were sent.
        camera.pause();
        watch.peer.send(104, "4".getBytes());
        watch.peer.send(104, "12".getBytes());
        assertFalse(camera.isIdle());
        camera.unPause();
        Watch.idle();
        assertEquals(Arrays.asList("pp", "ip" + app.getString(R.string.get_premium_message)),
                watch.received());
    }

    @Test
    public void stopsWhenTheConnectionEndsAndClosesItWhenDestroyed() {
        Watch destroyed = new Watch("CameraWidget", "SM-R800");
        ServiceConnection closed = destroyed.service.serviceConnection;
        Intent prepared = new Intent("INTENT_ACTION_LIVEVIEW_PREPARED");
        assertTrue(shadowOf(app).hasReceiverForIntent(prepared));
        destroyed.controller.destroy();
        // Once the service is destroyed, its connection rejects further writes with an
        // IOException.
        assertThrows(IOException.class, () -> closed.send(104, new byte[1]));
        assertFalse(shadowOf(app).hasReceiverForIntent(prepared));
        assertFalse(shadowOf(destroyed.service).isStoppedBySelf());
        // A peer that connects to a destroyed service leaves the stored product id unchanged.
        new SAPeerAgent("CameraWidget", "2.0", "SM-R500").connect(destroyed.service);
        assertEquals("SM-R800",
                PreferenceManager.getDefaultSharedPreferences(app).getString("productId", null));

        Watch lost = new Watch("CameraWidget", "SM-R800");
        lost.peer.disconnect();
        assertTrue(shadowOf(lost.service).isStoppedBySelf());
        // For each of these result codes, a connection response makes a new service stop itself.
        for (int refusal : new int[]{1028, 1030, 1031}) {
            ProviderService service = Robolectric.buildService(ProviderService.class).create().get();
            service.onServiceConnectionResponse(null, null, refusal);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }

        Watch lowMemory = new Watch("CameraWidget", "SM-R800");
        ServiceConnection connection = lowMemory.service.serviceConnection;
        lowMemory.service.onLowMemory();
        assertThrows(IOException.class, () -> connection.send(104, new byte[1]));
    }

    @Test
    public void sentFilesAndTheCacheAreDeleted() throws IOException {
        Watch watch = new Watch("CameraWidget", "SM-R800");
        File sent = new File(app.getExternalCacheDir(), "photo.jpg");
        Files.write(sent.toPath(), new byte[]{1, 2});
        // A file handed to the transfer reaches the peer and is then deleted.
        watch.service.mSAFileTransfer.send(watch.peer, sent.getPath());
        assertArrayEquals(new byte[]{1, 2}, watch.peer.files.get(0));
        assertFalse(sent.exists());

        File left = new File(app.getExternalCacheDir(), "thumbs/photo.jpg");
        left.getParentFile().mkdirs();
        Files.write(left.toPath(), new byte[]{1});
        // Destroying the service removes leftovers in the external cache, including the
        // subdirectory itself.
        watch.controller.destroy();
        assertFalse(left.getParentFile().exists());
    }

    private void addCamera2(String id, int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** The live view the service's notification opens, checked against the one its processor starts. */
    private String liveView() {
        Watch watch = new Watch("CameraWidget", "SM-R800");
        // The class of the activity behind the foreground notification's content intent.
        String opened = shadowOf(shadowOf(watch.service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName();
        watch.send("1");
        // Command "1" must start the same activity that the notification would open.
        assertEquals(opened, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return opened;
    }
}
