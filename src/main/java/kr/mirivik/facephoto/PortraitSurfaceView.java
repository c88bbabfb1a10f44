/*
 * Renders a textured 3D face mesh in software and lets the user rotate it with one finger and zoom
 * it with a pinch. A surface supplies vertex positions and triangle indices, and a bitmap supplies
 * the texture. setSurface sizes every per-vertex buffer and derives texture coordinates.
 * updatePose picks raw or front-aligned positions and frames them. Setters and gestures only mark
 * the projection stale through changed(). onDraw then calls project, which rotates, scales and
 * depth-sorts the triangles into the index buffer that drawVertices and the guide lines read.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;

final class PortraitSurfaceView extends View {
    private static final int BACKGROUND = 0xff151918;
    private final Paint facePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int slop;
    private final ScaleGestureDetector pinch;
    private PortraitSurface surface;
    private Bitmap texture;
    private Bitmap linedTexture;
    /**
     * screen and uv hold two floats per vertex, depth one, xyz three; setSurface reallocates them
     * together so that depth.length is the vertex count everywhere.
     */
    private float[] xyz = new float[0], screen = new float[0], depth = new float[0], uv = new float[0], linedUv;
    private float[] positions = xyz, aligned;
    private int[] triangles = new int[0];
    /**
     * One long per triangle: the high half is a depth sort key and the low half is the triangle's
     * offset into triangles.
     */
    private long[] sorted = new long[0];
    private short[] indices = new short[0];
    private int indexCount;
    private float cx, cy, cz, spanX, spanY, yaw, pitch, zoom = 1f;
    private float lastX, lastY, downX, downY;
    private boolean multiple, dragged, lines, showGuides, front, alignmentChecked, transformDirty = true;
    private int pointer = -1;

    PortraitSurfaceView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND);
        setClickable(true);
        setFocusable(true);
        setContentDescription("얼굴 3D · 한 손가락으로 회전, 두 손가락으로 확대 또는 축소");
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A non-finite or non-positive factor is ignored so that zoom can never become
                // NaN, zero or negative; the result is clamped to 0.65–3.5.
                if (!Float.isFinite(factor) || factor <= 0f) return false;
                zoom = Math.max(0.65f, Math.min(3.5f, zoom * factor));
                changed(); return true;
            }
        });
        pinch.setQuickScaleEnabled(false);
    }

    void setSurface(PortraitSurface nextSurface, Bitmap face) {
        boolean geometry = surface != nextSurface;
        // The same surface with the same bitmap is a no-op; a new bitmap alone keeps the geometry
        // and pose and only rebuilds uv and the shader.
        if (!geometry && texture == face) return;
        if (geometry) {
            surface = nextSurface;
            xyz = nextSurface == null ? new float[0] : nextSurface.xyz();
            triangles = nextSurface == null ? new int[0] : nextSurface.triangles();
            screen = new float[xyz.length / 3 * 2];
            depth = new float[xyz.length / 3];
            uv = new float[screen.length];
            indices = new short[triangles.length];
            sorted = new long[triangles.length / 3];
            aligned = null;
            alignmentChecked = false;
            updatePose();
            reset();
        }
        texture = face;
        linedTexture = null;
        linedUv = null;
        // Maps surface coordinates to texture pixels. For example, with a surface width of 500 and
        // a texture width of 1000, x = 250 gives u = 500.
        if (surface != null && texture != null) for (int i = 0; i < depth.length; i++) {
            uv[i * 2] = xyz[i * 3] * texture.getWidth() / surface.width;
            uv[i * 2 + 1] = xyz[i * 3 + 1] * texture.getHeight() / surface.height;
        }
        setShader(); changed();
    }

    void frontAlign(boolean enabled) {
        if (front == enabled) return;
        front = enabled; updatePose(); changed();
    }

    private void updatePose() {
        // Front alignment is measured at most once per surface, because alignmentChecked is
        // cleared only when the geometry changes; a null result falls back to the raw xyz.
        if (front && surface != null && !alignmentChecked) {
            PortraitMeasures metrics = PortraitMeasures.measure(surface, null);
            aligned = metrics == null ? null : metrics.frontalXYZ();
            alignmentChecked = true;
        }
        positions = front && aligned != null ? aligned : xyz;
        if (positions.length == 0) return;
        float min0 = positions[0], min1 = positions[1], min2 = positions[2], max0 = min0, max1 = min1, max2 = min2;
        for (int i = 3; i < positions.length; i += 3) {
            min0 = Math.min(min0, positions[i]); max0 = Math.max(max0, positions[i]);
            min1 = Math.min(min1, positions[i + 1]); max1 = Math.max(max1, positions[i + 1]);
            min2 = Math.min(min2, positions[i + 2]); max2 = Math.max(max2, positions[i + 2]);
        }
        cx = (min0 + max0) * .5f; cy = (min1 + max1) * .5f; cz = (min2 + max2) * .5f;
        // Spans are floored at 1 so that the divisions in project stay finite for a flat or
        // single-point mesh.
        spanX = Math.max(1f, max0 - min0); spanY = Math.max(1f, max1 - min1);
    }

    void reset() {
        pitch = 0f; yaw = 0f; zoom = 1f; changed();
    }

    void wireframe(boolean enabled) {
        if (lines == enabled) return;
        lines = enabled; setShader(); invalidate();
    }

    void guides(boolean visible) {
        if (showGuides == visible) return;
        showGuides = visible; invalidate();
    }

    private void changed() { transformDirty = true; postInvalidateOnAnimation(); }

    private void setShader() {
        if (texture == null || surface == null) {
            facePaint.setShader(null);
            return;
        }
        // The lined texture is built lazily on first use and dropped whenever setSurface installs
        // a new bitmap.
        if (lines && linedTexture == null) makeLinedTexture();
        Bitmap source = lines ? linedTexture : texture;
        facePaint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    private void makeLinedTexture() {
        // Crops the texture to the bounding box of the uv coordinates plus one pixel, clamped to
        // the bitmap; an empty crop falls back to the whole image.
        float minU = uv[0], minV = uv[1], maxU = minU, maxV = minV;
        for (int i = 2; i < uv.length; i += 2) {
            minU = Math.min(minU, uv[i]); maxU = Math.max(maxU, uv[i]);
            minV = Math.min(minV, uv[i + 1]); maxV = Math.max(maxV, uv[i + 1]);
        }
        Rect crop = new Rect(
                Math.max(0, (int) Math.floor(minU) - 1), Math.max(0, (int) Math.floor(minV) - 1),
                Math.min(texture.getWidth(), (int) Math.ceil(maxU) + 1),
                Math.min(texture.getHeight(), (int) Math.ceil(maxV) + 1)
        );
        if (crop.isEmpty()) crop.set(0, 0, texture.getWidth(), texture.getHeight());
        int longEdge = Math.max(crop.width(), crop.height());
        // The long edge is scaled into the range 720–1024. For example, 500 becomes 720 (×1.44),
        // 900 stays at 900, and 2000 becomes 1024 (×0.512).
        float scale = (float) Math.min(1024, Math.max(720, longEdge)) / longEdge;
        int outputWidth = Math.max(1, Math.round(crop.width() * scale));
        int outputHeight = Math.max(1, Math.round(crop.height() * scale));
        linedTexture = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas drawing = new Canvas(linedTexture);
        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A software Canvas cannot read a HARDWARE bitmap, so it is copied to ARGB_8888 first and
        // the temporary copy is recycled after drawing.
        Bitmap source = texture.getConfig() == Bitmap.Config.HARDWARE ? texture.copy(Bitmap.Config.ARGB_8888, false) : texture;
        drawing.drawBitmap(source, crop, new Rect(0, 0, outputWidth, outputHeight), image);
        if (source != texture) source.recycle();
        // Darkens the photo so that the mesh lines stand out against it.
        drawing.drawColor(0x35000000);
        linedUv = new float[uv.length];
        // Re-expresses each uv in the cropped, rescaled bitmap so that onDraw can use linedUv in
        // place of uv with the same triangles.
        for (int i = 0; i < uv.length; i += 2) {
            linedUv[i] = (uv[i] - crop.left) * outputWidth / crop.width();
            linedUv[i + 1] = (uv[i + 1] - crop.top) * outputHeight / crop.height();
        }
        Path meshLines = new Path();
        for (int i = 0; i < triangles.length; i += 3) {
            int a = triangles[i] * 2, b = triangles[i + 1] * 2, c = triangles[i + 2] * 2;
            meshLines.moveTo(linedUv[a], linedUv[a + 1]);
            meshLines.lineTo(linedUv[b], linedUv[b + 1]);
            meshLines.lineTo(linedUv[c], linedUv[c + 1]);
            meshLines.close();
        }
        image.setColor(0xc68af5d2); image.setStyle(Paint.Style.STROKE);
        // The stroke grows with the bitmap, about 1.5 px at a 1024 long edge, and never drops
        // below 0.72.
        image.setStrokeWidth(Math.max(0.72f, Math.max(outputWidth, outputHeight) / 690f));
        drawing.drawPath(meshLines, image);
    }

    /**
     * Only marks the projection stale, because the next onDraw recomputes it with the new size.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { transformDirty = true; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (surface == null || texture == null || xyz.length == 0 || texture.isRecycled()) return;
        if (transformDirty) project();
        // The vertex count passed is screen.length, the number of coordinate floats, not the
        // number of vertices; only the indexCount entries kept by project are drawn.
        if (indexCount > 0) canvas.drawVertices(Canvas.VertexMode.TRIANGLES, screen.length, screen, 0,
                lines ? linedUv : uv, 0, null, 0, indices, 0, indexCount, facePaint);
        if (showGuides && indexCount > 0) drawGuides(canvas);
    }

    private void drawGuides(Canvas canvas) {
        // Guide endpoints are fixed vertex indices, so they need a mesh of at least 387 vertices;
        // each eye point is the midpoint of two vertices.
        float eyeLeftX = (screen[33 * 2] + screen[133 * 2]) / 2f;
        float eyeLeftY = (screen[33 * 2 + 1] + screen[133 * 2 + 1]) / 2f;
        float eyeRightX = (screen[263 * 2] + screen[362 * 2]) / 2f;
        float eyeRightY = (screen[263 * 2 + 1] + screen[362 * 2 + 1]) / 2f;
        float density = Math.max(1f, getResources().getDisplayMetrics().density);
        guidePaint.setStrokeCap(Paint.Cap.ROUND);
        // Each line is drawn twice, wide and dark and then narrow and light, to give an outlined
        // stroke visible on any skin tone.
        guidePaint.setStrokeWidth(2.6f * density);
        guidePaint.setColor(0x8c17201d);
        canvas.drawLine(eyeLeftX, eyeLeftY, eyeRightX, eyeRightY, guidePaint);
        guidePaint.setStrokeWidth(1.15f * density);
        guidePaint.setColor(0xdaffffff);
        canvas.drawLine(eyeLeftX, eyeLeftY, eyeRightX, eyeRightY, guidePaint);
        browGuide(canvas, 105, 159, density);
        browGuide(canvas, 334, 386, density);
    }

    private void browGuide(Canvas canvas, int left, int right, float density) {
        float x1 = screen[left * 2], y1 = screen[left * 2 + 1];
        float x2 = screen[right * 2], y2 = screen[right * 2 + 1];
        guidePaint.setStrokeWidth(3.7f * density);
        guidePaint.setColor(0xc1262420);
        canvas.drawLine(x1, y1, x2, y2, guidePaint);
        canvas.drawCircle(x1, y1, 3.2f * density, guidePaint);
        canvas.drawCircle(x2, y2, 3.2f * density, guidePaint);
        guidePaint.setStrokeWidth(1.8f * density);
        guidePaint.setColor(0xffffd478);
        canvas.drawLine(x1, y1, x2, y2, guidePaint);
        canvas.drawCircle(x1, y1, 2.1f * density, guidePaint);
        canvas.drawCircle(x2, y2, 2.1f * density, guidePaint);
    }

    private void project() {
        transformDirty = false;
        // Fits the bounding box into the padded content area. For example, a 1000×800 view with
        // spans of 200×250 gives fit = min(5, 3.2) = 3.2, and center = 2.752 at zoom 1, which
        // leaves a 14% margin.
        float fit = Math.min((getWidth() - getPaddingLeft() - getPaddingRight()) / spanX,
                (getHeight() - getPaddingTop() - getPaddingBottom()) / spanY);
        float center = zoom * .86f * fit;
        float x0 = (getWidth() + getPaddingLeft() - getPaddingRight()) * .5f;
        float y0 = (getHeight() + getPaddingTop() - getPaddingBottom()) * .5f;
        float cosYaw = (float) Math.cos(yaw), sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch), sinPitch = (float) Math.sin(pitch);
        for (int i = 0; i < depth.length; i++) {
            float x = positions[i * 3] - cx, y = positions[i * 3 + 1] - cy, z = positions[i * 3 + 2] - cz;
            // Yaws around the vertical axis, then pitches the result around the horizontal axis;
            // depth is the rotated z used only for ordering.
            float yawX = x * cosYaw - z * sinYaw, yawZ = sinYaw * x + cosYaw * z;
            screen[i * 2] = x0 + yawX * center;
            screen[i * 2 + 1] = y0 + (y * cosPitch - yawZ * sinPitch) * center;
            depth[i] = y * sinPitch + yawZ * cosPitch;
        }
        int visible = 0;
        for (int triangle = 0; triangle < triangles.length; triangle += 3) {
            int a = triangles[triangle], b = triangles[triangle + 1], c = triangles[triangle + 2];
            // The value is twice the signed screen area, and near-degenerate triangles are
            // skipped. Both windings are kept, so there is no back-face culling.
            if (Math.abs(area(screen, a, b, c)) < .002f) continue;
            int bits = Float.floatToIntBits(depth[a] + depth[b] + depth[c]);
            // Flips the magnitude bits of negative floats so that signed int order matches float
            // order; ~key then reverses it, so the largest depth sum sorts first and is painted
            // underneath.
            int key = bits ^ ((bits >> 31) & 0x7fffffff);
            sorted[visible++] = ((long) ~key << 32) | triangle;
        }
        Arrays.sort(sorted, 0, visible);
        indexCount = 0;
        for (int i = 0; i < visible; i++) {
            // Casting to int keeps the low 32 bits, which is the non-negative triangle offset
            // stored above.
            int start = (int) sorted[i];
            for (int vertex = 0; vertex < 3; vertex++) indices[indexCount++] = (short) triangles[start + vertex];
        }
    }

    /**
     * Returns the 2D cross product of edges ab and ac, which is twice the triangle area; its sign
     * gives the winding.
     */
    private static float area(float[] points, int a, int b, int c) {
        a *= 2; b *= 2; c *= 2;
        return (points[b] - points[a]) * (points[c + 1] - points[a + 1])
                - (points[b + 1] - points[a + 1]) * (points[c] - points[a]);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (surface == null) return super.onTouchEvent(event);
        // The pinch detector sees every event first, while rotation below runs only while exactly
        // one pointer is down.
        pinch.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointer = event.getPointerId(0); lastX = downX = event.getX(); lastY = downY = event.getY();
                multiple = false; dragged = false;
                // Stops ancestors such as scroll containers from taking the gesture while the mesh
                // is being handled.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiple = true; return true;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(pointer);
                if (event.getPointerCount() == 1 && index >= 0) {
                    float x = event.getX(index), y = event.getY(index);
                    // Rotation starts only after the finger has moved beyond the touch slop, so a
                    // tap does not nudge the pose.
                    if (!dragged) dragged = Math.hypot(x - downX, y - downY) > slop;
                    if (dragged) {
                        // One screen-short-side of drag equals 3 radians; for example, 3/1080 rad
                        // per pixel on a 1080-pixel side, with yaw clamped to ±1.22 and pitch to
                        // ±0.96.
                        float scale = 3f / Math.max(1, Math.min(getWidth(), getHeight()));
                        yaw = Math.max(-1.22f, Math.min(1.22f, yaw + (x - lastX) * scale));
                        pitch = Math.max(-.96f, Math.min(.96f, pitch + (y - lastY) * scale));
                        changed();
                        lastX = x; lastY = y;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A click fires only for a single-finger touch that never passed the slop; the
                // missing break lets UP share CANCEL's cleanup.
                if (!multiple && !dragged) performClick();
            case MotionEvent.ACTION_CANCEL:
                pointer = -1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting pointer, so 2 means one finger remains.
                // Tracking moves to that finger, and dragged is set so rotation resumes at once
                // and no click fires.
                if (event.getPointerCount() != 2) return true;
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                pointer = event.getPointerId(keep);
                lastX = event.getX(keep); lastY = event.getY(keep);
                dragged = true;
                return true;
            default:
                return true;
        }
    }

    /**
     * Returns true even though only the framework's click handling is run.
     */
    @Override public boolean performClick() {
        super.performClick(); return true;
    }
}
