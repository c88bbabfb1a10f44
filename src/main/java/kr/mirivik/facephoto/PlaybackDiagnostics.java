/*
 * Collects evidence from one file's playback attempts across the platform MediaPlayer, Media3 and
 * a LibVLC fallback, then turns it into a short summary and a longer report. Callers start each
 * try with beginAttempt and feed track lists, AVI header codecs and errors into the same instance.
 * The instance keeps the highest-priority failure cause, the best-evidenced video and audio labels
 * and the last few attempts. Failures also set a sticky flag that shouldProbe reads. reset clears
 * everything collected, while the file name, source and MIME fixed at construction stay.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlaybackException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Stores a bounded local playback history and builds a readable diagnostic report.
 * The displayed file name is sanitised.
 */
final class PlaybackDiagnostics {
    /**
     * When a seventh attempt is added, the oldest is dropped. Because count keeps rising, report
     * numbers stay unique: after eight attempts the list shows 3 to 8.
     */
    private static final int MAX_ATTEMPTS = 6;
    /**
     * Caps only the listed track lines. Tracks past the cap are still scored in addTrack, so they
     * can still become the video or audio label.
     */
    private static final int MAX_TRACKS = 8;

    private final String fileName;
    private final String source;
    private final String claimedMime;
    private final List<Attempt> attempts = new ArrayList<>();
    /**
     * Keeps first-seen order and ignores identical lines, so a track reported again by a later
     * attempt is listed once.
     */
    private final LinkedHashSet<String> tracks = new LinkedHashSet<>();
    private final LinkedHashSet<String> containers = new LinkedHashSet<>();

    /**
     * Counts attempts begun since construction or reset. Trimming the list never lowers it.
     */
    private int count;
    /**
     * Null until the first failure. Because the comparison in failure is strict, an equal-priority
     * cause never replaces an earlier one.
     */
    private Cause primary;
    /**
     * Once any noProbe cause is recorded, this stays true until reset.
     */
    private boolean blockProbe;
    private String video = "";
    private String audio = "";
    private String aviVideo = "";
    private String aviAudio = "";
    /**
     * Score of the current video label. A later label replaces it when its score is equal or
     * higher, so the newest equally strong evidence wins.
     */
    private int videoEvidence;
    private int audioEvidence;
    /**
     * Status text of the failure that set primary, changed only together with primary.
     */
    private String primaryStage = "";

    /**
     * priority picks which failure the summary shows, and noProbe makes shouldProbe return false
     * for the rest of the session. OUTPUT and DRM share 75, so whichever is recorded first is
     * kept.
     */
    private enum Cause {
        PERMISSION(100, "파일 읽기 권한이 없습니다.",
                "파일 선택기로 다시 열어 읽기 권한을 허용하세요.", true),
        NOT_FOUND(95, "원본 파일을 찾을 수 없습니다.",
                "이동하거나 이름을 바꾼 파일인지 확인하고 다시 선택하세요.", true),
        MALFORMED(90, "플레이어가 파일 구조 오류를 보고했습니다.",
                "원본이 끝까지 복사됐는지 확인하고 다른 사본과 비교하세요.", false),
        UNSUPPORTED(85, "플레이어가 지원하지 않는 형식을 보고했습니다.",
                "진단 이미지를 공유하면 영상·음성 중 어느 형식에서 멈췄는지 확인하는 데 도움이 됩니다.", false),
        NETWORK(80, "네트워크 연결 실패 또는 응답 시간 초과가 보고됐습니다.",
                "공유 서버와 휴대폰의 네트워크 연결을 확인한 뒤 다시 여세요.", true),
        OUTPUT(75, "음성 출력 장치를 열거나 기록할 수 없습니다.",
                "다른 오디오 출력으로 전환한 뒤 다시 재생하세요.", false),
        DRM(75, "보호된 콘텐츠의 재생 조건을 충족하지 못했습니다.",
                "이 파일의 재생 권한을 제공하는 앱에서 확인하세요.", false),
        DECODER(70, "디코더 초기화 또는 처리에 실패했습니다.",
                "오류 상세에서 영상·음성 코덱과 재생이 멈춘 단계를 확인할 수 있습니다.", false),
        IO(65, "파일을 읽는 과정에서 오류가 발생했습니다.",
                "원본 파일에 다시 접근할 수 있는지 확인하세요.", true),
        RESTART(60, "기기 미디어 서비스가 중단되었습니다.",
                "플레이어를 닫은 뒤 파일을 다시 여세요.", false),
        TRACK(45, "필요한 트랙을 재생할 수 없습니다.",
                "오류 상세에서 파일의 영상·음성 트랙 정보를 확인하세요.", false),
        UNKNOWN(10, "구체적인 원인을 확인하지 못했습니다.",
                "오류 상세를 열어 오류 코드와 트랙 정보를 확인하거나 진단 이미지를 공유하세요.", false);

