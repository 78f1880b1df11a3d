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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Runs the app here as Android would (README, "Run the app here"):
 * {@code mvn -q test -Dtest=AppRun -Dcommands=1,7,2,5 [-Dcamera=legacy]}. Graphics are native, so
 * the frames the watch gets are drawn from what the camera delivered; the last one is written to
 * target/watch-frame.jpg. Robolectric's Java ImageReader stands in for its native one, which
 * takes no YUV frame from a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {LegacyPhone.JpegCamera.class, ShadowImageReader.class, ShadowImageReader.ShadowSurfaceImage.class})
public class AppRun {
    private static final String FRAME = "data:i;base64,";

    /**
     * The phone's microphone: a 440 Hz tone in AudioStreamer's format (8 kHz, mono, 16 bit), each
     * read taking the time that much sound takes to record, 16 bytes a millisecond.
     */
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        private long sample;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            for (int i = offset; i + 1 < offset + size; i += 2) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000));
                data[i] = (byte) value;
                data[i + 1] = (byte) (value >> 8);
            }
            return size;
        }
    };
    private final boolean legacy = "legacy".equals(System.getProperty("camera"));
    private Watch watch;

    @Test
    public void run() throws IOException, InterruptedException {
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
        ShadowAudioRecord.setSourceProvider(record -> MICROPHONE);
        watch = new Watch("Camera Gear", "SM-R800");
        System.out.println("Watch SM-R800 connected, served by "
                + ReflectionHelpers.getField(watch.service, "mDataProcessor").getClass().getSimpleName());
        int files = 0;
        int messages = watch.peer.messages.size();
        byte[] frame = null;
        for (String command : System.getProperty("commands", "1,7,2,5").split(",")) {
            watch.send(command);
            answer(command);
            System.out.println("> " + command);
            for (; messages < watch.peer.messages.size(); messages++) {
                String message = text(watch.peer.messages.get(messages));
                if (message == null) {
                    System.out.println("  sound <" + watch.peer.messages.get(messages).length + " bytes>");
                } else if (message.startsWith(FRAME)) {
                    frame = Base64.decode(message.substring(FRAME.length()), Base64.DEFAULT);
                    System.out.println("  " + FRAME + "<" + frame.length + " bytes>");
                } else {
                    System.out.println("  " + message);
                }
            }
            for (; files < watch.peer.files.size(); files++) {
                System.out.println("  file <" + watch.peer.files.get(files).length + " bytes>");
            }
        }
        watch.controller.destroy();
        if (frame != null) {
            try (FileOutputStream out = new FileOutputStream("target/watch-frame.jpg")) {
                out.write(frame);
            }
        }
    }

    /** The message as text, or null for sound (bytes that are no UTF-8 text). */
    private static String text(byte[] message) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(message)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** Android's, the camera device's and the microphone's part after a command. */
    private void answer(String command) throws InterruptedException {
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
        // While sound is on, the microphone records until a chunk of sound reaches the watch.
        if (LegacyPhone.field(watch, "audioStreamer") != null) {
            for (int i = 0, sent = watch.peer.messages.size(); i < 100 && watch.peer.messages.size() == sent; i++) {
                Thread.sleep(10);
                Watch.idle();
            }
        }
    }
}
