/*
 * Decodes H.264 samples into Pictures for the inherited output list using jcodec. The constructor
 * feeds codec initialization data either as an avcC record or as a raw sample; push splits each
 * sample into NAL units, validates every SPS against size, bit-depth and reference limits, drops
 * slices until the first IDR, and decodes into freshly allocated planes. Frames wait in a
 * POC-ordered queue and leave once it exceeds the stream's reorder depth; finish drains it, and
 * reset discards everything and waits for the next IDR.
 */
package kr.mirivik.facephoto;

import androidx.media3.common.Format;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.jcodec.codecs.h264.AlbumH264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.model.Picture;

final class AlbumAvcDecoder extends AlbumPictureDecoder {
    /**
     * Applied both to the container size and to each SPS; 1920x1088 covers 1080 lines rounded up
     * to whole 16-pixel macroblocks.
     */
    private static final int MAX_PIXELS = 1920 * 1088;

    private final AlbumH264Decoder decoder = new AlbumH264Decoder();
    /**
     * The decoder yields frames in decode order; ordering by POC restores display order.
     */
    private final PriorityQueue<Frame> reorder = new PriorityQueue<>(Comparator.comparingInt(Frame::getPOC));
    /**
     * Width of each NAL length prefix; an avcC record can change it.
     */
    private int lengthBytes = 4;
    /**
     * Largest luma area of any SPS seen; sizes the plane buffers and, while 0, shows that no SPS
     * has arrived.
     */
    private int pixels;
    private int reorderDepth;
    private boolean waitingForIdr = true;

    AlbumAvcDecoder(Format format) {
        for (final var item : format.initializationData) {
            if (item.length == 0) continue;
            final var data = ByteBuffer.wrap(item.clone());
            // An avcC record starts with version byte 1; any other entry is treated as a sample,
            // which for parameter sets alone only feeds the decoder.
            if ((item[0] & 255) == 1) {
                final var avcc = AvcCBox.parseAvcCBox(data);
                lengthBytes = avcc.getNalLengthSize();
                avcc.getSpsList().forEach(AlbumAvcDecoder.this::checkSps);
                decoder.addSps(avcc.getSpsList());
                decoder.addPps(avcc.getPpsList());
            } else push(data);
        }
    }

    static boolean sizeSupported(Format format) {
        // Unknown dimensions pass and are left to the SPS check. 1920x1080 = 2,073,600 passes;
        // 2560x1440 = 3,686,400 exceeds 2,088,960.
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE || (format.width > 0 && format.height > 0 && (long) format.width * format.height <= MAX_PIXELS);
    }

    private void checkSps(ByteBuffer data) {
        final var sps = H264Utils.readSPS(data.duplicate());
        // Sizes are whole macroblocks without cropping, so a 1080-line stream counts as 1088.
        final var codedWidth = (sps.picWidthInMbsMinus1 + 1L) * 16L;
        final var codedHeight = (sps.picHeightInMapUnitsMinus1 + 1L) * 16L;
        if (codedWidth <= 0 || codedHeight <= 0 || codedWidth > 4096 || codedHeight > 4096 || codedWidth * codedHeight > MAX_PIXELS || !sps.frameMbsOnlyFlag || sps.bitDepthLumaMinus8 != 0 || sps.bitDepthChromaMinus8 != 0 || sps.numRefFrames < 0 || sps.numRefFrames > 16)
            throw new IllegalArgumentException("Unsupported AVC sequence");
        pixels = Math.max(pixels, (int) (codedWidth * codedHeight));
        final var restrictions = sps.vuiParams == null ? null : sps.vuiParams.bitstreamRestriction;
        // Without VUI bitstream restrictions, profile_idc 66 is taken to need no reordering and
        // any other profile the maximum of 16.
        final var reorderFrames = restrictions != null ? restrictions.numReorderFrames : sps.profileIdc == 66 ? 0 : 16;
        if (reorderFrames < 0 || reorderFrames > 16) throw new IllegalArgumentException("Invalid AVC presentation order");
        reorderDepth = reorderFrames;
        // Fields held by the base class; the most recent SPS wins.
        fullRange = sps.vuiParams != null && sps.vuiParams.videoFullRangeFlag;
        bt709 = sps.vuiParams != null && sps.vuiParams.colourDescriptionPresentFlag && sps.vuiParams.matrixCoefficients == 1;
    }

