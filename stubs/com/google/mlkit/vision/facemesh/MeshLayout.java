/*
 * Stand-in for the model behind ML Kit's face mesh, written for this project; it is not ML Kit's
 * code, and its layout is its own, not MediaPipe's topology. It builds a 468-vertex mesh over one
 * face found by the face-detection stand-in:
 * - the face's contours become mesh vertices as they are (36 oval, 2 x 16 eye, 4 x 5 brow, 11 + 9
 *   lip points); 20 inner-lip vertices lie where the lips meet, halfway between the lip lines in the
 *   upper line's columns (its upper and lower half on the same points, as closed lips), and twelve
 *   more are placed from the eyes, the oval's top and the upper lip;
 * - the oval, the eyes and the lips carry, in order, the vertex numbers of the outlines the app
 *   draws (the oval 10 ... 109 from the top clockwise; each eye from its outer corner under the
 *   lower lid and back over the upper, 33 ... 246 and 263 ... 466; the outer lip 61 ... 146 and the
 *   inner lip 78 ... 95 from the left corner over the upper lip and back under the lower). So 10 is
 *   the top of the oval, 152 the chin, 127/234 and 356/454 the oval's image-left and image-right
 *   sides 20 and 10 degrees above its middle, 172/397 the jaw; 33/133 and 263/362 the outer/inner
 *   corners of the image-left and image-right eye, 159/386 the middle of their upper lids and
 *   145/374 of their lower lids; 61/291 the mouth corners, 13/14 the middle of the inner lip.
 *   105/334 are the middle of the image-left and image-right brow tops; 168 lies between the eyes,
 *   1 is the nose tip, 2 below it, 48/278 the nostril wings, 98/327 beside the nose above them,
 *   9 the forehead's middle, 116/345 under the eyes' outer parts and 50/280 on the cheeks. Every
 *   other vertex takes one of the remaining numbers;
 * - the rest of the 468 are spread evenly over the oval on a sunflower spiral, keeping clear of the
 *   feature vertices, and everything is joined by a Delaunay triangulation (Bowyer–Watson), in
 *   which a vertex on the place of an earlier one (the inner lip's corners and lower half) joins no
 *   triangle;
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
        // Each contour's points take, in order, the numbers of the outline the app draws over it:
        // the oval from the top clockwise, each eye from its image-left corner over the upper lid,
        // the lips from the left corner over the upper lip and back under the lower.
        mesh.contour(face, FaceContour.FACE, 10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361,
                288, 397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93,
                234, 127, 162, 21, 54, 103, 67, 109);
        mesh.contour(face, FaceContour.RIGHT_EYE, 33, 246, 161, 160, 159, 158, 157, 173, 133, 155,
                154, 153, 145, 144, 163, 7);
        mesh.contour(face, FaceContour.LEFT_EYE, 362, 398, 384, 385, 386, 387, 388, 466, 263, 249,
                390, 373, 374, 380, 381, 382);
        mesh.contour(face, FaceContour.RIGHT_EYEBROW_TOP, -1, -1, 105);
        mesh.contour(face, FaceContour.RIGHT_EYEBROW_BOTTOM);
        mesh.contour(face, FaceContour.LEFT_EYEBROW_TOP, -1, -1, 334);
        mesh.contour(face, FaceContour.LEFT_EYEBROW_BOTTOM);
        mesh.contour(face, FaceContour.UPPER_LIP_TOP, 61, 185, 40, 39, 37, 0, 267, 269, 270, 409,
                291);
        mesh.contour(face, FaceContour.LOWER_LIP_BOTTOM, 375, 321, 405, 314, 17, 84, 181, 91, 146);

        // The inner lip lies where the lips meet, halfway between the upper and the lower lip line
        // in each of the upper line's columns: its upper half left to right, then its lower half
        // right to left over the same points.
        int[] lip = mesh.contours.get(FaceContour.UPPER_LIP_TOP);
        int[] lower = mesh.contours.get(FaceContour.LOWER_LIP_BOTTOM);
        int[] opening = {78, 191, 80, 81, 82, 13, 312, 311, 310, 415, 308, 324, 318, 402, 317, 14,
                87, 178, 88, 95};
        for (int i = 0; i < opening.length; i++) {
            int column = i < lip.length ? i : 2 * (lip.length - 1) - i;
            int below = column == 0 || column == lip.length - 1 ? lip[column]
                    : lower[lower.length - column];
            mesh.put((mesh.x[lip[column]] + mesh.x[below]) / 2,
                    (mesh.y[lip[column]] + mesh.y[below]) / 2, opening[i]);
        }

        // Nose: along the line from between the inner eye corners to the top of the upper lip.
        PointF inner = mesh.at(133), otherInner = mesh.at(362);
        PointF mouth = new PointF(mesh.x[lip[lip.length / 2]], mesh.y[lip[lip.length / 2]]);
        float midX = (inner.x + otherInner.x) / 2, midY = (inner.y + otherInner.y) / 2;
        float downX = mouth.x - midX, downY = mouth.y - midY;
        float halfX = (otherInner.x - inner.x) / 2, halfY = (otherInner.y - inner.y) / 2;
        mesh.put(midX, midY, 168);
        mesh.put(midX + .62F * downX, midY + .62F * downY, 1);
        mesh.put(midX + .78F * downX, midY + .78F * downY, 2);
        mesh.put(midX + .72F * downX - halfX, midY + .72F * downY - halfY, 48);
        mesh.put(midX + .72F * downX + halfX, midY + .72F * downY + halfY, 278);
        // The band round the eyes: the forehead's middle, under the eyes' outer parts, the cheeks
        // (also the blush's centres) and the nose's sides, each eye's side from its own corners.
        PointF outer = mesh.at(33), otherOuter = mesh.at(263);
        mesh.put(mesh.at(168), mesh.at(10), .6F, 0, downX, downY, 9);
        mesh.put(outer, inner, .3F, .4F, downX, downY, 116);
        mesh.put(otherOuter, otherInner, .3F, .4F, downX, downY, 345);
        mesh.put(outer, inner, .4F, .65F, downX, downY, 50);
        mesh.put(otherOuter, otherInner, .4F, .65F, downX, downY, 280);
        mesh.put(inner, inner, 0, .6F, downX, downY, 98);
        mesh.put(otherInner, otherInner, 0, .6F, downX, downY, 327);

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

    /** Adds a face contour's points, the first ones numbered in order (-1: none). */
    private void contour(Face face, int type, int... numbers) {
        FaceContour source = face.getContour(type);
        List<PointF> line = source == null ? new ArrayList<>() : source.getPoints();
        int[] slots = new int[line.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = put(line.get(i).x, line.get(i).y, i < numbers.length ? numbers[i] : -1);
        }
        contours.put(type, slots);
    }

    private int put(float px, float py, int number) {
        x[count] = px;
        y[count] = py;
        id[count] = number;
        return count++;
    }

    /** Puts a vertex the fraction t of the way from a to b, moved by the fraction d of down. */
    private void put(PointF a, PointF b, float t, float d, float downX, float downY, int number) {
        put(a.x + t * (b.x - a.x) + d * downX, a.y + t * (b.y - a.y) + d * downY, number);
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
            // A point on an earlier one (the inner lip of closed lips) joins no triangle.
            boolean twin = false;
            for (int q = 0; q < p && !twin; q++) twin = px[q] == px[p] && py[q] == py[p];
            if (twin) continue;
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
