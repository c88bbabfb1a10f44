/*
 * Gathers display properties of the playing video and audio, then shows them as bold-headed,
 * Korean-labelled text in an alert dialog. Values come first from media3 Format objects. An
 * optional native MediaPlayer then fills only fields that are still unknown, through its selected
 * track formats, its metrics and finally its video size, so earlier sources always win. isKnownHdr
 * reuses the same gathering to decide whether the content is PQ, HLG or Dolby Vision.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.os.PersistableBundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

final class AlbumPlaybackInfo {
    private static final String UNKNOWN = "미확인";

    private String videoMime;
    private String audioMime;
    private int width;
    private int height;
    private float frameRate;
    /**
     * Minus one marks an unknown transfer so that readNativeFormats fills it. Other fields use
     * zero or null for unknown.
     */
    private int transfer = -1;
    private int channels;
    private int sampleRate;
    private boolean dolbyVision;

    AlbumPlaybackInfo(Format video, Format audio) {
        if (video != null) {
            videoMime = video.sampleMimeType;
            width = video.width;
            height = video.height;
            frameRate = video.frameRate;
            if (video.colorInfo != null) transfer = video.colorInfo.colorTransfer;
            // The codecs string is a comma-separated list, so a Dolby Vision entry anywhere in it
            // flags Dolby Vision even when sampleMimeType names another codec.
            if (video.codecs != null) for (String part : video.codecs.split(","))
                if (MimeTypes.VIDEO_DOLBY_VISION.equals(MimeTypes.getMediaMimeType(part.trim()))) {
                    dolbyVision = true;
                    break;
                }
        }
        if (audio != null) {
            audioMime = audio.sampleMimeType;
            channels = audio.channelCount;
            sampleRate = audio.sampleRate;
        }
    }

    /**
     * The Format data is read first and the player second, so the player only fills gaps. The
     * dialog is shown at once and returned to the caller.
     */
    static AlertDialog show(Activity activity, Format video, Format audio, MediaPlayer player,
                            String renderer, boolean viewerHd) {
        AlbumPlaybackInfo info = new AlbumPlaybackInfo(video, audio);
        if (player != null) info.readNativePlayer(player);
        return new AlertDialog.Builder(activity)
                .setTitle("동영상 정보")
                .setMessage(info.describe(renderer, viewerHd))
                .setPositiveButton("닫기", null)
                .show();
    }

    /**
     * Any other transfer, including the unknown value of minus one, counts as not HDR unless Dolby
     * Vision is flagged.
     */
    static boolean isKnownHdr(Format video, MediaPlayer player) {
        AlbumPlaybackInfo info = new AlbumPlaybackInfo(video, null);
        if (player != null) info.readNativePlayer(player);
        return info.transfer == C.COLOR_TRANSFER_ST2084
                || info.transfer == C.COLOR_TRANSFER_HLG
                || info.isDolbyVision();
    }

    private boolean isDolbyVision() {
        return dolbyVision || MimeTypes.VIDEO_DOLBY_VISION.equalsIgnoreCase(videoMime);
    }

    /**
     * Each native query is wrapped separately, so a query that throws simply leaves its fields
     * unknown while the later sources are still tried.
     */
    private void readNativePlayer(MediaPlayer player) {
        TrackInfo[] tracks = null;
        try {
            tracks = player.getTrackInfo();
        } catch (RuntimeException ignore) {
        }
        if (tracks != null)
            readNativeFormats(selectedFormat(player, tracks, TrackInfo.MEDIA_TRACK_TYPE_VIDEO),
                    selectedFormat(player, tracks, TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        try {
            readNativeMetrics(player.getMetrics());
        } catch (RuntimeException ignore) {
        }
        // The player's size is used only when both dimensions are positive, so a half-reported
        // size never replaces the current values.
        if (width <= 0 || height <= 0) try {
            int nativeWidth = player.getVideoWidth();
            int nativeHeight = player.getVideoHeight();
            if (nativeWidth > 0 && nativeHeight > 0) {
                width = nativeWidth;
                height = nativeHeight;
            }
        } catch (RuntimeException ignore) {
        }
    }

    private static MediaFormat selectedFormat(MediaPlayer player, TrackInfo[] tracks, int type) {
        try {
            int index = player.getSelectedTrack(type);
            // A track is used only when the selected index is in range and its type matches the
            // requested type; otherwise null means no format for that type.
            if (index >= 0 && index < tracks.length && tracks[index] != null
                    && tracks[index].getTrackType() == type) return tracks[index].getFormat();
        } catch (RuntimeException ignore) {
        }
        return null;
    }

    /**
     * A missing key yields minus one, which still counts as unknown for later checks: width stays
     * at or below zero and the frame rate fails validRate.
     */
    void readNativeFormats(MediaFormat video, MediaFormat audio) {
        if (video != null) {
            if (videoMime == null) videoMime = mime(video);
            if (width <= 0 || height <= 0) {
                width = number(video, MediaFormat.KEY_WIDTH).intValue();
                height = number(video, MediaFormat.KEY_HEIGHT).intValue();
            }
            if (!validRate(frameRate)) frameRate = number(video, MediaFormat.KEY_FRAME_RATE).floatValue();
            if (transfer == -1)
                transfer = number(video, MediaFormat.KEY_COLOR_TRANSFER).intValue();
        }
        if (audio != null) {
            if (audioMime == null) audioMime = mime(audio);
            if (channels <= 0) channels = number(audio, MediaFormat.KEY_CHANNEL_COUNT).intValue();
            if (sampleRate <= 0) sampleRate = number(audio, MediaFormat.KEY_SAMPLE_RATE).intValue();
        }
    }

    void readNativeMetrics(PersistableBundle metrics) {
        if (metrics == null) return;
        if (videoMime == null) videoMime = metrics.getString(MediaPlayer.MetricsConstants.MIME_TYPE_VIDEO);
        if (audioMime == null) audioMime = metrics.getString(MediaPlayer.MetricsConstants.MIME_TYPE_AUDIO);
        // Bundle.getInt returns zero for an absent key, so missing metrics leave the size unknown.
        if (width <= 0 || height <= 0) {
            width = metrics.getInt(MediaPlayer.MetricsConstants.WIDTH);
            height = metrics.getInt(MediaPlayer.MetricsConstants.HEIGHT);
        }
    }

    private static Number number(MediaFormat format, String key) {
        // The default of minus one is returned when the key is absent, and also when the lookup
        // throws.
        try { return format.getNumber(key, -1); } catch (RuntimeException ignore) { return -1; }
    }

    private static String mime(MediaFormat format) {
        try { return format.getString(MediaFormat.KEY_MIME); } catch (RuntimeException ignore) { return null; }
    }

    /**
     * The MIME type is trimmed and lower-cased first; a null value, one longer than 80 characters,
     * one with the wrong top-level type or one with unexpected characters shows as UNKNOWN. For
     * example, " Video/AVC " becomes "H.264 (AVC)", "audio/avc" checked with the prefix "video" is
     * UNKNOWN, and a valid but unlisted type is shown lower-cased as it is.
     */
    private static String codec(String mime, String prefix) {
        if (mime == null) return UNKNOWN;
        String value = mime.trim().toLowerCase(Locale.ROOT);
        if (value.length() > 80 || !value.startsWith(prefix + "/") || !value.matches("[a-z]+/[a-z0-9.+_-]+"))
            return UNKNOWN;
        return switch (value) {
            case "video/avc" -> "H.264 (AVC)";
            case "video/hevc" -> "H.265 (HEVC)";
            case "video/dolby-vision" -> "Dolby Vision";
            case "video/av01" -> "AV1";
            case "video/x-vnd.on2.vp8" -> "VP8";
            case "video/x-vnd.on2.vp9" -> "VP9";
            case "video/mp4v-es" -> "MPEG-4 Part 2";
            case "video/mjpeg", "video/mjpg" -> "Motion JPEG";
            case "audio/mp4a-latm" -> "AAC";
            case "audio/ac3" -> "AC-3";
            case "audio/eac3" -> "E-AC-3";
            case "audio/mpeg" -> "MPEG 오디오";
            case "audio/flac" -> "FLAC";
            case "audio/opus" -> "Opus";
            case "audio/vorbis" -> "Vorbis";
            case "audio/raw" -> "PCM";
            case "audio/vnd.dts" -> "DTS";
            case "audio/vnd.dts.hd" -> "DTS-HD";
            default -> value;
        };
    }

    /**
     * Transfer values not listed here, including minus one, show as UNKNOWN.
     */
    private String transferName() {
        return switch (transfer) {
            case C.COLOR_TRANSFER_SDR -> "SDR";
            case C.COLOR_TRANSFER_HLG -> "HDR · HLG";
            case C.COLOR_TRANSFER_ST2084 -> "HDR · PQ (ST 2084)";
            case C.COLOR_TRANSFER_LINEAR -> "선형";
            case C.COLOR_TRANSFER_SRGB -> "SDR · sRGB";
            case C.COLOR_TRANSFER_GAMMA_2_2 -> "감마 2.2";
            default -> UNKNOWN;
        };
    }

    private static boolean validRate(float value) {
        return value > 0 && Float.isFinite(value);
    }

    /**
     * At most three decimals are kept and trailing zeros are dropped, so 30.0 prints as "30" and
     * 29.97 prints as "29.97".
     */
    private static String decimal(double value) {
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.KOREA)).format(value);
    }

    /**
     * Builds three sections: source video, source audio and current playback. Unknown values read
     * as UNKNOWN rather than as zero.
     */
    CharSequence describe(String renderer, boolean viewerHd) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        heading(out, "원본 영상");
        out.append("\n해상도  ").append(width <= 0 || height <= 0 ? UNKNOWN : width + " × " + height + " px");
        String codec = codec(videoMime, "video");
        // Dolby Vision is merged into the codec label: an unknown codec becomes "Dolby Vision", a
        // known one gains a " · Dolby Vision" suffix, and an existing "Dolby Vision" label is left
        // alone.
        if (isDolbyVision() && !"Dolby Vision".equals(codec))
            codec = UNKNOWN.equals(codec) ? "Dolby Vision" : codec + " · Dolby Vision";
        out.append("\n코덱  ").append(codec);
        out.append("\n프레임률  ").append(validRate(frameRate) ? decimal(frameRate) + " fps" : UNKNOWN);
        out.append("\n색 전달 특성  ").append(transferName());
        out.append("\n\n");
        heading(out, "원본 오디오");
        out.append("\n코덱  ").append(codec(audioMime, "audio"));
        if (channels > 0) out.append(" · ").append(String.valueOf(channels)).append("채널");
        // The sample rate is shown in kHz, so 44100 prints as "44.1 kHz" and 48000 as "48 kHz".
        if (sampleRate > 0) out.append(" · ").append(decimal(sampleRate / 1000.0)).append(" kHz");
        out.append("\n\n");
        heading(out, "현재 재생");
        // A null or blank renderer name shows UNKNOWN; any other name is shown trimmed.
        out.append("\n플레이어  ").append(renderer == null || renderer.trim().isEmpty() ? UNKNOWN : renderer.trim());
        out.append("\n고화질 보기  ").append(viewerHd ? "켜짐" : "꺼짐");
        return out;
    }

    private static void heading(SpannableStringBuilder out, String text) {
        int start = out.length();
        out.append(text);
        // The span is exclusive at both ends, so text appended after the heading is not bolded.
        out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
