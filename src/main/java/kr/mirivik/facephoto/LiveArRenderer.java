/*
 * Draws one of three face effects over a canvas from a face mesh supplied by a PortraitSurface:
 * flat x, y, z per vertex plus triangle index triples. draw caches the mesh and its screen-space
 * x, y only when the source object changes, then dispatches to makeup, mask or glasses. makeup
 * uses clip paths built from landmark outlines. mask shades the sorted mesh with per-vertex
 * lighting. glasses builds a head frame from mesh vertices, traces wire curves in it, and hides
 * segments behind the face using a coarse depth grid rebuilt each call. Shared Paint and Path
 * objects are reused across effects, so each effect resets the style, shader and fill type it
 * depends on.
 */
package kr.mirivik.facephoto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Arrays;

/**
 * Not thread-safe: every draw mutates shared buffers and the cached mesh, so calls must come from
 * one thread.
 */
final class LiveArRenderer {
    enum Effect { GLASSES, MASK, MAKEUP }

    /**
     * Index lists into the mesh; order matters because polygon and lipContour connect them in
     * sequence.
     */
    private static final int[] OVAL = {10,338,297,332,284,251,389,356,454,323,361,288,397,365,379,378,400,377,152,148,176,149,150,136,172,58,132,93,234,127,162,21,54,103,67,109};
    /**
     * LIPS and OPENING are paired by position, so lipContour needs both to have the same length,
     * 20 here.
     */
    private static final int[] LIPS = {61,185,40,39,37,0,267,269,270,409,291,375,321,405,314,17,84,181,91,146}, OPENING = {78,191,80,81,82,13,312,311,310,415,308,324,318,402,317,14,87,178,88,95};
    /**
     * Band k uses LIP_INSETS[k] and LIP_OPACITY[k]; higher bands are narrower and more opaque.
     */
    private static final float[] LIP_INSETS = {0f,.045f,.1f,.17f}, LIP_OPACITY={.06f,.09f,.13f,.18f};
    private static final int[] EYE_A = {33,7,163,144,145,153,154,155,133,173,157,158,159,160,161,246}, EYE_B = {263,249,390,373,374,380,381,382,362,398,384,385,386,387,388,466};
    private static final int[] VISOR={127,103,67,9,297,332,356,454,345,280,327,2,98,50,116,234};

    /**
     * Software z-buffer: rasterizes the mesh into an 80 by 80 grid that keeps the smallest z per
     * cell, so smaller z means nearer.
     */
    static final class FaceDepth {
        private static final int N = 80;
        private final float[] samples = new float[N * N];
        private float left, top, scale;

        void update(float[] vertices, int[] triangles) {
            left = Float.MAX_VALUE; top = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (int i = 0; i < vertices.length; i += 3) {
                left = Math.min(left, vertices[i]);
                top = Math.min(top, vertices[i + 1]);
                right = Math.max(right, vertices[i]);
                bottom = Math.max(bottom, vertices[i + 1]);
            }
            // One uniform scale fits the larger side of the bounding box into cells 0..79, e.g.
            // 200 by 300 units gives 79/300, about 0.263; the max with 1 avoids dividing by zero
            // on a collapsed mesh.
            scale = (N - 1f) / Math.max(1f, Math.max(right - left, bottom - top));
            Arrays.fill(samples, Float.POSITIVE_INFINITY);
            for (int t = 0; t < triangles.length; t += 3) {
                int a = triangles[t] * 3, b = triangles[t + 1] * 3, c = triangles[t + 2] * 3;
                float ax = (vertices[a] - left) * scale, ay = (vertices[a + 1] - top) * scale;
                float bx = (vertices[b] - left) * scale, by = (vertices[b + 1] - top) * scale;
                float cx = (vertices[c] - left) * scale, cy = (vertices[c + 1] - top) * scale;
                float det = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
                // Degenerate triangles are skipped so the barycentric division below cannot blow
                // up.
                if (Math.abs(det) < .0001f) continue;
                int x0 = Math.max(0, (int) Math.ceil(Math.min(ax, Math.min(bx, cx))));
                int x1 = Math.min(N - 1, (int) Math.floor(Math.max(ax, Math.max(bx, cx))));
                int y0 = Math.max(0, (int) Math.ceil(Math.min(ay, Math.min(by, cy))));
                int y1 = Math.min(N - 1, (int) Math.floor(Math.max(ay, Math.max(by, cy))));
                for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
                    float fx = x - ax, fy = y - ay;
                    // u and v are the barycentric weights of b and c; the cell centre lies inside
                    // when both are non-negative and their sum is at most 1.
                    float u = (fx * (cy - ay) - fy * (cx - ax)) / det;
                    float v = (fy * (bx - ax) - fx * (by - ay)) / det;
                    if (u < 0 || v < 0 || u + v > 1) continue;
                    float depth = vertices[a + 2] + u * (vertices[b + 2] - vertices[a + 2]) + v * (vertices[c + 2] - vertices[a + 2]);
                    int index = y * N + x;
                    samples[index] = Math.min(depth, samples[index]);
                }
            }
        }