        final int priority;
        final String reason;
        final String action;
        final boolean noProbe;

        Cause(int priority, String reason, String action, boolean noProbe) {
            this.priority = priority;
            this.reason = reason;
            this.action = action;
            this.noProbe = noProbe;
        }
    }

    /**
     * ready and status describe only the latest event on this attempt. ready and failure overwrite
     * them.
     */
    private static final class Attempt {
        final int number;
        final String engine;
        boolean ready;
        String status = "여는 중";
        String error = "";

        Attempt(int number, String engine) {
            this.number = number;
            this.engine = engine;
        }
    }

    /**
     * All three values are sanitised once here, and reset leaves them unchanged.
     */
    PlaybackDiagnostics(Context context, Uri uri, String displayName, String mime) {
        fileName = basename(displayName);
        source = source(context, uri);
        claimedMime = mime(mime);
    }

    /**
     * Setting count back to zero makes attempt numbering restart at 1.
     */
    void reset() {
        attempts.clear();
        tracks.clear();
        containers.clear();
        count = 0;
        primary = null;
        blockProbe = false;
        video = "";
        audio = "";
        aviVideo = "";
        aviAudio = "";
        videoEvidence = 0;
        audioEvidence = 0;
        primaryStage = "";
    }

    /**
     * Decodes percent escapes at most twice and stops early when a pass changes nothing. For
     * example, "a%252Fb" becomes "a%2Fb", then "a/b", and the last segment "b" is kept.
     */
    private static String basename(String name) {
        if (name == null || name.isEmpty()) {
            return "미확인";
        }
        String value = name;
        for (int i = 0; i < 2 && value.contains("%"); i++) {
            String decoded = Uri.decode(value);
            if (decoded.equals(value)) {
                break;
            }
            value = decoded;
        }
        // Query and fragment are cut after decoding, so encoded '?' and '#' are removed as well.
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        int fragment = value.indexOf('#');
        if (fragment >= 0) {
            value = value.substring(0, fragment);
        }
        // Backslash paths are split by the same last-slash rule.
        value = value.replace('\\', '/');
        if (value.contains("://")) {
            String segment = Uri.parse(value).getLastPathSegment();
            if (segment == null) {
                return "미확인";
            }
            value = segment;
        } else {
            // A value such as "//host" has no slash after position 1, so it has no file segment
            // and is rejected rather than returning the host.
            if (value.startsWith("//") && value.lastIndexOf('/') <= 1) {
                return "미확인";
            }
            value = value.substring(value.lastIndexOf('/') + 1);
        }
        // Any remaining '@', '=' or ':' makes the whole name show as the unknown label.
        if (value.contains("@") || value.contains("=") || value.contains(":")) {
            return "미확인";
        }
        // Invisible and control characters are removed before the empty check, so a name made only
        // of them also becomes the unknown label.
        value = value.replaceAll("[\\p{C}]", "").trim();
        if (value.isEmpty()) return "미확인";
        // A 100-character name keeps its last 95 characters behind an ellipsis, 96 in total, which
        // preserves the extension.
        return value.length() > 96 ? "…" + value.substring(value.length() - 95) : value;
    }

