/*
 * Builds and shows a single-choice dialog of a video's audio tracks for either a Media3 ExoPlayer
 * or a framework MediaPlayer, then applies the tapped choice to whichever player was given. show
 * gathers Rows from media3Tracks or nativeTracks, puts an automatic row in front, checks the
 * explicitly chosen row and greys out unsupported ones. On a tap it re-checks the activity and the
 * caller's active flag, then calls selectMedia3 or selectNative, each of which re-reads the track
 * list before switching. For MediaPlayer, the default track and the last manual pick are kept per
 * player in nativeChoices, which nativeTracks fills on first read and selectNative updates.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** @noinspection SameReturnValue */
final class AlbumAudioTracks {
    /**
     * Track-type value compared with TrackInfo.getTrackType() and passed to getSelectedTrack, so
     * only audio entries are listed and the current audio index is read.
     */
    private static final int AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
    /**
     * Weak keys let an unreachable MediaPlayer drop its entry without explicit cleanup; entries
     * are created only by nativeTracks, so selectNative depends on nativeTracks having run for
     * that player.
     */
    private static final WeakHashMap<MediaPlayer, NativeChoice> nativeChoices = new WeakHashMap<>();

    /**
     * Overload for callers with no lifetime check: the supplier always answers true, so only the
     * activity state is tested on tap.
     */
    static AlertDialog show(Activity activity, ExoPlayer media3, MediaPlayer nativePlayer) {
        return show(activity, media3, nativePlayer, () -> true);
    }

