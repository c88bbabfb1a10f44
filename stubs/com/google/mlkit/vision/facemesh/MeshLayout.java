/*
 * Stand-in for the model behind ML Kit's face mesh, written for this project; it is not ML Kit's
 * code, and its layout is its own, not MediaPipe's topology. It builds a 468-vertex mesh over one
 * face found by the face-detection stand-in:
 * - the face's contours become mesh vertices as they are (36 oval, 2 x 16 eye, 4 x 5 brow, 11 + 9
 *   lip points), and five nose vertices are placed between the eyes and the upper lip;
 * - the vertex numbers the app reads by MediaPipe convention sit on those features: 10 top of the
 *   oval, 152 chin, 127/356 and 234/454 the oval's sides at eye and cheek height, 172/397 the jaw;
 *   33/133 and 362/263 the outer/inner and inner/outer corners of the image-left and image-right
 *   eye, 159/386 their upper lids; 105/334 the middle of the image-left and image-right brow tops;
 *   61/291 the mouth corners; 168 between the eyes, 1 the nose tip, 2 below it, 48/278 the nostril
 *   wings. Every other vertex takes one of the remaining numbers;
 * - the rest of the 468 are spread evenly over the oval on a sunflower spiral, keeping clear of the
 *   feature vertices, and everything is joined by a Delaunay triangulation (Bowyer–Watson);
 * - z is a half-ellipsoid over the oval, 0.45 oval widths deep, with a bump for the nose; negative
 *   values are nearer the camera.
 */
package com.google.mlkit.vision.facemesh;

import android.graphics.PointF;

