/*
 * Checks two CamcorderUtils helpers under Robolectric: getQualityName, which turns
 * CamcorderProfile quality constants into labels, and useAlternateView, which decides from the
 * cameras reported by a shadowed CameraManager. The second test registers cameras whose
 * characteristics come from the camera helper.
 */
package lib.gear.common;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.media.CamcorderProfile.*;
import static lib.gear.common.CamcorderUtils.getQualityName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CamcorderUtilsTest {

    @Test
    public void scannedQualitiesHaveDistinctNamesOthersAreNon() {
        Set<String> names = new HashSet<>();
        // The scan covers 4 to 8, 1004 to 1008 and 2004 to 2008, which is 15 values, so 15
        // distinct names means no two qualities share a label.
        for (int offset = 0; offset <= 2000; offset += 1000) {
            for (int quality = 4 + offset; quality <= 8 + offset; quality++) {
                names.add(getQualityName(quality));
            }
        }
        assertEquals(15, names.size());
        assertFalse(names.contains("NON"));
        // Name lists are stored joined by commas (MediaFileStoreTest reads videoTypeList0 back as
        // "2160p,1080p Time Lapse,VGA High Speed"), so a comma inside a name would split it.
        assertFalse(String.join("", names).matches(".*[,;].*"));
        assertEquals("QVGA", getQualityName(QUALITY_QVGA));
        assertEquals("2160p", getQualityName(QUALITY_2160P));
        assertEquals("720p Time Lapse", getQualityName(QUALITY_TIME_LAPSE_720P));
        assertEquals("1080p High Speed", getQualityName(QUALITY_HIGH_SPEED_1080P));
        assertEquals("CIF High Speed", getQualityName(QUALITY_HIGH_SPEED_CIF));
        assertEquals("4K DCI High Speed", getQualityName(QUALITY_HIGH_SPEED_4KDCI));
        // The values just below each scanned band (3, 1003, 2003), just above it (1009, 2009) and
        // past the last band (3004) all give "NON". So do QUALITY_HIGH and QUALITY_VGA, although
        // both are real profile constants.
        for (int quality : new int[]{-1, QUALITY_HIGH, 3, QUALITY_VGA, 1003, 1009, 2003, 2009, 3004}) {
            assertEquals("NON", getQualityName(quality));
        }
    }

    @Test
    public void camera2OnlyWhenThereAreCamerasAndNoneIsLegacy() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowCameraManager cameras = shadowOf(context.getSystemService(CameraManager.class));
        // With no camera registered the answer is false, so an empty camera list does not select
        // camera2.
        assertFalse(CamcorderUtils.useAlternateView(context));
        cameras.addCamera("0", camera(INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        cameras.addCamera("1", camera(INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED));
        assertTrue(CamcorderUtils.useAlternateView(context));
        cameras.addCamera("2", camera(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
        // A single LEGACY camera among the FULL and LIMITED ones turns the answer back to false.
        assertFalse(CamcorderUtils.useAlternateView(context));
    }

    /**
     * Builds blank characteristics with only INFO_SUPPORTED_HARDWARE_LEVEL set, so each camera
     * differs from the others in its level alone.
     */
    private static CameraCharacteristics camera(int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(INFO_SUPPORTED_HARDWARE_LEVEL, level);
        return characteristics;
    }
}