    /**
     * Returns the shown dialog, or null when nothing is shown (activity gone, no player, no audio
     * tracks, or reading failed); every null path except a dead activity also shows a toast.
     * media3 wins when both players are given.
     */
    static AlertDialog show(final Activity activity, final ExoPlayer media3, final MediaPlayer player, final BooleanSupplier active) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        if (!active.getAsBoolean() || (media3 == null && player == null)) return notify(activity, "동영상이 준비되면 음성 트랙을 선택할 수 있어요.");
        try {
            final var tracks = media3 != null ? media3Tracks(media3) : nativeTracks(player);
            if (tracks.isEmpty()) return notify(activity, "선택할 수 있는 음성 트랙이 없습니다.");
            // Remembered so a tap that arrives after playback moved to another item is ignored
            // rather than pinning a track group of the old item.
            final var originalItem = media3 == null ? null : media3.getCurrentMediaItem();
            final List<Row> rows = new ArrayList<>();
            final var available = tracks.stream().anyMatch(row -> row.supported);
            // Row 0 is the automatic choice; its index of -1 is what both select methods read as
            // clearing the manual pick, and it is enabled only when at least one real track is
            // supported.
            rows.add(new Row(null, -1, "자동 선택", available, false, false));
            rows.addAll(tracks);
            // The last explicitly chosen track wins, otherwise the automatic row, or no checked
            // row when nothing is supported; for rows [auto, A, B explicit] selected ends as 2.
            var selected = available ? 0 : -1;
            for (var i = 1; i < rows.size(); i++) if (rows.get(i).explicit) selected = i;
            final var builder = new PopupChoices(activity);
            // Disables unsupported rows both for clicks (isEnabled) and visually (setEnabled on
            // each recycled view).
            final var adapter = new ArrayAdapter<Row>(builder.getContext(), android.R.layout.select_dialog_singlechoice, rows) {
                @Override
                public boolean isEnabled(int position) {
                    return rows.get(position).supported;
                }

                @Override
                public boolean areAllItemsEnabled() {
                    // False makes the list consult isEnabled for each position.
                    return false;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final var view = super.getView(position, convertView, parent);
                    view.setEnabled(isEnabled(position));
                    return view;
                }
            };
            return builder.setTitle("음성 트랙").setNegativeButton("닫기", null).setSingleChoiceItems(adapter, selected, (dialog, which) -> {
                final var row = rows.get(which);
                if (!row.supported) return;
                dialog.dismiss();
                // The dialog can outlive the screen or the player's session, so the open-time
                // checks are repeated before touching the player.
                if (activity.isFinishing() || activity.isDestroyed() || !active.getAsBoolean()) return;
                try {
                    if (media3 != null) {
                        if (!Objects.equals(originalItem, media3.getCurrentMediaItem())) return;
                        selectMedia3(media3, row);
                    } else selectNative(player, row);
                } catch (RuntimeException error) {
                    // Both select methods throw IllegalStateException when the chosen track is no
                    // longer offered, so a stale list ends in this toast.
                    notify(activity, "이 음성 트랙으로 전환할 수 없습니다. 트랙 목록을 다시 확인해 주세요.");
                }
            }).show();
        } catch (RuntimeException error) {
            notify(activity, "음성 트랙 정보를 읽을 수 없습니다.");
            return null;
        }
    }

    /**
     * Lists every track of every audio group, numbering labels across groups; a track is
     * selectable only if selection parameters may be changed and the track is supported, and
     * explicit means an existing override of its group names its index. Empty when tracks cannot
     * be read.
     */
    private static List<Row> media3Tracks(ExoPlayer player) {
        final List<Row> tracks = new ArrayList<>();
        if (!player.isCommandAvailable(Player.COMMAND_GET_TRACKS)) return tracks;
        final var canSelect = player.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS);
        final var parameters = player.getTrackSelectionParameters();
        for (final var trackGroup : player.getCurrentTracks().getGroups()) {
            if (trackGroup.getType() != C.TRACK_TYPE_AUDIO) continue;
            final var group = trackGroup.getMediaTrackGroup();
            final var override = parameters.overrides.get(group);
            for (var i = 0; i < trackGroup.length; i++) {
                final var format = trackGroup.getTrackFormat(i);
                tracks.add(new Row(group, i, label(tracks.size() + 1, format.language, format.label, format.sampleMimeType, format.channelCount), canSelect && trackGroup.isTrackSupported(i), trackGroup.isTrackSelected(i), override != null && override.trackIndices.contains(i)));
            }
        }
        return tracks;
    }

    /**
     * Throws unless a supported track still matches by group and index, or, for the automatic row,
     * any supported track exists; audio is re-enabled, then the automatic row clears audio
     * overrides while a track row replaces them with one pinning its index.
     */
    private static void selectMedia3(ExoPlayer player, Row row) {
        if (media3Tracks(player).stream().noneMatch(other -> other.supported && (row.index < 0 || (other.group.equals(row.group) && other.index == row.index))))
            throw new IllegalStateException();
        final var builder = player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);
        if (row.index < 0) builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
        else builder.setOverrideForType(new TrackSelectionOverride(row.group, row.index));
        player.setTrackSelectionParameters(builder.build());
    }

    /**
     * Row.index is the position in getTrackInfo(), the index selectTrack takes. On the first call
     * per player it records a fallback: the playing track, else the last supported default-flagged
     * track, else the first supported one, else -1.
     */
    private static List<Row> nativeTracks(MediaPlayer player) {
        final List<Row> rows = new ArrayList<>();
        final var tracks = player.getTrackInfo();
        final var current = player.getSelectedTrack(AUDIO);
        final var state = nativeChoices.get(player);
        var defaultAudio = -1;
        for (var i = 0; i < tracks.length; i++) {
            final var track = tracks[i];
            if (track == null || track.getTrackType() != AUDIO) continue;
            final var format = track.getFormat();
            final var mime = format == null ? null : format.getString(MediaFormat.KEY_MIME);
            final var channels = format == null ? -1 : format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, -1);
            final var selected = i == current;
            // The playing track counts as supported even without a decoder found, so it never
            // shows as unusable.
            final var supported = selected || nativeSupports(format, mime);
            if (supported && format != null && format.getInteger(MediaFormat.KEY_IS_DEFAULT, 0) != 0) defaultAudio = i;
            // explicit holds only while the manual pick is still playing; otherwise show checks
            // the automatic row.
            rows.add(new Row(null, i, label(rows.size() + 1, track.getLanguage(), null, mime, channels), supported, selected, selected && state != null && state.manualIndex == i));
        }
        // Recorded once per player, so later calls keep the first fallback.
        if (state == null && !rows.isEmpty()) {
            var fallback = rows.stream().filter(row -> row.playing).mapToInt(row -> row.index).findFirst().orElse(defaultAudio);
            if (fallback < 0) fallback = rows.stream().filter(row -> row.supported).mapToInt(row -> row.index).findFirst().orElse(-1);
            nativeChoices.put(player, new NativeChoice(fallback));
        }
        return rows;
    }

    /**
     * A missing MIME type and raw PCM count as playable without lookup, and a throwing codec query
     * also answers true, so only a definite absence of a decoder marks a track unsupported.
     */
    private static boolean nativeSupports(MediaFormat format, String mime) {
        if (mime == null || mime.equals(MediaFormat.MIMETYPE_AUDIO_RAW)) return true;
        try {
            return new MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(format) != null;
        } catch (RuntimeException error) {
            return true;
        }
    }

    /**
     * The automatic row maps to the remembered defaultIndex; a track row must still be supported
     * with the same label at the same index. With defaultIndex -1 nothing matches and it throws.
     */
    private static void selectNative(MediaPlayer player, Row row) {
        final var tracks = nativeTracks(player);
        final var state = nativeChoices.get(player);
        if (state == null) throw new IllegalStateException();
        final var target = row.index >= 0 ? row.index : state.defaultIndex;
        if (tracks.stream().noneMatch(other -> other.index == target && other.supported && (row.index < 0 || row.label.equals(other.label))))
            throw new IllegalStateException();
        if (player.getSelectedTrack(AUDIO) != target) player.selectTrack(target);
        // Stores -1 for the automatic choice, so no track row is marked explicit next time.
        state.manualIndex = row.index;
    }

    @SuppressWarnings("SameReturnValue")
    private static AlertDialog notify(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * For number 2, language "en_US", mime "audio/mp4a-latm" and 2 channels: the code becomes
     * "en-US", the codec part "AAC", and number, display name, codec and channel count are joined
     * with " · ". "und" counts as no language, and a title equal to the name is dropped.
     */
    private static String label(int number, String language, String title, String mime, int channels) {
        final var code = language == null ? "" : language.trim().replace('_', '-');
        final var name = code.isEmpty() || code.equalsIgnoreCase("und") ? "" : Locale.forLanguageTag(code).getDisplayName(Locale.KOREAN);
        final var text = new StringBuilder("음성 ").append(number);
        if (!name.isEmpty()) text.append(" · ").append(name);
        if (title != null && !title.trim().isEmpty() && !title.equalsIgnoreCase(name)) text.append(" · ").append(title);
        if (mime != null && mime.startsWith("audio/")) {
            final var codec = mime.substring(6).toUpperCase(Locale.ROOT);
            text.append(" · ").append(codec.equals("MP4A-LATM") ? "AAC" : codec);
        }
        if (channels > 0) text.append(" · ").append(channels).append("채널");
        return text.toString();
    }

    /**
     * group is null for MediaPlayer tracks and the automatic row; index is the track within group,
     * the MediaPlayer index, or -1 for automatic.
     */
    private static final class Row {
        final TrackGroup group;
        final int index;
        final String label;
        final boolean supported;
        final boolean playing;
        final boolean explicit;

        Row(TrackGroup group, int index, String label, boolean supported, boolean playing, boolean explicit) {
            this.group = group;
            this.index = index;
            this.label = label;
            this.supported = supported;
            this.playing = playing;
            this.explicit = explicit;
        }

        @Override
        public String toString() {
            // Unsupported takes precedence over playing in the suffix.
            return label + (!supported ? " · 지원 안 됨" : playing ? " · 재생 중" : "");
        }
    }

    /**
     * manualIndex stays -1 while the automatic choice is in effect.
     */
    private static final class NativeChoice {
        final int defaultIndex;
        int manualIndex = -1;

        NativeChoice(int defaultIndex) {
            this.defaultIndex = defaultIndex;
        }
    }
}
