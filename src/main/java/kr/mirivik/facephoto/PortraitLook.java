/*
 * Measures a face's skin colour and brightness spread from two cheek patches, and pushes masked
 * skin in another image toward a stored measurement. sample produces a PortraitLook, and settings
 * writes its color and spread into slots 8–12 of an int settings array. softer scales the
 * strengths in that array. match reads the slots back, re-samples the target crop, and shifts
 * brightness, contrast and hue per pixel, weighted by the matte and SkinFilter.skinGate.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.face.FaceContour;

import java.util.Arrays;

/** Skin color and luma spread sampled from the cheeks of a face. */
final class PortraitLook {
    /**
     * color is the per-channel median of the cheek samples, and spread is the 90th-percentile luma
     * minus the 10th, plus one.
     */
    final int color;
    final int spread;

    private PortraitLook(int color, int spread) {
        this.color = color; this.spread = spread;
    }

    static PortraitLook sample(Bitmap source, PortraitEngine.Scan scan) {
        RectF face = new RectF();
        scan.path(FaceContour.FACE).computeBounds(face, true);
        float sx = source.getWidth() / (float) scan.w;
        float sy = source.getHeight() / (float) scan.h;
        // The far edges round up so the box covers every partial pixel; if the box misses the
        // bitmap entirely, the result is null.
        Rect source_face = new Rect((int)(face.left * sx),
                (int)(face.top * sy), (int)Math.ceil(face.right * sx),
                (int)Math.ceil(face.bottom * sy));
        return source_face.intersect(0, 0, source.getWidth(),
                source.getHeight()) ? sample(source, source_face) : null;
    }