    /**
     * beginAttempt compares the SMB label returned here, so changing that text changes the engine
     * descriptions.
     */
    private static String source(Context context, Uri uri) {
        if (uri == null) return "미확인";
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            // The authority is compared with the app's own package name plus ".networkphotos".
            if ((context.getPackageName() + ".networkphotos").equals(uri.getAuthority())) {
                return "SMB 공유";
            }
            if ("media".equals(uri.getAuthority())) {
                return "기기 미디어";
            }
            return "파일 제공 앱";
        }
        if ("file".equals(scheme)) return "기기 파일";
        if ("https".equals(scheme) || "http".equals(scheme) || "smb".equals(scheme)) return "네트워크";
        return "기타";
    }

    /**
     * Keeps the part before the first ';', lowercased, only if it is a type/subtype of restricted
     * characters within 80 characters. Otherwise it returns empty. For example, "Video/MP4;
     * codecs=x" becomes "video/mp4".
     */
    private static String mime(String value) {
        if (value == null) return "";
        String type = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return type.length() <= 80 && type.matches("[a-z0-9.+-]+/[a-z0-9.+-]+") ? type : "";
    }

    /**
     * Expects an already normalised MIME. An unknown non-empty value passes through unchanged.
     * Empty input gives the label whose prefix addTrack scores lowest.
     */
    private static String codec(String value) {
        switch (value) {
            case "video/avc": return "H.264 (AVC)";
            case "video/hevc": return "H.265 (HEVC)";
            case "video/av01": return "AV1";
            case "video/x-vnd.on2.vp9": return "VP9";
            case "video/mp4v-es": return "MPEG-4 Part 2";
            case "video/mjpg":
            case "video/mjpeg": return "Motion JPEG";
            case "audio/mp4a-latm": return "AAC";
            case "audio/mpeg": return "MPEG 오디오";
            case "audio/ac3": return "AC-3";
            case "audio/eac3": return "E-AC-3";
            case "audio/vnd.dts": return "DTS";
            case "audio/vnd.dts.hd": return "DTS-HD";
            case "audio/raw": return "PCM";
            default: return value.isEmpty() ? "코덱 미확인" : value;
        }
    }

    /**
     * Creates a default platform-player attempt on demand, so ready or failure calls made before
     * beginAttempt are still recorded.
     */
    private Attempt current() {
        if (attempts.isEmpty()) beginAttempt(false, false, false);
        return attempts.get(attempts.size() - 1);
    }

    /**
     * The swap flags only matter when media3 is true. For example, media3 with swapVideo alone
     * appends the built-in-decoder note naming video only.
     */
    void beginAttempt(boolean media3, boolean swapVideo, boolean swapAudio) {
        String engine = "기기 플레이어";
        if ("SMB 공유".equals(source)) engine += " · SMB 파일 제공자";
        if (media3) {
            engine = "Media3";
            if ("SMB 공유".equals(source)) engine += " · SMB 직접 읽기";
            if (swapVideo || swapAudio) {
                engine += " · 내장 디코더 우선 (" + (swapVideo && swapAudio
                        ? "영상·음성" : swapVideo ? "영상" : "음성") + ")";
            }
        }
        addAttempt(engine);
    }

    /**
     * The oldest entry is removed before adding, so the list never exceeds MAX_ATTEMPTS.
     * Pre-increment makes the first number 1.
     */
    private void addAttempt(String engine) {
        if (attempts.size() == MAX_ATTEMPTS) attempts.remove(0);
        attempts.add(new Attempt(++count, engine));
    }

    /**
     * Adds a LibVLC attempt and marks it failed at once. UNKNOWN has the lowest priority, so it
     * becomes primary only if nothing else failed.
     */
    void extendedFailure() {
        addAttempt("LibVLC");
        failure(Cause.UNKNOWN, "재생을 완료하지 못함", "재생 실패");
    }

    void ready() {
        Attempt attempt = current();
        attempt.ready = true;
        attempt.status = "재생 준비 완료";
    }

    /**
     * The score is 4 for a known codec or 1 for an unknown one, plus 2 for an error track or 1 for
     * a selected track. A selected H.264 track scores 5 and a renderer error track 6, so the error
     * track replaces it. An unknown-codec error track (3) cannot replace the selected track.
     */
    private void addTrack(boolean video, String label, boolean selected, boolean unsupported) {
        String entry = (video ? "영상" : "음성") + "  " + label
                + (unsupported ? " · 오류 트랙" : selected ? " · 선택됨" : "");
        if (tracks.size() < MAX_TRACKS) tracks.add(entry);
        int score = (label.startsWith("코덱 미확인") ? 1 : 4)
                + (unsupported ? 2 : selected ? 1 : 0);
        if (video && score >= videoEvidence) {
            this.video = label;
            videoEvidence = score;
        }
        if (!video && score >= audioEvidence) {
            this.audio = label;
            audioEvidence = score;
        }
    }

    /**
     * The container MIME is collected for every track type before non-audio, non-video tracks are
     * skipped.
     */
    private void format(int type, Format format, boolean selected, boolean unsupported) {
        String container = mime(format.containerMimeType);
        if (!container.isEmpty() && containers.size() < 3) containers.add(container);
        if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) return;
        boolean video = type == C.TRACK_TYPE_VIDEO;
        String name = codec(mime(format.sampleMimeType));
        String raw = format.codecs;
        // The raw codecs string is appended only when it matches these families with dotted parts.
        // For example, "avc1.64001F" gives "H.264 (AVC) (avc1.64001F)".
        if (raw != null && raw.length() <= 64
                && raw.matches("(?i)(avc1|avc3|hvc1|hev1|av01|vp09|mp4a|mp4v)(\\.[a-z0-9]+)+")) {
            name += " (" + raw + ")";
        }
        if (video && format.width > 0 && format.height > 0) {
            name += " · " + format.width + "×" + format.height;
        } else if (!video) {
            if (format.channelCount > 0) name += " · " + format.channelCount + "채널";
            if (format.sampleRate > 0) name += " · " + format.sampleRate + " Hz";
        }
        addTrack(video, name, selected, unsupported);
    }

    /**
     * Applies the same size and audio suffix rules as format, for platform track values where 0
     * means absent.
     */
    private static String details(String label, boolean video, int width, int height,
                                  int channels, int sampleRate) {
        if (video && width > 0 && height > 0) {
            return label + " · " + width + "×" + height;
        }
        if (!video) {
            if (channels > 0) label += " · " + channels + "채널";
            if (sampleRate > 0) label += " · " + sampleRate + " Hz";
        }
        return label;
    }

    /**
     * Feeds every track of every group, selected or not, and marks none as an error track.
     */
    void tracks(Tracks value) {
        if (value == null) return;
        for (Tracks.Group group : value.getGroups()) {
            for (int i = 0; i < group.length; i++) {
                format(group.getType(), group.getTrackFormat(i), group.isTrackSelected(i), false);
            }
        }
    }

    /**
     * Returns 0 for a null format, a missing key or a failed read. details then leaves that part
     * out.
     */
    private static int integer(MediaFormat format, String key) {
        try {
            return format != null && format.containsKey(key) ? format.getInteger(key) : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Each per-track lookup has its own catch, so one unreadable track does not lose the others.
     * The outer catch covers getTrackInfo and the loop.
     */
    void nativeTracks(MediaPlayer player) {
        if (player == null) return;
        try {
            MediaPlayer.TrackInfo[] nativeTracks = player.getTrackInfo();
            if (nativeTracks == null) return;
            for (int i = 0; i < nativeTracks.length; i++) {
                MediaPlayer.TrackInfo track = nativeTracks[i];
                if (track == null) continue;
                int type = track.getTrackType();
                boolean video = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
                boolean audio = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
                if (!video && !audio) continue;
                MediaFormat nativeFormat = null;
                String mime = "";
                try {
                    nativeFormat = track.getFormat();
                    mime = mime(nativeFormat == null ? null : nativeFormat.getString(MediaFormat.KEY_MIME));
                } catch (RuntimeException ignored) {
                }
                boolean selected;
                try {
                    // A track counts as selected when the player's selected index for its type
                    // equals its array position.
                    selected = player.getSelectedTrack(type) == i;
                } catch (RuntimeException ignored) {
                    selected = false;
                }
                String label = details(codec(mime), video,
                        integer(nativeFormat, MediaFormat.KEY_WIDTH),
                        integer(nativeFormat, MediaFormat.KEY_HEIGHT),
                        integer(nativeFormat, MediaFormat.KEY_CHANNEL_COUNT),
                        integer(nativeFormat, MediaFormat.KEY_SAMPLE_RATE));
                addTrack(video, label, selected, false);
            }
        } catch (RuntimeException ignored) {
            // Track details are optional for the report.
        }
    }

    /**
     * Both values are replaced on every call, and rejected input becomes empty, which hides it
     * from the summary.
     */
    void aviInfo(String videoCodec, String audioCodec) {
        aviVideo = header(videoCodec);
        aviAudio = header(audioCodec);
    }

    /**
     * Rejects null, text over 120 characters, control characters and any of = : @ ? or backslash.
     * Anything else is returned trimmed.
     */
    private static String header(String value) {
        if (value == null || value.length() > 120) return "";
        if (value.codePoints().anyMatch(code -> Character.isISOControl(code)
                || "=:@?\\".indexOf(code) >= 0)) return "";
        return value.trim();
    }

    /**
     * All failure paths end here. The current attempt is marked failed, primary changes only for a
     * strictly higher priority, and noProbe is ORed into the sticky flag.
     */
    private void failure(Cause cause, String status, String error) {
        Attempt attempt = current();
        attempt.ready = false;
        attempt.status = status;
        attempt.error = error;
        if (primary == null || cause.priority > primary.priority) {
            primary = cause;
            primaryStage = status;
        }
        blockProbe |= cause.noProbe;
    }

    /**
     * Returns false after any PERMISSION, NOT_FOUND, NETWORK or IO failure until reset.
     */
    boolean shouldProbe() { return !blockProbe; }

    boolean sourceUnavailable() {
        return primary == Cause.PERMISSION || primary == Cause.NOT_FOUND;
    }

    /**
     * Server death is checked on what first. The other branches look only at extra, with I/O and
     * timeout both mapping to IO.
     */
    void nativeError(int what, int extra) {
        Cause cause = Cause.UNKNOWN;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) cause = Cause.RESTART;
        else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) cause = Cause.UNSUPPORTED;
        else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) cause = Cause.MALFORMED;
        else if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) cause = Cause.IO;
        failure(cause, "기기 재생 오류", "what=" + what + " · extra=" + extra);
    }

    void nativeInfo(int what, int extra) {
        // 804: audio not playing, 805: video not playing
        String kind = what == MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING ? "음성"
                : what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING ? "영상" : "트랙";
        // Every info code reaching here is recorded as a TRACK failure. The code only changes the
        // status wording.
        failure(Cause.TRACK, "기기 " + kind + " 재생 중단", "info=" + what + " · extra=" + extra);
    }

    void missingTrack(boolean video) {
        failure(Cause.TRACK, video ? "재생할 영상 트랙 없음" : "재생할 음성 트랙 없음", "");
    }

    /**
     * Only SecurityException maps to PERMISSION. Every other runtime exception is UNKNOWN.
     */
    void openError(RuntimeException exception) {
        boolean permission = exception instanceof SecurityException;
        failure(permission ? Cause.PERMISSION : Cause.UNKNOWN,
                "플레이어 열기 실패",
                permission ? "SecurityException" : "런타임 오류");
    }

    // Maps Media3 PlaybackException error codes to a cause.
    private static Cause category(int code) {
        // Exact codes are tested before the ranges, so 2005 maps to NOT_FOUND and 2006 to
        // PERMISSION instead of falling into the 2000–2999 IO range.
        if (code == -4 || code == 2006) return Cause.PERMISSION;
        if (code == 2001 || code == 2002) return Cause.NETWORK;
        if (code == 2005) return Cause.NOT_FOUND;
        if (code == 3001 || code == 3002) return Cause.MALFORMED;
        if (code == 3003 || code == 3004 || code == 4004 || code == 4005) {
            return Cause.UNSUPPORTED;
        }
        if (code == 4001 || code == 4002 || code == 4003 || code == 4006) {
            return Cause.DECODER;
        }
        if (code == 5001 || code == 5002 || code == 5003 || code == 5004) {
            return Cause.OUTPUT;
        }
        if (code >= 2000 && code < 3000) return Cause.IO;
        if (code >= 6000 && code < 7000) return Cause.DRM;
        return Cause.UNKNOWN;
    }

    /**
     * The status comes from the exception type, then is overridden by the renderer format's MIME.
     * That format is recorded as an error track, so it outscores other evidence for its kind.
     */
    void error(PlaybackException error) {
        String status = "플레이어 오류";
        String summary = error.getErrorCodeName() + " (" + error.errorCode + ")";
        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException render = (ExoPlaybackException) error;
            if (render.type == ExoPlaybackException.TYPE_SOURCE) status = "원본 열기·트랙 읽기 실패";
            if (render.type == ExoPlaybackException.TYPE_RENDERER) status = "디코딩·출력 실패";
            // The renderer name is appended only for these four names.
            if ("AlbumAviVideo".equals(render.rendererName)
                    || "FfmpegAudioRenderer".equals(render.rendererName)
                    || "MediaCodecVideoRenderer".equals(render.rendererName)
                    || "MediaCodecAudioRenderer".equals(render.rendererName)) {
                summary += " · " + render.rendererName;
            }
            Format rendererFormat = render.rendererFormat;
            if (rendererFormat != null) {
                String rendererMime = mime(rendererFormat.sampleMimeType);
                if (rendererMime.startsWith("video/")) {
                    format(C.TRACK_TYPE_VIDEO, rendererFormat, false, true);
                    status = "영상 디코딩·출력 실패";
                } else if (rendererMime.startsWith("audio/")) {
                    format(C.TRACK_TYPE_AUDIO, rendererFormat, false, true);
                    status = "음성 디코딩·출력 실패";
                }
            }
        }
        failure(category(error.errorCode), status, summary);
    }

    /**
     * With an empty player label and a non-empty AVI value, only the AVI value is shown with the
     * header tag. With both present, they are joined by " / ".
     */
    private static String trackSummary(String media, String avi) {
        if (media.isEmpty()) return avi.isEmpty() ? "미확인" : avi + " · AVI 헤더";
        return media + (avi.isEmpty() ? "" : " / " + avi + " · AVI 헤더");
    }

    String summary() {
        // The isEmpty check is needed because current() would otherwise create an attempt as a
        // side effect. Only the latest attempt decides readiness, so earlier failures are hidden
        // once it is ready.
        boolean playing = !attempts.isEmpty() && current().ready;
        String dominant = playing ? "재생 준비 완료"
                : primary == null ? "원인 미확인" : primaryStage + " · " + primary.reason;
        StringBuilder value = new StringBuilder(dominant);
        value.append("\n영상  ").append(trackSummary(video, aviVideo));
        value.append("\n음성  ").append(trackSummary(audio, aviAudio));
        if (!playing && primary != null) {
            value.append("\n").append(primary.action);
        }
        return value.toString();
    }

    String report() {
        StringBuilder value = new StringBuilder(summary());
        value.append("\n\n파일명  ").append(fileName);
        value.append("\n파일 위치 유형  ").append(source);
        value.append("\n제공 앱의 MIME  ").append(claimedMime.isEmpty() ? "미확인" : claimedMime);
        // Containers come only from Media3 formats. When none were seen but AVI header data
        // exists, AVI is shown.
        value.append("\n확인된 컨테이너  ").append(containers.isEmpty()
                ? (aviVideo.isEmpty() && aviAudio.isEmpty() ? "미확인" : "AVI")
                : String.join(", ", containers));
        value.append("\n앱  포토에디터 1.17 (22)");
        value.append("\n기기  ").append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append(" · Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")");
        if (!tracks.isEmpty()) {
            value.append("\n\n플레이어가 읽은 트랙\n").append(String.join("\n", tracks));
        }
        value.append("\n\n재생 시도");
        // Lists only the retained attempts, oldest first, so numbering may start above 1.
        for (Attempt attempt : attempts) {
            value.append("\n").append(attempt.number).append(". ")
                    .append(attempt.engine).append(" · ").append(attempt.status);
            if (!attempt.error.isEmpty()) value.append("\n   ").append(attempt.error);
        }
        return value.toString();
    }
}
