/*
 * Converts a decoded planar YUV 4:2:0 frame into an ARGB_8888 Bitmap, honouring the frame's crop
 * window and the full-range and bt709 flags set by subclasses. Subclasses take in samples through
 * push, finish and reset, and queue decoded pictures in output for callers to drain. Conversion is
 * done with integer fixed-point arithmetic. The int buffer rgb is kept between calls.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

abstract class AlbumPictureDecoder {
    boolean fullRange;
    boolean bt709;
    final ArrayDeque<Picture> output = new ArrayDeque<>();
    private int[] rgb;

    abstract boolean push(ByteBuffer sample);

    abstract void finish();

    abstract void reset();

    void close() {
        output.clear();
    }

    Bitmap bitmap(Picture frame) {
        int w = frame.getCroppedWidth();
        int h = frame.getCroppedHeight();
        int sw = frame.getWidth();
        Rect crop = frame.getCrop();
        int left = crop == null ? 0 : crop.getX();
        int top = crop == null ? 0 : crop.getY();
        // The pixel buffer is reallocated only when the cropped pixel count changes, so frames of
        // the same size reuse it.
        if (rgb == null || rgb.length != w * h) rgb = new int[w * h];
        byte[] yp = frame.getPlaneData(0);
        byte[] up = frame.getPlaneData(1);
        byte[] vp = frame.getPlaneData(2);
        // Fixed-point (x256) YUV to RGB coefficients; plane samples are signed, offset by -128
        int yMul = fullRange ? 256 : 298;
        // Adding yAdd restores the unsigned luma and, for limited range, subtracts the black
        // level: a stored full-range 0 gives (0 + 128) * 256 = 32768, and 32768 >> 8 = 128.
        int yAdd = fullRange ? 128 : 112;
        int vr = bt709 ? fullRange ? 403 : 459 : fullRange ? 359 : 409;
        int ug = bt709 ? fullRange ? 48 : 55 : fullRange ? 88 : 100;
        int vg = bt709 ? fullRange ? 120 : 136 : fullRange ? 183 : 208;
        int ub = bt709 ? fullRange ? 475 : 541 : fullRange ? 454 : 516;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Each chroma sample covers a 2×2 luma block, so row and column are halved against
                // a plane half the stride wide; with no crop, sw 10, y 3 and x 5 give 1 * 5 + 2 =
                // 7.
                int uv = (top + y) / 2 * (sw / 2) + (left + x) / 2;
                int yv = (yp[(top + y) * sw + left + x] + yAdd) * yMul;
                int uu = up[uv], vv = vp[uv];
                int r = clamp((yv + vr * vv + 128) >> 8);
                int g = clamp((yv - ug * uu - vg * vv + 128) >> 8);
                int b = clamp((yv + ub * uu + 128) >> 8);
                rgb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        return Bitmap.createBitmap(rgb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

}
