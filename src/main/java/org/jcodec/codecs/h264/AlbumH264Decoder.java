/*
 * jcodec's H.264 decoder as AlbumAvcDecoder uses it, plus close(). H264Decoder starts a fixed pool
 * of worker threads for multi-slice frames whenever the device has more than one core and never
 * stops it; close() shuts that pool down through its private field, so a decoder dropped by the
 * renderer leaves no threads behind. Parameter sets and frames go through the inherited addSps,
 * addPps and decodeFrameFromNals unchanged.
 */
package org.jcodec.codecs.h264;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

public final class AlbumH264Decoder extends H264Decoder {
    public void close() {
        try {
            Field pool = H264Decoder.class.getDeclaredField("tp");
            pool.setAccessible(true);
            // The pool is null on a single-core device, where every slice decodes on the caller.
            ExecutorService workers = (ExecutorService) pool.get(this);
            if (workers != null) workers.shutdownNow();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
