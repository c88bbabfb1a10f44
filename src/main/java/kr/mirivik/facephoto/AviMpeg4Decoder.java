/*
 * Splits each AVI packet of MPEG-4 Part 2 data into one unit per VOP and decodes each unit with
 * jcodec's AviPart2Decoder into the inherited output list. Header bytes found ahead of the first
 * VOP are kept as config and put in front of a frame when no size is known yet, as after reset.
 * B-frames go out at once, while I, P and S frames wait for the next one, turning decode order
 * into display order; finish flushes the last one held.
 */
package kr.mirivik.facephoto;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jcodec.codecs.mpeg4.AviPart2Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.Picture;

/** Decodes MPEG-4 Part 2 AVI packets, holding each anchor frame until the next one arrives. */
final class AviMpeg4Decoder extends AlbumPictureDecoder {
    private byte[] config;

    private AviPart2Decoder decoder = new AviPart2Decoder();
    private int width, height;
    private Picture anchor;

    AviMpeg4Decoder(byte[] config) {
        this.config = config;
    }

    @Override
    void reset() {
        // config is kept, so the first frame after reset can still be given headers; zero width
        // forces the size to be probed again.
        decoder = new AviPart2Decoder();
        width = height = 0;
        anchor = null;
        output.clear();
    }

    @Override
    boolean push(ByteBuffer data) {
        // vop is the offset of the current VOP start code, -1 until one is found; unitStart starts
        // at the packet start so leading headers join the first unit.
        int end = data.limit(), unitStart = data.position(), vop = -1;
        boolean hasVol = false;
        // Split the packet at VOP start codes; each unit ends where the next VOP begins.
        for (int i = unitStart; i + 4 <= end; i++) {
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1) {
                byte code = data.get(i + 3);
                // Start codes 0x20 to 0x2F are video object layer headers, which carry the picture
                // size.
                if ((code & 0xf0) == 0x20) hasVol = true;
                if ((code & 0xff) == 0xb6) {
                    // Headers ahead of the first VOP become the stored configuration.
                    if (vop < 0 && hasVol && i > unitStart) {
                        int length = i - unitStart;
                        if (length <= 65536) {
                            config = new byte[length];
                            data.duplicate().get(config);
                        }
                    }
                    if (vop >= 0) {
                        unit(data, unitStart, i, vop);
                        unitStart = i;
                    }
                    vop = i;
                }
            }
        }
        // A packet with no VOP start code decodes nothing and still returns true.
        if (vop >= 0) unit(data, unitStart, end, vop);
        return true;
    }

    private void unit(ByteBuffer data, int start, int end, int vop) {
        if (end <= vop + 4) return;
        // The top two bits after the VOP start code are the coding type; 2 marks a B-frame.
        int frameType = (data.get(vop + 4) & 0xff) >>> 6;
        ByteBuffer slice = data.duplicate();
        ((Buffer) slice).position(start);
        ((Buffer) slice).limit(end);
        ByteBuffer unit = slice.slice();
        // Only a unit with no headers of its own, arriving while the size is unknown, gets the
        // stored config in front.
        if (width == 0 && start == vop && config != null) {
            ByteBuffer merged = ByteBuffer.allocate(config.length + unit.remaining());
            merged.put(config).put(unit);
            ((Buffer) merged).flip();
            unit = merged;
        }
        // The size is probed again whenever a unit brings its own headers, so headers arriving
        // mid-stream can change it.
        if (width == 0 || start != vop) {
            VideoCodecMeta meta = decoder.getCodecMeta(unit.duplicate());
            if (meta != null) {
                width = meta.getSize().getWidth();
                height = meta.getSize().getHeight();
            }
        }
        if (width < 1
                || height < 1
                || (long) width * height > 2088960L
                || Math.max(width, height) > 4096) {
            throw new IllegalArgumentException("Unsupported MPEG-4 dimensions");
        }
        byte[][] buffers = new byte[3][];
        // Luma is padded to whole 16-pixel blocks and each chroma plane gets a quarter of that:
        // 1280 × 720 gives 921600 and 230400 bytes.
        buffers[0] = new byte[((width + 15) & ~15) * ((height + 15) & ~15)];
        buffers[1] = new byte[buffers[0].length / 4];
        buffers[2] = new byte[buffers[0].length / 4];
        Picture picture = decoder.decodeFrame(unit, buffers);
        if (picture == null) return;
        // Once nine pictures are already waiting in output, another decoded picture is rejected.
        if (output.size() > 8) {
            throw new IllegalArgumentException("Invalid packed AVI pictures");
        }
        // Put an MPEG-4 B-frame before its following anchor to keep video timestamps ordered.
        if (frameType == 2) output.add(picture);
        else {
            // A non-B frame releases the previous anchor, so decode order I0 P3 B1 B2 comes out as
            // I0 B1 B2 P3.
            if (anchor != null) output.add(anchor);
            anchor = picture;
        }
    }

    @Override
    void finish() {
        if (anchor != null) {
            output.add(anchor);
            anchor = null;
        }
    }
}
