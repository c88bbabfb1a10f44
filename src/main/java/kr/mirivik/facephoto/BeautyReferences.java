/*
 * Stores named reference faces in a SQLite table, each with an eight-value face shape, a kind
 * index, an age index and an optional JPEG thumbnail. Each row is keyed by a SHA-256 hex digest of
 * the photo's normalized URI. save and rename check metadata before writing, and all() reads rows
 * back while skipping malformed ones. compare averages the shapes of the matching entries and
 * measures a given shape against that mean with PortraitMeasures.distance. Shapes are stored as
 * 32-byte big-endian float blobs, so save and all() must agree on that layout.
 */
package kr.mirivik.facephoto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

final class BeautyReferences extends SQLiteOpenHelper {

    /**
     * Stored kind and age values are indices into TYPES and AGES. metadata and all() reject
     * anything outside these arrays, so Entry.description can index them without further checks.
     */
    static final String[] TYPES = {"일반 참고", "미인형", "미남형"};
    static final String[] AGES = {"미지정", "10세 미만", "10대", "20대", "30대",
            "40대", "50대", "60대", "70대 이상"};

    /**
     * One validated row of refs, where type holds the kind column.
     */
    static final class Entry {
        final String id;
        final String name;
        final int type;
        final int age;
        final float[] shape;

        Entry(String id, String name, int type, int age, float[] shape) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.age = age;
            // The array is cloned, so later changes to the caller's array do not alter the entry.
            this.shape = shape.clone();
        }

        String description() {
            return TYPES[type] + " · " + AGES[age];
        }