    private List<ByteBuffer> units(ByteBuffer input) {
        final var sample = input.slice();
        // A first word of 00 00 00 01 or 00 00 01 xx means start codes; otherwise big-endian
        // length prefixes are read, so with lengthBytes 4 the bytes 00 00 00 05 give a 5-byte
        // unit.
        if (sample.remaining() >= 4 && (sample.getInt(0) == 1 || sample.getInt(0) >>> 8 == 1))
            return H264Utils.splitFrame(sample);
        final List<ByteBuffer> result = new ArrayList<>();
        while (sample.hasRemaining()) {
            if (sample.remaining() < lengthBytes) throw new IllegalArgumentException("Incomplete AVC length");
            long length = 0;
            for (var index = 0; index < lengthBytes; index++) length = length * 256 + (sample.get() & 255);
            // A zero or overrunning length rejects the whole sample.
            if (length < 1 || length > sample.remaining())
                throw new IllegalArgumentException("Invalid AVC unit length");
            final var nal = sample.slice();
            ((Buffer) nal).limit((int) length);
            result.add(nal);
            ((Buffer) sample).position(sample.position() + (int) length);
        }
        return result;
    }

    @Override
    boolean push(ByteBuffer input) {
        final var units = units(input);
        var picture = false;
        var idr = false;
        for (final var unit : units) {
            // The low five bits of the NAL header give the type: 7 an SPS, 5 an IDR slice, 1 a
            // non-IDR slice.
            final var nalType = unit.get(unit.position()) & 31;
            if (nalType == 7) {
                final var copy = unit.duplicate();
                // Skips the one-byte NAL header before SPS parsing.
                copy.get();
                checkSps(copy);
            }
            if (nalType == 5) idr = true;
            if (nalType == 1 || nalType == 5) picture = true;
        }
        // Samples without slices still reach the decoder so their parameter sets register; they
        // yield no picture.
        if (!picture) {
            decoder.decodeFrameFromNals(units, null);
            return false;
        }
        // Slices before the first IDR may reference frames never decoded, so they are dropped and
        // push reports false.
        if (waitingForIdr && !idr) return false;
        if (pixels == 0) throw new IllegalArgumentException("Missing AVC sequence header");
        // An IDR starts a new POC sequence, so frames still queued from before must be emitted
        // first.
        if (idr) {
            finish();
            waitingForIdr = false;
        }
        // 4:2:0 planes: luma takes pixels bytes, each chroma plane a quarter.
        final var buffers = new byte[][]{new byte[pixels], new byte[pixels / 4], new byte[pixels / 4]};
        final var frame = decoder.decodeFrameFromNals(units, buffers);
        if (frame == null) throw new IllegalArgumentException("Missing AVC picture parameters");
        reorder.add(frame);
        // With depth 0 each frame leaves at once; with depth 2 the third queued frame releases the
        // lowest POC.
        if (reorder.size() > reorderDepth) emit();
        return true;
    }

    private void emit() {
        final var frame = reorder.remove();
        output.add(new Picture(frame.getWidth(), frame.getHeight(), frame.getData(), null, frame.getColor(), 0, frame.getCrop()));
    }

    @Override
    void finish() {
        while (!reorder.isEmpty()) emit();
    }

    @Override
    void reset() {
        reorder.clear();
        output.clear();
        // lengthBytes and pixels survive a reset, so decoding resumes at the next IDR without new
        // initialization data.
        waitingForIdr = true;
    }

    @Override
    void close() {
        reset();
        decoder.close();
    }
}
