/*
 * Stand-in for the model behind ML Kit's face detector, written for this project; it is not ML
 * Kit's code. It finds drawn or plainly lit frontal faces by colour alone:
 * - a face is a 4-connected region of skin-coloured pixels (found on a grid of about 320 samples
 *   per side, then measured exactly), at least as tall as 3/4 of its width and cut off where it
 *   reaches 1.5 widths, so a neck or shoulders below do not count. Its box must be clear of the
 *   image edges, so a crop that shows only part of a face reports nothing. Each such region is one
 *   face, so two faces side by side give two. The FACE contour is the ellipse inscribed in the box.
 * - inside the face's ellipse, pixels darker than 60% of the mean skin luma form 8-connected dark
 *   blobs. On each side of the nose the lowest blob whose centre lies between 20% and 56% of the
 *   face height is the eye (with any blob touching it, such as a pupil inside an outline); the
 *   nearest blob above it is the brow.
 * - the eye's openness is its mean column height over its width: a thin line (<= .1) reads 0,
 *   an oval or round blob (>= .25) reads 1.
 * - the largest red blob below 55% of the face height (with red blobs stacked on it) is the lips.
 * A region in which neither an eye nor the lips are found (a sun, a lamp) is no face. Features that
 * are not found are placed at ordinary face proportions (a missing eye mirrors the found one), and
 * such an eye has a null openness. Contours have ML Kit's shapes: the face a
 * 36-point ellipse from the top, clockwise; each eye 16 points from its left corner over the upper
 * lid; each brow line 5 points left to right; the upper lip top 11 points corner to corner and the
 * lower lip bottom 9 points between the corners, right to left.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FaceFinder {
    /** Samples along the longer image side on the coarse skin grid. */
    private static final int GRID = 320;
    private static final byte DARK = 1;
    private static final byte RED = 2;

    private FaceFinder() {
    }

    static List<Face> find(Bitmap bitmap, FaceDetectorOptions options) {
        if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int step = Math.max(1, (Math.max(width, height) + GRID - 1) / GRID);
        int cols = width / step, rows = height / step;
        boolean[] skin = new boolean[cols * rows];
        int[] line = new int[width];
        for (int r = 0; r < rows; r++) {
            bitmap.getPixels(line, 0, width, 0, r * step + step / 2, width, 1);
            for (int c = 0; c < cols; c++) skin[r * cols + c] = skin(line[c * step + step / 2]);
        }
        List<Face> faces = new ArrayList<>();
        boolean[] seen = new boolean[skin.length];
        int[] queue = new int[skin.length];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) continue;
            // Flood fill of one skin region; eyes and lips are holes and do not split it.
            int head = 0, tail = 0, minC = cols, maxC = -1, minR = rows, maxR = -1;
            seen[start] = true;
            queue[tail++] = start;
            while (head < tail) {
                int cell = queue[head++], c = cell % cols, r = cell / cols;
                minC = Math.min(minC, c);
                maxC = Math.max(maxC, c);
                minR = Math.min(minR, r);
                maxR = Math.max(maxR, r);
                int[] next = {c > 0 ? cell - 1 : -1, c < cols - 1 ? cell + 1 : -1,
                        r > 0 ? cell - cols : -1, r < rows - 1 ? cell + cols : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            int cellsW = maxC - minC + 1, cellsH = maxR - minR + 1;
            // Specks and sparse shapes are not faces.
            if (cellsW < 4 || cellsH < 4 || tail < .4F * cellsW * cellsH) continue;
            Rect area = new Rect(Math.max(0, (minC - 1) * step), Math.max(0, (minR - 1) * step),
                    Math.min(width, (maxC + 2) * step), Math.min(height, (maxR + 2) * step));
            Face face = face(bitmap, area, options);
            if (face != null) faces.add(face);
        }
        return faces;
    }

    /** Measures one skin region exactly and reads its features; null when it is no whole face. */
    private static Face face(Bitmap bitmap, Rect area, FaceDetectorOptions options) {
        int aw = area.width(), ah = area.height();
        int[] px = new int[aw * ah];
        bitmap.getPixels(px, 0, aw, area.left, area.top, aw, ah);
        // Rows are taken from the top down until the face is 1.5 times as tall as its widest row so
        // far, so a neck or shoulders below neither lengthen nor widen it.
        int l = aw, t = -1, r = -1, b = -1;
        for (int y = 0; y < ah; y++) {
            int rowL = aw, rowR = -1;
            for (int x = 0; x < aw; x++) {
                if (!skin(px[y * aw + x])) continue;
                rowL = Math.min(rowL, x);
                rowR = x;
            }
            if (rowR < 0) continue;
            if (t < 0) t = y;
            l = Math.min(l, rowL);
            r = Math.max(r, rowR);
            b = y;
            if (y - t >= 4 && y - t + 1 >= 1.5F * (r - l + 1)) break;
        }
        if (r < 0) return null;
        int left = area.left + l, top = area.top + t, fw = r - l + 1, fh = b - t + 1;
        if (left <= 0 || top <= 0 || left + fw >= bitmap.getWidth()
                || top + fh >= bitmap.getHeight()
                || fw < Math.max(20F, options.minFaceSize * bitmap.getWidth()) || fh < .75F * fw) {
            return null;
        }

        // Classify the pixels inside the face's ellipse: dark (eyes, brows) and red (lips).
        byte[] kind = new byte[fw * fh];
        long lumaSum = 0;
        int lumaCount = 0;
        for (int pass = 0; pass < 2; pass++) {
            float darkBelow = .6F * (lumaCount > 0 ? (float) lumaSum / lumaCount : 160F);
            for (int y = 0; y < fh; y++) {
                for (int x = 0; x < fw; x++) {
                    float u = (x + .5F) / fw * 2 - 1, v = (y + .5F) / fh * 2 - 1;
                    if (u * u + v * v > .9F) continue;
                    int color = px[(y + t) * aw + x + l];
                    if (pass == 0) {
                        if (skin(color)) {
                            lumaSum += luma(color);
                            lumaCount++;
                        }
                    } else if (red(color)) {
                        kind[y * fw + x] = RED;
                    } else if (color >>> 24 >= 128 && luma(color) < darkBelow) {
                        kind[y * fw + x] = DARK;
                    }
                }
            }
        }
        int[] labels = new int[fw * fh];
        List<Blob> dark = blobs(kind, fw, DARK, Math.round(.05F * fh), Math.round(.62F * fh),
                labels, 1);
        List<Blob> red = blobs(kind, fw, RED, Math.round(.55F * fh), fh, labels, dark.size() + 1);

        // Index 0 is the eye on the image's left (the subject's right), 1 the one on the right.
        Part[] eyes = new Part[2], brows = new Part[2];
        for (int side = 0; side < 2; side++) {
            Blob eye = null;
            for (Blob blob : dark) {
                if (side(blob, fw) == side && blob.count >= 3 && blob.w() >= Math.max(2F, .03F * fw)
                        && blob.w() <= .45F * fw && blob.cy() >= .2F * fh && blob.cy() <= .56F * fh
                        && (eye == null || blob.maxY > eye.maxY)) eye = blob;
            }
            if (eye == null) continue;
            eyes[side] = new Part(eye);
            for (Blob blob : dark) {
                if (blob != eye && blob.minX <= eye.maxX + 1 && blob.maxX >= eye.minX - 1
                        && blob.minY <= eye.maxY + 1 && blob.maxY >= eye.minY - 1) {
                    eyes[side].add(blob);
                }
            }
            Blob brow = null;
            for (Blob blob : dark) {
                if (side(blob, fw) == side && blob.maxY < eyes[side].minY && blob.count >= 3
                        && blob.cy() >= eyes[side].minY - .3F * fh
                        && blob.minX <= eyes[side].maxX && blob.maxX >= eyes[side].minX
                        && (brow == null || blob.maxY > brow.maxY)) brow = blob;
            }
            if (brow != null) brows[side] = new Part(brow);
        }
        Float[] open = new Float[2];
        for (int side = 0; side < 2; side++) {
            if (eyes[side] != null) open[side] = openness(eyes[side], labels, fw);
        }
        boolean level = eyes[0] != null && eyes[1] != null;
        for (int side = 0; side < 2; side++) {
            if (eyes[side] != null) continue;
            Part other = eyes[1 - side];
            eyes[side] = other != null
                    ? new Part(fw - 1 - other.maxX, other.minY, fw - 1 - other.minX, other.maxY)
                    : side == 0 ? new Part(.21F * fw, .385F * fh, .39F * fw, .455F * fh)
                    : new Part(.61F * fw, .385F * fh, .79F * fw, .455F * fh);
        }
        for (int side = 0; side < 2; side++) {
            if (brows[side] != null) continue;
            Part eye = eyes[side];
            float margin = .15F * eye.w();
            float bottom = Math.max(2F, eye.minY - Math.max(2F, .05F * fh));
            float upper = Math.max(0F, bottom - Math.max(2F, .03F * fh));
            brows[side] = new Part(eye.minX - margin, upper, eye.maxX + margin, bottom);
        }
        Blob mouth = null;
        for (Blob blob : red) {
            if (blob.count >= 6 && (mouth == null || blob.count > mouth.count)) mouth = blob;
        }
        if (open[0] == null && open[1] == null && mouth == null) return null;
        Part lips = mouth == null ? new Part(.33F * fw, .715F * fh, .67F * fw, .805F * fh)
                : new Part(mouth);
        for (Blob blob : red) {
            if (mouth != null && blob != mouth && blob.count >= .2F * mouth.count
                    && blob.minX <= mouth.maxX && blob.maxX >= mouth.minX
                    && blob.minY <= mouth.maxY + .1F * fh
                    && blob.maxY >= mouth.minY - .1F * fh) lips.add(blob);
        }

        FaceContour[] contours = options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL
                ? contours(left, top, fw, fh, eyes, brows, lips, labels) : null;
        FaceLandmark[] landmarks = null;
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            landmarks = new FaceLandmark[11];
            landmarks[FaceLandmark.RIGHT_EYE] =
                    new FaceLandmark(new PointF(left + eyes[0].cx(), top + eyes[0].cy()));
            landmarks[FaceLandmark.LEFT_EYE] =
                    new FaceLandmark(new PointF(left + eyes[1].cx(), top + eyes[1].cy()));
        }
        boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        // Z is minus the eye line's angle in image coordinates (y down).
        float roll = level ? (float) Math.toDegrees(Math.atan2(eyes[0].cy() - eyes[1].cy(),
                eyes[1].cx() - eyes[0].cx())) : 0F;
        return new Face(new Rect(left, top, left + fw, top + fh), roll,
                classify ? open[1] : null, classify ? open[0] : null, contours, landmarks);
    }

    /** The face's contours in image coordinates, indexed by contour type. */
    private static FaceContour[] contours(int left, int top, int fw, int fh, Part[] eyes,
            Part[] brows, Part lips, int[] labels) {
        FaceContour[] contours = new FaceContour[12];
        List<PointF> oval = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            double angle = -Math.PI / 2 + 2 * Math.PI * i / 36;
            oval.add(new PointF(left + fw / 2F * (1 + (float) Math.cos(angle)),
                    top + fh / 2F * (1 + (float) Math.sin(angle))));
        }
        contours[FaceContour.FACE] = new FaceContour(oval);
        contours[FaceContour.RIGHT_EYE] = new FaceContour(eye(eyes[0], left, top));
        contours[FaceContour.LEFT_EYE] = new FaceContour(eye(eyes[1], left, top));
        int[] types = {FaceContour.RIGHT_EYEBROW_TOP, FaceContour.RIGHT_EYEBROW_BOTTOM,
                FaceContour.LEFT_EYEBROW_TOP, FaceContour.LEFT_EYEBROW_BOTTOM};
        for (int i = 0; i < 4; i++) {
            List<PointF> line = edge(brows[i / 2], labels, fw, 5, i % 2, left, top);
            contours[types[i]] = new FaceContour(line);
        }
        List<PointF> upper = edge(lips, labels, fw, 11, 0, left, top);
        List<PointF> lower = edge(lips, labels, fw, 11, 1, left, top);
        // The corners sit halfway between the two lip lines; the lower line runs between them.
        for (int i : new int[]{0, 10}) upper.get(i).y = (upper.get(i).y + lower.get(i).y) / 2;
        List<PointF> bottom = new ArrayList<>();
        for (int i = 9; i >= 1; i--) bottom.add(lower.get(i));
        contours[FaceContour.UPPER_LIP_TOP] = new FaceContour(upper);
        contours[FaceContour.LOWER_LIP_BOTTOM] = new FaceContour(bottom);
        return contours;
    }

    /** 16 points around the eye's box: from the left corner over the upper lid and back below. */
    private static List<PointF> eye(Part eye, int left, int top) {
        float rx = eye.w() / 2F;
        float ry = Math.max((eye.maxY - eye.minY + 1) / 2F, Math.max(.75F, .08F * rx));
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI + 2 * Math.PI * i / 16;
            points.add(new PointF(left + eye.cx() + rx * (float) Math.cos(angle),
                    top + eye.cy() + ry * (float) Math.sin(angle)));
        }
        return points;
    }

    /** The part's top (which 0) or bottom (1) edge at n evenly spaced columns, left to right. */
    private static List<PointF> edge(Part part, int[] labels, int fw, int n, int which,
            int left, int top) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int x = part.minX + Math.round((part.maxX - part.minX) * (float) i / (n - 1));
            points.add(new PointF(left + x + .5F, top + part.span(labels, fw, x)[which]));
        }
        return points;
    }

    /** Mean column height over width: a thin closed line reads 0, an oval or round eye 1. */
    private static float openness(Part eye, int[] labels, int fw) {
        float sum = 0;
        int columns = 0;
        for (int x = eye.minX; x <= eye.maxX; x++) {
            float[] span = eye.scan(labels, fw, x);
            if (span == null) continue;
            sum += span[1] - span[0];
            columns++;
        }
        float thickness = sum / Math.max(1, columns) / eye.w();
        return Math.max(0F, Math.min(1F, (thickness - .1F) / .15F));
    }

    /** 0 for a blob in the image-left part, 1 in the right part, -1 near the middle (nose). */
    private static int side(Blob blob, int fw) {
        return blob.cx() < .42F * fw ? 0 : blob.cx() > .58F * fw ? 1 : -1;
    }

    /** 8-connected blobs of one kind within rows y0..y1, numbered from firstId in labels. */
    private static List<Blob> blobs(byte[] kind, int fw, byte want, int y0, int y1, int[] labels,
            int firstId) {
        List<Blob> blobs = new ArrayList<>();
        int fh = kind.length / fw;
        y1 = Math.min(y1, fh);
        int[] queue = new int[kind.length];
        for (int start = y0 * fw; start < y1 * fw; start++) {
            if (kind[start] != want || labels[start] != 0) continue;
            Blob blob = new Blob(firstId + blobs.size(), start % fw, start / fw);
            blobs.add(blob);
            int head = 0, tail = 0;
            labels[start] = blob.id;
            queue[tail++] = start;
            while (head < tail) {
                int i = queue[head++], x = i % fw, y = i / fw;
                blob.include(x, y);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy, n = ny * fw + nx;
                        if (nx < 0 || nx >= fw || ny < y0 || ny >= y1) continue;
                        if (kind[n] != want || labels[n] != 0) continue;
                        labels[n] = blob.id;
                        queue[tail++] = n;
                    }
                }
            }
        }
        return blobs;
    }

    /** A box in face-box pixels, its edges inclusive. */
    private abstract static class Box {
        int minX, minY, maxX, maxY;

        float cx() {
            return (minX + maxX + 1) / 2F;
        }

        float cy() {
            return (minY + maxY + 1) / 2F;
        }

        int w() {
            return maxX - minX + 1;
        }
    }

    /** A connected run of one pixel kind. */
    private static final class Blob extends Box {
        final int id;
        int count;

        Blob(int id, int x, int y) {
            this.id = id;
            minX = maxX = x;
            minY = maxY = y;
        }

        void include(int x, int y) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            count++;
        }
    }

    /** A feature: one or more blobs, or (with no ids) a box placed by face proportions. */
    private static final class Part extends Box {
        int[] ids = {};

        Part(Blob blob) {
            this(blob.minX, blob.minY, blob.maxX, blob.maxY);
            add(blob);
        }

        Part(float minX, float minY, float maxX, float maxY) {
            this.minX = Math.round(minX);
            this.minY = Math.round(minY);
            this.maxX = Math.max(this.minX + 1, Math.round(maxX));
            this.maxY = Math.max(this.minY + 1, Math.round(maxY));
        }

        void add(Blob blob) {
            ids = Arrays.copyOf(ids, ids.length + 1);
            ids[ids.length - 1] = blob.id;
            minX = Math.min(minX, blob.minX);
            maxX = Math.max(maxX, blob.maxX);
            minY = Math.min(minY, blob.minY);
            maxY = Math.max(maxY, blob.maxY);
        }

        /** Top and bottom pixel edges of the part's own pixels in column x, or null. */
        float[] scan(int[] labels, int fw, int x) {
            if (ids.length == 0) return null;
            int first = -1, last = -1;
            for (int y = minY; y <= maxY; y++) {
                int label = labels[y * fw + x];
                for (int id : ids) {
                    if (label != id) continue;
                    if (first < 0) first = y;
                    last = y;
                }
            }
            return first < 0 ? null : new float[]{first, last + 1};
        }

        /** Like scan, but falls back to the ellipse inscribed in the box. */
        float[] span(int[] labels, int fw, int x) {
            float[] span = scan(labels, fw, x);
            if (span != null) return span;
            float u = (x + .5F - cx()) / (w() / 2F), half = (maxY - minY + 1) / 2F
                    * (float) Math.sqrt(Math.max(0F, 1 - u * u));
            return new float[]{cy() - half, cy() + half};
        }
    }

    private static boolean skin(int color) {
        if (color >>> 24 < 128) return false;
        int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 10
                && r - Math.min(g, b) > 15 && r * 10 < g * 18;
    }

    private static boolean red(int color) {
        if (color >>> 24 < 128) return false;
        int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
        return r > 90 && r * 10 >= g * 18 && r * 10 >= b * 14;
    }

    private static int luma(int color) {
        int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
        return (299 * r + 587 * g + 114 * b) / 1000;
    }
}
