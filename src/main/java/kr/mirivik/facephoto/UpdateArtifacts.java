/*
 * Validates update metadata for one version and exposes the chosen full APK and the patches that
 * can produce it. The constructor checks the version and picks the universal or arm64-v8a APK
 * entry. It then keeps only well-formed patches whose target hash equals that APK's hash. All
 * hashes pass through digest, so later comparisons are exact matches of canonical Base64.
 */
package kr.mirivik.facephoto;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update metadata keeps an APK installation and a binary patch distinct.
 * The patch is valid only for its exact source SHA-256.
 */
final class UpdateArtifacts {
    static final int APK_LIMIT = 160 * 1024 * 1024;
    static final int PATCH_LIMIT = 64 * 1024 * 1024;

    static final class Artifact {
        final String file;
        final String hash;
        final int bytes;

        /**
         * The file name must exactly equal the one the caller derived, and the size must lie in
         * 1..limit. Both limits fit an int, so the cast below loses nothing.
         */
        Artifact(JSONObject json, String expectedFile, int limit)
                throws IOException, JSONException {
            long length = json.getLong("bytes");
            file = json.getString("file");
            hash = digest(json.getString("sha256"));
            if (length <= 0 || length > limit || !file.equals(expectedFile)) {
                throw new IOException("배포 파일 정보가 올바르지 않습니다.");
            }
            bytes = (int) length;
        }
    }

    static final class Patch {
        final Artifact artifact;
        final long sourceCode;
        final String sourceHash;

        /**
         * The source code must be 1 or more and below the target code. For 41 to 42 the expected
         * name is PhotoEditor-41-to-42-, then 12 hex digits of each hash, then .bpd.
         */
        Patch(JSONObject json, Artifact target, long targetCode)
                throws IOException, JSONException {
            sourceCode = json.getLong("fromCode");
            sourceHash = digest(json.getString("fromSha256"));
            if (!"bpd1".equals(json.getString("format"))
                    || !target.hash.equals(json.getString("targetSha256"))
                    || sourceCode < 1 || sourceCode >= targetCode) {
                throw new IOException("적용할 수 없는 변경분입니다.");
            }
            String expectedFile = "PhotoEditor-" + sourceCode + "-to-" + targetCode + "-"
                    + hex(sourceHash).substring(0, 12) + "-"
                    + hex(target.hash).substring(0, 12) + ".bpd";
            // Keeps a patch strictly smaller than the APK. A 1-byte APK gives a limit of 0, which
            // rejects every patch.
            artifact = new Artifact(json, expectedFile, Math.min(PATCH_LIMIT, target.bytes - 1));
        }
    }

    final Artifact apk;
    final List<Patch> patches;

    UpdateArtifacts(JSONObject metadata, String abi, long code, String name)
            throws IOException, JSONException {
        if (code < 1 || !name.matches("[0-9]+(?:\\.[0-9]+)*")) {
            throw new IOException("버전 정보가 올바르지 않습니다.");
        }
        String base = "PhotoEditor-" + name + "-" + code;
        // The top-level entry must be valid even when an arm64-v8a variant later replaces it. The
        // first variant with that abi wins.
        Artifact selected = new Artifact(metadata, base + ".apk", APK_LIMIT);
        JSONArray variants = metadata.optJSONArray("variants");
        if ("arm64-v8a".equals(abi) && variants != null) {
            for (int i = 0; i < variants.length(); i++) {
                JSONObject option = variants.optJSONObject(i);
                if (option != null && abi.equals(option.optString("abi"))) {
                    selected = new Artifact(option, base + "-" + abi + ".apk", APK_LIMIT);
                    break;
                }
            }
        }
        apk = selected;

        List<Patch> available = new ArrayList<>();
        JSONArray candidates = metadata.optJSONArray("patches");
        if (candidates != null) {
            for (int i = 0; i < candidates.length(); i++) {
                JSONObject option = candidates.optJSONObject(i);
                // Patches built for another APK, such as the universal one when a variant was
                // chosen, are skipped.
                if (option == null || !apk.hash.equals(option.optString("targetSha256"))) {
                    continue;
                }
                try {
                    available.add(new Patch(option, apk, code));
                } catch (IOException | JSONException ignored) {
                    // Full APK update remains possible if an individual delta is malformed.
                }
            }
        }
        patches = Collections.unmodifiableList(available);
    }

    /**
     * Compares the code only, so true does not promise that match will succeed.
     */
    boolean hasSource(long installedCode) {
        for (Patch patch : patches) {
            if (patch.sourceCode == installedCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both code and hash to match. The smallest patch wins, ties keep the earlier one, and
     * null means none applies.
     */
    Patch match(long installedCode, String installedHash) {
        Patch selected = null;
        for (Patch patch : patches) {
            if (installedCode == patch.sourceCode && patch.sourceHash.equals(installedHash)
                    && (selected == null || patch.artifact.bytes < selected.artifact.bytes)) {
                selected = patch;
            }
        }
        return selected;
    }

    private static String digest(String encoded) throws IOException {
        // 44 characters ending in one '=' encode 32 bytes. Re-encoding rejects non-zero unused
        // bits, so each hash has one spelling.
        if (!encoded.matches("[A-Za-z0-9+/]{43}=")) {
            throw new IOException("배포 파일 해시가 올바르지 않습니다.");
        }
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        if (bytes.length != 32 || !Base64.encodeToString(bytes, Base64.NO_WRAP).equals(encoded)) {
            throw new IOException("배포 파일 해시가 올바르지 않습니다.");
        }
        return encoded;
    }

    /**
     * Expects a digest-checked value: 32 bytes give 64 lowercase hex digits.
     */
    static String hex(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        StringBuilder value = new StringBuilder(64);
        for (byte item : bytes) {
            value.append(Character.forDigit((item >>> 4) & 0xf, 16))
                    .append(Character.forDigit(item & 0xf, 16));
        }
        return value.toString();
    }
}
