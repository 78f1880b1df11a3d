package lib.gear.common;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Names for the phone, the watch, the camcorder qualities and the camera errors, and the choice
 * of camera API.
 */
public class CamcorderUtils {

    public enum CaptureType {image, video, audio}

    /** Named by QUALITY_480P, 720P, 1080P, QVGA, 2160P (4..8) and their TIME_LAPSE_ forms (1004..1008). */
    private static final String[] QUALITY_NAMES = {"480p", "720p", "1080p", "QVGA", "2160p"};
    /** QUALITY_HIGH_SPEED_1080P, 2160P, CIF, VGA, 4KDCI (2004..2008). */
    private static final String[] HIGH_SPEED_NAMES = {"1080p", "2160p", "CIF", "VGA", "4K DCI"};

    /** Watch product ids and their names. */
    private static final String[][] PRODUCTS = {
            {"SM-R800", "Galaxy Watch"},
            {"SM-R810", "Galaxy Watch"},
            {"SM-R500", "Galaxy Watch Active"},
            {"SM-R360", "Gear Fit2"},
            {"SM-R365", "Gear Fit2 Pro"},
            {"SM-R370", "Galaxy Fit"},
            {"SM-R760", "Gear S3 Frontier"},
            {"SM-R770", "Gear S3 Classic"},
            {"SM-R600", "Gear Sport"},
            {"SM-R732", "Gear S2 Classic"},
            {"SM-R750", "Gear S"},
    };

    /**
     * True when the phone's cameras are driven through camera2 (CameraProcessor, LiveViewActivity2):
     * there is a camera and none of them is LEGACY. Otherwise android.hardware.Camera is used
     * (CameraController, LiveViewActivity).
     */
    public static boolean useAlternateView(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return ids.length > 0;
        } catch (CameraAccessException e) {
            Logger.report("useAlternateView", e);
            return false;
        }
    }

    /**
     * The name of a CamcorderProfile quality the camera classes offer, or "NON" for any other.
     */
    public static String getQualityName(int quality) {
        int index = quality % 1000 - 4;
        if (quality < 0 || quality >= 3000 || index < 0 || index >= QUALITY_NAMES.length) {
            return "NON";
        }
        switch (quality / 1000) {
            case 0:
                return QUALITY_NAMES[index];
            case 1:
                return QUALITY_NAMES[index] + " Time Lapse";
            default:
                return HIGH_SPEED_NAMES[index] + " High Speed";
        }
    }

    /**
     * A readable name for android.hardware.Camera's error codes, or the number for any other.
     */
    public static String getCameraErrorName(int error) {
        switch (error) {
            case Camera.CAMERA_ERROR_UNKNOWN:
                return "CAMERA_ERROR_UNKNOWN";
            case Camera.CAMERA_ERROR_EVICTED:
                return "CAMERA_ERROR_EVICTED";
            case Camera.CAMERA_ERROR_DISABLED:
                return "CAMERA_ERROR_DISABLED";
            case Camera.CAMERA_ERROR_SERVER_DIED:
                return "CAMERA_ERROR_SERVER_DIED";
            default:
                return String.valueOf(error);
        }
    }

    /** E.g. "14 (API 34)". */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** The phone's name; see {@link #getDeviceName(boolean)}. */
    public static String getPhoneName(boolean full) {
        return getDeviceName(full);
    }

    /**
     * The phone's name, e.g. "Galaxy S20" for a known model, else its model number; in full form
     * with the manufacturer and the model number, e.g. "samsung Galaxy S20 (SM-G980F)".
     */
    public static String getDeviceName(boolean full) {
        String model = Build.MODEL;
        String name = model.startsWith("SM-G980") || model.startsWith("SM-G981") ? "Galaxy S20" : model;
        if (!full) {
            return name;
        }
        return Build.MANUFACTURER + " " + name + (name.equals(model) ? "" : " (" + model + ")");
    }

    /**
     * The watch's name for its product id, e.g. "Gear Fit2", in full form "Samsung Gear Fit2
     * (SM-R360)"; the id itself when unknown.
     */
    public static String getProductName(String productId, boolean full) {
        for (String[] product : PRODUCTS) {
            if (productId.startsWith(product[0])) {
                return full ? "Samsung " + product[1] + " (" + productId + ")" : product[1];
            }
        }
        return productId;
    }

    /** The name of the watch that connected last ("" before any). */
    public static String getWatchName(Context context, boolean full) {
        return getProductName(PreferenceStore.getInstance(context).getString("productId"), full);
    }
}
