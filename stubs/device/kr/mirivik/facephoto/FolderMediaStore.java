/*
 * Stand-in for the phone's media database (the "media" authority), which Robolectric lacks. It is a
 * device replacement for runs only: the pom compiles stubs/device with the tests, not into the app,
 * and the tests and the README's start command register it with Robolectric. It serves one folder
 * as the external volume. create walks the folder and writes one row per image or video file into
 * an in-memory SQLite table, with the MediaStore columns computed from the file: size, dates (the
 * EXIF original date as DATE_TAKEN when there is one), dimensions, MIME type by extension, and the
 * parent folder as bucket. query, update and delete run the caller's selection and order on that
 * table, narrowed by the URI (a collection's media type, an item's id); the thumbnail tables are
 * empty. insert creates the file under RELATIVE_PATH and its row, pending when asked, and update
 * reads the file's facts again, so a row published after writing shows the written file. openFile
 * opens the row's file.
 */
package kr.mirivik.facephoto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class FolderMediaStore extends ContentProvider {
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"),
            Map.entry("webp", "image/webp"), Map.entry("gif", "image/gif"), Map.entry("bmp", "image/bmp"),
            Map.entry("heic", "image/heic"), Map.entry("heif", "image/heif"), Map.entry("mp4", "video/mp4"),
            Map.entry("m4v", "video/mp4"), Map.entry("3gp", "video/3gpp"), Map.entry("webm", "video/webm"),
            Map.entry("mkv", "video/x-matroska"), Map.entry("mov", "video/quicktime"), Map.entry("avi", "video/avi"));
    private final File root;
    private SQLiteDatabase db;
    /** MediaStore's generation counter: every insert and update takes the next value. */
    private long generation;

    FolderMediaStore(File root) { this.root = root; }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The column names are MediaStore's.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, relative_path TEXT, volume_name TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " media_type INTEGER, mime_type TEXT, _size INTEGER, datetaken INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER,"
                + " is_pending INTEGER DEFAULT 0, generation_modified INTEGER)");
        scan(root);
        return true;
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) scan(file);
            else if (mime(file.getName()) != null) {
                ContentValues row = place(file, mime(file.getName()));
                row.put("date_added", file.lastModified() / 1000);
                facts(file, row);
                db.insert("files", null, row);
            }
        }
    }

    /** The columns that follow from a file's name and place. */
    private ContentValues place(File file, String mime) {
        ContentValues row = new ContentValues();
        File parent = file.getParentFile();
        String relative = root.toURI().relativize(parent.toURI()).getPath();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        row.put("relative_path", relative);
        row.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
        row.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", parent.getName());
        row.put("mime_type", mime);
        row.put("media_type", mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        return row;
    }

    /** The columns read from the file's contents: size, modified time, dimensions and EXIF. */
    private void facts(File file, ContentValues row) {
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        row.put("generation_modified", ++generation);
        Long taken = null;
        if (row.getAsString("mime_type").startsWith("image/") && file.length() > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            row.put("width", Math.max(0, bounds.outWidth));
            row.put("height", Math.max(0, bounds.outHeight));
            try {
                ExifInterface exif = new ExifInterface(file);
                taken = exif.getDateTimeOriginal();
                row.put("orientation", exif.getRotationDegrees());
            } catch (IOException | RuntimeException ignored) {
            }
        }
        row.put("datetaken", taken != null ? taken : file.lastModified());
    }

    private static String mime(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * The URI's own condition with the caller's selection: content://media/<volume>/file,
     * /images/media or /video/media, optionally followed by an id. Every volume is this folder.
     */
    private String where(Uri uri, String selection, List<String> args, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        List<String> terms = new ArrayList<>();
        if (path.size() > 1 && path.get(1).equals("images")) terms.add("media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        if (path.size() > 1 && path.get(1).equals("video")) terms.add("media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        if (item(uri)) { terms.add("_id=?"); args.add(uri.getLastPathSegment()); }
        if (selection != null && !selection.isEmpty()) {
            terms.add("(" + selection + ")");
            if (selectionArgs != null) args.addAll(List.of(selectionArgs));
        }
        return terms.isEmpty() ? null : String.join(" AND ", terms);
    }

    private static boolean item(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No thumbnail rows are kept, as on a phone that has made none yet: Glide then decodes the file.
        if (uri.getPathSegments().contains("thumbnails")) return new MatrixCursor(projection);
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, args, selectionArgs);
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override public String getType(Uri uri) {
        if (!item(uri)) return null;
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** Creates the file under RELATIVE_PATH (MediaStore's default folder when absent) and its row. */
    @Override public Uri insert(Uri uri, ContentValues values) {
        boolean video = uri.getPathSegments().contains("video");
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String mime = values.containsKey(MediaStore.MediaColumns.MIME_TYPE)
                ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : mime(name);
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File folder = new File(root, relative != null ? relative : video ? "Movies" : "Pictures");
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        // Like MediaStore, a taken name gets a number: a.jpg, a (1).jpg, a (2).jpg.
        File file = new File(folder, name);
        String stem = name.replaceFirst("\\.[^.]*$", ""), extension = name.substring(stem.length());
        for (int n = 1; file.exists(); n++) file = new File(folder, stem + " (" + n + ")" + extension);
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        ContentValues row = place(file, mime);
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("is_pending", values.containsKey(MediaStore.MediaColumns.IS_PENDING)
                ? values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) : 0);
        facts(file, row);
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, args, selectionArgs);
        List<ContentValues> changed = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        try (Cursor rows = db.query("files", new String[]{"_id", "_data", "mime_type"}, where,
                args.toArray(new String[0]), null, null, null)) {
            while (rows.moveToNext()) {
                ContentValues row = new ContentValues();
                row.put("mime_type", rows.getString(2));
                row.putAll(values);
                facts(new File(rows.getString(1)), row);
                changed.add(row);
                ids.add(rows.getString(0));
            }
        }
        for (int i = 0; i < ids.size(); i++) db.update("files", changed.get(i), "_id=?", new String[]{ids.get(i)});
        return ids.size();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, args, selectionArgs);
        try (Cursor rows = db.query("files", new String[]{"_data"}, where, args.toArray(new String[0]), null, null, null)) {
            while (rows.moveToNext()) new File(rows.getString(0)).delete();
        }
        return db.delete("files", where, args.toArray(new String[0]));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!item(uri) || !row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
