/*
 * Lowers the alpha of two per-pixel masks around a face so that the lower face outline is
 * feathered, and so that the brows, mouth, nose and irises drop out of the masks wherever their
 * colour stands apart from nearby skin. apply first maps scan-space paths into a width×height grid
 * that covers area of source. It then reduces both masks over each feature with protectFeature.
 * Finally it draws a grey distance ramp along the outline and scales every nonzero pixel by a
 * factor taken from that ramp and from the pixel's height in the roll-corrected face box. One
 * scratch bitmap, canvas and Paint are reused for the photo copy, each feature mask and the ramp,
 * so these steps must run in this order.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.face.FaceContour;

/**
 * Feathers the outline of a portrait matte while protecting facial features
 * from being cut away.
 */
final class PortraitEdges {
    /**
     * Runs the full pass without NaturalSkinBoundary weighting or the stronger repeated
     * protection, and discards the returned per-pixel array.
     */
    static void apply(Bitmap source, Rect area, PortraitEngine.Scan scan,
                      int width, int height, int[] color, int[] alpha) {
        apply(source, area, scan, width, height, color, alpha, false);
    }

    /**
     * color and alpha must hold width*height ARGB pixels. Only their alpha channels are read, and
     * each pixel is rewritten as white with a new alpha. The returned array holds, per pixel, how
     * much alpha the feature protection removed, scaled by the final factor.
     */
    static byte[] apply(Bitmap source, Rect area, PortraitEngine.Scan scan,
                      int width, int height, int[] color, int[] alpha,
                      boolean repeated) {
        // Chains scan coordinates to source pixels, then to area-relative pixels, then to the
        // output grid; e.g. scan.w 500 on a 2000-pixel-wide source scales x by 4 before the area
        // offset.
        Matrix routeTransform = new Matrix();
        routeTransform.setScale(source.getWidth() / (float) scan.w,
                source.getHeight() / (float) scan.h);
        routeTransform.postTranslate(-area.left, -area.top);
        routeTransform.postScale(width / (float) area.width(),
                height / (float) area.height());
        Path matte = scan.path(FaceContour.FACE);
        matte.transform(routeTransform);

        Bitmap scratch = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(scratch);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The pixel array is sized from color.length, so color must match width*height or
            // getPixels fails.
            int[] pixels = new int[color.length];
            canvas.drawBitmap(source, area,
                    new Rect(0, 0, width, height), paint);
            // pixels keeps the unedited photo for sample and featureSimilarity, and it must be
            // read before scratch is reused for the masks.
            scratch.getPixels(pixels, 0, width, 0, 0, width, height);

            // With rollX = −sin and rollY = cos, setSinCos rotates by −roll, so upright x' =
            // rollY·x − rollX·y and y' = rollX·x + rollY·y, the same formulas faceX and faceY use
            // below; at roll 0 this is the identity.
            double angle = Math.toRadians(scan.roll);
            float rollX = -(float)Math.sin(angle);
            float rollY = (float)Math.cos(angle);
            Matrix uprightWindow = new Matrix();
            uprightWindow.setSinCos(rollX, rollY);
            RectF bounds = uprightBounds(matte, uprightWindow);
            Path lips = PortraitEngine.joined(scan, FaceContour.UPPER_LIP_TOP, FaceContour.LOWER_LIP_BOTTOM);
            Path leftEye = scan.path(FaceContour.LEFT_EYE);
            Path rightEye = scan.path(FaceContour.RIGHT_EYE);
            Path leftBrow = PortraitEngine.joined(scan, FaceContour.LEFT_EYEBROW_TOP, FaceContour.LEFT_EYEBROW_BOTTOM);
            Path rightBrow = PortraitEngine.joined(scan, FaceContour.RIGHT_EYEBROW_TOP, FaceContour.RIGHT_EYEBROW_BOTTOM);
            // Array order is the type index that protectFeature branches on: 0 lips, 1 and 2
            // eyes, 3 and 4 brows.
            Path[] features = { lips, leftEye, rightEye, leftBrow,
                    rightBrow };
            // Snapshot of alpha before any feature protection; the final loop subtracts the
            // protected alpha from it.
            byte[] boundary = new byte[alpha.length];
            for (int index = 0; index < boundary.length; index++) {
                boundary[index] = (byte) Color.alpha(alpha[index]);
            }
            for (int i = 0; i < features.length; i++) {
                Path feature = features[i];
                if (feature.isEmpty()) continue;
                // Transforms the path in place, so each feature path is mapped exactly once.
                feature.transform(routeTransform);
                protectFeature(scratch, canvas, paint, feature, uprightWindow,
                        pixels, color, alpha, rollX, rollY, i, repeated);
            }
            // A white background gives activity 1 to pixels beyond the widest stroke, so they get
            // no feathering.
            scratch.eraseColor(Color.WHITE);

            // Nested strokes along the outline build a grey feather ramp.
            paint.setMaskFilter(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            int steps = 24;
            // Strokes go from widest and lightest to narrowest and darkest, so each one overwrites
            // the centre of the last and grey rises with distance from the outline: step 24 gives
            // shade 255 at the full width, step 1 gives shade 0 at 1/24 of it.
            for (int step = steps; step > 0; step--) {
                float fraction = (step - 0.5F) / steps;
                float mask = smooth(fraction);
                int shade = Math.round(mask * 255.0F);
                paint.setColor(Color.rgb(shade, shade, shade));
                // The widest stroke is 0.3 of the upright box width, so the ramp reaches 15% of
                // the face width on each side of the outline.
                paint.setStrokeWidth(Math.max(1.0F, bounds.width() * 0.15F)
                        * 2.0F * step / steps);
                canvas.drawPath(matte, paint);
            }

            int[] mask = new int[color.length];
            scratch.getPixels(mask, 0, width, 0, 0, width, height);
            NaturalSkinBoundary boundarySkin = repeated
                    ? new NaturalSkinBoundary(source, scan) : null;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = y * width + x;
                    int beforeBoundary = boundary[pixel] & 0xff;
                    // Pixels that were zero in the original alpha are skipped, so their color
                    // entry is left as it is.
                    if (beforeBoundary == 0) continue;
                    int photoBoundary = Color.alpha(alpha[pixel]);
                    // faceY is the upright y scaled to the matte box, 0 at its top and 1 at its
                    // bottom.
                    float faceY = ((x + 0.5F) * rollX
                            + (y + 0.5F) * rollY - bounds.top)
                            / Math.max(1.0F, bounds.height());
                    float activity = Color.red(mask[pixel]) / 255.0F;
                    // The feather applies only to the lower part of the face box.
                    float softer = smooth((faceY - 0.42F) / 0.34F)
                            * (1.0F - activity);
                    // Example: faceY 0.59 on the outline (activity 0) gives smooth(0.5) = 0.5, so
                    // factor is 0.5; faceY ≤ 0.42 or activity 1 keeps factor at 1.
                    float factor = 1.0F - softer;
                    // Only pixels inside the ramp's reach (red below 255) are weighted, and the
                    // inverted grey is passed as the third argument.
                    if (boundarySkin != null && Color.red(mask[pixel]) < 255) {
                        float faceX = ((x + 0.5F) * rollY
                                - (y + 0.5F) * rollX - bounds.left)
                                / Math.max(1.0F, bounds.width());
                        factor *= boundarySkin.weight(faceX, faceY,
                                1.0F - Color.red(mask[pixel]) / 255.0F);
                    }
                    color[pixel] = Color.argb(Math.round(
                            Color.alpha(color[pixel]) * factor),
                            255, 255, 255);
                    alpha[pixel] = Color.argb(Math.round(photoBoundary * factor),
                            255, 255, 255);
                    // The difference is non-negative because protectFeature only lowers alpha, so
                    // the result fits 0..255.
                    boundary[pixel] = (byte)Math.round(
                            (beforeBoundary - photoBoundary) * factor);
                }
            }
            return boundary;
        } finally {
            scratch.recycle();
        }
    }

    /**
     * Gives the box of the matte after rotating it into the face-upright frame, for normalising
     * faceX, faceY and feature sizes.
     */
    private static RectF uprightBounds(Path matte, Matrix uprightWindow) {
        Path upright = new Path();
        matte.transform(uprightWindow, upright);
        RectF bounds = new RectF();
        upright.computeBounds(bounds, true);
        return bounds;
    }

    private static void protectFeature(Bitmap scratch, Canvas canvas, Paint paint,
                                       Path route, Matrix uprightWindow,
                                       int[] pixels, int[] color,
                                       int[] alpha, float rollX,
                                       float rollY, int type,
                                       boolean repeated) {
        RectF box = new RectF();
        route.computeBounds(box, true);
        int width = scratch.getWidth(), height = scratch.getHeight();
        RectF upright = uprightBounds(route, uprightWindow);
        // size is the feature's upright width, and the blur radius is 8% of it, never below 1.
        float size = Math.max(1.0F, upright.width());
        float radius = Math.max(1.0F, size * 0.08F);
        // Rotate the upright centre back into image coordinates.
        float centerX = upright.centerX() * rollY
                + upright.centerY() * rollX;
        float centerY = -rollX * upright.centerX()
                + upright.centerY() * rollY;
        // Three colour references: the feature centre, and two rows 0.37·size away along the
        // upright vertical axis (above and below at roll 0).
        int centerColor = sample(pixels, width, height, centerX, centerY,
                size, rollX, rollY, 0.0F);
        int aboveColor = sample(pixels, width, height, centerX, centerY,
                size, rollX, rollY, -0.37F * size);
        int belowColor = sample(pixels, width, height, centerX, centerY,
                size, rollX, rollY, 0.37F * size);
        // Brows (3, 4) use the row above on both halves, eyes (1, 2) use the row below, and the
        // lips (0) keep both.
        if (type >= 3) {
            belowColor = aboveColor;
        } else if (type > 0) {
            aboveColor = belowColor;
        }

        // Clearing is possible because the photo was already copied into pixels.
        scratch.eraseColor(Color.TRANSPARENT);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(Math.max(1.0F, size * 0.04F));
        // The blur lets coverage fade past the path edge; the window is widened by 3·radius to
        // include that tail.
        paint.setMaskFilter(new BlurMaskFilter(radius,
                BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(route, paint);

        Rect window = new Rect();
        box.inset(radius * -3.0F, radius * -3.0F);
        box.roundOut(window);
        // If the widened box misses the grid entirely, the feature leaves both masks untouched.
        if (!window.intersect(0, 0, width, height)) return;
        int[] bright = new int[window.width() * window.height()];
        scratch.getPixels(bright, 0, window.width(), window.left, window.top,
                window.width(), window.height());
        for (int y = 0; y < window.height(); y++) {
            for (int x = 0; x < window.width(); x++) {
                int source = (window.top + y) * width + window.left + x;
                int coverage = Color.alpha(bright[y * window.width() + x]);
                float mask = coverage / 255.0F;
                if (mask == 0.0F) continue;
                float deltaX = window.left + x + 0.5F - centerX;
                float deltaY = window.top + y + 0.5F - centerY;
                // The sign of the offset along the upright vertical axis picks the row-above
                // reference for pixels above the centre and the row-below one otherwise.
                int reference = deltaX * rollX + deltaY * rollY < 0.0F
                        ? aboveColor : belowColor;
                // This is 0 at coverage ≤ 0.78 and 1 at ≥ 0.98, so only the core of the shape can
                // keep pixels whose colour is far from skin.
                float coreShoulder = smooth((mask - 0.78F) / 0.20F);
                float protection = featureSimilarity(pixels[source],
                        reference, centerColor, coreShoulder)
                        * Math.min(1.0F, mask * 1.07F);
                // The square root raises similarity (0.25 becomes 0.5), and the 1.35 boost reaches
                // full weight at coverage 0.74, so protection can only grow.
                if (repeated) {
                    float eyelidPeak = Math.min(1.0F, mask * 1.35F);
                    float skinSacrifice = (float)Math.sqrt(
                            featureSimilarity(pixels[source], reference,
                                    centerColor, coreShoulder));
                    protection = Math.max(protection,
                            eyelidPeak * skinSacrifice);
                }
                // Protection 1 clears alpha. color is cut 12% harder, so protection 0.9 leaves
                // alpha at 0.1 of its value but color at 0.
                alpha[source] = Color.argb(Math.round(
                        Color.alpha(alpha[source])
                                * (1.0F - protection)), 255, 255, 255);
                color[source] = Color.argb(Math.round(
                        Color.alpha(color[source])
                                * (1.0F - Math.min(1.0F, protection * 1.12F))),
                        255, 255, 255);
            }
        }
    }

    /**
     * Averages five pixels at steps −2..2, spaced 0.07·size along (rollY, −rollX) and shifted by
     * offsetX along (rollX, rollY). Coordinates clamp to the grid edges, and integer division
     * truncates the averages.
     */
    private static int sample(int[] pixels, int width, int height,
                              float centerX, float centerY, float size,
                              float rollX, float rollY, float offsetX) {
        int red = 0, green = 0, blue = 0, samples = 0;
        for (int step = -2; step <= 2; step++) {
            float spanY = step * size * 0.07F;
            int x = Math.max(0, Math.min(width - 1,
                    (int)Math.floor(centerX + offsetX * rollX
                            + spanY * rollY)));
            int y = Math.max(0, Math.min(height - 1,
                    (int)Math.floor(centerY + offsetX * rollY
                            - spanY * rollX)));
            int color = pixels[y * width + x];
            red += Color.red(color);
            green += Color.green(color);
            blue += Color.blue(color);
            samples++;
        }
        return Color.rgb(red / samples, green / samples, blue / samples);
    }

    /**
     * Returns 0..1, how strongly pixel counts as feature. Colours are compared as r−g and b−g
     * relative to the side sample, plus 0.4 times the luma difference; target2 is the squared
     * distance from the side sample to the feature centre.
     */
    private static float featureSimilarity(int pixel, int side,
                                           int featureCenter, float coreAmount) {
        float targetRed = Color.red(side) - Color.green(side);
        float targetBlue = Color.blue(side) - Color.green(side);
        float crossRed = Color.red(featureCenter) - Color.green(featureCenter)
                - targetRed;
        float crossBlue = Color.blue(featureCenter) - Color.green(featureCenter)
                - targetBlue;
        float crossLuma = (PortraitTone.luma(featureCenter)
                - PortraitTone.luma(side)) * 0.4F;
        float target2 = crossRed * crossRed + crossBlue * crossBlue
                + crossLuma * crossLuma;
        // A feature within distance 2 of its surroundings cannot be separated by colour, so it is
        // fully protected.
        if (target2 <= 4.0F) return 1.0F;

        float pixelRed = Color.red(pixel) - Color.green(pixel)
                - targetRed;
        float pixelBlue = Color.blue(pixel) - Color.green(pixel)
                - targetBlue;
        float pixelLuma = (PortraitTone.luma(pixel)
                - PortraitTone.luma(side)) * 0.4F;
        // reject is 0 within distance 10 of the side colour and 1 beyond √600 ≈ 24.5.
        float reject = smooth((pixelRed * pixelRed + pixelBlue * pixelBlue
                + pixelLuma * pixelLuma - 100.0F) / 500.0F);
        // Projection of the pixel's difference onto the centre-vs-side axis.
        float keep = (pixelRed * crossRed + pixelBlue * crossBlue
                + pixelLuma * crossLuma) / target2;
        // Along the axis, keep is 0 at 10% of the way to the centre colour and 1 at 75%; the
        // coreAmount·reject term also keeps core pixels that lie far from skin but off the axis.
        keep = Math.max(smooth((keep - 0.10F) / 0.65F),
                coreAmount * reject);
        float distance = (float)Math.sqrt(target2);
        // Low contrast pushes the result toward 1: distance 6 gives 0.5 + 0.5·keep, and 10 or more
        // gives keep itself.
        return 1.0F - smooth((distance - 2.0F) / 8.0F)
                * (1.0F - keep);
    }

    /**
     * Smoothstep clamped to 0..1; e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        value = Math.max(0.0F, Math.min(1.0F, value));
        return value * value * (3.0F - 2.0F * value);
    }
}
