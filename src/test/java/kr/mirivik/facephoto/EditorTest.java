/*
 * Drives MainActivity end to end under Robolectric, over PNG photos that photo draws into a
 * temporary folder and that a FolderMediaStore serves under the "media" authority. Each test draws
 * its photos first and then calls start or edit. start registers the provider and builds the
 * activity, and uriOf then turns each file into a content Uri by looking up its display name.
 * Background work is awaited with until, which idles the main looper and polls a condition for up
 * to a minute. A render counts as finished once activity.editorShown equals the expected Uri.
 * Assertions compare the CompareView's before and after bitmaps pixel by pixel inside boxes drawn
 * around the faces.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The photo editor's jobs, from MainActivity over drawn photos served by FolderMediaStore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class EditorTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  MainActivity activity;
  /**
   * Starting modification time in milliseconds. Each photo call adds a minute before stamping its
   * file, so the first file gets 1_700_000_060_000 and each later file is strictly newer.
   */
  private long modified = 1_700_000_000_000L;

  /**
   * ML Kit has to be ready before the activity starts. DeviceSetup only runs the init provider
   * when the process-wide context does not exist yet.
   */
  @Before public void mlKit() {
    DeviceSetup.mlKit();
  }

  /** A 480x360 photo in folder with faces drawn as the ML Kit stand-in reads them; closed eyes are thin lines. */
  File photo(String folder, String name, int faces, boolean open) throws Exception {
    // The folder argument becomes a subdirectory of the temporary root, so two folder names give
    // two separate directories.
    File file = new File(new File(temp.getRoot(), folder), name);
    file.getParentFile().mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(FaceEngineTest.BACKGROUND);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (int i = 0; i < faces; i++) {
      // Spreads the faces evenly across the width: one face sits at x 240, and two faces sit at
      // 160 and 320. All of them are centred on y 180 with size 70.
      float cx = 480f * (i + 1) / (faces + 1);
      FaceEngineTest.drawFace(canvas, cx, 180, 70);
      // The loop body runs only when open is false. side -1 and +1 place the two eyes 28 px left
      // and right of the face centre, so a lone face has eyes near x 212 and x 268.
      for (int side = -1; side <= 1 && !open; side += 2) {
        paint.setColor(0xffe0b090);
        canvas.drawRect(cx + side * 28 - 13, 164, cx + side * 28 + 13, 180, paint);
        paint.setColor(0xff2a1a10);
        canvas.drawRect(cx + side * 28 - 11, 171, cx + side * 28 + 11, 172, paint);
      }
    }
    // PNG is lossless, so the pixel values drawn here come back unchanged when the app decodes the
    // file.
    try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    file.setLastModified(modified += 60_000);
    return file;
  }

  private MainActivity start() {
    // Registering under "media", the authority that MediaStore URIs use, sends the activity's
    // MediaStore queries to the folder-backed provider.
    ContentProviderController.of(new FolderMediaStore(temp.getRoot())).create("media");
    // Granting both read permissions up front lets the gallery load without a permission prompt.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    // setup() drives the activity through create, start and resume. The result is kept in the
    // field so the helpers and tests can reach it.
    return activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
  }

  Uri uriOf(File file) {
    // Matches on the file name only, without the folder. The tests give every photo a distinct
    // name.
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id"},
        MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{file.getName()}, null)) {
      // Assumes a row exists. If no row matches, getLong throws.
      cursor.moveToFirst();
      // rendered compares this Uri with equals, so it must be built the same way the app builds
      // its own Uri: the primary external images volume plus the _id.
      return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, cursor.getLong(0));
    }
  }

  /** Starts the app and opens the editor over these photos, then waits for the first render. */
  void edit(File... files) throws Exception {
    start();
    Uri[] album = new Uri[files.length];
    for (int i = 0; i < files.length; i++) album[i] = uriOf(files[i]);
    activity.openEditor(List.of(album), 0, null);
    rendered(album[0]);
  }

  void rendered(Uri uri) throws InterruptedException {
    until(() -> uri.equals(activity.editorShown));
  }

  /**
   * Polls on the wall clock with a 60-second deadline. Each pass runs posted main-thread
   * callbacks, checks the condition, then sleeps 10 ms so background threads can progress.
   */
  void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  static View find(View root, Predicate<View> match) {
    // Depth-first search. A view that matches but is not shown is skipped, and its children are
    // still searched.
    if (match.test(root) && root.isShown()) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), match);
        if (found != null) return found;
      }
    return null;
  }

  static Predicate<View> text(String text) {
    // Prefix match, so a label followed by more text, such as a count, still matches.
    return view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(text);
  }

  void click(String text) throws InterruptedException {
    View root = activity.getWindow().getDecorView();
    // Waits until the label is visible, then searches again to click it. The first result is not
    // kept outside the lambda.
    until(() -> find(root, text(text)) != null);
    find(root, text(text)).performClick();
  }

  /** Pixels that differ between the two bitmaps inside the box. */
  static int changed(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
    int count = 0;
    // The box is half-open, excluding right and bottom. Both bitmaps must cover the box, or
    // getPixel throws.
    for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) if (a.getPixel(x, y) != b.getPixel(x, y)) count++;
    return count;
  }

  static int luma(int color) {
    // Luma with 0.299/0.587/0.114 weights scaled by 1000 and integer division. White gives 255 and
    // black gives 0.
    return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
  }

  @Test public void photoOpenedFromTheGalleryShowsItsRetouchBesideTheOriginalWithTheOutline() throws Exception {
    photo("Trip", "face.png", 1, true);
    start();
    until(() -> find(activity.gallery.grid, view -> "face.png".equals(String.valueOf(view.getContentDescription()))) != null);
    find(activity.gallery.grid, view -> "face.png".equals(String.valueOf(view.getContentDescription()))).performClick();
    until(() -> ShadowDialog.getLatestDialog() instanceof MediaPager);
    ((MediaPager) ShadowDialog.getLatestDialog()).edit.performClick();
    rendered(activity.editorAlbum.get(0));
    CompareView compare = activity.compare;
    assertEquals(CompareView.FACE, compare.mode);
    // The box from x 170 to 310 and y 89 to 271 surrounds the lone face at (240, 180) and must
    // differ in more than 500 pixels. The left strip up to x 120 must stay identical, so the
    // retouch stays near the face.
    assertTrue(changed(compare.before, compare.after, 170, 89, 310, 271) > 500);
    assertEquals(0, changed(compare.before, compare.after, 0, 0, 120, 360));
    // Measures and lays out by hand at 400x600, so draw produces a frame without any window pass.
    compare.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    compare.layout(0, 0, 400, 600);
    Bitmap screen = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
    compare.draw(new Canvas(screen));
    int outline = 0;
    // Scans only the right half, x 200 to 400. A pixel counts when its summed channel distance
    // from 0x99E8C8 is under 30.
    for (int y = 0; y < 600; y++) for (int x = 200; x < 400; x++) {
      int c = screen.getPixel(x, y);
      if (Math.abs(Color.red(c) - 0x99) + Math.abs(Color.green(c) - 0xE8) + Math.abs(Color.blue(c) - 0xC8) < 30) outline++;
    }
    assertTrue("outline pixels " + outline, outline > 50);
  }

  @Test public void swipeMovesToTheNextPhotoAndTheFilmstripFollows() throws Exception {
    File first = photo("Trip", "a.png", 1, true), second = photo("Trip", "b.png", 1, true);
    edit(first, second);
    CompareView compare = activity.compare;
    compare.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    compare.layout(0, 0, 400, 600);
    long now = SystemClock.uptimeMillis();
    // A leftward swipe from x 350 to x 40, drifting 5 px down over 100 ms.
    compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 350, 300, 0));
    compare.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 302, 0));
    compare.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 40, 305, 0));
    rendered(uriOf(second));
    assertEquals(1, activity.editorIndex);
    assertEquals(1, activity.filmstrip.selected);
  }

  @Test public void strengthChangeIsKeptAndSeenAgainAfterReopening() throws Exception {
    File file = photo("Trip", "a.png", 1, true);
    edit(file);
    // until checks identity, so a new after bitmap object marks a new render.
    Bitmap before = activity.compare.after;
    SeekBar smooth = activity.strengths[0], second = activity.strengths[1];
    smooth.setProgress(90);
    // setProgress alone does not call onStopTrackingTouch, so the listener is called directly, as
    // a finger release would.
    shadowOf(smooth).getOnSeekBarChangeListener().onStopTrackingTouch(smooth);
    // The second bar is let go before the first change's render arrives.
    second.setProgress(25);
    shadowOf(second).getOnSeekBarChangeListener().onStopTrackingTouch(second);
    until(() -> activity.compare.after != before && activity.editorShown != null);
    assertTrue(changed(before, activity.compare.after, 170, 89, 310, 271) > 100);
    // Back leaves the editor. Reopening the same photo must restore both settings, 90 and 25, from
    // what was kept.
    activity.onBackPressed();
    activity.openEditor(List.of(uriOf(file)), 0, null);
    rendered(uriOf(file));
    assertEquals(90, activity.strengths[0].getProgress());
    assertEquals(90, activity.editorSettings[0]);
    assertEquals(25, activity.editorSettings[1]);
  }

  @Test public void editorShowsAgainAfterTheCameraScreen() throws Exception {
    File file = photo("Trip", "a.png", 1, true);
    edit(file);
    activity.onBackPressed();
    // The camera permission is granted just before camera() opens that screen.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    activity.camera();
    activity.closeCamera();
    activity.openEditor(List.of(uriOf(file)), 0, null);
    rendered(uriOf(file));
    assertTrue(activity.compare.isShown());
  }

  @Test public void closedEyesTakeOpenEyesFromADonorPhotoOfTheSamePerson() throws Exception {
    File closed = photo("Trip", "closed.png", 1, false), open = photo("Trip", "open.png", 1, true);
    edit(closed, open);
    // Before any fix, the scan flags a closed eye. The pixel at (212, 168) is on the painted box
    // above the lid bar, so its luma is over 150.
    assertTrue(PortraitEngine.hasClosedEye(activity.editorScan));
    assertTrue(luma(activity.compare.after.getPixel(212, 168)) > 150);
    click("눈 가져오기");
    // The filmstrip must show two tiles. The second tile is open.png, which is then tapped as the
    // donor.
    until(() -> activity.filmstrip.tiles.getChildCount() == 2);
    activity.filmstrip.tiles.getChildAt(1).performClick();
    // Once the donor's eyes are applied, the pixels above both lid bars, at x 212 and x 268, turn
    // darker than luma 110.
    until(() -> activity.editorShown != null && luma(activity.compare.after.getPixel(212, 168)) < 110);
    assertTrue(luma(activity.compare.after.getPixel(268, 168)) < 110);
    // The library keeps open.png as the donor for closed.png, and the editor stays on index 0.
    assertEquals(uriOf(open), activity.library.donor(uriOf(closed)));
    assertEquals(0, activity.editorIndex);
    // The zoomed check shows the eye as the editor does: opened from the donor.
    activity.compare.zoomRegion.accept(new RectF(180 / 480f, 140 / 360f, 244 / 480f, 196 / 360f));
    click("부위 확인");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    until(() -> find(dialog.getWindow().getDecorView(), text("오른쪽 눈 · 원본")) != null);
    // The dialog's content view is itself a CompareView holding the cropped zone.
    CompareView zone = (CompareView) shadowOf(dialog).getView();
    RectF eye = new RectF();
    // The eye's bounds come from the zone's own scan, in the zone's own pixel coordinates.
    zone.scan.path(PortraitEngine.EYES[1]).computeBounds(eye, true);
    // Above the closed lids' line, as at (212, 168) in the editor.
    assertTrue(luma(zone.before.getPixel((int) eye.centerX(), (int) eye.centerY() - 4)) > 150);
    assertTrue(luma(zone.after.getPixel((int) eye.centerX(), (int) eye.centerY() - 4)) < 110);
  }

  @Test public void aFacePickedInATwoFacePhotoIsRetouched() throws Exception {
    edit(photo("Trip", "two.png", 2, true));
    // Two faces are found, and the whole frame stays unchanged until one face is picked.
    assertEquals(2, activity.editorScan.count);
    assertEquals(0, changed(activity.compare.before, activity.compare.after, 0, 0, 480, 360));
    click("얼굴 선택");
    // The box from x 70 to 250 covers the left face at x 160. The right face at x 320, past x 250,
    // must stay untouched.
    activity.compare.pickFace.accept(new RectF(70 / 480f, 70 / 360f, 250 / 480f, 290 / 360f));
    until(() -> activity.editorShown != null && activity.editorScan.valid());
    assertTrue(changed(activity.compare.before, activity.compare.after, 90, 89, 230, 271) > 500);
    assertEquals(0, changed(activity.compare.before, activity.compare.after, 250, 0, 480, 360));
  }

  @Test public void zoomedCheckShowsTheEyesZone() throws Exception {
    edit(photo("Trip", "a.png", 1, true));
    RectF eye = new RectF();
    activity.editorScan.path(PortraitEngine.EYES[0]).computeBounds(eye, true);
    // Grows the eye's bounds by 30 px on every side, then divides by 480 and 360 to get normalized
    // coordinates.
    activity.compare.zoomRegion.accept(new RectF((eye.left - 30) / 480, (eye.top - 30) / 360, (eye.right + 30) / 480, (eye.bottom + 30) / 360));
    click("부위 확인");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    until(() -> find(dialog.getWindow().getDecorView(), text("왼쪽 눈 · 원본")) != null);
    CompareView zone = (CompareView) shadowOf(dialog).getView();
    // The zone is a crop narrower than the photo, its retouch changes more than 500 pixels, and
    // its scan finds the one face.
    assertTrue(zone.before.getWidth() < 480);
    assertTrue(changed(zone.before, zone.after, 0, 0, zone.before.getWidth(), zone.before.getHeight()) > 500);
    assertEquals(1, zone.scan.count);
  }

  @Test public void recentWorkReturnsToTheLastEditedFolder() throws Exception {
    // Both photos are drawn without faces, because only their folders matter here.
    photo("Trip", "a.png", 0, true);
    photo("Home", "b.png", 0, true);
    start();
    click("앨범");
    // Album tiles are recognized by a content description that starts with the folder name.
    Predicate<View> homeAlbum = view -> String.valueOf(view.getContentDescription()).startsWith("Home");
    until(() -> find(activity.gallery.grid, homeAlbum) != null);
    find(activity.gallery.grid, homeAlbum).performClick();
    until(() -> activity.gallery.photoCount() == 1);
    Uri edited = activity.gallery.photoAt(0);
    activity.openEditor(List.of(edited), 0, null);
    rendered(edited);
    // Two backs: the first leaves the editor. The following wait expects the Home album tile in
    // the grid again.
    activity.onBackPressed();
    activity.onBackPressed();
    until(() -> find(activity.gallery.grid, homeAlbum) != null);
    // Resuming must reopen exactly the edited photo as a one-photo album, with the gallery still
    // showing Home's single photo.
    click("최근 작업 이어보기");
    rendered(edited);
    assertEquals(List.of(edited), activity.editorAlbum);
    assertEquals(1, activity.gallery.photoCount());
  }
}
