/*
 * Reads the stream headers of a RIFF AVI file and turns the video and audio codecs it declares
 * into readable labels. Both entry points wrap their bytes in a Source and call inspect. inspect
 * walks the top-level chunks to the hdrl list, streams walks each strl list inside it, and stream
 * picks out the strh and strf chunks that videoFormat or waveFormat turn into labels. Every access
 * goes through the instance read method, which confines it to the readable extent, and every chunk
 * header goes through chunk, which counts toward a per-probe cap. Malformed, truncated, oversized,
 * slow or cancelled input ends as the empty Result rather than an error.
 */
package kr.mirivik.facephoto;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.Os;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class AviTrackProbe {
    /**
     * Caps chunk headers parsed across the whole probe, all nesting levels together; the 129th
     * throws, and the whole probe then yields EMPTY.
     */
    private static final int CHUNK_LIMIT = 128;
    /**
     * Returned for input that is not AVI and for every failure; both labels are empty strings.
     */
    private static final Result EMPTY = new Result("", "");
    private static final int HEADER_LIMIT = 256 * 1024;

    /**
     * Each label joins up to four distinct codecs of one kind with ", ", in stream order, and is
     * empty when none were recognised.
     */
    static final class Result {
        final String video;
        final String audio;

        private Result(String video, String audio) {
            this.video = video;
            this.audio = audio;
        }
    }

    /**
     * Locates one chunk: data is the first payload byte, end is just past the payload, and next is
     * where the sibling header starts. For a header at 12 with size 5, data is 20, end is 25 and
     * next is 26.
     */
    private static final class Chunk {
        final String id;
        final long data;
        final long end;
        final long next;

        Chunk(String id, long data, long size) {
            this.id = id;
            this.data = data;
            this.end = data + size;
            // RIFF chunks are padded to an even size
            this.next = end + (size & 1);
        }
    }

    /**
     * Must fill target from index 0 for size bytes starting at the absolute position, or throw.
     */
    private interface Source { void read(long position, byte[] target, int size) throws IOException; }

    /**
     * Shared scratch for the 12-byte file header, 8-byte chunk headers and 4-byte list types; each
     * value is decoded from it before the next read overwrites it.
     */
    private final byte[] header = new byte[12];
    /**
     * The source size, but never more than HEADER_LIMIT, so stream headers lying past the first
     * 256 KiB count as missing.
     */
    private final long limit;
    private int chunkCount;
    private final Source source;

    private AviTrackProbe(Source source, long size) {
        this.source = source;
        limit = Math.min(size, HEADER_LIMIT);
    }

    /**
     * Only content and file URIs are opened, read-only. The signal is checked before opening, on
     * every pass of the read loop and once more at the end. OperationCanceledException is a
     * RuntimeException, so a cancel at any of these points also gives EMPTY.
     */
    static Result read(Context context, Uri uri, CancellationSignal signal) {
        if (uri == null || (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && !ContentResolver.SCHEME_FILE.equals(uri.getScheme()))) return EMPTY;
        long started = System.nanoTime();
        try {
            signal.throwIfCanceled();
            try (AssetFileDescriptor descriptor = context.getContentResolver()
                    .openAssetFileDescriptor(uri, "r", signal)) {
                if (descriptor == null) return EMPTY;
                long start = descriptor.getStartOffset();
                long stat = descriptor.getParcelFileDescriptor().getStatSize();
                // The stat size covers the whole underlying file, and the asset may begin at an
                // offset inside it. The usable length is therefore what lies after start, cut
                // further to the declared length when one is given.
                if (stat < start || start < 0) return EMPTY;
                long available = stat - start;
                long size = descriptor.getDeclaredLength() >= 0
                        ? Math.min(available, descriptor.getDeclaredLength()) : available;
                Result result = new AviTrackProbe((position, target, target_size) -> {
                    // pread may return fewer bytes than asked, so the loop runs until the request
                    // is filled; positions are relative to the asset and shifted by start.
                    for (int copied = 0; copied < target_size; ) {
                        signal.throwIfCanceled();
                        // give up once the probe has taken three seconds
                        if (System.nanoTime() - started >= 3_000_000_000L) {
                            throw new EOFException();
                        }
                        int read;
                        try {
                            read = Os.pread(descriptor.getFileDescriptor(), target, copied,
                                    target_size - copied, start + position + copied);
                        } catch (ErrnoException e) {
                            throw new IOException(e);
                        }
                        // Zero means the file ended before the request was met, which is handled
                        // like any other truncation.
                        if (read <= 0) throw new EOFException();
                        copied += read;
                    }
                }, size).inspect();
                // A cancel that arrives after the last read still discards the result.
                return signal.isCanceled() ? EMPTY : result;
            }
        } catch (IOException | RuntimeException ignored) {
            return EMPTY;
        }
    }

    /**
     * Probes an in-memory copy; the buffer length is the limit, so every arraycopy stays inside
     * the array.
     */
    static Result parse(byte[] buffer) {
        AviTrackProbe probe = new AviTrackProbe(
                (position, target, size) -> System.arraycopy(buffer, (int) position, target, 0, size),
                buffer.length);
        try {
            return probe.inspect();
        } catch (IOException ignored) {
            return EMPTY;
        }
    }

    private void read(long position, byte[] target, int size) throws IOException {
        // Written as limit - position so that a large size cannot overflow position + size. A read
        // that crosses the limit, or one made on an interrupted thread, ends the probe through
        // EOFException.
        if (position < 0 || size > limit - position || Thread.currentThread().isInterrupted()) {
            throw new EOFException();
        }
        source.read(position, target, size);
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Little-endian and unsigned, held in a long, so sizes of 2 GiB and above stay positive.
     */
    private static long u32(byte[] data, int offset) {
        return u16(data, offset) | ((long) u16(data, offset + 2) << 16);
    }

    private static String four(byte[] data, int offset) {
        return new String(data, offset, 4, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads an 8-byte header made of a four-character id and a payload size. The header must start
     * at least 8 bytes before container_end, and the padded chunk must not run past its parent. A
     * size field that claims more than the parent holds therefore stops the probe instead of
     * pointing outside the parent.
     */
    private Chunk chunk(long offset, long container_end) throws IOException {
        if (++chunkCount > CHUNK_LIMIT || offset > container_end - 8) throw new EOFException();
        read(offset, header, 8);
        Chunk chunk = new Chunk(four(header, 0), offset + 8, u32(header, 4));
        if (chunk.next > container_end) throw new EOFException();
        return chunk;
    }

    private String listType(Chunk chunk) throws IOException {
        // A LIST payload begins with its list type. Any other chunk, or a LIST too short to hold a
        // type, gives "".
        if (!"LIST".equals(chunk.id) || chunk.end - chunk.data < 4) return "";
        read(chunk.data, header, 4);
        return four(header, 0);
    }

    private Result inspect() throws IOException {
        read(0, header, 12);
        if (!"RIFF".equals(four(header, 0)) || !"AVI ".equals(four(header, 8))) return EMPTY;
        // The RIFF size counts from after the size field, so a size of 1000 puts the end at 1008;
        // the first child sits at 12, after "AVI ".
        long end = 8 + u32(header, 4);
        for (long offset = 12; offset < end; ) {
            Chunk chunk = chunk(offset, end);
            String listType = listType(chunk);
            // movi holds the media samples and comes after the stream headers, so the walk stops
            // rather than stepping into frame data.
            if ("movi".equals(listType)) break;
            // The first hdrl alone decides the result.
            if ("hdrl".equals(listType)) return streams(chunk);
            offset = chunk.next;
        }
        return EMPTY;
    }

    private Result streams(Chunk hdrl) throws IOException {
        Set<String> video = new LinkedHashSet<>();
        Set<String> audio = new LinkedHashSet<>();
        // The whole header list must lie inside the readable extent; otherwise nothing is
        // reported, even for streams that would fit.
        if (hdrl.end > limit) return EMPTY;
        // Children start after the 4-byte list type. An exception from any child discards the
        // streams found so far.
        for (long offset = hdrl.data + 4; offset < hdrl.end; ) {
            Chunk chunk = chunk(offset, hdrl.end);
            if ("strl".equals(listType(chunk))) stream(chunk, video, audio);
            offset = chunk.next;
        }
        return new Result(String.join(", ", video), String.join(", ", audio));
    }

    private void stream(Chunk strl, Set<String> video, Set<String> audio) throws IOException {
        // Keeps only the first 8 bytes of strh, holding the stream type and handler code. It keeps
        // at most 40 bytes of strf and records the full strf size separately.
        byte[] stream_header = null; long stream_format_size = 0; byte[] stream_format = null;
        for (long offset = strl.data + 4; offset < strl.end; ) {
            Chunk chunk = chunk(offset, strl.end);
            long size = chunk.end - chunk.data;
            if ("strh".equals(chunk.id)) {
                // A second strh or strf, or a strh shorter than 56 bytes, drops this stream
                // entirely.
                if (stream_header != null || size < 56) return;
                stream_header = new byte[8];
                read(chunk.data, stream_header, 8);
            } else if ("strf".equals(chunk.id)) {
                if (stream_format != null) return;
                stream_format_size = size;
                stream_format = new byte[(int) Math.min(40, size)];
                read(chunk.data, stream_format, stream_format.length);
            }
            offset = chunk.next;
        }
        if (stream_header == null) return;
        String type = four(stream_header, 0);
        // The sets also drop repeats, so two Xvid streams give a single label.
        if ("vids".equals(type) && video.size() < 4) {
            String format = videoFormat(stream_format, stream_format_size, stream_header);
            if (!format.isEmpty()) video.add(format);
        }
        // Audio needs at least the 16-byte basic wave format. A video stream with no strf can
        // still be labelled from its handler code.
        if ("auds".equals(type) && audio.size() < 4 && stream_format != null && stream_format.length >= 16) {
            audio.add(waveFormat(stream_format));
        }
    }

    private static String videoFormat(byte[] stream_format, long stream_format_size, byte[] stream_header) {
        byte[] format = stream_format;
        int offset = 4;
        // prefer the BITMAPINFOHEADER compression, fall back to the stream header handler
        if (format != null && format.length >= 40 && u32(format, 0) >= 40 && u32(format, 0) <= stream_format_size) {
            switch ((int) u32(format, 16)) {
                case 0: return "RGB (BI_RGB)";
                case 1: return "RLE8";
                case 2: return "RLE4";
                case 3: return "RGB (BI_BITFIELDS)";
            }
            offset = 16;
        } else {
            format = stream_header;
        }
        // A zero code declares no codec, and the stream gets no label.
        if (u32(format, offset) == 0) return "";
        for (int i = 0; i < 4; ++i) {
            // Any byte outside printable ASCII makes the code print as hex instead of text.
            if ((format[offset + i] & 0xff) < 0x20 || (format[offset + i] & 0xff) > 0x7e) {
                return String.format(Locale.ROOT, "FourCC 0x%08X", u32(format, offset));
            }
        }
        String code = four(format, offset);
        // Matching ignores case, but the label keeps the code as written: "xvid" gives "Xvid
        // (xvid)", while an unknown "abcd" gives "FourCC abcd".
        String normalized = code.toUpperCase(Locale.ROOT);
        String name;
        switch (normalized) {
            case "X264": case "AVC1": case "H264": name = "H.264"; break;
            case "HEVC": case "HEV1": case "HVC1": case "H265": name = "HEVC"; break;
            case "DX50": name = "DivX 5"; break;
            case "XVID": name = "Xvid"; break;
            case "MJPG": case "JPEG": name = "Motion JPEG"; break;
            default: return "FourCC " + code;
        }
        return name + " (" + code + ")";
    }

    private static String waveFormat(byte[] format) {
        int tag = u16(format, 0);
        // WAVE_FORMAT_EXTENSIBLE: take the tag from the sub-format GUID
        if (tag == 0xfffe && format.length >= 40 && u16(format, 16) >= 22 && u32(format, 24) <= 0xffff
                && u32(format, 28) == 0x00100000 && u32(format, 32) == 0xaa000080L
                && u32(format, 36) == 0x719b3800L) tag = u16(format, 24);
        // Tag 0x55 becomes "MP3 (0x0055)"; tag 0x1234, which has no name, becomes "WAVE 0x1234".
        String wave = String.format(Locale.ROOT, "0x%04X", tag);
        String name;
        switch (tag) {
            case 0x0001: name = "PCM"; break;
            case 0x0003: name = "IEEE Float"; break;
            case 0x0050: name = "MPEG Audio"; break;
            case 0x0055: name = "MP3"; break;
            case 0x00ff: name = "AAC"; break;
            case 0x2000: name = "AC-3"; break;
            case 0x2001: name = "DTS"; break;
            default: return "WAVE " + wave;
        }
        return name + " (" + wave + ")";
    }
}