        @Override
        public String toString() {
            return name + "\n" + description();
        }
    }

    /**
     * members holds the entries that passed the filters and mean holds their per-index average.
     * groupDistance stays NaN and mean stays all zeros when no entry matched.
     */
    static final class Comparison {
        final List<Entry> members = new ArrayList<>();
        final float[] mean = new float[8];
        double groupDistance = Double.NaN;
    }

    /**
     * The database file lives in the no-backup files directory at schema version 1, opened with
     * the application context rather than the one passed in.
     */
    BeautyReferences(Context context) {
        super(context.getApplicationContext(), new java.io.File(
                        context.getNoBackupFilesDir(), "portrait-references-v1.db")
                .getAbsolutePath(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // thumb may be NULL; shape is always 32 bytes when written by save.
        db.execSQL("CREATE TABLE refs(" +
                "id TEXT PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "kind INTEGER NOT NULL," +
                "age INTEGER NOT NULL," +
                "shape BLOB NOT NULL," +
                "thumb BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change fails here instead of migrating, so raising the version passed to
        // super needs handling added here first.
        throw new IllegalStateException("Unsupported reference library version");
    }

    /**
     * Equal URIs after normalizeScheme always give the same id, so saving the same photo again
     * updates its row. Each digest byte becomes two lowercase hex digits from its high and low
     * nibble (0x3f gives "3f"), giving 64 characters.
     */
    static String id(Uri source) {
        if (source == null) {
            throw new IllegalArgumentException("사진이 필요합니다.");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.normalizeScheme().toString()
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                value.append(Character.forDigit((item & 0xff) >> 4, 16))
                        .append(Character.forDigit(item & 0x0f, 16));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Requires exactly eight finite values, all strictly positive; zero, negative, NaN or infinite
     * values fail.
     */
    static boolean valid(float[] shape) {
        if (shape == null || shape.length != 8) {
            return false;
        }
        for (float value : shape) {
            if (!Float.isFinite(value) || value <= 0f) {
                return false;
            }
        }
        return true;
    }

    private static ContentValues metadata(String name, int kind, int age) {
        // A null name becomes empty and fails. Length is checked after trimming, so "  a  " passes
        // as "a".
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty() || clean.length() > 80 || kind < 0
                || kind >= TYPES.length || age < 0 || age >= AGES.length) {
            throw new IllegalArgumentException(
                    "이름은 1~80자이며 유형과 연령대를 선택해야 합니다.");
        }
        ContentValues values = new ContentValues();
        values.put("name", clean);
        values.put("kind", kind);
        values.put("age", age);
        return values;
    }

    /**
     * Shape, metadata and id are all checked before the database is opened, so bad input throws
     * without touching storage.
     */
    void save(Uri source, float[] shape, String name, int kind, int age,
              byte[] thumb) {
        if (!valid(shape)) {
            throw new IllegalArgumentException("비교할 얼굴 치수 8개가 필요합니다.");
        }
        ContentValues values = metadata(name, kind, age);
        String id = id(source);
        // Eight floats at 4 bytes each give the 32 bytes that all() expects.
        ByteBuffer buffer = ByteBuffer.allocate(shape.length * 4);
        for (float value : shape) {
            buffer.putFloat(value);
        }
        values.put("shape", buffer.array());
        // A null thumb is left out of the values, so an update keeps the existing thumbnail while
        // an insert leaves the column NULL.
        if (thumb != null) {
            values.put("thumb", thumb);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Update first; when no row has this id, add the id and insert. insertOrThrow throwing
            // skips setTransactionSuccessful, so nothing is committed.
            if (db.update("refs", values, "id=?", new String[]{id}) == 0) {
                values.put("id", id);
                db.insertOrThrow("refs", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Changes only name, kind and age. Returns false for an unknown id and throws for invalid
     * metadata.
     */
    boolean rename(String id, String name, int kind, int age) {
        return getWritableDatabase().update("refs",
                metadata(name, kind, age), "id=?", new String[]{id}) == 1;
    }

    boolean remove(String id) {
        return getWritableDatabase().delete("refs", "id=?",
                new String[]{id}) == 1;
    }

    /**
     * Sorting by name and then id keeps the order stable when names repeat.
     */
    List<Entry> all() {
        List<Entry> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,name,kind,age,shape FROM refs ORDER BY name,id",
                null)) {
            while (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(4);
                int kind = cursor.getInt(2);
                int age = cursor.getInt(3);
                // Rows with a wrong blob size or out-of-range indices are skipped rather than
                // failing the whole list.
                if (data.length != 32 || kind < 0 || kind >= TYPES.length
                        || age < 0 || age >= AGES.length) {
                    continue;
                }
                float[] shape = new float[8];
                ByteBuffer buffer = ByteBuffer.wrap(data);
                for (int index = 0; index < shape.length; index++) {
                    shape[index] = buffer.getFloat();
                }
                // A stored shape that decodes to zero, negative or non-finite values is dropped
                // the same way.
                if (valid(shape)) {
                    result.add(new Entry(cursor.getString(0),
                            cursor.getString(1), kind, age, shape));
                }
            }
        }
        return result;
    }

    /**
     * Decodes the photo through BatchExport.read with 192 and encodes it as a JPEG at quality 82.
     * The bitmap is recycled even when compression fails.
     */
    static byte[] makeThumbnail(Context context, Uri source) throws IOException {
        Bitmap bitmap = BatchExport.read(context, source, 192);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)) {
                throw new IOException("참고 썸네일 저장 실패");
            }
            return output.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    Bitmap thumbnail(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT thumb FROM refs WHERE id=?", new String[]{id})) {
            // Returns null when the id is missing or has no thumbnail. decodeByteArray can also
            // give null for undecodable bytes.
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            byte[] data = cursor.getBlob(0);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    /**
     * A negative kind or age disables that filter; kind 1 with age -1 includes every kind-1 entry
     * of any age. sourceId is excluded so a photo is never compared with its own saved entry.
     */
    static Comparison compare(List<Entry> all, String sourceId, float[] shape,
                              int kind, int age) {
        if (!valid(shape)) {
            throw new IllegalArgumentException("얼굴 치수를 확인할 수 없습니다.");
        }
        Comparison result = new Comparison();
        double[] sum = new double[8];
        for (Entry entry : all) {
            if (entry.id.equals(sourceId)
                    || (kind >= 0 && entry.type != kind)
                    || (age >= 0 && entry.age != age)) {
                continue;
            }
            for (int index = 0; index < sum.length; index++) {
                sum[index] += entry.shape[index];
            }
            result.members.add(entry);
        }
        if (!result.members.isEmpty()) {
            for (int index = 0; index < result.mean.length; index++) {
                // Two members whose first values are 1.0 and 3.0 give mean[0] = 2.0; the sums are
                // kept as doubles until this division.
                result.mean[index] = (float)(sum[index] / result.members.size());
            }
            // The distance is computed only when at least one member matched.
            result.groupDistance = PortraitMeasures.distance(shape, result.mean);
        }
        return result;
    }
}
