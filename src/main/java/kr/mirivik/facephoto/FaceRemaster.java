/*
 * Recolours the part of a bitmap covered by a portrait mask, in place, to lift and gently stretch
 * the subject's tones. measure() shrinks the region to at most 96 pixels on its long side and
 * builds a luminance histogram from the pixels that are opaque in both the sample and localMask.
 * From that histogram it derives a single colour matrix, or null when nothing should change.
 * apply() then renders the filtered and masked layer, through HardwareRenderer unless softwareOnly
 * is TRUE on the calling thread or that path fails, and falls back to a plain Canvas. It blends
 * the layer back onto output at the given strength. Both ThreadLocals are per thread, so a caller
 * sets softwareOnly and reads lastBackend on the same thread that calls apply().
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.HardwareRenderer;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

/**
 * Applies subject-local photographic adjustment while restricting every pixel to the portrait alpha mask.
 */
final class FaceRemaster {
    /** Forces the software Canvas/ColorFilter path. */
    static final ThreadLocal<Boolean> softwareOnly = new ThreadLocal<>();
    /**
     * Holds "no-adjustment", "software" or "hardware-renderer" to record which path the last
     * apply() on this thread took.
     */
    static final ThreadLocal<String> lastBackend = new ThreadLocal<>();
    private FaceRemaster() {}

