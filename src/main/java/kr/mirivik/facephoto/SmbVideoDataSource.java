/*
 * Streams SMB files to a Media3 player as a network DataSource. open validates the URI, gets a
 * positional Reader from the Opener (openRemote over NetworkShare by default) and fixes the byte
 * window. read serves that window through one 64 KiB buffer and refills it from the current
 * position when it runs dry. close releases the Reader. failure turns every error into a
 * DataSourceException with a playback error code. An instance holds one Reader at a time, so each
 * open must be followed by close before the next open.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.File;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@UnstableApi
final class SmbVideoDataSource extends BaseDataSource {
    /**
     * Size of the single read buffer, and so the largest request sent to the server per refill.
     */
    static final int READ_AHEAD = 64 * 1024;

    interface Reader extends Closeable {
        long size() throws IOException;

        int read(long position, byte[] buffer, int offset, int size) throws IOException;
    }

    interface Opener {
        @NonNull
        Reader open(@NonNull Uri uri) throws IOException;
    }

    private final Context context;
    private final Opener opener;
    private final byte[] buffer = new byte[READ_AHEAD];
    private Reader reader;
    private Uri currentUri;
    /**
     * position is the file offset of the next byte handed to the caller, and remaining is how many
     * bytes the current DataSpec may still deliver; bufferIndex to bufferLimit is the unread part
     * of buffer.
     */
    private long position;
    private long remaining;
    private int bufferIndex;
    private int bufferLimit;

    SmbVideoDataSource(@NonNull Context context) {
        // true marks this source as network-backed for transfer listeners.
        super(true);
        this.context = context.getApplicationContext();
        this.opener = uri -> openRemote(this.context, uri);
    }

    SmbVideoDataSource(@NonNull Context context, @NonNull Opener opener) {
        super(true);
        this.context = context.getApplicationContext();
        this.opener = opener;
    }

    /**
     * Requires this app's .networkphotos authority, at least two path segments and a size query
     * parameter; the size value itself is not parsed here.
     */
    static boolean accepts(@NonNull Context context, Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && (context.getPackageName() + ".networkphotos").equals(uri.getAuthority())
                && uri.getPathSegments().size() >= 2
                && uri.getQueryParameter("size") != null;
    }

    @NonNull
    private static Reader openRemote(@NonNull Context context, @NonNull Uri uri)
            throws IOException {
        NetworkShare.Location location = new NetworkShare.Location(context, uri);
        NetworkShare.Access access = location.open();
        File file;
        try {
            file = access.file(location.path);
        } catch (RuntimeException e) {
            // No Reader exists yet to own the share access, so it is closed here when opening the
            // file fails; a failure while closing is attached as suppressed.
            try {
                access.close();
            } catch (RuntimeException close) {
                e.addSuppressed(close);
            }
            throw e;
        }
        return new Reader() {
            @Override
            public long size() {
                return file.getFileInformation(FileStandardInformation.class)
                        .getEndOfFile();
            }

            @Override
            public int read(long position, @NonNull byte[] buffer, int offset, int size) {
                return file.read(buffer, position, offset, size);
            }

            @Override
            public void close() {
                // try-with-resources closes the share access after the file, even when file.close
                // throws.
                try (NetworkShare.Access share = access) {
                    file.close();
                }
            }
        };
    }

    @Override
    public long open(@NonNull DataSpec dataSpec) throws IOException {
        if (reader != null) throw new IllegalStateException("Data source already open");
        transferInitializing(dataSpec);
        if (!accepts(context, dataSpec.uri) || dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET)
            throw new DataSourceException(PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        Reader opened = null;
        try {
            opened = opener.open(dataSpec.uri);
            long size = opened.size();
            if (size < 0) throw new IOException("Invalid SMB file size");
            // A position equal to the size is allowed and leaves remaining at 0, so the first read
            // reports end of input.
            if (dataSpec.position > size)
                throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            position = dataSpec.position;
            remaining = size - position;
            // Example: size 1000 with position 200 gives remaining 800, and a requested length of
            // 500 narrows it to 500.
            if (dataSpec.length != C.LENGTH_UNSET)
                remaining = Math.min(remaining, dataSpec.length);
        } catch (IOException | RuntimeException e) {
            // The Reader is closed on any failure so a rejected open leaves no handle behind;
            // reader stays null, which makes a later close do nothing.
            if (opened != null) {
                try {
                    opened.close();
                } catch (IOException | RuntimeException close) {
                    e.addSuppressed(close);
                }
            }
            throw failure(e);
        }
        reader = opened;
        currentUri = dataSpec.uri;
        transferStarted(dataSpec);
        return dataSpec.length == C.LENGTH_UNSET ? remaining : dataSpec.length;
    }

    @Override
    public int read(@NonNull byte[] target, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (reader == null) throw new IllegalStateException("Data source closed");
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // Refills only when the buffer is drained, and asks for no more than remaining so reads
        // never pass the DataSpec window.
        if (bufferIndex == bufferLimit) {
            int requested = (int) Math.min(buffer.length, remaining);
            try {
                int read = reader.read(position, buffer, 0, requested);
                // remaining is still positive here, so an empty read means the file is shorter
                // than its reported size.
                if (read <= 0)
                    throw new EOFException("SMB file ended before its reported length");
                if (read > requested)
                    throw new IOException("Invalid SMB read length");
                bufferIndex = 0;
                bufferLimit = read;
            } catch (IOException | RuntimeException e) {
                throw failure(e);
            }
        }
        // A call returns at most what the buffer holds, so it can return fewer bytes than asked
        // before the end; the caller reads again.
        int copied = Math.min(length, bufferLimit - bufferIndex);
        System.arraycopy(buffer, bufferIndex, target, offset, copied);
        bufferIndex += copied;
        position += copied;
        remaining -= copied;
        bytesTransferred(copied);
        return copied;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return currentUri;
    }

    @Override
    public void close() throws IOException {
        // Fields are cleared before the Reader is closed, so the source counts as closed even if
        // closing throws, and transferEnded runs in either case; a second close does nothing.
        Reader opened = reader;
        if (opened == null) return;
        reader = null;
        currentUri = null;
        bufferIndex = bufferLimit = 0;
        remaining = 0;
        try {
            opened.close();
        } catch (IOException | RuntimeException e) {
            throw failure(e);
        } finally {
            transferEnded();
        }
    }

    @NonNull
    private static IOException failure(@NonNull Exception exception) {
        if (exception instanceof DataSourceException) return (DataSourceException) exception;
        int code = PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SMBApiException) {
                // Statuses are compared by enum name; an unlisted status leaves the code
                // unspecified, so deeper causes are still examined.
                switch (((SMBApiException) current).getStatus().name()) {
                    case "STATUS_OBJECT_NAME_NOT_FOUND":
                    case "STATUS_NO_SUCH_FILE":
                    case "STATUS_OBJECT_PATH_NOT_FOUND":
                        code = PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
                        break;
                    case "STATUS_ACCESS_DENIED":
                    case "STATUS_ACCOUNT_DISABLED":
                    case "STATUS_WRONG_PASSWORD":
                    case "STATUS_LOGON_FAILURE":
                        code = PlaybackException.ERROR_CODE_IO_NO_PERMISSION;
                        break;
                    case "STATUS_HOST_UNREACHABLE":
                    case "STATUS_NETWORK_UNREACHABLE":
                    case "STATUS_NETWORK_NAME_DELETED":
                    case "STATUS_CONNECTION_DISCONNECTED":
                        code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
                        break;
                    case "STATUS_IO_TIMEOUT":
                        code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
                        break;
                }
            } else if (current instanceof SecurityException) {
                code = PlaybackException.ERROR_CODE_IO_NO_PERMISSION;
            } else if (current instanceof FileNotFoundException) {
                code = PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
            } else if (current instanceof SocketTimeoutException) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            } else if (current instanceof UnknownHostException
                    || current instanceof SocketException) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            }
            if (code != PlaybackException.ERROR_CODE_IO_UNSPECIFIED || current == current.getCause())
                break;
        }
        return new DataSourceException("SMB media access failed", exception, code);
    }
}
