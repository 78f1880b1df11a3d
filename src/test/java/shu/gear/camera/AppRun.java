package shu.gear.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app here as Android would (README, "Run the app here"):
 * {@code mvn -q test -Dtest=AppRun -Dcommands=1,7,2,5 [-Dcamera=legacy]}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyPhone.JpegCamera.class)
public class AppRun {
    private final boolean legacy = "legacy".equals(System.getProperty("camera"));
    private Watch watch;

    @Test
    public void run() {
        if (legacy) {
            LegacyPhone.setUp();
        } else {
            Camera2Phone.setUp();
        }
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        System.out.println("Settings screen: " + settings.getTitle());
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference item = screen.getPreference(i);
            System.out.println("  " + item.getTitle() + (item.getSummary() == null ? "" : " | " + item.getSummary()));
        }
        Watch.grantPermissions();
        watch = new Watch("Camera Gear", "SM-R800");
        System.out.println("Watch SM-R800 connected, served by "
                + ReflectionHelpers.getField(watch.service, "mDataProcessor").getClass().getSimpleName());
        int files = 0;
        for (String command : System.getProperty("commands", "1,7,2,5").split(",")) {
            List<String> messages = new ArrayList<>(watch.send(command));
            answer(command);
            messages.addAll(watch.received());
            System.out.println("> " + command);
            for (String message : messages) {
                System.out.println("  " + (message.startsWith("data:i;base64,") ? "data:i;base64,<"
                        + Base64.decode(message.substring(14), Base64.DEFAULT).length + " bytes>" : message));
            }
            for (; files < watch.peer.files.size(); files++) {
                System.out.println("  file <" + watch.peer.files.get(files).length + " bytes>");
            }
        }
        watch.controller.destroy();
    }

    /** Android's and the camera device's part after a command. */
    private void answer(String command) {
        if (!legacy) {
            Camera2Phone.settle(watch);
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            String activity = intent.getComponent().getClassName();
            if (activity.equals(LiveViewActivity.class.getName())) {
                LegacyPhone.openLiveView(intent);
            } else if (activity.equals(LiveViewActivity2.class.getName())) {
                Camera2Phone.openLiveView(intent, watch);
            }
        }
        if (legacy) {
            LegacyPhone.previewFrame(watch);
        } else {
            if (command.equals("2")) {
                Camera2Phone.takePicture(watch);
            }
            Camera2Phone.previewFrame(watch);
        }
    }
}
