/*
 * Rebuilds an output file from an original file and a gzip-compressed patch, checking sizes,
 * format and checksums as it goes. apply checks the sizes, parses the gzip header with readHeader,
 * then creates the output and passes the rest of the stream to decode. decode inflates the raw
 * deflate body and replays copy and literal commands, then reads the gzip trailer itself, so
 * Member must first push back any bytes the inflater read ahead. Cancellation is polled
 * throughout, and any failure deletes the partly written output.
 */
package kr.mirivik.facephoto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class ApkPatch {
    /**
     * Must equal the first four bytes of the decompressed patch body.
     */
    private static final int MAGIC = 0x42504431;
    private static final int BUFFER = 32 * 1024;
    /**
     * Upper bound on copy and literal commands; the end command is not counted.
     */
    private static final int MAX_OPS = 100000;
    private static final long MAX_APK = 160L * 1024 * 1024;
    private static final long MAX_PATCH = 64L * 1024 * 1024;

    /**
     * Same as the full overload, without progress reports.
     */
    static void apply(File original, File patch, File output, long expectedSize, BooleanSupplier canceled)
            throws IOException {
        apply(original,
              patch,
              output,
              expectedSize,
              canceled,
              null);
    }

    /**
     * expectedSize is the exact length the result must reach. If progress is given, it receives 0
     * first, byte counts while data is written, and expectedSize last after success.
     */
    static void apply(File original,
                      File patch,
                      File output,
                      long expectedSize,
                      BooleanSupplier canceled,
                      LongConsumer progress)
            throws IOException {
        checkCancel(canceled);
        long patchSize = Files.size(patch.toPath());
        // 18 bytes is the smallest possible gzip member: a 10-byte header plus an 8-byte trailer.
        if (expectedSize <= 0L
                || expectedSize > MAX_APK
                || patchSize < 18L
                || patchSize > MAX_PATCH) {
            throw invalid();
        }
        // Only a file created here is removed on failure.
        boolean created = false;
        // The patch stream's pushback buffer is BUFFER bytes, the same size as Member's inflater
        // buffer, so every read-ahead byte can be returned.
        try (RandomAccessFile source = new RandomAccessFile(original, "r");
             PushbackInputStream input = new PushbackInputStream(
                     new BufferedInputStream(Files.newInputStream(patch.toPath()), BUFFER),
                     BUFFER)) {
            long originalSize = source.length();
            if (originalSize <= 0L || originalSize > MAX_APK) {
                throw invalid();
            }
            // The header is parsed before the output is opened, so a bad header leaves no file
            // behind.
            readHeader(input, canceled);
            // CREATE_NEW fails if the output already exists. created then stays false, so that
            // existing file is not deleted.
            try (OutputStream raw = Files.newOutputStream(output.toPath(),
                                                          StandardOpenOption.CREATE_NEW,
                                                          StandardOpenOption.WRITE)) {
                created = true;
                try (BufferedOutputStream out = new BufferedOutputStream(raw, BUFFER)) {
                    if (progress != null) progress.accept(0L);
                    decode(input,
                           source,
                           originalSize,
                           out,
                           expectedSize,
                           canceled,
                           progress);
                }
            }
            // Reached only after the buffered stream has been closed and flushed, so a flush
            // failure or a late cancel still deletes the output.
            checkCancel(canceled);
            if (progress != null) progress.accept(expectedSize);
        } catch (IOException | RuntimeException | Error e) {
            // Cancellation arrives as InterruptedIOException, which is an IOException, so it also
            // removes the output. A delete failure is attached to the first exception instead of
            // replacing it.
            if (created) {
                try {
                    Files.deleteIfExists(output.toPath());
                } catch (IOException deleteFailure) {
                    e.addSuppressed(deleteFailure);
                }
            }
            throw e;
        }
    }

    private static void decode(PushbackInputStream patchStream,
                               RandomAccessFile original,
                               long originalSize,
                               OutputStream out,
                               long expectedSize,
                               BooleanSupplier canceled,
                               LongConsumer progress)
            throws IOException {
        // nowrap mode: the inflater sees only raw deflate data, because readHeader and the trailer
        // code handle the gzip framing.
        Inflater inflater = new Inflater(true);
        try {
            Member member = new Member(patchStream, inflater);
            CRC32 crc = new CRC32();
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new CheckedInputStream(member, crc),
                    BUFFER));
            if (in.readInt() != MAGIC) {
                throw invalid();
            }
            // Counts decompressed bytes consumed, starting with the magic; the total must match
            // the gzip size field at the end.
            long patchRead = Integer.BYTES;
            long written = 0L;
            long lastProgress = 0L;
            int operations = 0;
            byte[] buffer = new byte[BUFFER];
            // Commands: 0 = end, 1 = copy from the original, 2 = literal data from the patch.
            while (true) {
                checkCancel(canceled);
                int command = in.readUnsignedByte();
                patchRead++;
                if (command == 0) break;
                if (++operations > MAX_OPS || (command != 1 && command != 2)) {
                    throw invalid();
                }
                long sourceOffset = 0L;
                if (command == 1) {
                    // Operands are unsigned big-endian 32-bit values, so lengths up to 4294967295
                    // arrive as positive longs.
                    sourceOffset = Integer.toUnsignedLong(in.readInt());
                    patchRead += Integer.BYTES;
                }
                long length = Integer.toUnsignedLong(in.readInt());
                patchRead += Integer.BYTES;
                // written never exceeds expectedSize, so the subtraction cannot go negative. For
                // example, with expectedSize 1000 and written 900, a length of 101 is rejected.
                if (length == 0L || length > expectedSize - written) {
                    throw invalid();
                }
                if (command == 1) {
                    // Written as a subtraction to avoid overflow: with originalSize 1000, offset
                    // 900 allows a length of at most 100.
                    if (sourceOffset > originalSize
                            || length > originalSize - sourceOffset) {
                        throw invalid();
                    }
                    original.seek(sourceOffset);
                } else {
                    patchRead += length;
                }
                while (length > 0L) {
                    checkCancel(canceled);
                    // The cast cannot truncate, because the minimum never exceeds buffer.length.
                    int read = (int) Math.min(length, buffer.length);
                    if (command == 1) {
                        original.readFully(buffer, 0, read);
                    } else {
                        in.readFully(buffer, 0, read);
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    length -= read;
                    // Reports at most once per 256 KiB and never the final count, which apply
                    // sends after the output is closed.
                    if (progress != null
                            && written < expectedSize
                            && written - lastProgress >= 256L * 1024L) {
                        progress.accept(written);
                        lastProgress = written;
                    }
                }
            }
            // in.read() returning -1 shows every decompressed byte has passed through crc.
            // finished() shows the deflate stream really ended, rather than the input simply
            // running out.
            if (written != expectedSize
                    || in.read() != -1
                    || !inflater.finished()) {
                throw invalid();
            }
            // The gzip trailer follows the deflate data: CRC32 and uncompressed size.
            member.returnUnusedBytes();
            // The trailer holds the CRC32 of the decompressed data and its length modulo 2^32,
            // both little-endian.
            long expectedCrc = littleEndianUnsignedInt(patchStream);
            long storedSize = littleEndianUnsignedInt(patchStream);
            if (expectedCrc != crc.getValue()
                    || storedSize != (patchRead & 0xffff_ffffL)
                    || patchStream.read() != -1) {
                throw invalid();
            }
        } finally {
            // Releases the inflater's native resources on every path.
            inflater.end();
        }
    }

    private static void readHeader(InputStream raw, BooleanSupplier canceled)
            throws IOException {
        CRC32 headerCrc = new CRC32();
        // Unbuffered, so nothing past the header is pulled out of raw and the deflate body stays
        // in place for decode.
        DataInputStream in = new DataInputStream(new CheckedInputStream(raw, headerCrc));
        if (in.readUnsignedShort() != 0x1f8b
                || in.readUnsignedByte() != 8) {
            throw invalid();
        }
        int flags = in.readUnsignedByte();
        // The top three flag bits are reserved and must be zero.
        if ((flags & 0xe0) != 0) throw invalid();
        // Skips the modification time, extra flags and OS byte; they still feed headerCrc.
        in.readInt();
        in.readUnsignedByte();
        in.readUnsignedByte();
        if ((flags & 0x04) != 0) {
            // The extra-field length is little-endian, up to 65535; cancellation is polled every
            // 4096 bytes.
            int extraSize = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
            for (int i = 0; i < extraSize; i++) {
                if ((i & 0x0fff) == 0) checkCancel(canceled);
                in.readUnsignedByte();
            }
        }
        if ((flags & 0x08) != 0) skipCString(in, canceled);
        if ((flags & 0x10) != 0) skipCString(in, canceled);
        if ((flags & 0x02) != 0) {
            // Read from raw rather than in, so these bytes are not folded into headerCrc. The
            // value must equal the low 16 bits of the CRC32 of all header bytes before it.
            int stored = readByte(raw) | (readByte(raw) << 8);
            if ((int) (headerCrc.getValue() & 0xffff) != stored) throw invalid();
        }
    }

    /**
     * Consumes a zero-terminated field; running out of input ends in an EOFException from
     * readUnsignedByte.
     */
    private static void skipCString(DataInputStream in, BooleanSupplier canceled)
            throws IOException {
        int i = 0;
        while (in.readUnsignedByte() != 0) {
            if ((i & 0x0fff) == 0) checkCancel(canceled);
            i++;
        }
    }

    private static int readByte(InputStream input) throws IOException {
        int value = input.read();
        if (value < 0) throw invalid();
        return value;
    }

    /**
     * The long casts keep the top byte from making the result negative: bytes 01 00 00 80 give
     * 0x80000001.
     */
    private static long littleEndianUnsignedInt(InputStream input)
            throws IOException {
        return readByte(input)
                | ((long) readByte(input) << 8)
                | ((long) readByte(input) << 16)
                | ((long) readByte(input) << 24);
    }

    /**
     * isInterrupted leaves the thread's interrupt flag set; canceled may be null.
     */
    private static void checkCancel(BooleanSupplier canceled)
            throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()
                || canceled != null && canceled.getAsBoolean()) {
            throw new InterruptedIOException("업데이트 파일 복원이 취소되었습니다.");
        }
    }

    private static IOException invalid() {
        return new IOException("업데이트 패치가 올바르지 않습니다.");
    }

    /**
     * Subclassed to reach InflaterInputStream's protected inf, buf and len fields.
     */
    private static final class Member extends InflaterInputStream {
        final PushbackInputStream input;

        Member(PushbackInputStream input, Inflater inflater) {
            super(input, inflater, BUFFER);
            this.input = input;
        }

        // Pushes bytes the inflater buffered past the deflate stream back to the input.
        void returnUnusedBytes() throws IOException {
            // The last getRemaining bytes of buf up to len were read from input but not consumed.
            // buf holds BUFFER bytes and the pushback buffer has the same capacity, so they fit.
            int unread = inf.getRemaining();
            if (unread > 0) {
                input.unread(buf, len - unread, unread);
            }
        }
    }
}
