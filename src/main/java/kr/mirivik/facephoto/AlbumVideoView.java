/*
 * Plays one video Uri full screen, falling back through up to three engines: the system VideoView
 * and MediaPlayer, a Media3 ExoPlayer drawing into a TextureView, and then the AlbumLegacyPlayer
 * dialog. When all of them fail, it shows an error report. open() releases the current engine and
 * starts the next one. That engine's listeners then call prepared(), finished(), audioFailed() or
 * playerFailed(), and the tried and software flags decide which engine runs next. A bottom bar and
 * two corner buttons are shown, refreshed and auto-hidden by Runnables posted on this view. The
 * position is saved to VideoResume while playing and on pause. The host calls begin() once,
 * foreground() on lifecycle changes and close() at the end.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * All fields are read and written on the UI thread; the only background work is the AVI probe,
 * whose result is posted back through runOnUiThread and checked against probeSignal before use.
 */
final class AlbumVideoView extends FrameLayout {
    private final Uri uri;
    /**
     * Receives the bar's visibility each time showBar runs, so the host can show or hide its own
     * chrome in step with the controls.
     */
    private final Consumer<Boolean> chrome;
    /**
     * Runs when the legacy player dialog is closed by the user rather than by the app going to the
     * background.
     */
    private final Runnable leaveVideo;
    /**
     * Computed once; when true, begin() starts with Media3 and openCompatible installs the SMB
     * data source factory.
     */
    private final boolean directSmb;
    private final VideoResume resume;
    /**
     * True when the file name maps to the AVI mime type or the resolver reports one of three AVI
     * types; it picks the first engine and allows the track probe after a failure.
     */
    private final boolean avi;
    private final FrameLayout picture;
    private final View tap;
    private final LinearLayout bar;
    private final Button toggle, quality, settings;
    private final TextView time;
    private final SeekBar seek;
    private final LinearLayout failedActions;
    private final PlaybackDiagnostics diagnostics;
    /**
     * Runs only AviTrackProbe reads, one at a time; it is shut down in close() and not reused.
     */
    private final ExecutorService probeWorker = Executors.newSingleThreadExecutor();
    private Future<?> probeTask;
    /**
     * Non-null while a probe belongs to the current failure; clearReport cancels and nulls it so a
     * later failure may probe again.
     */
    private CancellationSignal probeSignal;
    private AlertDialog playbackDialog;
    private AlertDialog errorDialog;
    private Dialog extendedDialog;
    /**
     * Incremented on each legacy launch; callbacks captured with an older value compare unequal
     * and do nothing.
     */
    private int extendedGeneration;

    private VideoView nativeVideo;
    private MediaPlayer nativeSession;
    private ExoPlayer exo;
    private TextureView texture;
    /**
     * wantsPlay is the user's intent; the engine only plays when it, foreground and ready are all
     * true, as applyPlayback combines them.
     */
    private boolean ready, failed, closed, dragging, wantsPlay = true, foreground = true;
    /**
     * triedNative and triedMedia3 record which engines were opened since the last full retry;
     * softwareFirst and softwareAudio only turn on during fallback and are cleared only by
     * togglePlay in the failed state.
     */
    private boolean ended, triedNative, triedMedia3, softwareFirst, softwareAudio, audioExpected, enhanced;
    /**
     * checkedResume makes the saved position load once per view; pendingReport defers the error
     * dialog until foreground; extendedMode and extendedPending track the legacy dialog fallback.
     */
    private boolean checkedResume, pendingReport, extendedMode, extendedPending;
    /**
     * startMs is where the next opened engine, restore or legacy player starts; lastSeekTime of -1
     * means no seek has happened yet.
     */
    private long startMs, lastSeekTime = -1, lastSeekPosition, lastCheckpoint;
    /**
     * Display width over height, including pixel aspect; it stays 1 until a video size is known.
     */
    private float aspect = 1;

    AlbumVideoView(Context context, Uri videoUri, String name,
                   Consumer<Boolean> chromeChanged) {
        // Uses a no-op leave action, so closing the legacy dialog by the user leaves the host
        // unchanged.
        this(context, videoUri, name, chromeChanged, () -> {
        });
    }

