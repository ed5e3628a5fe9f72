// Stand-in for Android's media store provider (authority "media"), which Robolectric lacks: rows of the
// "external" volume (images, video, audio, files) in an in-memory SQLite table over a folder of files
// (System property media.dir, else <app data>/media); files already there are indexed at start.
package com.android.providers.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the media rows in an in-memory SQLite table over a real folder, so unlike Android's media
 * store, which keeps its database, no row outlives the provider. Each query, update, delete and
 * file open finds its rows through where(), which reads the uri.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File folder;
    private int requests;

    @Override
    public boolean onCreate() {
        String dir = System.getProperty("media.dir");
        folder = dir != null ? new File(dir) : new File(getContext().getFilesDir().getParentFile(), "media");
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " mime_type TEXT, media_type INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
            + " date_added INTEGER, date_modified INTEGER, _size INTEGER, owned INTEGER DEFAULT 0)");
        index(folder);
        return true;
    }

    private void index(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File file : children) {
            if (file.isDirectory()) {
                index(file);
                continue;
            }
            ContentValues row = new ContentValues();
            row.put(MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaColumns.MIME_TYPE, mimeType(file.getName()));
            row.put(MediaColumns.RELATIVE_PATH, folder.toURI().relativize(dir.toURI()).getPath());
            row.put(MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            db.insert("files", null, withFile(row, file));
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String name = row.getAsString(MediaColumns.DISPLAY_NAME);
        // Any relative path is accepted, even an empty one (the media folder itself), unlike
        // Android, which refuses an image outside DCIM or Pictures.
        String relative = row.containsKey(MediaColumns.RELATIVE_PATH) ? row.getAsString(MediaColumns.RELATIVE_PATH) : "";
        if (!relative.isEmpty() && !relative.endsWith("/")) relative += "/";
        row.put(MediaColumns.RELATIVE_PATH, relative);
        row.put("owned", 1);
        if (!row.containsKey(MediaColumns.MIME_TYPE)) row.put(MediaColumns.MIME_TYPE, mimeType(name));
        if (!row.containsKey(MediaColumns.DATE_ADDED)) row.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        File file = new File(new File(folder, relative), name);
        try {
            file.getParentFile().mkdirs();
            // An existing file of the same name is reused rather than given a unique name as
            // Android does, so two rows can point at one file.
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("cannot create " + file, e);
        }
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, withFile(row, file))));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every row that matches the uri comes back whatever the app may read, whereas Android
        // shows an app without media read permission only its own items.
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /** Sets the values, then takes size and time from each matching file again (it may have been written since). */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try (Cursor cursor = db.query("files", new String[] {"_id", "_data"}, where(uri, selection), selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = withFile(new ContentValues(values), new File(cursor.getString(1)));
                db.update("files", row, "_id=" + cursor.getLong(0), null);
            }
            return cursor.getCount();
        }
    }

    /** The app may delete only what it inserted; other rows need the user's consent (createDeleteRequest). */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        try (Cursor cursor = db.query("files", new String[] {"_id"}, "(" + where + ") AND owned = 0", selectionArgs, null, null, null)) {
            if (cursor.getCount() > 0) throw new SecurityException(uri + " is not owned by the app");
        }
        return remove(where, selectionArgs);
    }

    private int remove(String where, String[] selectionArgs) {
        try (Cursor cursor = db.query("files", new String[] {"_data"}, where, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) new File(cursor.getString(0)).delete();
        }
        return db.delete("files", where, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, "_data");
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    /** MediaStore.createDeleteRequest: a request the user (the host) approves, after which the system deletes the uris. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("delete_approved".equals(method)) {
            // The system's side of an approved request: it deletes what the user agreed to.
            int count = 0;
            for (Uri uri : extras.getParcelableArrayList("uris", Uri.class)) count += remove(where(uri, null), null);
            Bundle result = new Bundle();
            result.putInt("count", count);
            return result;
        }
        if (!"create_delete_request".equals(method)) throw new UnsupportedOperationException("Unsupported call: " + method);
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Intent intent = new Intent("com.android.providers.media.action.DELETE_REQUEST").putParcelableArrayListExtra("uris", uris);
        Bundle result = new Bundle();
        // Its own request code keeps each request's uris apart (equal intents would share one PendingIntent).
        result.putParcelable("result", PendingIntent.getActivity(getContext(), ++requests, intent, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** One column of the row a per-id uri names, or null. */
    private String column(Uri uri, String name) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != ("file".equals(segments.get(1)) ? 3 : 4)) return null;
        try (Cursor cursor = db.query("files", new String[] {name}, where(uri, null), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Uris are /<volume>/images|video|audio/media[/id] or /<volume>/file[/id]. */
    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.get(1);
        StringBuilder where = new StringBuilder("1");
        int type = "images".equals(kind) ? FileColumns.MEDIA_TYPE_IMAGE : "video".equals(kind) ? FileColumns.MEDIA_TYPE_VIDEO
            : "audio".equals(kind) ? FileColumns.MEDIA_TYPE_AUDIO : FileColumns.MEDIA_TYPE_NONE;
        if (type != FileColumns.MEDIA_TYPE_NONE) where.append(" AND media_type=").append(type);
        int idAt = "file".equals(kind) ? 2 : 3;
        if (segments.size() > idAt) where.append(" AND _id=").append(Long.parseLong(segments.get(idAt)));
        if (selection != null && !selection.isEmpty()) where.append(" AND (").append(selection).append(')');
        return where.toString();
    }

    private static ContentValues withFile(ContentValues row, File file) {
        row.put(MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaColumns.SIZE, file.length());
        row.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        String type = row.getAsString(MediaColumns.MIME_TYPE);
        if (type != null) {
            row.put(FileColumns.MEDIA_TYPE, type.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
                : type.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO
                : type.startsWith("audio/") ? FileColumns.MEDIA_TYPE_AUDIO : FileColumns.MEDIA_TYPE_NONE);
        }
        return row;
    }

    private static String mimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }
}
