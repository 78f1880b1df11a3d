package lib.gear.common;

import android.content.Context;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lib.gear.common.CamcorderUtils.CaptureType;

/**
 * Where photos, videos and recordings go: into the folder (document tree) picked on the settings
 * screen, or, with none picked, into the public DCIM/Camera and Music/Recordings folders.
 */
public class MediaFileStore {
    private final Context context;
    private final PreferenceStore preferences;

    public MediaFileStore(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(context);
    }

    private static String getKey(CaptureType type) {
        return type == CaptureType.audio ? "storageLocationAudio" : "storageLocation";
    }

    /** Keeps the picked tree uri for the type (photo and video share one). */
    public void savePath(String path, CaptureType type) {
        preferences.putString(getKey(type), path);
    }

    /** The picked tree uri for the type, "" when none. */
    public String getLocationPath(CaptureType type) {
        return preferences.getString(getKey(type));
    }

    /** Whether a persisted read and write grant is held for the tree. */
    public boolean isPermissionGranted(Uri treeUri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /** The folder the picked tree names, or null when none is picked or it can't be resolved. */
    public File getFolder(CaptureType type) {
        String path = getLocationPath(type);
        return path.isEmpty() ? null : getFile(Uri.parse(path), true);
    }

    /**
     * A new document in the picked tree, or Uri.EMPTY when none is picked or it can't be made
     * there (the caller then uses {@link #createMediaFile}).
     */
    public Uri createMediaUri(CaptureType type, int format) {
        String path = getLocationPath(type);
        if (path.isEmpty()) {
            return Uri.EMPTY;
        }
        Uri treeUri = Uri.parse(path);
        String extension = getExtension(type, format);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            Uri uri = DocumentsContract.createDocument(context.getContentResolver(),
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)),
                    mimeType != null ? mimeType : "application/octet-stream", getFileName(type, extension));
            return uri != null ? uri : Uri.EMPTY;
        } catch (FileNotFoundException | RuntimeException e) {
            Logger.report("createMediaUri " + path, e);
            return Uri.EMPTY;
        }
    }

    /** A new file, named by the time, in the default folder for the type (the folder is made). */
    @SuppressWarnings("deprecation")
    public File createMediaFile(CaptureType type, int format) {
        File folder = type == CaptureType.audio
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Recordings")
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!folder.mkdirs() && !folder.isDirectory()) {
            Logger.error("MediaFileStore: cannot make " + folder);
        }
        return new File(folder, getFileName(type, getExtension(type, format)));
    }

    /**
     * The file behind a document uri (isTree false) or the folder behind a tree uri (isTree true),
     * for the external storage and downloads providers; null where it can't be resolved.
     */
    @SuppressWarnings("deprecation")
    public File getFile(Uri uri, boolean isTree) {
        String id = isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
            if (id.equals("downloads")) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            return id.startsWith("raw:") ? new File(id.substring(4)) : null;
        }
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority()) || !id.contains(":")) {
            return null;
        }
        // "<volume>:<path in the volume>", e.g. "primary:DCIM/Cam" or "ABCD-1234:DCIM"
        String volume = id.substring(0, id.indexOf(':'));
        String relative = id.substring(id.indexOf(':') + 1);
        File root = volume.equals("primary") ? Environment.getExternalStorageDirectory()
                : volume.equals("home") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                : new File("/storage", volume);
        return relative.isEmpty() ? root : new File(root, relative);
    }

    /** The extension for a Bitmap.CompressFormat ordinal (image) or a MediaRecorder.OutputFormat. */
    private static String getExtension(CaptureType type, int format) {
        if (type == CaptureType.image) {
            return format == Bitmap.CompressFormat.PNG.ordinal() ? "png"
                    : format == Bitmap.CompressFormat.JPEG.ordinal() ? "jpg" : "webp";
        }
        switch (format) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                return "3gp";
            case MediaRecorder.OutputFormat.AAC_ADTS:
                return "aac";
            case MediaRecorder.OutputFormat.AMR_NB:
                return "amr";
            case MediaRecorder.OutputFormat.WEBM:
                return "webm";
            case MediaRecorder.OutputFormat.OGG:
                return "ogg";
            default:
                return "mp4";
        }
    }

    private static String getFileName(CaptureType type, String extension) {
        String prefix = type == CaptureType.image ? "IMG_" : type == CaptureType.video ? "VID_" : "AUD_";
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
    }
}