    AlbumVideoView(Context context, Uri videoUri, String name,
                   Consumer<Boolean> chromeChanged, Runnable leaveVideo) {
        super(context);
        uri = videoUri;
        chrome = chromeChanged;
        this.leaveVideo = leaveVideo;
        directSmb = SmbVideoDataSource.accepts(context, videoUri);
        resume = new VideoResume(context, videoUri);
        String type;
        try {
            // Some providers throw for unknown or revoked Uris; a null type then only affects the
            // AVI check and the diagnostics.
            type = context.getContentResolver().getType(videoUri);
        } catch (RuntimeException e) {
            type = null;
        }
        avi = "video/x-msvideo".equals(NetworkShare.mime(name))
                || type != null && (type.equalsIgnoreCase("video/x-msvideo")
                || type.equalsIgnoreCase("video/avi")
                || type.equalsIgnoreCase("video/msvideo"));
        diagnostics = new PlaybackDiagnostics(context, videoUri, name, type);
        setBackgroundColor(Color.BLACK);
        picture = new FrameLayout(context);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Full-size touch target under the bar and corner controls; those are added later, so they
        // are drawn on top and take touches first.
        tap = new View(context);
        tap.setFocusable(true);
        tap.setContentDescription("재생 조작 버튼 보기 또는 숨기기");
        tap.setOnClickListener(view -> showBar(!barVisible()));
        addView(tap, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(0xDE17191E);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(bar, barParams);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(row);
        toggle = button(row, "재생", this::togglePlay);
        time = new TextView(context);
        time.setTextColor(Color.WHITE);
        time.setTextSize(12);
        row.addView(time);
        // Only does something in the failed state, where refresh turns the time label into a
        // tappable link to the report.
        time.setOnClickListener(view -> {
            if (failed) showReport();
        });
        seek = new SeekBar(context);
        // Progress is in thousandths of the duration, for example progress 250 of a 90000 ms video
        // is 22500 ms.
        seek.setMax(1000);
        seek.setContentDescription("재생 위치");
        row.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Programmatic progress updates from refresh already set the label, so only the
                // user's drag recomputes it.
                if (fromUser)
                    updateTime(duration() * progress / 1000, duration());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, refresh stops moving the thumb and the auto-hide is cancelled.
                dragging = true;
                removeCallbacks(hide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                long requested = duration() * seekBar.getProgress() / 1000;
                seekTo(requested);
                // A release in the first five seconds forgets the saved position instead of saving
                // one that would be almost the start.
                if (requested < 5000) resume.clear();
                else resume.save(requested, duration());
                // Restarts the auto-hide now that dragging is false.
                showBar(true);
            }
        });
        // Holds the open-in-another-app button; terminalFailure shows it and hides the seek bar in
        // its place.
        failedActions = new LinearLayout(context);
        bar.addView(failedActions);
        failedActions.setVisibility(GONE);
        Button external = button(failedActions, "다른 앱으로 열기", this::openExternal);
        external.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // The optional controls sit in the top-end corner.
        quality = new Button(context);
        quality.setTextColor(Color.WHITE);
        quality.setBackgroundColor(0xDC24282D);
        quality.setMinHeight(dp(48));
        quality.setOnClickListener(view -> toggleQuality());
        FrameLayout.LayoutParams qualityParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        qualityParams.setMargins(dp(8), dp(8), dp(8), 0);
        // Added after the bar and tap view, so the corner buttons stay above both.
        LinearLayout cornerControls = new LinearLayout(context);
        addView(cornerControls, qualityParams);
        cornerControls.addView(quality);
        settings = new Button(context);
        settings.setText("재생 설정");
        settings.setTextColor(Color.WHITE);
        settings.setBackgroundColor(0xDC24282D);
        settings.setMinHeight(dp(48));
        settings.setOnClickListener(view -> showSettings());
        cornerControls.addView(settings);
        // The bar starts visible here; begin() hides it.
        updateQualityControl();
    }

    private int dp(int value) {
        // Converts dp to pixels, for example 48 dp at density 2.75 gives 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        // Both the TextView and View minimum sizes are set, so the button keeps at least 48 dp in
        // each direction whichever the style applies.
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
        return button;
    }

    void begin() {
        showBar(false);
        // AVI files and direct SMB sources start on Media3; everything else tries the system
        // player first.
        open(avi || directSmb);
    }

    private void updateQualityControl() {
        quality.setText(enhanced ? "고화질 보기 켜짐" : "고화질 보기");
        quality.setSelected(enhanced);
        quality.setContentDescription(enhanced ? "고화질 보기 끄기" : "고화질 보기 켜기");
        // The corner buttons follow the bar's visibility and are hidden in the failed and legacy
        // states, where neither has anything to act on.
        boolean actionsVisible = !failed && !extendedMode && barVisible();
        quality.setVisibility(actionsVisible ? VISIBLE : GONE);
        settings.setVisibility(actionsVisible ? VISIBLE : GONE);
    }

    private void showSettings() {
        // PopupMenu and the dialogs it opens need an Activity context; with any other context the
        // menu is not shown.
        if (!(getContext() instanceof Activity) || closed) return;
        Activity activity = (Activity) getContext();
        // The open menu would otherwise be hidden under the controls by the auto-hide timer.
        removeCallbacks(hide);
        PopupMenu menu = new PopupMenu(activity, settings);
        // Info and track selection need a prepared engine; restarting needs a seekable one.
        menu.getMenu().add(0, 1, 0, "원본 영상 정보").setEnabled(ready);
        menu.getMenu().add(0, 2, 1, "음성 트랙 선택").setEnabled(ready);
        menu.getMenu().add(0, 3, 2, "재생 위치 기억").setCheckable(true)
                .setChecked(resume.enabled());
        menu.getMenu().add(0, 4, 3, "처음부터 재생").setEnabled(canSeek());
        menu.setOnMenuItemClickListener(item -> {
            if (closed) return false;
            switch (item.getItemId()) {
                case 1:
                    // The selected formats are null under the system player, so the native session
                    // is passed for that case.
                    playbackDialog = AlbumPlaybackInfo.show(activity,
                            selectedFormat(C.TRACK_TYPE_VIDEO),
                            selectedFormat(C.TRACK_TYPE_AUDIO), nativeSession,
                            exo == null ? "기기 플레이어" : "Media3", enhanced);
                    return true;
                case 2:
                    // The current sessions are captured; the predicate lets the dialog act only
                    // while this view is open and still uses those same sessions.
                    ExoPlayer videoSession = exo;
                    MediaPlayer audioSession = nativeSession;
                    playbackDialog = AlbumAudioTracks.show(activity, videoSession, audioSession,
                            () -> !closed
                                    && exo == videoSession
                                    && nativeSession == audioSession);
                    return true;
                case 3:
                    resume.enable(!resume.enabled());
                    // When remembering is switched on, the current position is saved at once
                    // rather than after the next 15 s checkpoint.
                    if (resume.enabled()) saveProgress();
                    scheduleCheckpoint();
                    return true;
                case 4:
                    if (!canSeek()) return true;
                    // Clearing both the saved resume and startMs keeps a later restore or reopen
                    // from jumping back to the old position.
                    resume.clear();
                    startMs = 0;
                    ended = false;
                    seekTo(0L);
                    wantsPlay = true;
                    applyPlayback();
                    showBar(true);
                    return true;
                default:
                    return false;
            }
        });
        menu.setOnDismissListener(dismissed -> {
            // Opening the menu cancelled the hide, so dismissing it schedules a new one.
            if (!closed) scheduleHide();
        });
        menu.show();
    }

    private void toggleQuality() {
        if (failed || closed) return;
        // The HDR check runs only when turning the correction on; turning it off is always
        // allowed.
        if (!enhanced
                && AlbumPlaybackInfo.isKnownHdr(selectedFormat(C.TRACK_TYPE_VIDEO), nativeSession)) {
            // HDR originals keep their luminance; quality correction stays off.
            explainHdr();
            return;
        }
        enhanced = !enhanced;
        // A Media3 engine has a texture, so the effect changes in place; openSystem clears
        // enhanced, so without a texture only the turn-on case needs a reopen.
        if (texture != null) {
            applyQuality();
        } else if (enhanced) {
            // The system player has no texture to correct, so reopen with the compatible engine.
            if (ready) startMs = progressPosition();
            open(true);
        }
        updateQualityControl();
        showBar(true);
    }

    private void applyQuality() {
        // A false result from the effect only matters when turning it on; then the flag is reset
        // and the user is told.
        if (!VideoQualityEffect.apply(texture, enhanced) && enhanced) qualityUnavailable();
    }

    private Format selectedFormat(int trackType) {
        // Track formats exist only under Media3; the system player yields null here.
        if (exo == null) return null;
        Format selected = trackType == C.TRACK_TYPE_VIDEO
                ? exo.getVideoFormat() : exo.getAudioFormat();
        if (selected != null) return selected;
        // When the player has no current format, the first selected track in a group of the asked
        // type is used.
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int index = 0; index < group.length; index++) {
                if (group.isTrackSelected(index)) return group.getTrackFormat(index);
            }
        }
        return null;
    }

    private void explainHdr() {
        Toast.makeText(getContext(), "HDR 원본은 밝기와 색상 정보를 유지하도록 고화질 보정을 끕니다.",
                Toast.LENGTH_SHORT).show();
    }

    private void qualityUnavailable() {
        enhanced = false;
        updateQualityControl();
        Toast.makeText(getContext(), "이 재생 방식에서는 원본 화질로 표시합니다.",
                Toast.LENGTH_SHORT).show();
    }

    private boolean barVisible() {
        return bar.getVisibility() == VISIBLE;
    }

    private void showBar(boolean show) {
        // A failure keeps the bar visible whatever is asked, so the retry and report controls stay
        // reachable.
        boolean visible = failed || show;
        bar.setVisibility(visible ? VISIBLE : GONE);
        chrome.accept(visible);
        updateQualityControl();
        removeCallbacks(hide);
        removeCallbacks(tick);
        if (visible) {
            // Refreshes at once; tick then reposts itself every 400 ms while the bar stays
            // visible.
            tick.run();
            scheduleHide();
        }
    }

    private void scheduleHide() {
        removeCallbacks(hide);
        AccessibilityManager accessibility = (AccessibilityManager)
                getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The bar only auto-hides while playing in the foreground after prepare, when not
        // dragging, and when touch exploration is off, so screen reader users keep their controls.
        if (foreground && ready && wantsPlay && !dragging && barVisible()
                && !accessibility.isTouchExplorationEnabled())
            postDelayed(hide, 3000);
    }

    private void open(boolean compatibility) {
        // Any error dialog and running probe from an earlier failure are dropped before a new
        // attempt starts.
        clearReport();
        if (compatibility) triedMedia3 = true;
        else triedNative = true;
        diagnostics.beginAttempt(compatibility, softwareFirst, softwareAudio);
        // The old engine is released before the flags are reset, and its listeners then see a
        // changed field and ignore late events.
        releaseEngine();
        ready = false;
        failed = false;
        ended = false;
        failedActions.setVisibility(GONE);
        seek.setVisibility(VISIBLE);
        updateQualityControl();
        try {
            if (compatibility) openCompatible();
            else openSystem();
        } catch (RuntimeException e) {
            diagnostics.openError(e);
            playerFailed(compatibility);
        }
    }

    private void openSystem() {
        // The system player has no texture to correct, so the quality flag is turned off with a
        // message.
        if (enhanced) qualityUnavailable();
        VideoView video = new VideoView(getContext());
        nativeVideo = video;
        picture.addView(video, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnPreparedListener(player -> {
            // Events from a VideoView that has since been replaced are ignored by comparing it
            // with the current field.
            if (nativeVideo != video) return;
            nativeSession = player;
            diagnostics.nativeTracks(player);
            try {
                MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
                boolean hasVideo = false;
                if (tracks != null) for (MediaPlayer.TrackInfo track : tracks) {
                    if (track == null) continue;
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                        hasVideo = true;
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                        audioExpected = true;
                }
                // A file is treated as having no video only when no video track is listed and the
                // reported width is also 0.
                if (!hasVideo && player.getVideoWidth() == 0) {
                    diagnostics.missingTrack(true);
                    playerFailed(false);
                    return;
                }
            } catch (RuntimeException e) {
                diagnostics.openError(e);
                playerFailed(false);
                return;
            }
            prepared();
            // After 700 ms the audio selection is checked; if audio tracks exist but none is
            // selected, the file is retried on Media3 with software audio.
            if (audioExpected)
                postDelayed(() -> {
                    if (nativeVideo != video || nativeSession != player || ended || closed)
                        return;
                    try {
                        if (player.getSelectedTrack(
                                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) >= 0) return;
                    } catch (RuntimeException ignored) {
                        return;
                    }
                    diagnostics.missingTrack(false);
                    audioFailed(false);
                }, 700);
        });
        video.setOnInfoListener((player, what, extra) -> {
            // Only the two not-playing info codes are handled; returning false for the rest leaves
            // VideoView's default handling in place.
            if (nativeVideo != video || (what != MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING
                    && what != MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING)) return false;
            diagnostics.nativeTracks(player);
            diagnostics.nativeInfo(what, extra);
            if (what == MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING) {
                audioExpected = true;
                audioFailed(false);
            } else playerFailed(false);
            return true;
        });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own, even
        // for a stale view.
        video.setOnErrorListener((player, what, extra) -> {
            if (nativeVideo == video) {
                diagnostics.nativeTracks(player);
                diagnostics.nativeError(what, extra);
                playerFailed(false);
            }
            return true;
        });
        video.setOnCompletionListener(player -> {
            if (nativeVideo == video) finished();
        });
        // Starts preparing asynchronously; the listeners above report the outcome.
        video.setVideoURI(uri);
    }

    /**
     * Builds a Media3 player on a new TextureView, with the renderer factory configured by
     * softwareFirst and softwareAudio.
     */
    private void openCompatible() {
        TextureView surface = new TextureView(getContext());
        // The texture field must be set before applyQuality and fitTexture, which both do nothing
        // while it is null.
        texture = surface;
        picture.addView(surface, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (enhanced) applyQuality();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(getContext(),
                new AviVideoRenderer.Factory(getContext(), softwareFirst, softwareAudio));
        if (directSmb) {
            Context appContext = getContext().getApplicationContext();
            builder.setMediaSourceFactory(new ProgressiveMediaSource.Factory(
                    () -> new SmbVideoDataSource(appContext)));
        }
        ExoPlayer player = builder.build();
        exo = player;
        player.setVideoTextureView(surface);
        // Passing true lets the player manage audio focus itself.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        // The listener keeps this player instance, so callbacks can tell whether it is still the
        // current engine.
        player.addListener(compatibilityEvents(player));
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
    }

    private Player.Listener compatibilityEvents(ExoPlayer player) {
        return new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // The timeline can arrive after READY with the real duration, so the resume is
                // retried until it has been checked once.
                if (exo == player && ready && !checkedResume) restorePosition();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (exo != player) return;
                diagnostics.tracks(tracks);
                // Once any attempt has seen audio, audioExpected stays true for later engines
                // until a full retry clears it.
                audioExpected |= tracks.containsType(C.TRACK_TYPE_AUDIO);
                // Turn quality correction off as soon as an HDR video track is known.
                if (enhanced && AlbumPlaybackInfo.isKnownHdr(
                        selectedFormat(C.TRACK_TYPE_VIDEO), null)) {
                    enhanced = false;
                    applyQuality();
                    updateQualityControl();
                    explainHdr();
                }
                // A track change after prepare re-runs the audio check, so losing the audio
                // selection during playback also triggers the audio fallback.
                if (ready && player.getPlaybackState() == Player.STATE_READY
                        && !tracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
                    checkAudio(tracks);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (exo != player) return;
                diagnostics.tracks(player.getCurrentTracks());
                diagnostics.error(error);
                if (diagnostics.sourceUnavailable()) {
                    rememberPosition();
                    terminalFailure();
                    return;
                }
                ExoPlaybackException rendererError = error instanceof ExoPlaybackException
                        ? (ExoPlaybackException) error : null;
                if (audioError(error, rendererError)) {
                    audioExpected = true;
                    if (rendererError != null
                            && "FfmpegAudioRenderer".equals(rendererError.rendererName))
                        softwareAudio = true;
                    audioFailed(true);
                } else if (softwareFirst || !canRetrySoftware(error)) playerFailed(true);
                else {
                    softwareFirst = true;
                    rememberPosition();
                    open(true);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (exo != player) return;
                // The first READY checks that a video track is selected and that expected audio is
                // present, then sizes the texture from the selected video format before
                // prepared().
                if (state == Player.STATE_READY && !ready) {
                    Tracks tracks = player.getCurrentTracks();
                    diagnostics.tracks(tracks);
                    if (!tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                        diagnostics.missingTrack(true);
                        playerFailed(true);
                        return;
                    }
                    // checkAudio has already started a reopen when it returns true, so this stale
                    // player must not continue.
                    if (checkAudio(tracks)) return;
                    for (Tracks.Group group : tracks.getGroups()) {
                        if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                        for (int index = 0; index < group.length; index++)
                            if (group.isTrackSelected(index)) {
                                Format format = group.getTrackFormat(index);
                                size(format.width, format.height,
                                        format.pixelWidthHeightRatio);
                            }
                    }
                    prepared();
                }
                if (state == Player.STATE_ENDED) {
                    // Reaching the end before ever being ready means nothing playable was found,
                    // and it is reported as a missing video track.
                    if (!ready) {
                        diagnostics.tracks(player.getCurrentTracks());
                        diagnostics.missingTrack(true);
                        playerFailed(true);
                    } else finished();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (exo == player) size(videoSize.width, videoSize.height,
                        videoSize.pixelWidthHeightRatio);
            }
        };
    }

    /**
     * An error counts as an audio failure when a renderer failed on an audio format or in a
     * renderer whose name ends with AudioRenderer, or when its error code is one of those listed.
     */
    private static boolean audioError(PlaybackException error, ExoPlaybackException rendererError) {
        if (rendererError != null && rendererError.type == ExoPlaybackException.TYPE_RENDERER
                && (rendererError.rendererFormat != null
                && MimeTypes.isAudio(rendererError.rendererFormat.sampleMimeType)
                || rendererError.rendererName != null && rendererError.rendererName.endsWith("AudioRenderer")))
            return true;
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED:
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED:
                return true;
            default:
                return false;
        }
    }

    private void rememberPosition() {
        // Before prepare the position is not meaningful, so startMs keeps whatever target it
        // already had.
        if (!ready) return;
        try {
            long current = progressPosition();
            // A position of 0 leaves an earlier startMs in place, so reopening right after a seek
            // keeps its target.
            if (current > 0) startMs = current;
        } catch (IllegalStateException ignored) {
            // The player may already be in an invalid state.
        }
    }

    private void audioFailed(boolean compatibility) {
        // Media3 with software audio is the last audio fallback; once both are set, the failure
        // becomes a general failure of this engine.
        if (triedMedia3 && softwareAudio) playerFailed(compatibility);
        else {
            rememberPosition();
            softwareAudio = true;
            open(true);
        }
    }

    /**
     * Returns true only when it has started the audio fallback; the caller must then stop handling
     * the now-stale player.
     */
    private boolean checkAudio(Tracks tracks) {
        audioExpected |= tracks.containsType(C.TRACK_TYPE_AUDIO);
        if (tracks.isTypeSelected(C.TRACK_TYPE_AUDIO) || !audioExpected) return false;
        diagnostics.missingTrack(false);
        audioFailed(true);
        return true;
    }

    private static boolean canRetrySoftware(PlaybackException error) {
        if (!(error instanceof ExoPlaybackException)) return false;
        ExoPlaybackException videoError = (ExoPlaybackException) error;
        // Only decoder errors with a known format qualify, and never from the AlbumAviVideo
        // renderer, since that renderer's failure is not helped by this retry.
        if (videoError.rendererFormat == null
                || "AlbumAviVideo".equals(videoError.rendererName)) return false;
        String mime = videoError.rendererFormat.sampleMimeType;
        return "video/avc".equals(mime) || "video/mp4v-es".equals(mime)
                || "video/mjpeg".equals(mime);
    }

    private void size(int width, int height, float pixelAspect) {
        if (width <= 0 || height <= 0) return;
        // For example 1440 by 1080 with pixel aspect 1.333 gives about 1.778; a missing or
        // non-positive pixel aspect counts as 1.
        aspect = width * (pixelAspect > 0 ? pixelAspect : 1) / height;
        fitTexture();
    }

    @Override
    protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        fitTexture();
    }

    private void fitTexture() {
        // Size the texture to the video's aspect ratio inside this container.
        if (texture == null || getWidth() < 1 || getHeight() < 1) return;
        // For example a 1080 by 2340 container with aspect 1.778 gives width min(1080, 4160) =
        // 1080 and height round(1080 / 1.778) = 607, centred by the layout gravity.
        int videoWidth = Math.max(1, Math.min(getWidth(), Math.round(getHeight() * aspect)));
        int videoHeight = Math.max(1,
                Math.min(getHeight(), Math.round(videoWidth / aspect)));
        FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams)
                texture.getLayoutParams();
        // Layout params are only set again when the size changes, which avoids a layout pass on
        // every size callback.
        if (parameters.width != videoWidth || parameters.height != videoHeight) {
            parameters.width = videoWidth;
            parameters.height = videoHeight;
            texture.setLayoutParams(parameters);
        }
    }

    private void prepared() {
        diagnostics.ready();
        // ready is set first because restorePosition and canSeek depend on it.
        ready = true;
        updateQualityControl();
        restorePosition();
        applyPlayback();
        refresh();
        scheduleHide();
    }

    private void restorePosition() {
        if (!canSeek()) return;
        // The saved position is read only once, and only when no reopen target exists; a reopen's
        // startMs takes priority over the stored resume.
        if (!checkedResume && startMs == 0) {
            startMs = resume.restore(duration());
            if (startMs > 0)
                Toast.makeText(getContext(), clock(startMs) + "부터 이어봅니다.",
                        Toast.LENGTH_SHORT).show();
        }
        checkedResume = true;
        if (startMs > 0) seekTo(startMs);
    }

    private void saveProgress() {
        try {
            // Nothing is saved after the end, while dragging, or for unseekable media; finished()
            // has cleared the store and the drag release saves on its own.
            if (!ended && canSeek() && !dragging)
                resume.save(progressPosition(), duration());
        } catch (IllegalStateException ignored) {
            // The player may already be in an invalid state.
        }
    }

    private void scheduleCheckpoint() {
        removeCallbacks(checkpoint);
        // Only posts while actually playing; applyPlayback calls this again on every state change.
        if (!closed && ready && foreground && wantsPlay && !ended)
            postDelayed(checkpoint, 1000);
    }

    private final Runnable checkpoint = new Runnable() {
        @Override
        public void run() {
            if (closed || !ready || !foreground || !wantsPlay || ended) return;
            // Every second the current position is copied to startMs, so a sudden engine failure
            // reopens near this point.
            rememberPosition();
            long now = SystemClock.elapsedRealtime();
            // The resume store is written at most once every 15 s while remembering is on.
            if (resume.enabled() && now - lastCheckpoint >= 15_000) {
                saveProgress();
                lastCheckpoint = now;
            }
            postDelayed(this, 1000);
        }
    };

    void foreground(boolean value) {
        // The position is captured before pausing so a later reopen starts where the user left.
        if (!value && ready && !ended) rememberPosition();
        foreground = value;
        applyPlayback();
        if (!value) {
            removeCallbacks(hide);
            removeCallbacks(tick);
        } else {
            // Calling showBar again restarts the tick and hide timers that were removed on the way
            // to the background.
            if (barVisible()) showBar(true);
            // A report or legacy launch that was deferred while in the background runs now.
            if (pendingReport) showReport();
            else if (extendedMode) launchExtended();
        }
    }

    private void finished() {
        ended = true;
        wantsPlay = false;
        // Clearing the resume means the next open of this video starts from the beginning.
        resume.clear();
        removeCallbacks(checkpoint);
        showBar(true);
    }

    private void playerFailed(boolean compatibility) {
        // Ignored after close, after a terminal failure, and while the legacy dialog is in charge.
        if (closed || failed || extendedMode) return;
        rememberPosition();
        if (diagnostics.sourceUnavailable()) {
            terminalFailure();
            return;
        }
        // Media3 failed and the system player is untried, so it is tried next.
        if (compatibility && !triedNative) {
            open(false);
            return;
        }
        // The system player failed and Media3 is untried, so Media3 starts with both software
        // paths on.
        if (!compatibility && !triedMedia3) {
            softwareFirst = true;
            softwareAudio = true;
            open(true);
            return;
        }
        // Both engines have failed, so the in-view engine is dropped and the legacy dialog takes
        // over from startMs.
        releaseEngine();
        ready = false;
        extendedMode = true;
        extendedPending = true;
        showBar(true);
        launchExtended();
    }

    private void terminalFailure() {
        if (closed || failed) return;
        // Leaving extended mode here keeps a stale legacy callback from acting on the failed
        // state.
        extendedMode = false;
        extendedPending = false;
        extendedDialog = null;
        releaseEngine();
        ready = false;
        failed = true;
        wantsPlay = false;
        failedActions.setVisibility(VISIBLE);
        seek.setVisibility(GONE);
        showBar(true);
        // The report stays pending until showReport displays it, which happens now only in the
        // foreground.
        pendingReport = true;
        if (foreground) showReport();
    }

    private void showReport() {
        if (closed || !failed || !foreground || !(getContext() instanceof Activity)) return;
        Activity activity = (Activity) getContext();
        if (activity.isFinishing() || activity.isDestroyed()
                || errorDialog != null && errorDialog.isShowing()) return;
        pendingReport = false;
        errorDialog = PlaybackErrorDialog.show(activity, diagnostics.summary(), diagnostics.report());
        // Only AVI files are probed, once per failure, when the diagnostics ask for it; the result
        // refines the open dialog's text.
        if (avi && probeSignal == null && diagnostics.shouldProbe()) {
            CancellationSignal signal = new CancellationSignal();
            probeSignal = signal;
            Context application = activity.getApplicationContext();
            Future<?> task = probeWorker.submit(() -> {
                AviTrackProbe.Result result = AviTrackProbe.read(application, uri, signal);
                activity.runOnUiThread(() -> {
                    // The result is dropped if this view closed, a retry began, or the probe was
                    // cancelled.
                    if (closed || !failed || probeSignal != signal || signal.isCanceled()) return;
                    diagnostics.aviInfo(result.video, result.audio);
                    if (errorDialog != null && errorDialog.isShowing()) {
                        PlaybackErrorDialog.update(errorDialog, diagnostics.summary(),
                                diagnostics.report());
                    }
                });
            });
            probeTask = task;
        }
    }

    private void clearReport() {
        pendingReport = false;
        // The signal is cancelled before the task, so a probe that still posts back finds a
        // mismatch and changes nothing.
        if (probeSignal != null) {
            probeSignal.cancel();
            probeSignal = null;
        }
        if (probeTask != null) {
            probeTask.cancel(true);
            probeTask = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    private void togglePlay() {
        // In the failed state the play button is a full retry: diagnostics and fallback flags are
        // reset, and startMs is kept so playback can resume.
        if (failed) {
            diagnostics.reset();
            triedNative = false;
            triedMedia3 = false;
            softwareFirst = false;
            softwareAudio = false;
            audioExpected = false;
            wantsPlay = true;
            open(avi || directSmb);
            showBar(true);
        } else if (extendedMode) {
            wantsPlay = true;
            launchExtended();
        }
        else {
            // Playing again after the end restarts from 0.
            if (ended) {
                ended = false;
                seekTo(0);
            }
            wantsPlay = !wantsPlay;
            applyPlayback();
            showBar(true);
        }
    }

    private void applyPlayback() {
        // For example, wanting to play while in the background leaves the player paused.
        boolean shouldPlay = wantsPlay && foreground && ready;
        if (exo != null) exo.setPlayWhenReady(shouldPlay);
        // VideoView is only started or paused once prepared; prepared() calls this again when that
        // happens.
        if (nativeVideo != null && ready) {
            if (shouldPlay) nativeVideo.start();
            else nativeVideo.pause();
        }
        // Every pause saves progress, so the resume point survives when the app is left.
        if (!shouldPlay) saveProgress();
        scheduleCheckpoint();
    }

    private boolean canSeek() {
        // Media3 must also report the item as seekable; the system player is assumed seekable
        // whenever its duration is positive.
        return ready && duration() > 0 && (exo == null || exo.isCurrentMediaItemSeekable());
    }

    private long position() {
        if (exo != null) return exo.getCurrentPosition();
        return nativeVideo == null ? 0 : nativeVideo.getCurrentPosition();
    }

    private long progressPosition() {
        // Shortly after a seek, report the requested position instead of the player's.
        if (lastSeekTime >= 0
                && SystemClock.elapsedRealtime() - lastSeekTime < 2000)
            return lastSeekPosition;
        return position();
    }

    private long duration() {
        long value = exo != null ? exo.getDuration() : nativeVideo == null
                ? 0 : nativeVideo.getDuration();
        // Unknown durations, such as a negative unset value, become 0, which disables seeking and
        // progress.
        return Math.max(0, value);
    }

    private void seekTo(long value) {
        // Also stored as startMs, so a reopen or the legacy player starts from the new position.
        startMs = value;
        if (exo != null) exo.seekTo(value);
        else if (nativeVideo != null)
            nativeVideo.seekTo((int) Math.min(Integer.MAX_VALUE, value));
        lastSeekPosition = value;
        lastSeekTime = SystemClock.elapsedRealtime();
    }

    private final Runnable hide = () -> showBar(false);
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops reposting once the bar is hidden or the view is closed; showBar restarts it.
            if (closed || bar.getVisibility() != VISIBLE) return;
            refresh();
            // It also stops in the background and after a terminal failure, when the label is
            // static.
            if (foreground && !failed) postDelayed(this, 400);
        }
    };

    private void refresh() {
        // A failure shows retry first, then replay after the end, then pause or play according to
        // intent.
        toggle.setText(failed ? "다시 시도" : ended ? "다시 재생"
                : wantsPlay ? "일시정지" : "재생");
        time.setClickable(failed);
        time.setFocusable(failed);
        time.setMinHeight(failed ? dp(48) : 0);
        time.setGravity(Gravity.CENTER);
        if (failed) {
            time.setText("오류 상세");
            time.setContentDescription("재생 오류 상세 보기");
            return;
        }
        time.setContentDescription(null);
        long duration = duration();
        seek.setEnabled(ready && duration > 0
                && (exo == null || exo.isCurrentMediaItemSeekable()));
        if (dragging) return;
        // After the end the thumb is held at the end, because some engines report an earlier
        // position.
        long position = ended ? duration : Math.max(0, position());
        // For example position 30000 of 120000 ms gives progress 250.
        seek.setProgress(duration > 0 ? (int) (position * 1000 / duration) : 0);
        updateTime(position, duration);
    }

    private void updateTime(long position, long duration) {
        time.setText(clock(position) + " / " + clock(duration));
    }

    private static String clock(long milliseconds) {
        // For example 65000 ms gives 1:05 and 3725000 ms gives 1:02:05; Locale.ROOT keeps ASCII
        // digits.
        long seconds = milliseconds / 1000, minutes = seconds / 60;
        return minutes < 60
                ? String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d:%02d", minutes / 60,
                minutes % 60, seconds % 60);
    }

    private void openExternal() {
        // The read grant lets the chosen app open a content Uri that this app holds access to.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(Intent.createChooser(intent, "동영상 재생 앱"));
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(getContext(), "파일을 열 수 있는 앱을 확인해 주세요.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void launchExtended() {
        // Launches only when a launch is pending, the view is in the foreground and the user wants
        // to play; otherwise the pending flag waits for foreground() or togglePlay().
        if (closed || !extendedPending || !foreground || !wantsPlay) return;
        extendedPending = false;
        if (!(getContext() instanceof Activity)) {
            terminalFailure();
            return;
        }
        Activity activity = (Activity) getContext();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Each launch gets a new generation; the failure callback and dismiss listener of older
        // dialogs then do nothing.
        int generation = ++extendedGeneration;
        Dialog dialog;
        try {
            dialog = AlbumLegacyPlayer.show(activity, uri, startMs, audioExpected,
                    () -> activity.runOnUiThread(() -> {
                        if (closed || generation != extendedGeneration || !extendedMode) return;
                        lastEngineFailed();
                    }));
        } catch (RuntimeException | LinkageError error) {
            lastEngineFailed();
            return;
        }
        // A null dialog counts as the final engine failing.
        if (dialog == null) {
            lastEngineFailed();
            return;
        }
        // The dialog is dismissed if the view closed or left extended mode while it was being
        // created.
        if (closed || !extendedMode) {
            dialog.dismiss();
            return;
        }
        extendedDialog = dialog;
        AlbumLegacyPlayer legacy = (AlbumLegacyPlayer) dialog;
        legacy.setOnDismissListener(dismissed -> {
            if (closed || generation != extendedGeneration || extendedDialog != legacy) {
                return;
            }
            extendedDialog = null;
            // A failed playback has already reported through the failure callback, so dismissal
            // adds nothing.
            if (legacy.playbackFailed()) return;
            long returned = legacy.returnPosition();
            // A negative returned position keeps the earlier startMs.
            if (returned >= 0) startMs = returned;
            wantsPlay = false;
            // A background dismissal keeps extended mode and arms a relaunch; any other dismissal
            // leaves the video through leaveVideo.
            if (legacy.backgroundDismissed()) {
                extendedPending = true;
                showBar(true);
            }
            else leaveVideo.run();
        });
    }

    private void lastEngineFailed() {
        if (closed || failed) return;
        // The legacy failure is recorded before terminalFailure builds the report from the
        // diagnostics.
        diagnostics.extendedFailure();
        terminalFailure();
    }

    private void releaseEngine() {
        // Info and track dialogs act on the engine being released, so they are closed with it.
        if (playbackDialog != null) {
            playbackDialog.dismiss();
            playbackDialog = null;
        }
        removeCallbacks(checkpoint);
        nativeSession = null;
        // Fields are cleared before release, so callbacks raised during release fail the identity
        // checks and are ignored.
        ExoPlayer oldPlayer = exo;
        exo = null;
        if (oldPlayer != null) oldPlayer.release();
        VideoView oldVideo = nativeVideo;
        nativeVideo = null;
        if (oldVideo != null) {
            // Listeners are detached before stopping, so the stopped view cannot call back into
            // prepared() or finished().
            oldVideo.setOnPreparedListener(null);
            oldVideo.setOnErrorListener(null);
            oldVideo.setOnCompletionListener(null);
            oldVideo.stopPlayback();
        }
        texture = null;
        // Removes the old VideoView or TextureView so the next engine adds its own surface.
        picture.removeAllViews();
    }

    void close() {
        // Safe to call more than once; later calls return at once.
        if (closed) return;
        // Progress is saved first, while the engine still reports a position; releaseEngine later
        // drops it.
        saveProgress();
        closed = true;
        if (extendedDialog != null) {
            extendedDialog.dismiss();
            extendedDialog = null;
        }
        clearReport();
        // Interrupts a running probe; any result still posted back is ignored because closed is
        // now true.
        probeWorker.shutdownNow();
        removeCallbacks(tick);
        removeCallbacks(hide);
        releaseEngine();
    }
}
