package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The movie maker's jobs, on photos served by FolderMediaStore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieActivityTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<GalleryHome.Item> photos = new ArrayList<>();
  private ActivityController<MovieActivity> controller;
  private MovieActivity movie;

  @Before public void media() throws Exception {
    File folder = temp.newFolder("Trip");
    int[] colors = {0xffc04040, 0xff40c040, 0xff4040c0};
    for (int i = 0; i < colors.length; i++) {
      Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(colors[i]);
      try (OutputStream out = new FileOutputStream(new File(folder, "p" + i + ".jpg"))) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
    }
    ContentProviderController.of(new FolderMediaStore(temp.getRoot())).create("media");
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_display_name"}, null, null, "_display_name")) {
      while (cursor.moveToNext())
        photos.add(new GalleryHome.Item(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0)), cursor.getString(1), "b", "Trip", false, 0, 0, ZoneId.systemDefault()));
    }
  }

  /** Makes a movie from the photos as the gallery does and opens the editor it starts. */
  private MovieActivity create() {
    Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
    MovieActivity.create(gallery, photos);
    return open(shadowOf(gallery).getNextStartedActivity());
  }

  private MovieActivity open(Intent intent) {
    controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
    return movie = controller.get();
  }

  private void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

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
    return (dialog != null && dialog.isShowing() ? dialog.getWindow() : movie.getWindow()).getDecorView();
  }

  /** Taps what shows the text, once it shows. */
  private void tap(String text) throws InterruptedException {
    until(() -> find(root(), text) != null);
    View view = find(root(), text);
    while (!view.isClickable()) view = (View) view.getParent();
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Picks the row of the showing dialog's list whose item is the value. */
  private void choose(Object value) throws InterruptedException {
    until(() -> list(root()) != null);
    ListView list = list(root());
    for (int i = 0; i < list.getCount(); i++)
      if (value.equals(list.getItemAtPosition(i))) { list.performItemClick(null, i, i); break; }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static ListView list(View root) {
    if (root instanceof ListView) return (ListView) root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        ListView found = list(((ViewGroup) root).getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  private String project() { return movie.getIntent().getStringExtra("project"); }

  private List<String> shots(String project) throws Exception {
    List<String> names = new ArrayList<>();
    for (MoviePlan.Shot shot : MoviePlan.load(app, project).shots) names.add(shot.name);
    return names;
  }

  @Test public void movieFromThreePhotosOpensAndReopens() throws Exception {
    create();
    String project = project();
    until(() -> find(movie.getWindow().getDecorView(), "1 / 3   p0.jpg") != null);
    controller.pause().stop().destroy();
    open(new Intent(app, MovieActivity.class).putExtra("project", app.getSharedPreferences("movies", 0).getString("last", null)));
    until(() -> find(movie.getWindow().getDecorView(), "1 / 3   p0.jpg") != null);
    assertEquals(List.of("p0.jpg", "p1.jpg", "p2.jpg"), shots(project));
  }

  @Test public void removedShotComesBackOnUndo() throws Exception {
    create();
    tap("빼기");
    tap("빼기");
    assertEquals(List.of("p1.jpg", "p2.jpg"), shots(project()));
    tap("되돌리기");
    assertEquals(List.of("p0.jpg", "p1.jpg", "p2.jpg"), shots(project()));
  }

  @Test public void transitionChosenInThePickerGoesToAllShots() throws Exception {
    create();
    tap("장면 전환\n15종");
    choose("Heart");
    tap("전체 전환");
    tap("전체에 적용");
    List<MoviePlan.Shot> shots = MoviePlan.load(app, project()).shots;
    assertEquals(List.of("Heart", "Heart"), List.of(shots.get(0).transition, shots.get(1).transition));
  }

  @Test public void sceneSettingsGoToEveryShot() throws Exception {
    create();
    tap("장면 설정");
    until(() -> edit(root()) != null);
    edit(root()).setText("4");
    tap("변경한 항목만 전체 장면에 적용");
    tap("적용");
    for (MoviePlan.Shot shot : MoviePlan.load(app, project()).shots) assertEquals(4000, shot.hold);
  }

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
    assertEquals("asset:/movie/music/walk.mp3", MoviePlan.load(app, project()).music);
    until(() -> find(root(), "현재 음악  가벼운 산책") != null);
    assertEquals("배경음악 · 가벼운 산책 · 60%", status());
  }

  private String status() {
    View undo = find(movie.getWindow().getDecorView(), "되돌리기");
    return ((TextView) ((ViewGroup) undo.getParent()).getChildAt(0)).getText().toString();
  }
}