    /** Samples two cheek patches of the face box. */
    private static PortraitLook sample(Bitmap source, Rect face) {
        // face must lie inside source, because getPixel is called without bounds checks.
        if (face.width() < 4 || face.height() < 4) return null;
        int cols = 8, rows = 8, total = cols * rows * 2;
        int[] red = new int[total], grn = new int[total];
        int[] blu = new int[total], luma = new int[total];
        int count = 0;
        for (int side = 0; side < 2; side++)
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++) {
                    // Side 0 spans 0.18–0.42 of the width and side 1 spans 0.58–0.82, both over
                    // 0.49–0.72 of the height, sampled at 8×8 cell centres; the first x is 0.195.
                    float fx = side * 0.4F + 0.18F
                            + 0.24F * (x + 0.5F) / cols;
                    float fy = 0.49F + 0.23F * (y + 0.5F) / rows;
                    int px = source.getPixel(face.left
                            + (int)(face.width() * fx),
                            face.top + (int)(face.height() * fy));
                    // Reject clipped highlights and deep shadows.
                    int l = PortraitTone.luma(px);
                    if (l < 8 || l > 248) continue;
                    red[count] = Color.red(px);
                    grn[count] = Color.green(px);
                    blu[count] = Color.blue(px);
                    luma[count] = l;
                    count++;
                }
        // At least 16 of the 128 samples must pass the luma filter.
        if (count < total / 8) return null;
        // Per-channel medians and the 10%..90% luma range.
        Arrays.sort(red, 0, count);
        Arrays.sort(grn, 0, count);
        Arrays.sort(blu, 0, count);
        Arrays.sort(luma, 0, count);
        // For even counts, count>>1 takes the upper median; with count 100, spread is luma[89] + 1
        // − luma[9].
        return new PortraitLook(Color.rgb(red[count >> 1],
                grn[count >> 1], blu[count >> 1]),
                luma[(count - 1) * 9 / 10] + 1
                        - luma[(count - 1) / 10]);
    }

    /** Returns a copy of the settings carrying the sampled color and spread. */
    static int[] settings(int[] settings, int color, int spread) {
        // The input is not changed. Slot 9 becomes 3 only when the input was too short to have
        // one, bit 0 of slot 10 is set, and slot 12 is the blend percent match reads.
        int[] out = Arrays.copyOf(settings, Math.max(settings.length, 13));
        if (settings.length < 10) out[9] = 3;
        out[8] = color; out[10] |= 1;
        out[11] = spread; out[12] = 100; return out;
    }

    /** Returns a copy of the settings with strengths reduced to 65%. */
    static int[] softer(int[] settings) {
        // Needs at least five entries, since slots 0–4 are scaled without a length check.
        int[] out = settings.clone();
        for (int index = 0; index <= 4; index++)
            out[index] = (int)(out[index] * 0.65F);
        if (out.length > 5) {
            int whitening = out[5];
            // A whitening value of 1 becomes 65, 2 or 3 become 0, values above 3 are scaled, and
            // values ≤ 0 stay.
            if (whitening > 0)
                out[5] = whitening == 1 ? 65
                        : whitening > 3 ? (int)(whitening * 0.65F)
                        : 0;
        }
        if (out.length > 12) out[12] = (int)(out[12] * 0.65F);
        return out;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /** Moves masked skin in the crop toward the look stored in the settings. */
    static void match(Bitmap crop, Rect face, int[] settings,
                      int[] matte, int matteWidth, int matteHeight) {
        // Returns without changes unless a positive spread and a nonzero colour are stored.
        if (settings.length <= 11 || settings[11] <= 0
                || settings[8] == 0) return;
        PortraitLook reference = sample(crop, face);
        if (reference == null) return;
        int referenceLuma = PortraitTone.luma(reference.color);
        int targetLuma = PortraitTone.luma(settings[8]);
        // Example: target luma 180 against reference 140 gives 30, which clamps to 24.
        float brightness = clamp(
                0.75F * (targetLuma - referenceLuma), -24F, 24F);
        // Example: stored spread 60 against reference 40 gives 20/40·0.55 = 0.275.
        float contrast = clamp((float) (settings[11] - reference.spread)
                / Math.max(20, reference.spread) * 0.55F, -0.28F, 0.28F);
        float blend = settings.length > 12
                ? clamp(settings[12] / 100F, 0F, 1F) : 1F;
        // Transfer skin hue toward the image, not its lighting level.
        float red = cast(Color.red(settings[8]), Color.red(reference.color),
                targetLuma, referenceLuma);
        float green = cast(Color.green(settings[8]),
                Color.green(reference.color), targetLuma, referenceLuma);
        float blue = cast(Color.blue(settings[8]),
                Color.blue(reference.color), targetLuma, referenceLuma);
        int width = face.width(), height = face.height();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            crop.getPixels(row, 0, width, face.left, face.top + y,
                    width, 1);
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour lookup, so the matte may differ in size from the face box.
                int mask = y * matteHeight / height * matteWidth
                        + x * matteWidth / width;
                int amount = Color.alpha(matte[mask]);
                if (amount == 0) continue;
                int pixel = row[x];
                int luma = PortraitTone.luma(pixel);
                float lift = amount * blend / 255F
                        * SkinFilter.skinGate(pixel);
                float delta = brightness + contrast * (luma - referenceLuma);
                // Brightening fades out near white.
                if (delta > 0F)
                    delta *= clamp((255 - luma) / 30F, 0F, 1F);
                row[x] = Color.argb(Color.alpha(pixel),
                        channel(Color.red(pixel), delta + red, lift),
                        channel(Color.green(pixel), delta + green, lift),
                        channel(Color.blue(pixel), delta + blue, lift));
            }
            crop.setPixels(row, 0, width, face.left, face.top + y,
                    width, 1);
        }
    }

    /**
     * Compares each channel's offset from its own luma, so the shift moves hue rather than
     * brightness: 60% of the difference, clamped to ±12.
     */
    private static float cast(int target, int reference, int targetLuma,
                              int referenceLuma) {
        return clamp(0.60F * ((target - targetLuma)
                - (reference - referenceLuma)), -12F, 12F);
    }

    /**
     * Adds the lifted delta, then clamps to 0..255 and rounds.
     */
    private static int channel(int value, float delta, float lift) {
        return Math.round(clamp(value + delta * lift, 0F, 255F));
    }
}
