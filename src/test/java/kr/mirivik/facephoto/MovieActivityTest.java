/*
 * The movie maker's jobs, driven through MovieActivity's own buttons and dialogs. Three PNG photos
 * (one face drawn at three sizes, so the ML Kit stand-in reads close-up, half-body and full-body)
 * are served by FolderMediaStore; a movie is made from them by MovieActivity.create as the gallery
 * does. Dialog work on executors lands through until(), which idles the main looper. The MP4
 * encoding (OpenGL ES 3 into MediaCodec) cannot run here: the export test follows the job into
 * WorkManager, sees it running and its failure reported; the shipped shaders are compiled with
 * glslangValidator inside MovieFrames' wrapper instead.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Robolectric runs with native graphics so that Bitmap, Canvas, PNG compression and BitmapFactory
 * produce real pixels. The drawn photos and the swatch colour check depend on this.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieActivityTest {
  /**
   * Holds the Trip folder with the three PNGs and the mix.json file. FolderMediaStore is rooted at
   * this folder, so every test gets fresh media.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by media() in display-name order, so index 0, 1 and 2 are p0.png, p1.png and p2.png.
   * create() hands them to MovieActivity.create in that order.
   */
  private final List<GalleryHome.Item> photos = new ArrayList<>();
  /**
   * Kept so a test can pause, stop and destroy the editor before opening it again.
   */
  private ActivityController<MovieActivity> controller;
  /**
   * The current editor: root(), project() and status() all read it. It is replaced each time
   * open() runs.
   */
  private MovieActivity movie;

  /**
   * Runs before each test: it writes the photos, then registers the provider, then reads the
   * photos back through MediaStore. The query needs the provider registered first.
   */
  @Before public void media() throws Exception {
    File folder = temp.newFolder("Trip");
    // A close-up, a half-body and a full-body framing: the face drawn at half the size each time.
    for (int i = 0; i < 3; i++) {
      // The canvas is 480 × 360, so its centre (240, 180) is the fixed point of the scale below.
      Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(0xff3a6ea5);
      // Scales by 1/(1 << i) about the centre: 1 for p0, 0.5 for p1, 0.25 for p2. The
      // 140-pixel-wide face oval is therefore 140, 70 and 35 pixels wide.
      canvas.scale(1f / (1 << i), 1f / (1 << i), 240, 180);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(0xffe0b090);
      // The face oval is 140 × 182 and centred on (240, 180), because (170 + 310) / 2 = 240 and
      // (89 + 271) / 2 = 180.
      canvas.drawOval(new RectF(170, 89, 310, 271), paint);
      paint.setColor(0xff2a1a10);
      // Draws two 22 × 11 eyes, centred 28 pixels left and right of the middle, at side = -1 and
      // side = 1.
      for (int side = -1; side <= 1; side += 2) canvas.drawOval(new RectF(240 + side * 28 - 11, 166, 240 + side * 28 + 11, 177), paint);
      paint.setColor(0xffc02030);
      canvas.drawOval(new RectF(215, 218, 265, 232), paint);
      // PNG is lossless, so the quality of 100 does not change the pixels written.
      try (OutputStream out = new FileOutputStream(new File(folder, "p" + i + ".png"))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    // Registers the folder-backed provider under the "media" authority, which is MediaStore's.
    // Queries on MediaStore image URIs are then answered from the temp files.
    ContentProviderController.of(new FolderMediaStore(temp.getRoot())).create("media");
    // Sorting on _display_name keeps the photo order fixed regardless of file-system order.
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_display_name"}, null, null, "_display_name")) {
      // Each row becomes a gallery item whose URI is the images collection URI plus the row's _id.
      // This gives the editor content URIs, the same kind the gallery passes.
      while (cursor.moveToNext())
        photos.add(new GalleryHome.Item(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0)), cursor.getString(1), "b", "Trip", false, 0, 0, ZoneId.systemDefault()));
    }
  }

  /** Makes a movie from the photos as the gallery does and opens the editor it starts. */
  private MovieActivity create() {
    // A bare activity is the launcher. Robolectric records the intent that MovieActivity.create
    // starts instead of launching it.
    Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
    MovieActivity.create(gallery, photos);
    // getNextStartedActivity takes the recorded intent off the queue, so each create() consumes
    // exactly one start.
    return open(shadowOf(gallery).getNextStartedActivity());
  }

  private MovieActivity open(Intent intent) {
    // setup() drives create, start and resume, so the editor's views exist when this returns.
    controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
    return movie = controller.get();
  }

  /**
   * Polls for up to 30 seconds. Each round idles the main looper so that results posted from
   * background executors run, then sleeps 10 ms so those threads can progress. It throws
   * AssertionError when time runs out.
   */
  private void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  /**
   * Searches depth first for an exact text match. isShown() leaves out views under hidden parents,
   * so a label left on a hidden page cannot match.
   */
  private static View find(View root, String text) {
    if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  /** The showing dialog's window, or the editor's. */
  private View root() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A dismissed dialog is still the latest one, so isShowing() decides between the dialog and
    // the editor.
    return (dialog != null && dialog.isShowing() ? dialog.getWindow() : movie.getWindow()).getDecorView();
  }

  /** Taps what shows the text, once it shows. */
  private void tap(String text) throws InterruptedException {
    // The view is looked up again after the wait, because the lambda's result is only a yes or no.
    until(() -> find(root(), text) != null);
    View view = find(root(), text);
    while (!view.isClickable()) view = (View) view.getParent();
    view.performClick();
    // Idling runs whatever the click posted, so the assertions that follow see its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** How far the colour at the shown bitmap's centre is from expected (sum over red, green and blue). */
  private static int distance(int expected, Bitmap shown) {
    // Only the centre pixel is compared. The result is a summed RGB difference between 0 and 765.
    int b = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    return Math.abs(Color.red(expected) - Color.red(b)) + Math.abs(Color.green(expected) - Color.green(b))
        + Math.abs(Color.blue(expected) - Color.blue(b));
  }

  /** Picks the row of the showing dialog's list that shows the text. */
  private void choose(String text) throws InterruptedException {
    // Waits for any ListView in the showing dialog. Dialog lists can appear after the tap that
    // opens them.
    until(() -> list(root()) != null);
    ListView list = list(root());
    // Rows are built through the adapter rather than taken from attached children, so rows
    // scrolled out of view can also be matched.
    for (int i = 0; i < list.getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      // text() ends every TextView with a newline, so a row matches only when its first text is
      // exactly the label. "내 스타일" does not match a row beginning "내 스타일 저장·관리". Only the first
      // match is clicked.
      if (text(row).startsWith(text + "\n")) { list.performItemClick(row, i, list.getItemIdAtPosition(i)); break; }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the first ListView found depth first, or null if there is none.
   */
  private static ListView list(View root) {
    if (root instanceof ListView) return (ListView) root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        ListView found = list(((ViewGroup) root).getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  /**
   * The project id the editor was opened with. It is read from the current intent, so after a
   * reopen it follows the new editor.
   */
  private String project() { return movie.getIntent().getStringExtra("project"); }

  /** The project the gallery's "영상 편집 이어서" opens. */
  private String last() { return app.getSharedPreferences("movies", 0).getString("last", null); }

  private List<String> shots(String project) throws Exception {
    List<String> names = new ArrayList<>();
    // Loads the plan from storage, so assertions check what the editor persisted rather than its
    // in-memory state.
    for (MoviePlan.Shot shot : MoviePlan.load(app, project).shots) names.add(shot.name);
    return names;
  }

  @Test public void movieFromThreePhotosOpensAndReopens() throws Exception {
    create();
    String project = project();
    until(() -> find(movie.getWindow().getDecorView(), "1 / 3   p0.png") != null);
    // Destroying the editor first means the reopened one can show only what was saved.
    controller.pause().stop().destroy();
    // Opens the editor the way the gallery's resume entry does, with the project id stored under
    // "last".
    open(new Intent(app, MovieActivity.class).putExtra("project", last()));
    until(() -> find(movie.getWindow().getDecorView(), "1 / 3   p0.png") != null);
    assertEquals(List.of("p0.png", "p1.png", "p2.png"), shots(project));
  }

  @Test public void removedShotComesBackOnUndo() throws Exception {
    create();
    // After the two taps, only p0.png is gone, according to the assertion below.
    tap("빼기");
    tap("빼기");
    assertEquals(List.of("p1.png", "p2.png"), shots(project()));
    // Undo puts the shot back at its old position, ahead of p1.png.
    tap("되돌리기");
    assertEquals(List.of("p0.png", "p1.png", "p2.png"), shots(project()));
  }

  @Test public void transitionChosenInThePickerGoesToAllShots() throws Exception {
    create();
    // The button's label spans two lines, and the tap text must match it exactly, newline
    // included.
    tap("장면 전환\n15종");
    // The first row (디졸브) shows its swatch from the assets, not the generic icon.
    until(() -> list(root()) != null && list(root()).getChildCount() > 0);
    // Relies on the row layout having the swatch ImageView as its first child.
    ImageView swatch = (ImageView) ((ViewGroup) list(root()).getChildAt(0)).getChildAt(0);
    // The reference colour comes from the asset at (72, 41). It is compared with the centre of the
    // shown bitmap.
    int expected = BitmapFactory.decodeStream(app.getAssets().open("movie/swatches/transition/Dissolve.jpg")).getPixel(72, 41);
    // The drawable is polled until it is a BitmapDrawable close to the asset. A summed difference
    // under 40 allows for scaling and JPEG decoding.
    until(() -> swatch.getDrawable() instanceof BitmapDrawable
        && distance(expected, ((BitmapDrawable) swatch.getDrawable()).getBitmap()) < 40);
    choose("하트");
    tap("전체 전환");
    tap("전체에 적용");
    List<MoviePlan.Shot> shots = MoviePlan.load(app, project()).shots;
    assertEquals(List.of("Heart", "Heart"), List.of(shots.get(0).transition, shots.get(1).transition));
  }

  @Test public void sceneSettingsGoToEveryShot() throws Exception {
    create();
    tap("장면 설정");
    until(() -> edit(root()) != null);
    // "4" is typed in seconds; the plan stores the hold as 4000 milliseconds.
    edit(root()).setText("4");
    tap("변경한 항목만 전체 장면에 적용");
    tap("적용");
    for (MoviePlan.Shot shot : MoviePlan.load(app, project()).shots) assertEquals(4000, shot.hold);
  }

  /**
   * Returns the first EditText found depth first, which is the only field the dialogs here need.
   */
  private static EditText edit(View root) {
    if (root instanceof EditText) return (EditText) root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        EditText found = edit(((ViewGroup) root).getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  @Test public void musicChosenInTheSoundPicker() throws Exception {
    create();
    tap("배경음악");
    tap("무료 추천곡");
    choose("가벼운 산책");
    tap("적용");
    // Built-in tracks are stored as asset: URIs pointing into the app's assets.
    assertEquals("asset:/movie/music/walk.mp3", MoviePlan.load(app, project()).music);
    // The sound panel's current-track line updates after the choice is applied, so it is awaited
    // before the status is read.
    until(() -> find(root(), "현재 음악  가벼운 산책") != null);
    assertEquals("배경음악 · 가벼운 산책 · 60%", status());
  }

  /** The editor's status line, the first view of the page's last row. */
  private String status() {
    // Relies on the layout: the content view's first child is the page, its last row holds the
    // status TextView first.
    ViewGroup page = (ViewGroup) ((ViewGroup) movie.findViewById(android.R.id.content)).getChildAt(0);
    return ((TextView) ((ViewGroup) page.getChildAt(page.getChildCount() - 1)).getChildAt(0)).getText().toString();
  }

  @Test public void styleSavedToTheLibraryAndApplied() throws Exception {
    create();
    tap("믹스");
    choose("내 스타일 저장·관리");
    tap("현재 장면 저장");
    until(() -> edit(root()) != null);
    edit(root()).setText("내 스타일");
    tap("저장");
    choose("내 스타일");
    tap("전체 영상에 적용");
    // The style is applied to every shot, not only the one it was saved from.
    for (MoviePlan.Shot shot : MoviePlan.load(app, project()).shots) assertEquals("Dissolve", shot.transition);
    assertEquals("전체 영상 · 내 스타일 적용", status());
  }

  @Test public void mixSavedAndImportedBack() throws Exception {
    create();
    // An empty file stands in as the document a picker would return. The same URI is used for both
    // saving and importing.
    Uri mix = Uri.fromFile(temp.newFile("mix.json"));
    tap("믹스");
    choose("믹스 저장");
    // The editor asks for a document with startActivityForResult. The test answers that request
    // with RESULT_OK and the file's URI.
    shadowOf(movie).receiveResult(shadowOf(movie).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(mix));
    assertEquals("믹스 저장 완료", status());
    tap("믹스");
    choose("믹스·PC 스타일 가져오기");
    shadowOf(movie).receiveResult(shadowOf(movie).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(mix));
    tap("새 프로젝트로 열기");
    // The import creates a new project and stores its id under "last", so this waits for "last" to
    // differ from the open project.
    until(() -> !project().equals(last()));
    String imported = last();
    // The imported project is opened in a fresh editor, whose intent carries the new id.
    assertEquals(imported, shadowOf(movie).getNextStartedActivity().getStringExtra("project"));
    // The JSON of the two plans must be equal, so a saved mix imports back without change.
    assertEquals(MoviePlan.load(app, project()).json().toString(), MoviePlan.load(app, imported).json().toString());
  }

  @Test public void draftReviewOrdersShotsWideToClose() throws Exception {
    DeviceSetup.mlKit();
    create();
    tap("AI 영상 초안");
    tap("이 순서로 적용");
    // The order runs from the smallest face (p2, drawn at quarter scale) to the largest (p0, at
    // full scale).
    assertEquals(List.of("p2.png", "p1.png", "p0.png"), shots(project()));
  }

  /** The export dialog, with the storage the free-space check reads given room. */
  private AlertDialog exportDialog() throws InterruptedException {
    // Arguments are path, total blocks, free blocks and available blocks. At Robolectric's
    // 4096-byte block, 50,000 available blocks is 204,800,000 bytes, far above the estimate.
    ShadowStatFs.registerStats(app.getCacheDir(), 100_000, 50_000, 50_000);
    // The app's Movies folder gets the same room as the cache, since the free-space check reads
    // both.
    ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), 100_000, 50_000, 50_000);
    tap("MP4 저장");
    // The dialog opened by the tap is the latest one.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test public void saveDialogEstimatesTheSizeAndEnablesSaving() throws Exception {
    create();
    AlertDialog dialog = exportDialog();
    List<Spinner> spinners = spinners(dialog.getWindow().getDecorView(), new ArrayList<>());
    // Index 2 of each of the first two spinners selects the 1920 × 1080 and 30 fps settings the
    // estimate assumes.
    spinners.get(0).setSelection(2);
    spinners.get(1).setSelection(2);
    // 1920 × 1080 at 30 fps for the 8.7 s of three shots: 1920·1080·30/5 bit/s.
    String estimate = "예상 MP4 " + Formatter.formatShortFileSize(app, 13_530_240L) + " · 무음";
    // 12,441,600 bit/s × 8.7 s = 108,241,920 bits, or 13,530,240 bytes. The Save button stays
    // disabled until the estimate and free-space check finish.
    until(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    // text() joins the TextViews with newlines, so the estimate line must be followed directly by
    // the temp-file line.
    assertTrue(text(dialog.getWindow().getDecorView()).contains(estimate + "\n임시 파일 약 "));
  }

  /**
   * Collects every Spinner in tree order without looking inside a Spinner's children. Index 0 and
   * 1 are the first two in the layout.
   */
  private static List<Spinner> spinners(View root, List<Spinner> found) {
    if (root instanceof Spinner) found.add((Spinner) root);
    else if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) spinners(((ViewGroup) root).getChildAt(i), found);
    return found;
  }

  /**
   * Concatenates every TextView's text depth first, each one followed by a newline.
   */
  private static String text(View root) {
    StringBuilder all = new StringBuilder();
    if (root instanceof TextView) all.append(((TextView) root).getText()).append('\n');
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(text(((ViewGroup) root).getChildAt(i)));
    return all.toString();
  }

  /**
   * WorkManager as on a device (its own task threads), except that the worker thread's jobs wait
   * here until the test runs them, so the running job can be seen before it ends.
   */
  private final List<Runnable> workers = new ArrayList<>();
  /**
   * Set only by the test that installs the test WorkManager, so the other tests leave the work
   * database alone.
   */
  private boolean working;

  @After public void closeWork() {
    // Closes the database the test WorkManager opened, so it does not stay open after that test.
    if (working) WorkManagerTestInitHelper.closeWorkDatabase();
  }

  @Test public void exportJobSubmittedAndItsProgressShown() throws Exception {
    // workers::add is WorkManager's executor, so each worker job is queued in the list instead of
    // running. PRESERVE_EXECUTORS keeps WorkManager's own task threads.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(workers::add).build(),
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    // Set before the editor is created, so cleanup still happens if a later step fails.
    working = true;
    create();
    AlertDialog dialog = exportDialog();
    until(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    // The button is captured before the export starts, because its label changes during the job.
    Button export = (Button) find(movie.getWindow().getDecorView(), "MP4 저장");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // While the worker waits in the list, the button shows 0%.
    until(() -> "저장 0%".contentEquals(export.getText()));
    // The editor stores the WorkManager job id under "job/" plus the project id.
    String job = app.getSharedPreferences("movies", 0).getString("job/" + project(), null);
    assertEquals("준비 중 · 0%", status());
    // Looking up the stored id finds enqueued work with that same id, so the string is a real
    // job's UUID.
    assertEquals(job, WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(job)).get().getId().toString());
    // The encoder (OpenGL ES 3 surface into MediaCodec's H.264) is not here, so the job ends failed.
    until(() -> !workers.isEmpty());
    // Runs the queued worker on the test thread. It fails, and the editor reports that failure.
    workers.remove(0).run();
    // The button label returning shows the editor has seen the job end.
    until(() -> "MP4 저장".contentEquals(export.getText()));
    assertTrue(status().startsWith("저장 실패 · "));
    // The failed job's id is stored under "retry/" plus the project id.
    assertEquals(job, app.getSharedPreferences("movies", 0).getString("retry/" + project(), null));
  }

  /** Each shipped transition shader compiles as MovieFrames wraps it, since OpenGL does not run here. */
  @Test public void shippedTransitionShadersCompileInsideMovieFramesWrapper() throws Exception {
    // Each key of transitions.json names a transition, and its shader source is at
    // movie/transitions/<key>.glsl.
    JSONObject ids = new JSONObject(MoviePlan.text(app.getAssets().open("movie/transitions.json")));
    for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) {
      String id = keys.next();
      // The .frag extension tells glslangValidator to compile the file as a fragment shader.
      File shader = temp.newFile(id + ".frag");
      // The shader body sits between MovieFrames.HEAD and MovieFrames.TAIL, exactly as the app
      // compiles it.
      Files.writeString(shader.toPath(), MovieFrames.HEAD + MoviePlan.text(app.getAssets().open("movie/transitions/" + id + ".glsl")) + MovieFrames.TAIL);
      // glslangValidator must be on the PATH. Its error output is merged so that one read captures
      // the whole log.
      Process check = new ProcessBuilder("glslangValidator", shader.getPath()).redirectErrorStream(true).start();
      String log = new String(check.getInputStream().readAllBytes());
      // A non-zero exit fails the test with the transition id and the compiler log in the message.
      assertEquals(id + ": " + log, 0, check.waitFor());
    }
  }
}
