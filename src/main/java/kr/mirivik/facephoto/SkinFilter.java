/*
 * Builds downscaled colour references for one rectangle of a bitmap and blends them into full-size
 * pixels to smooth and tone skin. The constructor crops and shrinks the region once, then runs an
 * edge-preserving filter for the smooth reference and a two-pass Gaussian for the blurred
 * reference, each only if asked. apply is then called per pixel and reads both references through
 * bilinear sampling. Its x and y are offsets inside the original rectangle, not bitmap
 * coordinates.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Works on a downscaled copy of a photo region: a bilateral filter gives the
 * smoothed skin reference and a separable Gaussian blur gives the "lighter skin"
 * reference. Both are sampled bilinearly when applied to full-size pixels.
 */
final class SkinFilter {
    /**
     * Size of the downscaled references; sx and sy convert rectangle offsets into their columns
     * and rows.
     */
    private final int w, h;
    private final float sx, sy;
    private final int[] skin, light;

    SkinFilter(Bitmap src, Rect rect, boolean buildSkin, boolean buildLight) {
        // The long side is capped at 512 and the scale at one half: a 2000x1000 region gives 0.256
        // and 512x256, while a 400x300 region gives 0.5 and 200x150.
        float scale = Math.min(0.5f, 512f / Math.max(rect.width(), rect.height()));
        w = Math.max(1, Math.round(rect.width() * scale));
        h = Math.max(1, Math.round(rect.height() * scale));
        sx = w / (float) rect.width();
        sy = h / (float) rect.height();
        Bitmap crop = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(crop).drawBitmap(src, rect, new Rect(0, 0, w, h),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] px = new int[w * h];
        crop.getPixels(px, 0, w, 0, 0, w, h);
        // Only the pixel array is kept, so the temporary bitmap is released at once.
        crop.recycle();
        skin = buildSkin ? bilateral(px) : null;
        light = buildLight ? gaussian(px) : null;
    }

