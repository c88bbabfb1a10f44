/*
 * Estimates the temporary storage a movie build needs and compares it with free space. read
 * measures the plan length, trims it to the music length when that can be read, and turns it into
 * a PCM byte count. It also samples free bytes in the cache and in the app's movies directory, and
 * checks whether both sit on one volume. temporary, shortfall and describe combine these values
 * with the caller's MP4 size estimate.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.format.Formatter;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/** 만들기 전에 계획된 음원 길이로 PCM 연결음과 MP4 임시 저장 공간을 추정하고 비교합니다. */
final class MovieSpace {
    final long pcm;
    final long cacheFree;
    final long outputFree;
    final boolean shared;
    final boolean hasAudio;
    final boolean unknownDuration;

    MovieSpace(long pcm, long cacheFree, long outputFree,
               boolean shared, boolean hasAudio, boolean unknownDuration) {
        this.pcm = pcm; this.cacheFree = cacheFree; this.outputFree = outputFree;
        this.shared = shared; this.hasAudio = hasAudio; this.unknownDuration = unknownDuration;
    }

    static MovieSpace read(Context context, MoviePlan plan) throws IOException {
        int video = plan.duration();
        boolean unknown = false;
        long pcm = 0;
        if (plan.hasMusic()) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            try {
                int audio = MovieAudio.sourceDurationMs(context, plan.music);
                // A non-positive or unreadable audio length leaves video at the full plan duration
                // and sets unknown, which describe reports.
                if (audio > 0) video = Math.min(video, audio); else unknown = true;
            } catch (IOException | RuntimeException notMeasured) { unknown = true; }
            // 초당 44100 프레임, 프레임당 4바이트로 계산한 PCM 크기
            long samples = (long) video * 44100 / 1000;
            pcm = samples * 4;
        }
        File work = context.getCacheDir();
        File movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (movies == null) throw new IOException(
                "\uac24\ub7ec\ub9ac \uc800\uc7a5 \uacf5\uac04\uc5d0 \uc811\uadfc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        boolean shared;
        try {
            StorageManager storage = context.getSystemService(StorageManager.class);
            // Equal storage UUIDs mean the cache and the output draw on one volume. If the lookup
            // throws, an emulated external directory is taken as shared.
            shared = storage.getUuidForPath(work).equals(storage.getUuidForPath(movies));
        } catch (IOException | RuntimeException unavailable) {
            shared = Environment.isExternalStorageEmulated(movies);
        }
        return new MovieSpace(pcm, new StatFs(work.getAbsolutePath()).getAvailableBytes(),
                new StatFs(movies.getAbsolutePath()).getAvailableBytes(),
                shared, plan.hasMusic(), unknown);
    }

    /**
     * Temporary space is the PCM data plus the MP4 being written.
     */
    long temporary(long mp4Bytes) { return pcm + mp4Bytes; }
    long shortfall(long mp4Bytes) {
        long temporary = temporary(mp4Bytes);
        // On a shared volume, the temporary files and the final MP4 use the same free space, taken
        // as the smaller of the two readings. For example, pcm 100 and MP4 50 with 180 free gives
        // 100+50+50-180=20. On separate volumes each is checked on its own and the deficits are
        // added.
        if (shared) return Math.max(0, temporary + mp4Bytes
                - Math.min(cacheFree, outputFree));
        return Math.max(0, temporary - cacheFree) + Math.max(0, mp4Bytes - outputFree);
    }
    String describe(Context context, long mp4Bytes) {
        String text = "\uc608\uc0c1 MP4 " + size(context, mp4Bytes)
                + (hasAudio ? " \u00b7 \uc624\ub514\uc624 \ud3ec\ud568" : " \u00b7 \ubb34\uc74c")
                + "\n\uc784\uc2dc \ud30c\uc77c \uc57d " + size(context, temporary(mp4Bytes));
        text += shared ? " \u00b7 \uc5ec\uc720 " + size(context, Math.min(cacheFree, outputFree))
                : "\n\uc784\uc2dc \uc800\uc7a5\uc18c \uc5ec\uc720 " + size(context, cacheFree)
                + " \u00b7 \uac24\ub7ec\ub9ac \uc5ec\uc720 " + size(context, outputFree);
        if (unknownDuration) text += "\n\uae38\uc774\ub97c \uc77d\uc744 \uc218 \uc5c6\ub294 \uc74c\uc6d0\uc740 \uc601\uc0c1 \uc804\uccb4 \uae38\uc774\ub85c \uacc4\uc0b0\ud588\uc2b5\ub2c8\ub2e4.";
        long shortfall = shortfall(mp4Bytes);
        // The extra-space line is appended only when shortfall is positive.
        return shortfall > 0 ? text + "\n\uc57d " + size(context, shortfall)
                + " \uacf5\uac04\uc774 \ub354 \ud544\uc694\ud569\ub2c8\ub2e4." : text;
    }
    private static String size(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }
}
