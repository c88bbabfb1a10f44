/*
 * Builds a fixed triangle mesh of a fox from ellipsoids, ear profiles and a two-coloured head
 * shell, then redraws it each frame from an animated expression. The constructor fills Model once
 * and sizes the per-vertex scratch arrays from its final counts, so the mesh must not grow
 * afterwards. Each draw advances the expression, moves the eye, mouth and brow vertices, and
 * rotates every non-body vertex by the head's yaw, pitch and roll. It then projects with
 * perspective, lights each vertex colour, and paints parts in order of layer and then depth with
 * one drawVertices call, dropping triangles whose screen winding is reversed.
 */
package kr.mirivik.facephoto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Arrays;

/** Renders a shaded 3D cartoon fox avatar driven by an animated expression. */
final class AvatarRenderer {
    /**
     * Rig tags stored per vertex; project uses them to pick a deformation, and BODY vertices are
     * the only ones left out of the head rotation.
     */
    private static final int HEAD = 0, BODY = 1, LEFT_EYE = 2, RIGHT_EYE = 3, MOUTH = 4, BROW = 5;

    /** Mesh built from ellipsoids, ear cones and the head shell, grouped into layered parts. */
    private static final class Model {
        /**
         * Flat xyz triples per vertex, with normals stored at unit length; they start with room
         * for 4096 vertices and 8192 triangles and are doubled on demand by vertex and rings.
         */
        private float[] pos = new float[4096 * 3], normal = new float[pos.length];
        /**
         * Per-vertex rig tag and base ARGB colour; vertex checks rig's length alone for growth, so
         * every per-vertex array must always be resized together.
         */
        private int[] rig = new int[4096], color = new int[4096];
        /**
         * Triangle vertex indices, three per face, stored as short; faces counts triangles, not
         * array entries.
         */
        private short[] face = new short[8192 * 3];
        private final ArrayList<Part> parts = new ArrayList<>();
        private int vertices, faces;

        /**
         * A contiguous run of triangles from first up to end, made by one rings call; top is the
         * first vertex of its first ring and bottom the first vertex of its last ring, whose
         * depths draw averages, and layer ranks the part before depth does.
         */
        private static final class Part {
            final int first, end, top, bottom, layer;
            Part(int first, int end, int top, int bottom, int layer) {
                this.first = first;
                this.end = end;
                this.top = top;
                this.bottom = bottom;
                this.layer = layer;
            }
        }

        /**
         * Appends one vertex, doubling every per-vertex array when rig is full; the normal is
         * divided by its own length, so it must not be zero.
         */
        private void vertex(float x, float y, float z, float nx, float ny, float nz, int rig, int color) {
            if (vertices == this.rig.length) {
                int capacity = vertices * 2;
                pos = Arrays.copyOf(pos, capacity * 3);
                normal = Arrays.copyOf(normal, capacity * 3);
                this.rig = Arrays.copyOf(this.rig, capacity);
                this.color = Arrays.copyOf(this.color, capacity);
            }
            int base = vertices * 3;
            float inverseLength = 1f / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            pos[base] = x;
            pos[base + 1] = y;
            pos[base + 2] = z;
            normal[base] = nx * inverseLength;
            normal[base + 1] = ny * inverseLength;
            normal[base + 2] = nz * inverseLength;
            this.rig[vertices] = rig;
            this.color[vertices++] = color;
        }

        /**
         * Stitches lat+1 rings of lon vertices, already appended from start, into lat*lon quads of
         * two triangles each, wrapping the last column back to the first with % lon. With lat 12
         * and lon 20 the grid holds 260 vertices and gets 480 triangles, recorded as one Part.
         */
        private void rings(int layer, int start, int lat, int lon) {
            int required = (faces + lat * lon * 2) * 3;
            // Grows to at least the exact need or to double the current size, so repeated calls do
            // not resize every time.
            if (required > face.length) face = Arrays.copyOf(face, Math.max(required, face.length * 2));
            for (int y = 0; y < lat; y++) for (int x = 0; x < lon; x++) {
                // k is the vertex at ring y, column x, and k + lon is the same column one ring
                // further on, so ring lat is the last one read.
                int k = start + y * lon + x, next = start + y * lon + (x + 1) % lon;
                face[faces * 3] = (short) k;
                face[faces * 3 + 1] = (short) next;
                face[faces * 3 + 2] = (short) (k + lon);
                face[faces * 3 + 3] = (short) next;
                face[faces * 3 + 4] = (short) (next + lon);
                face[faces * 3 + 5] = (short) (k + lon);
                faces += 2;
            }
            parts.add(new Part(faces - lat * lon * 2, faces, start, start + lat * lon, layer));
        }

