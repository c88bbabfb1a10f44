/*
 * Finds one face in a still photo with two ML Kit detectors and retouches it. A landmark-only
 * detector counts faces, and a contour detector reads the outline, eyes, brows and lips once
 * exactly one face is present. scan works on a bitmap; the refine methods re-decode the source as
 * crops to find a face that was missed or seen too small, and record a Matrix that maps contours
 * back into scan coordinates. A valid Scan then feeds retouch, which rasterizes the outline into a
 * reduced mask, passes it through edge, tone, remaster and skin stages and writes pixels back row
 * by row. openEyes pastes feathered patches from a Donor photo over closed eyes, and close
 * releases both detectors, so nothing may run after it.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.SparseArray;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Detects a single face in a still photo and applies skin, tone and eye
 * retouching inside its outline.
 */
final class PortraitEngine implements AutoCloseable {

    /** Default retouch settings. */
    static int[] portraitSettings() {
        // Returns a new array on each call, so callers may change their copy. With only five
        // entries, retouch skips settings 5, 6 and 8 and natural() reports false, because those
        // reads are guarded by length checks.
        return new int[]{30, 10, 6, 0, 3};
    }

    /** Contour types of the left and right eye. */
    static final int[] EYES = {FaceContour.LEFT_EYE, FaceContour.RIGHT_EYE};

    /**
     * Landmark-only detector with a small minimum face size. It decides the face count and
     * supplies the eye landmarks that eyeTilt uses.
     */
    private final FaceDetector counter;
    /**
     * Contour and classification detector. It is run only after a single face is counted, or on a
     * straightened crop, and its result becomes the Scan geometry and eye probabilities.
     */
    private final FaceDetector contours;

    PortraitEngine() {
        // Only the counting detector lowers the minimum face size to 0.035; the contour detector
        // keeps the library default.
        this(FaceDetection.getClient(new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setMinFaceSize(0.035F)
                        .build()),
                FaceDetection.getClient(new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .build()));
    }

    /**
     * The engine takes ownership of both detectors and closes them in close().
     */
    PortraitEngine(FaceDetector counter, FaceDetector contours) {
        this.counter = counter;
        this.contours = contours;
    }

    /** Counts faces; contours are read only when exactly one face was found. */
    Scan scan(Bitmap bitmap) throws Exception {
        // Rotation 0 treats the bitmap as already upright.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        // Each detector call blocks for up to 60 seconds. A timeout or a detector failure is
        // thrown out of scan by Tasks.await, so this must run off the main thread.
        List<Face> counted = Tasks.await(counter.process(image), 60L, TimeUnit.SECONDS);
        Face mesh = null;
        // The contour pass is accepted only for a single face with a usable outline.
        if (counted.size() == 1) {
            List<Face> interpreted =
                    Tasks.await(contours.process(image), 60L, TimeUnit.SECONDS);
            // Both detectors must agree on one face, and the outline needs at least 10 points, the
            // same threshold Scan.valid applies.
            if (interpreted.size() == 1
                    && points(interpreted.get(0), FaceContour.FACE).size() >= 10) {
                mesh = interpreted.get(0);
            }
        }
        // count comes from the counting pass, so a one-face Scan can have a null contour face and
        // therefore no geometry, and valid() is false for it. The counted face becomes the anchor,
        // whose box and eye tilt refine reuses. The identity matrix keeps contours in bitmap
        // coordinates.
        return new Scan(counted.size(), mesh, bitmap.getWidth(), bitmap.getHeight(),
                counted.size() == 1 ? counted.get(0) : null, new Matrix());
    }

