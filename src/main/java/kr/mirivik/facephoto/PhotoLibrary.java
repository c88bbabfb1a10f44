/*
 * Keeps per-photo editing and organising state in a private SharedPreferences file; each key is a
 * prefix such as "edit/", "eye/", "status/", "original/", "output/", "scan/" or "stars/" followed
 * by the URI string. edit stores a draft point array and an optional donor URI. exported links a
 * saved photo to its output in both directions and sets the saved status. scan and stars records
 * feed badge, which builds display text, and tags, which builds a search string that matches tests
 * as a plain substring.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

final class PhotoLibrary {

    /**
     * One static lock shared by all instances, so edit and the four-argument exported never
     * interleave their read, compare and write.
     */
    private static final Object edits = new Object();
    final SharedPreferences data;

    PhotoLibrary(Context context) {
        data = context.getSharedPreferences("photo-library", Context.MODE_PRIVATE);
    }

    static String encode(int[] values) {
        JSONArray encoded = new JSONArray();
        for (int value : values) encoded.put(value);
        return encoded.toString();
    }

    /**
     * Accepts only JSON arrays of 5 to 16 integers; a null input, any other length, or a
     * non-integer element returns the fallback, e.g. "[1,2,3]" gives the fallback.
     */
    static int[] decode(String value, int[] fallback) {
        if (value == null) return fallback;
        try {
            JSONArray encoded = new JSONArray(value);
            if (encoded.length() < 5 || encoded.length() > 16) return fallback;
            int[] points = new int[encoded.length()];
            for (int index = 0; index < points.length; index++) {
                points[index] = encoded.getInt(index);
            }
            return points;
        } catch (JSONException ignored) {
            return fallback;
        }
    }

    int[] draft(Uri photo, int[] fallback) {
        return decode(data.getString("edit/" + photo, null), fallback);
    }

    /**
     * A null donor removes the "eye/" key through putString(null); clearing the status means a new
     * edit drops the saved marker.
     */
    void edit(Uri photo, int[] points, Uri donor) {
        synchronized (edits) {
            data.edit()
                    .putString("edit/" + photo, encode(points))
                    .putString("eye/" + photo, donor == null ? null : donor.toString())
                    .remove("status/" + photo)
                    .apply();
        }
    }

    Uri donor(Uri source) {
        String value = data.getString("eye/" + source, null);
        return value == null ? null : Uri.parse(value);
    }

    void exported(Uri saved, Uri output) {
        data.edit()
                .putString("status/" + saved, "저장 완료")
                .putString("original/" + output, saved.toString())
                .putString("output/" + saved, output.toString())
                .apply();
    }

    /**
     * The photo counts as changed when a stored draft differs from the exported points or the
     * stored donor differs from the exported one; a changed photo has its status removed instead
     * of being marked saved.
     */
    void exported(Uri saved, Uri output, int[] savedPoints, Uri savedDonor) {
        synchronized (edits) {
            String draft = data.getString("edit/" + saved, null);
            boolean changed = draft != null && !draft.equals(encode(savedPoints))
                    || !Objects.equals(donor(saved), savedDonor);
            data.edit()
                    .putString("status/" + saved, changed ? null : "저장 완료")
                    .putString("original/" + output, saved.toString())
                    .putString("output/" + saved, output.toString())
                    .apply();
        }
    }

    /**
     * A valid scan is recorded as closed-eye or correctable; an invalid scan stores its own label.
     */
    void scan(Uri photo, PortraitEngine.Scan scan) {
        String status = scan.valid()
                ? (PortraitEngine.hasClosedEye(scan) ? "감긴 눈" : "보정 가능")
                : scan.label();
        data.edit().putString("scan/" + photo, status).apply();
    }

    int stars(Uri photo) { return data.getInt("stars/" + photo, 0); }

    private String savedStatus(Uri photo) {
        String status = data.getString("status/" + photo, null);
        return "저장 완료".equals(status) ? "저장 완료" : "";
    }

    /**
     * Prefixes the stars and the output marker, e.g. 3 stars on a saved output gives "★3 보정 결과물 저장
     * 완료"; trim removes spaces left by empty parts.
     */
    String badge(Uri photo) {
        String status = savedStatus(photo);
        int rating = stars(photo);
        if (data.contains("original/" + photo)) {
            status = ("보정 결과물 " + status).trim();
        }
        return rating == 0 ? status : ("★" + rating + " " + status).trim();
    }

    String tags(Uri photo) {
        String status = savedStatus(photo);
        String scan = data.getString("scan/" + photo, "");
        String searchable = status + " " + scan;
        // Adds extra words so searches for those terms also find scans labelled "윤곽 부족".
        if (searchable.contains("윤곽 부족")) {
            searchable += " 윤곽 미확인 재확인";
        }
        if (status.equals("저장 완료")) searchable += " 보정 완료";
        if (data.contains("output/" + photo)) searchable += " 저장한 원본";
        if (data.contains("original/" + photo)) searchable += " 보정 결과물";
        if (stars(photo) > 0) searchable += " 즐겨찾기 별" + stars(photo) + " ★" + stars(photo);
        return searchable;
    }

    /**
     * A plain substring test, so an empty filter matches every photo.
     */
    boolean matches(Uri photo, String filter) { return tags(photo).contains(filter); }
}
