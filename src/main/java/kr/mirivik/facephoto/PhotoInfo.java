/*
 * Gathers a photo's file and capture metadata from a URI and turns it into labelled text lines for
 * a dialog. show opens a placeholder dialog, runs read on the given executor, and puts the result
 * into the dialog on the UI thread; dismissing the dialog cancels the task. read fills one
 * PhotoInfo in stages: file or provider columns, MIME type, MediaStore columns, EXIF from a file
 * descriptor or stream, then bitmap bounds. Each later stage overwrites or fills in fields that
 * earlier stages left. message then renders only the fields that hold usable values.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.Formatter;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

final class PhotoInfo {

    /**
     * Formats both MediaStore timestamps and parsed EXIF dates, so every date line looks the same.
     */
    private static final DateTimeFormatter DISPLAY =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss", Locale.ROOT);
    /**
     * STRICT resolving rejects impossible values such as month 13 instead of rolling them over; it
     * needs the "uuuu" year field, because a "yyyy" year would also require an era.
     */
    private static final DateTimeFormatter EXIF_DATE =
            DateTimeFormatter.ofPattern("uuuu:MM:dd HH:mm:ss", Locale.ROOT)
                    .withResolverStyle(ResolverStyle.STRICT);

    private String name, mime, taken, make, model, lens, iso;
    private int width, height;
    /**
     * bytes of -1 means the size is unknown, while 0 is a real size; modified is in epoch
     * milliseconds, and 0 means unknown.
     */
    private long bytes = -1L, modified;
    /**
     * Zero means absent; message prints these only when positive() accepts them.
     */
    private double aperture, focal, shutter;
    /**
     * Set as soon as any open of the photo succeeds; message uses it to choose the closing note.
     */
    private boolean readable;

    static void show(
            Activity parent, Uri photo, String fallback, ExecutorService reads) {
        // The background read gets the application context rather than the activity; the activity
        // is still used to post the result.
        android.content.Context app =
                parent.getApplicationContext();
        AlertDialog dialog = new AlertDialog.Builder(parent)
                .setTitle("사진 정보")
                .setMessage("사진 정보를 읽는 중…")
                .setPositiveButton("닫기", null)
                .show();
        Future<?> task = reads.submit(() -> {
            String info = read(app, photo, fallback);
            parent.runOnUiThread(() -> {
                // The read can finish after the dialog was closed or the activity was torn down,
                // so the text is applied only while both are still live.
                if (dialog.isShowing() && !parent.isFinishing()
                        && !parent.isDestroyed()) {
                    dialog.setMessage(info);
                }
            });
        });
        // cancel(true) interrupts the worker; read checks the interrupt flag before the stream
        // fallback and before bounds decoding, so a dismissed dialog skips those opens.
        dialog.setOnDismissListener(ignored -> task.cancel(true));
    }

    static String read(
            android.content.Context app, Uri photo, String fallback) {
        ContentResolver cr = app.getContentResolver();
        PhotoInfo info = new PhotoInfo();
        // The caller's fallback stays as the name unless a file name or provider display name
        // replaces it; a blank result is later replaced by the URI's last path segment.
        info.name = fallback;

        // File URIs use filesystem metadata; other URIs ask the provider.
        if ("file".equals(photo.getScheme()) && photo.getPath() != null) {
            File file = new File(photo.getPath());
            info.name = file.getName();
            if (file.isFile()) {
                info.bytes = file.length();
                info.modified = file.lastModified();
            }
        } else {
            // Provider failures are swallowed, so name and size simply keep their earlier values.
            try (Cursor row = cr.query(photo,
                    new String[]{OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE}, null, null, null)) {
                if (row != null && row.moveToFirst()) {
                    String displayName = row.getString(row.getColumnIndexOrThrow(
                            OpenableColumns.DISPLAY_NAME));
                    if (!empty(displayName)) info.name = displayName;
                    // A missing or null SIZE column keeps -1, which lets the descriptor's stat
                    // size fill it in later.
                    info.bytes = number(row, OpenableColumns.SIZE, -1L);
                }
            } catch (RuntimeException ignored) {
            }
        }
        try { info.mime = cr.getType(photo); }
        catch (RuntimeException ignored) {}

        // MediaStore rows carry capture date, dimensions and modification time.
        if ("media".equals(photo.getAuthority())) {
            String[] columns = {MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.DATE_MODIFIED};
            try (Cursor row = cr.query(photo, columns, null, null, null)) {
                if (row != null && row.moveToFirst()) {
                    long dateTaken = number(row, columns[0], 0L);
                    if (dateTaken > 0L) info.taken = date(dateTaken);
                    info.width = (int) number(row, columns[1], 0L);
                    info.height = (int) number(row, columns[2], 0L);
                    // DATE_MODIFIED is read as seconds and scaled to milliseconds, e.g. 5 becomes
                    // 5000, to match File.lastModified.
                    info.modified = number(row, columns[3], 0L) * 1000L;
                }
            } catch (RuntimeException ignored) {
            }
        }

        ExifInterface exif = null;
        // The descriptor gives a stat size only when neither the file nor the provider gave one,
        // and it also feeds EXIF parsing.
        try (ParcelFileDescriptor source = cr.openFileDescriptor(photo, "r")) {
            if (source != null) {
                info.readable = true;
                if (info.bytes < 0L) info.bytes = source.getStatSize();
                exif = new ExifInterface(source.getFileDescriptor());
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // The stream is opened only when the descriptor gave no EXIF, for example when it failed
        // to open.
        if (exif == null && !Thread.currentThread().isInterrupted()) {
            try (InputStream source = cr.openInputStream(photo)) {
                if (source != null) {
                    info.readable = true;
                    exif = new ExifInterface(source);
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // A rotation of 90 or 270 means the stored width and height are swapped relative to how
        // the photo is displayed.
        boolean imageRotated = exif != null && (
                exif.getRotationDegrees() == 90
                || exif.getRotationDegrees() == 270);
        boolean dimensionsFromFile = false;
        if (exif != null) {
            int exifWidth = exif.getAttributeInt(
                    ExifInterface.TAG_IMAGE_WIDTH, 0);
            int exifHeight = exif.getAttributeInt(
                    ExifInterface.TAG_IMAGE_LENGTH, 0);
            // Both tags must be positive; otherwise the MediaStore dimensions are kept.
            if (exifWidth > 0 && exifHeight > 0) {
                info.width = exifWidth;
                info.height = exifHeight;
                dimensionsFromFile = true;
            }
            info.capture(exif);
        }

        // Decode the encoded bounds when dimensions or type are still missing.
        if ((info.width <= 0 || info.height <= 0 || empty(info.mime))
                && !Thread.currentThread().isInterrupted()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream source = cr.openInputStream(photo)) {
                if (source != null) {
                    info.readable = true;
                    BitmapFactory.decodeStream(source, null, bounds);
                }
            } catch (IOException | RuntimeException ignored) {
            }
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                info.width = bounds.outWidth;
                info.height = bounds.outHeight;
                // The flag is also set here, so the sizes decoded from bounds get the same
                // rotation swap below.
                dimensionsFromFile = true;
            }
            if (!empty(bounds.outMimeType)) info.mime = bounds.outMimeType;
        }

        // Swaps width and height so they match the displayed orientation, e.g. 4000 × 3000 with a
        // rotation of 90 becomes 3000 × 4000.
        if (dimensionsFromFile && imageRotated) {
            int value = info.width;
            info.width = info.height;
            info.height = value;
        }
        if (empty(info.name)) {
            info.name = photo.getLastPathSegment();
        }
        return info.message(app);
    }

    /**
     * Returns the fallback when the column is absent (index -1) or its value is null.
     */
    private static long number(Cursor row, String column, long fallback) {
        int index = row.getColumnIndex(column);
        return index >= 0 && !row.isNull(index) ? row.getLong(index) : fallback;
    }

    /**
     * Copies camera, lens and exposure tags; absent numeric tags become 0, and message hides
     * those.
     */
    private void capture(ExifInterface exif) {
        make = exif.getAttribute(ExifInterface.TAG_MAKE);
        model = exif.getAttribute(ExifInterface.TAG_MODEL);
        lens = exif.getAttribute(ExifInterface.TAG_LENS_MODEL);
        int isoValue = exif.getAttributeInt(
                ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0);
        // A value of 0 or 0xffff is treated as no value, and the code tries the ISO speed tag
        // instead.
        if (isoValue == 0xffff || isoValue == 0) {
            isoValue = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED, 0);
        }
        if (isoValue > 0) iso = String.valueOf(isoValue);
        aperture = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0);
        focal = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0);
        shutter = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0);
        String original = exif.getAttribute(
                ExifInterface.TAG_DATETIME_ORIGINAL);
        // A parseable EXIF original date overrides the MediaStore date; an unparseable one leaves
        // the MediaStore date in place.
        if (!empty(original)) {
            try {
                taken = DISPLAY.format(LocalDateTime.parse(
                        original.trim(), EXIF_DATE));
            } catch (DateTimeParseException ignored) {
            }
        }
    }

    /**
     * Converts through the device's default time zone.
     */
    private static String date(long milliseconds) {
        return DISPLAY.format(Instant.ofEpochMilli(milliseconds)
                .atZone(ZoneId.systemDefault()));
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Skips null or blank values, so each absent field produces no line at all.
     */
    private static void row(StringBuilder out, String label, String value) {
        if (!empty(value)) {
            out.append(label).append("  ").append(value.trim()).append('\n');
        }
    }

    /**
     * Rounds half-up to three decimals and drops trailing zeros, e.g. 1.80 gives "1.8" and 2.0004
     * gives "2".
     */
    private static String decimal(double value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private static boolean positive(double value) {
        return Double.isFinite(value) && value > 0.0;
    }

    private String message(android.content.Context app) {
        StringBuilder out = new StringBuilder();
        row(out, "파일명", name);
        row(out, "파일 형식", mime);
        if (width > 0 && height > 0) {
            row(out, "해상도", width + " × " + height + " px");
        }
        if (bytes >= 0L) {
            row(out, "파일 크기", Formatter.formatFileSize(app, bytes));
        }
        if (modified > 0L) {
            row(out, "수정일", date(modified));
        }

        out.append("\n촬영 정보\n");
        // The length here marks where the capture section starts; if no row is added after it, the
        // section is empty.
        int captureStart = out.length();
        row(out, "촬영일", taken);
        String camera = model;
        // When the model already starts with the make (ignoring case), the model is shown alone;
        // otherwise they are joined, e.g. make "X" with model "Z 5" gives "X Z 5".
        if (!empty(make) && (empty(model)
                || !model.trim().toLowerCase(Locale.ROOT)
                        .startsWith(make.trim().toLowerCase(Locale.ROOT)))) {
            camera = empty(model) ? make : make.trim() + " " + model.trim();
        }
        row(out, "카메라", camera);
        row(out, "렌즈", lens);
        if (positive(focal)) row(out, "초점거리", decimal(focal) + " mm");
        if (positive(aperture)) row(out, "조리개", "f/" + decimal(aperture));
        if (positive(shutter)) {
            // An exposure close to a unit fraction shows as "1/n": 0.004 gives n = 250 and is
            // shown as "1/250", while 0.3 gives n = 3, is off by 0.1, and falls back to "0.3".
            long roundedDenominator = Math.round(1.0 / shutter);
            String display = roundedDenominator > 1
                    && Math.abs(shutter * roundedDenominator - 1.0) < 0.025
                    ? "1/" + roundedDenominator
                    : decimal(shutter);
            row(out, "셔터속도", display + "초");
        }
        row(out, "ISO", iso);
        // The "could not open the original" note takes priority over the "no capture info" note.
        if (!readable) {
            out.append("원본을 열 수 없어 일부 정보를 확인할 수 없습니다.");
        } else if (out.length() == captureStart) {
            out.append("이 사진에 저장된 촬영 정보가 없습니다.");
        }
        // trim removes the trailing newline left by the last row.
        return out.toString().trim();
    }
}
