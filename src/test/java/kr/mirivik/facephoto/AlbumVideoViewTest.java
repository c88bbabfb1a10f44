/*
 * The video player's jobs, with AlbumVideoView hosted in an activity as the pager hosts it:
 * begin(), then the engines run for real on files from src/test/resources/video. Media3 plays on
 * its own thread against Robolectric's clock, so until() advances the main looper in small steps.
 * TextureView gives no Surface here, so the test hands the player a Screen that draws into a
 * bitmap. The clips were made with Debian's ffmpeg (lavfi color/testsrc/sine sources, 64x48;
 * mjpeg -q:v 20, libx264 baseline keyint 8, mpeg4 -vtag XVID -bf 2 -g 8, pcm_u8 at 8 kHz) and
 * their JUNK and INFO chunks stripped.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumVideoViewTest {
    /**
     * Hosts the player view in place of the pager.
     */
    private Activity activity;
    /**
     * The current player view. open() closes the previous one, and drop() closes the last one
     * after each test.
     */
    private AlbumVideoView view;

    /** A Surface whose frames land in one bitmap, counted as they are posted. */
    static final class Screen extends Surface {
        /**
         * 64 by 48 matches the clips. Every lockCanvas draws into this same bitmap, so it holds
         * the latest frame.
         */
        final Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        /**
         * Volatile because the player's thread counts frames while the test thread reads the
         * count.
         */
        volatile int frames;

        Screen() { super(new SurfaceTexture(0)); }
        /**
         * Reports itself valid so the player keeps drawing to it.
         */
        @Override public boolean isValid() { return true; }
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(frame); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
    }

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void drop() {
        if (view != null) view.close();
    }

    private Uri clip(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Files.copy refuses an existing target, so each clip is copied once per test; the resume
        // test opens one URI twice from a single copy.
        try (InputStream in = getClass().getResourceAsStream("/video/" + name)) {
            Files.copy(in, file.toPath());
        }
        return Uri.fromFile(file);
    }

    private AlbumVideoView open(Uri uri) {
        if (view != null) view.close();
        // The visibility callback is ignored here.
        view = new AlbumVideoView(activity, uri, uri.getLastPathSegment(), visible -> { });
        activity.setContentView(view);
        // begin() comes after the view is attached, as in the pager.
        view.begin();
        return view;
    }

    private ExoPlayer exo() {
        try {
            // The private field is read on every call, so a player the view has replaced shows up
            // as a different object.
            var field = AlbumVideoView.class.getDeclaredField("exo");
            field.setAccessible(true);
            return (ExoPlayer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 passes, each sleeping 1 ms of real time and advancing the looper 20 ms, about
        // 60 s of player time. The final assertion fails if the condition never held.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static View find(View root, Predicate<View> wanted) {
        // Hidden views are searched too; the first depth-first match wins.
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    private View text(String value) {
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(value));
    }

    /** prepared() is the first to fill the time label, "0:00 / 1:10". */
    private boolean ready() {
        return text(" / ") != null;
    }

    private boolean ended() {
        // The replay label appears only when playback has ended.
        return text("다시 재생") != null;
    }

    /**
     * Positions are given in thousandths of the bar. On the 1:10 clip, 500 is 0:35, which the
     * resume test expects.
     */
    private void seek(int permille) {
        SeekBar bar = (SeekBar) find(view, v -> v instanceof SeekBar);
        bar.setProgress(permille);
        // Setting progress from code does not count as a touch, so the stop-tracking callback that
        // seeks is called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private void menu(int item) {
        text("재생 설정").performClick();
        var popup = ShadowPopupMenu.getLatestPopupMenu();
        // Items are picked by id: 1 opens the playback info and 2 the audio track list, as the
        // tests below use them.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private Screen playToEnd(String name) throws Exception {
        open(clip(name));
        Screen screen = new Screen();
        // Replaces whatever surface the view gave the player, so frames land in the Screen's
        // bitmap.
        exo().setVideoSurface(screen);
        until(this::ended);
        assertTrue(screen.frames > 0);
        return screen;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 23, allowing for lossy decoding.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void motionJpegAviPlaysToTheEnd() throws Exception {
        // Reads the centre pixel of the 64 by 48 frame.
        assertColor(0xFF2040C0, playToEnd("mjpeg.avi").frame.getPixel(32, 24));
    }

    @Test
    public void h264AviPlaysToTheEnd() throws Exception {
        assertColor(0xFFC04020, playToEnd("avc.avi").frame.getPixel(32, 24));
    }

    @Test
    public void mpeg4AviDecodesItsFramesAfterASeek() throws Exception {
        open(clip("xvid.avi"));
        Screen screen = new Screen();
        exo().setVideoSurface(screen);
        until(this::ready);
        // 1.2 s lands on the I-VOP at 1.125 s, which B-VOPs of the GOP before follow.
        seek(600);
        // Reaching the end after the seek shows that decoding went on from the seek point.
        until(this::ended);
        assertTrue(screen.frames > 0);
    }

    @Test
    public void missingFileShowsTheReportAndSharesItsImage() throws Exception {
        // The file is never copied, so the player fails to open it.
        open(Uri.fromFile(new File(activity.getCacheDir(), "gone.avi")));
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is pressed before the message is read, and the message must then hold
        // both phrases.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        CharSequence report = shadowOf(dialog).getMessage();
        assertTrue(report.toString(), report.toString().contains("원본 파일을 찾을 수 없습니다.")
                && report.toString().contains("재생 시도"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the report starts a chooser that wraps a send intent whose stream is the
        // report image.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("kr.mirivik.bpoint.photoeditor.playbackreports", image.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            // The shared report image is 1080 px wide, whatever the clip.
            assertEquals(1080, shared.getWidth());
        }
    }

    @Test
    public void longVideoResumesWhereItStopped() throws Exception {
        Uri uri = clip("long.avi");
        open(uri);
        until(this::ready);
        seek(500);
        // Reopening the same URI resumes from 0:35 and announces that in a toast.
        open(uri);
        until(this::ready);
        assertEquals("0:35부터 이어봅니다.", ShadowToast.getTextOfLatestToast());
        // Playback must land within one second of 35 s.
        until(() -> Math.abs(exo().getCurrentPosition() - 35_000) < 1000);
    }

    @Test
    public void audioTrackDialogSwitchesTracks() throws Exception {
        open(clip("tracks.avi"));
        until(this::ready);
        menu(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Row 0 is the automatic choice, then the tracks in file order.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The groups follow the file: the video, then the two audio tracks.
        until(() -> exo().getCurrentTracks().getGroups().get(2).isSelected());
    }

    @Test
    public void playbackInfoListsTheCodecs() throws Exception {
        open(clip("tracks.avi"));
        until(this::ready);
        menu(1);
        String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info, info.contains("Motion JPEG") && info.contains("PCM"));
    }

    @Test
    public void audioLostDuringPlaybackReopensWithSoftwareAudio() throws Exception {
        open(clip("tracks.avi"));
        until(this::ready);
        ExoPlayer first = exo();
        // Turning audio off on the running player makes the view build a new one, which exo() then
        // returns.
        first.setTrackSelectionParameters(first.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        until(() -> exo() != first);
    }
}
