/*
 * Refines a face scan with an ML Kit face mesh, and caches both the mesh-derived scan and a
 * PortraitSurface. refine holds the scan's lock while it fills mesh and surface data from the
 * in-memory LRU or the scan's cache. Off the main thread, it may also detect again: it crops,
 * levels and scales the face into a 512 px square, runs the detector, and maps the points back to
 * scan coordinates with the inverse matrix. match converts the mesh contours into a new Scan and
 * rejects it if its box disagrees with the original. improves limits detection to cases where
 * resolution would grow enough.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshDetection;
import com.google.mlkit.vision.facemesh.FaceMeshDetector;
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions;
import com.google.mlkit.vision.facemesh.FaceMeshPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ML Kit의 468점 얼굴 메시로 스캔의 윤곽선을 보강한다. 필요할 때만 512px 회전 보정 복사본을 백그라운드에서
 * 만들고 끝나면 버린다.
 */
final class PortraitMesh {
    /**
     * Process-wide cache holding surfaces for the four most recently used scans.
     */
    private static final LruCache<PortraitEngine.Scan, SurfaceAt> surfaces = new LruCache<>(4);
    private static final int SIZE = 512;
    /** {@code PortraitEngine.Scan.features} 순서에 대응하는 메시 컨투어 종류. */
    static final int[] contours = {1, 6, 7, 2, 3, 4, 5, 8, 11};

    static void prepare(Bitmap full, PortraitEngine.Scan scan) {
        // Runs only mesh refinement. It neither reads a stored surface nor lets surface resolution
        // trigger detection.
        refine(full, scan, false);
    }

    static PortraitSurface surface(Bitmap full, PortraitEngine.Scan scan) {
        return refine(full, scan, true);
    }

