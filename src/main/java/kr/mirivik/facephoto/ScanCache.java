/*
 * Persists face-scan results for each image source in the app cache directory, so a later open of
 * the same image can skip detection. forSource builds an entry whose file name is a hash of the
 * source URI and whose stamp captures the image's size and modification time, or a content hash.
 * Every read checks that stamp first, so a changed image reads as a miss. Beside the scan file sit
 * a mesh file, keyed by image size and face outline, and a surface file named after the mesh. Mesh
 * and surface access is serialized on the class lock, and their savers keep whichever stored copy
 * has the higher resolution; all failures end as null or a dropped write.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.Base64;

import com.google.mlkit.vision.face.FaceContour;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

final class ScanCache {
    /**
     * The main scan file; its base path is also the prefix of the mesh and surface file names.
     */
    final AtomicFile file;
    /**
     * Identity of the image contents when the entry was made, written first in every file and
     * compared on every read; a file of 1200 bytes modified at 1700 gives "1200/1700".
     */
    final String stamp;

    private ScanCache(AtomicFile file, String stamp) { this.file = file; this.stamp = stamp; }

    /**
     * Returns null for unsupported schemes, missing files, unusable metadata or any exception, so
     * callers must treat null as "no caching".
     */
    static ScanCache forSource(Context context, Uri source) {
        try {
            String key;
            // Plain files take size and last-modified time straight from the file system.
            if ("file".equals(source.getScheme())) {
                File input = new File(source.getPath());
                if (!input.isFile()) return null;
                key = input.length() + "/" + input.lastModified();
            } else if ("media".equals(source.getAuthority())) {
                // On API 30 and later a third column is queried and appended, so the stamp then
                // has three parts instead of two.
                String[] columns = Build.VERSION.SDK_INT >= 30
                        ? new String[]{MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.GENERATION_MODIFIED}
                        : new String[]{MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};
                try (Cursor cursor = context.getContentResolver().query(source, columns, null, null, null)) {
                    // A missing row or a non-positive modification date gives no entry at all
                    // rather than a weaker stamp.
                    if (cursor == null || !cursor.moveToFirst() || cursor.getLong(1) <= 0) return null;
                    key = cursor.getLong(0) + "/" + cursor.getLong(1)
                            + (columns.length == 3 ? "/" + cursor.getLong(2) : "");
                }
            } else if ("content".equals(source.getScheme())) {
                // These defaults fail the check below, so a provider that returns no row or throws
                // falls through to hashing.
                long size = -1, modified = 0;
                try (Cursor cursor = context.getContentResolver().query(source,
                        new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        modified = cursor.getLong(0);
                        size = cursor.getLong(1);
                    }
                } catch (RuntimeException ignored) {}
                if (modified > 0 && size >= 0) key = size + "/" + modified;
                else {
                    // No usable metadata: identify the content by its hash
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = context.getContentResolver().openInputStream(source)) {
                        if (input == null) return null;
                        byte[] buffer = new byte[65536];
                        // Reads the whole stream in 64 KiB chunks, so the cost of this fallback
                        // grows with the file's size.
                        for (int n; (n = input.read(buffer)) != -1; ) digest.update(buffer, 0, n);
                    }
                    // The stamp is then the Base64 of the 32-byte digest.
                    key = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                }
            } else return null;

            // Entries live in a fixed subfolder of the cache directory; changing this name leaves
            // every existing entry unfound.
            File folder = new File(context.getCacheDir(), "mlkit-16.1.7-contours-r5");
            if (!folder.isDirectory() && !folder.mkdirs()) return null;
            // The file name is the SHA-256 of the URI string in URL-safe Base64 without padding,
            // so it is a valid file name; the same image reached through two URIs gets two
            // entries.
            byte[] address = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return new ScanCache(new AtomicFile(new File(folder, Base64.encodeToString(address,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))), key);
        } catch (Exception e) { return null; }
    }

    /**
     * Reads fields in exactly the order save writes them, so a change to one must be mirrored in
     * the other.
     */
    PortraitEngine.Scan read() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()))) {
            // On a mismatch the stale file stays until the next save replaces it.
            if (!stamp.equals(in.readUTF())) return null;   // file changed
            int count = in.readInt(), vw = in.readInt(), vh = in.readInt();
            if (count < 0 || vw <= 0 || vh <= 0) return null;
            PortraitEngine.Scan scan = new PortraitEngine.Scan(count, null, vw, vh, null,
                    new android.graphics.Matrix());
            scan.retried = in.readBoolean();
            scan.yaw = in.readFloat();
            scan.roll = in.readFloat();
            scan.cheekLight = in.readInt();
            for (int i = 0; i < 2; i++) {
                float value = in.readFloat();
                // A negative value means unknown, matching the -1 that save writes for null.
                scan.openness[i] = value < 0 ? null : value;
            }
            for (int t : PortraitEngine.Scan.features) {
                int n = in.readUnsignedShort();
                // Caps each contour at 256 points, so a corrupt length cannot drive a long read.
                if (n > 256) return null;
                List<PointF> line = new ArrayList<>(n);
                for (int i = 0; i < n; i++) line.add(new PointF(in.readFloat(), in.readFloat()));
                scan.geometry.put(t, line);
            }
            // A flag, then left, top, right, bottom as ints.
            if (in.readBoolean())
                scan.detectedBox = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            // Attaches this entry to the returned scan, as save also does.
            scan.cache = this;
            return scan;
        } catch (IOException ignored) { return null; }
    }

    /**
     * Writes go to AtomicFile's temporary copy; the previous file stays intact until finishWrite,
     * and failWrite discards the partial copy on IOException.
     */
    void save(PortraitEngine.Scan scan) {
        scan.cache = this;
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(output));
            out.writeUTF(stamp);
            out.writeInt(scan.count);
            out.writeInt(scan.w);
            out.writeInt(scan.h);
            out.writeBoolean(scan.retried);
            out.writeFloat(scan.yaw);
            out.writeFloat(scan.roll);
            out.writeInt(scan.cheekLight);
            // null is encoded as -1.
            for (Float value : scan.openness) out.writeFloat(value == null ? -1 : value);
            for (int t : PortraitEngine.Scan.features) {
                List<PointF> line = scan.line(t);
                // Point count as an unsigned 16-bit value, then x and y pairs.
                out.writeShort(line.size());
                for (PointF p : line) { out.writeFloat(p.x); out.writeFloat(p.y); }
            }
            out.writeBoolean(scan.detectedBox != null);
            if (scan.detectedBox != null) {
                out.writeInt(scan.detectedBox.left);
                out.writeInt(scan.detectedBox.top);
                out.writeInt(scan.detectedBox.right);
                out.writeInt(scan.detectedBox.bottom);
            }
            // Flushes the buffer first so every byte reaches the stream before finishWrite commits
            // it.
            out.flush();
            file.finishWrite(output);
        } catch (IOException ignored) { if (output != null) file.failWrite(output); }
    }

    /* The mesh lives in a file beside the scan, keyed by a hash of the image
       size and the face outline it was built on. */
    private AtomicFile meshFile(PortraitEngine.Scan scan) {
        // For a 1080x1920 image h starts at 1080*31+1920 = 35400, then each outline point mixes in
        // the raw bits of x and y, so a different size or outline gives a different file name.
        long h = scan.w * 31L + scan.h;
        for (PointF p : scan.line(FaceContour.FACE))
            h = (h * 31 + Float.floatToIntBits(p.x)) * 31L + Float.floatToIntBits(p.y);
        return new AtomicFile(new File(file.getBaseFile().getPath()
                + ".mesh-beta3-" + Long.toHexString(h)));
    }
    private AtomicFile surfaceFile(PortraitEngine.Scan scan) {
        // Extends the mesh file's name, so the surface shares the mesh's key.
        return new AtomicFile(new File(meshFile(scan).getBaseFile().getPath() + ".surface-v1"));
    }

    PortraitMesh.SurfaceAt readSurface(PortraitEngine.Scan scan) {
        // The lock is class-wide because separate ScanCache objects for the same source point at
        // the same files.
        synchronized (ScanCache.class) {
            return readSurfaceFile(surfaceFile(scan), scan);
        }
    }

    /**
     * As in read, the stamp is checked first; a resolution outside 40 to 512 rejects the file.
     */
    private PortraitMesh.SurfaceAt readSurfaceFile(AtomicFile file, PortraitEngine.Scan scan) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()))) {
            if (!stamp.equals(in.readUTF())) return null;
            int resolution = in.readUnsignedShort();
            if (resolution < 40 || resolution > 512) return null;
            return new PortraitMesh.SurfaceAt(resolution,
                    PortraitSurface.read(in, scan.w, scan.h));
        } catch (IOException ignored) { return null; }
    }

    PortraitMesh.SurfaceAt saveSurface(PortraitEngine.Scan scan, PortraitMesh.SurfaceAt built) {
        synchronized (ScanCache.class) {
            AtomicFile output = surfaceFile(scan);
            // Read, compare and write happen under one lock so concurrent builders cannot lose a
            // finer surface; a stored 256 against a built 128 returns the stored one.
            PortraitMesh.SurfaceAt existing = readSurfaceFile(output, scan);
            if (existing != null && existing.resolution >= built.resolution) return existing;
            FileOutputStream stream = null;
            try {
                stream = output.startWrite();
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                out.writeUTF(stamp);
                out.writeShort(built.resolution);
                built.surface.write(out);
                out.flush();
                output.finishWrite(stream);
            } catch (IOException ignored) { if (stream != null) output.failWrite(stream); }
            // built is returned even when writing it failed.
            return built;
        }
    }

    PortraitEngine.Scan readMesh(PortraitEngine.Scan scan) {
        synchronized (ScanCache.class) {
            return readMeshFile(scan);
        }
    }

    private PortraitEngine.Scan readMeshFile(PortraitEngine.Scan scan) {
        // The mesh file holds the stamp, a resolution and one contour per feature.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(meshFile(scan).openRead()))) {
            if (!stamp.equals(in.readUTF())) return null;
            PortraitEngine.Scan mesh = new PortraitEngine.Scan(1, null, scan.w, scan.h,
                    null, new android.graphics.Matrix());
            mesh.meshResolution = in.readUnsignedShort();
            if (mesh.meshResolution > 512) return null;
            for (int t : PortraitEngine.Scan.features) {
                int n = in.readUnsignedShort();
                // Each contour needs 3 to 256 points, otherwise the whole mesh is rejected.
                if (n < 3 || n > 256) return null;
                List<PointF> line = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    float x = in.readFloat(), y = in.readFloat();
                    // Any non-finite coordinate rejects the mesh.
                    if (!Float.isFinite(x) || !Float.isFinite(y)) return null;
                    line.add(new PointF(x, y));
                }
                mesh.geometry.put(t, line);
            }
            mesh.roll = scan.roll;   // pose and lighting come from the current scan
            mesh.yaw = scan.yaw;
            mesh.cheekLight = scan.cheekLight;
            // Openness values are copied into the mesh's own array rather than shared.
            System.arraycopy(scan.openness, 0, mesh.openness, 0, 2);
            // valid() makes the final decision on whether the loaded mesh is used.
            return mesh.valid() ? mesh : null;
        } catch (IOException ignored) { return null; }
    }

    void saveMesh(PortraitEngine.Scan scan) {
        // The key comes from the scan's own size and outline, not from meshFace, so it matches the
        // name readMesh computes for the same scan.
        AtomicFile output = meshFile(scan);
        synchronized (ScanCache.class) {
            FileOutputStream stream = null;
            try {
                // Never replace a stored mesh of equal or higher resolution
                PortraitEngine.Scan current = readMeshFile(scan);
                if (current != null && current.meshResolution >= scan.meshFace.meshResolution)
                    return;
                stream = output.startWrite();
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                out.writeUTF(stamp);
                out.writeShort(scan.meshFace.meshResolution);
                for (int t : PortraitEngine.Scan.features) {
                    List<PointF> line = scan.meshFace.line(t);
                    out.writeShort(line.size());
                    for (PointF p : line) { out.writeFloat(p.x); out.writeFloat(p.y); }
                }
                out.flush();
                output.finishWrite(stream);
            } catch (IOException ignored) { if (stream != null) output.failWrite(stream); }
        }
    }
}
