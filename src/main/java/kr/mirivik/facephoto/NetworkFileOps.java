/*
 * Creates folders and renames, moves, copies or deletes files and folders on an SMB share, working
 * from entries picked in this app's content-URI listing. Each public entry point runs its checks
 * first: the URI must belong to the app, the entry must still belong to the given parent, and
 * every name must be valid. It then opens a NetworkShare.Access in try-with-resources and calls a
 * DiskShare-level helper. Rename and delete open the item with only delete and attribute rights,
 * then compare its size and write time with the listed values before acting. Copy writes to a
 * temporary file and renames it into place, deleting it on failure. Runtime errors from the SMB
 * library become IOExceptions with user-facing messages.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

final class NetworkFileOps {
    /**
     * Receives the bytes copied so far and the total expected size, which is taken from the listed
     * entry.
     */
    interface CopyProgress { void update(long bytes, long total); }

    /**
     * Defaults used by the overloads that take no cancellation or progress arguments.
     */
    private static final BooleanSupplier NOT_CANCELLED = () -> false;
    private static final CopyProgress NO_PROGRESS = (bytes, total) -> {};
    /**
     * Matches the whole name case-insensitively, so "nul.txt" and "COM1" are rejected but
     * "console" is not, because the pattern must cover every character.
     */
    private static final Pattern DEVICE = Pattern.compile(
            "(?:CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|(?:COM|LPT)[1-9\u00B9\u00B2\u00B3])(?:\\..*)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns the name unchanged or throws. It rejects names that are empty, longer than 255
     * chars, end in a dot or space, are a reserved device name, or contain control characters or
     * any of the nine listed characters.
     */
    static String validName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.length() > 255
                || name.endsWith(".") || name.endsWith(" ")
                || DEVICE.matcher(name).matches())
            throw new IOException("서버에서 사용할 수 없는 파일 이름입니다.");
        for (int i = 0; i < name.length(); i++) {
            char value = name.charAt(i);
            if (value < 0x20 || "<>:\"/\\|?*".indexOf(value) >= 0)
                throw new IOException("파일 이름에 사용할 수 없는 문자가 있습니다.");
        }
        return name;
    }

    /**
     * Validates only the new name and trusts the parent; an empty parent is the share root, so
     * ("", "a.jpg") gives "a.jpg" and ("Photos", "a.jpg") gives "Photos\a.jpg".
     */
    private static String child(String parent, String name) throws IOException {
        validName(name);
        return parent.isEmpty() ? name : parent + "\\" + name;
    }

    /**
     * Accepts only content URIs under this app's ".networkphotos" authority with no "size" query.
     * Segment 0 is skipped; every later segment must pass validName.
     */
    private static NetworkShare.Location location(Context context, Uri uri) throws IOException {
        if (uri == null || !"content".equals(uri.getScheme())
                || uri.getQueryParameter("size") != null
                || !(context.getPackageName() + ".networkphotos").equals(uri.getAuthority()))
            throw new IOException("등록된 SMB 폴더를 선택해 주세요.");
        List<String> segments = uri.getPathSegments();
        for (int i = 1; i < segments.size(); i++) validName(segments.get(i));
        return new NetworkShare.Location(context, uri);
    }

    /**
     * Rejects a selection whose URI does not sit directly under the given parent, or whose
     * displayed name differs from its URI's last segment.
     */
    private static void verifyChild(Uri parent, NetworkShare.Entry entry) throws IOException {
        if (entry == null || !parent.equals(NetworkShare.parent(entry.uri))
                || !entry.name.equals(entry.uri.getLastPathSegment()))
            throw new IOException("목록을 새로 열고 작업할 항목을 다시 선택해 주세요.");
        validName(entry.name);
    }

    static void createFolder(Context context, Uri parent, String name) throws IOException {
        NetworkShare.Location location = location(context, parent);
        String path = child(location.path, name);
        try (NetworkShare.Access access = location.open()) {
            access.share.mkdir(path);
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    static void rename(Context context, Uri parent, NetworkShare.Entry entry, String name)
            throws IOException {
        verifyChild(parent, entry);
        NetworkShare.Location location = location(context, parent);
        String destination = child(location.path, name);
        // Comes after child so the new name is still validated; the comparison is case-sensitive,
        // so "a.jpg" to "A.jpg" still reaches the server.
        if (entry.name.equals(name)) return;
        try (NetworkShare.Access access = location.open()) {
            rename(access.share, child(location.path, entry.name), entry, destination);
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    static void transfer(Context context, Uri parent, NetworkShare.Entry entry, Uri target, boolean move)
            throws IOException {
        transfer(context, parent, entry, target, move, NOT_CANCELLED, NO_PROGRESS);
    }

    static void transfer(Context context, Uri parent, NetworkShare.Entry entry, Uri target,
            boolean move, BooleanSupplier cancelled, CopyProgress progress) throws IOException {
        // A copy can be cancelled before any work starts; a move is a single server-side rename
        // and is not polled.
        if (!move) checkCancelled(cancelled);
        verifyChild(parent, entry);
        if (entry.directory) throw new IOException("복사하거나 이동할 파일을 선택해 주세요.");
        NetworkShare.Location source = location(context, parent);
        // The target must have the same authority and first segment as the parent, so both sides
        // resolve through the same connection.
        if (target == null || !parent.getAuthority().equals(target.getAuthority())
                || target.getPathSegments().isEmpty()
                || !parent.getPathSegments().get(0).equals(target.getPathSegments().get(0)))
            throw new IOException("같은 SMB 연결 안의 대상 폴더를 선택해 주세요.");
        List<String> segments = target.getPathSegments();
        if (!"content".equals(target.getScheme()) || target.getQueryParameter("size") != null)
            throw new IOException("대상 폴더를 다시 선택해 주세요.");
        for (int i = 1; i < segments.size(); i++) validName(segments.get(i));
        String targetPath = source.address.path(segments.subList(1, segments.size()));
        // A case-insensitive match, so "Photos" and "photos" count as the same folder and are
        // refused.
        if (source.path.equalsIgnoreCase(targetPath))
            throw new IOException("현재 폴더와 다른 대상 폴더를 선택해 주세요.");
        String sourcePath = child(source.path, entry.name);
        String destination = child(targetPath, entry.name);
        try (NetworkShare.Access access = source.open()) {
            // A move is a rename within the share, while a copy streams the bytes through this
            // client.
            if (move) rename(access.share, sourcePath, entry, destination);
            else copy(access.share, sourcePath, entry, targetPath, cancelled, progress);
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    static void delete(Context context, Uri parent, NetworkShare.Entry entry) throws IOException {
        verifyChild(parent, entry);
        NetworkShare.Location location = location(context, parent);
        try (NetworkShare.Access access = location.open()) {
            delete(access.share, child(location.path, entry.name), entry);
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /**
     * FILE_OPEN fails if the item is gone. FILE_OPEN_REPARSE_POINT acts on a link itself, not its
     * target. The directory or non-directory option makes the open fail when the item's kind
     * differs from the listing.
     */
    private static DiskEntry openForChange(DiskShare share, String path, NetworkShare.Entry entry) {
        return share.open(path,
                EnumSet.of(AccessMask.DELETE, AccessMask.FILE_READ_ATTRIBUTES), null,
                EnumSet.allOf(SMB2ShareAccess.class), SMB2CreateDisposition.FILE_OPEN,
                EnumSet.of(SMB2CreateOptions.FILE_OPEN_REPARSE_POINT,
                        entry.directory ? SMB2CreateOptions.FILE_DIRECTORY_FILE
                                : SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
    }

    /**
     * Checks files only: end-of-file size and last-write time in epoch millis must both equal the
     * listed values, or nothing is changed.
     */
    private static void checkSelection(DiskEntry open, NetworkShare.Entry entry) throws IOException {
        if (entry.directory) return;
        long size = open.getFileInformation(FileStandardInformation.class).getEndOfFile();
        long modified = open.getFileInformation(FileBasicInformation.class)
                .getLastWriteTime().toEpochMillis();
        if (size != entry.size || modified != entry.modified) {
            throw new IOException("선택 후 파일이 변경되었습니다. 목록에서 다시 선택해 주세요.");
        }
    }

    static void rename(DiskShare share, String sourcePath, NetworkShare.Entry entry,
            String destination) throws IOException {
        try (DiskEntry open = openForChange(share, sourcePath, entry)) {
            checkSelection(open, entry);
            // replaceIfExists is false, so an existing destination raises a name collision, which
            // failure maps to its own message.
            open.rename(destination, false);
        }
    }

    static void delete(DiskShare share, String path, NetworkShare.Entry entry) throws IOException {
        try (DiskEntry open = openForChange(share, path, entry)) {
            checkSelection(open, entry);
            // Only marks the item; deletion happens when try-with-resources closes the handle, and
            // a non-empty folder surfaces as DIRECTORY_NOT_EMPTY.
            open.deleteOnClose();
        }
    }

    static void copy(DiskShare share, String sourcePath, NetworkShare.Entry entry,
            String targetPath) throws IOException {
        copy(share, sourcePath, entry, targetPath, NOT_CANCELLED, NO_PROGRESS);
    }

    static void copy(DiskShare share, String sourcePath, NetworkShare.Entry entry,
            String targetPath, BooleanSupplier cancelled, CopyProgress progress) throws IOException {
        checkCancelled(cancelled);
        String destination = child(targetPath, entry.name);
        // An early check for a clear message; a name taken later is still caught by the
        // non-replacing rename at the end.
        if (share.fileExists(destination) || share.folderExists(destination))
            throw new IOException("대상 폴더에 같은 이름의 항목이 있습니다.");
        // The copy is written to a hidden temporary file and renamed into place once complete.
        String temp = child(targetPath, ".bpoint-" + UUID.randomUUID() + ".part");
        // Opened for reading and only shares reading with other handles, so the open fails while
        // another handle holds write access.
        try (File source = share.openFile(sourcePath, EnumSet.of(
                        AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_ATTRIBUTES), null,
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                        SMB2CreateDisposition.FILE_OPEN, null)) {
            // Checked before copying because entry.size is the loop bound, so the server's size
            // must match it.
            checkSelection(source, entry);
            progress.update(0, entry.size);
            // FILE_CREATE fails if the temporary name already exists; DELETE access is what
            // permits the final rename and deleteOnClose.
            try (File output = share.openFile(temp,
                        EnumSet.of(AccessMask.FILE_WRITE_DATA, AccessMask.DELETE), null,
                        EnumSet.noneOf(SMB2ShareAccess.class),
                        SMB2CreateDisposition.FILE_CREATE, null)) {
                try {
                    byte[] buffer = new byte[256 * 1024];
                    long offset = 0;
                    long lastProgress = System.nanoTime();
                    // Driven by the verified size rather than end of file; a 600 KiB file is read
                    // as 256, 256 and 88 KiB chunks.
                    while (offset < entry.size) {
                        checkCancelled(cancelled);
                        // The cast cannot overflow because the value is at most the 262144-byte
                        // buffer length.
                        int amount = (int) Math.min(buffer.length, entry.size - offset);
                        int read = source.read(buffer, offset, 0, amount);
                        if (read <= 0) throw new IOException("원본 파일을 끝까지 읽지 못했습니다.");
                        checkCancelled(cancelled);
                        long written = output.write(buffer, offset, 0, read);
                        if (written != read) throw new IOException("복사본을 끝까지 쓸 수 없습니다.");
                        offset += read;
                        long now = System.nanoTime();
                        // Reports at most every 200 ms and skips the final chunk, since completion
                        // is reported once after the handles close.
                        if (offset < entry.size && now - lastProgress >= 200_000_000L) {
                            progress.update(offset, entry.size);
                            lastProgress = now;
                        }
                    }
                    checkCancelled(cancelled);
                    // Flushed before the rename so the file only takes its visible name after all
                    // data is sent.
                    output.flush();
                    checkCancelled(cancelled);
                    output.rename(destination, false);
                } catch (IOException | RuntimeException e) {
                    // Catches cancellation too. The temp file is marked for deletion before the
                    // handle closes, and a cleanup failure is attached to the original error
                    // instead of replacing it.
                    try { output.deleteOnClose(); } catch (RuntimeException cleanup) { e.addSuppressed(cleanup); }
                    throw e;
                }
            }
        }
        progress.update(entry.size, entry.size);
    }

    /**
     * Also stops on thread interruption, without clearing the interrupt flag.
     */
    private static void checkCancelled(BooleanSupplier cancelled) throws InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("복사가 중지되었습니다.");
    }

    /**
     * Matches by substring of the status name, so the first matching check decides the message.
     * Other errors go to NetworkShare.failure; IOExceptions never pass through here because
     * callers only catch RuntimeException.
     */
    private static IOException failure(RuntimeException error) {
        if (error instanceof SMBApiException) {
            String status = ((SMBApiException) error).getStatus().name();
            if (status.contains("NAME_COLLISION"))
                return new IOException("대상 폴더에 같은 이름의 항목이 있습니다.", error);
            if (status.contains("DIRECTORY_NOT_EMPTY"))
                return new IOException("빈 폴더만 삭제할 수 있습니다.", error);
            if (status.contains("ACCESS_DENIED") || status.contains("WRITE_PROTECTED"))
                return new IOException("서버의 쓰기 또는 삭제 권한을 확인해 주세요.", error);
            if (status.contains("SHARING_VIOLATION") || status.contains("LOCK_CONFLICT"))
                return new IOException("다른 프로그램이 이 파일을 사용하고 있습니다.", error);
            if (status.contains("DISK_FULL") || status.contains("QUOTA"))
                return new IOException("서버 저장 공간이 부족합니다.", error);
            if (status.contains("NOT_FOUND") || status.contains("NO_SUCH"))
                return new IOException("파일 또는 대상 폴더를 찾을 수 없습니다. 목록을 다시 열어 주세요.",
                        error);
        }
        return NetworkShare.failure(error);
    }
}
