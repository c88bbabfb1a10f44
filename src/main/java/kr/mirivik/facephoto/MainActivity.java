/*
 * The launcher and the gallery's host. onCreate makes GalleryHome the content view, hands it the
 * activity's callbacks, restores its state and loads it; the platform's answers come back here and
 * go on to it: the media permission (request 34) reloads, the folder picker (641) opens the linked
 * folder, back undoes the gallery's last step, and state, resume and destroy pass through. Photos
 * chosen in the gallery (open), one photo browsed from the viewer (browse), the system photo
 * picker's picks (onImport) and the recent folder (onRecent) all lead to openEditor, the editor
 * screen's entry. "대표 추천" ranks a burst on the worker with PortraitEngine. Intents that
 * SharedMedia accepts open their items in MediaPager.
 * The editor screen lies over the gallery once opened: a CompareView of the original and its
 * retouched copy, with strength bars and the album's Filmstrip below. Each photo is decoded, scanned
 * (ScanCache or PortraitEngine) and retouched with its PhotoLibrary draft on the worker, and only
 * the newest render reaches the screen. Swipes and the strip page through the album; a picked box
 * refines one face of a group photo, a filmstrip photo can lend its open eyes, and "부위 확인"
 * decodes the zone the zoom shows with PortraitDetail (inspectFeatures). Each shown photo is the
 * "recent" one that the gallery resumes; back leaves the editor at that photo.
 * The gallery's "촬영" opens CameraScreen, the live face camera, once the camera permission
 * (request 35) is given; back returns to the gallery.
 * The row's further actions are the editor's tools (editorTools): photo info, the quality review,
 * the 3D face with its consultation, the beauty references and the skin look carried to the other
 * photos.
 * Updates: onCreate schedules AppUpdates' periodic job, and the release notice (the notification's
 * releaseNotice, in onCreate and onNewIntent) or the automatic prompt opens the release dialog;
 * the unknown-sources settings page (request 19) comes back to the install.
 * "앨범 저장" reviews the album on the worker (reviewAlbum), confirms the export choices
 * (confirmSave) and starts BatchExport; the queue screen (the gallery's queue button and the
 * notification's screen=queue) follows the job's journal, pauses, resumes, retries and shows each
 * finished photo beside its output (Pages).
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /** Request code of the system photo picker opened by the gallery's import action. */
  private static final int PICK_PHOTOS = 71;
  /** Request code of the camera permission that the gallery's "촬영" asks for. */
  private static final int CAMERA_PERMISSION = 35;
  /** Request code of the location permission that the album save's "위치 정보 유지" asks for. */
  private static final int MEDIA_LOCATION_PERMISSION = 36;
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
    gallery.openQueue = this::showQueue;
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

  /**
   * A view or share intent opens its images and videos in the viewer, from the first; the export
   * notification's screen=queue opens the queue screen.
   */
  private void handle(Intent intent) {
    if ("queue".equals(intent.getStringExtra("screen"))) showQueue();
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
    viewerReturn = true;
    openEditor(album, Math.max(0, album.indexOf(uri)), gallery.takeEditorPreview(uri));
  }

  /** The editor screen, added over the gallery the first time it opens; null until then. */
  private LinearLayout editor;
  /** The action row above the photo; further tools add their buttons with editorAction. */
  LinearLayout editorActions;
  CompareView compare;
  Filmstrip filmstrip;
  private TextView editorTitle;
  /** One bar for each of the settings' first five slots (PortraitEngine.portraitSettings). */
  final SeekBar[] strengths = new SeekBar[5];
  PhotoLibrary library;
  /** The photos the editor pages through, and the index of the one shown. */
  final List<Uri> editorAlbum = new ArrayList<>();
  int editorIndex;
  /**
   * The last render that reached the screen: its photo (null while the shown photo's render is
   * still coming), scan and settings. compare.before holds that photo's decoded original.
   */
  Uri editorShown;
  PortraitEngine.Scan editorScan;
  int[] editorSettings;
  /** Numbers the renders; a result whose number is no longer renders is dropped. */
  private int renders;
  /** viewerReturn: the editor came from the viewer (browse), so back reopens it at the photo. */
  private boolean viewerReturn, pickingDonor;
  /** The part of the photo the zoom shows, as fractions, or null below 1.5x (compare.zoomRegion). */
  private RectF zoomed;
  /** The media permissions' grants (mediaAccess) that the gallery was last loaded or resumed with. */
  private String shownAccess;
  /** Scans of the open album, picked faces included; used on the worker only. */
  private final Map<Uri, PortraitEngine.Scan> editorScans = new HashMap<>();

  /**
   * The editor screen's entry: album is the photos in order, index the one to show first and
   * preview, when not null, the bitmap already on screen for it, shown until the render arrives.
   */
  void openEditor(List<Uri> album, int index, Bitmap preview) {
    if (album.isEmpty()) return;
    if (editor == null) buildEditor();
    // The camera's setContentView detaches the editor; it keeps the layout buildEditor gave it.
    else if (editor.getParent() == null) addContentView(editor, editor.getLayoutParams());
    editorAlbum.clear();
    editorAlbum.addAll(album);
    worker.execute(editorScans::clear);
    editor.setVisibility(View.VISIBLE);
    filmstrip.album(album);
    markOverrides();
    compare.show(preview, null, null);
    showPhoto(index);
  }

  private void buildEditor() {
    library = new PhotoLibrary(this);
    editor = new LinearLayout(this);
    editor.setOrientation(LinearLayout.VERTICAL);
    editor.setBackgroundColor(0xFF101315);
    // Touches on the screen's gaps stop here instead of reaching the gallery below.
    editor.setClickable(true);
    LinearLayout bar = new LinearLayout(this);
    Button back = new Button(this);
    back.setText("‹ 갤러리");
    back.setOnClickListener(v -> closeEditor());
    bar.addView(back);
    editorTitle = new TextView(this);
    editorTitle.setTextColor(0xFFFFFFFF);
    editorTitle.setTextSize(15);
    bar.addView(editorTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    bar.setGravity(Gravity.CENTER_VERTICAL);
    editor.addView(bar);
    HorizontalScrollView actionRow = new HorizontalScrollView(this);
    editorActions = new LinearLayout(this);
    actionRow.addView(editorActions);
    editor.addView(actionRow);
    editorAction("얼굴 선택", () -> {
      if (editorShown == null) return;
      Toast.makeText(this, "보정할 얼굴을 사각형으로 감싸 주세요.", Toast.LENGTH_SHORT).show();
      compare.pickFace = region -> { if (region != null) pickFace(region); };
    });
    editorAction("눈 가져오기", () -> {
      pickingDonor = true;
      Toast.makeText(this, "눈 뜬 사진을 아래에서 고르세요. 이 사진을 고르면 해제됩니다.", Toast.LENGTH_SHORT).show();
    });
    editorAction("부위 확인", this::inspectFeatures);
    // Further tools add their buttons to the row after these three.
    editorTools();
    editorAction("앨범 저장", () -> reviewAlbum(editorAlbum));
    compare = new CompareView(this);
    compare.outline = true;
    compare.page = step -> {
      if (editorIndex + step >= 0 && editorIndex + step < editorAlbum.size()) showPhoto(editorIndex + step);
    };
    compare.zoomRegion = region -> zoomed = region;
    editor.addView(compare, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    String[] names = {"피부결", "밝기", "화사함", "선명도", "혈색"};
    int[] lowest = {0, 0, 0, 0, -20}, highest = {100, 40, 12, 50, 20};
    for (int i = 0; i < strengths.length; i++) {
      LinearLayout row = new LinearLayout(this);
      TextView name = new TextView(this);
      name.setText(names[i]);
      name.setTextColor(0xFFDDE3EA);
      row.addView(name, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT));
      SeekBar strength = strengths[i] = new SeekBar(this);
      strength.setContentDescription(names[i] + " 강도");
      strength.setMin(lowest[i]);
      strength.setMax(highest[i]);
      int slot = i;
      strength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // A drag saves once let go; keys and accessibility actions move the bar unpressed.
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && !seekBar.isPressed()) setStrength(slot, progress);
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) { setStrength(slot, seekBar.getProgress()); }
      });
      row.addView(strength, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.setPadding(dp(12), 0, dp(8), 0);
      editor.addView(row);
    }
    filmstrip = new Filmstrip(this, index -> {
      if (pickingDonor) takeEyes(index);
      else showPhoto(index);
    });
    editor.addView(filmstrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
    addContentView(editor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /** Adds a button to the editor's action row. */
  Button editorAction(String label, Runnable action) {
    Button button = new Button(this);
    button.setAllCaps(false);
    button.setText(label);
    button.setOnClickListener(v -> action.run());
    editorActions.addView(button);
    return button;
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Shows album photo index: the strip follows, the photo becomes the "recent" one (with the
   * gallery's browsing state, which resumeFolder restores) and its render starts.
   */
  private void showPhoto(int index) {
    editorIndex = index;
    editorShown = null;
    editorSettings = null;
    zoomed = null;
    compare.pickFace = null;
    filmstrip.select(index);
    Uri uri = editorAlbum.get(index);
    editorTitle.setText((index + 1) + " / " + editorAlbum.size());
    String album = gallery.albumName(uri);
    SharedPreferences.Editor recent = getPreferences(0).edit().putString("recent", uri.toString())
        .putString("recentLabel", album.isEmpty() ? "사진 보정" : album + " 사진 보정");
    gallery.rememberBrowse(recent);
    recent.apply();
    render();
  }

  /**
   * Renders the shown photo on the worker: the 1600-pixel original (kept when only its settings
   * changed), its scan, the settings and donor that PhotoLibrary keeps, then a copy with natural
   * preparation, open eyes and retouch, as the export does. The result is shown with its scan's
   * outline and skin overlay.
   */
  private void render() {
    int job = ++renders;
    Uri uri = editorAlbum.get(editorIndex);
    Bitmap kept = uri.equals(editorShown) ? compare.before : null;
    worker.execute(() -> {
      try {
        Bitmap photo = kept != null ? kept : BatchExport.read(this, uri, 1600);
        PortraitEngine.Scan scan = editorScan(uri);
        int[] settings = library.draft(uri, PortraitEngine.portraitSettings());
        PortraitEngine.Overlay overlay = new PortraitEngine.Overlay();
        Bitmap edited = retouched(uri, photo, scan, settings, overlay);
        runOnUiThread(() -> {
          if (job != renders) return;
          compare.show(photo, edited, scan);
          compare.overlay = overlay;
          filmstrip.face(uri, scan);
          editorShown = uri;
          editorScan = scan;
          editorSettings = settings;
          editorTitle.setText((editorIndex + 1) + " / " + editorAlbum.size() + " · " + scan.label());
          for (int i = 0; i < strengths.length; i++) strengths[i].setProgress(settings[i]);
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (job == renders) Toast.makeText(this, "사진을 보정하지 못했습니다: " + e.getMessage(), Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  /** On the worker: the album photo's scan, read or made once and recorded in PhotoLibrary. */
  private PortraitEngine.Scan editorScan(Uri uri) throws Exception {
    PortraitEngine.Scan scan = editorScans.get(uri);
    if (scan == null) {
      editorScans.put(uri, scan = scan(uri));
      library.scan(uri, scan);
    }
    return scan;
  }

  /** A strength bar let go: the shown photo's settings keep the new value and it renders again. */
  private void setStrength(int slot, int value) {
    if (editorSettings == null) return;
    int[] settings = editorSettings.clone();
    settings[slot] = value;
    library.edit(editorShown, settings, library.donor(editorShown));
    editorSettings = settings;
    markOverrides();
    render();
  }

  /** The photo tapped after "눈 가져오기" lends its open eyes; the shown photo itself ends that. */
  private void takeEyes(int index) {
    pickingDonor = false;
    if (editorSettings == null) return;
    library.edit(editorShown, editorSettings, index == editorIndex ? null : editorAlbum.get(index));
    markOverrides();
    render();
  }

  /** Marks in the strip the photos whose settings or donor differ from the defaults. */
  private void markOverrides() {
    int[] defaults = PortraitEngine.portraitSettings();
    Set<Uri> changed = new HashSet<>();
    for (Uri uri : editorAlbum)
      if (library.donor(uri) != null || !Arrays.equals(library.draft(uri, defaults), defaults)) changed.add(uri);
    filmstrip.setOverrides(changed);
  }

  /**
   * A box drawn around one face (fractions of the photo): the engine refines that face alone, and
   * its scan, saved in ScanCache as the photo's own, is retouched from then on.
   */
  private void pickFace(RectF region) {
    compare.pickFace = null;
    compare.selection.setEmpty();
    Uri uri = editorShown;
    Bitmap photo = compare.before;
    PortraitEngine.Scan shown = editorScan;
    Rect box = new Rect(Math.round(region.left * shown.w), Math.round(region.top * shown.h),
        Math.round(region.right * shown.w), Math.round(region.bottom * shown.h));
    worker.execute(() -> {
      try {
        if (engine == null) engine = new PortraitEngine();
        PortraitEngine.Scan face = engine.refine(new PortraitEngine.Scan(1, null, shown.w, shown.h, null, new Matrix()),
            ImageDecoder.createSource(getContentResolver(), uri), box, 0, false);
        if (!face.valid()) {
          runOnUiThread(() -> Toast.makeText(this, "고른 곳에서 얼굴을 찾지 못했습니다.", Toast.LENGTH_SHORT).show());
          return;
        }
        face.measureLight(photo);
        editorScans.put(uri, face);
        ScanCache cache = ScanCache.forSource(this, uri);
        if (cache != null) cache.save(face);
        library.scan(uri, face);
        runOnUiThread(() -> { if (uri.equals(editorShown)) render(); });
      } catch (Exception e) {
        runOnUiThread(() -> Toast.makeText(this, "얼굴을 확인하지 못했습니다: " + e.getMessage(), Toast.LENGTH_SHORT).show());
      }
    });
  }

  /**
   * The zoomed feature check: the zone the zoom centres on (an eye, the lips, the cheek, else the
   * face) is decoded at full resolution around the scan's contour with PortraitDetail, about a
   * screen in size, and retouched on the worker as the editor's render is (BatchExport.retouch, with
   * the photo's settings and eye donor); a dialog shows it.
   */
  private void inspectFeatures() {
    PortraitEngine.Scan scan = editorScan;
    if (editorShown == null || !scan.valid()) {
      Toast.makeText(this, "얼굴 윤곽이 확인된 사진에서 볼 수 있습니다.", Toast.LENGTH_SHORT).show();
      return;
    }
    String[] labels = {"왼쪽 눈", "오른쪽 눈", "입술", "볼", "얼굴"};
    int zone = 4;
    for (int part = 3; part >= 0 && zoomed != null; part--) {
      RectF bounds = new RectF();
      scan.path(part < 2 ? PortraitEngine.EYES[part] : part == 2 ? 8 : 1).computeBounds(bounds, true);
      // The same centres PortraitDetail frames: the cheek sits at 31% across and 62% down.
      float x = part == 3 ? bounds.left + .31F * bounds.width() : bounds.centerX();
      float y = part == 3 ? bounds.top + .62F * bounds.height() : bounds.centerY();
      if (zoomed.contains(x / scan.w, y / scan.h)) zone = part;
    }
    CompareView view = new CompareView(this);
    view.outline = true;
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(labels[zone] + " 확인 중…").setView(view)
        .setPositiveButton("닫기", null).show();
    Uri uri = editorShown;
    int[] settings = editorSettings;
    int zoneShown = zone;
    int maxWidth = getResources().getDisplayMetrics().widthPixels;
    int maxHeight = getResources().getDisplayMetrics().heightPixels * 2 / 3;
    worker.execute(() -> {
      try (PortraitDetail detail = PortraitDetail.decode(ImageDecoder.createSource(getContentResolver(), uri), scan,
          zoneShown, maxWidth, maxHeight)) {
        int width = detail.pixels.getWidth(), height = detail.pixels.getHeight();
        int[] original = new int[width * height];
        detail.pixels.getPixels(original, 0, width, 0, 0, width, height);
        BatchExport.retouch(detail.pixels, detail.scan, settings, donor(uri), null);
        Bitmap corrected = detail.pixels.copy(Bitmap.Config.ARGB_8888, false);
        int[] region = {detail.region.left, detail.region.top, detail.region.right, detail.region.bottom};
        runOnUiThread(new InspectFeaturesTask(this, zoneShown, region, corrected, detail.scan, original, uri,
            width, height, 0, null, null, CompareView.FACE, dialog, labels, view));
      } catch (Exception e) {
        runOnUiThread(() -> dialog.setTitle(labels[zoneShown] + " · 확인하지 못했습니다"));
      }
    });
  }

  /**
   * The check's UI step (InspectFeaturesTask): the zone's original pixels (width x height) and
   * its corrected copy, split in the dialog's view in mode with the zone's contours from scan,
   * under labels[zone] and the zone's size in the source (region: left, top, right, bottom).
   * Nothing happens once the dialog is gone. uri, rotation, saved and notes are not needed here
   * (the decoder turns the zone upright, and the check shows a fresh correction, not a saved one).
   */
  void showFeatureCheck(int zone, int[] region, Bitmap corrected,
      PortraitEngine.Scan scan, int[] original, Uri uri, int width, int height, int rotation, Uri saved,
      List<?> notes, int mode, AlertDialog dialog, String[] labels, CompareView view) {
    if (!dialog.isShowing() || isFinishing()) return;
    view.mode = mode;
    view.show(Bitmap.createBitmap(original, width, height, Bitmap.Config.ARGB_8888), corrected, scan);
    dialog.setTitle(labels[zone] + " · 원본 " + (region[2] - region[0]) + "×" + (region[3] - region[1]));
  }

  /**
   * Back while the editor shows: it closes and the gallery scrolls to the photo, reopening the
   * viewer there when the editor came from it. False when the editor is not showing.
   */
  private boolean closeEditor() {
    if (editor == null || editor.getVisibility() != View.VISIBLE) return false;
    renders++;
    editor.setVisibility(View.GONE);
    pickingDonor = false;
    Uri uri = editorAlbum.get(editorIndex);
    compare.show(null, null, null);
    gallery.recentAvailable(true);
    gallery.scrollTo(uri);
    if (viewerReturn) gallery.openDetails(uri);
    viewerReturn = false;
    return true;
  }

  /*
   * The editor's tools, in the action row after the editor's own: photo info, the quality review
   * over the album, the 3D face (with the consultation), the beauty references and the skin look.
   * Photos, scans and meshes are read on the worker, where the album's scans are kept.
   */
  private void editorTools() {
    editorAction("사진 정보", () -> {
      Uri uri = editorAlbum.get(editorIndex);
      PhotoInfo.show(this, uri, uri.getLastPathSegment(), worker);
    });
    editorAction("보정 검사", () -> PortraitQualityReview.show(this, editorAlbum, worker, uri -> {
      Bitmap photo = BatchExport.read(this, uri, 1600);
      PortraitEngine.Scan scan = editorScan(uri);
      Bitmap edited = retouched(uri, photo, scan, library.draft(uri, PortraitEngine.portraitSettings()), null);
      return new PortraitQualityReview.Frame(photo, edited, scan, displayName(uri));
    }, this::soften));
    editorAction("3D 얼굴", () -> withSurface(this::showFace));
    editorAction("참고 사진 비교", () -> withSurface((uri, photo, surface) -> {
      // The hairline the consultation keeps for the photo, when there is one.
      String hairline = "hairline/" + uri;
      PointF tap = !library.data.contains(hairline + "/x") ? null
          : new PointF(library.data.getFloat(hairline + "/x", 0), library.data.getFloat(hairline + "/y", 0));
      PortraitMeasures measures = PortraitMeasures.measure(surface, tap);
      BeautyReferenceDialog.show(this, uri, measures == null ? null : measures.shape());
    }));
    editorAction("피부톤 맞추기", this::carryLook);
  }

  /**
   * On the worker: a retouched copy of photo with settings and the eye donor PhotoLibrary keeps
   * for uri, made as the export makes it (BatchExport.retouch).
   */
  private Bitmap retouched(Uri uri, Bitmap photo, PortraitEngine.Scan scan, int[] settings,
      PortraitEngine.Overlay overlay) throws Exception {
    Bitmap edited = photo.copy(Bitmap.Config.ARGB_8888, true);
    BatchExport.retouch(edited, scan, settings, donor(uri), overlay);
    return edited;
  }

  /** On the worker: the eye donor that PhotoLibrary keeps for uri, decoded, or null. */
  private PortraitEngine.Donor donor(Uri uri) throws Exception {
    Uri donorUri = library.donor(uri);
    PortraitEngine.Scan donorScan = donorUri == null ? null : editorScan(donorUri);
    return donorScan == null || !PortraitEngine.openDonor(donorScan) ? null
        : PortraitEngine.Donor.decodeEyes(ImageDecoder.createSource(getContentResolver(), donorUri), donorScan);
  }

  /** The photo's file name as its provider gives it, or null. */
  private String displayName(Uri uri) {
    try (Cursor row = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      return row != null && row.moveToFirst() ? row.getString(0) : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The quality review's "이 사진 강도 낮추기": the photo keeps its strengths lowered (PortraitLook.softer). */
  private void soften(Uri uri) {
    library.edit(uri, PortraitLook.softer(library.draft(uri, PortraitEngine.portraitSettings())), library.donor(uri));
    markOverrides();
    if (uri.equals(editorShown)) render();
  }

  /** A tool over the shown photo's face surface: the photo, its decoded original and the surface. */
  private interface FaceTool {
    void open(Uri uri, Bitmap photo, PortraitSurface surface);
  }

  /**
   * Makes the shown photo's 3D face with PortraitMesh on the worker (the mesh is detected off the
   * main thread only) and opens tool with it on the UI thread.
   */
  private void withSurface(FaceTool tool) {
    Uri uri = editorShown;
    PortraitEngine.Scan scan = editorScan;
    Bitmap photo = compare.before;
    if (uri == null || !scan.valid()) {
      Toast.makeText(this, "얼굴 윤곽이 확인된 사진에서 볼 수 있습니다.", Toast.LENGTH_SHORT).show();
      return;
    }
    worker.execute(() -> {
      PortraitSurface surface = PortraitMesh.surface(photo, scan);
      runOnUiThread(() -> {
        if (isFinishing()) return;
        if (surface == null) Toast.makeText(this, "이 사진에서 3D 얼굴을 만들지 못했습니다.", Toast.LENGTH_SHORT).show();
        else tool.open(uri, photo, surface);
      });
    });
  }

  /**
   * The 3D face: the surface textured with the photo, turned by a drag and zoomed by a pinch, with
   * the mesh lines, the starting pose and the consultation below it.
   */
  private void showFace(Uri uri, Bitmap photo, PortraitSurface surface) {
    PortraitSurfaceView face = new PortraitSurfaceView(this);
    face.setSurface(surface, photo);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(face, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
    LinearLayout row = new LinearLayout(this);
    CheckBox lines = new CheckBox(this);
    lines.setText("메시 선");
    lines.setOnCheckedChangeListener((box, on) -> face.wireframe(on));
    row.addView(lines);
    Button reset = new Button(this);
    reset.setText("처음 각도");
    reset.setOnClickListener(v -> face.reset());
    row.addView(reset);
    Button consult = new Button(this);
    consult.setText("눈썹·비율 상담");
    consult.setOnClickListener(v -> PortraitConsultDialog.show(this, uri, photo, surface));
    row.addView(consult);
    layout.addView(row);
    new AlertDialog.Builder(this).setTitle("3D 얼굴").setView(layout).setPositiveButton("닫기", null).show();
  }

  /**
   * "피부톤 맞추기": the shown photo's skin look (PortraitLook.sample) is written into the settings
   * of the album's other photos, so that their retouch matches their skin to it.
   */
  private void carryLook() {
    PortraitLook look = editorShown == null || !editorScan.valid() ? null : PortraitLook.sample(compare.before, editorScan);
    if (look == null) {
      Toast.makeText(this, "피부톤을 확인할 수 있는 얼굴 사진에서 쓸 수 있습니다.", Toast.LENGTH_SHORT).show();
      return;
    }
    int[] defaults = PortraitEngine.portraitSettings();
    for (Uri uri : editorAlbum)
      if (!uri.equals(editorShown))
        library.edit(uri, PortraitLook.settings(library.draft(uri, defaults), look.color, look.spread), library.donor(uri));
    markOverrides();
    Toast.makeText(this, "다른 사진 " + (editorAlbum.size() - 1) + "장의 피부톤을 이 사진에 맞춥니다.", Toast.LENGTH_SHORT).show();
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
    scan = BatchExport.detect(this, uri, engine);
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

  /*
   * Saving the album: reviewAlbum scans its photos and counts what the export will meet,
   * confirmSave takes the choices and starts BatchExport, and showQueue follows the job.
   */

  /** Photos of the review's list shown at a time. */
  private static final int REVIEW_PAGE = 6;
  /** The review list's page on screen. */
  private int reviewShown;
  /** The queue screen, while it shows. */
  private AlertDialog queue;

  /**
   * The album review before saving: the worker scans each photo as the editor does (editorScan:
   * ScanCache or PortraitEngine, recorded in PhotoLibrary) and hands it to the screen
   * (ReviewAlbumTask), which counts one-face photos, closed eyes, group photos and photos without a
   * usable face, while the list of photos pages to the newest (ReviewAlbumUpdateTask).
   */
  private void reviewAlbum(List<Uri> album) {
    List<Uri> paths = new ArrayList<>(album);
    Map<Uri, PortraitEngine.Scan> scans = new ConcurrentHashMap<>();
    List<Uri> groups = new ArrayList<>(), donors = new ArrayList<>();
    Map<Uri, Float> scores = new HashMap<>();
    List<String> lines = Collections.synchronizedList(new ArrayList<>());
    String[] names = {"얼굴 1명", "감긴 눈", "단체사진", "얼굴 미확인"};
    int[] counts = new int[names.length];
    LinearLayout content = column();
    content.setPadding(dp(20), dp(8), dp(20), dp(8));
    TextView title = addText(content, "확인 0 / " + paths.size());
    TextView[] rows = new TextView[names.length];
    for (int k = 0; k < rows.length; k++) rows[k] = addText(content, names[k] + " 0장");
    TextView status = addText(content, "사진마다 얼굴을 확인합니다.");
    TextView[] cells = new TextView[REVIEW_PAGE];
    for (int i = 0; i < cells.length; i++) cells[i] = addText(content, "");
    LinearLayout paging = new LinearLayout(this);
    paging.setGravity(Gravity.CENTER_VERTICAL);
    Button previous = new Button(this), next = new Button(this);
    previous.setText("‹");
    next.setText("›");
    TextView pageLabel = new TextView(this);
    paging.addView(previous);
    paging.addView(pageLabel);
    paging.addView(next);
    content.addView(paging);
    LinearLayout picks = column();
    content.addView(picks);
    Button save = new Button(this);
    save.setText("저장 설정");
    save.setEnabled(false);
    content.addView(save);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("앨범 저장 전 확인").setView(scroll)
        .setNegativeButton("닫기", null).show();
    int pages = (paths.size() + REVIEW_PAGE - 1) / REVIEW_PAGE;
    previous.setOnClickListener(v -> reviewPage(Math.max(0, reviewShown - 1), pageLabel, pages, lines, cells).run());
    next.setOnClickListener(v -> reviewPage(Math.min(pages - 1, reviewShown + 1), pageLabel, pages, lines, cells).run());
    save.setOnClickListener(v -> {
      dialog.dismiss();
      confirmSave(paths, scans, donors, !scores.isEmpty());
    });
    worker.execute(() -> {
      for (int i = 0; i < paths.size() && dialog.isShowing(); i++) {
        Uri uri = paths.get(i);
        String label;
        try {
          PortraitEngine.Scan scan = editorScan(uri);
          scans.put(uri, scan);
          label = PortraitEngine.hasClosedEye(scan) ? "감긴 눈" : scan.label();
        } catch (Exception e) {
          label = "읽지 못함";
        }
        lines.add((i + 1) + ". " + Objects.toString(displayName(uri), uri.getLastPathSegment()) + " · " + label);
        runOnUiThread(new ReviewAlbumTask(this, paths, i, scans, groups, donors, scores, counts, title, rows,
            status, names, picks, dialog, save));
        runOnUiThread(reviewPage(i / REVIEW_PAGE, pageLabel, pages, lines, cells));
      }
    });
  }

  /** The review list's step to page (ReviewAlbumUpdateTask), over the photos reviewed so far. */
  private Runnable reviewPage(int page, TextView label, int pages, List<String> lines, TextView[] cells) {
    int start = page * cells.length;
    return new ReviewAlbumUpdateTask(this, page, label, pages, lines, cells, start,
        Math.min(lines.size(), start + cells.length), cells.length);
  }

  /** Shows lines start to end in the cells, the rest empty, under page of pages. */
  void showReviewPage(int page, TextView label, int pages,
      List<String> lines, TextView[] cells, int start, int end, int limit) {
    reviewShown = page;
    label.setText((page + 1) + " / " + pages);
    for (int i = 0; i < limit; i++) cells[i].setText(start + i < end ? lines.get(start + i) : "");
  }

  /**
   * One reviewed photo (ReviewAlbumTask): its scan (none when it could not be read) counts in one of
   * the rows, a group photo joins groups and a one-face photo with open eyes the donors. After the
   * last one each closed-eye photo gets the score of its best donor (scores, the finite ones), the
   * status says what the save will do, group photos get a button that shows them in the editor to
   * pick their face, and the button to the confirmation is enabled. Nothing happens once the dialog
   * is gone.
   */
  void countReviewedPhoto(List<Uri> paths, int index,
      Map<Uri, PortraitEngine.Scan> scans, List<Uri> groups, List<Uri> donors, Map<Uri, Float> scores, int[] counts,
      TextView title, TextView[] rows, TextView status, String[] names, LinearLayout picks, AlertDialog dialog,
      Button save) {
    if (!dialog.isShowing()) return;
    Uri uri = paths.get(index);
    PortraitEngine.Scan scan = scans.get(uri);
    if (scan != null && scan.count > 1) {
      counts[2]++;
      groups.add(uri);
    } else if (scan == null || !scan.valid()) counts[3]++;
    else {
      counts[0]++;
      if (PortraitEngine.hasClosedEye(scan)) counts[1]++;
      if (PortraitEngine.openDonor(scan)) donors.add(uri);
    }
    for (int k = 0; k < rows.length; k++) rows[k].setText(names[k] + " " + counts[k] + "장");
    title.setText("확인 " + (index + 1) + " / " + paths.size());
    if (index < paths.size() - 1) return;
    for (Uri photo : paths) {
      PortraitEngine.Scan target = scans.get(photo);
      if (target == null || !PortraitEngine.hasClosedEye(target)) continue;
      for (Uri donor : donors) {
        float score = PortraitEngine.donorScore(target, scans.get(donor));
        if (score < scores.getOrDefault(photo, Float.POSITIVE_INFINITY)) scores.put(photo, score);
      }
    }
    status.setText((counts[1] == 0 ? "" : "감긴 눈 " + counts[1] + "장 중 " + scores.size() + "장은 앨범의 눈 뜬 사진에서 눈을 가져옵니다. ")
        + (counts[2] + counts[3] == 0 ? "" : "단체사진과 얼굴을 확인하지 못한 사진은 건너뜁니다."));
    for (Uri group : groups) {
      Button pick = new Button(this);
      pick.setAllCaps(false);
      pick.setText((paths.indexOf(group) + 1) + "번 단체사진 · 얼굴 고르기");
      pick.setOnClickListener(v -> {
        dialog.dismiss();
        showPhoto(editorAlbum.indexOf(group));
      });
      picks.addView(pick);
    }
    save.setEnabled(true);
  }

  /**
   * The save confirmation: the choices that ExportSettings reads from the "export" preferences
   * (original size, location, beside the source album), the number of photos saved and skipped, and
   * the estimated size, refreshed as the choices change (ConfirmSaveTask) once the worker has read
   * each photo's dimensions. Saving writes the choices and starts BatchExport: each photo with its
   * PhotoLibrary settings and donor (marked saved when that edit is saved already), the album's
   * open-eye photos as donors for closed eyes when one fits.
   */
  private void confirmSave(List<Uri> entries, Map<Uri, PortraitEngine.Scan> scans, List<Uri> donors,
      boolean allowDonors) {
    SharedPreferences export = getSharedPreferences("export", MODE_PRIVATE);
    String[] keys = {"original", "gps", "sourceAlbum"}, labels = {"원본 크기 유지", "위치 정보 유지", "원본 앨범 옆에 저장"};
    boolean[] flags = new boolean[keys.length];
    int[] sizes = new int[entries.size() * 2];
    long[] totals = new long[1], shown = new long[1];
    LinearLayout content = column();
    content.setPadding(dp(20), dp(8), dp(20), dp(8));
    TextView count = addText(content, ""), size = addText(content, "예상 용량 계산 중…");
    Runnable refresh = new ConfirmSaveTask(this, flags, entries, sizes, scans, count, totals, size, shown);
    for (int i = 0; i < keys.length; i++) {
      CheckBox choice = new CheckBox(this);
      choice.setText(labels[i]);
      choice.setChecked(flags[i] = export.getBoolean(keys[i], false));
      int slot = i;
      choice.setOnCheckedChangeListener((view, checked) -> {
        flags[slot] = checked;
        refresh.run();
        // The media store hands out photos without their location unless this permission is given.
        if (keys[slot].equals("gps") && checked
            && checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED)
          requestPermissions(new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, MEDIA_LOCATION_PERMISSION);
      });
      content.addView(choice);
    }
    new AlertDialog.Builder(this).setTitle("앨범 저장").setView(content).setNegativeButton("취소", null)
        .setPositiveButton("저장", (d, which) -> {
          SharedPreferences.Editor choices = export.edit();
          for (int i = 0; i < keys.length; i++) choices.putBoolean(keys[i], flags[i]);
          choices.apply();
          try {
            JSONArray items = new JSONArray(), album = new JSONArray();
            for (Uri uri : entries) {
              JSONObject item = new JSONObject().put("uri", uri.toString())
                  .put("settings", PhotoLibrary.encode(library.draft(uri, PortraitEngine.portraitSettings())));
              if (library.donor(uri) != null) item.put("donor", library.donor(uri).toString());
              if (savedBefore(uri)) item.put("saved", true);
              items.put(item);
            }
            for (Uri donor : donors) album.put(donor.toString());
            BatchExport.create(this, items, album, allowDonors, new ExportSettings(this));
            gallery.showQueueStatus();
            Toast.makeText(this, "앨범 저장을 시작했습니다.", Toast.LENGTH_SHORT).show();
          } catch (IOException | JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
          }
        }).show();
    worker.execute(() -> {
      for (int i = 0; i < entries.size(); i++) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(entries.get(i))) {
          BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException e) {
          bounds.outWidth = bounds.outHeight = 0;
        }
        sizes[2 * i] = Math.max(0, bounds.outWidth);
        sizes[2 * i + 1] = Math.max(0, bounds.outHeight);
      }
      runOnUiThread(refresh);
    });
  }

  /** True when the photo's present edit is saved already (PhotoLibrary's saved status). */
  private boolean savedBefore(Uri uri) {
    return "저장 완료".equals(library.data.getString("status/" + uri, null));
  }

  /**
   * Counts the photos the export will save (one usable face, not saved before) and estimates their
   * size with the choices in flags (sizes holds width and height of each entry): totals[0] gets the
   * estimate, and shown[0], the one shown before, gives the change a choice made.
   */
  void refreshSaveEstimate(boolean[] flags, List<Uri> entries, int[] sizes,
      Map<Uri, PortraitEngine.Scan> scans, TextView count, long[] totals, TextView size, long[] shown) {
    int saving = 0;
    totals[0] = 0;
    for (int i = 0; i < entries.size(); i++) {
      PortraitEngine.Scan scan = scans.get(entries.get(i));
      if (scan == null || !scan.valid() || savedBefore(entries.get(i))) continue;
      saving++;
      // Without the original size BatchExport caps the longer side at 4096 pixels; a quality-95
      // JPEG of a photo takes about half a byte a pixel.
      double scale = flags[0] ? 1 : Math.min(1, 4096.0 / Math.max(1, Math.max(sizes[2 * i], sizes[2 * i + 1])));
      totals[0] += (long) (sizes[2 * i] * scale * sizes[2 * i + 1] * scale / 2);
    }
    count.setText("사진 " + saving + "장 저장" + (saving < entries.size() ? " · " + (entries.size() - saving) + "장 건너뜀" : ""));
    size.setText(String.format(Locale.ROOT, "예상 용량 약 %.1fMB", totals[0] / 1e6)
        + (shown[0] > 0 && totals[0] != shown[0] ? String.format(Locale.ROOT, " (%+.1fMB)", (totals[0] - shown[0]) / 1e6) : ""));
    shown[0] = totals[0];
  }

  /**
   * The export queue screen, from the gallery's queue button and the notification (screen=queue):
   * the active job, else the last finished one, with its state, progress and error from the
   * journal, read again each second. Pause stops the worker before its next photo and resume
   * enqueues the job again; a photo that failed can be retried: its result goes and rescan/i (no
   * usable face was found) or reduced/i (an error, retried without the original size) tells doWork
   * how. Done acknowledges the finished job. Pages shows each finished photo below.
   */
  void showQueue() {
    if (queue != null && queue.isShowing()) return;
    String active = BatchExport.active(this), id = active != null ? active : BatchExport.lastFinished(this);
    if (id == null) {
      Toast.makeText(this, "저장 기록이 없습니다.", Toast.LENGTH_SHORT).show();
      return;
    }
    SharedPreferences journal = BatchExport.journal(this, id);
    List<Uri> sources = new ArrayList<>();
    try {
      JSONArray items = new JSONArray(journal.getString("items", "[]"));
      for (int i = 0; i < items.length(); i++) sources.add(Uri.parse(items.getJSONObject(i).getString("uri")));
    } catch (JSONException e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      return;
    }
    LinearLayout content = column();
    content.setPadding(dp(20), dp(8), dp(20), dp(8));
    TextView state = addText(content, "");
    LinearLayout failed = column(), shown = column();
    content.addView(failed);
    content.addView(shown);
    addText(shown, "저장한 사진이 여기에 나타납니다.");
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    AlertDialog dialog = queue = new AlertDialog.Builder(this).setTitle("앨범 저장").setView(scroll)
        .setPositiveButton("완료", null).setNeutralButton("일시정지", null).setNegativeButton("닫기", null).show();
    Button done = dialog.getButton(AlertDialog.BUTTON_POSITIVE), pause = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    Pages pages = new Pages(sources, id, shown, dialog);
    String[] results = {null};
    Runnable refresh = new Runnable() {
      @Override public void run() {
        state.removeCallbacks(this);
        if (!dialog.isShowing()) return;
        String now = journal.getString("state", "queued"), error = journal.getString("error", null);
        boolean current = id.equals(BatchExport.active(MainActivity.this));
        state.setText((now.equals("done") ? "저장 완료" : now.equals("paused") ? "일시정지" : now.equals("running") ? "저장 중" : "대기 중")
            + " " + journal.getInt("progress", 0) + " / " + sources.size() + "장"
            + (now.equals("paused") && error != null ? "\n" + error : ""));
        pause.setText(now.equals("paused") ? "계속" : "일시정지");
        pause.setVisibility(current && !now.equals("done") ? View.VISIBLE : View.GONE);
        done.setEnabled(current && now.equals("done"));
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < sources.size(); i++) all.append(journal.getString("result/" + i, "")).append('\n');
        if (!all.toString().equals(results[0])) {
          results[0] = all.toString();
          failed.removeAllViews();
          for (int i = 0; i < sources.size(); i++) {
            String result = journal.getString("result/" + i, null);
            if (result == null) continue;
            pages.load(i);
            if (result.equals("저장 완료") || result.equals("기존 저장")) continue;
            Button retry = new Button(MainActivity.this);
            retry.setAllCaps(false);
            retry.setText("다시 · " + journal.getString("name/" + i, "") + " · " + result);
            int item = i;
            retry.setOnClickListener(v -> {
              retry(id, item, result);
              run();
            });
            failed.addView(retry);
          }
        }
        state.postDelayed(this, 1000);
      }
    };
    pause.setOnClickListener(v -> {
      if ("paused".equals(journal.getString("state", ""))) BatchExport.enqueue(this, id, true);
      else BatchExport.pause(this, id);
      gallery.showQueueStatus();
      refresh.run();
    });
    done.setOnClickListener(v -> {
      BatchExport.acknowledge(this, id);
      dialog.dismiss();
      gallery.showQueueStatus();
    });
    refresh.run();
  }

  /** Runs item of job again: with a fresh scan after a scan's skip, without the original size after an error. */
  private void retry(String id, int item, String result) {
    if (!BatchExport.reopen(this, id)) {
      Toast.makeText(this, "진행 중인 다른 저장이 끝난 뒤에 다시 해 주세요.", Toast.LENGTH_SHORT).show();
      return;
    }
    BatchExport.journal(this, id).edit().remove("result/" + item)
        .putBoolean((result.startsWith("실패") ? "reduced/" : "rescan/") + item, true).commit();
    BatchExport.enqueue(this, id, true);
    gallery.showQueueStatus();
  }

  /**
   * The queue screen's pages: each finished photo of the job as its source beside its saved output
   * (journal output/i, or for a photo saved before, the output PhotoLibrary links to it), decoded
   * small on the worker and added as they arrive (PagesLoadTask). A tap opens the pair in the
   * viewer at the tapped one.
   */
  final class Pages {
    private final List<Uri> sources;
    private final String job;
    private final LinearLayout container;
    private final AlertDialog dialog;
    /** Set by the first page, which replaces the screen's hint. */
    private final AtomicBoolean loaded = new AtomicBoolean();
    /** Items whose page is loading or shown. */
    private final Set<Integer> requested = new HashSet<>();

    Pages(List<Uri> sources, String job, LinearLayout container, AlertDialog dialog) {
      this.sources = sources;
      this.job = job;
      this.container = container;
      this.dialog = dialog;
    }

    /** Loads item's page once, when it has an output. */
    void load(int item) {
      SharedPreferences journal = BatchExport.journal(MainActivity.this, job);
      Uri uri = sources.get(item);
      boolean cached = "기존 저장".equals(journal.getString("result/" + item, null));
      String output = cached ? new PhotoLibrary(MainActivity.this).data.getString("output/" + uri, null)
          : journal.getString("output/" + item, null);
      if (output == null || !requested.add(item)) return;
      Uri previewUri = Uri.parse(output);
      String path = journal.getString("name/" + item, "");
      worker.execute(() -> {
        try {
          Bitmap thumb = BatchExport.read(MainActivity.this, uri, 480), preview = BatchExport.read(MainActivity.this, previewUri, 480);
          String previewPath = savedPath(previewUri);
          runOnUiThread(new PagesLoadTask(this, loaded, container, thumb, preview, path, previewPath, uri, previewUri,
              dialog, cached));
        } catch (IOException e) {
          // The output is gone since (deleted in another app): the photo has no page.
        }
      });
    }

    /** Adds one page: source and output side by side, each with its name; cached: saved before this job. */
    void addPage(AtomicBoolean loaded, LinearLayout container,
        Bitmap thumb, Bitmap preview, String path, String previewPath, Uri uri, Uri previewUri, AlertDialog dialog,
        boolean cached) {
      if (!dialog.isShowing()) return;
      if (!loaded.getAndSet(true)) container.removeAllViews();
      ZoneId zone = ZoneId.systemDefault();
      List<GalleryHome.Item> pair = List.of(new GalleryHome.Item(uri, path, "queue", "저장 결과", false, 0, 0, zone),
          new GalleryHome.Item(previewUri, previewPath, "queue", "저장 결과", false, 0, 0, zone));
      LinearLayout page = new LinearLayout(MainActivity.this);
      page.addView(side(thumb, path, pair, 0), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      page.addView(side(preview, (cached ? "기존 저장 · " : "") + previewPath, pair, 1),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      container.addView(page);
    }

    private View side(Bitmap bitmap, String caption, List<GalleryHome.Item> pair, int shown) {
      LinearLayout side = column();
      ImageView image = new ImageView(MainActivity.this);
      image.setImageBitmap(bitmap);
      image.setAdjustViewBounds(true);
      image.setContentDescription(caption);
      image.setOnClickListener(v -> new MediaPager(MainActivity.this, pair, pair.get(shown).uri, edited -> {
        dialog.dismiss();
        edit(List.of(edited));
      }, () -> {}).show());
      side.addView(image);
      addText(side, caption);
      return side;
    }
  }

  private LinearLayout column() {
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  /** Adds a line of text to parent. */
  private TextView addText(LinearLayout parent, String text) {
    TextView view = new TextView(this);
    view.setText(text);
    parent.addView(view);
    return view;
  }

  /** Where a saved photo's media row puts it, e.g. "Pictures/BeautyPoint/a_뷰티.jpg". */
  private String savedPath(Uri uri) {
    try (Cursor row = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
      return row != null && row.moveToFirst() ? row.getString(0) + row.getString(1) : uri.toString();
    }
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    // The answer reloads the gallery here, so the onResume that follows it does not again.
    if (request == 34) {
      shownAccess = mediaAccess();
      gallery.refresh();
    }
    if (request == CAMERA_PERMISSION) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) camera();
      else Toast.makeText(this, "카메라 권한이 없어 촬영할 수 없습니다. 설정에서 카메라 권한을 허용해 주세요.",
          Toast.LENGTH_LONG).show();
    }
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
    if (cameraScreen != null) { closeCamera(); return; }
    if (closeEditor()) return;
    if (!gallery.back()) super.onBackPressed();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    gallery.saveState(out);
  }

  @Override protected void onResume() {
    super.onResume();
    gallery.recentAvailable(getPreferences(0).contains("recent"));
    // Access changed in the system settings (GalleryHome.requestAccess's details page) reloads the
    // gallery, as the answer to request 34 does.
    String access = mediaAccess();
    if (shownAccess != null && !shownAccess.equals(access)) gallery.refresh();
    shownAccess = access;
  }

  /** The grants of the media permissions that GalleryHome reads, as one string. */
  private String mediaAccess() {
    StringBuilder access = new StringBuilder();
    for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED})
      access.append(checkSelfPermission(permission));
    return access.toString();
  }

  @Override protected void onDestroy() {
    if (cameraScreen != null) cameraScreen.camera.close();
    gallery.close();
    if (filmstrip != null) filmstrip.close();
    worker.execute(() -> { if (engine != null) engine.close(); });
    worker.shutdown();
    super.onDestroy();
  }
}
