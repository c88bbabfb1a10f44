/*
 * The launcher and the gallery's host. onCreate makes GalleryHome the content view, hands it the
 * activity's callbacks, restores its state and loads it; the platform's answers come back here and
 * go on to it: the media permission (request 34) reloads, the folder picker (641) opens the linked
 * folder, back undoes the gallery's last step, and state, resume and destroy pass through. Photos
 * chosen in the gallery (open), one photo browsed from the viewer (browse), the system photo
 * picker's picks (onImport) and the recent folder (onRecent) all lead to openEditor, the editor
 * screen's entry. "대표 추천" ranks a burst on the worker with PortraitEngine. Intents that
 * SharedMedia accepts open their items in MediaPager. The gallery's "촬영" opens CameraScreen, the
 * live face camera, once the camera permission (request 35) is given; back returns to the gallery.
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
  /** Request code of the system photo picker opened by the gallery's import action. */
  private static final int PICK_PHOTOS = 71;
  /** Request code of the camera permission that the gallery's "촬영" asks for. */
  private static final int CAMERA_PERMISSION = 35;
  GalleryHome gallery;
  /**
   * Face scans run here one at a time; the engine is made on first use and closed on this same
   * thread in onDestroy.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  private PortraitEngine engine;
  /** The camera screen while it is shown, else null. */
  CameraScreen cameraScreen;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    gallery = new GalleryHome(this, this::edit, this::browse, this::importPhotos, this::camera,
        () -> gallery.resumeFolder(Uri.parse(getPreferences(0).getString("recent", ""))));
    gallery.rankBurst = this::rankBurst;
    setContentView(gallery);
    if (saved != null) gallery.restoreState(saved);
    gallery.refresh();
    handle(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handle(intent);
  }

  /** A view or share intent opens its images and videos in the viewer, from the first. */
  private void handle(Intent intent) {
    if (!SharedMedia.accepts(intent)) return;
    List<GalleryHome.Item> items = SharedMedia.read(this, intent);
    if (items.isEmpty()) return;
    new MediaPager(this, items, items.get(0).uri, (uri, preview) -> {
      List<Uri> album = new ArrayList<>();
      for (GalleryHome.Item item : items) if (!item.video) album.add(item.uri);
      openEditor(album, album.indexOf(uri), preview);
    }, () -> {}).show();
  }

  /** Photos chosen in the gallery: an album, a reviewed selection or one photo. */
  private void edit(Collection<Uri> uris) {
    openEditor(new ArrayList<>(uris), 0, null);
  }

  /** One photo from the viewer, with the gallery's shown photos as its album. */
  private void browse(Uri uri) {
    List<Uri> album = new ArrayList<>();
    for (int i = 0; i < gallery.photoCount(); i++) album.add(gallery.photoAt(i));
    if (album.isEmpty()) album.add(uri);
    openEditor(album, Math.max(0, album.indexOf(uri)), gallery.takeEditorPreview(uri));
  }

  /**
   * The editor screen's entry: album is the photos in order, index the one to show first and
   * preview, when not null, the bitmap already on screen for it. The editor's own issue fills it.
   */
  void openEditor(List<Uri> album, int index, Bitmap preview) {
  }

  /**
   * The gallery's "촬영": the camera screen when the camera may be used, else the permission is
   * asked and its answer (request CAMERA_PERMISSION) opens the screen or tells why it cannot.
   */
  void camera() {
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      cameraScreen = new CameraScreen();
      setContentView(cameraScreen);
    } else requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
  }

  /** Ends the camera and shows the gallery again, reloaded so that the photos taken are in it. */
  void closeCamera() {
    cameraScreen.camera.close();
    cameraScreen = null;
    setContentView(gallery);
    gallery.refresh();
  }

  /**
   * The live camera screen. LiveFaceCamera (the front camera first) hands each frame with its face
   * mesh to frame(); onDraw shows the last one fitted to the view, mirrored as the camera says, with
   * the chosen effect of LiveArRenderer drawn over the face in the frame's pixels, or instead the
   * fox of AvatarRenderer, whose expression follows the mesh. "전환" appears when cameraReady says
   * there is another camera and starts that one in place of this; errors show as text. "촬영" draws
   * the same picture at the frame's size and saves it in the gallery, under Pictures/BeautyPoint.
   */
  final class CameraScreen extends FrameLayout implements LiveFaceCamera.Listener {
    final LiveArRenderer ar = new LiveArRenderer();
    /** Built when the fox is first chosen. */
    AvatarRenderer fox;
    /** The chosen effect; null stands for the fox. */
    LiveArRenderer.Effect effect = LiveArRenderer.Effect.GLASSES;
    LiveFaceCamera camera;
    final TextView status = new TextView(MainActivity.this);
    final Button flip;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The frame last delivered and what came with it. */
    Bitmap frame;
    PortraitSurface surface;
    boolean mirrored;
    long nanos;

    CameraScreen() {
      super(MainActivity.this);
      setBackgroundColor(Color.BLACK);
      setWillNotDraw(false);
      LinearLayout effects = new LinearLayout(getContext()), actions = new LinearLayout(getContext());
      String[] names = {"안경", "가면", "메이크업", "여우"};
      for (int i = 0; i < names.length; i++) {
        LiveArRenderer.Effect chosen = i < 3 ? LiveArRenderer.Effect.values()[i] : null;
        effects.addView(button(names[i], () -> { effect = chosen; invalidate(); }));
      }
      actions.addView(button("닫기", MainActivity.this::closeCamera));
      flip = button("전환", () -> { boolean front = !camera.preferFront; camera.close(); start(front); });
      flip.setVisibility(GONE);
      actions.addView(flip);
      actions.addView(button("촬영", this::save));
      int wrap = LayoutParams.WRAP_CONTENT;
      addView(effects, new LayoutParams(wrap, wrap, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
      addView(actions, new LayoutParams(wrap, wrap, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
      status.setTextColor(Color.WHITE);
      status.setGravity(Gravity.CENTER);
      addView(status, new LayoutParams(wrap, wrap, Gravity.CENTER));
      start(true);
    }

    private Button button(String label, Runnable run) {
      Button button = new Button(getContext());
      button.setText(label);
      button.setOnClickListener(v -> run.run());
      return button;
    }

    void start(boolean front) {
      status.setText("");
      camera = new LiveFaceCamera(MainActivity.this, front, this);
      camera.start();
    }

    @Override public void cameraReady(boolean canSwitch) {
      flip.setVisibility(canSwitch ? VISIBLE : GONE);
    }

    @Override public void frame(Bitmap bitmap, PortraitSurface surface, int faceCount, boolean mirrored,
        long timestampNanos) {
      frame = bitmap;
      this.surface = surface;
      this.mirrored = mirrored;
      nanos = timestampNanos;
      invalidate();
    }

    @Override public void error(String message) {
      status.setText(message);
    }

    /** Nothing waits for the end: a switch starts the other camera at once, close leaves at once. */
    @Override public void closed(LiveFaceCamera camera) {
    }

    @Override protected void onDraw(Canvas canvas) {
      if (frame != null) draw(canvas, getWidth(), getHeight());
    }

    /**
     * The picture shown, width by height: the fox, or the frame fitted and centred with the effect
     * over it; the mesh is in the frame's pixels, so the effect is drawn under the same scale.
     */
    void draw(Canvas canvas, int width, int height) {
      if (effect == null) {
        if (fox == null) fox = new AvatarRenderer();
        fox.draw(canvas, surface == null ? null : surface.xyz(), frame.getWidth(), frame.getHeight(), mirrored, nanos,
            width, height);
        return;
      }
      float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
      int save = canvas.save();
      canvas.translate(width / 2f, height / 2f);
      canvas.scale(mirrored ? -scale : scale, scale);
      canvas.translate(-frame.getWidth() / 2f, -frame.getHeight() / 2f);
      canvas.drawBitmap(frame, 0, 0, paint);
      ar.draw(canvas, surface, effect, 1);
      canvas.restoreToCount(save);
    }

    /** Saves the picture shown as a JPEG: inserted pending, written, then published. */
    void save() {
      if (frame == null) return;
      Bitmap photo = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
      draw(new Canvas(photo), photo.getWidth(), photo.getHeight());
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, "BeautyPoint_" + System.currentTimeMillis() + ".jpg");
      values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/BeautyPoint");
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      try (OutputStream out = getContentResolver().openOutputStream(uri)) {
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(uri, values, null, null);
        Toast.makeText(MainActivity.this, "사진을 저장했습니다 · Pictures/BeautyPoint", Toast.LENGTH_SHORT).show();
      } catch (IOException | RuntimeException e) {
        if (uri != null) getContentResolver().delete(uri, null, null);
        Toast.makeText(MainActivity.this, "사진을 저장하지 못했습니다.", Toast.LENGTH_SHORT).show();
      } finally {
        photo.recycle();
      }
    }
  }

  /** Several images from the system photo picker; they reach the editor in onActivityResult. */
  private void importPhotos() {
    startActivityForResult(Build.VERSION.SDK_INT >= 33
        ? new Intent(MediaStore.ACTION_PICK_IMAGES)
            .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit())
        : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_PHOTOS);
  }

  /**
   * Scans the burst's photos on the worker and answers, on the UI thread, the single-face photo
   * with open eyes that stands best for the others: the lowest sum of donorScore against each other
   * usable scan (pose and light closest to the rest). The first such photo wins when every sum is
   * infinite, and null comes back when none has one face with open eyes.
   */
  private void rankBurst(List<Uri> uris, Consumer<Uri> done) {
    worker.execute(() -> {
      List<PortraitEngine.Scan> scans = new ArrayList<>();
      for (Uri uri : uris) {
        try {
          scans.add(scan(uri));
        } catch (Exception e) {
          scans.add(null);
        }
      }
      Uri best = null;
      float bestScore = Float.POSITIVE_INFINITY;
      for (int i = 0; i < scans.size(); i++) {
        if (scans.get(i) == null || !PortraitEngine.openDonor(scans.get(i))) continue;
        float score = 0;
        for (int j = 0; j < scans.size(); j++)
          if (j != i && scans.get(j) != null && scans.get(j).valid())
            score += PortraitEngine.donorScore(scans.get(j), scans.get(i));
        if (best == null || score < bestScore) {
          best = uris.get(i);
          bestScore = score;
        }
      }
      Uri answer = best;
      runOnUiThread(() -> done.accept(answer));
    });
  }

  /**
   * One photo's face scan, on the worker: the saved one when ScanCache has it, else the engine's
   * scan of a 1600-pixel copy refined against the source, which is then saved.
   */
  PortraitEngine.Scan scan(Uri uri) throws Exception {
    ScanCache cache = ScanCache.forSource(this, uri);
    PortraitEngine.Scan scan = cache == null ? null : cache.read();
    if (scan != null) return scan;
    if (engine == null) engine = new PortraitEngine();
    Bitmap small = BatchExport.read(this, uri, 1600);
    try {
      scan = engine.refine(engine.scan(small), ImageDecoder.createSource(getContentResolver(), uri));
      scan.measureLight(small);
    } finally {
      small.recycle();
    }
    if (cache != null) cache.save(scan);
    return scan;
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    if (request == 34) gallery.refresh();
    if (request == CAMERA_PERMISSION) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) camera();
      else Toast.makeText(this, "카메라 권한이 없어 촬영할 수 없습니다. 설정에서 카메라 권한을 허용해 주세요.",
          Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (result != RESULT_OK || data == null) return;
    if (request == 641 && data.getData() != null) gallery.linkedFolderPicked(data.getData());
    if (request == PICK_PHOTOS) {
      List<Uri> picks = new ArrayList<>();
      if (data.getClipData() != null)
        for (int i = 0; i < data.getClipData().getItemCount(); i++) picks.add(data.getClipData().getItemAt(i).getUri());
      else if (data.getData() != null) picks.add(data.getData());
      if (!picks.isEmpty()) edit(picks);
    }
  }

  @Override public void onBackPressed() {
    if (cameraScreen != null) closeCamera();
    else if (!gallery.back()) super.onBackPressed();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    gallery.saveState(out);
  }

  @Override protected void onResume() {
    super.onResume();
    gallery.recentAvailable(getPreferences(0).contains("recent"));
  }

  @Override protected void onDestroy() {
    if (cameraScreen != null) cameraScreen.camera.close();
    gallery.close();
    worker.execute(() -> { if (engine != null) engine.close(); });
    worker.shutdown();
    super.onDestroy();
  }
}
