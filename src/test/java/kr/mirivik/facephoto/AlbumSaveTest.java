/*
 * Drives the album save end to end. Photos are drawn, written as JPEGs with a location under a
 * temporary folder, and served as the "media" provider by a FolderMediaStore subclass.
 * MainActivity's editor then opens the review, and the review's confirmation starts a BatchExport
 * job. The helpers share the activity, the write latch and the single export thread: review()
 * starts the app on first use, save() returns the job's id, and done() and until() poll
 * BatchExport.journal while stepping the main looper. The tests check the review's counts, the
 * written files and their EXIF, the queue dialog, a pause and resume from the notification, and a
 * retry that rescans.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.work.Configuration;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The album save's jobs from MainActivity over drawn photos served by FolderMediaStore; WorkManager
 * runs the export on its own thread, as on a phone (the engine's scans refuse the main thread).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AlbumSaveTest {
  /**
   * Root for both sides of the store: photo() writes sources under Trip, and saved() reads outputs
   * under Pictures.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * WorkManager runs every worker on this one thread while the test steps the main looper; close()
   * waits on it before the work database is closed.
   */
  private final ExecutorService exports = Executors.newSingleThreadExecutor();
  /**
   * Set by start(); activity stays null until then, which review() uses to start the app only once
   * per test.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Built from the first start intent that notification() drains, then reused for every later
   * start command.
   */
  private ServiceController<SystemForegroundService> foreground;
  /** Holds the export's first write until the test lets it go, so a pause can land mid-job. */
  private CountDownLatch firstWrite = new CountDownLatch(0);

  /**
   * DeviceSetup.mlKit runs before WorkManager is set up, with the export thread for workers and a
   * SynchronousExecutor for WorkManager's own tasks; PRESERVE_EXECUTORS keeps these two instead of
   * the helper's defaults.
   */
  @Before public void device() {
    DeviceSetup.mlKit();
    WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(exports)
        .setTaskExecutor(new SynchronousExecutor()).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
  }

  /** The worker's thread ends first: WorkManager records each finished run on it. */
  @After public void close() throws InterruptedException {
    exports.shutdown();
    // If a worker is still running after 60 seconds, awaitTermination just returns false and the
    // database is closed anyway.
    exports.awaitTermination(60, TimeUnit.SECONDS);
    WorkManagerTestInitHelper.closeWorkDatabase();
  }

  /** A drawn JPEG in Trip with a location: faces as FaceEngineTest draws them, closed eyes as thin lines. */
  private Uri photo(String name, int faces, boolean open) throws Exception {
    // The face bitmap comes first; a faceless photo paints over it, and closed eyes are drawn on
    // top of its faces.
    Bitmap bitmap = FaceEngineTest.photo(faces);
    Paint paint = new Paint();
    if (faces == 0) { // a landscape: sky, a green hill and a sun whose yellow passes the skin test
      Canvas land = new Canvas(bitmap);
      land.drawColor(0xff87ceeb);
      paint.setColor(0xff3c8c3c);
      land.drawCircle(240, 560, 300, paint);
      paint.setColor(0xfffadc50);
      land.drawCircle(380, 80, 40, paint);
    }
    // Runs only for closed eyes. Each face gets two eyes, 28 px to either side of its centre: one
    // face in 480 px centres at 480 * 1 / 2 = 240, so its eyes sit at 212 and 268. A 26 by 16 skin
    // patch covers each eye, then a 22 by 1 dark line at y 171 stands for the closed lid.
    for (int i = 0; i < faces && !open; i++)
      for (int side = -1; side <= 1; side += 2) {
        float x = 480f * (i + 1) / (faces + 1) + side * 28;
        paint.setColor(0xffe0b090);
        new Canvas(bitmap).drawRect(x - 13, 164, x + 13, 180, paint);
        paint.setColor(0xff2a1a10);
        new Canvas(bitmap).drawRect(x - 11, 171, x + 11, 172, paint);
      }
    // Every photo of a test shares the Trip folder, which mkdirs creates for the first one.
    File file = new File(temp.getRoot(), "Trip/" + name);
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out); }
    ExifInterface exif = new ExifInterface(file);
    // The location written here is the one that the second save test reads back from the kept
    // output.
    exif.setLatLong(37.5665, 126.978);
    exif.saveAttributes();
    return Uri.fromFile(file);
  }

  private void start() {
    // insert waits on firstWrite. The default latch is already at zero, so inserts pass straight
    // through; the pause test swaps in a latch of one to hold the export's first write.
    ContentProviderController.of(new FolderMediaStore(temp.getRoot()) {
      @Override public Uri insert(Uri uri, ContentValues values) {
        try {
          firstWrite.await();
        } catch (InterruptedException e) {
          // The interrupt flag is restored and the insert still goes ahead.
          Thread.currentThread().interrupt();
        }
        return super.insert(uri, values);
      }
    }).create("media");
    // Read permissions are granted before setup so the gallery can query the store as it starts.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
    activity = controller.get();
  }

  private Uri media(Uri file) {
    // The row is looked up by display name and its first match is used, so file names within a
    // test must differ.
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id"},
        MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{file.getLastPathSegment()}, null)) {
      cursor.moveToFirst();
      return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, cursor.getLong(0));
    }
  }

  /** The editor over these photos, its "앨범 저장" clicked; answers the review once it has ended. */
  private AlertDialog review(Uri... files) throws Exception {
    // A second review in the same test reuses the running activity and its store.
    if (activity == null) start();
    List<Uri> album = new ArrayList<>();
    for (Uri file : files) album.add(media(file));
    // Opens the editor over the content URIs, positioned at index 0.
    activity.openEditor(album, 0, null);
    click(activity.getWindow().getDecorView(), "앨범 저장");
    AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
    // The wait ends only on a shown and enabled button, not merely on the dialog's existence.
    until(() -> find(review.getWindow().getDecorView(), view -> view.isEnabled() && text("저장 설정").test(view)) != null);
    return review;
  }

  /** From the review, the confirmation with these choices ticked, saved; answers the job. */
  private String save(AlertDialog review, String... choices) throws Exception {
    click(review.getWindow().getDecorView(), "저장 설정");
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // Each choice is clicked by its label's prefix, which toggles that option in the confirmation.
    for (String choice : choices) click(confirm.getWindow().getDecorView(), choice);
    // The size estimate's text marks the confirmation as ready before it is accepted.
    until(() -> find(confirm.getWindow().getDecorView(), text("예상 용량 약")) != null);
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the work posted by the positive click. The assertion then requires an active
    // job, and the latest toast serves as its failure message.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(ShadowToast.getTextOfLatestToast(), BatchExport.active(app));
    return BatchExport.active(app);
  }

  private void done(String job) throws Exception {
    // A job with no state yet reads as "" and keeps the loop polling.
    until(() -> "done".equals(BatchExport.journal(app, job).getString("state", "")));
  }

  private File saved(String folder, String name) {
    // An empty name gives the folder itself, whose list() the tests count.
    return new File(temp.getRoot(), "Pictures/" + folder + "/" + name);
  }

  private void until(BooleanSupplier done) throws InterruptedException {
    // A wall-clock deadline of 90 seconds. Each pass moves the main looper's clock 50 ms and then
    // sleeps 10 ms of real time so the export thread can progress.
    for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  private static View find(View root, Predicate<View> match) {
    List<View> all = new ArrayList<>();
    collect(root, match, all);
    return all.isEmpty() ? null : all.get(0);
  }

  private static void collect(View root, Predicate<View> match, List<View> out) {
    // A hidden view prunes its whole subtree. Matches are gathered depth-first in pre-order, so
    // find returns the first shown match in that order.
    if (!root.isShown()) return;
    if (match.test(root)) out.add(root);
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), match, out);
  }

  private static Predicate<View> text(String start) {
    return view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(start);
  }

  /**
   * String.matches needs the whole text to fit the pattern, unlike text(), which only checks the
   * prefix.
   */
  private static Predicate<View> matching(String pattern) {
    return view -> view instanceof TextView && ((TextView) view).getText().toString().matches(pattern);
  }

  private void click(View root, String text) throws InterruptedException {
    // The view is looked up again after the wait, so the click lands on whatever matches first in
    // the current tree.
    until(() -> find(root, text(text)) != null);
    find(root, text(text)).performClick();
  }

  private String shown(View root, String start) throws InterruptedException {
    return shown(root, text(start));
  }

  private String shown(View root, Predicate<View> match) throws InterruptedException {
    until(() -> find(root, match) != null);
    return ((TextView) find(root, match)).getText().toString();
  }

  /** The queue screen's pages: their source and output images, as their captions. */
  private static List<String> pages(AlertDialog queue) {
    List<View> images = new ArrayList<>();
    // Only images with a content description count. The queue test expects four of them: each
    // source's name and its output's path.
    collect(queue.getWindow().getDecorView(), view -> view instanceof ImageView && view.getContentDescription() != null, images);
    List<String> captions = new ArrayList<>();
    for (View image : images) captions.add(image.getContentDescription().toString());
    return captions;
  }

  /** The device's part of foreground work: WorkManager's service gets each start it asked for. */
  private Notification notification() {
    // Drains every service start that WorkManager asked for. The first intent builds
    // SystemForegroundService, and each intent, the first included, is then delivered through
    // startCommand.
    for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
      if (foreground == null) foreground = Robolectric.buildService(SystemForegroundService.class, start).create();
      foreground.withIntent(start).startCommand(0, 1);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // Returns null until a notification is posted under id 7211, which lets until() poll this
    // method.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7211);
  }

  /**
   * Four photos: one face open, one face closed, two faces, and none. That gives two one-face
   * photos, one closed-eye photo, one group photo and one unconfirmed photo, with all four
   * checked.
   */
  @Test public void reviewCountsTheAlbumsFacesAndClosedEyes() throws Exception {
    AlertDialog review = review(photo("open.jpg", 1, true), photo("closed.jpg", 1, false), photo("two.jpg", 2, true),
        photo("none.jpg", 0, true));
    View screen = review.getWindow().getDecorView();
    assertEquals("얼굴 1명 2장", shown(screen, "얼굴 1명"));
    assertEquals("감긴 눈 1장", shown(screen, "감긴 눈"));
    assertEquals("단체사진 1장", shown(screen, "단체사진 1"));
    assertEquals("얼굴 미확인 1장", shown(screen, "얼굴 미확인"));
    assertTrue(shown(screen, "감긴 눈 1장 중").startsWith("감긴 눈 1장 중 1장은 앨범의 눈 뜬 사진에서"));
    assertTrue(shown(screen, "2. closed.jpg").endsWith("감긴 눈"));
    assertTrue(shown(screen, "4. none.jpg").endsWith("얼굴 미검출 · 건너뜀"));
    assertEquals("확인 4 / 4", shown(screen, "확인 "));
  }

  /**
   * a and b use the default options, and c is saved later with its location kept beside its album.
   */
  @Test public void savingWritesOneCorrectedJpegPerPhotoWithTheLocationOnlyWhenChosen() throws Exception {
    Uri a = photo("a.jpg", 1, true), b = photo("b.jpg", 1, true), c = photo("c.jpg", 1, true);
    done(save(review(a, b)));
    for (String name : new String[]{"a", "b"}) {
      File output = saved("BeautyPoint", name + "_뷰티.jpg");
      assertNull(new ExifInterface(output).getLatLong());
      // b's output is compared with a's source too, since both were drawn with one open face.
      Bitmap before = BitmapFactory.decodeFile(a.getPath()), after = BitmapFactory.decodeFile(output.getPath());
      int changed = 0;
      // Samples every third pixel in x 170 to 307 and y 89 to 269, 47 by 61 = 2867 points. Only
      // the blue channel (& 0xff) is compared, and more than 100 points must differ by more than
      // 6.
      for (int y = 89; y < 271; y += 3) for (int x = 170; x < 310; x += 3)
        if (Math.abs((before.getPixel(x, y) & 0xff) - (after.getPixel(x, y) & 0xff)) > 6) changed++;
      assertTrue("changed " + changed, changed > 100);
    }
    assertEquals(2, saved("BeautyPoint", "").list().length);
    // The queue's positive button ends the first job, which the queue test shows clears
    // BatchExport.active, before the second save.
    activity.showQueue();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    done(save(review(c), "위치 정보 유지", "원본 앨범 옆에 저장"));
    // Keeping the location makes the activity ask for ACCESS_MEDIA_LOCATION.
    assertEquals(Manifest.permission.ACCESS_MEDIA_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertArrayEquals(new double[]{37.5665, 126.978}, new ExifInterface(saved("Trip_보정", "c_뷰티.jpg")).getLatLong());
  }

  /**
   * Compares only as many entries as expected holds, each within 1e-4 degrees.
   */
  private static void assertArrayEquals(double[] expected, double[] actual) {
    assertNotNull(actual);
    for (int i = 0; i < expected.length; i++) assertEquals(expected[i], actual[i], 1e-4);
  }

  @Test public void queueShowsProgressThenEachPhotoBesideItsOutput() throws Exception {
    save(review(photo("a.jpg", 1, true), photo("b.jpg", 1, true)));
    View gallery = activity.getWindow().getDecorView();
    // The gallery shows the job's progress as "in progress" or "result" with a count out of 2;
    // clicking it opens the queue.
    until(() -> find(gallery, matching("저장 (중|결과) \\d/2")) != null);
    find(gallery, matching("저장 (중|결과) \\d/2")).performClick();
    AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
    shown(queue.getWindow().getDecorView(), matching("(대기 중|저장 중|저장 완료) [0-2] / 2장"));
    // Four captioned images appear once both photos have an output to show beside their source.
    until(() -> pages(queue).size() == 4);
    assertEquals("저장 완료 2 / 2장", shown(queue.getWindow().getDecorView(), "저장 완료"));
    assertTrue(pages(queue).containsAll(List.of("a.jpg", "Pictures/BeautyPoint/a_뷰티.jpg", "b.jpg", "Pictures/BeautyPoint/b_뷰티.jpg")));
    queue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // After the queue's positive button, no job is active any more.
    assertNull(BatchExport.active(app));
  }

  @Test public void pauseFromTheNotificationStopsTheJobAndResumeFinishesIt() throws Exception {
    AlertDialog review = review(photo("a.jpg", 1, true), photo("b.jpg", 1, true), photo("c.jpg", 1, true),
        photo("d.jpg", 1, true));
    // The latch is armed after the review, so only the export's first insert is held, and the
    // pause can be requested while the job is mid-write.
    firstWrite = new CountDownLatch(1);
    String job = save(review);
    until(() -> notification() != null);
    // Called again to take the notification that until() saw posted.
    Notification notification = notification();
    assertEquals("일시정지", notification.actions[0].title.toString());
    notification.actions[0].actionIntent.send();
    until(() -> BatchExport.journal(app, job).getBoolean("pause", false));
    // The write is released only once the journal has recorded the pause request, so the job stops
    // before finishing all four.
    firstWrite.countDown();
    until(() -> "paused".equals(BatchExport.journal(app, job).getString("state", "")));
    int progress = BatchExport.journal(app, job).getInt("progress", 0);
    assertTrue("progress " + progress, progress < 4);
    notification.contentIntent.send();
    // The content intent starts the activity, and newIntent delivers that intent to the running
    // activity, which opens the queue.
    controller.newIntent(shadowOf(app).getNextStartedActivity());
    AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("일시정지 " + progress + " / 4장", shown(queue.getWindow().getDecorView(), "일시정지 "));
    // The neutral button resumes the paused job, which then writes the remaining photos.
    queue.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    assertEquals("저장 완료 4 / 4장", shown(queue.getWindow().getDecorView(), "저장 완료"));
    assertEquals(4, saved("BeautyPoint", "").list().length);
  }

  @Test public void aPhotoWhoseScanFoundNoFaceIsRetriedWithAFreshScan() throws Exception {
    Uri file = photo("a.jpg", 1, true);
    // Started before review() because ScanCache needs the photo's media id; review() then reuses
    // this activity.
    start();
    // A scan saved when detection missed the face: read from ScanCache, it would skip the photo again.
    ScanCache.forSource(app, media(file)).save(new PortraitEngine.Scan(0, null, 480, 360, null, new Matrix()));
    String job = save(review(file));
    done(job);
    activity.showQueue();
    View queue = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    // The finished job lists the skipped photo with a retry entry, and clicking it reruns the same
    // job id.
    click(queue, "다시 · a.jpg · 얼굴 미검출");
    done(job);
    assertEquals("저장 완료 1 / 1장", shown(queue, "저장 완료"));
    // Journal keys are suffixed with the photo's index in the job: 0 is the only photo here.
    assertTrue(BatchExport.journal(app, job).getBoolean("rescan/0", false));
    assertEquals("저장 완료", BatchExport.journal(app, job).getString("result/0", ""));
    assertTrue(saved("BeautyPoint", "a_뷰티.jpg").length() > 0);
    // The queue is fetched afresh on each pass and must show the new output's path.
    until(() -> pages(ShadowAlertDialog.getLatestAlertDialog()).contains("Pictures/BeautyPoint/a_뷰티.jpg"));
  }
}
