package shu.gear.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the watch: starts ProviderService as Android does, connects the stand-in watch to it,
 * sends the watch's commands and reads what the phone sends back.
 */
public class Watch {
    public final ServiceController<ProviderService> controller;
    public final ProviderService service;
    public final SAPeerAgent peer;
    private int read;

    public Watch(String appName, String productId) {
        // Preview frames are turned into bitmaps on the calling thread, so a run waits for none.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(ProviderService.class).create();
        service = controller.get();
        peer = new SAPeerAgent(appName, "2.0", productId);
        peer.connect(service);
        idle();
    }

    /** What a user grants the app on the settings screen. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Sends one command as the watch does, as text, and lets the phone answer it. */
    public List<String> send(String command) {
        peer.send(104, command.getBytes(StandardCharsets.UTF_8));
        idle();
        return received();
    }

    /** The text messages the phone sent since the last call. */
    public List<String> received() {
        List<String> messages = new ArrayList<>();
        while (read < peer.messages.size()) {
            messages.add(new String(peer.messages.get(read++), StandardCharsets.UTF_8));
        }
        return messages;
    }

    /** The picture of a frame the phone sent: a data url of a JPEG. */
    public static Bitmap frame(String message) {
        assertTrue(message, message.startsWith("data:i;base64,"));
        byte[] jpeg = Base64.decode(message.substring(14), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * The camera thread of the service started last, where ProviderService runs the data
     * processor (the threads of earlier services that were not destroyed, also of earlier tests,
     * live on).
     */
    public static Looper cameraLooper() {
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CameraThread")
                    && (newest == null || looper.getThread().getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        if (newest == null) {
            throw new IllegalStateException("no camera thread");
        }
        return newest;
    }

    /** Runs what the main and camera threads have queued, until both are idle. */
    public static void idle() {
        idleFor(Duration.ZERO);
    }

    /** Lets the given time pass on the main and camera threads, running what falls due. */
    public static void idleFor(Duration duration) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowLooper camera = shadowOf(cameraLooper());
        camera.idleFor(duration);
        main.idleFor(duration);
        for (int i = 0; i < 10 && !(main.isIdle() && camera.isIdle()); i++) {
            camera.idle();
            main.idle();
        }
    }
}