        /**
         * Appends an ellipsoid with radii rx, ry, rz around (cx, cy, cz), turned by angle in the
         * x-y plane, as lat+1 rings of lon vertices. Latitude runs from -π/2 to π/2, so the first
         * and last rings collapse onto the poles at y = cy ∓ ry before rotation.
         */
        void oval(
                int layer,
                int rig,
                float cx,
                float cy,
                float cz,
                float rx,
                float ry,
                float rz,
                float angle,
                int color,
                int lat,
                int lon) {
            int start = vertices;
            float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
            for (int y = 0; y <= lat; y++) {
                double t = (y / (double) lat - .5) * Math.PI;
                float cy2 = (float) Math.sin(t), r = (float) Math.cos(t);
                for (int x = 0; x < lon; x++) {
                    double a = x * 2 * Math.PI / lon;
                    float ux = (float) Math.sin(a) * r, uz = (float) Math.cos(a) * r;
                    float px = ux * rx, py = cy2 * ry, pz = uz * rz;
                    // An ellipsoid's normal is the unit-sphere point divided by each radius; it
                    // gets the same in-plane rotation as the position.
                    float nx = ux / rx, ny = cy2 / ry;
                    vertex(cx + c * px - s * py, cy + s * px + c * py, cz + pz, c * nx - s * ny, s * nx + c * ny, uz / rz, rig, color);
                }
            }
            rings(layer, start, lat, lon);
        }

        /**
         * Builds the head shell as 36 rings of 64 vertices, split into an upper cap coloured with
         * the first argument and a lower part coloured with the second.
         */
        void foxHead(int cream, int face) {
            int start = vertices, lat = 35, lon = 64;
            for (int y = 0; y <= lat; y++)
                for (int x = 0; x < lon; x++) {
                    double a = x * 2 * Math.PI / lon, sa = Math.sin(a), ca = Math.cos(a);
                    // Latitude of the colour boundary at this longitude: asin(.39) at the front (a
                    // = 0), asin(.02) at the sides and asin(.67) at the back, so the boundary dips
                    // lowest behind, less in front and barely at the sides.
                    double limit = Math.asin(.39 - .37 * sa * sa + .28 * Math.max(0, -ca));
                    double t;
                    // Rings 0 to 20 run from the top pole to just above the boundary and rings 21
                    // to 35 from just below it to the bottom pole; the .024 margin on each side
                    // makes the triangles between rings 20 and 21 a thin band where the two vertex
                    // colours blend.
                    if (y <= 20) t = -Math.PI / 2 + (limit + Math.PI / 2 - .024) * y / 20;
                    else t = limit + .024 + (Math.PI / 2 - limit - .024) * (y - 21) / 14;
                    float ux = (float) (sa * Math.cos(t)), uy = (float) Math.sin(t), uz = (float) (ca * Math.cos(t));
                    vertex(ux * .725f, uy * .686f, uz * .515f, ux / .725f, uy / .686f, uz / .515f, HEAD, y <= 20 ? cream : face);
                }
            rings(7, start, lat, lon);
        }

        /**
         * Builds one ear as five elliptical cross-sections of 16 vertices along a fixed profile
         * from the tip (index 0) to the base, mirrored to negative x when side is -1. The inner
         * ear reuses the profile shrunk about (.480, -.550), is moved forward in z, and sits on
         * layer 6 above the outer ear's layer 5.
         */
        void ear(int side, boolean inner) {
            float[] x = {.630f, .627f, .565f, .480f, .465f}, y = {-1.015f, -.963f, -.761f, -.510f, -.405f};
            float[] w = {.008f, .057f, .151f, .225f, .195f}, h = {.009f, .045f, .095f, .148f, .120f};
            int start = vertices, lat = 4, lon = 16;
            for (int j = 0; j < 5; j++)
                for (int i = 0; i < lon; i++) {
                    double a = i * 2 * Math.PI / lon;
                    float s = (float) Math.sin(a), c = (float) Math.cos(a);
                    float ex = x[j] + w[j] * s, ey = y[j], ez = -.015f + h[j] * c;
                    if (inner) {
                        ex = .480f + (ex - .480f) * .65f;
                        ey = -.550f + (ey + .550f) * .67f;
                        ez = .084f + (ez + .015f) * .67f;
                    }
                    // The normal follows the ring around with a constant -.35 upward tilt; the two
                    // tip rings get the darker outer colour.
                    vertex(
                            side * ex,
                            ey,
                            ez,
                            side * s,
                            -.35f,
                            c,
                            HEAD,
                            inner ? 0xffbe706c : j < 2 ? 0xff6c463f : 0xffd58146);
                }
            // Remembers the first new triangle so the swap below touches only this ear's faces.
            int mark = faces;
            rings(inner ? 6 : 5, start, lat, lon);
            // Mirrored ears need reversed winding to stay front-facing.
            if (side < 0) for (int i = mark; i < faces; i++) {
                // Swapping the second and third index flips the sign of the screen area that draw
                // tests, so the mirrored ear is not culled.
                short tmp = face[i * 3 + 1];
                face[i * 3 + 1] = face[i * 3 + 2];
                face[i * 3 + 2] = tmp;
            }
        }
    }

