/*
 * Makes and keeps the thumbnails of one listing's entries. Files and folders on SMB shares go
 * through SmbPhotoPreview; photos of linked local folders are decoded through the content
 * resolver. Loads run on a small pool shared by every instance, whose threads end when idle, so an
 * instance needs no closing. A finished bitmap is cached by entry and size and handed to the
 * callback on the main thread unless its Request was discarded first. clear() only empties the
 * cache, so a cleared instance keeps working.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.util.LruCache;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** 네트워크 목록의 미리보기 이미지를 만들고 보관한다. */
final class NetworkThumbnails {
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    static {
        POOL.allowCoreThreadTimeOut(true);
    }

    /** A pending load; discard stops it and keeps its result from the callback. */
    static final class Request {
        private volatile boolean discarded;
        private Future<?> work;

        void discard() {
            discarded = true;
            work.cancel(true);
        }
    }

    private final Context context;
    private final Executor main;
    /** Weighed in bytes: the smaller of 16 MiB and a sixteenth of the heap. */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(16L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };

    NetworkThumbnails(Context context) {
        this.context = context.getApplicationContext();
        main = context.getMainExecutor();
    }

    /** A file that is a photo by its MIME type. */
    static boolean image(NetworkShare.Entry entry) {
        return !entry.directory && entry.type != null && entry.type.startsWith("image/");
    }

    /** The bound for listing tiles: 144 dp, at most the 320 pixels that SmbPhotoPreview makes. */
    int listingSize() {
        return Math.min(320, Math.round(144 * context.getResources().getDisplayMetrics().density));
    }

    Bitmap cached(NetworkShare.Entry entry, int size) {
        return cache.get(entry.uri + "\n" + size);
    }

    Request load(NetworkShare.Entry entry, int size, Consumer<Bitmap> done) {
        Request request = new Request();
        request.work = POOL.submit(() -> {
            try {
                Bitmap bitmap = SmbPhotoPreview.accepts(context, entry)
                        ? SmbPhotoPreview.load(context, entry, size)
                        : entry.directory ? null : SmbPhotoPreview.sampled(
                        ImageDecoder.createSource(context.getContentResolver(), entry.uri), size);
                if (bitmap == null) return;
                cache.put(entry.uri + "\n" + size, bitmap);
                main.execute(() -> { if (!request.discarded) done.accept(bitmap); });
            } catch (IOException | InterruptedException | RuntimeException ignored) {
                // No thumbnail: the row keeps its icon.
            }
        });
        return request;
    }

    void clear() {
        cache.evictAll();
    }
}
