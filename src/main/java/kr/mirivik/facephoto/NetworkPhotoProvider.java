/*
 * Serves shared files to other components as read-only proxy file descriptors. Name, size, date
 * and folder are taken from the URI itself rather than the server. Each opened descriptor gets its
 * own handler thread. The RemoteFile callback connects on the first size or read request and
 * routes images through a shared SmbPhotoPages cache. Other files are read directly, and on
 * release the connection closes and the thread stops.
 */
package kr.mirivik.facephoto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.smbj.share.File;

import java.io.FileNotFoundException;
import java.io.IOException;

/** SMB 파일을 읽기 전용 파일 디스크립터로 제공한다. */
public final class NetworkPhotoProvider extends ContentProvider {
    /**
     * The cache budget is the smaller of 16 MiB and one twelfth of the heap limit. For example, a
     * 96 MiB limit gives 8 MiB.
     */
    private final SmbPhotoPages photoPages = new SmbPhotoPages(
            (int) Math.min(16L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 12));

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Frees cached pages at this trim level and every higher one.
        if (level >= TRIM_MEMORY_RUNNING_LOW) photoPages.clear();
    }

    @Override
    public String getType(Uri uri) {
        // A URI without a size parameter is treated as a directory. Otherwise the type comes from
        // the file name and may be null.
        return uri.getQueryParameter("size") == null ? DocumentsContract.Document.MIME_TYPE_DIR
                : NetworkShare.mime(NetworkShare.name(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Without a projection, only display name and size are returned. Unknown columns get null.
        if (projection == null) projection = new String[]{
                MediaStore.MediaColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) switch (column) {
            case MediaStore.MediaColumns.DISPLAY_NAME -> row.add(NetworkShare.name(uri));
            // Size and modification time are returned as the raw query strings, or null when
            // absent.
            case OpenableColumns.SIZE -> row.add(uri.getQueryParameter("size"));
            case MediaStore.MediaColumns.MIME_TYPE -> row.add(getType(uri));
            case DocumentsContract.Document.COLUMN_LAST_MODIFIED -> row.add(uri.getQueryParameter("modified"));
            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> {
                // The bucket is the parent folder's name, or the item's own name at a share root.
                Uri parent = NetworkShare.parent(uri);
                row.add(parent == null ? NetworkShare.name(uri) : NetworkShare.name(parent));
            }
            default -> row.add(null);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only read mode, file URIs carrying a size, and names with a known type are opened.
        if (!"r".equals(mode) || uri.getQueryParameter("size") == null || getType(uri) == null)
            throw new FileNotFoundException("사진과 동영상을 읽기 전용으로 열 수 있습니다.");
        HandlerThread worker = new HandlerThread("smb-media-read");
        worker.start();
        try {
            // All proxy callbacks run on this worker's looper. On failure the worker is stopped
            // here, because onRelease will not run.
            return getContext().getSystemService(StorageManager.class)
                    .openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY,
                            new RemoteFile(uri, worker), new Handler(worker.getLooper()));
        } catch (IOException | RuntimeException e) {
            worker.quitSafely();
            var failure = new FileNotFoundException("공유 파일을 열 수 없습니다.");
            failure.initCause(e);
            throw failure;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private final class RemoteFile extends ProxyFileDescriptorCallback {
        final Uri uri;
        final HandlerThread worker;
        NetworkShare.Access access;
        File file;
        SmbPhotoPages.Reader photo;
        long size;

        RemoteFile(Uri uri, HandlerThread worker) {
            this.uri = uri;
            this.worker = worker;
        }

        /**
         * Connects once and does nothing on later calls. Images get their size from the page
         * reader, and other files from the server's end-of-file value.
         */
        private void prepare() throws IOException {
            if (file != null) return;
            var location = new NetworkShare.Location(getContext(), uri);
            access = location.open();
            try {
                file = access.file(location.path);
                if (getType(uri).startsWith("image/")) {
                    photo = photoPages.open(uri, file);
                    size = photo.size;
                } else size = file.getFileInformation(FileStandardInformation.class).getEndOfFile();
            } catch (RuntimeException e) {
                // A runtime failure after connecting closes the partial connection before
                // rethrowing.
                close();
                throw e;
            }
        }

        @Override
        public long onGetSize() throws ErrnoException {
            try {
                prepare();
                return size;
            } catch (IOException | RuntimeException e) {
                // Any failure is reported to the reader as EIO.
                throw new ErrnoException("SMB size", OsConstants.EIO, e);
            }
        }

        @Override
        public int onRead(long offset, int amount, byte[] bytes) throws ErrnoException {
            try {
                prepare();
                if (photo != null) return photo.read(offset, amount, bytes);
                // An offset at or past the end reads 0 bytes, which signals end of file.
                if (offset >= size) return 0;
                // Clamped to the bytes left. For example, size 1000, offset 900 and amount 4096
                // request 100. The loop repeats short reads, and a read of 0 or less means the
                // file shrank.
                int requested = (int) Math.min(amount, size - offset), nread = 0;
                while (nread < requested) {
                    int read = file.read(bytes, offset + nread, nread, requested - nread);
                    if (read <= 0) throw new IOException("공유 파일 크기가 바뀌었습니다.");
                    nread += read;
                }
                return nread;
            } catch (IOException | RuntimeException e) {
                throw new ErrnoException("SMB read", OsConstants.EIO, e);
            }
        }

        /**
         * finally clears the fields and closes the connection even when closing the file throws.
         */
        private void close() {
            try {
                if (file != null) file.close();
            } finally {
                file = null;
                photo = null;
                if (access != null) {
                    access.close();
                    access = null;
                }
            }
        }

        @Override
        public void onRelease() {
            try {
                close();
            } catch (RuntimeException ignored) {
            } finally {
                worker.quitSafely();
            }
        }
    }
}
