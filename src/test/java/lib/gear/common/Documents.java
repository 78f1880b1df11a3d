/*
 * A content provider for tests that answers the document calls MediaFileStore makes and works on
 * plain files. pick registers it and saves a tree URI. call answers create and delete requests,
 * and openFile opens the file behind a document. Every file comes from MediaFileStore.getFile, so
 * document URIs map back onto the folder that getFolder returns for the picked tree.
 */
package lib.gear.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

import lib.gear.common.CamcorderUtils.CaptureType;

/** Stands in for the external storage documents provider: makes, opens and deletes a tree's documents. */
public class Documents extends ContentProvider {
    /** Serves the provider and picks its tree "primary:path" for photos and videos; the folder is made. */
    public static File pick(Context context, String path) {
        // Attaches an instance of this class under the external storage authority, so that
        // ContentResolver and DocumentsContract calls on such URIs reach call and openFile.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        MediaFileStore store = new MediaFileStore(context);
        // Uri.encode turns ':' into %3A and '/' into %2F, the form the tree URIs in
        // MediaFileStoreTest use. For example, "DCIM/Cam" gives ".../tree/primary%3ADCIM%2FCam".
        store.savePath("content://com.android.externalstorage.documents/tree/" + Uri.encode("primary:" + path), CaptureType.image);
        File folder = store.getFolder(CaptureType.image);
        folder.mkdirs();
        return folder;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        // Any other method is answered as a create request. The new document id is the parent id
        // plus "/" plus the display name: parent "primary:DCIM/Cam" and name "a.mp4" give
        // "primary:DCIM/Cam/a.mp4". No file is made here.
        if (method.equals(DocumentsContract.METHOD_DELETE_DOCUMENT)) {
            new MediaFileStore(getContext()).getFile(uri, false).delete();
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "w" or "rw" into descriptor flags. "w" includes
        // create, so the file of a newly created document comes into being here.
        return ParcelFileDescriptor.open(new MediaFileStore(getContext()).getFile(uri, false),
                ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Queries, inserts, updates and deletes by URI answer null, 0 or true; only call and openFile
     * carry behaviour.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
