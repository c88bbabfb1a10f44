/*
 * Turns a background-music track into looped, faded, peak-limited 16-bit stereo PCM at 44.1 kHz
 * for a movie of a given length. The constructor decodes the source once, through `decode` and its
 * `Resampler`, into a `music.pcm` file in the given directory, stopping at the movie length. `mix`
 * then reads that file by random access, wrapping around its end, to fill each requested block of
 * output frames. The static helpers resolve `asset:` URIs to bundled files and other URIs to user
 * content. The instance owns the open file and must be closed.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

final class MovieAudio implements AutoCloseable {
    /**
     * Output sample rate in frames per second; every frame in `music.pcm` and in `mix` output is 4
     * bytes (left then right, 16-bit little-endian).
     */
    static final int RATE = 44_100;
    private final RandomAccessFile track;
    /**
     * Read buffer for `mix`, holding 4096 frames at 4 bytes each.
     */
    private final byte[] bytes = new byte[16 * 1024];
    /**
     * `sourceFrames` is the length of the decoded file in frames; `end` is the movie length in
     * frames and the point where the fade-out reaches zero.
     */
    private final long sourceFrames, end;
    private final float volume;

    static boolean builtin(String uri) {
        return uri.startsWith("asset:");
    }

    /**
     * Drops the leading slash of the URI path so it can be passed to the asset manager, e.g.
     * "asset:/music/a.mp3" gives "music/a.mp3".
     */
    static String path(String uri) {
        return Uri.parse(uri).getPath().substring(1);
    }

    /** 배경음의 실제 길이(ms)를 돌려준다. 트랙 정보에 길이가 없으면 메타데이터에서 읽는다. */
    static int sourceDurationMs(Context context, String uri) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        try {
            // Asset files must be opened through a descriptor with offset and length, because a
            // bundled asset is one region inside a larger package file.
            if (builtin(uri))
                try (AssetFileDescriptor d = context.getAssets().openFd(path(uri))) {
                    ex.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
                }
            else
                ex.setDataSource(context, Uri.parse(uri), null);
            // The first audio track that reports a positive duration wins; KEY_DURATION is in
            // microseconds and is rounded up to whole ms, e.g. 1500 µs gives 2 ms.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")
                        && f.containsKey(MediaFormat.KEY_DURATION)
                        && f.getLong(MediaFormat.KEY_DURATION) > 0)
                    return (int) Math.min(Integer.MAX_VALUE,
                            (f.getLong(MediaFormat.KEY_DURATION) + 999) / 1000);
            }
        } finally {
            ex.release();
        }
        // Fallback when no track reports a duration: ask the metadata retriever, which returns
        // milliseconds as text.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (builtin(uri))
                try (AssetFileDescriptor d = context.getAssets().openFd(path(uri))) {
                    r.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
                }
            else
                r.setDataSource(context, Uri.parse(uri));
            String v = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long ms = v == null ? 0 : Long.parseLong(v);
            if (ms <= 0)
                throw new IOException("음원 길이를 확인할 수 없습니다.");
            return (int) Math.min(Integer.MAX_VALUE, ms);
        } catch (RuntimeException e) {
            throw new IOException("음원 길이를 확인할 수 없습니다.", e);
        } finally {
            r.release();
        }
    }

    /**
     * 배경음을 플레이어에 연결한다 — `asset:` 은 내장 파일, 그 밖은 사용자 파일로 해석.
     */
    static void source(Context context, MediaPlayer player, String uri) throws IOException {
        if (builtin(uri))
            try (AssetFileDescriptor d = context.getAssets().openFd(path(uri))) {
                player.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
            }
        else
            player.setDataSource(context, Uri.parse(uri));
    }

    /** [plan.music]을 44.1k 스테레오 PCM으로 풀었다가 목표 길이만큼 반복해 섞는다. */
    MovieAudio(Context context, File dir, MoviePlan plan, BooleanSupplier cancelled)
            throws Exception {
        // Movie length in ms converted to frames, e.g. 10 000 ms gives 441 000 frames; the
        // multiplication is done in long so long movies do not overflow int.
        end = (long) plan.duration() * RATE / 1_000;
        // `musicVolume` is a percentage, so 100 means unchanged level.
        volume = plan.musicVolume / 100f;
        File source = new File(dir, "music.pcm");
        // Decoding stops at `end` frames, because looping in `mix` covers any shorter source and
        // anything past the movie length is never heard.
        decode(context, plan.music, source, end, cancelled);
        // Four bytes per stereo 16-bit frame; an empty result (for example, a track that decoded
        // to nothing) is rejected so the modulo in `mix` never divides by zero.
        sourceFrames = source.length() / 4;
        if (sourceFrames == 0)
            throw new IOException("비어 있는 배경음악 파일입니다.");
        track = new RandomAccessFile(source, "r");
    }

    /** 영상 끝 2초에 걸친 페이드아웃 계수. */
    static float musicGain(long frame, long end) {
        // Linear ramp over the last 2 s (88 200 frames): 1 s before `end` gives 0.5, at or after
        // `end` gives 0, and earlier frames are clamped to 1.
        return Math.max(0, Math.min(1, (end - frame) / (RATE * 2f)));
    }

    /**
     * Writes `frames` frames starting at absolute movie frame `frame` into `out`, which must have
     * room for frames × 4 bytes. The source loops by taking the position modulo `sourceFrames`.
     * Each chunk is capped by what is left to write, by the 4096-frame buffer and by the distance
     * to the end of the source, so every read is contiguous. For example, with a 100 000-frame
     * source, frame 98 000 and 5000 frames, the first chunk is 2000 frames and the second starts
     * again at 0.
     */
    void mix(long frame, int frames, ByteBuffer out) throws IOException {
        ByteBuffer buffer;
        out.order(ByteOrder.LITTLE_ENDIAN);
        for (int done = 0; done < frames; ) {
            long start = (frame + done) % sourceFrames;
            int chunk = (int) Math.min(Math.min(frames - done, bytes.length / 4),
                    sourceFrames - start);
            track.seek(start * 4);
            track.readFully(bytes, 0, chunk * 4);
            buffer = ByteBuffer.wrap(bytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < chunk; i++) {
                // Volume and fade are applied first, then `peakGain` softly compresses the louder
                // channel so the rounded values stay within the short range.
                float gain = volume * musicGain(frame + done + i, end);
                float l = buffer.getShort() * gain, r = buffer.getShort() * gain;
                float gainLimit = peakGain(Math.max(Math.abs(l), Math.abs(r)));
                out.putShort((short) Math.round(l * gainLimit));
                out.putShort((short) Math.round(r * gainLimit));
            }
            done += chunk;
        }
    }

    /**
     * Decodes the first audio track of `uri` into raw 16-bit stereo 44.1 kHz PCM in `file`,
     * writing at most `frames` frames. Raw PCM tracks are copied straight into the resampler;
     * anything else goes through a MediaCodec decoder. `cancelled` is polled once per loop pass
     * and aborts with InterruptedIOException. The codec and extractor are released, and the output
     * stream is closed, on every exit path.
     */
    static void decode(Context context, String uri, File file, long frames,
            BooleanSupplier cancelled) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (BufferedOutputStream out =
                        new BufferedOutputStream(new FileOutputStream(file), 64 * 1024)) {
            if (builtin(uri))
                try (AssetFileDescriptor descriptor = context.getAssets().openFd(path(uri))) {
                    extractor.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                }
            else
                extractor.setDataSource(context, Uri.parse(uri), null);
            MediaFormat source = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    source = format;
                    break;
                }
            }
            if (source == null)
                throw new IOException("오디오 트랙을 찾을 수 없습니다.");
            // The track format seeds the resampler; a decoder may later report a different output
            // format, which replaces it.
            Resampler resampler = new Resampler(source, out, frames);
            if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(source.getString(MediaFormat.KEY_MIME))) {
                // The sample buffer is at least 256 KiB, or the track's declared maximum input
                // size if that is larger.
                ByteBuffer sample = ByteBuffer.allocateDirect(Math.max(256 * 1024,
                        source.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)));
                while (resampler.frames < frames) {
                    if (cancelled.getAsBoolean())
                        throw new InterruptedIOException();
                    sample.clear();
                    int bytes = extractor.readSampleData(sample, 0);
                    if (bytes < 0)
                        break;
                    // Position and limit are set by hand so that the resampler reads only the
                    // bytes this sample filled.
                    sample.position(0);
                    sample.limit(bytes);
                    resampler.write(sample);
                    extractor.advance();
                }
            } else {
                codec = MediaCodec.createDecoderByType(source.getString(MediaFormat.KEY_MIME));
                codec.configure(source, null, null, 0);
                codec.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputEnded = false, outputEnded = false;
                // Watchdog: `lastProgress` is reset whenever input is queued or output is
                // received, and 30 s without either aborts the decode.
                long lastProgress = SystemClock.elapsedRealtime();
                while (!outputEnded && resampler.frames < frames) {
                    if (cancelled.getAsBoolean())
                        throw new InterruptedIOException();
                    if (SystemClock.elapsedRealtime() - lastProgress > 30_000)
                        throw new IOException("오디오 디코더 응답 시간 초과");
                    if (!inputEnded) {
                        // Both dequeue calls wait at most 10 ms, so the loop keeps alternating
                        // between feeding input and draining output and checks cancellation and
                        // the watchdog often.
                        int input = codec.dequeueInputBuffer(10_000);
                        if (input >= 0) {
                            ByteBuffer buffer = codec.getInputBuffer(input);
                            buffer.clear();
                            int bytes = extractor.readSampleData(buffer, 0);
                            lastProgress = SystemClock.elapsedRealtime();
                            // A negative read means the extractor has no more samples; an empty
                            // buffer flagged END_OF_STREAM is queued so the decoder flushes its
                            // remaining output.
                            inputEnded = bytes < 0;
                            codec.queueInputBuffer(input, 0, Math.max(bytes, 0),
                                    inputEnded ? 0 : extractor.getSampleTime(),
                                    inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!inputEnded)
                                extractor.advance();
                        }
                    }
                    int output = codec.dequeueOutputBuffer(info, 10_000);
                    // The decoder's real output rate, channel count and encoding can differ from
                    // the container format and take effect for all later buffers.
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        resampler.format(codec.getOutputFormat());
                    } else if (output >= 0) {
                        lastProgress = SystemClock.elapsedRealtime();
                        ByteBuffer data = codec.getOutputBuffer(output);
                        // Empty output buffers can still carry the end-of-stream flag, so the flag
                        // is checked even when there is no data to write.
                        if (info.size > 0) {
                            data.position(info.offset);
                            data.limit(info.offset + info.size);
                            resampler.write(data);
                        }
                        outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        codec.releaseOutputBuffer(output, false);
                    }
                }
            }
        } finally {
            if (codec != null)
                codec.release();
            extractor.release();
        }
    }

    /**
     * Converts interleaved PCM of any supported encoding and channel count to 16-bit stereo at
     * RATE and streams it to `out`. Rate conversion keeps the nearest earlier frame: `carry` gains
     * RATE per input frame and one output frame is emitted for each `rate` subtracted. For
     * example, at 48 000 Hz the first input frame emits nothing (carry 44 100), the second emits
     * one (carry 40 200). At 22 050 Hz every input frame is emitted twice. `frames` counts output
     * frames written and never exceeds `limit`.
     */
    private static final class Resampler {
        final OutputStream out;
        final long limit;
        int rate, channels, encoding;
        long carry, frames;
        float[][] weights;

        Resampler(MediaFormat format, OutputStream out, long limit) {
            this.out = out;
            this.limit = limit;
            format(format);
        }

        void format(MediaFormat format) {
            rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The encoding is assumed to be 16-bit when the format does not state it.
            encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING,
                    android.media.AudioFormat.ENCODING_PCM_16BIT);
            // Down-mix weights are built only for more than two channels; mono and stereo are
            // handled directly in `write`.
            if (channels > 2)
                weights = stereoWeights(channels,
                        format.getInteger(MediaFormat.KEY_CHANNEL_MASK, 0));
        }

        /**
         * Reads one sample in the current encoding and scales it to the 16-bit range. 8-bit is
         * unsigned and is re-centred before the shift; 24-bit keeps its upper two bytes; 32-bit
         * keeps its upper 16 bits; float is scaled by 32 767 and clamped.
         */
        int sample(ByteBuffer input) throws IOException {
            switch (encoding) {
                case android.media.AudioFormat.ENCODING_PCM_16BIT:
                    return input.getShort();
                case android.media.AudioFormat.ENCODING_PCM_8BIT:
                    return ((input.get() & 255) - 128) << 8;
                case android.media.AudioFormat.ENCODING_PCM_24BIT_PACKED:
                    input.get();
                    return input.getShort();
                case android.media.AudioFormat.ENCODING_PCM_32BIT:
                    return input.getInt() >> 16;
                case android.media.AudioFormat.ENCODING_PCM_FLOAT:
                    return Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, Math.round(input.getFloat() * Short.MAX_VALUE)));
                default:
                    throw new IOException("지원하지 않는 PCM 형식 " + encoding);
            }
        }

        void write(ByteBuffer input) throws IOException {
            // Little-endian byte order is set on the caller's buffer, because PCM from the
            // extractor and the decoder is read in that order.
            input.order(ByteOrder.LITTLE_ENDIAN);
            while (input.hasRemaining() && frames < limit) {
                int left, right;
                if (channels <= 2) {
                    left = sample(input);
                    // Mono is duplicated into both output channels.
                    right = channels == 2 ? sample(input) : left;
                } else {
                    float l = 0, r = 0;
                    for (int i = 0; i < channels; i++) {
                        float s = sample(input);
                        l += s * weights[i][0];
                        r += s * weights[i][1];
                    }
                    float gain = peakGain(Math.max(Math.abs(l), Math.abs(r)));
                    left = Math.round(l * gain);
                    right = Math.round(r * gain);
                }
                // `carry` persists across calls, so the resampling phase is kept from one buffer
                // to the next.
                for (carry += RATE; carry >= rate && frames < limit; carry -= rate, frames++) {
                    // OutputStream.write(int) keeps only the low 8 bits, so each pair of calls
                    // writes one 16-bit little-endian sample.
                    out.write(left);
                    out.write(left >> 8);
                    out.write(right);
                    out.write(right >> 8);
                }
            }
        }
    }

    /** 다채널을 스테레오로 내리는 고정 가중치 행렬. 채널 마스크가 채널 수와 맞지 않으면 기본 배치를 쓴다. */
    static float[][] stereoWeights(int channels, int mask) {
        // Mask bits are assigned to channels lowest bit first. A mask whose bit count differs from
        // the channel count, such as 0, is replaced by a default layout for 3 to 8 channels.
        if (Integer.bitCount(mask) != channels)
            mask = switch (channels) {
                case 3 -> android.media.AudioFormat.CHANNEL_OUT_STEREO | FRONT_CENTER;
                case 4 -> android.media.AudioFormat.CHANNEL_OUT_STEREO
                        | android.media.AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | android.media.AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                case 5 -> android.media.AudioFormat.CHANNEL_OUT_STEREO | FRONT_CENTER
                        | android.media.AudioFormat.CHANNEL_OUT_BACK_LEFT
                        | android.media.AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                case 6 -> android.media.AudioFormat.CHANNEL_OUT_5POINT1;
                case 7 -> android.media.AudioFormat.CHANNEL_OUT_5POINT1
                        | android.media.AudioFormat.CHANNEL_OUT_BACK_CENTER;
                case 8 -> ALL_7_POINT_1;
                default -> android.media.AudioFormat.CHANNEL_OUT_STEREO;
            };
        // Left-side channels feed only the left output and right-side channels only the right;
        // centre, LFE and back centre feed both. For 5.1 this gives FL(1,0), FR(0,1),
        // FC(0.7071,0.7071), LFE(0.35,0.35), BL(0.7071,0) and BR(0,0.7071).
        float[][] weights = new float[channels][2];
        for (int i = 0; i < channels; i++) {
            int channel = Integer.lowestOneBit(mask);
            mask &= ~channel;
            float c = 0.7071f;
            switch (channel) {
                case android.media.AudioFormat.CHANNEL_OUT_FRONT_LEFT -> {
                    c = 1;
                }
                case android.media.AudioFormat.CHANNEL_OUT_FRONT_RIGHT -> {
                    c = 1;
                }
                case FRONT_CENTER -> c = 0.7071f;
                case LOW_FREQUENCY -> c = 0.35f;
                case android.media.AudioFormat.CHANNEL_OUT_BACK_LEFT,
                        android.media.AudioFormat.CHANNEL_OUT_SIDE_LEFT -> c = 0.7071f;
                case android.media.AudioFormat.CHANNEL_OUT_BACK_RIGHT,
                        android.media.AudioFormat.CHANNEL_OUT_SIDE_RIGHT -> c = 0.7071f;
                case android.media.AudioFormat.CHANNEL_OUT_BACK_CENTER -> c = 0.7071f;
            }
            weights[i][0] = channel == android.media.AudioFormat.CHANNEL_OUT_FRONT_RIGHT
                    || channel == android.media.AudioFormat.CHANNEL_OUT_BACK_RIGHT
                    || channel == android.media.AudioFormat.CHANNEL_OUT_SIDE_RIGHT ? 0 : c;
            weights[i][1] = channel == android.media.AudioFormat.CHANNEL_OUT_FRONT_LEFT
                    || channel == android.media.AudioFormat.CHANNEL_OUT_BACK_LEFT
                    || channel == android.media.AudioFormat.CHANNEL_OUT_SIDE_LEFT ? 0 : c;
        }
        return weights;
    }

    /**
     * Soft limiter: peaks up to 30 000 pass through unchanged; above that, the excess is
     * compressed towards a ceiling of 32 766. For example, a peak of 40 000 has an excess of 10
     * 000, which becomes about 2167, so the gain is about 0.804 and the output peak about 32 167.
     */
    static float peakGain(float peak) {
        if (peak <= 30_000)
            return 1;
        float over = peak - 30_000;
        return (30_000 + over * 2_766 / (over + 2_766)) / peak;
    }

    /**
     * Local channel-mask bit values, used in `stereoWeights` next to the AudioFormat constants;
     * ALL_7_POINT_1 is 5.1 plus the two side channels.
     */
    private static final int FRONT_CENTER = 0x10, LOW_FREQUENCY = 0x20,
            ALL_7_POINT_1 = android.media.AudioFormat.CHANNEL_OUT_5POINT1
                    | android.media.AudioFormat.CHANNEL_OUT_SIDE_LEFT
                    | android.media.AudioFormat.CHANNEL_OUT_SIDE_RIGHT;

    @Override
    public void close() throws IOException {
        track.close();
    }
}