    /** Searches overlapping source crops, a 2×2 grid and then a 3×3 grid while no
     *  face has been found, for a face the full-image pass missed or saw too small. */
    Scan refine(Scan scan, ImageDecoder.Source source) throws Exception {
        // Group results are returned unchanged, as is a one-face scan that has no anchor.
        if (scan.count > 1 || (scan.count == 1 && scan.anchor == null)) return scan;
        // The full-image detection, if any, is the starting best box in scan coordinates. Its crop
        // frame is the whole image because that pass saw everything.
        Rect winnerFrame = scan.anchor == null ? null : new Rect(scan.anchor.getBoundingBox());
        Rect winnerCrop = new Rect(0, 0, scan.w, scan.h);
        // Roll starts at zero when no face is known yet.
        float winnerRoll = scan.anchor == null ? 0F : eyeTilt(scan.anchor);
        // Indices 0–3 walk the 2×2 grid and 4–12 the 3×3 grid. Once any box is known, the loop
        // stops before index 4, so a full-image detection skips the finer grid. Example: index 6
        // gives grid 3 and cell 2, which is column 2, row 0, the top-right cell.
        for (int index = 0; index < 13 && (index != 4 || winnerFrame == null); index++) {
            int grid = index < 4 ? 2 : 3;
            int cell = index < 4 ? index : index - 4;
            int column = cell % grid, row = cell / grid;
            // A 2×2 crop spans 56% of each side, so neighbours overlap by 12%. A 3×3 crop spans
            // 40% at steps of 30%, so neighbours overlap by 10%.
            float fraction = grid == 2 ? .56F : .4F;
            Rect trial = new Rect();
            // The header lambda is the only place the source size is known. These holders carry
            // the decoded size and the crop rectangle back out of it.
            int[] decodedSize = new int[2];
            Bitmap crop = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
                int sourceW = info.getSize().getWidth(), sourceH = info.getSize().getHeight();
                // Keeps a crop's longer edge near 1600 pixels and never upscales. Example: for a
                // 4000×3000 source at .56, scale = 1600/2240 ≈ 0.714, so the image decodes to
                // about 2857×2143 and each crop is about 1600×1200.
                float scale = Math.min(1F, 1600F / (Math.max(sourceW, sourceH) * fraction));
                int decodedW = Math.max(1, Math.round(sourceW * scale));
                int decodedH = Math.max(1, Math.round(sourceH * scale));
                decodedSize[0] = decodedW;
                decodedSize[1] = decodedH;
                int edgeW = Math.max(1, Math.round(decodedW * fraction));
                int edgeH = Math.max(1, Math.round(decodedH * fraction));
                // Dividing the free space by grid−1 puts column 0 flush left and the last column
                // flush right.
                int left = Math.round((float) column * (decodedW - edgeW) / (grid - 1));
                int top = Math.round((float) row * (decodedH - edgeH) / (grid - 1));
                trial.set(left, top, left + edgeW, top + edgeH);
                decoder.setTargetSize(decodedW, decodedH);
                decoder.setCrop(trial);
                // A software allocation keeps the pixels in CPU memory, so they can be handed to
                // the detector and drawn into software canvases.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
            try {
                List<Face> counted = Tasks.await(
                        counter.process(InputImage.fromBitmap(crop, 0)), 60L, TimeUnit.SECONDS);
                // A crop showing several faces ends the search at once as a group result with no
                // geometry.
                if (counted.size() > 1) return new Scan(counted.size(), null, scan.w, scan.h,
                        null, new Matrix());
                // continue still passes through finally, so the crop is recycled.
                if (counted.isEmpty()) continue;
                Face current = counted.get(0);
                // Map the crop's face box back to full-photo coordinates.
                RectF raw = new RectF(current.getBoundingBox());
                // The box moves from crop pixels to decoded full-image pixels, then scales to scan
                // coordinates. Example: left 100 in a crop at trial.left 1257, with decoded width
                // 2857 and scan width 1000, gives 1357 × 1000 / 2857 ≈ 475.
                raw.offset(trial.left, trial.top);
                Rect bounds = new Rect(Math.round(raw.left * scan.w / decodedSize[0]), Math.round(raw.top * scan.h / decodedSize[1]),
                        Math.round(raw.right * scan.w / decodedSize[0]), Math.round(raw.bottom * scan.h / decodedSize[1]));
                // intersect also clips the box to the image. A box entirely outside it is ignored.
                if (!bounds.intersect(0, 0, scan.w, scan.h)) continue;
                Rect cropFrame = new Rect(Math.round((float) trial.left * scan.w / decodedSize[0]),
                        Math.round((float) trial.top * scan.h / decodedSize[1]),
                        Math.round((float) trial.right * scan.w / decodedSize[0]),
                        Math.round((float) trial.bottom * scan.h / decodedSize[1]));
                // A box that disagrees with the current best, even within the area both crops saw,
                // counts as a second person and yields a two-face result.
                if (winnerFrame != null && !sameFaceInViews(winnerFrame, winnerCrop, bounds, cropFrame)) {
                    return new Scan(2, null, scan.w, scan.h, null, new Matrix());
                }
                // The widest box wins together with its crop frame and eye tilt. That tilt later
                // straightens the face in the second refine.
                if (winnerFrame == null || bounds.width() > winnerFrame.width()) {
                    // Keep the widest box seen so far.
                    winnerFrame = bounds;
                    winnerCrop = cropFrame;
                    winnerRoll = eyeTilt(current);
                }
            } finally {
                crop.recycle();
            }
        }
        if (winnerFrame != null) {
            // A large, nearly upright face from the full-image pass is already good enough.
            if (scan.valid() && scan.anchor != null
                    && scan.anchor.getBoundingBox().width() >= 260
                    && Math.abs(scan.anchor.getHeadEulerAngleZ()) < 12F) return scan;
            // A no-face scan is promoted to a one-face scan without geometry, so the detailed
            // refine below can fill it in.
            Scan promoted = scan.count == 1 ? scan
                    : new Scan(1, null, scan.w, scan.h, null, new Matrix());
            promoted.detectedBox = new Rect(winnerFrame);
            try {
                // Passing false skips the recount and goes straight to the contour detector on the
                // straightened square.
                return refine(promoted, source, winnerFrame, winnerRoll, false);
            } catch (IOException | ExecutionException | TimeoutException error) {
                // A scan that is already valid survives a failed re-read.
                if (promoted.valid()) return promoted;
                throw error;
            }
        }
        // Reached only when no crop found a face. The flag changes the text that label() returns.
        scan.retried = true;
        return scan;
    }

    /** Whether two boxes overlap enough, at a similar size, to be the same face. */
    static boolean sameFaceBox(Rect first, Rect second) {
        Rect shared = new Rect(first);
        if (!shared.intersect(second)) return false;
        // Boxes whose sizes differ by more than 2.5× are never the same face.
        if (Math.max(first.width(), second.width()) > Math.min(first.width(), second.width()) * 2.5F
                || Math.max(first.height(), second.height())
                > Math.min(first.height(), second.height()) * 2.5F) return false;
        float minArea = Math.min((float) first.width() * first.height(),
                (float) second.width() * second.height());
        return (float) shared.width() * shared.height() >= minArea * .45F
                && (first.contains(second.centerX(), second.centerY())
                || second.contains(first.centerX(), first.centerY()));
    }

