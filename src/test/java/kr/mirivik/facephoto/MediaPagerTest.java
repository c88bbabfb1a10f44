/*
 * The viewer's jobs, with MediaPager hosted by a plain activity over GalleryHome.Items: photos are
 * JPEGs the test writes (file: Uris, EXIF through ExifInterface) and decoded for real in NATIVE
 * graphics mode; the video page plays the video tests' MJPEG clip on Media3. Decodes and the info
 * read run on the pager's executor, so until() idles the main looper until their results land.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPagerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Activity activity;
    /**
     * Opaque red, green and blue, one per photo index.
     */
    private final int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    @Before public void start() { activity = Robolectric.buildActivity(Activity.class).setup().get(); }

    private GalleryHome.Item photo(String name, int color) throws Exception {
        File file = dir.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        // The video page below passes true in the same place where photos pass false.
        return new GalleryHome.Item(Uri.fromFile(file), name, "b", "앨범", false, 0, 0, ZoneId.systemDefault());
    }

    private List<GalleryHome.Item> photos() throws Exception {
        List<GalleryHome.Item> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) items.add(photo("p" + i + ".jpg", colors[i]));
        return items;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms; the final assert fails
        // if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(done.getAsBoolean());
    }

    private static android.view.View page(MediaPager viewer, int position) {
        // The pager's first child is a RecyclerView; the page's content is the first child of the
        // holder's item view, or null while that position is not bound.
        RecyclerView.ViewHolder page = ((RecyclerView) viewer.pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        return page == null ? null : ((ViewGroup) page.itemView).getChildAt(0);
    }

    /** The bitmap the page at position shows, null until bound and decoded. */
    private static Bitmap shown(MediaPager viewer, int position) {
        return page(viewer, position) == null ? null : ((CompareView) page(viewer, position)).before;
    }

    private static void swipe(android.view.View view) {
        // Starts at 90% of the width at mid-height and moves left in eight steps of 10% width, 10
        // ms apart, lifting at 10% of the width.
        long time = SystemClock.uptimeMillis(); float y = view.getHeight() / 2f, x = view.getWidth() * .9f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 8; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x - step * view.getWidth() * .1f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 90, MotionEvent.ACTION_UP, x - view.getWidth() * .8f, y, 0));
        // Two seconds of looper time let the page settle on the next position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test public void opensOnTheStartPhotoAndSwipesToTheNext() throws Exception {
        List<GalleryHome.Item> items = photos();
        MediaPager viewer = new MediaPager(activity, items, items.get(1).uri, (uri, preview) -> { }, () -> { });
        viewer.show();
        // Waits until the shown bitmap has the file's full 40 px width.
        until(() -> shown(viewer, 1) != null && shown(viewer, 1).getWidth() == 40);
        assertEquals(1, viewer.pager.getCurrentItem());
        assertTrue(near(colors[1], shown(viewer, 1).getPixel(20, 15)));
        swipe(viewer.pager);
        assertEquals(2, viewer.pager.getCurrentItem());
        assertEquals(items.get(2).uri, viewer.currentUri());
        until(() -> shown(viewer, 2) != null);
        assertTrue(near(colors[2], shown(viewer, 2).getPixel(20, 15)));
    }

    private static boolean near(int expected, int actual) {
        // Sums absolute red, green and blue differences and ignores alpha; under 24 allows JPEG
        // error, so 0xFFFF0000 against (250, 5, 3) gives 5+5+3 = 13 and passes.
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    @Test public void editHandsTheUriAndShownBitmapToTheEditor() throws Exception {
        List<GalleryHome.Item> items = photos();
        Object[] handed = new Object[2]; boolean[] closed = {false};
        // handed records the editor callback's Uri and preview bitmap; closed records that the
        // second callback ran.
        MediaPager viewer = new MediaPager(activity, items, items.get(2).uri, (uri, preview) -> { handed[0] = uri; handed[1] = preview; }, () -> closed[0] = true);
        viewer.show();
        until(() -> shown(viewer, 2) != null);
        viewer.edit.performClick();
        assertEquals(items.get(2).uri, handed[0]);
        // The preview handed over must be the shown photo's pixels, here the third photo's blue.
        assertTrue(near(colors[2], ((Bitmap) handed[1]).getPixel(5, 5)));
        assertTrue(closed[0]);
        // Editing must also close the viewer.
        assertFalse(viewer.isShowing());
    }

    @Test public void photoInfoShowsTheExifDateAndSize() throws Exception {
        GalleryHome.Item item = photo("info.jpg", colors[0]);
        ExifInterface exif = new ExifInterface(new File(item.uri.getPath()));
        // EXIF stores the date as "2021:03:04 05:06:07"; the dialog is expected to show it with
        // dots in the date.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:03:04 05:06:07");
        exif.saveAttributes();
        MediaPager viewer = new MediaPager(activity, Arrays.asList(item), item.uri, (uri, preview) -> { }, () -> { });
        viewer.show();
        info(viewer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The info is read on the pager's executor, so the message is polled until both the date
        // and the 40 × 30 size appear.
        until(() -> {
            String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            return text.contains("2021.03.04 05:06:07") && text.contains("40 × 30 px");
        });
    }

    private static android.view.View info(MediaPager viewer) {
        ArrayList<android.view.View> found = new ArrayList<>();
        ((ViewGroup) viewer.edit.getParent()).findViewsWithText(found, "사진 정보", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test public void refreshAfterAReloadKeepsTheCurrentPhoto() throws Exception {
        List<GalleryHome.Item> items = photos();
        MediaPager viewer = new MediaPager(activity, items, items.get(1).uri, (uri, preview) -> { }, () -> { });
        viewer.show();
        viewer.hide();
        List<GalleryHome.Item> reloaded = new ArrayList<>(items);
        // A new first item shifts the old index 1 to 2, so keeping the same photo means the
        // current item must become 2.
        reloaded.add(0, photo("new.jpg", 0xFFFFFFFF));
        viewer.refresh(reloaded);
        assertEquals(2, viewer.pager.getCurrentItem());
        assertEquals(items.get(1).uri, viewer.currentUri());
        until(() -> shown(viewer, 2) != null);
        assertTrue(near(colors[1], shown(viewer, 2).getPixel(20, 15)));
        // The viewer was hidden before the refresh, and the refresh is expected to make its window
        // visible again.
        assertEquals(android.view.View.VISIBLE, viewer.getWindow().getDecorView().getVisibility());
    }

    @Test public void zoomDetailIsDecodedThroughTheExifRotation() throws Exception {
        File file = dir.newFile("turned.jpg");
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = new Paint(); int[] quarters = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        // Quarters of the 80 × 40 bitmap, each 40 × 20: red top left, green top right, blue bottom
        // left, white bottom right.
        for (int i = 0; i < 4; i++) { paint.setColor(quarters[i]); canvas.drawRect(i % 2 * 40, i / 2 * 20, i % 2 * 40 + 40, i / 2 * 20 + 20, paint); }
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        ExifInterface exif = new ExifInterface(file);
        // With ROTATE_90 the photo shows as 40 wide and 80 tall, which is the width the test waits
        // for.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        GalleryHome.Item item = new GalleryHome.Item(Uri.fromFile(file), "turned.jpg", "b", "앨범", false, 0, 0, ZoneId.systemDefault());
        MediaPager viewer = new MediaPager(activity, Arrays.asList(item), item.uri, (uri, preview) -> { }, () -> { });
        viewer.show();
        until(() -> shown(viewer, 0) != null && shown(viewer, 0).getWidth() == 40);
        CompareView view = (CompareView) page(viewer, 0);
        // Turned clockwise, the file's lower left quarter is the shown upper left.
        view.zoomRegion.accept(new RectF(0, 0, .5f, .5f));
        until(() -> view.detailBitmap != null);
        assertEquals(20, view.detailBitmap.getWidth()); assertEquals(40, view.detailBitmap.getHeight());
        assertTrue(near(Color.BLUE, view.detailBitmap.getPixel(10, 20)));
    }

    @Test public void videoPagePlaysAndClosesWithTheViewer() throws Exception {
        File clip = new File(activity.getCacheDir(), "clip.avi");
        // Copies the MJPEG clip from test resources into the cache directory so it plays from a
        // file Uri.
        try (InputStream in = getClass().getResourceAsStream("/video/mjpeg.avi")) { Files.copy(in, clip.toPath()); }
        GalleryHome.Item video = new GalleryHome.Item(Uri.fromFile(clip), "clip.avi", "b", "앨범", true, 0, 0, ZoneId.systemDefault());
        MediaPager viewer = new MediaPager(activity, Arrays.asList(photo("p.jpg", colors[0]), video), video.uri, (uri, preview) -> { }, () -> { });
        viewer.show();
        until(() -> page(viewer, 1) != null);
        AlbumVideoView player = (AlbumVideoView) page(viewer, 1);
        // Reads the private exo field by reflection; it stays null until the page creates its
        // player.
        Field field = AlbumVideoView.class.getDeclaredField("exo"); field.setAccessible(true);
        until(() -> exo(field, player) != null);
        // TextureView gives no Surface here: frames go to one that counts them.
        int[] frames = {0};
        exo(field, player).setVideoSurface(new Surface(new SurfaceTexture(0)) {
            @Override public boolean isValid() { return true; }
            @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)); }
            @Override public void unlockCanvasAndPost(Canvas canvas) { frames[0]++; }
        });
        // begin() hid the video's bar, and the pager's with it; the edit button is hidden on videos.
        assertEquals(View.GONE, ((View) viewer.edit.getParent()).getVisibility());
        assertEquals(View.GONE, viewer.edit.getVisibility());
        // Up to 3000 rounds, each sleeping 1 ms and advancing the looper 20 ms, until playback
        // reaches STATE_ENDED.
        for (int i = 0; i < 3000 && exo(field, player).getPlaybackState() != Player.STATE_ENDED; i++) {
            Thread.sleep(1); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(Player.STATE_ENDED, exo(field, player).getPlaybackState());
        // The surface counts a frame on each unlockCanvasAndPost, so at least one decoded frame
        // must have been drawn.
        assertTrue(frames[0] > 0);
        viewer.dismiss();
        // Dismissing the viewer must leave the page's player field null.
        assertNull(exo(field, player));
    }

    private static ExoPlayer exo(Field field, AlbumVideoView player) {
        // Turns a reflection access failure into an AssertionError.
        try { return (ExoPlayer) field.get(player); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }
}