    /**
     * Animated state read by project: head angles and offsets, eye openness, mouth opening, width
     * and smile.
     */
    private final AvatarExpression expression = new AvatarExpression();
    private final Model model = new Model();
    /**
     * Per-frame scratch sized once from the finished mesh: screen x and y per vertex, rotated z
     * per vertex, lit colour per vertex, one sort key per part, and the indices of visible
     * triangles.
     */
    private final float[] projected, depth;
    private final int[] colors;
    private final long[] sorted;
    private final short[] indices;
    private final Paint surface = new Paint(Paint.ANTI_ALIAS_FLAG), background = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Size the background gradient was last built for; both start at zero, so the first draw
     * always builds it.
     */
    private int gradientW, gradientH;

    /**
     * buildFox must run before the scratch arrays are allocated, because their lengths come from
     * the model's final vertex, part and face counts.
     */
    AvatarRenderer() {
        buildFox();
        projected = new float[model.vertices * 2];
        depth = new float[model.vertices];
        colors = new int[model.vertices];
        sorted = new long[model.parts.size()];
        indices = new short[model.faces * 3];
        surface.setColor(Color.WHITE);
    }

    void draw(
            Canvas canvas,
            float[] energy,
            int frequency,
            int power,
            boolean playing,
            long frame) {
        draw(canvas, energy, frequency, power, playing, frame,
                canvas.getWidth(), canvas.getHeight());
    }