    /**
     * A face cut off by a crop edge yields a smaller box. If the whole boxes don't match, both are
     * clipped to the region the two crops share and compared again. Crops that don't overlap give
     * false.
     */
    static boolean sameFaceInViews(Rect oldBox, Rect oldCrop, Rect newBox, Rect newCrop) {
        // Otherwise compare only the parts of both boxes visible in both crops.
        if (sameFaceBox(oldBox, newBox)) return true;
        Rect captured = new Rect(oldCrop);
        if (!captured.intersect(newCrop)) return false;
        Rect oldVisible = new Rect(oldBox), newVisible = new Rect(newBox);
        // intersect clips each copy in place. If either box lies outside the shared region, the
        // result is false.
        return oldVisible.intersect(captured) && newVisible.intersect(captured)
                && sameFaceBox(oldVisible, newVisible);
    }

    /** Re-detects the face in an upright 512-pixel square around the given box and
     *  maps the result back to full-photo coordinates. */
    Scan refine(Scan scan, ImageDecoder.Source source, Rect anchor,
                float bestRoll, boolean verifyOnly) throws Exception {
        // Group scans and boxes under 4 pixels on a side are returned unchanged.
        if (scan.count > 1 || anchor.width() < 4 || anchor.height() < 4) return scan;
        // The square is 1.8 times the larger side of the box, centred on the box. Example: a
        // 200×240 box gives a span of 432 scan pixels.
        float span = Math.max(anchor.width(), anchor.height()) * 1.8F;
        float cx = anchor.exactCenterX(), cy = anchor.exactCenterY();
        Matrix restore = new Matrix();
        Bitmap crop = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
            int sourceW = info.getSize().getWidth(), sourceH = info.getSize().getHeight();
            // Scales the decode so the square, measured in source pixels, comes out at no more
            // than 800 pixels. The source-to-scan ratio covers scans made on a smaller bitmap.
            // Example: span 432, source 4000 wide and scan 1000 wide give 1728 source pixels and a
            // scale of about 0.463.
            float scale = Math.min(1f, 800f / (span * Math.max(
                    (float) sourceW / scan.w, (float) sourceH / scan.h)));
            int decodedW = Math.max(1, Math.round(sourceW * scale));
            int decodedH = Math.max(1, Math.round(sourceH * scale));
            // dx and dy convert scan coordinates into decoded pixels.
            float dx = (float) decodedW / scan.w, dy = (float) decodedH / scan.h;
            float half = span / 2f;
            Rect square = new Rect((int) Math.floor((cx - half) * dx), (int) Math.floor((cy - half) * dy),
                    (int) Math.ceil((cx + half) * dx), (int) Math.ceil((cy + half) * dy));
            // intersect clips the square to the decoded image. A square wholly outside makes the
            // header callback throw, and that propagates out of decodeBitmap.
            if (!square.intersect(0, 0, decodedW, decodedH)) {
                throw new IllegalArgumentException(
                        "얼굴 위치가 사진 밖에 있습니다.");
            }
            decoder.setTargetSize(decodedW, decodedH);
            decoder.setCrop(square);
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            // Maps decoded crop pixels back to scan coordinates.
            restore.setTranslate(square.left, square.top);
            restore.postScale(1f / dx, 1f / dy);
        });
        Bitmap normal = null;
        try {
            normal = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Matrix squareMap = new Matrix();
            // squareMap takes scan coordinates to the 512 square. It moves the box centre to the
            // origin, undoes the roll, scales the span to 512 and recentres at 256.
            squareMap.setTranslate(-cx, -cy);
            squareMap.postRotate(-bestRoll);
            float scale = 512f / span;
            squareMap.postScale(scale, scale);
            squareMap.postTranslate(256f, 256f);
            // The square may extend beyond the photo; those pixels stay transparent.
            Matrix map = new Matrix();
            // setConcat applies restore first, so crop pixels go to scan coordinates and then into
            // the straightened square.
            map.setConcat(squareMap, restore);
            new Canvas(normal).drawBitmap(crop, map, new Paint(Paint.FILTER_BITMAP_FLAG));
            InputImage image = InputImage.fromBitmap(normal, 0);
            // In verify mode the straightened square is recounted first. More than one face gives
            // a group result, and none leaves the scan unchanged.
            if (verifyOnly) {
                int afterRotation = Tasks.await(counter.process(image), 60L, TimeUnit.SECONDS).size();
                if (afterRotation > 1) return new Scan(afterRotation, null, scan.w, scan.h,
                        null, new Matrix());
                if (afterRotation == 0) return scan;
            }
            List<Face> found = Tasks.await(contours.process(image), 60L, TimeUnit.SECONDS);
            if (found.size() == 1 && points(found.get(0), FaceContour.FACE).size() >= 10) {
                Matrix toSource = new Matrix();
                // The inverse maps square coordinates back to scan coordinates. The Scan
                // constructor applies it to every contour point, and its rotation also corrects
                // the roll.
                squareMap.invert(toSource);
                RectF mapped = new RectF(found.get(0).getBoundingBox());
                toSource.mapRect(mapped);
                // A face whose centre falls outside the original box is a different face and is
                // rejected. retried is set only when the scan isn't already valid.
                if (!anchor.contains((int) mapped.centerX(), (int) mapped.centerY())) {
                    scan.retried = !scan.valid();
                    return scan;
                }
                Rect bounds = new Rect();
                mapped.roundOut(bounds);
                // In verify mode, a box that doesn't touch the earlier detection counts as a
                // second face.
                if (verifyOnly && scan.detectedBox != null
                        && !Rect.intersects(scan.detectedBox, bounds)) {
                    return new Scan(2, null, scan.w, scan.h, null, new Matrix());
                }
                // The new Scan keeps the earlier counting-pass face as its anchor.
                Scan rotated = new Scan(1, found.get(0), scan.w, scan.h, scan.anchor, toSource);
                rotated.detectedBox = bounds;
                rotated.retried = true;
                return rotated;
            }
            scan.retried = !scan.valid();
            return scan;
        } finally {
            crop.recycle();
            if (normal != null) normal.recycle();
        }
    }

    /**
     * Returns the angle in degrees of the line between the eye landmarks. The point with the
     * larger x is taken as a, so a level pair gives 0 rather than 180. Example: a=(300,210) and
     * b=(200,200) give atan2(10,100) ≈ 5.7°. Without landmarks it falls back to the negated head
     * roll, the same sign Scan.roll uses.
     */
    private static float eyeTilt(Face face) {
        FaceLandmark left = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark right = face.getLandmark(FaceLandmark.RIGHT_EYE);
        if (left == null || right == null) return -face.getHeadEulerAngleZ();
        PointF a = left.getPosition(), b = right.getPosition();
        if (!(a.x > b.x)) { PointF t = a; a = b; b = t; }
        return (float) Math.toDegrees(Math.atan2(a.y - b.y, a.x - b.x));
    }

    /**
     * An absent contour type yields an empty list.
     */
    static List<PointF> points(Face face, int type) {
        FaceContour contour = face.getContour(type);
        return contour == null ? Collections.<PointF>emptyList() : contour.getPoints();
    }

    /** Joins two contour lines into one closed path, attaching the second line
     *  at the end nearer to the first line's last point. */
    static Path joined(Scan scan, int upper, int lower) {
        // Lines come from the Scan, so the path is in scan coordinates.
        List<PointF> top = scan.line(upper), bottom = scan.line(lower);
        Path path = new Path();
        // If one line is missing, the other line is closed on itself. If both are missing, the
        // path is empty.
        if (top.isEmpty() || bottom.isEmpty()) return scan.path(top.isEmpty() ? lower : upper);
        path.moveTo(top.get(0).x, top.get(0).y);
        for (PointF point : top) path.lineTo(point.x, point.y);
        PointF left = top.get(top.size() - 1);
        // Starting the second line at its closer end keeps the closing segments from cutting back
        // across the shape.
        boolean forward = distance(left, bottom.get(0)) <= distance(left, bottom.get(bottom.size() - 1));
        for (int i = 0; i < bottom.size(); i++) {
            PointF point = bottom.get(forward ? i : bottom.size() - 1 - i);
            path.lineTo(point.x, point.y);
        }
        path.close();
        return path;
    }

    private static double distance(PointF a, PointF b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** True when both eyes are clearly open and have enough contour points. */
    static boolean openDonor(Scan scan) {
        // Both eyes need an open probability of at least .75 and at least 5 contour points, the
        // minimum corners() accepts.
        if (!scan.valid()) return false;
        for (int i = 0; i < EYES.length; i++)
            if (scan.openness[i] == null || scan.openness[i] < .75F
                    || scan.line(EYES[i]).size() < 5) return false;
        return true;
    }

    /**
     * True if either eye is at or below .4, the same threshold openEyes uses to pick eyes to
     * replace. An unknown (null) probability never counts as closed.
     */
    static boolean hasClosedEye(Scan scan) {
        if (!scan.valid()) return false;
        for (int i = 0; i < EYES.length; i++)
            if (scan.openness[i] != null && scan.openness[i] <= .4F) return true;
        return false;
    }

    /** Lower is better; infinity rejects the donor. */
    static float donorScore(Scan target, Scan donor) {
        // Example: a yaw difference of 5, roll difference of 10 and light difference of 20 score 5
        // + 3 + 2.8 = 10.8. A cheekLight of −1 means not measured, and the light term is then 0.
        if (!openDonor(donor)) return Float.POSITIVE_INFINITY;
        float angle = Math.abs(target.yaw - donor.yaw);
        float tilt = Math.abs(target.roll - donor.roll);
        int light = target.cheekLight < 0 || donor.cheekLight < 0 ? 0
                : Math.abs(target.cheekLight - donor.cheekLight);
        RectF donorEye = new RectF(), targetEye = new RectF();
        donor.path(EYES[0]).computeBounds(donorEye, true);
        target.path(EYES[0]).computeBounds(targetEye, true);
        // Eye widths are taken relative to each scan's own width, so photos of different
        // resolutions can be compared.
        float donorRatio = donorEye.width() / donor.w;
        float targetRatio = targetEye.width() / target.w;
        // The floor avoids dividing by zero when the target eye path is empty.
        float sizeRatio = donorRatio / Math.max(.0001f, targetRatio);
        if (angle > 20f || tilt > 30f || light > 38 || sizeRatio < .55f)
            return Float.POSITIVE_INFINITY;
        // Yaw difference weighs most, then roll and light.
        return angle + tilt * .3F + light * .14F;
    }

    /** Open-eye donor pixels plus the frame they were cropped from. */
    static final class Donor {
        /**
         * Decoded donor pixels. They may cover only the eye region of a larger frame.
         */
        final Bitmap photo;
        final Scan scan;
        /**
         * frameWidth and frameHeight give the size of the full decoded frame that scan coordinates
         * are scaled to. left and top give the position of photo inside that frame.
         */
        final int frameWidth;
        final int frameHeight;
        final int left;
        final int top;
        /**
         * Uses the whole bitmap as the frame, with no offset.
         */
        Donor(Bitmap photo, Scan scan) {
            this(photo, scan, photo.getWidth(), photo.getHeight(), 0, 0);
        }

        private Donor(Bitmap photo, Scan scan, int w, int h, int left, int top) {
            this.photo = photo;
            this.scan = scan;
            frameWidth = w;
            frameHeight = h;
            this.left = left;
            this.top = top;
        }

        /** Decodes only the padded region around both eyes, at most 2048 pixels on
         *  its longer side. */
        static Donor decodeEyes(ImageDecoder.Source source, Scan scan) throws IOException {
            // Both rectangles are filled inside the header lambda and read after the decode.
            Rect region = new Rect();
            Rect decoded = new Rect();
            Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
                int sourceW = info.getSize().getWidth();
                int sourceH = info.getSize().getHeight();
                // The eye region is first computed in source pixels to pick the scale, then again
                // at the decoded size to set the crop. Example: a region 3000 pixels across gives
                // a scale of about 0.683.
                Rect sourceEyes = eyeRegion(scan, sourceW, sourceH);
                float scale = Math.min(1f, 2048f / Math.max(sourceEyes.width(), sourceEyes.height()));
                decoded.set(0, 0, Math.max(1, Math.round(sourceW * scale)),
                        Math.max(1, Math.round(sourceH * scale)));
                region.set(eyeRegion(scan, decoded.width(), decoded.height()));
                decoder.setTargetSize(decoded.width(), decoded.height());
                decoder.setCrop(region);
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                // Donor pixels are decoded into sRGB.
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            });
            // Keeping the crop offset lets openEyes move donor corners into photo pixels.
            return new Donor(bitmap, scan, decoded.width(), decoded.height(),
                    region.left, region.top);
        }

        private static Rect eyeRegion(Scan scan, int width, int height) {
            Rect region = new Rect();
            for (int eye = 0; eye < EYES.length; eye++) {
                float[] corners = corners(scan, width, height, eye);
                // The pad is 0.8 times the distance between an eye's corners, plus 2, around that
                // eye's midpoint. The region is the union over both eyes. Example: corners 100
                // apart give a pad of 82.
                int pad = (int) Math.ceil(Math.hypot(corners[2] - corners[0], corners[3] - corners[1]) * .8f) + 2;
                int centerX = (int) Math.floor((corners[0] + corners[2]) * .5f);
                int centerY = (int) Math.floor((corners[1] + corners[3]) * .5f);
                region.union(centerX - pad, centerY - pad,
                        (int) Math.ceil((corners[0] + corners[2]) * .5f) + pad,
                        (int) Math.ceil((corners[1] + corners[3]) * .5f) + pad);
            }
            // The region is also clipped to the decoded frame.
            if (!region.intersect(0, 0, width, height)) {
                throw new IllegalArgumentException("눈 영역을 확인할 수 없습니다.");
            }
            return region;
        }
    }

    /** Tinted skin-mask preview and its frame in scan coordinates. */
    static final class Overlay {
        /**
         * Filled by retouch when an Overlay is passed in. pixels has the mask's size, and frame
         * gives the matching area in scan coordinates.
         */
        Bitmap pixels;
        RectF frame;
    }

    /** Leftmost and rightmost points of an eye contour, scaled to the given frame. */
    private static float[] corners(Scan scan, int width, int height, int eye) {
        // Picks the points with the smallest and largest x, whatever the contour order. Fewer than
        // 5 points gives null.
        List<PointF> points = scan.line(EYES[eye]);
        if (points.size() < 5) return null;
        PointF inner = points.get(0), outer = inner;
        for (PointF point : points) {
            if (point.x < inner.x) inner = point;
            if (point.x > outer.x) outer = point;
        }
        // Scales scan coordinates to the requested frame size.
        float sx = (float) width / scan.w, sy = (float) height / scan.h;
        return new float[]{inner.x * sx, inner.y * sy, outer.x * sx, outer.y * sy};
    }

    /**
     * Each eye contour fixes its two corners. The donor corners define a rigid face
     * plane, and a soft mask feathers every map edge back to the real eye. Geometry
     * changes only inside this eye-shaped ellipse. Returns the number of eyes replaced.
     */
    static int openEyes(Bitmap photo, Scan target, Donor donor) {
        // Mask 3 sets bits 0 and 1, so both eyes are eligible.
        return openEyes(photo, target, donor, 3);
    }

    static int openEyes(Bitmap photo, Scan target, Donor donor, int eyeMask) {
        // Repeats donorScore's yaw and roll limits. Light and eye size are not checked here.
        if (donor == null || !target.valid() || !openDonor(donor.scan)) return 0;
        if (Math.abs(target.yaw - donor.scan.yaw) > 20f
                || Math.abs(target.roll - donor.scan.roll) > 30f) return 0;
        Canvas canvas = new Canvas(photo);
        int patched = 0;
        for (int eye = 0; eye < EYES.length; eye++) {
            // Bit 0 selects EYES[0] and bit 1 selects EYES[1].
            if ((eyeMask & (1 << eye)) == 0) continue;
            Float openness = target.openness[eye];
            // Only eyes with a known probability at or below .4 are replaced.
            if (openness == null || openness > .4F) continue;
            float[] source = corners(donor.scan, donor.frameWidth, donor.frameHeight, eye);
            float[] destination = corners(target, photo.getWidth(), photo.getHeight(), eye);
            if (source == null || destination == null) continue;
            // Donor corners are in full-frame coordinates. Subtracting the offset turns them into
            // pixels of donor.photo.
            source[0] -= donor.left; source[2] -= donor.left;
            source[1] -= donor.top; source[3] -= donor.top;

            Matrix geometry = new Matrix();
            // Two point pairs define a transform of translation, rotation and uniform scale that
            // takes the donor eye corners onto the target corners. If none can be computed, that
            // eye is skipped.
            if (!geometry.setPolyToPoly(source, 0, destination, 0, 2)) continue;
            float width = (float) Math.hypot(source[2] - source[0], source[3] - source[1]);
            // Eyes whose corners are under 5 pixels apart are skipped.
            if (width < 5f) continue;
            int pad = (int) Math.ceil(width * .8F);
            float centerX = (source[0] + source[2]) / 2F, centerY = (source[1] + source[3]) / 2F;
            // The patch is a square of side 2·pad. The donor photo is drawn offset so the eye
            // midpoint lands at (pad, pad); areas beyond the donor photo stay transparent.
            Bitmap patch = Bitmap.createBitmap(pad * 2, pad * 2, Bitmap.Config.ARGB_8888);
            Canvas patchCanvas = new Canvas(patch);
            patchCanvas.drawBitmap(donor.photo, null,
                    new RectF(pad - centerX, pad - centerY,
                            pad - centerX + donor.photo.getWidth(),
                            pad - centerY + donor.photo.getHeight()), null);

            // Feather the patch into an ellipse aligned with the eye corners.
            Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient stays opaque to 65% of the radius and fades to transparent at the edge.
            mask.setShader(new RadialGradient(pad, pad, pad,
                    new int[]{0xffffffff, 0xffffffff, 0x00ffffff},
                    new float[]{0f, .65f, 1f}, Shader.TileMode.CLAMP));
            Matrix maskGeometry = new Matrix();
            // The circle is squashed vertically to .48 and then turned to the angle of the eye
            // corners, giving an ellipse along the eye. DST_IN keeps each patch pixel scaled by
            // the mask alpha.
            maskGeometry.setScale(1f, .48f, pad, pad);
            maskGeometry.postRotate((float) Math.toDegrees(Math.atan2(
                    source[3] - source[1], source[2] - source[0])), pad, pad);
            mask.getShader().setLocalMatrix(maskGeometry);
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            patchCanvas.drawRect(0, 0, patch.getWidth(), patch.getHeight(), mask);

            canvas.save();
            // geometry maps donor-photo coordinates onto the target, so a patch drawn at its donor
            // position lands on the target eye. save and restore keep each eye's transform
            // separate.
            canvas.concat(geometry);
            canvas.drawBitmap(patch, null, new RectF(centerX - pad, centerY - pad,
                    centerX + pad, centerY + pad), new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
            patch.recycle();
            patched++;
        }
        return patched;
    }

    static void retouch(Bitmap photo, Scan scan, int[] settings) {
        // Retouches without producing a preview overlay.
        retouch(photo, scan, settings, null);
    }

    /** Bit 0 of setting 10 selects natural mode. */
    static boolean natural(int[] settings) {
        // Arrays of 10 or fewer entries count as natural mode off.
        return settings.length > 10 && (settings[10] & 1) != 0;
    }

    /** Lets PortraitMesh prepare the scan when natural mode is on. */
    static void prepareNatural(Bitmap photo, Scan scan, int[] settings) {
        if (!natural(settings) || scan == null || photo == null) return;
        // retouch reads scan.meshFace right after this call.
        PortraitMesh.prepare(photo, scan);
    }

    static void retouch(Bitmap photo, Scan scan, int[] settings, Overlay overlay) {
        Scan layeredFace = scan;
        // An invalid scan leaves the photo untouched.
        if (!scan.valid()) return;
        boolean natural = natural(settings);
        if (natural) {
            prepareNatural(photo, scan, settings);
            // After the natural pass, the mesh face, when present, supplies the geometry.
            if (scan.meshFace != null) layeredFace = scan.meshFace;
            // −1 means not yet measured. The value is measured once and then kept on the scan.
            int light = layeredFace.cheekLight;
            if (light < 0) {
                layeredFace.measureLight(photo);
                light = layeredFace.cheekLight;
            }
            // Darker faces get a higher minimum for setting 2.
            int floor = Math.max(0, Math.min(7, Math.round((155 - light) / 14F)));
            int[] original = settings;
            if (settings[2] >= 0 && settings[2] < floor) {
                // The array is cloned, so the caller's settings stay unchanged. Negative values
                // are left as they are.
                settings = original.clone();
                settings[2] = floor;
            }
        }
        // sx and sy convert scan coordinates into photo pixels.
        float sx = (float) photo.getWidth() / layeredFace.w, sy = (float) photo.getHeight() / layeredFace.h;
        Path face = layeredFace.path(FaceContour.FACE);
        RectF box = new RectF();
        face.computeBounds(box, true);
        // The face bounds in photo pixels, clipped to the photo.
        int left = Math.max(0, (int) (box.left * sx));
        int top = Math.max(0, (int) (box.top * sy));
        int width = Math.min(photo.getWidth() - left, (int) Math.ceil(box.right * sx) - left);
        int height = Math.min(photo.getHeight() - top, (int) Math.ceil(box.bottom * sy) - top);
        // A face box under 2 pixels on a side is skipped.
        if (width < 2 || height < 2) return;

        // Rasterize the face outline into a mask of at most 640 pixels per side.
        int fitEdge = 640;
        // Example: a 1600×2000 face box gives fit 0.32 and a 512×640 mask.
        float fit = Math.min(1f, fitEdge / (float) Math.max(width, height));
        int fitWidth = Math.max(2, Math.round(width * fit));
        int fitHeight = Math.max(2, Math.round(height * fit));
        Bitmap maskBitmap = Bitmap.createBitmap(fitWidth, fitHeight, Bitmap.Config.ARGB_8888);
        Canvas mask = new Canvas(maskBitmap);
        // Canvas transforms apply to the path in reverse order: scan to photo, shift to the box
        // origin, then shrink to mask size.
        mask.scale(fitWidth / (float) width, fitHeight / (float) height);
        mask.translate(-left, -top);
        mask.scale(sx, sy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        // The inner blur radius scales with the face width.
        float blurRadius = Math.max(1f, box.width() * .018f);
        // INNER blur softens only the inside of the outline, so coverage fades inward from the
        // edge. Example: a box 500 wide gives a radius of 9.
        paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.INNER));
        mask.drawPath(face, paint);
        int[] maskPixels = new int[fitWidth * fitHeight];
        maskBitmap.getPixels(maskPixels, 0, fitWidth, 0, 0, fitWidth, fitHeight);
        // PortraitEdges.apply receives both mask copies and returns per-pixel coverage bytes. All
        // three arrays share the fitWidth × fitHeight indexing used later.
        int[] softMask = maskPixels.clone();
        Rect geometryFrame = new Rect(left, top, left + width, top + height);
        byte[] protectionCoverage = PortraitEdges.apply(photo, geometryFrame, layeredFace,
                fitWidth, fitHeight, softMask, maskPixels, natural);
        // Redness is setting 6. Fleck is setting 8 unless setting 11 is positive. Missing settings
        // give 0, and when both are 0 the tone pass is skipped.
        int redness = settings.length > 6 ? settings[6] : 0;
        int fleck = settings.length > 11 && settings[11] > 0 || settings.length <= 8
                ? 0 : settings[8];
        PortraitTone tone = redness == 0 && fleck == 0 ? null
                : new PortraitTone(photo, geometryFrame, redness, fleck);
        if (tone != null) {
            // Weaken all masks where the tone pass protects the pixel.
            int[] row = new int[width];
            for (int y = 0; y < fitHeight; y++) {
                // One photo row is sampled per mask row, and columns are sampled
                // nearest-neighbour.
                photo.getPixels(row, 0, width, left, top + y * height / fitHeight, width, 1);
                for (int x = 0; x < fitWidth; x++) {
                    int i = y * fitWidth + x;
                    // The product of the two protections scales all three masks at once.
                    float protectedEdge = tone.protection(row[x * width / fitWidth])
                            * tone.edgeProtection((x + .5f) / fitWidth, (y + .5f) / fitHeight);
                    softMask[i] = Color.argb(Math.round(Color.alpha(softMask[i]) * protectedEdge), 255, 255, 255);
                    maskPixels[i] = Color.argb(Math.round(Color.alpha(maskPixels[i]) * protectedEdge), 255, 255, 255);
                    protectionCoverage[i] = (byte) Math.round((protectionCoverage[i] & 0xFF)
                            * protectedEdge);
                }
            }
        }
        // softMask is written back so FaceRemaster sees the weakened mask.
        maskBitmap.setPixels(softMask, 0, fitWidth, 0, 0, fitWidth, fitHeight);
        try {
            // Setting 5 drives face remastering; a stored 1 is treated as 100.
            if (settings.length > 5) {
                int strength = settings[5];
                if (strength != 0) {
                    if (strength == 1) {
                        strength = 100;
                    }
                    FaceRemaster.apply(photo, geometryFrame, maskBitmap, softMask, strength);
                }
            }
        } finally {
            // The bitmap is recycled even if remastering throws. Later steps read only the int and
            // byte arrays.
            maskBitmap.recycle();
        }

        if (overlay != null) {
            // The overlay is built at mask resolution from a scaled-down copy of the face box.
            Bitmap warm = Bitmap.createBitmap(fitWidth, fitHeight, Bitmap.Config.ARGB_8888);
            new Canvas(warm).drawBitmap(photo, geometryFrame, new Rect(0, 0, fitWidth, fitHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            int[] source = new int[softMask.length];
            warm.getPixels(source, 0, fitWidth, 0, 0, fitWidth, fitHeight);
            for (int i = 0; i < source.length; i++) {
                // Alpha is 62% of the soft mask, gated by the skin test. The tint colour is fixed.
                int alpha = Math.round(Color.alpha(softMask[i]) * .62F
                        * SkinFilter.skinGate(source[i]));
                source[i] = Color.argb(alpha, 0x00, 0xE1, 0xA6);
            }
            warm.setPixels(source, 0, fitWidth, 0, 0, fitWidth, fitHeight);
            overlay.pixels = warm;
            // The frame is converted back to scan coordinates, matching the scan geometry.
            overlay.frame = new RectF(left / sx, top / sy, (left + width) / sx, (top + height) / sy);
        }

        // Filter flags depend on settings 0, 1 and 3.
        SkinFilter filter = new SkinFilter(photo, geometryFrame,
                settings[0] > 0, settings[1] > 0 || settings[3] > 0);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            int sourceY = top + y;
            photo.getPixels(row, 0, width, left, sourceY, width, 1);
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour lookup of the mask for a full-size pixel. Example: width 1600
                // and fitWidth 512 map x = 1000 to column 320.
                int index = y * fitHeight / height * fitWidth + x * fitWidth / width;
                float eyeCoverage = (softMask[index] >>> 24) / 255f;
                float maskCoverage = (maskPixels[index] >>> 24) / 255f;
                float coverage = (protectionCoverage[index] & 0xFF) / 255f;
                // Pixels outside both masks are left untouched.
                if (maskCoverage <= 0f && coverage <= 0f) continue;
                int source = row[x];
                int result = filter.apply(source, x, y, eyeCoverage, maskCoverage, coverage, settings);
                // The tone pass receives both the filtered colour and the original pixel.
                row[x] = tone == null ? result : tone.apply(result, source, x, y,
                        eyeCoverage * SkinFilter.skinGate(source));
            }
            photo.setPixels(row, 0, width, left, sourceY, width, 1);
        }
        // Runs after every row has been written back.
        PortraitLook.match(photo, geometryFrame, settings, softMask, fitWidth, fitHeight);
    }

    @Override
    public void close() {
        // Closes both detectors; later scan or refine calls use closed detectors.
        counter.close();
        contours.close();
    }

    /**
     * Detection result in scan coordinates: face count, image size, mapped contour lines, pose and
     * eye probabilities. count alone separates group, single-face and no-face results.
     */
    static final class Scan {
        final int count;
        final int w;
        final int h;
        /**
         * Only these contour types are copied. Any other type reads as empty.
         */
        static final int[] features = {
                FaceContour.FACE, FaceContour.LEFT_EYE, FaceContour.RIGHT_EYE,
                FaceContour.LEFT_EYEBROW_TOP, FaceContour.LEFT_EYEBROW_BOTTOM,
                FaceContour.RIGHT_EYEBROW_TOP, FaceContour.RIGHT_EYEBROW_BOTTOM,
                FaceContour.UPPER_LIP_TOP, FaceContour.LOWER_LIP_BOTTOM
        };
        final SparseArray<List<PointF>> geometry = new SparseArray<>();
        final Face anchor;
        final Float[] openness = new Float[2];
        float roll;
        float yaw;
        /**
         * −1 means not measured.
         */
        int cheekLight = -1;
        /**
         * Face box in scan coordinates.
         */
        Rect detectedBox;
        boolean retried;
        ScanCache cache;
        /**
         * volatile makes a write from one thread visible to readers on another.
         */
        volatile Scan meshFace;
        int meshResolution;

        Scan(int count, Face face, int w, int h, Face anchor, Matrix toOriginal) {
            this.count = count;
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            // detectedBox defaults to the anchor's box.
            if (anchor != null && anchor.getBoundingBox() != null)
                detectedBox = new Rect(anchor.getBoundingBox());
            // Without a contour face there is no geometry, roll and yaw stay 0 and openness stays
            // null.
            if (face == null) return;
            for (int feature : features) {
                List<PointF> line = new ArrayList<>();
                for (PointF point : points(face, feature)) {
                    float[] p = {point.x, point.y};
                    // toOriginal maps detector coordinates into scan coordinates.
                    toOriginal.mapPoints(p);
                    line.add(new PointF(p[0], p[1]));
                }
                geometry.put(feature, line);
            }
            // Roll is corrected by the rotation the mapping applies.
            float[] axis = {1f, 0f};
            // mapVectors ignores translation, so this measures only the mapping's rotation.
            // Example: with a straightening roll of 15 and a level face in the square, axis turns
            // 15° and roll becomes 15.
            toOriginal.mapVectors(axis);
            float screenTurn = (float) Math.toDegrees(Math.atan2(axis[1], axis[0]));
            roll = -face.getHeadEulerAngleZ() + screenTurn;
            yaw = face.getHeadEulerAngleY();
            openness[0] = face.getLeftEyeOpenProbability();
            openness[1] = face.getRightEyeOpenProbability();
        }

        Scan(int count, Face face, Bitmap photo) {
            this(count, face, photo.getWidth(), photo.getHeight(), null, new Matrix());
        }

        List<PointF> line(int feature) {
            // A missing feature returns an empty, unmodifiable list.
            return geometry.get(feature, Collections.<PointF>emptyList());
        }

        Path path(int feature) {
            Path path = new Path();
            List<PointF> source = line(feature);
            // A feature with no points gives an empty path.
            if (source.isEmpty()) return path;
            path.moveTo(source.get(0).x, source.get(0).y);
            for (PointF point : source) path.lineTo(point.x, point.y);
            path.close();
            return path;
        }

        boolean valid() {
            // The same one-face and 10-point outline rule that scan and refine apply to contour
            // results.
            return count == 1 && line(FaceContour.FACE).size() >= 10;
        }

        /** Stores the cheek luma measured inside the face bounds. */
        void measureLight(Bitmap photo) {
            if (!valid()) return;
            RectF box = new RectF();
            path(FaceContour.FACE).computeBounds(box, true);
            // Face bounds in photo pixels. The tone object is built with zero strengths only to
            // read its cheek colour.
            float sx = (float) photo.getWidth() / w, sy = (float) photo.getHeight() / h;
            Rect bounds = new Rect((int) (box.left * sx), (int) (box.top * sy),
                    (int) Math.ceil(box.right * sx), (int) Math.ceil(box.bottom * sy));
            PortraitTone gate = new PortraitTone(photo, bounds, 0, 0);
            cheekLight = PortraitTone.luma(gate.cheek);
        }

        /**
         * Picks the status text from count, valid() and retried.
         */
        String label() {
            if (count > 1) return "단체사진 · 건너뜀";
            if (count == 0) return retried ? "원본 구역 재검사 후 얼굴 미검출 · 건너뜀" : "얼굴 미검출 · 건너뜀";
            if (valid()) return retried ? "얼굴 1명 · 원본 정밀 확인" : "얼굴 1명";
            return retried ? "얼굴 1명 · 원본 재검사 후 윤곽 부족" : "얼굴 1명 · 윤곽 미확인";
        }
    }
}
