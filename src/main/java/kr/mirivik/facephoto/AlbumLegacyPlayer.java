/*
 * AlbumVideoView's third engine: a full-screen dialog that plays one Uri with LibVLC, starting at
 * startMs. show builds the LibVLC instance, its Media and MediaPlayer, and a SurfaceView that the
 * player draws into once onStart has attached it; a tap pauses or resumes. Content Uris are
 * opened here and handed to LibVLC as a file descriptor, since LibVLC reads only paths and URLs.
 * The player's events arrive on the main thread: time changes keep the return position, added
 * audio streams are noted, an error or a missing expected audio stream marks the playback failed,
 * runs onFailure and dismisses, and the end of the file dismisses with position 0. The dialog also
 * dismisses itself when the host activity stops, which backgroundDismissed reports. onStop
 * releases everything.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.FileNotFoundException;
import java.io.IOException;

final class AlbumLegacyPlayer extends Dialog {
    private final Activity host;
    private final Runnable onFailure;
    private final boolean audioExpected;
    /**
     * Held open until onStop, because LibVLC reads the descriptor for as long as it plays.
     */
    private final ParcelFileDescriptor file;
    private final LibVLC vlc;
    private final MediaPlayer player;
    private final SurfaceView surface;
    private boolean failed, background, audio, checked, released;
    /**
     * Last time LibVLC reported, in ms; -1 until playback reports one.
     */
    private long position = -1;

    /**
     * Only this dialog's own host matters: its stop means the app left the foreground.
     */
    private final Application.ActivityLifecycleCallbacks hostState =
            new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStopped(Activity activity) {
                    background = true;
                    dismiss();
                }
                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            };

    private AlbumLegacyPlayer(Activity activity, Uri uri, long startMs, boolean audioExpected,
                              Runnable onFailure) throws FileNotFoundException {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        host = activity;
        this.onFailure = onFailure;
        this.audioExpected = audioExpected;
        boolean content = "content".equals(uri.getScheme());
        file = content ? activity.getContentResolver().openFileDescriptor(uri, "r") : null;
        LibVLC libVlc = null;
        MediaPlayer mediaPlayer = null;
        try {
            libVlc = new LibVLC(activity);
            Media media = content ? new Media(libVlc, file.getFileDescriptor()) : new Media(libVlc, uri);
            // start-time takes seconds; 83500 ms becomes 83.5.
            if (startMs > 0) media.addOption(":start-time=" + startMs / 1000.0);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setMedia(media);
            // The player keeps its own reference to the media.
            media.release();
        } catch (RuntimeException | LinkageError e) {
            if (mediaPlayer != null) mediaPlayer.release();
            if (libVlc != null) libVlc.release();
            try {
                if (file != null) file.close();
            } catch (IOException ignored) {
                // Nothing is left to read from it.
            }
            throw e;
        }
        vlc = libVlc;
        player = mediaPlayer;
        player.setEventListener(this::event);
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(activity);
        frame.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.setContentDescription("동영상 재생 화면, 눌러서 일시정지 또는 재생");
        frame.setOnClickListener(view -> {
            if (player.isPlaying()) player.pause();
            else player.play();
        });
        // LibVLC scales the picture to the window size it is told.
        surface.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                player.getVLCVout().setWindowSize(right - left, bottom - top));
        setContentView(frame);
    }

    /**
     * Returns null when the Uri cannot be opened; LibVLC's own failures surface as
     * RuntimeException or LinkageError.
     */
    static Dialog show(Activity activity, Uri uri, long startMs, boolean audioExpected,
                       Runnable onFailure) {
        AlbumLegacyPlayer dialog;
        try {
            dialog = new AlbumLegacyPlayer(activity, uri, startMs, audioExpected, onFailure);
        } catch (FileNotFoundException e) {
            return null;
        }
        dialog.show();
        return dialog;
    }

    private void event(MediaPlayer.Event event) {
        if (released) return;
        switch (event.type) {
            case MediaPlayer.Event.TimeChanged:
                position = event.getTimeChanged();
                break;
            case MediaPlayer.Event.ESAdded:
                if (event.getEsChangedType() == IMedia.Track.Type.Audio) audio = true;
                break;
            case MediaPlayer.Event.Playing:
                // Streams are added while the input opens, before Playing, so the first Playing
                // can tell a file without audio.
                if (!checked) {
                    checked = true;
                    if (audioExpected && !audio) fail();
                }
                break;
            case MediaPlayer.Event.EndReached:
                // The next launch starts from the beginning.
                position = 0;
                dismiss();
                break;
            case MediaPlayer.Event.EncounteredError:
                fail();
                break;
        }
    }

    private void fail() {
        if (failed) return;
        failed = true;
        onFailure.run();
        dismiss();
    }

    boolean playbackFailed() {
        return failed;
    }

    long returnPosition() {
        return position;
    }

    boolean backgroundDismissed() {
        return background;
    }

    @Override
    protected void onStart() {
        super.onStart();
        host.registerActivityLifecycleCallbacks(hostState);
        player.getVLCVout().setVideoView(surface);
        player.getVLCVout().attachViews();
        player.play();
    }

    @Override
    protected void onStop() {
        host.unregisterActivityLifecycleCallbacks(hostState);
        // The dismiss listener reads failed, position and background after this; later player
        // events are ignored.
        released = true;
        player.setEventListener(null);
        player.stop();
        player.getVLCVout().detachViews();
        player.release();
        vlc.release();
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
            // Nothing is left to read from it.
        }
        super.onStop();
    }
}
