/*
 * Checks how MediaFileStore maps saved document tree URIs to folders, where it creates media files
 * with and without a picked folder, and how PreferenceStore and MediaFileStore keep settings in
 * the default shared preferences. All tests share one store on the Robolectric application, and
 * the Documents provider serves the picked-folder case.
 */
package lib.gear.common;

import static android.os.Environment.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import lib.gear.common.CamcorderUtils.CaptureType;

@RunWith(RobolectricTestRunner.class)
public class MediaFileStoreTest {
    /**
     * Tree URI prefixes of the external storage and downloads document providers; each test
     * appends an encoded document id.
     */
    private static final String STORAGE = "content://com.android.externalstorage.documents/tree/";
    private static final String DOWNLOADS = "content://com.android.providers.downloads.documents/tree/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaFileStore store = new MediaFileStore(context);

    @Test
    public void treeUriNamesItsFolder() {
        // No folder is known before any path has been saved.
        assertNull(store.getFolder(CaptureType.image));
        File root = getExternalStorageDirectory();
        // The "primary" volume maps to the external storage root with the part after ':' appended;
        // an empty part gives the root itself.
        assertEquals(new File(root, "DCIM/Cam"), folder(STORAGE + "primary%3ADCIM%2FCam"));
        assertEquals(root, folder(STORAGE + "primary%3A"));
        assertEquals(new File(getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS), "Sub"), folder(STORAGE + "home%3ASub"));
        // Any other volume id maps to /storage/<id>, and "home" maps into the public Documents
        // directory.
        assertEquals(new File("/storage/ABCD-1234/DCIM"), folder(STORAGE + "ABCD-1234%3ADCIM"));
        assertEquals(getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS), folder(DOWNLOADS + "downloads"));
        // A "raw:" id carries an absolute path that is used as it stands. An "msf:" id carries no
        // path, so no folder results.
        assertEquals(new File("/storage/emulated/0/Download/Sub"), folder(DOWNLOADS + "raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2FSub"));
        assertNull(folder(DOWNLOADS + "msf%3A12"));
    }

    private File folder(String path) {
        // The path is saved under video but read under image: both types share one setting (see
        // "storageLocation" below).
        store.savePath(path, CaptureType.video);
        return store.getFolder(CaptureType.image);
    }

    @Test
    public void pickedFolderGetsTheDocumentElseTheDefaultFolderTheFile() {
        int mp4 = MediaRecorder.OutputFormat.MPEG_4;
        // With no folder picked, createMediaUri gives Uri.EMPTY, and createMediaFile falls back to
        // the public DCIM/Camera folder.
        assertEquals(Uri.EMPTY, store.createMediaUri(CaptureType.video, mp4));
        File camera = new File(getExternalStoragePublicDirectory(DIRECTORY_DCIM), "Camera");
        assertFile(camera, "VID_\\d{8}_\\d{6}_\\d{3}\\.mp4", store.createMediaFile(CaptureType.video, mp4));
        // The image format is passed as a CompressFormat ordinal; JPEG gives a .jpg name with the
        // IMG_ prefix.
        assertFile(camera, "IMG_.*\\.jpg", store.createMediaFile(CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal()));
        assertFile(new File(getExternalStoragePublicDirectory(DIRECTORY_MUSIC), "Recordings"), "AUD_.*\\.3gp",
                store.createMediaFile(CaptureType.audio, MediaRecorder.OutputFormat.THREE_GPP));
        // createMediaFile made the missing default folder on disk.
        assertTrue(camera.isDirectory());

        Documents.pick(context, "DCIM/Cam");
        // pick saved a tree only for image and video, so audio, which has its own setting, still
        // gets Uri.EMPTY.
        assertEquals(Uri.EMPTY, store.createMediaUri(CaptureType.audio, mp4));
        Uri uri = store.createMediaUri(CaptureType.video, mp4);
        // The new document maps back to a file inside the picked DCIM/Cam folder, named by the id
        // that Documents.call built.
        assertFile(new File(getExternalStorageDirectory(), "DCIM/Cam"), "VID_.*\\.mp4", store.getFile(uri, false));
    }

    /**
     * Checks the parent folder and that the whole file name matches the pattern; on failure the
     * actual name is shown.
     */
    private static void assertFile(File folder, String name, File file) {
        assertEquals(folder, file.getParentFile());
        assertTrue(file.getName(), file.getName().matches(name));
    }

    @Test
    public void storeKeepsListsAndLocationsInTheDefaultPreferences() {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        List<String> types = Arrays.asList("2160p", "1080p Time Lapse", "VGA High Speed");
        // putStringList stores the list joined by commas (checked below), and an empty list gives
        // "".
        preferences.putStringList("videoTypeList0", types);
        preferences.putStringList("photoSizeList0", Arrays.asList());
        store.savePath(STORAGE + "primary%3A", CaptureType.audio);
        store.savePath(DOWNLOADS + "downloads", CaptureType.video);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        defaults.edit().putBoolean("liveViewAutoStart", true).commit();

        // A second getInstance reads the values back, so they must come from storage and not only
        // from the writing call.
        PreferenceStore read = PreferenceStore.getInstance(context);
        assertEquals("2160p,1080p Time Lapse,VGA High Speed", read.getString("videoTypeList0"));
        assertEquals(types, Arrays.asList(read.getString("videoTypeList0").split(",")));
        assertEquals("", read.getString("photoSizeList0"));
        // Audio's location is kept under "storageLocationAudio", while video's (and therefore
        // image's) is kept under "storageLocation".
        assertEquals(STORAGE + "primary%3A", defaults.getString("storageLocationAudio", ""));
        assertEquals(DOWNLOADS + "downloads", defaults.getString("storageLocation", ""));
        // A boolean written straight into the default SharedPreferences is read through
        // PreferenceStore, so both use the same preferences file.
        assertTrue(read.getBoolean("liveViewAutoStart"));
    }
}
