// Stands in for the platform media store's images table (content://media/external/images/media)
// in tests and the start command. It is registered over Robolectric's own fake "media" provider
// with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows live in an in-memory SQLite table, so they last only as long as this provider object,
 * unlike the platform store, which keeps them on disk; each row's other columns are filled from
 * the file's name, folder and EXIF data when it is inserted.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "images";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_data TEXT, "
                + "title TEXT, "
                + "bucket_id TEXT, "
                + "bucket_display_name TEXT, "
                + "mime_type TEXT, "
                + "orientation INTEGER, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "datetaken INTEGER)");
        return true;
    }

    /** Inserts the file named by values' "_data"; every other column comes from the file. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values == null ? null : values.getAsString("_data");
        if (path == null) {
            throw new IllegalArgumentException("_data is required");
        }
        ContentValues row = describe(new File(path));
        row.putAll(values);
        long id = db.insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        // The uri argument is ignored: every insert goes into the one images table and gets an
        // external-images item URI, whichever collection was named.
        Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        notifyChange(item);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the trailing id of the uri is read, so every media URI reaches the same images
        // table.
        long id = itemId(uri);
        Cursor cursor = db.query(TABLE, projection, where(id, selection), whereArgs(id, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = itemId(uri);
        int count = db.update(TABLE, values, where(id, selection), whereArgs(id, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = itemId(uri);
        int count = db.delete(TABLE, where(id, selection), whereArgs(id, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        long id = itemId(uri);
        if (id < 0) {
            return "vnd.android.cursor.dir/image";
        }
        return column(id, "mime_type");
    }

    /** Opens the row's file read-only, whatever the mode asked. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = itemId(uri);
        String path = id < 0 ? null : column(id, "_data");
        if (path == null) {
            throw new FileNotFoundException("no image row for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Returns the id of an item URI such as .../images/media/7, or -1 for the collection. */
    private static long itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return -1;
        }
        return Long.parseLong(last);
    }

    private static String where(long id, String selection) {
        if (id < 0) {
            return selection;
        }
        if (selection == null || selection.isEmpty()) {
            return "_id=?";
        }
        return "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(long id, String[] selectionArgs) {
        if (id < 0) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(id);
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    private String column(long id, String name) {
        try (Cursor c = db.query(TABLE, new String[] {name}, "_id=?",
                new String[] {String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** The columns the media store would fill in for this file. */
    private static ContentValues describe(File file) {
        ContentValues row = new ContentValues();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        File parent = file.getAbsoluteFile().getParentFile();
        String parentPath = parent == null ? "/" : parent.getPath();

        row.put("title", dot < 0 ? name : name.substring(0, dot));
        row.put("bucket_display_name", parent == null ? "" : parent.getName());
        row.put("bucket_id", String.valueOf(parentPath.toLowerCase(Locale.ROOT).hashCode()));
        row.put("mime_type", mimeType(ext));

        int orientation = 0;
        double[] latLong = null;
        Long taken = null;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            orientation = exif.getRotationDegrees();
            latLong = exif.getLatLong();
            taken = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
            if (taken == null) {
                taken = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME));
            }
        } catch (IOException | RuntimeException e) {
            // Not a file ExifInterface reads: no EXIF columns.
        }
        row.put("orientation", orientation);
        if (latLong != null) {
            row.put("latitude", latLong[0]);
            row.put("longitude", latLong[1]);
        } else {
            row.putNull("latitude");
            row.putNull("longitude");
        }
        row.put("datetaken", taken != null ? taken : file.lastModified());
        return row;
    }

    private static String mimeType(String ext) {
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals("png")) {
            return "image/png";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    /** EXIF dates have no zone; they are read as UTC. Returns null when absent or malformed. */
    private static Long parseExifDate(String value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.trim()).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
