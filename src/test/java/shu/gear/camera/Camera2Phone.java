package shu.gear.camera;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Gives the phone the cameras of a camera2 device (hardware level FULL, so useAlternateView is
 * true): "0" back, "1" front and "2" a wider back camera, with their video profiles.
 */
public class Camera2Phone {
    /** The HAL format StreamConfigurationMap keeps JPEG sizes under. */
    private static final int BLOB = 0x21;

    public static void setUp() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", camera(LENS_FACING_BACK, 4.25f, true));
        shadowOf(manager).addCamera("1", camera(LENS_FACING_FRONT, 3f, false));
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

    private static CameraCharacteristics camera(int facing, float focalLength, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(4000, 3000), new Size(4000, 2250), new Size(3000, 3000),
                new Size(1920, 1080), new Size(1440, 1080), new Size(640, 480)}) {
            map.addOutputSize(BLOB, size);
        }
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
        shadow.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        return characteristics;
    }
}