        float at(float x, float y) {
            int sx = Math.round((x - left) * scale), sy = Math.round((y - top) * scale);
            // Points off the grid read as infinitely far, so anything tested there counts as
            // visible.
            return sx < 0 || sy < 0 || sx >= N || sy >= N ? Float.POSITIVE_INFINITY : samples[sy * N + sx];
        }
    }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path(), detail = new Path();
    private final RectF bounds = new RectF();
    /**
     * Sized for 468 vertices; screen holds x, y pairs and normals x, y, z triples.
     */
    private final float[] screen = new float[468 * 2], normals = new float[468 * 3];
    private final int[] colors = new int[468];
    /**
     * Room for at most 2048 triangles; order packs a depth key with a triangle index for sorting.
     */
    private final long[] order = new long[2048];
    private final short[] indices = new short[2048 * 3];
    private final FaceDepth depth = new FaceDepth();
    private final float[] right = new float[3], down = new float[3], front = new float[3], origin = new float[3];
    private final Matrix cheekMatrix = new Matrix();
    private final float[] cheekValues = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private final RadialGradient blush = new RadialGradient(0, 0, 1, new int[]{0xDBB24B62, 0x77CA5B69, 0x00D86C72}, new float[]{0, .48f, 1}, Shader.TileMode.CLAMP);
    private PortraitSurface surface;
    private float[] xyz;
    private int[] triangles;
    private boolean priorVisible;
    private float eyeWidth, bridgeHeight;

    void draw(Canvas canvas, PortraitSurface source, Effect effect, float alpha) {
        // The negated comparison also rejects NaN alpha.
        if (source == null || effect == null || !(alpha > 0)) return;
        // The mesh arrays and the screen copy are refreshed only when a different source object
        // arrives.
        if (surface != source) { xyz = source.xyz(); triangles = source.triangles(); surface = source; for (int i = 0; i < screen.length / 2; i++) { screen[i*2] = xyz[i*3]; screen[i*2+1] = xyz[i*3+1]; } }
        alpha = Math.min(1, alpha);
        switch (effect) { case MAKEUP -> makeup(canvas, alpha); case MASK -> mask(canvas, alpha); case GLASSES -> glasses(canvas, alpha); }
    }

    private float x(int i) { return xyz[i * 3]; }
    private float y(int i) { return xyz[i * 3 + 1]; }
    private float z(int i) { return xyz[i * 3 + 2]; }

    /**
     * Scales the outline about the mean of its points, so radius 1.12 pushes each point 12%
     * further out.
     */
    private void polygon(Path target, int[] ids, float radius) {
        float cx = 0, cy = 0;
        for (int id : ids) { cx += x(id); cy += y(id); }
        cx /= ids.length; cy /= ids.length;
        for (int i = 0; i < ids.length; i++) {
            float px = cx + (x(ids[i]) - cx) * radius, py = cy + (y(ids[i]) - cy) * radius;
            if (i == 0) target.moveTo(px, py); else target.lineTo(px, py);
        }
        target.close();
    }

    /**
     * setAlpha after setColor replaces the colour's own alpha with the given fraction.
     */
    private void fill(int color, float alpha) { p.setStyle(Paint.Style.FILL); p.setShader(null); p.setColor(color); p.setAlpha(Math.round(255 * alpha)); }

    private void makeup(Canvas canvas, float alpha) {
        // Everything is confined to the face oval; the outer save is restored at the end.
        int save = canvas.save(); path.rewind(); polygon(path, OVAL, 1); canvas.clipPath(path);
        detail.rewind(); polygon(detail, EYE_A, 1.12f); polygon(detail, EYE_B, 1.12f); polygon(detail, LIPS, 1.03f);
        // Eyes and lips, slightly enlarged, are cut out only while the cheeks are drawn.
        int outside = canvas.save(); canvas.clipOutPath(detail);
        cheek(canvas, 50, 234, 98, 172, alpha); cheek(canvas, 280, 454, 327, 397, alpha); canvas.restoreToCount(outside);
        // Lip bands are clipped to the lip outline minus the mouth opening.
        path.rewind(); polygon(path, LIPS, 1); canvas.clipPath(path); detail.rewind(); polygon(detail, OPENING, 1); canvas.clipOutPath(detail);
        // With even-odd fill, the two contours of one band leave only the ring between them
        // painted. Band 0 (ratios 0 and 1) covers the whole lip, while band 3 (ratios 0.17 and
        // 0.83) covers only the middle strip, so the colour builds up toward the lip centre.
        // rewind resets the fill type, so each band sets it again.
        for (int band = 0; band < LIP_INSETS.length; band++) {
            path.rewind(); path.setFillType(Path.FillType.EVEN_ODD); lipContour(path, LIP_INSETS[band]); lipContour(path, 1 - LIP_INSETS[band]);
            fill(0xFFB33353, LIP_OPACITY[band] * alpha); canvas.drawPath(path, p);
        }
        // Restores the default fill type because path is reused by other effects.
        path.setFillType(Path.FillType.WINDING); canvas.restoreToCount(save);
    }

    private void lipContour(Path target, float ratio) {
        for (int i = 0; i < LIPS.length; i++) {
            // Interpolates from each outer lip point toward its paired opening point; ratio 0 is
            // the outer outline and 1 the opening.
            float px = x(LIPS[i]) + (x(OPENING[i]) - x(LIPS[i])) * ratio, py = y(LIPS[i]) + (y(OPENING[i]) - y(LIPS[i])) * ratio;
            if (i == 0) target.moveTo(px, py); else target.lineTo(px, py);
        }
        target.close();
    }

    private void cheek(Canvas canvas, int anchor, int sideA, int sideB, int below, float alpha) {
        // Builds an affine matrix that maps the unit circle to an ellipse: the x axis is 0.44 of
        // the sideA to sideB vector, the y axis is 0.37 of the anchor to below vector, and the
        // centre is the anchor.
        cheekValues[0] = (x(sideA) - x(sideB)) * .44f; cheekValues[3] = (y(sideA) - y(sideB)) * .44f;
        cheekValues[1] = (x(below) - x(anchor)) * .37f; cheekValues[4] = (y(below) - y(anchor)) * .37f;
        // A determinant below 1 means the ellipse would have almost no area, so nothing is drawn.
        if (Math.abs(cheekValues[0] * cheekValues[4] - cheekValues[3] * cheekValues[1]) < 1) return;
        cheekValues[2] = x(anchor); cheekValues[5] = y(anchor); cheekMatrix.setValues(cheekValues);
        // The gradient sits in unit-circle space, so concat stretches it along with the circle.
        int save = canvas.save(); canvas.concat(cheekMatrix); fill(0xFFFFFFFF, .4f * alpha); p.setShader(blush);
        canvas.drawCircle(0, 0, 1, p); p.setShader(null); canvas.restoreToCount(save);
    }

    private void mask(Canvas canvas, float alpha) {
        path.rewind(); polygon(path, VISOR, 1); path.computeBounds(bounds, true);
        // Skips a collapsed visor outline.
        if (bounds.width() < 2 || bounds.height() < 2) return;
        int save = canvas.save(); canvas.clipPath(path); detail.rewind(); polygon(detail, EYE_A, 1.33f); polygon(detail, EYE_B, 1.33f);
        canvas.clipOutPath(detail); Arrays.fill(normals, 0);
        int count = triangles.length / 3;
        for (int t = 0; t < count; t++) {
            int a = triangles[t * 3] * 3, b = triangles[t * 3 + 1] * 3, c = triangles[t * 3 + 2] * 3;
            float ux = xyz[b] - xyz[a], uy = xyz[b + 1] - xyz[a + 1], uz = xyz[b + 2] - xyz[a + 2];
            float vx = xyz[c] - xyz[a], vy = xyz[c + 1] - xyz[a + 1], vz = xyz[c + 2] - xyz[a + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // Every face normal is turned to point toward negative z, the viewer side, so
            // neighbouring faces add up instead of cancelling.
            if (nz > 0) { nx = -nx; ny = -ny; nz = -nz; }
            // The unnormalized cross product weights each face by its area when summed into vertex
            // normals.
            for (int j = 0; j < 3; j++) { int n = triangles[t * 3 + j] * 3; normals[n] += nx; normals[n + 1] += ny; normals[n + 2] += nz; }
            // Sort key: depth in the high 32 bits, triangle index in the low 32 bits.
            order[t] = ((long) Math.round(-(xyz[a + 2] + xyz[b + 2] + xyz[c + 2]) * 256)) << 32 | t;
        }
        // Ascending sort puts the largest z sum first, so farther triangles are drawn first and
        // nearer ones cover them.
        Arrays.sort(order, 0, count);
        for (int index = 0; index < count; index++) {
            int source = (int) order[index];
            // Casting to short is lossless because vertex indices stay below 468.
            for (int j = 0; j < 3; j++) indices[index * 3 + j] = (short) triangles[source * 3 + j];
        }
        // The light points toward negative x, y and z, so normals facing the viewer and up-left
        // are brightest.
        final float lx = -.52f, ly = -.51f, lz = -.68f;
        for (int i = 0; i < colors.length; i++) {
            float nx = normals[i * 3], ny = normals[i * 3 + 1], nz = normals[i * 3 + 2];
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz), lit = length > 0 ? Math.max(0, (nx * lx + ny * ly + nz * lz) / length) : 0;
            // A normal of (0, 0, -1) gives lit 0.68 and colour (54, 134, 147); unlit vertices stay
            // at (21, 50, 80).
            colors[i] = Color.rgb(21 + Math.round(48 * lit), 50 + Math.round(123 * lit), 80 + Math.round(99 * lit));
        }
        // Drawing inside an alpha layer fades the mesh and outline together, so overlaps don't
        // build up extra opacity.
        int layer = canvas.saveLayerAlpha(bounds, Math.round(215 * alpha)); fill(0xFFFFFFFF, 1);
        // The white paint carries no shader, so the per-vertex colours are blended across each
        // triangle.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, screen.length, screen, 0, null, 0, colors, 0, indices, 0, count * 3, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(.8f, bounds.width() * .009f)); p.setColor(0xFFEDCB91);
        canvas.drawPath(detail, p); canvas.drawPath(path, p); canvas.restoreToCount(layer); canvas.restoreToCount(save);
    }

    /**
     * Normalizes in place and returns the original length, which callers use as a size.
     */
    private static float normalize(float[] v) {
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (length > 0) for (int i = 0; i < 3; i++) v[i] /= length;
        return length;
    }

    private void glasses(Canvas canvas, float alpha) {
        // The flat offsets are multiples of three, so each picks one vertex's x, y, z; right spans
        // two vertices and origin is their midpoint.
        for (int i = 0; i < 3; i++) { right[i] = xyz[789 + i] - xyz[99 + i]; down[i] = xyz[456 + i] - xyz[30 + i]; origin[i] = (xyz[99 + i] + xyz[789 + i]) * .5f; }
        // eyeWidth becomes the unit for every glasses coordinate; too small a span skips drawing.
        eyeWidth = normalize(right); if (eyeWidth < 3) return;
        float projection = right[0] * down[0] + right[1] * down[1] + right[2] * down[2];
        // Removes the part of down along right, so the axes are orthogonal before down is
        // normalized.
        for (int i = 0; i < 3; i++) down[i] -= right[i] * projection;
        if (normalize(down) < 1) return;
        front[0] = right[2] * down[1] - right[1] * down[2]; front[1] = right[0] * down[2] - right[2] * down[0]; front[2] = right[1] * down[0] - right[0] * down[1];
        // front is turned toward the viewer, the same convention as the mask normals.
        if (front[2] > 0) for (int i = 0; i < 3; i++) front[i] = -front[i];
        float lift = 0;
        for (int i = 0; i < 3; i++) lift += (xyz[585 + i] - origin[i]) * front[i] / eyeWidth;
        // lift is one vertex's height in front of origin, in eye widths; e.g. lift 0.2 gives
        // bridgeHeight 0.255, clamped to 0.1..0.57.
        bridgeHeight = Math.max(.1f, Math.min(.57f, lift + .055f)); depth.update(xyz, triangles); path.rewind();
        for (int side = -1; side <= 1; side += 2) {
            // Each new curve resets priorVisible, so its first visible point starts a new subpath
            // instead of joining the last curve.
            priorVisible = false;
            // Arm of 25 points running outward, down, and back by 0.62 eye widths from the frame.
            for (int i = 0; i <= 24; i++) { float t = i / 24f; point(side * (.57f + .12f * t), -.03f + .13f * t, bridgeHeight - .09f - .62f * t); }
            priorVisible = false;
            for (int i = 0; i <= 64; i++) {
                double a = Math.PI * 2 * i / 64;
                float cx = (float) Math.cos(a), cy = (float) Math.sin(a);
                // Raising cosine and sine to powers below 1, sign kept, squares the circle into a
                // rounded rim; i=64 repeats i=0 to close it.
                float p2 = (float) Math.copySign(Math.pow(Math.abs(cx), .79), cx), q2 = (float) Math.copySign(Math.pow(Math.abs(cy), .8), cy);
                float rxrel = .307f + .27f * p2, zrel = .02f + .157f * q2 - .037f * p2;
                // The front offset falls with rxrel squared, so the rim curves back toward the
                // temples.
                point(side * rxrel, zrel, bridgeHeight - .075f * rxrel * rxrel / .34f);
            }
        }
        priorVisible = false;
        for (int i = 0; i <= 16; i++) {
            // lower runs from 0 at the ends to 1 at the centre, so the bridge arches up and
            // forward in its middle.
            float t = (i / 8f) - 1, lower = 1 - t * t;
            point(.038f * t, .058f - .052f * lower, bridgeHeight + .014f * lower);
        }
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
        // A wide dark stroke is drawn first and a thin light one on top of it, giving an outlined
        // frame.
        p.setColor(0xFF32272D); p.setAlpha(Math.round(245 * alpha)); p.setStrokeWidth(Math.max(1.4f, eyeWidth * .029f)); canvas.drawPath(path, p);
        p.setColor(0xFFC69D78); p.setAlpha(Math.round(235 * alpha)); p.setStrokeWidth(Math.max(.6f, eyeWidth * .01f)); canvas.drawPath(path, p);
    }

    private void point(float rx, float ry, float rz) {
        float sx = origin[0] + (right[0] * rx + down[0] * ry + front[0] * rz) * eyeWidth;
        float sy = origin[1] + (right[1] * rx + down[1] * ry + front[1] * rz) * eyeWidth;
        float vz = origin[2] + eyeWidth * (right[2] * rx + down[2] * ry + front[2] * rz);
        // Hidden if it lies behind the face depth by more than 1.2% of eyeWidth; the tolerance
        // keeps points resting on the skin.
        boolean visible = vz <= depth.at(sx, sy) + .012f * eyeWidth;
        // A hidden point breaks the line, and the next visible one starts a fresh subpath with
        // moveTo.
        if (visible) if (priorVisible) path.lineTo(sx, sy); else path.moveTo(sx, sy);
        priorVisible = visible;
    }
}