    private int[] bilateral(int[] px) {
        int[] out = new int[px.length];
        // Taps are spaced radius pixels apart on a 5x5 grid. For w=512 this gives round(3.07)=3,
        // so the grid spans 12 pixels.
        int radius = Math.max(1, Math.round(w * 0.006f));
        // Indexed by the summed absolute RGB difference, which ranges from 0 to 3*255=765.
        float[] range = new float[766];
        for (int d = 0; d < range.length; d++) range[d] = (float) Math.exp(-(d * d) / 8450.0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int center = px[y * w + x];
                float r = 0, g = 0, b = 0, weight = 0;
                for (int oy = -2; oy <= 2; oy++) {
                    int row = bound(y + oy * radius, h) * w;
                    for (int ox = -2; ox <= 2; ox++) {
                        int n = px[row + bound(x + ox * radius, w)];
                        int diff = Math.abs(Color.red(n) - Color.red(center))
                                + Math.abs(Color.green(n) - Color.green(center))
                                + Math.abs(Color.blue(n) - Color.blue(center));
                        // The spatial weight falls with grid distance: the centre tap gets 1 and a
                        // corner tap gets 1/(1+0.24*8)≈0.34. The centre tap always adds
                        // range[0]=1, so weight is never zero.
                        float ww = range[diff] / (1f + 0.24f * (ox * ox + oy * oy));
                        r += Color.red(n) * ww; g += Color.green(n) * ww; b += Color.blue(n) * ww; weight += ww;
                    }
                }
                // Color.rgb makes the output opaque, so source alpha is not carried into the
                // references.
                out[y * w + x] = Color.rgb(Math.round(r / weight), Math.round(g / weight), Math.round(b / weight));
            }
        }
        return out;
    }

    private int[] gaussian(int[] px) {
        // For w=512 this gives radius round(17.9)=18 and sigma 8.1, so the normalized kernel has
        // 37 taps that sum to 1.
        int radius = Math.max(2, Math.round(w * 0.035f));
        float sigma = radius * 0.45f, sum = 0;
        float[] kernel = new float[radius * 2 + 1];
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;
        // The blur runs horizontally first and then vertically on that result. Edge pixels repeat
        // through bound.
        return blurAxis(blurAxis(px, kernel, true), kernel, false);
    }

    private int[] blurAxis(int[] in, float[] kernel, boolean horizontal) {
        int[] out = new int[in.length];
        int radius = kernel.length / 2;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            float r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int n = horizontal ? in[y * w + bound(x + i, w)] : in[bound(y + i, h) * w + x];
                float ww = kernel[i + radius]; r += Color.red(n) * ww; g += Color.green(n) * ww; b += Color.blue(n) * ww;
            }
            out[y * w + x] = Color.rgb(Math.round(r), Math.round(g), Math.round(b));
        }
        return out;
    }

    private static int bound(int value, int max) { return Math.max(0, Math.min(max - 1, value)); }

    private int sample(int[] px, int x, int y) {
        // The pixel centre is mapped into reference space and clamped at 0. At scale 0.5, x=3 maps
        // to 3.5*0.5-0.5=1.25, so columns 1 and 2 are used with fx=0.25.
        float colX = Math.max(0, (x + .5f) * sx - .5f), colY = Math.max(0, (y + .5f) * sy - .5f);
        // x1 and y1 are clamped to the last column and row. x0 stays in range only while x is
        // smaller than the rectangle width.
        int x0 = (int) colX, y0 = (int) colY, x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        int c00 = px[y0 * w + x0], c10 = px[y0 * w + x1], c01 = px[y1 * w + x0], c11 = px[y1 * w + x1];
        float fx = colX - x0, fy = colY - y0;
        return Color.rgb(mix(c00, c10, c01, c11, 16, fx, fy), mix(c00, c10, c01, c11, 8, fx, fy), mix(c00, c10, c01, c11, 0, fx, fy));
    }

    /**
     * shift selects the channel: 16 gives red, 8 gives green and 0 gives blue.
     */
    private static int mix(int c00, int c10, int c01, int c11, int shift, float fx, float fy) {
        float top = ((c00 >> shift) & 255) * (1 - fx) + ((c10 >> shift) & 255) * fx;
        float bottom = ((c01 >> shift) & 255) * (1 - fx) + ((c11 >> shift) & 255) * fx;
        return Math.round(top + (bottom - top) * fy);
    }

    int apply(int base, int x, int y, float skinAmount, float lightAmount, float edgeAmount, int[] a) {
        // A missing reference falls back to the pixel itself, which cancels its terms in channel.
        int smooth = skin == null ? base : sample(skin, x, y);
        int refined = light == null ? base : sample(light, x, y);
        int red = Color.red(base), green = Color.green(base), blue = Color.blue(base);
        int distance = Math.abs(red - Color.red(smooth)) + Math.abs(green - Color.green(smooth)) + Math.abs(blue - Color.blue(smooth));
        // The blend toward the smooth reference is a[0] percent. It fades linearly as the pixel
        // moves away from that reference and reaches 0 at a summed difference of 150.
        float specular = a[0] * .01f * Math.max(0, 1 - distance / 150f);
        // The optional eighth entry, clamped to 0..100, reduces that blend further by a
        // percentage.
        if (a.length > 7) specular *= 1f - Math.max(0, Math.min(100, a[7])) * .01f;
        float skinSoft = skinAmount * skinGate(base), whiteSkin = lightAmount * skinGate(base);
        // With a[2] positive, bright pixels lose the lightening. The factor is 1 up to a brightest
        // channel of 204 and 0 at 250; a brightest channel of 227 gives 23/46=0.5.
        if (a[2] > 0) whiteSkin *= Math.max(0, Math.min(1, (250 - Math.max(red, Math.max(green, blue))) / 46f));
        float balanceGain = a[2] * .8f;
        float levelCorrection = balanceGain * whiteSkin;
        if (edgeAmount > 0) {
            float luma = red * .299f + green * .587f + blue * .114f;
            // Ramps from 0 at luma 35 to 1 at luma 120.
            float highlight = Math.max(0, Math.min(1, (luma - 35) / 85f));
            float skinGain = Math.max(-12, Math.min(12, balanceGain + a[1] * .0055f * luma * (1 - luma / 255f)))
                    * .84f * highlight;
            // The gain is clamped so that adding it to all three channels cannot push the darkest
            // below 0 or the brightest above 255.
            float signed = Math.max(-Math.min(red, Math.min(green, blue)),
                    Math.min(255 - Math.max(red, Math.max(green, blue)), skinGain));
            levelCorrection += signed * edgeAmount;
        }
        // a[4] shifts red up and blue down by the same amount and leaves green untouched. Alpha is
        // copied from the input.
        return Color.argb(Color.alpha(base),
                channel(red, Color.red(smooth), Color.red(refined), specular, skinSoft, a, a[4] * .2f, levelCorrection),
                channel(green, Color.green(smooth), Color.green(refined), specular, skinSoft, a, 0, levelCorrection),
                channel(blue, Color.blue(smooth), Color.blue(refined), specular, skinSoft, a, -a[4] * .2f, levelCorrection));
    }

    private static int channel(int original, int smooth, int refined, float specular, float skinSoft,
                               int[] a, float tone, float levelCorrection) {
        // Blends the pixel toward the smooth reference by the specular fraction.
        float polished = original + specular * (smooth - original);
        float processed = polished + (polished - refined) * a[3] * .014f + a[1] * .0055f * refined * (1 - polished / 255f) + tone;
        // skinSoft scales the whole processed change, while levelCorrection is added unscaled
        // before the result is rounded and clamped to 0..255.
        return Math.max(0, Math.min(255, Math.round(original + (processed - original) * skinSoft + levelCorrection)));
    }

    /** Luma-based gate: 0 for dark pixels, rising to 1 as luma goes from 25 to 90. */
    static float skinGate(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        float l = .299f * r + .587f * g + .114f * b;
        // Luma 57.5 gives (57.5-25)/65=0.5.
        return Math.max(0, Math.min(1, (l - 25) / 65f));
    }

}
