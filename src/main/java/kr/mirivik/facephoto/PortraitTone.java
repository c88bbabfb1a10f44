/*
 * Measures a face region in a bitmap once, then adjusts individual pixels against those
 * measurements. The constructor takes median colors from two cheek patches and from a patch just
 * below the face. It also takes the median brightness and a low-saturation average from a coarse
 * grid outside the face, and builds a dark-pixel table when EDGES is set. After that, apply,
 * protection and edgeProtection only read these final fields, and each step runs only when its bit
 * is present in flags.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

final class PortraitTone {
    /**
     * Single-bit masks: callers combine them with | and each one is tested separately with &.
     */
    static final int BACKLIGHT = 1, BALANCE = 1 << 1, CAST = 1 << 2, NECK = 1 << 3, MAKEUP = 1 << 4, EDGES = 1 << 5;
    /**
     * The face rectangle is resampled into a square of this side, so edgeProtection's fractional
     * coordinates map onto the same grid.
     */
    private static final int GRID = 96;
    private final Rect face;
    /**
     * left and right are medians of patches 18–42% and 58–82% across the face at 50–72% height,
     * and cheek is their channel-wise mean; background is a luma value; a reference of 0 disables
     * reference matching.
     */
    final int flags, left, right, cheek, neck, neutral, background, reference;
    /**
     * Summed-area table of grid pixels darker than 52% of the cheek luma; it is null when EDGES is
     * unset.
     */
    private final int[] darkCounts;

    PortraitTone(Bitmap source, Rect region, int toneFlags, int referenceColor) {
        face = region;
        flags = toneFlags;
        reference = referenceColor;
        left = sample(source, region, .18f, .5f, .42f, .72f);
        right = sample(source, region, .58f, .5f, .82f, .72f);
        cheek = Color.rgb((Color.red(left) + Color.red(right)) / 2, (Color.green(left) + Color.green(right)) / 2,
            (Color.blue(left) + Color.blue(right)) / 2);
        // This must run after face and cheek are assigned, because darkNeighborhoods reads both.
        darkCounts = (toneFlags & EDGES) == 0 ? null : darkNeighborhoods(source);
        neck = sample(source, region, .38f, 1.02f, .62f, 1.18f);
        int[] values = new int[100];
        int count = 0;
        int red = 0, green = 0, blue = 0, neutralCount = 0;
        // Samples cell centres of a 10×10 grid over the whole bitmap, so a width of 1000 gives x =
        // 50, 150, …, 950; points inside the face are skipped.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                int sampleX = source.getWidth() * (x * 2 + 1) / 20;
                int sampleY = source.getHeight() * (y * 2 + 1) / 20;
                if (!region.contains(sampleX, sampleY)) {
                    int color = source.getPixel(sampleX, sampleY);
                    values[count++] = luma(color);
                    int sampleRed = Color.red(color), sampleGreen = Color.green(color), sampleBlue = Color.blue(color);
                    int spread = Math.max(sampleRed, Math.max(sampleGreen, sampleBlue))
                        - Math.min(sampleRed, Math.min(sampleGreen, sampleBlue));
                    // Only mid-brightness samples whose channels lie within 32 of each other count
                    // toward the neutral estimate.
                    if (luma(color) > 85 && luma(color) < 225 && spread < 32) {
                        red += sampleRed;
                        green += sampleGreen;
                        blue += sampleBlue;
                        neutralCount++;
                    }
                }
            }
        }
        Arrays.sort(values, 0, count);
        // Median outside luma; if the face covers every sample point, it falls back to the cheek
        // luma.
        background = count == 0 ? luma(cheek) : values[count / 2];
        // Gray has luma equal to each channel (128·256 >> 8 = 128), so with too few samples the
        // CAST deltas come out zero.
        neutral = neutralCount < 5 ? Color.GRAY : Color.rgb(red / neutralCount, green / neutralCount, blue / neutralCount);
    }

    /**
     * Takes the per-channel median of an 8×8 grid inside a sub-rectangle given as fractions of
     * region, so stray hair or glare pixels barely move it. Points off the bitmap are skipped; if
     * all are off, it returns 0, which apply treats as an absent neck.
     */
    private static int sample(Bitmap source, Rect region, float left, float top, float right, float bottom) {
        int[] reds = new int[64], greens = new int[64], blues = new int[64];
        int count = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int sampleX = region.left + (int) ((left + (right - left) * (x + .5f) / 8) * region.width());
                int sampleY = region.top + (int) ((top + (bottom - top) * (y + .5f) / 8) * region.height());
                if (sampleX < 0 || sampleY < 0 || sampleX >= source.getWidth() || sampleY >= source.getHeight()) {
                    continue;
                }
                int color = source.getPixel(sampleX, sampleY);
                reds[count] = Color.red(color);
                greens[count] = Color.green(color);
                blues[count++] = Color.blue(color);
            }
        }
        if (count == 0) {
            return 0;
        }
        Arrays.sort(reds, 0, count);
        Arrays.sort(greens, 0, count);
        Arrays.sort(blues, 0, count);
        return Color.rgb(reds[count / 2], greens[count / 2], blues[count / 2]);
    }

    /**
     * The weights sum to 256, so the shift keeps the result in 0–255; white gives 255.
     */
    static int luma(int color) {
        return (Color.red(color) * 77 + Color.green(color) * 150 + Color.blue(color) * 29) >> 8;
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Compares red-minus-green and blue-minus-green offsets, ignoring brightness: (200,150,120)
     * against (100,50,20) gives 0.
     */
    private static float chromaGap(int color, int reference) {
        int colorRed = Color.red(color) - Color.green(color);
        int colorBlue = Color.blue(color) - Color.green(color);
        int referenceRed = Color.red(reference) - Color.green(reference);
        int referenceBlue = Color.blue(reference) - Color.green(reference);
        return Math.abs(colorRed - referenceRed) + Math.abs(colorBlue - referenceBlue);
    }

    private int[] darkNeighborhoods(Bitmap source) {
        Bitmap grid = Bitmap.createBitmap(GRID, GRID, Bitmap.Config.ARGB_8888);
        // The filtered scale copies only the face rectangle into the grid.
        new Canvas(grid).drawBitmap(source, face, new Rect(0, 0, GRID, GRID), new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[GRID * GRID];
        grid.getPixels(pixels, 0, GRID, 0, 0, GRID, GRID);
        grid.recycle();
        // The extra zero row and column let corner lookups at index 0 skip bounds checks.
        int[] counts = new int[(GRID + 1) * (GRID + 1)];
        float limit = luma(cheek) * .52f;
        for (int y = 0; y < GRID; y++) {
            int rowCount = 0;
            for (int x = 0; x < GRID; x++) {
                if (luma(pixels[y * GRID + x]) < limit) {
                    rowCount++;
                }
                // Each entry counts dark pixels above and to the left: the running row total plus
                // the entry one row up.
                counts[(y + 1) * (GRID + 1) + x + 1] = counts[y * (GRID + 1) + x + 1] + rowCount;
            }
        }
        return counts;
    }

    /**
     * x and y are fractions of the face size; the result is a 0–1 multiplier.
     */
    float edgeProtection(float x, float y) {
        if (darkCounts == null) {
            return 1f;
        }
        // quiet is 1 at or above 42% height, or beyond 40% from centre horizontally. It falls to 0
        // by 56% height and within 28% of centre, so the lower middle of the face returns early.
        float quiet = Math.max(clamp((.56f - y) / .14f, 0, 1),
            clamp((Math.abs(x - .5f) - .28f) / .12f, 0, 1));
        if (quiet == 0f) {
            return 1f;
        }
        int centerX = (int) (x * GRID), centerY = (int) (y * GRID);
        // This is a 7×7 window clipped to the grid, with right and bottom exclusive.
        int left = Math.max(0, centerX - 3), right = Math.min(GRID, centerX + 4);
        int top = Math.max(0, centerY - 3), bottom = Math.min(GRID, centerY + 4);
        int count = darkCounts[bottom * (GRID + 1) + right] - darkCounts[bottom * (GRID + 1) + left]
            - darkCounts[top * (GRID + 1) + right] + darkCounts[top * (GRID + 1) + left];
        float darkness = count / (float) ((right - left) * (bottom - top));
        // Darkness up to .25 costs nothing and .70 costs fully; .475 with quiet 1 gives .5.
        return 1f - quiet * clamp((darkness - .25f) / .45f, 0, 1);
    }

    float protection(int color) {
        float result = 1f;
        if ((flags & EDGES) != 0) {
            // Fades out colors near or below 35% of the cheek luma (over 35 units), and colors
            // whose chroma gap from the cheek runs from 55 to 110.
            result *= clamp((luma(color) - luma(cheek) * .35f) / 35f, 0, 1)
                * clamp((110f - chromaGap(color, cheek)) / 55f, 0, 1);
        }
        if ((flags & MAKEUP) != 0) {
            // Gives full weight up to a gap of 25, falling to zero at 75.
            result *= clamp((75f - chromaGap(color, cheek)) / 50f, 0, 1);
        }
        return result;
    }

    /**
     * x and y are pixel offsets inside the face. amount scales every lift, and a non-positive
     * amount returns source untouched.
     */
    int apply(int source, int target, int x, int y, float amount) {
        if (amount <= 0f) {
            return source;
        }
        float cheekLuma = luma(cheek), delta = 0f;
        if ((flags & BACKLIGHT) != 0) {
            // With background 180 and cheek 120: (180−120−16)·.33 = 14.52, and (210−120)/80 clamps
            // to 1, giving 14.52.
            float lift = clamp((background - cheekLuma - 16f) * .33f, 0, 25)
                * clamp((210f - cheekLuma) / 80f, 0, 1);
            delta += lift;
        }
        if ((flags & BALANCE) != 0) {
            float position = clamp((x + .5f) / face.width(), 0, 1);
            // Brightens only the darker side: if right is 20 brighter, x at 0 gets 20·.5·.85 =
            // 8.5.
            delta += clamp((luma(right) - luma(left)) * (.5f - position) * .85f, 0, 16);
        }
        float redDelta = 0f, greenDelta = 0f, blueDelta = 0f;
        if ((flags & CAST) != 0) {
            int neutralLuma = luma(neutral);
            // Each channel is pushed toward the neutral luma, opposite the measured cast, by at
            // most 8.
            redDelta += clamp((neutralLuma - Color.red(neutral)) * .6f, -8, 8);
            greenDelta += clamp((neutralLuma - Color.green(neutral)) * .6f, -8, 8);
            blueDelta += clamp((neutralLuma - Color.blue(neutral)) * .6f, -8, 8);
        }
        if (reference != 0) {
            // Moves the colors halfway toward the reference, at most 16 per channel.
            redDelta += clamp((Color.red(reference) - Color.red(cheek)) * .5f, -16, 16);
            greenDelta += clamp((Color.green(reference) - Color.green(cheek)) * .5f, -16, 16);
            blueDelta += clamp((Color.blue(reference) - Color.blue(cheek)) * .5f, -16, 16);
        }
        // Full lifts apply at target luma 202 or below, and none at 250 and above.
        float highlight = clamp((250 - luma(target)) / 48f, 0, 1);
        float shared = delta * highlight;
        float redLimit = redDelta * highlight + shared;
        float greenLimit = greenDelta * highlight + shared;
        float blueLimit = blueDelta * highlight + shared;
        float neckMix = 0f;
        if ((flags & NECK) != 0 && neck != 0 && chromaGap(neck, cheek) < 60f) {
            // Grows when the neck is darker than the cheek. It is zero above 57% of the face
            // height, peaks at 99%, and is capped at .8.
            neckMix = clamp((cheekLuma - luma(neck) + 12f) / 48f, 0, 1)
                * clamp((y / (float) face.height() - .57f) / .42f, 0, 1) * .8f;
        }
        return Color.argb(Color.alpha(source), out(Color.red(source), Color.red(target), amount * redLimit, neckMix),
            out(Color.green(source), Color.green(target), amount * greenLimit, neckMix),
            out(Color.blue(source), Color.blue(target), amount * blueLimit, neckMix));
    }

    /**
     * Adds the lift, then pulls toward target by neckMix: source 100, target 140, lift 10, mix .5
     * gives 125.
     */
    private static int out(int source, int target, float lift, float neckMix) {
        return Math.round(clamp(target + (source + lift - target) * (1 - neckMix), 0, 255));
    }
}