    /** @param withSurface 저장된 표면 캐시도 읽고, 더 나은 해상도의 표면을 구할지 여부. */
    private static PortraitSurface refine(Bitmap full, PortraitEngine.Scan scan,
            boolean withSurface) {
        // Holding the scan's lock serialises refinement per scan, so two threads cannot detect or
        // save for the same scan at once.
        if (scan == null || !scan.valid() || full == null || full.isRecycled()) return null;
        synchronized (scan) {
            SurfaceAt surfaceAt = surfaces.get(scan);
            if (surfaceAt == null && withSurface && scan.cache != null) {
                surfaceAt = scan.cache.readSurface(scan);
                if (surfaceAt != null) surfaces.put(scan, surfaceAt);
            }
            PortraitSurface surface = surfaceAt == null ? null : surfaceAt.surface;
            // A resolution of 0 with no mesh means nothing has been loaded yet, so the stored mesh
            // is read at most until one is found.
            if (scan.meshFace == null && scan.meshResolution == 0 && scan.cache != null) {
                scan.meshFace = scan.cache.readMesh(scan);
                if (scan.meshFace != null) scan.meshResolution = scan.meshFace.meshResolution;
            }
            /* 메시 검출은 메인 스레드가 아닐 때만 한다. */
            if (Looper.myLooper() != Looper.getMainLooper()) {
                RectF bounds = new RectF();
                scan.path(FaceContour.FACE).computeBounds(bounds, true);
                // sx and sy convert scan coordinates to full-bitmap pixels. The box is scaled by
                // them before the checks that follow.
                float sx = full.getWidth() / (float) scan.w, sy = full.getHeight() / (float) scan.h;
                bounds.set(bounds.left * sx, bounds.top * sy, bounds.right * sx, bounds.bottom * sy);
                /* 얼굴 상자가 사진 밖으로 많이 잘리면 검출하지 않는다. */
                RectF clipped = new RectF(bounds);
                // Skips detection when less than 85% of the box area lies inside the photo.
                if (!clipped.intersect(0, 0, full.getWidth(), full.getHeight())
                        || clipped.width() * clipped.height() < bounds.width() * 0.85f * bounds.height())
                    return surface;
                // The target resolution is the box's shorter side, capped at round(512·2/3) = 341.
                // For example, a 300×400 box gives 300.
                int want = Math.min(Math.round(SIZE * 2f / 3f),
                        Math.round(Math.min(bounds.width(), bounds.height())));
                if (!improves(want, scan.meshResolution)
                        && !(withSurface && improves(want, surfaceAt == null ? 0 : surfaceAt.resolution)))
                    return surface;
                // Raised before detecting, so a failed attempt at this size is not retried until a
                // 1.4× larger size is possible.
                scan.meshResolution = Math.max(scan.meshResolution, want);
                // The longer box side times 1.5 fills 512 px, which leaves a margin. A 400 px side
                // gives a scale of 512/600 ≈ 0.853.
                float scale = SIZE / (Math.max(bounds.width(), bounds.height()) * 1.5f);
                Matrix crop = new Matrix();
                // The box center moves to the origin, is rotated by −roll to level the face, is
                // scaled, and is then centered in the square.
                crop.setTranslate(-bounds.centerX(), -bounds.centerY());
                crop.postRotate(-scan.roll);
                crop.postScale(scale, scale);
                crop.postTranslate(SIZE / 2f, SIZE / 2f);
                Bitmap normalized = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                FaceMeshDetector detector = null;
                Task<List<FaceMesh>> task = null;
                try {
                    // Areas outside the photo stay a uniform gray.
                    normalized.eraseColor(Color.rgb(120, 120, 120));
                    new Canvas(normalized).drawBitmap(full, crop, new Paint(Paint.FILTER_BITMAP_FLAG));
                    detector = FaceMeshDetection.getClient(
                            new FaceMeshDetectorOptions.Builder().build());
                    task = detector.process(InputImage.fromBitmap(normalized, 0));
                    // Blocks for up to 15 seconds. A timeout throws, falls to the general catch,
                    // and keeps the previous surface.
                    List<FaceMesh> meshes = Tasks.await(task, 15, TimeUnit.SECONDS);
                    // The result is used only when exactly one face is found.
                    if (meshes.size() == 1) {
                        /* 메시 좌표는 512px 크롭 기준이므로 역행렬로 스캔 좌표로 되돌린다. */
                        Matrix meshToFull = new Matrix();
                        crop.invert(meshToFull);
                        // Inverting the crop returns to full-bitmap pixels, and dividing by sx and
                        // sy returns to scan coordinates.
                        meshToFull.postScale(1 / sx, 1 / sy);
                        PortraitEngine.Scan fullSpace = match(scan, meshes.get(0), meshToFull);
                        if (fullSpace != null) {
                            // A mesh replaces the stored one only at equal or higher resolution.
                            if (scan.meshFace == null || want >= scan.meshFace.meshResolution) {
                                fullSpace.meshResolution = want;
                                scan.meshFace = fullSpace;
                                if (scan.cache != null) scan.cache.saveMesh(scan);
                            }
                            if (surfaceAt == null || want > surfaceAt.resolution) {
                                PortraitSurface meshSurface = PortraitSurface.from(
                                        meshes.get(0), meshToFull, scan.w, scan.h);
                                if (meshSurface != null) {
                                    SurfaceAt fresh = new SurfaceAt(want, meshSurface);
                                    // The value returned by saveSurface is what gets cached and
                                    // returned.
                                    if (scan.cache != null) fresh = scan.cache.saveSurface(scan, fresh);
                                    surfaces.put(scan, fresh);
                                    surface = fresh.surface;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                } catch (Exception | LinkageError e) {
                    Log.d("PortraitMesh", "Face mesh unavailable; using face contours", e);
                } finally {
                    /* 검출 작업이 시작됐으면 끝난 뒤에 자원을 놓는다. */
                    if (task != null) {
                        FaceMeshDetector client = detector;
                        // After a timeout the task may still be running. Releasing the bitmap and
                        // detector in its completion listener ensures neither is freed while in
                        // use.
                        task.addOnCompleteListener(Runnable::run, done -> {
                            normalized.recycle();
                            client.close();
                        });
                    } else {
                        normalized.recycle();
                        if (detector != null) detector.close();
                    }
                }
            }
            return surface;
        }
    }

    /** 메시 윤곽선을 스캔 좌표로 옮겨 새 스캔을 만든다. 기존 얼굴 상자와 충분히 겹치지 않으면 null. */
    static PortraitEngine.Scan match(PortraitEngine.Scan scan, FaceMesh mesh, Matrix meshToFull) {
        List<FaceMeshPoint> all = mesh.getAllPoints();
        // Anything other than the full 468-point mesh is rejected.
        if (all.size() != 468) return null;
        PortraitEngine.Scan fullSpace = new PortraitEngine.Scan(
                1, null, scan.w, scan.h, null, new Matrix());
        for (int i = 0; i < contours.length; i++) {
            List<PointF> full = new ArrayList<>();
            for (FaceMeshPoint point : mesh.getPoints(contours[i])) {
                float[] mapped = {point.getPosition().getX(), point.getPosition().getY()};
                meshToFull.mapPoints(mapped);
                if (!Float.isFinite(mapped[0]) || !Float.isFinite(mapped[1])) return null;
                full.add(new PointF(mapped[0], mapped[1]));
            }
            // Minimum point counts per contour: at least 10 for the first contour, 5 for the next
            // two, and 3 for the rest.
            int minimum = i == 0 ? 10 : i <= 2 ? 5 : 3;
            if (full.size() < minimum) return null;
            fullSpace.geometry.put(PortraitEngine.Scan.features[i], full);
        }
        /* 기존 얼굴 상자와의 IoU가 0.48 미만이면 다른 얼굴로 본다. */
        RectF rectangle = new RectF();
        RectF matched = new RectF();
        scan.path(FaceContour.FACE).computeBounds(rectangle, true);
        fullSpace.path(FaceContour.FACE).computeBounds(matched, true);
        RectF overlap = new RectF(matched);
        if (!overlap.intersect(rectangle)) return null;
        float intersection = overlap.width() * overlap.height();
        float union = matched.width() * matched.height()
                + rectangle.width() * rectangle.height() - intersection;
        // Example: two 100×100 boxes overlapping 80×100 give 8000 / (20000 − 8000) ≈ 0.67, which
        // is accepted.
        if (union <= 0 || intersection / union < 0.48f) return null;
        // Copies the scan's openness, yaw, roll and cheekLight, so only geometry comes from the
        // mesh.
        System.arraycopy(scan.openness, 0, fullSpace.openness, 0, 2);
        fullSpace.yaw = scan.yaw;
        fullSpace.roll = scan.roll;
        fullSpace.cheekLight = scan.cheekLight;
        return fullSpace;
    }

    /** 해상도가 40 이상이고 기존보다 1.4배를 넘을 때만 다시 검출할 가치가 있다. */
    static boolean improves(int want, int current) {
        // Example: a current resolution of 140 requires want > 196, so want = 200 qualifies.
        return want >= 40 && want > current * 1.4f;
    }

    /** 표면과 그것을 구한 검출 해상도. */
    static final class SurfaceAt {
        /**
         * Detection resolution; a surface is replaced only by one of higher resolution.
         */
        final int resolution;
        final PortraitSurface surface;

        SurfaceAt(int resolution, PortraitSurface surface) {
            this.resolution = resolution;
            this.surface = surface;
        }
    }
}
