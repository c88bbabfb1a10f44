/*
 * Reads SMB files through a shared, size-bounded cache of fixed-size pages. open queries the
 * file's size and metadata and returns a Reader over the handle. Reader.read splits a request into
 * page-aligned copies and fetches each page from the cache or from the share. Cache keys include
 * the file's location, size, timestamps and index number, so different metadata yields different
 * keys. Page loads are serialized per key through a small set of striped locks.
 */
package kr.mirivik.facephoto;

import android.net.Uri;
import android.util.LruCache;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InterruptedIOException;

final class SmbPhotoPages {
    /**
     * Pages are 262144 bytes and are aligned to multiples of this value in the file.
     */
    static final int PAGE = 256 * 1024;
    private final LruCache<String, byte[]> pages;
    private final Object[] readLocks = new Object[16];

    SmbPhotoPages(int maxBytes) {
        pages = new LruCache<String, byte[]>(maxBytes) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                // Entries are weighed by byte length, so maxBytes is a byte budget, not an entry
                // count.
                return value.length;
            }
        };
        for (int i = 0; i < readLocks.length; i++) readLocks[i] = new Object();
    }

    void clear() {
        pages.evictAll();
    }

    Reader open(Uri media, File handle) {
        String revision = null;
        long size;
        try {
            FileAllInformation info = handle.getFileInformation(FileAllInformation.class);
            size = info.getStandardInformation().getEndOfFile();
            FileBasicInformation basic = info.getBasicInformation();
            long modified = basic.getLastWriteTime().getWindowsTimeStamp();
            long changed = basic.getChangeTime().getWindowsTimeStamp();
            // A revision is built only when a timestamp is positive. Without one, every page
            // bypasses the cache.
            if (modified > 0 || changed > 0) {
                // Query and fragment are removed so URIs that differ only in them share cache
                // keys.
                revision = media.buildUpon().clearQuery().fragment(null).build()
                        + "\n" + size + ':' + modified + ':' + changed
                        + ':' + info.getInternalInformation().getIndexNumber();
            }
        } catch (SMBApiException e) {
            // If the combined information query fails, only the size is read and revision stays
            // null.
            size = handle.getFileInformation(FileStandardInformation.class).getEndOfFile();
        }
        // Adapts the handle's read, which takes buffer, file offset, buffer offset and length, to
        // the ReadAt argument order.
        return new Reader((offset, buffer, bufferOffset, length) ->
                handle.read(buffer, offset, bufferOffset, length), size, revision);
    }

    private static void checkInterrupted() throws InterruptedIOException {
        // isInterrupted leaves the flag set, so callers further up still see the interrupt.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    final class Reader {
        final long size;
        private final SmbPhotoPreview.ReadAt source;
        private final String revision;
        /**
         * Keeps the last page used, so sequential reads within one page skip cache lookups.
         */
        private long lastOffset = -1;
        private byte[] lastPage;

        Reader(SmbPhotoPreview.ReadAt source, long size, String revision) {
            this.source = source;
            this.size = size;
            this.revision = revision;
        }

        int read(long offset, int length, byte[] destination) throws IOException {
            if (offset < 0 || length < 0 || length > destination.length) {
                throw new IOException("잘못된 사진 읽기 위치입니다.");
            }
            if (offset >= size) return 0;
            // Requests past the end are shortened, and an offset at or after size returns 0.
            int wanted = (int) Math.min(length, size - offset);
            int written = 0;
            while (written < wanted) {
                checkInterrupted();
                long position = offset + written;
                // Offset 300000 falls in the page at 262144 at index 37856, so a 10000-byte
                // request is copied from that one page.
                long pageOffset = position - position % PAGE;
                if (pageOffset != lastOffset) {
                    lastPage = page(pageOffset);
                    lastOffset = pageOffset;
                }
                int pageIndex = (int) (position - pageOffset);
                int count = Math.min(wanted - written, lastPage.length - pageIndex);
                System.arraycopy(lastPage, pageIndex, destination, written, count);
                written += count;
            }
            return written;
        }

        private byte[] page(long offset) throws IOException {
            // When the file is larger than the whole cache, only its first page is cached. Other
            // pages are loaded directly each time.
            if (revision == null || (size > pages.maxSize() && offset != 0)) return load(offset);
            String key = revision + '\n' + offset;
            byte[] cached = pages.get(key);
            if (cached != null) return cached;
            // floorMod keeps the index non-negative for negative hash codes. Different keys can
            // share a lock and wait on each other.
            synchronized (readLocks[Math.floorMod(key.hashCode(), readLocks.length)]) {
                checkInterrupted();
                // Checked again under the lock, so threads waiting on the same page reuse the
                // first thread's load.
                cached = pages.get(key);
                if (cached == null) {
                    cached = load(offset);
                    pages.put(key, cached);
                }
                return cached;
            }
        }

        private byte[] load(long offset) throws IOException {
            // The final page is shorter: a 600 KiB file has pages of 256, 256 and 88 KiB.
            int length = (int) Math.min(PAGE, size - offset);
            byte[] data = new byte[length];
            int read = 0;
            while (read < length) {
                checkInterrupted();
                int chunk = source.read(offset + read, data, read, length - read);
                // A zero, negative or oversized chunk means the share no longer matches the
                // recorded size, and the read fails.
                if (chunk <= 0 || chunk > length - read) throw new IOException("공유 파일 크기가 바뀌었습니다.");
                read += chunk;
            }
            return data;
        }
    }
}
