/*
 * Holds export choices, either read from the "export" shared preferences or given directly. It
 * chooses the MediaStore relative folder for an exported photo and writes a bitmap as a JPEG to a
 * target URI. writeJpeg encodes to a temporary cache file, copies selected EXIF tags from the
 * source photo onto it, then streams the file to the target. The gps flag decides both whether
 * location tags are copied and whether the original, unredacted file is requested.
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ExportSettings {
    final boolean original;
    final boolean gps;
    final boolean sourceAlbum;

    ExportSettings(boolean original, boolean gps, boolean sourceAlbum) {
        this.original = original;
        this.gps = gps;
        this.sourceAlbum = sourceAlbum;
    }

    ExportSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("export",
                Context.MODE_PRIVATE);
        // Missing keys default to false, so without saved choices the default folder is used and
        // no location is copied.
        original = preferences.getBoolean("original", false);
        gps = preferences.getBoolean("gps", false);
        sourceAlbum = preferences.getBoolean("sourceAlbum", false);
    }

    /**
     * Returns "Pictures/BeautyPoint" whenever sourceAlbum is off or no usable album name is found.
     */
    String folder(Context context, Uri source) {
        if (sourceAlbum) {
            String album = null;
            // Any runtime error from the provider query is swallowed, so the file-path fallback
            // and then the default folder still apply.
            try (Cursor cursor = context.getContentResolver().query(source,
                    new String[]{MediaStore.MediaColumns.BUCKET_DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    album = cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
            }
            // For file URIs the parent directory name is used; ".../DCIM/Trip/a.jpg" gives "Trip".
            if (album == null && "file".equals(source.getScheme())
                    && source.getPath() != null) {
                java.io.File parent = new java.io.File(source.getPath())
                        .getParentFile();
                if (parent != null) {
                    album = parent.getName();
                }
            }
            if (album != null && !album.trim().isEmpty()) {
                // Characters other than letters, digits, space, underscore, dot, parentheses and
                // hyphen become underscores. "My/Album" becomes "My_Album", which is cut to 70
                // characters before the suffix is added.
                String clean = album.replaceAll("[^\\p{L}\\p{N} _.()-]",
                        "_").trim();
                if (!clean.isEmpty()) {
                    return "Pictures/" + clean.substring(0,
                            Math.min(70, clean.length())) + "_보정";
                }
            }
        }
        return "Pictures/BeautyPoint";
    }

    void writeJpeg(Context context, Bitmap source, Uri original, Uri target)
            throws IOException {
        // ExifInterface.saveAttributes needs a file it can rewrite, so the JPEG is encoded to a
        // cache file first.
        File temporary = File.createTempFile("photo-export-", ".jpg",
                context.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!source.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                    throw new IOException("JPEG 저장 실패");
                }
            }
            copyMetadata(context, original, temporary);
            // The "rwt" mode truncates the target, so a shorter JPEG leaves no leftover bytes from
            // earlier content.
            try (InputStream input = new FileInputStream(temporary);
                 OutputStream output = context.getContentResolver()
                         .openOutputStream(target, "rwt")) {
                if (output == null) {
                    throw new IOException("저장 파일을 열 수 없습니다.");
                }
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
        } finally {
            // Runs after both success and failure; the delete result is not checked.
            temporary.delete();
        }
    }

    /**
     * Returns null on any open or parse failure, letting copyMetadata retry or skip.
     */
    private ExifInterface readMetadata(Context context, Uri source) {
        try (InputStream stream = context.getContentResolver()
                .openInputStream(source)) {
            return stream == null ? null : new ExifInterface(stream);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private void copyMetadata(Context context, Uri source, File jpeg)
            throws IOException {
        Uri metadataSource = source;
        // Only with gps on, a media authority and ACCESS_MEDIA_LOCATION granted does it request
        // the original file, whose location data is not redacted.
        if (gps && "media".equals(source.getAuthority())
                && context.checkSelfPermission(Manifest.permission
                .ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            metadataSource = MediaStore.setRequireOriginal(source);
        }
        ExifInterface from = readMetadata(context, metadataSource);
        // When the original-file read fails, the plain URI is tried so the non-location tags are
        // still copied.
        if (from == null && !metadataSource.equals(source)) {
            from = readMetadata(context, source);
        }
        // With no readable source metadata, the JPEG keeps only what compress wrote.
        if (from == null) {
            return;
        }
        ExifInterface to = new ExifInterface(jpeg);
        // Only these tags are carried over, and anything else in the source is dropped.
        String[] selected = {
                ExifInterface.TAG_DATETIME,
                ExifInterface.TAG_DATETIME_ORIGINAL,
                ExifInterface.TAG_DATETIME_DIGITIZED,
                ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
                ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL,
                ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_F_NUMBER,
                ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_ISO_SPEED_RATINGS,
                ExifInterface.TAG_WHITE_BALANCE
        };
        for (String key : selected) {
            String value = from.getAttribute(key);
            if (value != null) {
                to.setAttribute(key, value);
            }
        }
        // Location tags are copied only when gps is on.
        if (gps) {
            String[] location = {
                    ExifInterface.TAG_GPS_LATITUDE,
                    ExifInterface.TAG_GPS_LATITUDE_REF,
                    ExifInterface.TAG_GPS_LONGITUDE,
                    ExifInterface.TAG_GPS_LONGITUDE_REF,
                    ExifInterface.TAG_GPS_ALTITUDE,
                    ExifInterface.TAG_GPS_ALTITUDE_REF,
                    ExifInterface.TAG_GPS_DATESTAMP,
                    ExifInterface.TAG_GPS_TIMESTAMP
            };
            for (String key : location) {
                String value = from.getAttribute(key);
                if (value != null) {
                    to.setAttribute(key, value);
                }
            }
        }
        // The written copy always gets normal orientation.
        to.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        // Rewrites the temporary file in place before writeJpeg streams it to the target.
        to.saveAttributes();
    }
}
