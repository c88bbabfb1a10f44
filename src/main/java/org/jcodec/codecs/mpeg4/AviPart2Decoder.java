/*
 * jcodec's MPEG-4 Part 2 decoder as AviMpeg4Decoder uses it: one VOP per decodeFrame call, with
 * any VOS/VOL headers in front. A B-VOP predicts from the two anchors before it, which jcodec
 * keeps only after decoding two I or P VOPs; a B-VOP reached sooner (the stream's first GOP, or
 * the first after a reset or seek) gives no picture instead of failing on the missing reference.
 */
package org.jcodec.codecs.mpeg4;

import java.nio.ByteBuffer;

import org.jcodec.common.model.Picture;

public final class AviPart2Decoder extends MPEG4Decoder {
    /** Anchor pictures decoded so far; B-VOPs wait until there are two. */
    private int anchors;

    @Override
    public Picture decodeFrame(ByteBuffer data, byte[][] buffer) {
        int type = codingType(data);
        if (type == MPEG4Bitstream.B_VOP && anchors < 2) return null;
        Picture picture = super.decodeFrame(data, buffer);
        if (picture != null && type != MPEG4Bitstream.B_VOP) anchors++;
        return picture;
    }

    /** The two bits after the VOP start code 00 00 01 B6, or -1 when the unit holds no VOP. */
    private static int codingType(ByteBuffer data) {
        for (int i = data.position(); i + 4 < data.limit(); i++)
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1
                    && (data.get(i + 3) & 0xff) == 0xb6)
                return (data.get(i + 4) & 0xff) >>> 6;
        return -1;
    }
}