    /** Draws at an explicit size instead of the canvas size. */
    void draw(
            Canvas canvas,
            float[] energy,
            int frequency,
            int power,
            boolean playing,
            long frame,
            int width,
            int height) {
        // Returns before updating the expression, so a call with no area does not advance the
        // animation.
        if (width <= 0 || height <= 0) return;
        expression.update(energy, frequency, power, playing, frame);
        // The radial gradient depends only on size, so it is rebuilt only when the size changes.
        if (width != gradientW || height != gradientH) {
            background.setShader(new RadialGradient(
                    width * .47f,
                    height * .42f,
                    Math.max(width, height) * .78f,
                    new int[]{0xff44777c, 0xff243e50, 0xff111d31},
                    new float[]{0, .57f, 1},
                    Shader.TileMode.CLAMP));
            gradientW = width;
            gradientH = height;
        }
        canvas.drawRect(0, 0, width, height, background);
        project(width, height);
        // Sort parts by layer first, then by average depth.
        for (int i = 0; i < model.parts.size(); i++) {
            Model.Part part = model.parts.get(i);
            // A part's depth is the mean rotated z of its first and last ring starts; larger z is
            // nearer the camera.
            float d = (depth[part.top] + depth[part.bottom]) * .5f;
            // Adding 4 keeps the key non-negative while d stays above -4; d = .5 gives 450000,
            // well inside the 32 bits between the layer and index fields.
            int zKey = Math.round((d + 4) * 100000);
            // Layer in bits 48 and up, depth in bits 16 to 47 and part index in the low 16 bits,
            // so an ascending sort paints lower layers first and, within a layer, farther parts
            // before nearer ones.
            sorted[i] = ((long) part.layer << 48) | ((long) zKey << 16) | i;
        }
        Arrays.sort(sorted);
        int draw = 0;
        for (long key : sorted) {
            Model.Part part = model.parts.get((int) (key & 0xffff));
            for (int f = part.first; f < part.end; f++) {
                short a = model.face[f * 3];
                short b = model.face[f * 3 + 1];
                short c = model.face[f * 3 + 2];
                float ax = projected[a * 2], ay = projected[a * 2 + 1];
                // Twice the signed screen area of the triangle; zero or negative means it is
                // degenerate or wound the other way on screen, and it is skipped.
                float area = (projected[b * 2] - ax) * (projected[c * 2 + 1] - ay)
                        - (projected[b * 2 + 1] - ay) * (projected[c * 2] - ax);
                if (area <= 0) continue;
                indices[draw++] = a;
                indices[draw++] = b;
                indices[draw++] = c;
            }
        }
        // projected.length counts floats, two per vertex; only the first draw indices, the visible
        // triangles, are drawn.
        canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES, projected.length, projected, 0, null, 0, colors, 0, indices, 0, draw, surface);
    }

    /**
     * Deforms, rotates, projects and lights every vertex into projected, depth and colors from the
     * current expression.
     */
    private void project(int width, int height) {
        float cy = (float) Math.cos(expression.yaw), sy = (float) Math.sin(expression.yaw);
        float cx = (float) Math.cos(expression.pitch), sx = (float) Math.sin(expression.pitch);
        float cz = (float) Math.cos(expression.roll), sz = (float) Math.sin(expression.roll);
        // fit turns model units into pixels: on 1080 × 1920 it is min(529.2, 710.4) = 529.2. The
        // camera sits on the z axis at 4.8.
        float fit = Math.min(width * .49f, height * .37f), camera = 4.8f;
        // The head origin sits slightly above centre, shifted by the expression offsets measured
        // in fit units.
        float ox = width * .5f + expression.offsetX * fit, oy = height * .48f + expression.offsetY * fit;
        for (int i = 0; i < model.vertices; i++) {
            int j = i * 3, rig = model.rig[i];
            float x = model.pos[j], y = model.pos[j + 1], z = model.pos[j + 2];
            float nx = model.normal[j], ny = model.normal[j + 1], nz = model.normal[j + 2];
            if (rig == LEFT_EYE || rig == RIGHT_EYE) {
                float openness = rig == LEFT_EYE ? expression.leftEye : expression.rightEye;
                // Squashes the eye toward EYE_LINE: openness 1 keeps full height, 0 leaves 6.5% as
                // a slit.
                y = EYE_LINE + (y - EYE_LINE) * (.065f + .935f * openness);
            } else if (rig == MOUTH) {
                // sideMask ramps from 0 at the centre to 1 at |x| of .160 or more, taken before
                // width scaling; at x = .08 its square is .25, so the corners take the full smile
                // lift and the middle none.
                float sideMask = Math.min(1f, Math.abs(x) / .160f);
                x *= expression.mouthWidth;
                // Opening scales the mouth about MOUTH_LINE from 12% to full height and moves it
                // down by up to .070, while smile raises the corners, since y grows downward on
                // screen.
                y = MOUTH_LINE
                        + (y - MOUTH_LINE) * (.12f + .88f * expression.mouth)
                        + expression.mouth * .070f
                        - expression.smile * .045f * sideMask * sideMask;
            } else if (rig == BROW) {
                // A brow drops by up to .033 as the eye on its side, chosen by the sign of x,
                // closes.
                y += (1 - (x < 0 ? expression.leftEye : expression.rightEye)) * .033f;
            }
            if (rig != BODY) {
                // Yaw about y, then pitch about x, then roll about z; the normal takes the same
                // three steps so lighting turns with the head.
                float a = cy * x + sy * z, b = -sy * x + cy * z, c = cx * y + sx * b, d = -sx * y + cx * b;
                x = cz * a - sz * c;
                y = sz * a + cz * c;
                z = d;
                a = cy * nx + sy * nz;
                b = -sy * nx + cy * nz;
                c = cx * ny + sx * b;
                d = -sx * ny + cx * b;
                nx = cz * a - sz * c;
                ny = sz * a + cz * c;
                nz = d;
            }
            // Perspective factor: z = .5 gives 4.8 / 4.3 ≈ 1.116, so nearer points spread farther
            // from the origin.
            float q = camera / (camera - z);
            projected[i * 2] = ox + x * fit * q;
            projected[i * 2 + 1] = oy + y * fit * q;
            depth[i] = z;
            // Diffuse lighting with a slight red tint in light and blue tint in shade.
            float light = Math.max(0, -nx * .43f - ny * .60f + nz * .67f);
            // The light comes from up, left and toward the viewer; fur runs from .70 in shade to
            // about 1.02 fully lit, which is why each channel is capped at 255.
            float fur = .70f + light * .32f;
            int c = model.color[i];
            colors[i] = Color.rgb(
                    Math.min(255, Math.round(Color.red(c) * fur + 3 * light)),
                    Math.min(255, Math.round(Color.green(c) * fur)),
                    Math.min(255, Math.round(Color.blue(c) * fur + 5 * (1 - light))));
        }
    }

    /**
     * Rest heights that the eye and mouth deformations squash about; they match the centres given
     * to those ovals in buildFox.
     */
    private static final float EYE_LINE = -.105f, MOUTH_LINE = .366f;

    /**
     * Appends every part once; the layer argument, not the call order, decides paint order, while
     * the call order fixes part indices and vertex ranges.
     */
    private void buildFox() {
        // These use the BODY rig, so they stay still while the head rotates.
        model.oval(0, BODY, 0f, 1.19f, -.12f, .67f, .65f, .40f, 0f, 0xffc77a45, 12, 20);
        model.oval(1, BODY, 0f, 1.22f, .18f, .37f, .49f, .20f, 0f, 0xffffe7bc, 10, 16);
        int cheek = 0xff26867c;
        model.oval(2, BODY, .220f, 1f, .30f, .13f, .31f, .075f, -.26f, cheek, 9, 12);
        model.oval(3, BODY, 0f, .77f, .020f, .51f, .160f, .430f, .05f, 0xff3fb2a2, 12, 20);
        model.oval(4, BODY, .23f, .88f, .40f, .082f, .096f, .055f, 0f, 0xffffcb65, 7, 12);

        for (int side : new int[]{-1, 1}) {
            model.ear(side, false);
            model.ear(side, true);
        }
        model.foxHead(0xffec8c48, 0xffffe7bc);

        for (int side : new int[]{-1, 1}) {
            model.oval(14, HEAD, .116f * side, .248f, .474f, .156f, .089f, .111f, -.12f * side, 0xffffe6bd, 13, 22);
            int rig = side < 0 ? LEFT_EYE : RIGHT_EYE;
            float eyeX = side * .287f, tilt = side * .060f;
            model.oval(9, rig, eyeX, EYE_LINE, .474f, .158f, .136f, .080f, tilt, 0xff392f39, 14, 24);
            model.oval(10, rig, eyeX, -.098f, .501f, .144f, .120f, .068f, tilt, 0xfffff3d7, 14, 24);
            model.oval(11, rig, eyeX - 0.012f * side, -0.100999996f, .550f, .089f, .102f, .037f, 0f, 0xff417b71, 12, 22);
            model.oval(12, rig, eyeX - 0.015f * side, -.098f, .575f, .051f, .072f, .022f, 0f, 0xff292d38, 12, 22);
            // The -.028 highlight shift is not multiplied by side, so both highlights move toward
            // negative x.
            model.oval(13, rig, eyeX - 0.028f, -.130f, .598f, .023f, .025f, .012f, 0f, 0xfffff9e9, 8, 14);
            model.oval(10, BROW, .300f * side, -.285f, .432f, .098f, .025f, .031f, .13f * side, 0xffc36d3e, 8, 16);
            // Three small dots per side, stepping outward and alternating in height.
            for (int i = 0; i < 3; i++) {
                model.oval(15, HEAD, side * (.037f * i + .148f), .241f + (i % 2) * .026f, .565f - i * .013f, .010f, .009f, .007f, 0f, 0xffc36d3e, 6, 10);
            }
        }

        int brown = 0xfff0a45a, soleBrown = 0xffef9d55;
        // Layer 6 paints these two before the layer-7 head shell, so the shell covers whatever
        // part of them lies behind it.
        model.oval(6, HEAD, .02f, -.584f, .09f, .230f, .133f, .185f, -.31f, soleBrown, 12, 18);
        model.oval(6, HEAD, .128f, -.638f, .110f, .143f, .064f, .109f, -.52f, brown, 10, 16);
        model.oval(16, HEAD, 0f, .192f, .602f, .099f, .063f, .063f, 0f, 0xff392f39, 12, 20);
        model.oval(17, HEAD, -.024f, .172f, .652f, .027f, .012f, .011f, -.15f, 0xff9a8280, 8, 12);
        // The mouth centre equals MOUTH_LINE, so opening scales it about its own centre before the
        // downward shift.
        model.oval(11, MOUTH, 0f, MOUTH_LINE, .570f, .139f, .090f, .030f, 0f, 0xff593139, 12, 20);
        model.oval(12, MOUTH, 0f, .413f, .594f, .076f, .029f, .011f, 0f, 0xffe78b83, 8, 16);
    }
}
