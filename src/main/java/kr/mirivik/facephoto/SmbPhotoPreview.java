/*
 * Makes small preview bitmaps of photos on SMB shares. It prefers the thumbnail stored in a JPEG's
 * EXIF block and otherwise decodes the whole file scaled down. embeddedPhoto and load open the
 * file through NetworkShare and wrap smbj's File.read in a ReadAt. decode reads a 64 KiB prefix
 * through fill, walks the JPEG segments and hands the EXIF data to embedded, which parses the TIFF
 * directories. check is polled throughout, so an interrupted thread stops with
 * InterruptedException.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.net.Uri;

import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class SmbPhotoPreview {
    /**
     * Size of the first read; later bytes are fetched only to finish an EXIF block or for the
     * full-decode fallback.
     */
    static final int PREFIX = 64 * 1024;
    static final int MAX_HEADER = 128 * 1024;
    /**
     * Above 12 MiB there is no full-decode fallback, so only an embedded thumbnail can give a
     * preview.
     */
    static final int MAX_FALLBACK = 12 * 1024 * 1024;
    interface ReadAt {
        int read(long offset, byte[] bytes, int start, int count) throws IOException;
    }

    static boolean accepts(Context context, NetworkShare.Entry entry) {
        return accepts(context, entry.uri);
    }

    static boolean accepts(Context context, Uri uri) {
        return "content".equals(uri.getScheme())
                && (context.getPackageName() + ".networkphotos").equals(uri.getAuthority())
                && !LinkedMediaFolder.isTree(uri);
    }

    /**
     * Returns only an EXIF thumbnail, never a full decode, and null for names that are not
     * image/jpeg or for a missing, unparsable or non-positive size parameter.
     */
    static Bitmap embeddedPhoto(Context context, Uri uri, int bound) throws IOException, InterruptedException {
        if (!accepts(context, uri)) return null;
        String name = NetworkShare.name(uri);
        if (name == null || !"image/jpeg".equals(NetworkShare.mime(name)))
            return null;
        long size;
        try {
            size = Long.parseLong(uri.getQueryParameter("size"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (size <= 0 || bound <= 0) return null;
        check();
        NetworkShare.Location location = new NetworkShare.Location(context, uri);
        try (NetworkShare.Access access = location.open();
             File file = access.file(location.path)) {
            ReadAt reader = (offset, bytes, start, count) -> file.read(bytes, offset, start, count);
            return decode(size, bound, reader, true);
        } catch (RuntimeException e) {
            throw NetworkShare.failure(e);
        }
    }

    /**
     * For a file, previews that file. For a directory, tries the listed image entries in order,
     * returns the first that decodes and stops after five image candidates; non-images do not
     * count toward the five.
     */
    static Bitmap load(Context context, NetworkShare.Entry entry, int bound)
            throws IOException, InterruptedException {
        NetworkShare.Location location = new NetworkShare.Location(context, entry.uri);
        try (NetworkShare.Access access = location.open()) {
            int candidates = 0;
            List<NetworkShare.Entry> entries = entry.directory
                    ? NetworkShare.listEntries(access, location.path, entry.uri, true)
                    : Collections.singletonList(entry);
            for (NetworkShare.Entry candidate : entries) {
                check();
                if (!NetworkThumbnails.image(candidate)) continue;
                if (++candidates > 5) break;
                // Directory candidates are joined to the share path with a backslash, or used bare
                // at the share root where the path is empty.
                String path = entry.directory
                        ? (location.path.isEmpty()
                        ? candidate.name : location.path + "\\" + candidate.name)
                        : location.path;
                try (File file = access.file(path)) {
                    ReadAt reader = (offset, bytes, start, count) -> file.read(bytes, offset, start, count);
                    Bitmap result = decode(candidate.size, bound, reader);
                    if (result != null) return result;
                } catch (IOException | RuntimeException e) {
                    // check runs first so an interrupt wins over a read error; in directory mode
                    // the failing candidate is skipped so the next one is tried.
                    check();
                    if (!entry.directory) throw NetworkShare.failure(e);
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw NetworkShare.failure(e);
        }
    }

    static Bitmap decode(long size, int bound, ReadAt reader)
            throws IOException, InterruptedException {
        return decode(size, bound, reader, false);
    }

    static Bitmap decode(long size, int bound, ReadAt reader, boolean preview)
            throws IOException, InterruptedException {
        if (size <= 0 || bound <= 0) return null;
        // The longer side is capped at 320 pixels whatever larger bound is given.
        int target = Math.min(bound, 320);
        int prefix = (int) Math.min(size, PREFIX);
        byte[] bytes = new byte[prefix];
        fill(reader, bytes, 0, prefix);
        if (jpeg(bytes)) {
            // Walk the JPEG header segments looking for an EXIF APP1 block with a thumbnail.
            int offset = 2;
            // Each segment is 0xFF, a marker code and a two-byte big-endian length; the walk stops
            // at start of scan (0xDA) or end of image (0xD9), after which no header segments
            // follow.
            while (offset + 4 <= bytes.length) {
                if ((bytes[offset++] & 0xff) != 0xff) break;
                int marker = bytes[offset++] & 0xff;
                if (marker == 0xff) {
                    // A repeated 0xFF is fill: stepping back makes the second 0xFF the next marker
                    // prefix.
                    offset--;
                    continue;
                }
                if (marker == 0xda || marker == 0xd9) break;
                int length = ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
                if (length < 2) break;
                // The length includes its own two bytes, so end is the next marker; offset 4 with
                // length 7936 gives end 7940.
                int end = offset + length;
                if (end > bytes.length) {
                    // Only an EXIF APP1 segment is read further, and only if it ends inside the
                    // file and within MAX_HEADER; the buffer then grows to exactly end.
                    if (marker != 0xe1 || end > size || end > MAX_HEADER) break;
                    int old = bytes.length;
                    bytes = Arrays.copyOf(bytes, end);
                    fill(reader, bytes, old, end);
                }
                if (marker == 0xe1 && length >= 16
                        && bytes[offset + 2] == 'E' && bytes[offset + 3] == 'x'
                        && bytes[offset + 4] == 'i' && bytes[offset + 5] == 'f'
                        && bytes[offset + 6] == 0 && bytes[offset + 7] == 0) {
                    // offset + 8 skips the length and the six-byte Exif identifier to reach the
                    // TIFF header; a null result lets the walk go on.
                    Bitmap thumbnail = embedded(bytes, offset + 8, end, target);
                    if (thumbnail != null) return thumbnail;
                }
                offset = end;
            }
        }
        if (preview || size > MAX_FALLBACK) return null;
        // Only the bytes not already held are fetched; a file no larger than the prefix is already
        // complete.
        if (bytes.length < size) {
            byte[] full = Arrays.copyOf(bytes, (int) size);
            fill(reader, full, bytes.length, full.length);
            bytes = full;
        }
        return sampled(bytes, 0, bytes.length, target);
    }

    private static void fill(ReadAt reader, byte[] bytes, int start, int end)
            throws IOException, InterruptedException {
        while (start < end) {
            check();
            int requested = Math.min(512 * 1024, end - start);
            // The file offset equals the array index because the array mirrors the file from byte
            // 0; each request is capped at 512 KiB.
            int read = reader.read(start, bytes, start, requested);
            if (read <= 0 || read > requested)
                throw new IOException("사진을 읽는 중 파일 길이가 변경됐습니다.");
            start += read;
        }
        check();
    }

    private static boolean jpeg(byte[] bytes) {
        return bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }

    private static void check() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    private static Bitmap sampled(byte[] bytes, int offset, int length, int bound) throws IOException {
        return sampled(ImageDecoder.createSource(ByteBuffer.wrap(bytes, offset, length).slice()), bound);
    }

    static Bitmap sampled(ImageDecoder.Source image, int bound) throws IOException {
        return ImageDecoder.decodeBitmap(image,
                (decoder, info, source) -> {
                    int width = info.getSize().getWidth();
                    int height = info.getSize().getHeight();
                    // Never upscales and keeps each side at least 1 pixel: 4000x3000 with bound
                    // 320 gives scale 0.08 and 320x240, while 200x100 stays as is.
                    double scale = Math.min(1, (double) bound / Math.max(width, height));
                    decoder.setTargetSize(Math.max(1, (int) Math.round(width * scale)),
                            Math.max(1, (int) Math.round(height * scale)));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
    }

    // Decodes the JPEG thumbnail stored in IFD1 of the EXIF TIFF block, applying its orientation.
    private static Bitmap embedded(byte[] bytes, int start, int end, int bound) {
        ByteBuffer tiff = ByteBuffer.wrap(bytes, start, end - start).slice();
        // II means little-endian, MM keeps ByteBuffer's default big-endian order, and 42 is the
        // TIFF magic number.
        int order = tiff.getShort(0) & 0xffff;
        if (order == 0x4949) tiff.order(ByteOrder.LITTLE_ENDIAN);
        else if (order != 0x4d4d) return null;
        if (tiff.getShort(2) != 42) return null;
        int main = tiff.getInt(4);
        int mainEnd = nextDirectory(tiff, main);
        if (mainEnd < 0) return null;
        int first = tiff.getInt(mainEnd);
        int firstEnd = nextDirectory(tiff, first);
        if (firstEnd < 0) return null;
        int payload = tag(tiff, first, 0x0201);
        int length = tag(tiff, first, 0x0202);
        // The thumbnail must lie inside the slice; comparing payload with limit minus length
        // avoids overflowing payload plus length.
        if (payload <= 0 || length < 4 || payload > tiff.limit() - length) return null;
        int image = start + payload;
        if ((bytes[image] & 0xff) != 0xff || (bytes[image + 1] & 0xff) != 0xd8) return null;
        int orientation = tag(tiff, first, 0x0112);
        // A missing or invalid IFD1 orientation, -1 included, falls back to the one in IFD0.
        if (orientation < 1 || orientation > 8) orientation = tag(tiff, main, 0x0112);
        try {
            Bitmap bitmap = sampled(bytes, image, length, bound);
            if (orientation < 2 || orientation > 8) return bitmap;
            Matrix matrix = new Matrix();
            // EXIF orientation values: 2 and 4 mirror, 3 turns 180 degrees, 6 and 8 turn 90
            // degrees either way, and 5 and 7 add a horizontal mirror to those turns.
            switch (orientation) {
                case 2: matrix.setScale(-1, 1); break;
                case 3: matrix.setRotate(180); break;
                case 4: matrix.setScale(1, -1); break;
                case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case 6: matrix.setRotate(90); break;
                case 7: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                case 8: matrix.setRotate(-90); break;
            }
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return its source unchanged, so the source is recycled only when it
            // was replaced.
            if (rotated != bitmap) bitmap.recycle();
            return rotated;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static int nextDirectory(ByteBuffer tiff, int offset) {
        // Returns the offset of the four-byte next-directory link, or -1 if it lies past the
        // slice; a directory at 8 with 10 twelve-byte entries gives 130, valid when the limit is
        // at least 134.
        if (offset < 8 || offset > tiff.limit() - 6) return -1;
        int end = offset + 2 + (tiff.getShort(offset) & 0xffff) * 12;
        return end <= tiff.limit() - 4 ? end : -1;
    }

    /**
     * Returns the inline value of a single-count SHORT or LONG entry, or -1 when none matches; a
     * -1 directory end makes the loop run zero times.
     */
    private static int tag(ByteBuffer tiff, int directory, int wanted) {
        int entries = nextDirectory(tiff, directory);
        for (int offset = directory + 2; offset < entries; offset += 12) {
            if ((tiff.getShort(offset) & 0xffff) != wanted) continue;
            if (tiff.getInt(offset + 4) != 1) continue;
            int type = tiff.getShort(offset + 2) & 0xffff;
            if (type == 3) return tiff.getShort(offset + 8) & 0xffff;
            if (type == 4) return tiff.getInt(offset + 8);
        }
        return -1;
    }

}
