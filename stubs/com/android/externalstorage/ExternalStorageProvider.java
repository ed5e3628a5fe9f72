// Stand-in for Android's system documents provider (authority "com.android.externalstorage.documents"),
// which Robolectric lacks: serves this machine's files and folders; a document id is the absolute path.
// It answers DocumentsContract's uris as a plain ContentProvider, because Robolectric's ContentResolver
// calls the query form that android.provider.DocumentsProvider makes final and refuses.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.util.Arrays;

public class ExternalStorageProvider extends ContentProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document, or the children of a folder (a .../children uri); null when it does not exist. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = document(uri);
        if (!file.exists()) return null;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (!"children".equals(uri.getLastPathSegment())) {
            addRow(cursor, file);
            return cursor;
        }
        File[] children = file.listFiles();
        if (children == null) return null;
        Arrays.sort(children);
        for (File child : children) addRow(cursor, child);
        return cursor;
    }

    /** Modes r, w, wt, rw; the writing ones create the file, as a document named by the save picker needs. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(document(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        File file = document(uri);
        return file.exists() ? mimeType(file) : null;
    }

    /** DocumentsContract.deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:deleteDocument".equals(method)) throw new UnsupportedOperationException("Unsupported call: " + method);
        File file = document(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class));
        if (!file.delete()) throw new IllegalStateException("cannot delete " + file);
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    /** The file a document uri names; a uri under a tree grant must name the tree or something inside it. */
    private static File document(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)
            && !Paths.get(id).normalize().startsWith(Paths.get(DocumentsContract.getTreeDocumentId(uri)))) {
            throw new SecurityException(uri + " is not inside its tree");
        }
        return new File(id);
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, File file) {
        int flags = file.canWrite() ? Document.FLAG_SUPPORTS_DELETE | (file.isDirectory() ? 0 : Document.FLAG_SUPPORTS_WRITE) : 0;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
            .add(Document.COLUMN_DISPLAY_NAME, file.getName().isEmpty() ? file.getAbsolutePath() : file.getName())
            .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length())
            .add(Document.COLUMN_MIME_TYPE, mimeType(file))
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_FLAGS, flags);
    }
}
