/*
 * Stores a resume position per video in private preferences under a hashed key. It also keeps a
 * space-separated list of recent keys, capped at 100. Callers pass the duration to restore to get
 * a start position, and call save as playback progresses.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Remembers where unfinished videos stopped, for the most recently played files. */
final class VideoResume {
    private static final int MAX_FILES = 100;

    private final SharedPreferences prefs;
    private final String key;

    VideoResume(Context context, Uri uri) {
        prefs = context.getSharedPreferences("video-resume", Context.MODE_PRIVATE);
        // For URIs that SmbVideoDataSource accepts, only the size and modified parameters are
        // kept. The key therefore follows those two values and ignores the rest of the query.
        Uri stable = SmbVideoDataSource.accepts(context, uri)
                ? uri.buildUpon().clearQuery()
                        .appendQueryParameter("size", uri.getQueryParameter("size"))
                        .appendQueryParameter("modified", uri.getQueryParameter("modified"))
                        .build()
                : uri;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(stable.toString().getBytes(StandardCharsets.UTF_8));
            // Gives 43 URL-safe characters with no spaces, so keys can be joined into the recent
            // list.
            key = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    boolean enabled() {
        return prefs.getBoolean("enabled", true);
    }

    void enable(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        if (!enabled) {
            // Disabling erases every saved position and the recent list.
            editor.clear();
        }
        editor.putBoolean("enabled", enabled).apply();
    }

    void clear() {
        if (prefs.contains(key)) {
            prefs.edit().remove(key).apply();
        }
    }

    long restore(long duration) {
        if (!enabled() || duration < 60_000) {
            return 0;
        }
        // Entries hold duration,position. A missing entry splits to one empty item and yields 0.
        String[] saved = prefs.getString(key, "").split(",");
        if (saved.length != 2) {
            return 0;
        }
        try {
            long savedDuration = Long.parseLong(saved[0]);
            long position = Long.parseLong(saved[1]);
            // Rejects a duration off by more than 1000, or a position under 5000 or within 10000
            // of the end. For duration 120000, 120400,30000 gives 30000, but 125000,30000 is
            // cleared.
            if (Math.abs(duration - savedDuration) > 1000 || position < 5_000
                    || position >= duration - 10_000) {
                clear();
                return 0;
            }
            return position;
        } catch (NumberFormatException ignored) {
            clear();
            return 0;
        }
    }

    void save(long position, long duration) {
        if (!enabled() || duration < 60_000 || position < 5_000) {
            return;
        }
        // A position this close to the end counts as finished, so the entry is dropped.
        if (position >= duration - 10_000) {
            clear();
            return;
        }
        String value = duration + "," + position;
        // An unchanged value skips the write.
        if (value.equals(prefs.getString(key, ""))) {
            return;
        }
        String old = prefs.getString("recent", "");
        List<String> recent = new ArrayList<>();
        if (!old.isEmpty()) {
            recent.addAll(Arrays.asList(old.split(" ")));
        }
        recent.remove(key);
        recent.add(key);
        SharedPreferences.Editor editor = prefs.edit();
        // Each save adds at most one key, so removing the oldest once keeps the list at 100.
        if (recent.size() > MAX_FILES) {
            editor.remove(recent.remove(0));
        }
        editor.putString("recent", String.join(" ", recent)).putString(key, value).apply();
    }
}
