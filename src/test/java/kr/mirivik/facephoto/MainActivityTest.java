/*
 * Drives MainActivity under Robolectric over a temporary "Trip" folder: helpers write small JPEG
 * photos, PNG faces and zero-filled video files with chosen modification times, serve() then
 * registers FolderMediaStore over the whole temporary root, and start() builds the activity with
 * or without media permissions. Gallery loading runs on executors, so until() alternates idling
 * the main looper with short sleeps and polls a condition, for at most 30 seconds. rows(), find(),
 * tile() and findDescribed() read the grid and dialog view trees by text or content description,
 * and the tests click through them as a user would and check what the grid or viewer then shows.
 * Files must be written before serve() runs, since the provider is created only once per test.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The gallery's jobs, started from MainActivity over a folder served by FolderMediaStore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The "Trip" album folder under the temporary root; every photo, face and video helper writes
   * into it.
   */
  private File folder;
  private MainActivity activity;
  private ActivityController<MainActivity> controller;
  /**
   * Set by serve() so the provider is registered only once, even though uriOf() and start() both
   * call serve().
   */
  private boolean served;

  @Before public void media() throws Exception {
    folder = temp.newFolder("Trip");
    DeviceSetup.mlKit();
  }

  private void photo(String name, LocalDateTime when) throws Exception {
    File file = new File(folder, name);
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3080c0);
    try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
    // Converts the local date-time through the system zone to epoch millis; the date headers the
    // tests expect are those local dates.
    file.setLastModified(when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  /** A face drawn as the ML Kit stand-in reads one, with open or closed (thin line) eyes. */
  private void face(String name, LocalDateTime when, int skin, boolean open) throws Exception {
    File file = new File(folder, name);
    Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(0xff3a6ea5);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(skin);
    // The same geometry as drawFace with cx 240, cy 180 and r 70: the oval spans 170 to 310 by 89
    // to 271, and the eyes sit 28 px (0.4r) either side of centre.
    canvas.drawOval(new RectF(170, 89, 310, 271), paint);
    paint.setColor(0xff2a1a10);
    for (int side = -1; side <= 1; side += 2) {
      float x = 240 + side * 28;
      canvas.drawOval(new RectF(x - 15, 153, x + 15, 159), paint);
      // An open eye is 11 px tall (166 to 177); a closed one is a 1 px line from 171 to 172, so
      // the two differ only in eye height.
      canvas.drawOval(open ? new RectF(x - 11, 166, x + 11, 177) : new RectF(x - 11, 171, x + 11, 172), paint);
    }
    paint.setColor(0xffc02030);
    canvas.drawOval(new RectF(215, 218, 265, 232), paint);
    // PNG keeps the drawn pixels exact, where the plain photos use JPEG.
    try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    file.setLastModified(when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  private void video(String name, LocalDateTime when) throws Exception {
    File file = new File(folder, name);
    // The content is 64 zero bytes; the grid is still expected to list it, by its .mp4 name, as a
    // video tile.
    Files.write(file.toPath(), new byte[64]);
    file.setLastModified(when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  /** Serves the folder's files as the media database, once they are written. */
  private void serve() {
    // The provider covers the whole temporary root, so the Trip folder and any folder a test adds
    // beside it, such as Pictures, are all served under the "media" authority.
    if (!served) ContentProviderController.of(new FolderMediaStore(temp.getRoot())).create("media");
    served = true;
  }

  private Uri uriOf(String name) {
    serve();
    // Looks the file up by display name and builds an image content Uri from its _id; the name
    // must exist, or moveToFirst fails and getLong throws.
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id"},
        MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
      cursor.moveToFirst();
      return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, cursor.getLong(0));
    }
  }

  private MainActivity start(Intent intent, boolean granted) {
    serve();
    // With granted false no media permission is given, so the activity starts without access and
    // asks for it.
    if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    // setup() takes the activity through create, start and resume; the controller is kept so a
    // test can pause and resume it later.
    activity = (controller = Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
    return activity;
  }

  private MainActivity start() { return start(new Intent(app, MainActivity.class), true); }

  /** Runs the main looper while the gallery's executors work, until done holds. */
  private void until(BooleanSupplier done) throws InterruptedException {
    // The 30 s deadline is wall-clock time; the 10 ms sleep lets the gallery's background threads
    // progress between looper idles, and a timeout reports the grid's current rows.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out; rows " + (activity == null ? null : rows()));
  }

  /** The grid's rows as shown: date headers by their text, tiles by their description. */
  private List<String> rows() {
    List<String> rows = new ArrayList<>();
    ViewGroup grid = activity.gallery.grid;
    for (int i = 0; i < grid.getChildCount(); i++) {
      View child = grid.getChildAt(i);
      // Date headers are TextViews and give their text; tiles give their content description, or
      // "null" when they have none.
      rows.add(child instanceof TextView ? ((TextView) child).getText().toString() : String.valueOf(child.getContentDescription()));
    }
    return rows;
  }

  private View find(View root, String text) {
    // Requires isShown, so a view with the same text that is hidden is skipped; the search is
    // depth-first and returns the first match.
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  private View tile(String description) {
    ViewGroup grid = activity.gallery.grid;
    for (int i = 0; i < grid.getChildCount(); i++)
      if (String.valueOf(grid.getChildAt(i).getContentDescription()).startsWith(description)) return grid.getChildAt(i);
    throw new AssertionError(description + " not in " + rows());
  }

  private void click(String text) throws InterruptedException {
    // Waits for a shown view with the text, then searches again and clicks that view.
    until(() -> find(activity.gallery, text) != null);
    find(activity.gallery, text).performClick();
  }

  private String name(Uri uri) {
    try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
      // Returns null when the Uri has no row.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  private Uri viewerUri() throws InterruptedException {
    // Waits until the latest dialog is a showing MediaPager before asking it for its current Uri.
    until(() -> ShadowDialog.getLatestDialog() instanceof MediaPager && ShadowDialog.getLatestDialog().isShowing());
    return ((MediaPager) ShadowDialog.getLatestDialog()).currentUri();
  }

  @Test public void galleryListsPhotosAndVideosByDate() throws Exception {
    photo("a.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    video("c.mp4", LocalDateTime.of(2024, 5, 2, 12, 0));
    photo("b.jpg", LocalDateTime.of(2024, 5, 3, 9, 0));
    start();
    until(() -> rows().size() == 6);
    // Newest date first, each date header followed by its items; the video tile's description
    // carries an extra word after its name.
    assertEquals(List.of("2024년 5월 3일", "b.jpg", "2024년 5월 2일", "c.mp4 동영상", "2024년 5월 1일", "a.jpg"), rows());
  }

  @Test public void albumsTabShowsTheFolderAndOpensIt() throws Exception {
    photo("a.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    photo("b.jpg", LocalDateTime.of(2024, 5, 3, 9, 0));
    start();
    click("앨범");
    // The album tile reads as the folder name and its item count, here two photos.
    until(() -> rows().equals(List.of("Trip · 2")));
    tile("Trip · 2").performClick();
    until(() -> rows().equals(List.of("b.jpg", "a.jpg")));
  }

  @Test public void searchByNameFindsAPhoto() throws Exception {
    photo("beach.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    photo("city.jpg", LocalDateTime.of(2024, 5, 3, 9, 0));
    start();
    click("검색");
    activity.gallery.search.setText("beach");
    until(() -> rows().equals(List.of("beach.jpg")));
  }

  @Test public void burstRecommendationOpensTheOpenEyedPhotoClosestToTheOthers() throws Exception {
    LocalDateTime at = LocalDateTime.of(2024, 5, 1, 10, 0);
    // Four shots two seconds apart form one burst; closed1, open and closed2 share one skin tone,
    // while brighter.png has lighter skin.
    face("closed1.png", at, 0xffe0b090, false);
    face("open.png", at.plusSeconds(2), 0xffe0b090, true);
    face("closed2.png", at.plusSeconds(4), 0xffe0b090, false);
    face("brighter.png", at.plusSeconds(6), 0xfff0c4a4, true);
    start();
    click("촬영 모음");
    until(() -> rows().equals(List.of("2024.05.01 · 4장")));
    tile("2024.05.01 · 4장").performClick();
    until(() -> rows().size() == 4);
    click("대표 추천");
    // Of the two open-eyed shots, open.png matches the skin tone of both closed shots while
    // brighter.png does not, so open.png is expected.
    assertEquals("open.png", name(viewerUri()));
  }

  @Test public void tapOpensTheViewer() throws Exception {
    photo("a.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    photo("b.jpg", LocalDateTime.of(2024, 5, 3, 9, 0));
    start();
    until(() -> rows().size() == 4);
    tile("a.jpg").performClick();
    assertEquals("a.jpg", name(viewerUri()));
  }

  @Test public void selectionMadeIntoAMovieOpensMovieActivity() throws Exception {
    photo("a.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    photo("b.jpg", LocalDateTime.of(2024, 5, 3, 9, 0));
    photo("c.jpg", LocalDateTime.of(2024, 5, 4, 9, 0));
    start();
    until(() -> rows().size() == 6);
    // A long click starts a selection with a.jpg and the plain click then adds c.jpg, leaving
    // b.jpg out.
    tile("a.jpg").performLongClick();
    tile("c.jpg").performClick();
    click("영상 만들기");
    until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(MovieActivity.class.getName(), started.getComponent().getClassName());
    List<String> shots = new ArrayList<>();
    // The started intent's "project" extra names a MoviePlan that is loaded back, and its shots
    // must be a.jpg then c.jpg in that order.
    for (MoviePlan.Shot shot : MoviePlan.load(activity, started.getStringExtra("project")).shots) shots.add(name(shot.uri));
    assertEquals(List.of("a.jpg", "c.jpg"), shots);
  }

  @Test public void sharedImageOpensInTheViewer() throws Exception {
    photo("a.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    photo("b.jpg", LocalDateTime.of(2024, 5, 3, 9, 0));
    // uriOf() already serves the folder, so the shared Uri is a real content Uri when the activity
    // starts with ACTION_SEND.
    Uri shared = uriOf("b.jpg");
    start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared), true);
    assertEquals(shared, viewerUri());
  }

  @Test public void mediaPermissionDeniedThenGrantedRefreshesTheGrid() throws Exception {
    photo("a.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    start(new Intent(app, MainActivity.class), false);
    until(() -> shadowOf(activity).getLastRequestedPermission() != null);
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    // The request code is the one the activity is expected to use for its media request.
    assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);
    int[] denied = new int[asked.length];
    // Every asked permission is answered as denied, which should leave the grid replaced by the
    // access prompt text.
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    activity.onRequestPermissionsResult(34, asked, denied);
    until(() -> find(activity.gallery, "사진과 동영상을 보려면 접근을 허용하세요.") != null);
    shadowOf(app).grantPermissions(asked);
    // A new int[] is all zeros, and 0 is PERMISSION_GRANTED, so this answers every permission as
    // granted.
    activity.onRequestPermissionsResult(34, asked, new int[asked.length]);
    until(() -> rows().equals(List.of("2024년 5월 1일", "a.jpg")));
    assertTrue(activity.gallery.grid.isShown());
    // Taken away and given again in the system settings: coming back reloads the gallery each time.
    shadowOf(app).denyPermissions(asked);
    // A pause and resume stands in for returning from system settings; the gallery must re-check
    // access each time it resumes.
    controller.pause().resume();
    until(() -> find(activity.gallery, "사진과 동영상을 보려면 접근을 허용하세요.") != null);
    shadowOf(app).grantPermissions(asked);
    controller.pause().resume();
    until(() -> rows().equals(List.of("2024년 5월 1일", "a.jpg")));
  }

  /** Taps the row or button of the latest dialog that shows the text, once it shows. */
  private void tap(String text) throws InterruptedException {
    until(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
  }

  /** Picks "앨범으로 보기" in the network browser's folder menu, shown once the listing has the file. */
  private void openListingAsAlbum(String file) throws InterruptedException {
    until(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), file) != null);
    // The listing is shown once the expected file name appears in the latest dialog; its folder
    // menu button is found by content description.
    View menuButton = findDescribed(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "폴더 메뉴");
    menuButton.performClick();
    android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
    ((MenuBuilder) menu).performItemAction(menu.findItem(1), 0);
  }

  private View findDescribed(View root, String description) {
    // String.valueOf turns a missing description into "null", so a null description never throws
    // here.
    if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = findDescribed(((ViewGroup) root).getChildAt(i), description);
        if (found != null) return found;
      }
    return null;
  }

  @Test public void networkButtonOpensSavedConnectionsAndASambaFolderOpensAsTheAlbum() throws Exception {
    start();
    // The connection is built from the smb.host, smb.port and smb.share system properties with
    // empty user name and password, so those properties must be set for this test to reach a
    // server.
    NetworkShare.configure(activity, null, "사진", "smb://" + System.getProperty("smb.host") + ":" + System.getProperty("smb.port")
        + "/" + System.getProperty("smb.share"), "", "", true);
    click("네트워크 폴더");
    tap("사진");
    tap(System.getProperty("smb.share"));
    openListingAsAlbum("photo.jpg");
    // The opened share shows its files without date headers, in the listed order.
    until(() -> rows().equals(List.of("beach.png", "clip.mp4 동영상", "photo.jpg")));
  }

  @Test public void linkedLocalFolderPickedThroughRequest641Opens() throws Exception {
    File pictures = temp.newFolder("Pictures");
    photo("local.jpg", LocalDateTime.of(2024, 5, 1, 10, 0));
    // Moves the photo out of Trip into Pictures, so only the linked folder holds it.
    Files.move(new File(folder, "local.jpg").toPath(), new File(pictures, "local.jpg").toPath());
    NetworkFoldersTest.LocalDocuments.base = temp.getRoot();
    Robolectric.setupContentProvider(NetworkFoldersTest.LocalDocuments.class, "kr.mirivik.test.documents");
    start();
    // Hands the activity a tree Uri for Pictures under the test documents authority, as a folder
    // picker result for request 641.
    activity.onActivityResult(641, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("kr.mirivik.test.documents", "Pictures")));
    openListingAsAlbum("local.jpg");
    until(() -> rows().equals(List.of("local.jpg")));
  }
}
