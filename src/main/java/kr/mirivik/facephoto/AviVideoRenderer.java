/*
 * Plays video tracks inside a Media3 player by decoding samples itself and painting each frame
 * onto the output Surface with a Canvas. render reads samples and sends H.264 and MPEG-4 samples
 * to an AlbumPictureDecoder, recording the timestamps of accepted samples in slots. Motion JPEG
 * samples are instead held as pending and decoded straight to a Bitmap. A frame is drawn once its
 * time is within 10 ms of the playback position and a valid Surface is set. Frames more than 100
 * ms late are skipped once any frame has been shown.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.PriorityQueue;

import org.jcodec.common.model.Picture;

final class AviVideoRenderer extends BaseRenderer {
    static final class Factory extends DefaultRenderersFactory {
        private final boolean softwareFirst;

        Factory(Context context, boolean softwareFirst, boolean preferExtensions) {
            super(context);
            this.softwareFirst = softwareFirst;
            setEnableDecoderFallback(true);
            setExtensionRendererMode(preferExtensions
                    ? EXTENSION_RENDERER_MODE_PREFER : EXTENSION_RENDERER_MODE_ON);
        }

        @Override
        protected void buildVideoRenderers(Context context, int extensions,
                MediaCodecSelector selector, boolean fallback, Handler eventHandler,
                VideoRendererEventListener listener, long allowedMs,
                ArrayList<Renderer> output) {
            // The two modes differ only in whether this renderer goes into the output list before
            // or after the default video renderers.
            if (softwareFirst) output.add(new AviVideoRenderer());
            super.buildVideoRenderers(context, extensions, selector, fallback,
                    eventHandler, listener, allowedMs, output);
            if (!softwareFirst) output.add(new AviVideoRenderer());
        }
    }

    /**
     * Reused for every sample; it is cleared before each read and by resetSamples.
     */
    private final DecoderInputBuffer sample = new DecoderInputBuffer(
            DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    private final FormatHolder header = new FormatHolder();
    private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    /**
     * Timestamps of samples the decoder accepted. The smallest one is paired with the next picture
     * taken from pictures.output.
     */
    private final PriorityQueue<Long> slots = new PriorityQueue<>();
    private Surface surface;
    private Format format;
    /**
     * True while a Motion JPEG sample waits in sample to be drawn; it is only ever set when
     * pictures is null.
     */
    private boolean pending;
    private boolean inputEnded;
    private boolean ended;
    /**
     * Set after the first frame is painted since the last reset or Surface change; until then,
     * late frames are still drawn.
     */
    private boolean drawn;
    private AlbumPictureDecoder pictures;

    AviVideoRenderer() { super(C.TRACK_TYPE_VIDEO); }

    @Override public String getName() { return "AlbumAviVideo"; }

    @Override public @Capabilities int supportsFormat(Format value) {
        // MPEG-4 needs positive dimensions and an area of at most 2040 * 1024 pixels. Motion JPEG
        // is accepted at any size, H.264 as far as AlbumAvcDecoder.sizeSupported allows, and
        // anything carrying DRM data is refused.
        boolean software = MimeTypes.VIDEO_MP4V.equals(value.sampleMimeType)
                && value.width > 0 && value.height > 0
                && (long) value.width * value.height <= 2040 * 1024;
        boolean mjpeg = MimeTypes.VIDEO_MJPEG.equals(value.sampleMimeType);
        boolean hardware = MimeTypes.VIDEO_H264.equals(value.sampleMimeType)
                && AlbumAvcDecoder.sizeSupported(value);
        return RendererCapabilities.create(
                (software || mjpeg || hardware) && value.drmInitData == null
                        ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override public boolean isReady() {
        // Also ready while a frame waits or after one has been shown, so the player can keep going
        // between samples.
        return ended || pending || isSourceReady() || drawn
                || pictures != null && !pictures.output.isEmpty();
    }

    @Override public boolean isEnded() { return ended; }

    @Override public void handleMessage(int message, @Nullable Object target)
            throws ExoPlaybackException {
        if (message == MSG_SET_VIDEO_OUTPUT) {
            // Any target that is not a Surface, null included, detaches output. Clearing drawn
            // lets the first frame on the new Surface show even if it is late.
            surface = target instanceof Surface ? (Surface) target : null;
            drawn = false;
        } else {
            super.handleMessage(message, target);
        }
    }

    @Override protected void onPositionReset(long positionUs, boolean joining,
            boolean streamReset) {
        // Keeps the decoder and format but discards queued samples and pictures, so playback after
        // a seek uses only freshly read samples.
        resetSamples();
    }

    @Override protected void onDisabled() {
        // Forgetting format as well means the next enable rebuilds the decoder at the first format
        // read.
        if (pictures != null) pictures.close();
        pictures = null;
        resetSamples();
        format = null;
    }

    private void resetSamples() {
        pending = false;
        ended = false;
        inputEnded = false;
        drawn = false;
        sample.clear();
        slots.clear();
        if (pictures != null) pictures.reset();
    }

    @Override public void render(long positionUs, long elapsedRealtimeUs)
            throws ExoPlaybackException {
        if (ended) return;
        // At most eight steps per call, and any draw returns, so each call paints at most one
        // frame.
        for (int processed = 0; processed < 8; ++processed) {
            boolean picture_ready = pictures != null && !pictures.output.isEmpty()
                    && !slots.isEmpty();
            if (!pending && !picture_ready) {
                if (inputEnded) {
                    ended = true;
                    return;
                }
                sample.clear();
                int read = readSource(header, sample, 0);
                if (read == C.RESULT_FORMAT_READ) {
                    // An unchanged format keeps the current decoder. A new one closes the old
                    // decoder and drops its timestamps; any other MIME type leaves pictures null
                    // and takes the JPEG path.
                    if (!header.format.equals(format)) {
                        if (pictures != null) pictures.close();
                        format = header.format;
                        slots.clear();
                        try {
                            pictures = MimeTypes.VIDEO_H264.equals(format.sampleMimeType)
                                    ? new AlbumAvcDecoder(format)
                                    : MimeTypes.VIDEO_MP4V.equals(format.sampleMimeType)
                                    ? new AviMpeg4Decoder(null) : null;
                        } catch (RuntimeException e) {
                            throw createRendererException(e, format,
                                    PlaybackException.ERROR_CODE_DECODING_FAILED);
                        }
                    }
                    continue;
                }
                if (read != C.RESULT_BUFFER_READ) return;
                if (sample.isEndOfStream()) {
                    inputEnded = true;
                    // Lets the decoder flush what it buffered; later passes draw those pictures
                    // before ended is set.
                    if (pictures != null) pictures.finish();
                    continue;
                }
                sample.flip();
                if (pictures != null) {
                    try {
                        // More than 16 accepted samples still waiting for pictures counts as a
                        // decoding failure.
                        if (slots.size() > 16) throw new IllegalArgumentException(
                                "Missing video pictures");
                        if (pictures.push(sample.data)) slots.add(sample.timeUs);
                    } catch (RuntimeException e) {
                        throw createRendererException(e, format,
                                PlaybackException.ERROR_CODE_DECODING_FAILED);
                    }
                    continue;
                }
                pending = true;
            }
            // With a decoder, this point is reached only when a picture and a slot are both
            // queued, so peek is never null here.
            long time = pictures == null ? sample.timeUs : slots.peek();
            // Returning leaves the sample or picture queued, so the same frame is tried again on
            // the next call.
            if (time > positionUs + 10_000 || surface == null || !surface.isValid()) return;
            Picture picture = null;
            if (pictures != null) {
                slots.remove();
                picture = pictures.output.remove();
            }
            pending = false;
            // drop late frames once something has been drawn
            if (time < positionUs - 100_000 && drawn) continue;
            Bitmap frame = null;
            try {
                frame = pictures == null ? decodeJpeg(sample.data)
                        : pictures.bitmap(picture);
                Canvas canvas = surface.lockCanvas(null);
                try {
                    destination.set(0, 0, canvas.getWidth(), canvas.getHeight());
                    canvas.drawBitmap(frame, null, destination, filter);
                } finally { surface.unlockCanvasAndPost(canvas); }
                drawn = true;
            } catch (RuntimeException e) {
                // Failures are ignored when the Surface has become invalid during drawing.
                if (surface.isValid()) throw createRendererException(e, format,
                        PlaybackException.ERROR_CODE_DECODING_FAILED);
            } finally {
                if (frame != null) frame.recycle();
            }
            return;
        }
    }

    /**
     * Needs an array-backed buffer and decodes the bytes from its position to its limit. A first
     * pass reads only the dimensions. The sample size then doubles until the longest side divided
     * by it is at most 2048: a 5000-pixel side tries 5000 and 2500, then settles on 4 for 1250.
     */
    static Bitmap decodeJpeg(ByteBuffer data) {
        if (data == null || !data.hasArray()) throw new IllegalArgumentException(
                "Missing JPEG sample");
        int offset = data.arrayOffset() + data.position();
        int size = data.remaining();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data.array(), offset, size, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Invalid JPEG frame");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(data.array(), offset, size, options);
        if (frame == null) throw new IllegalArgumentException("Incomplete JPEG frame");
        return frame;
    }
}