    /** Uses HardwareRenderer's ColorFilter path and falls back to an equivalent Bitmap pass. */
    static void apply(Bitmap output, Rect bounds, Bitmap mask, int[] localMask, int strength) {
        // A null result leaves output untouched.
        ColorMatrixColorFilter adjustment = measure(output, bounds, mask, localMask);
        if (adjustment == null) {
            lastBackend.set("no-adjustment");
            return;
        }
        Bitmap layer = null;
        try {
            if (!Boolean.TRUE.equals(softwareOnly.get())) {
                layer = hardwareLayer(output, bounds, mask, adjustment);
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here. A null return from hardwareLayer also falls
            // through to the software path below.
            Log.w("FaceRemaster", "Hardware rendering unavailable", e);
        }
        if (layer == null) {
            lastBackend.set("software");
            // The layer has the size of bounds because drawLayer maps bounds to the origin, and it
            // is later drawn back into bounds.
            layer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            drawLayer(new Canvas(layer), output, bounds, mask, adjustment);
        } else {
            lastBackend.set("hardware-renderer");
        }
        try {
            Paint transfer = new Paint();
            // Strength is a percentage mapped to paint alpha and clamped. For example, 40 gives
            // round(102.0) = 102, and 150 clamps to 255.
            transfer.setAlpha(Math.max(0, Math.min(255, Math.round(strength * 2.55f))));
            // SRC_ATOP keeps output's existing alpha, so the layer only tints pixels that already
            // have coverage.
            transfer.setBlendMode(BlendMode.SRC_ATOP);
            new Canvas(output).drawBitmap(layer, null, bounds, transfer);
        } finally {
            // apply owns the layer on both paths, because the hardware path returns a private
            // copy, so it is always freed here, even if drawing throws.
            layer.recycle();
        }
    }

    /** Derives one conservative color transform from the luminance of the masked subject pixels. */
    static ColorMatrixColorFilter measure(Bitmap output, Rect bounds, Bitmap mask, int[] localMask) {
        // Caps the sample's long side at 96 while never upscaling. For example, bounds of 480x240
        // give a ratio of 0.2 and a 96x48 sample.
        float ratio = Math.min(1f, 96f / Math.max(bounds.width(), bounds.height()));
        int width = Math.max(1, Math.round(bounds.width() * ratio));
        int height = Math.max(1, Math.round(bounds.height() * ratio));
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(small).drawBitmap(output, bounds, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] source = new int[width * height];
        small.getPixels(source, 0, width, 0, 0, width, height);
        small.recycle();

        int[] histogram = new int[256];
        int count = 0;
        for (int y = 0; y < height; y++) {
            // Maps the centre of sample row y into a mask row, then turns it into a row offset.
            // localMask is indexed with mask's width and height, so it must hold
            // mask.getWidth()*mask.getHeight() pixels. For example, with height 48 and a mask 960
            // high, y=0 gives 1*960/96 = row 10.
            int yy = ((y * 2 + 1) * mask.getHeight() / (height * 2)) * mask.getWidth();
            for (int x = 0; x < width; x++) {
                int argb = source[y * width + x];
                // A pixel counts only if both the mask sample and the image sample have alpha of
                // at least 192.
                if (Color.alpha(localMask[yy + (x * 2 + 1) * mask.getWidth() / (width * 2)]) < 192 || Color.alpha(argb) < 192) {
                    continue;
                }
                // Integer luma with weights 77, 150 and 29 that sum to 256 (about 0.299, 0.587 and
                // 0.114), rounded by +128, so the result stays in 0..255.
                int lum = (Color.red(argb) * 77 + Color.green(argb) * 150 + Color.blue(argb) * 29 + 128) >> 8;
                // Crushed shadows are left out of the histogram.
                if (lum >= 20) {
                    histogram[lum]++;
                    count++;
                }
            }
        }
        // With fewer than 12 usable pixels the percentiles are too noisy, so no adjustment is
        // made.
        if (count < 12) return null;
        int p10 = percentile(histogram, count, 10), median = percentile(histogram, count, 50), p90 = percentile(histogram, count, 90);
        float liftTarget = 150f;
        // Lift is 30% of the median's distance below 150, capped at 22. For example, a median of
        // 100 gives 15, and a median of 150 or more gives 0.
        float lift = Math.max(0f, Math.min(22f, (liftTarget - median) * 0.30f));
        // Contrast grows as the p10–p90 spread falls below 85. For example, a spread of 45 gives
        // 0.12, and any spread of about 32 or less hits the 0.16 cap.
        float contrast = Math.max(0f, Math.min(0.16f, (85f - (p90 - p10)) * 0.003f));
        // Headroom fades both effects out as p90 nears 245, so highlights are not clipped. A p90
        // of 200 or less gives 1, 222.5 gives 0.5, and 245 or more gives 0.
        float headroom = Math.max(0f, Math.min(1f, (245f - p90) / 45f));
        lift *= headroom;
        contrast *= headroom;
        if (lift == 0f && contrast == 0f) return null;

        // Each channel becomes channel + lift + contrast*(luma - median), so median-luma pixels
        // are only lifted. For example, with lift 15, contrast 0.1 and median 100, grey 150
        // becomes 150+15+5 = 170. The bias is in 0..255 units, as ColorMatrix expects.
        float bias = lift - contrast * median;
        float r = 1f + contrast * 0.299f, g = contrast * 0.587f, b = contrast * 0.114f;
        return new ColorMatrixColorFilter(new float[] {
                r, g, b, 0f, bias,
                contrast * 0.299f, 1f + contrast * 0.587f, b, 0f, bias,
                contrast * 0.299f, contrast * 0.587f, 1f + contrast * 0.114f, 0f, bias,
                0f, 0f, 0f, 1f, 0f
        });
    }

    private static int percentile(int[] histogram, int count, int percent) {
        // The target is the ceiling of count*percent/100. For example, count 200 at 10% gives 20,
        // and the first bin whose running total reaches 20 is returned.
        int target = (count * percent + 99) / 100;
        for (int i = 0; i < histogram.length; i++) if ((target -= histogram[i]) <= 0) return i;
        return 255;
    }

    /** Draws the filtered source region, clipped to the mask's alpha. */
    static void drawLayer(Canvas target, Bitmap output, Rect bounds, Bitmap mask, ColorMatrixColorFilter adjustment) {
        Rect local = new Rect(0, 0, bounds.width(), bounds.height());
        // Clears the canvas first so that the DST_IN pass starts from transparent.
        target.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(adjustment);
        target.drawBitmap(output, bounds, local, paint);
        // The mask is drawn without the colour filter, so its alpha is applied as is.
        paint.setColorFilter(null);
        // DST_IN keeps the filtered pixels scaled by the mask's alpha, with the mask stretched
        // over the whole bounds area.
        paint.setBlendMode(BlendMode.DST_IN);
        target.drawBitmap(mask, null, local, paint);
    }

    /**
     * Records drawLayer into a RenderNode, renders one frame into an ImageReader surface, and
     * copies the resulting HardwareBuffer into a software bitmap. It returns null if the frame,
     * image, buffer or wrap is missing. Exceptions propagate to apply's catch.
     */
    private static Bitmap hardwareLayer(Bitmap output, Rect bounds, Bitmap mask, ColorMatrixColorFilter adjustment) {
        RenderNode node = new RenderNode("FaceRemaster");
        HardwareRenderer renderer = new HardwareRenderer();
        ImageReader reader = null;
        try {
            // A single-image queue is enough for one frame. GPU output and sampling usage let the
            // buffer be rendered into and then wrapped as a Bitmap.
            reader = ImageReader.newInstance(bounds.width(), bounds.height(), PixelFormat.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
            node.setPosition(0, 0, bounds.width(), bounds.height());
            RecordingCanvas canvas = node.beginRecording();
            try {
                drawLayer(canvas, output, bounds, mask, adjustment);
            } finally {
                node.endRecording();
            }
            renderer.setOpaque(false);
            renderer.setSurface(reader.getSurface());
            renderer.setContentRoot(node);
            // lost surface or dropped frame
            if ((renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw() & (HardwareRenderer.SYNC_LOST_SURFACE_REWARD_IF_FOUND | HardwareRenderer.SYNC_FRAME_DROPPED)) != 0) {
                return null;
            }
            try (Image image = reader.acquireNextImage()) {
                HardwareBuffer buffer = image == null ? null : image.getHardwareBuffer();
                if (buffer == null) return null;
                try {
                    // Wraps the buffer in output's colour space so the copy matches the bitmap it
                    // is blended back into.
                    Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, output.getColorSpace());
                    if (hardware == null) return null;
                    try {
                        // Hardware bitmaps are immutable; copy into an ordinary bitmap.
                        return hardware.copy(Bitmap.Config.ARGB_8888, false);
                    } finally {
                        hardware.recycle();
                    }
                } finally {
                    buffer.close();
                }
            }
        } finally {
            // Every resource is released on each exit, including null returns and exceptions.
            if (reader != null) reader.close();
            renderer.destroy();
            node.discardDisplayList();
        }
    }
}