import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.common.Triangle;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class MeshLayout {
    private static final int SIZE = 468;
    /** Golden angle in radians, the step of the sunflower spiral. */
    private static final double GOLDEN = Math.PI * (3 - Math.sqrt(5));

    private final float[] x = new float[SIZE];
    private final float[] y = new float[SIZE];
    /** Vertex number of each slot, -1 until assigned. */
    private final int[] id = new int[SIZE];
    private int count;
    private final Map<Integer, int[]> contours = new HashMap<>();

    private MeshLayout() {
        Arrays.fill(id, -1);
    }

    static FaceMesh of(Face face) {
        MeshLayout mesh = new MeshLayout();
        // Fixed numbers as {position in a contour of the nominal length, vertex number}.
        mesh.contour(face, FaceContour.FACE, 36, 0, 10, 8, 356, 10, 454, 13, 397, 18, 152, 23, 172,
                26, 234, 28, 127);
        mesh.contour(face, FaceContour.RIGHT_EYE, 16, 0, 33, 4, 159, 8, 133);
        mesh.contour(face, FaceContour.LEFT_EYE, 16, 0, 362, 4, 386, 8, 263);
        mesh.contour(face, FaceContour.RIGHT_EYEBROW_TOP, 5, 2, 105);
        mesh.contour(face, FaceContour.RIGHT_EYEBROW_BOTTOM, 5);
        mesh.contour(face, FaceContour.LEFT_EYEBROW_TOP, 5, 2, 334);
        mesh.contour(face, FaceContour.LEFT_EYEBROW_BOTTOM, 5);
        mesh.contour(face, FaceContour.UPPER_LIP_TOP, 11, 0, 61, 10, 291);
        mesh.contour(face, FaceContour.LOWER_LIP_BOTTOM, 9);

        // Nose: along the line from between the inner eye corners to the top of the upper lip.
        PointF inner = mesh.at(133), otherInner = mesh.at(362);
        int[] lip = mesh.contours.get(FaceContour.UPPER_LIP_TOP);
        PointF mouth = new PointF(mesh.x[lip[lip.length / 2]], mesh.y[lip[lip.length / 2]]);
        float midX = (inner.x + otherInner.x) / 2, midY = (inner.y + otherInner.y) / 2;
        float downX = mouth.x - midX, downY = mouth.y - midY;
        float halfX = (otherInner.x - inner.x) / 2, halfY = (otherInner.y - inner.y) / 2;
        mesh.put(midX, midY, 168);
        mesh.put(midX + .62F * downX, midY + .62F * downY, 1);
        mesh.put(midX + .78F * downX, midY + .78F * downY, 2);
        mesh.put(midX + .72F * downX - halfX, midY + .72F * downY - halfY, 48);
        mesh.put(midX + .72F * downX + halfX, midY + .72F * downY + halfY, 278);

        // The oval's box frames the fill and the depth.
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int slot : mesh.contours.get(FaceContour.FACE)) {
            left = Math.min(left, mesh.x[slot]);
            right = Math.max(right, mesh.x[slot]);
            top = Math.min(top, mesh.y[slot]);
            bottom = Math.max(bottom, mesh.y[slot]);
        }
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        float a = Math.max(1F, (right - left) / 2), b = Math.max(1F, (bottom - top) / 2);
        mesh.fill(cx, cy, a, b);

        // Free vertex numbers go, in order, to the slots that have none.
        boolean[] taken = new boolean[SIZE];
        for (int number : mesh.id) if (number >= 0) taken[number] = true;
        int free = 0;
        for (int slot = 0; slot < SIZE; slot++) {
            if (mesh.id[slot] >= 0) continue;
            while (taken[free]) free++;
            mesh.id[slot] = free;
            taken[free] = true;
        }

        PointF tip = mesh.at(1);
        float noseLength = Math.max(1F, (float) Math.hypot(tip.x - midX, tip.y - midY));
        FaceMeshPoint[] points = new FaceMeshPoint[SIZE], bySlot = new FaceMeshPoint[SIZE];
        for (int slot = 0; slot < SIZE; slot++) {
            float u = (mesh.x[slot] - cx) / a, v = (mesh.y[slot] - cy) / b;
            float nu = (mesh.x[slot] - tip.x) / (.12F * a);
            float nv = (mesh.y[slot] - tip.y) / (.6F * noseLength);
            float z = -.45F * a * (float) Math.sqrt(Math.max(0F, 1 - u * u - v * v))
                    - .2F * a * (float) Math.exp(-(nu * nu + nv * nv));
            int number = mesh.id[slot];
            PointF3D position = PointF3D.from(mesh.x[slot], mesh.y[slot], z);
            bySlot[slot] = points[number] = new FaceMeshPoint(number, position);
        }
        List<Triangle<FaceMeshPoint>> triangles = new ArrayList<>();
        for (int[] t : triangulate(mesh.x, mesh.y)) {
            triangles.add(new Triangle<>(bySlot[t[0]], bySlot[t[1]], bySlot[t[2]]));
        }
        Map<Integer, List<FaceMeshPoint>> lines = new HashMap<>();
        for (Map.Entry<Integer, int[]> contour : mesh.contours.entrySet()) {
            List<FaceMeshPoint> line = new ArrayList<>();
            for (int slot : contour.getValue()) line.add(bySlot[slot]);
            lines.put(contour.getKey(), line);
        }
        return new FaceMesh(Arrays.asList(points), triangles, lines);
    }

    /** Adds a face contour's points; fixed holds {position, number} pairs for a nominal length. */
    private void contour(Face face, int type, int nominal, int... fixed) {
        FaceContour source = face.getContour(type);
        List<PointF> line = source == null ? new ArrayList<>() : source.getPoints();
        int[] slots = new int[line.size()];
        for (int i = 0; i < slots.length; i++) slots[i] = put(line.get(i).x, line.get(i).y, -1);
        for (int i = 0; i + 1 < fixed.length && slots.length > 0; i += 2) {
            int position = Math.round((float) fixed[i] * slots.length / nominal) % slots.length;
            id[slots[position]] = fixed[i + 1];
        }
        contours.put(type, slots);
    }

    private int put(float px, float py, int number) {
        x[count] = px;
        y[count] = py;
        id[count] = number;
        return count++;
    }

    private PointF at(int number) {
        for (int slot = 0; slot < count; slot++) {
            if (id[slot] == number) return new PointF(x[slot], y[slot]);
        }
        throw new IllegalStateException("Face has no feature for mesh point " + number);
    }

    /**
     * Fills the free slots with sunflower-spiral points inside the oval, skipping those closer than
     * about half the mean spacing to a feature vertex; if too few are clear, the nearest are used.
     */
    private void fill(float cx, float cy, float a, float b) {
        int features = count, want = SIZE - count;
        float clear = .55F * (float) Math.sqrt(Math.PI * a * b / SIZE);
        List<float[]> kept = new ArrayList<>(), crowded = new ArrayList<>();
        for (int total = want; kept.size() < want && total <= 8 * want;
                total += Math.max(1, (want - kept.size()) / 2)) {
            kept.clear();
            crowded.clear();
            for (int k = 0; k < total; k++) {
                double r = .96 * Math.sqrt((k + .5) / total), angle = k * GOLDEN;
                float px = cx + a * (float) (r * Math.cos(angle));
                float py = cy + b * (float) (r * Math.sin(angle));
                boolean near = false;
                for (int slot = 0; slot < features && !near; slot++) {
                    near = Math.hypot(px - x[slot], py - y[slot]) < clear;
                }
                (near ? crowded : kept).add(new float[]{px, py});
            }
        }
        kept.addAll(crowded);
        for (int i = 0; i < want; i++) put(kept.get(i)[0], kept.get(i)[1], -1);
    }

    /** Bowyer–Watson Delaunay triangulation of all slots; returns slot triples. */
    private static List<int[]> triangulate(float[] xs, float[] ys) {
        int n = xs.length;
        double[] px = new double[n + 3], py = new double[n + 3];
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            px[i] = xs[i];
            py[i] = ys[i];
            minX = Math.min(minX, px[i]);
            maxX = Math.max(maxX, px[i]);
            minY = Math.min(minY, py[i]);
            maxY = Math.max(maxY, py[i]);
        }
        // A triangle far larger than the points encloses them all; it is removed at the end.
        double span = Math.max(maxX - minX, maxY - minY) + 1;
        double mx = (minX + maxX) / 2, my = (minY + maxY) / 2;
        px[n] = mx - 20 * span;
        py[n] = my - span;
        px[n + 1] = mx + 20 * span;
        py[n + 1] = my - span;
        px[n + 2] = mx;
        py[n + 2] = my + 20 * span;
        List<Tri> triangles = new ArrayList<>();
        triangles.add(new Tri(n, n + 1, n + 2, px, py));
        for (int p = 0; p < n; p++) {
            // Triangles whose circumcircle holds the point go; their outer edges fan to the point.
            Map<Long, int[]> edges = new HashMap<>();
            for (Iterator<Tri> it = triangles.iterator(); it.hasNext(); ) {
                Tri t = it.next();
                double dx = px[p] - t.cx, dy = py[p] - t.cy;
                if (dx * dx + dy * dy >= t.r2) continue;
                it.remove();
                for (int[] edge : new int[][]{{t.a, t.b}, {t.b, t.c}, {t.c, t.a}}) {
                    long key = (long) Math.min(edge[0], edge[1]) << 32 | Math.max(edge[0], edge[1]);
                    if (edges.remove(key) == null) edges.put(key, edge);
                }
            }
            for (int[] edge : edges.values()) triangles.add(new Tri(edge[0], edge[1], p, px, py));
        }
        List<int[]> result = new ArrayList<>();
        for (Tri t : triangles) {
            if (t.a < n && t.b < n && t.c < n) result.add(new int[]{t.a, t.b, t.c});
        }
        return result;
    }

    /** A triangle of point numbers with its circumcircle. */
    private static final class Tri {
        final int a, b, c;
        final double cx, cy, r2;

        Tri(int a, int b, int c, double[] x, double[] y) {
            this.a = a;
            this.b = b;
            this.c = c;
            double d = 2 * (x[a] * (y[b] - y[c]) + x[b] * (y[c] - y[a]) + x[c] * (y[a] - y[b]));
            double sa = x[a] * x[a] + y[a] * y[a];
            double sb = x[b] * x[b] + y[b] * y[b];
            double sc = x[c] * x[c] + y[c] * y[c];
            if (Math.abs(d) < 1e-12) {
                // Collinear: treated as holding every point, so the next insertion replaces it.
                cx = cy = 0;
                r2 = Double.POSITIVE_INFINITY;
            } else {
                cx = (sa * (y[b] - y[c]) + sb * (y[c] - y[a]) + sc * (y[a] - y[b])) / d;
                cy = (sa * (x[c] - x[b]) + sb * (x[a] - x[c]) + sc * (x[b] - x[a])) / d;
                r2 = (x[a] - cx) * (x[a] - cx) + (y[a] - cy) * (y[a] - cy);
            }
        }
    }
}
