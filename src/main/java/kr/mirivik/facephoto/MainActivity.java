/*
 * The launcher and the gallery's host. onCreate makes GalleryHome the content view, hands it the
 * activity's callbacks, restores its state and loads it; the platform's answers come back here and
 * go on to it: the media permission (request 34) reloads, the folder picker (641) opens the linked
 * folder, back undoes the gallery's last step, and state, resume and destroy pass through. Photos
 * chosen in the gallery (open), one photo browsed from the viewer (browse), the system photo
 * picker's picks (onImport) and the recent folder (onRecent) all lead to openEditor, the editor
 * screen's entry. "대표 추천" ranks a burst on the worker with PortraitEngine. Intents that
 * SharedMedia accepts open their items in MediaPager.
 * Updates: onCreate schedules AppUpdates' periodic job, and the release notice (the notification's
 * releaseNotice, in onCreate and onNewIntent) or the automatic prompt opens the release dialog;
 * the unknown-sources settings page (request 19) comes back to the install.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
  /** Request code of the system photo picker opened by the gallery's import action. */
  private static final int PICK_PHOTOS = 71;
  GalleryHome gallery;
  /**
   * Face scans run here one at a time; the engine is made on first use and closed on this same
   * thread in onDestroy.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  private PortraitEngine engine;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    gallery = new GalleryHome(this, this::edit, this::browse, this::importPhotos, this::camera,
        () -> gallery.resumeFolder(Uri.parse(getPreferences(0).getString("recent", ""))));
    gallery.rankBurst = this::rankBurst;
    setContentView(gallery);
    if (saved != null) gallery.restoreState(saved);
    gallery.refresh();
    handle(getIntent());
    AppUpdates.schedule(this);
    if (saved == null) checkRelease(getIntent().getBooleanExtra("releaseNotice", false));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handle(intent);
    if (intent.getBooleanExtra("releaseNotice", false)) checkRelease(true);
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

  /** The gallery's "촬영" action; the camera's own issue fills it. */
  void camera() {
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

  /**
   * Updates, after onCreate has scheduled the periodic check (AppUpdates.schedule): reads the signed
   * release metadata off the main thread. The notification's releaseNotice (onCreate, onNewIntent)
   * always opens the release dialog, with the installed version's changes when nothing newer is
   * out; a start without it opens the dialog once per version (claimAutomaticPrompt) while the
   * "auto" preference is on.
   */
  private void checkRelease(boolean notice) {
    if (!notice && !AppUpdates.enabled(this)) return;
    new Thread(() -> {
      AppUpdates.Release release;
      try {
        release = AppUpdates.latest(this);
      } catch (Exception e) {
        if (notice) runOnUiThread(() ->
            Toast.makeText(this, "업데이트 정보를 확인할 수 없습니다.", Toast.LENGTH_LONG).show());
        return;
      }
      if (release != null && AppUpdates.claimAutomaticPrompt(this, release.code) || notice)
        runOnUiThread(() -> showRelease(release));
    }).start();
  }

  /**
   * The release dialog: the new version's notes, or the installed version's changes when release is
   * null, and the switch that sets "auto" (and schedules or cancels the job). "다운로드" builds and
   * verifies the APK (resolveLatest, which also follows a release published meanwhile) with its
   * phase and progress shown, then hands it to install; closing the dialog cancels the download.
   */
  private void showRelease(AppUpdates.Release release) {
    if (isFinishing() || isDestroyed()) return;
    String installed;
    try {
      installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      installed = "";
    }
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(20 * getResources().getDisplayMetrics().density);
    content.setPadding(pad, pad / 2, pad, 0);
    TextView notes = new TextView(this);
    notes.setText(release == null ? AppUpdates.installedChanges(this)
        : AppUpdates.description(installed, release.version, release.notes));
    content.addView(notes);
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setVisibility(View.GONE);
    content.addView(bar);
    TextView status = new TextView(this);
    content.addView(status);
    Switch auto = new Switch(this);
    auto.setText("업데이트 자동 확인");
    auto.setChecked(AppUpdates.prefs(this).getBoolean("auto", true));
    auto.setOnCheckedChangeListener((view, on) -> {
      AppUpdates.prefs(this).edit().putBoolean("auto", on).apply();
      AppUpdates.schedule(this);
    });
    content.addView(auto);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(scroll)
        .setTitle("포토에디터 " + (release == null ? installed : release.version + " 업데이트"));
    if (release == null) {
      builder.setPositiveButton("확인", null).show();
      return;
    }
    AlertDialog dialog = builder.setNegativeButton("나중에", null)
        .setPositiveButton(AppUpdates.ready(this, release.code) ? "설치" : "다운로드", null).show();
    AtomicBoolean closed = new AtomicBoolean();
    dialog.setOnDismissListener(d -> closed.set(true));
    Button download = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    download.setOnClickListener(v -> {
      if (AppUpdates.install(this, release.code)) {
        dialog.dismiss();
        return;
      }
      download.setEnabled(false);
      bar.setVisibility(View.VISIBLE);
      new Thread(() -> {
        try {
          AppUpdates.Release latest = AppUpdates.resolveLatest(this, release.code,
              new AppUpdates.DownloadProgress() {
                @Override public void transferred(AppUpdates.Phase phase, int done, int total) {
                  runOnUiThread(() -> {
                    status.setText(phase.label);
                    bar.setIndeterminate(total <= 0);
                    bar.setMax(Math.max(1, total));
                    bar.setProgress(done);
                  });
                }

                @Override public boolean cancelled() {
                  return closed.get();
                }
              });
          runOnUiThread(() -> {
            if (closed.get()) return;
            if (latest != null && AppUpdates.install(this, latest.code)) {
              dialog.dismiss();
            } else {
              status.setText("받을 새 버전이 없습니다.");
              download.setEnabled(true);
            }
          });
        } catch (Exception e) {
          runOnUiThread(() -> {
            status.setText("업데이트를 받지 못했습니다. "
                + (e.getMessage() == null ? "" : e.getMessage()));
            download.setEnabled(true);
          });
        }
      }).start();
    });
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    if (request == 34) gallery.refresh();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request == 19 && getPackageManager().canRequestPackageInstalls())
      AppUpdates.install(this, AppUpdates.prefs(this).getLong("ready", 0));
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
    if (!gallery.back()) super.onBackPressed();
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
    gallery.close();
    worker.execute(() -> { if (engine != null) engine.close(); });
    worker.shutdown();
    super.onDestroy();
  }
}
