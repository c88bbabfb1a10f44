/*
 * Runs a one-photo-at-a-time quality check over a list of photos inside a dialog, and lists the
 * photos whose edits show findings. show() builds the dialog and starts next(). next() submits one
 * render-and-inspect job to the worker, and that job's UI-thread callback advances the cursor and
 * calls next() again, so only one job is pending at a time. stop() bumps the epoch so late
 * callbacks are dropped. Tapping a listed photo opens a Detail dialog, which re-renders the photo
 * and shows per-finding crops; it can also soften the photo and refresh or remove its list entry.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

final class PortraitQualityReview {

  /**
   * Supplies the before and after bitmaps and the face scan for one photo; anything it throws is
   * counted as a read or edit failure.
   */
  interface Source {
    Frame render(Uri uri) throws Exception;
  }

  /**
   * Owns both bitmaps for one render; callers use it in try-with-resources so the bitmaps are
   * recycled as soon as inspection or cropping ends.
   */
  static final class Frame implements AutoCloseable {
    final Bitmap before;
    final Bitmap after;
    final PortraitEngine.Scan scan;
    final String name;

    Frame(Bitmap before, Bitmap after,
          PortraitEngine.Scan scan, String name) {
      this.before = before;
      this.after = after;
      this.scan = scan;
      this.name = name;
    }

    @Override
    public void close() {
      // When the edit returned the same bitmap as the original, it is recycled only once, through
      // the second line.
      if (after != null && after != before) after.recycle();
      if (before != null) before.recycle();
    }
  }

  static AlertDialog show(Activity host, List<Uri> uris, ExecutorService worker,
                          Source source, Consumer<Uri> soften) {
    return new PortraitQualityReview(host, uris, worker, source, soften).show();
  }

  private final Activity host;
  private final ExecutorService worker;
  private final Source source;
  private final Consumer<Uri> soften;
  /**
   * Duplicate URIs are dropped but first-seen order is kept, so the progress maximum counts each
   * photo once.
   */
  private final List<Uri> album;
  private final ArrayAdapter<Record> records;
  private final List<Uri> failedItems = new ArrayList<>();

  /**
   * remaining starts as the album itself and is swapped for a copy of failedItems on a retry;
   * cursor indexes remaining, while examined counts against the whole album.
   */
  private List<Uri> remaining;
  private int cursor, examined, ungauged;
  private boolean paused;
  // Incremented on stop so results of an abandoned run are ignored.
  private int epoch;
  private Future<?> pending;
  private Future<?> loadingDetail;
  private AlertDialog dialog;
  private AlertDialog detail;
  private ProgressBar progress;
  private TextView status;

  private PortraitQualityReview(Activity host, List<Uri> uris,
                                ExecutorService worker, Source source,
                                Consumer<Uri> soften) {
    this.host = host;
    this.album = new ArrayList<>(new LinkedHashSet<>(uris));
    this.remaining = album;
    this.worker = worker;
    this.source = source;
    this.soften = soften;
    this.records = new ArrayAdapter<>(
        host, android.R.layout.simple_list_item_1, new ArrayList<>());
  }

  private int dp(float value) {
    return Math.round(value * host.getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(host);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(16), dp(8), dp(16), dp(8));
    return layout;
  }

  /**
   * Caps a fraction of the screen height at maxDp before converting to pixels; for example, 800 dp
   * × 0.42 = 336, which is under 360, so the list gets dp(336).
   */
  private int height(float fraction, int maxDp) {
    int full = host.getResources().getConfiguration().screenHeightDp;
    return dp(Math.min(maxDp, full * fraction));
  }

  private AlertDialog show() {
    LinearLayout layout = column();
    status = new TextView(host);
    layout.addView(status, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(album.size());
    layout.addView(progress, LinearLayout.LayoutParams.MATCH_PARENT, dp(12));

    ListView list = new ListView(host);
    list.setAdapter(records);
    layout.addView(list, LinearLayout.LayoutParams.MATCH_PARENT, height(0.42f, 360));
    list.setOnItemClickListener((parent, view, index, id) -> {
      Record record = records.getItem(index);
      if (record != null) open(record);
    });

    dialog = new AlertDialog.Builder(host)
        .setTitle("보정 후 이상 사진")
        .setView(layout)
        .setNeutralButton("검사 중지", null)
        .setNegativeButton("닫기", null)
        .create();
    // Dismissing by any route stops the run and closes an open detail dialog, so no callback
    // touches a hidden dialog.
    dialog.setOnDismissListener(stopped -> {
      stop();
      if (detail != null) detail.dismiss();
    });
    dialog.show();

    // The listener is attached after show() so a press does not dismiss the dialog; the button
    // means retry failures, resume or stop depending on state.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
      // For a retry, examined is reduced by the number of failures so the count ends at the album
      // size again; for example, 10 examined with 2 failed becomes 8, and the two re-checks bring
      // it back to 10.
      if (cursor == remaining.size() && !failedItems.isEmpty()) {
        remaining = new ArrayList<>(failedItems);
        cursor = 0; examined -= remaining.size(); failedItems.clear();
        paused = false; next();
      } else if (paused) { paused = false; next(); }
      else { stop(); summary(); }
    });
    next();
    return dialog;
  }

  /**
   * Cancelling with interrupt lets the job skip inspection; its callback is still ignored because
   * the epoch has already changed.
   */
  private void stop() { epoch++; paused = true;
    if (pending != null) pending.cancel(true); }

  private void summary() {
    // The run is complete only when every album photo has been examined, including failures; a
    // retry then lowers examined again.
    boolean done = examined == album.size();
    progress.setProgress(examined);
    progress.setVisibility(done ? View.GONE : View.VISIBLE);
    String progressText = (done ? "검사 완료" : paused ? "검사 중지" : "검사 중")
        + " · " + examined + " / " + album.size() + "장";
    String text = progressText + "\n확인할 사진 " + records.getCount() + "장";
    if (ungauged > 0) text += " · 얼굴·부위 확인 불가 " + ungauged + "장";
    if (!failedItems.isEmpty()) text += " · 읽기·보정 실패 " + failedItems.size() + "장";
    status.setText(text);
    Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    // The neutral button is hidden only when everything was examined with no failures; after
    // completion with failures it offers the retry.
    button.setVisibility(done && failedItems.isEmpty() ? View.GONE : View.VISIBLE);
    button.setText(done && !failedItems.isEmpty() ? "실패한 " + failedItems.size() + "장 다시 검사"
        : paused ? "계속 검사" : "검사 중지");
  }

  /**
   * Refreshes the status, then submits the photo at cursor unless paused, finished or dismissed;
   * the chain continues from the job's own callback.
   */
  private void next() {
    summary();
    if (paused || cursor >= remaining.size() || !dialog.isShowing()) return;
    // The epoch at submission time, compared in the callback to drop results from a stopped run.
    final int session = epoch;
    final Uri uri = remaining.get(cursor);
    try {
      pending = worker.submit(() -> {
        Record result = null;
        try (Frame frame = source.render(uri)) {
          // An interrupted job leaves result null rather than inspecting.
          if (!Thread.currentThread().isInterrupted()) {
            result = new Record(uri, displayName(frame, uri),
                PortraitQuality.inspect(frame.before, frame.after, frame.scan));
          }
        } catch (InterruptedException ignored) {
          Thread.currentThread().interrupt();
        } catch (Exception | OutOfMemoryError | LinkageError failed) {
          Log.w("PortraitQuality", "Photo assessment failed", failed);
        }

        final Record computed = result;
        host.runOnUiThread(() -> {
          // State changes only on the UI thread and only for the current run while the dialog and
          // activity are alive.
          if (epoch != session || !dialog.isShowing() || host.isDestroyed()) return;
          cursor++; examined++;
          // A null result is a failure to retry; zero measured parts counts as unmeasurable; a
          // result with no findings is examined but not listed.
          if (computed == null) failedItems.add(uri);
          else if (computed.result.measured == 0) ungauged++;
          else if (!computed.result.findings.isEmpty()) records.add(computed);
          next();
        });
      });
    } catch (RejectedExecutionException ignored) {
      paused = true;
      summary();
      status.append("\n검사 작업이 종료되었습니다. 편집 화면을 다시 열어 주세요.");
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }
  }

  /**
   * Prefers the name given with the frame, then the URI's last path segment, then a fixed label.
   */
  private static String displayName(Frame frame, Uri uri) {
    if (frame.name != null && !frame.name.isEmpty()) return frame.name;
    String segment = uri.getLastPathSegment();
    return segment == null ? "사진" : segment;
  }

  /**
   * One listed photo; the adapter shows toString(), which is the name followed by the finding
   * parts.
   */
  private static final class Record {
    final Uri uri;
    final String name;
    /**
     * Replaced when the detail dialog re-inspects the photo, so the row text follows the latest
     * result.
     */
    PortraitQuality.Result result;
    Record(Uri uri, String name, PortraitQuality.Result result) {
      this.uri = uri; this.name = name; this.result = result;
    }
    @Override public String toString() {
      List<String> parts = new ArrayList<>();
      for (PortraitQuality.Finding item : result.findings) parts.add(item.part);
      return name + "\n" + TextUtils.join(" · ", parts);
    }
  }

  /**
   * Only one detail dialog can be open, because detail stays set until that dialog is dismissed.
   */
  private void open(Record record) { if (detail == null) new Detail(record).open(); }

  /**
   * Crops kept by index, so originals, edits and result.findings line up at each position.
   */
  private static final class Samples implements AutoCloseable {
    final List<Bitmap> originals = new ArrayList<>();
    final List<Bitmap> edits = new ArrayList<>();
    PortraitQuality.Result result;

    @Override public void close() {
      for (Bitmap bitmap : originals) bitmap.recycle();
      for (Bitmap bitmap : edits) bitmap.recycle();
      originals.clear(); edits.clear();
    }
  }

  private final class Detail {
    final Record record;
    final LinearLayout body = column();
    final TextView measure = new TextView(host);
    final Spinner parts = new Spinner(host);
    final CompareView compare = new CompareView(host);
    Samples samples;
    /**
     * version is raised by each load and by dismissal; a load callback with an older value
     * discards its samples.
     */
    AlertDialog window; int version;
    Detail(Record record) { this.record = record; }

    void open() {
      body.addView(measure, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      parts.setContentDescription("확인할 얼굴 부위");
      body.addView(parts, LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
      compare.focusFace = false; compare.setExpanded(true);
      compare.setContentDescription("부위 확대 원본과 보정본 비교. 구분선을 움직여 비교하세요.");
      body.addView(compare, LinearLayout.LayoutParams.MATCH_PARENT, height(0.33f, 290));

      ScrollView scroll = new ScrollView(host);
      scroll.addView(body);
      window = new AlertDialog.Builder(host)
          .setTitle(record.name)
          .setView(scroll)
          .setNegativeButton("닫기", null)
          .setPositiveButton("이 사진 강도 낮추기", null)
          .setNeutralButton("다시 검사", null)
          .create();
      // Dismissal invalidates and cancels any pending load and recycles the current crops.
      detail = window; window.setOnDismissListener(stopped -> {
        version++;
        if (loadingDetail != null) loadingDetail.cancel(true);
        clearSamples();
        detail = null;
      });
      window.show();
      window.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
        // Softening then reloads, so the photo is re-rendered and re-inspected with the new
        // setting.
        soften.accept(record.uri); load();
      });
      window.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> load());
      parts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> view, View child, int index, long id) {
          select(index);
        }
        @Override public void onNothingSelected(AdapterView<?> view) { }
      });
      load();
    }

    /**
     * The comparison view is given nulls before the crops are recycled, so it holds no recycled
     * bitmaps.
     */
    void clearSamples() { compare.show(null, null, null); if (samples != null) { samples.close(); samples = null; } }

    void select(int index) {
      // Ignores selections before samples load or outside the crop list.
      if (samples == null || index < 0 || index >= samples.originals.size()) return;
      PortraitQuality.Finding finding = samples.result.findings.get(index);
      measure.setText(finding.part + " · " + finding.reason + " (0~255 기준)");
      compare.show(samples.originals.get(index), samples.edits.get(index), null);
    }

    /**
     * Both buttons are disabled while a load runs; neutral is re-enabled whenever a current load
     * finishes, positive only when findings are shown.
     */
    void load() {
      clearSamples();
      final int session = ++version;
      parts.setVisibility(View.GONE); compare.setVisibility(View.GONE);
      measure.setText("현재 설정으로 보정 전후를 비교하는 중…");
      window.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
      window.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      try {
        loadingDetail = worker.submit(() -> {
          // Cropping stops on interrupt, and rendered is true only when every finding has both
          // crops, so partial sets are treated as a failure.
          Samples loaded = new Samples(); boolean rendered = false;
          try (Frame frame = source.render(record.uri)) {
            loaded.result = PortraitQuality.inspect(
                frame.before, frame.after, frame.scan);
            for (PortraitQuality.Finding finding : loaded.result.findings) {
              if (Thread.currentThread().isInterrupted()) break;
              loaded.originals.add(crop(frame.before, finding.crop));
              loaded.edits.add(crop(frame.after, finding.crop));
            }
            rendered = loaded.originals.size() == loaded.result.findings.size();
          } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
          } catch (Exception | LinkageError | OutOfMemoryError failed) {
            Log.w("PortraitQuality", "Detail assessment failed", failed);
          }
          final boolean success = rendered;
          host.runOnUiThread(() -> {
            // Stale or orphaned results are recycled here, because nothing else holds them.
            if (session != version || !window.isShowing() || host.isDestroyed()) {
              loaded.close();
              return;
            }
            window.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            // Failure and unmeasurable results are discarded with a message, and the previous
            // result on the record is kept.
            if (!success || loaded.result.measured == 0) {
              loaded.close();
              measure.setText(success ? "현재 사진에서 비교할 얼굴 부위를 확인할 수 없습니다."
                  : "사진을 다시 열 수 없습니다. 접근 권한과 파일을 확인해 주세요.");
              return;
            }
            samples = loaded; record.result = loaded.result;
            if (record.result.findings.isEmpty()) {
              // With no findings now, the photo leaves the list and the status count is refreshed.
              records.remove(record); measure.setText("현재 설정에서 이상 신호를 찾지 못했습니다."); summary(); return;
            }
            // The record may have been removed by an earlier re-check, so it is added back;
            // otherwise the list is redrawn for the new finding names.
            if (records.getPosition(record) < 0) records.add(record);
            else records.notifyDataSetChanged();
            List<String> names = new ArrayList<>();
            for (PortraitQuality.Finding finding : record.result.findings) names.add(finding.part);
            parts.setAdapter(new ArrayAdapter<>(host,
                android.R.layout.simple_spinner_dropdown_item, names));
            parts.setVisibility(View.VISIBLE); compare.setVisibility(View.VISIBLE);
            select(0); window.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            summary();
          });
        });
      } catch (RejectedExecutionException ignored) {
        measure.setText("검사 작업이 종료되었습니다. 편집 화면을 다시 열어 주세요.");
      }
    }
  }

  /**
   * Copies area into a new bitmap whose longer side is at most 640 px, with filtering for smooth
   * downscaling.
   */
  private static Bitmap crop(Bitmap source, Rect area) {
    // For example, a 1280×960 area gives scale 0.5 and a 640×480 crop, and a 200×100 area keeps
    // scale 1; Math.max(1, …) keeps each side at least 1 px.
    float scale = Math.min(1f, 640f / Math.max(area.width(), area.height()));
    Bitmap result = Bitmap.createBitmap(
        Math.max(1, Math.round(area.width() * scale)),
        Math.max(1, Math.round(area.height() * scale)), Bitmap.Config.ARGB_8888);
    new Canvas(result).drawBitmap(source, area,
        new Rect(0, 0, result.getWidth(), result.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    return result;
  }
}
