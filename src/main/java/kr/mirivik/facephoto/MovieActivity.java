/*
 * Runs the photo-movie editor for one project: it loads a MoviePlan by id, shows a live preview
 * above a draggable thumbnail strip and tabbed edit tools, and routes every change through one
 * path. An edit mutates `plan`, then `edited` calls `changed`, which pauses playback, rebuilds the
 * parsed `snapshot` in `commit`, saves it and redraws the panel, while the pre-edit snapshot is
 * pushed onto a bounded undo history. Playback is a main-thread Handler loop that derives `cursor`
 * from an uptime anchor and feeds the preview and audio. MP4 export is handed to WorkManager, and
 * the job id, retry source and last video are kept in the "movies" preferences so they survive
 * restarts. Picker, mix-import, style and draft dialogs call back into the package-private
 * methods.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a "project" extra naming a saved plan. `plan` is the editable working copy, and `snapshot`
 * is the last committed, playback-prepared copy that the preview, audio, pickers and export read.
 */
public final class MovieActivity extends Activity {
  /**
   * Request codes for startActivityForResult. MIX_PHOTO is handled before the ready/RESULT_OK
   * check in onActivityResult, and the others go through it.
   */
  private static final int MUSIC = 201;
  private static final int MIX_IN = 204;
  private static final int MIX_OUT = 205;
  private static final int ADD = 206;
  private static final int MIX_PHOTO = 207;
  /**
   * ARGB colours used for the page, the edit panel, text, highlighted items and secondary text.
   */
  private static final int BG = 0xff151918;
  private static final int PANEL = 0xff232a28;
  private static final int INK = 0xfff2f4f3;
  private static final int ACCENT = 0xffa8d6c8;
  private static final int MUTED = 0xffb5c1c0;
  /**
   * Undo stack with the newest entry first, capped at 20 in `edited`, carried across configuration
   * changes by RetainedEditor but not across process death.
   */
  private final ArrayDeque<UndoEntry> history = new ArrayDeque<>();

  /**
   * Holds the committed snapshot from before an edit, plus the output revision at that moment so
   * that undo can tell whether width/fps were changed later.
   */
  private static final class UndoEntry {
    final MoviePlan plan;
    final long outputRevision;
    UndoEntry(MoviePlan plan, long outputRevision) {
      this.plan = plan;
      this.outputRevision = outputRevision;
    }
  }

  /**
   * The target reads the project id back from the "project" extra in onCreate.
   */
  static void open(Activity context, String project) {
    context.startActivity(new Intent(context, MovieActivity.class).putExtra("project", project));
  }
  /**
   * Turns the chosen gallery photos into a new project under a random UUID, applies the same
   * three-way automatic layout the mix menu offers, saves it, records it as the "last" project,
   * then opens it. Any failure only shows a toast, so nothing is opened.
   */
  static void create(Activity context, List<GalleryHome.Item> photos) {
    try {
      String project = UUID.randomUUID().toString();
      MoviePlan plan=new MoviePlan();
      for(GalleryHome.Item photo:photos) plan.shots.add(new MoviePlan.Shot(photo.uri,photo.name,photo.uri.hashCode()));
      plan.randomize(3);
      plan.save(context, project);
      context.getSharedPreferences("movies", 0).edit().putString("last", project).apply();
      open(context, project);
    } catch (Exception error) {
      Toast.makeText(context, "영상을 열 수 없습니다 · " + error.getMessage(),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * `plan` may be briefly ahead of `snapshot` during a strip drag, and `commit` makes them agree
   * again or rolls `plan` back to `snapshot`.
   */
  private MoviePlan plan, snapshot;
  private MoviePlaybackAudio audio;
  private MovieAudition audition;
  private MovieMixImport mixImport;
  private MovieStyleLibrary styles;
  private MovieSoundPicker soundPicker;
  private MovieDraftReview draftReview;
  /**
   * When true, the open picker applies its choice to every shot; openPicker and clearPicker reset
   * it, and it is saved as "all".
   */
  boolean pickerScopeAll;
  private String id, jobId;
  private LiveData<WorkInfo> work;
  private MoviePreview preview;
  private FrameLayout screen;
  private TextView title, clock, status;
  private SeekBar seek;
  private Button play;
  private Dialog picker;
  private LinearLayout controls, edit, tools, side, stage, feedback;
  private RecyclerView strip;
  private StripAdapter adapter;
  private Button leaveFull, undo, export, styleButton;
  /**
   * `cursor` is the playback time in ms and `selected` the current shot index. `pendingIndex`
   * keeps the selection from when a document picker opened, because the result arrives later,
   * possibly in a new instance. dragFrom/dragTo are -1 when no strip drag is in progress.
   */
  private int cursor, selected, pendingIndex, dragFrom = -1, dragTo = -1;
  private float speed = 1;
  /**
   * `anchor` is an uptime in ms chosen so that cursor = (now - anchor) * speed. `nextAudio`
   * throttles audio updates, and `outputRevision` counts committed width/fps changes.
   */
  private long anchor, nextAudio, outputRevision;
  /**
   * `ready` turns true only after the layout and first commit exist, and onActivityResult ignores
   * results before that.
   */
  private boolean playing, tracking, ready, fullPreview, wide, loop;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String pendingCandidate;
  /**
   * Insertion-ordered so the pickers list entries in asset-file order; `fxGroups` maps an effect
   * id to its category label.
   */
  private final LinkedHashMap<String, String> transitions = new LinkedHashMap<>();
  private final LinkedHashMap<String, String> effects = new LinkedHashMap<>();
  private final LinkedHashMap<String, String> fxGroups = new LinkedHashMap<>();
  private final Map<String, String> recommendedMusic = new LinkedHashMap<>();
  /**
   * Cache of display labels for music values, seeded with the bundled tracks and filled lazily by
   * audioLabel.
   */
  private final Map<String, String> audioNames = new HashMap<>();
  private String tab = "장면";
  /**
   * One observer instance, so the same reference can later be passed to removeObserver.
   */
  private final Observer<WorkInfo> watch = this::workChanged;
  // Advances the playback cursor on the main thread while playing.
  private final Runnable tick = new Runnable() { public void run() {
    if (!playing) return;
    long now = SystemClock.uptimeMillis();
    // Example: at speed 1.5 and 2000 ms after the anchor, cursor becomes 3000.
    cursor = (int) ((now - anchor) * speed);
    // At the end, loop restarts from 0; otherwise the cursor is clamped to the duration, playback
    // stops and the last frame is drawn.
    if (cursor >= plan.duration()) {
      if (loop) playFrom(0);
      else {
        cursor = plan.duration();
        pause();
        showTime();
      }
      return;
    }
    showTime();
    // Audio is resynced at most every 75 ms; playFrom sets nextAudio to 0 so the first tick always
    // updates it.
    if (now >= nextAudio) {
      audio.update(cursor, speed);
      nextAudio = now + 75;
    }
    // Frame interval follows the plan fps, for example 30 fps gives 33 ms, and it never drops
    // below 16 ms.
    handler.postDelayed(this, Math.max(16, 1000 / plan.fps));
  }};

  /**
   * Scope of the "apply randomly to the whole movie" buttons; the label serves as the button text
   * and in the status message.
   */
  private enum RandomChoice {
    ALL("전체"), EFFECT("화면 효과"), TRANSITION("장면 전환");

    final String label;

    RandomChoice(String label) { this.label = label; }
  }

  /**
   * Order matters here: the plan and catalogs load first, saved state sets `selected` before
   * layout uses it for the poster, and `commit(false)` needs the seek bar, adapter and audio that
   * layout and the line above create. Any exception shows a dialog that finishes the activity.
   */
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    id = getIntent().getStringExtra("project");
    try {
      plan = MoviePlan.load(this, id);
      loadCatalog();
      styles = new MovieStyleLibrary(this);
      if (saved != null) {
        cursor = saved.getInt("time");
        // Clamped because the saved index may refer to a shot that no longer exists in the
        // reloaded plan.
        selected = Math.min(plan.shots.size() - 1, saved.getInt("selected"));
        tab = saved.getString("tab", "장면");
        // A saved "소리" tab is read as "배경음악", and any value other than "배경음악" or "재생" falls back
        // to "장면".
        if ("소리".equals(tab)) tab = "배경음악";
        if (!"배경음악".equals(tab) && !"재생".equals(tab)) tab = "장면";
        speed = saved.getFloat("speed", 1);
        loop = saved.getBoolean("loop");
        pendingIndex = saved.getInt("pickIndex");
      }
      audio = new MoviePlaybackAudio(this, this::error);
      layout();
      ready = true;
      // Builds the first snapshot without writing, since the plan was just read from storage.
      commit(false);
      panel();
      showTime();
      // Present only after a configuration change: it restores undo history, the output revision,
      // a half-finished mix import and an open draft review.
      if (getLastNonConfigurationInstance() instanceof RetainedEditor retained) {
        history.addAll(retained.history);
        outputRevision = retained.revision;
        if (!history.isEmpty()) {
          undo.setVisibility(View.VISIBLE);
          message("최근 편집을 되돌릴 수 있습니다.");
        }
        if (retained.mix != null) {
          mixImport = newMixImport();
          mixImport.restore(retained.mix);
        }
        if (retained.reviewingDraft) showDraft(retained.draft);
      }
      // Runs after layout because setFullPreview moves the controls row between existing views.
      if (saved != null && saved.getBoolean("fullPreview")) setFullPreview(true);
      // Reopens the picker with the same shot, seed and slider value, so the audition plays as it
      // did before recreation.
      if (saved != null && saved.containsKey("pickerKind")) {
        MovieEffectPicker.Kind pickerKind =
            MovieEffectPicker.Kind.valueOf(saved.getString("pickerKind"));
        pickerScopeAll = saved.getBoolean("all");
        openPicker(pickerKind, saved.getInt("pickerShot"), saved.getString("candidate"),
            saved.getLong("pickerSeed"), saved.getInt("pickerValue", -1));
      }
      // A pending export is stored under "job/<project>", and reattaching shows its progress on
      // the export button.
      jobId = prefs().getString("job/" + id, null);
      if (jobId != null) observeJob(jobId);
    } catch (Exception error) {
      new AlertDialog.Builder(this)
          .setMessage("영상을 열 수 없습니다 · " + error.getMessage())
          .setPositiveButton("닫기", (dialog, which) -> finish())
          .setOnCancelListener(dialog -> finish()).show();
    }
  }

  private SharedPreferences prefs() { return getSharedPreferences("movies",0); }

  /**
   * transitions.json is a flat object of id to display name. fx-presets.json holds "presets", each
   * with id, "ko" name and "cat", and "cats" for category names; an effect whose category id is
   * not listed maps to a null group.
   */
  private void loadCatalog() throws Exception {
    JSONObject transition=new JSONObject(MoviePlan.text(getAssets().open("movie/transitions.json")));
    for (Iterator<String> ids = transition.keys(); ids.hasNext(); ) {
      String value = ids.next();
      transitions.put(value, transition.getString(value));
    }
    JSONObject fx=new JSONObject(MoviePlan.text(getAssets().open("movie/fx-presets.json")));
    JSONArray items=fx.getJSONArray("presets"), groups=fx.getJSONArray("cats");
    Map<String,String> seen = new HashMap<>();
    for(int i=0;i<groups.length();i++){ JSONObject entry=groups.getJSONObject(i); seen.put(entry.getString("id"), entry.getString("ko")); }
    for(int i=0;i<items.length();i++) {
      JSONObject entry=items.getJSONObject(i);
      String value = entry.getString("id");
      effects.put(value, entry.getString("ko"));
      fxGroups.put(value, seen.get(entry.getString("cat")));
    }
    recommendedMusic.put("asset:/movie/music/morning.mp3", "아침 햇살");
    recommendedMusic.put("asset:/movie/music/walk.mp3", "가벼운 산책");
    recommendedMusic.put("asset:/movie/music/night.mp3", "밤의 피아노");
    audioNames.putAll(recommendedMusic);
  }

  /**
   * Converts dp to pixels with rounding, for example dp(48) at density 2.75 gives 132.
   */
  private int dp(float value) { return Math.round(value*getResources().getDisplayMetrics().density); }
  private LinearLayout column() { LinearLayout value=new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
  /**
   * Adds the row at full width (-1) and wrap-content height (-2), vertically centred.
   */
  private LinearLayout row(LinearLayout parent) { LinearLayout value=new LinearLayout(this); value.setGravity(Gravity.CENTER_VERTICAL); parent.addView(value,-1,-2); return value; }
  private LinearLayout scroller(LinearLayout parent) {
    HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
    parent.addView(scroll,-1,-2); LinearLayout value=new LinearLayout(this); scroll.addView(value); return value;
  }
  private TextView text(String value, int sp, int color) { TextView view=new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
  /**
   * Every toolbar button is 48dp tall and at least 48dp wide and runs `action` on click.
   */
  private Button button(LinearLayout parent,String label,Runnable action) {
    Button value=new Button(this,null,android.R.attr.borderlessButtonStyle); value.setTextColor(INK); value.setTextSize(14); value.setText(label);
    value.setAllCaps(false); value.setMinimumWidth(dp(48)); value.setMinWidth(dp(48)); value.setPadding(dp(10),0,dp(10),0);
    parent.addView(value,-2,dp(48)); value.setOnClickListener(view -> action.run()); return value;
  }

  /**
   * Builds the whole view tree in code. Landscape puts preview and tools side by side with fixed
   * weights, while portrait stacks them and lets sizeStage set the preview height.
   */
  private void layout() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    LinearLayout page=column(); page.setBackgroundColor(BG); setContentView(page);
    // Draws edge to edge and pads the page by system-bar and cutout insets so controls stay clear
    // of them.
    ViewCompat.setOnApplyWindowInsetsListener(page,(view,insets)->{
      Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars()|
              WindowInsetsCompat.Type.displayCutout());
      view.setPadding(bars.left,bars.top,bars.right,bars.bottom); return insets;
    });
    LinearLayout head=row(page);
    button(head,"‹",this::finish).setContentDescription("갤러리로");
    head.addView(title=text("영상 미리보기",19,INK),new LinearLayout.LayoutParams(0,-2,1));
    button(head,"믹스",this::mixMenu);
    (export=button(head,"MP4 저장",this::exportMenu)).setTextColor(ACCENT);
    wide=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
    stage=new LinearLayout(this); stage.setOrientation(wide ? LinearLayout.HORIZONTAL :
            LinearLayout.VERTICAL);
    page.addView(stage,new LinearLayout.LayoutParams(-1,0,1));
    screen=new FrameLayout(this); screen.setBackgroundColor(0xff000000);
    stage.addView(screen, wide ? new LinearLayout.LayoutParams(0, -1, 1.12f) :
            new LinearLayout.LayoutParams(-1, 0, 1));
    preview=new MoviePreview(this,this::error); screen.addView(preview,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
    // Shows the selected photo as a still until the preview reports its first frame, then removes
    // it and releases the Glide request.
    ImageView poster = new ImageView(this);
    poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
    poster.setBackgroundColor(0xff000000);
    poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    screen.addView(poster, -1, -1);
    Glide.with(this).load(plan.shots.get(selected).uri).fitCenter().into(poster);
    preview.setFirstFrameListener(() -> {
      screen.removeView(poster);
      Glide.with(this).clear(poster);
    });
    side=column(); stage.addView(side, wide ? new LinearLayout.LayoutParams(0, -1, 1) :
            new LinearLayout.LayoutParams(-1, 0, 1.35f));
    // Portrait only: every stage layout change recomputes the preview height.
    if (!wide) stage.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,
                                                oldRight,oldBottom)->sizeStage());
    preview.setContentDescription("영상 미리보기 · 누르면 크게 보기");
    // In full preview a tap shows or hides the overlaid controls; otherwise it enters full
    // preview.
    preview.setOnClickListener(view-> {
      if(fullPreview) controls.setVisibility(controls.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
      else setFullPreview(true);
    });
    controls=row(side); play=button(controls,"▶",this::toggle);
    play.setContentDescription("재생 또는 일시정지");
    clock=text("",12,MUTED); controls.addView(clock);
    seek=new SeekBar(this); seek.setContentDescription("영상 위치"); controls.addView(seek,new LinearLayout.LayoutParams(0,dp(48),1));
    // A user drag pauses playback and moves the cursor; `tracking` stops showTime from overwriting
    // the thumb position mid-drag.
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar bar) { pause(); tracking=true; }
      public void onStopTrackingTouch(SeekBar bar) { tracking=false; }
      public void onProgressChanged(SeekBar bar,int value,boolean user) { if(user){ if(playing) pause(); cursor=value; showTime(); } }
    });
    leaveFull=button(controls,"축소",()->setFullPreview(false)); leaveFull.setVisibility(View.GONE);
    leaveFull.setContentDescription("편집 도구 다시 열기");
    strip=new RecyclerView(this); strip.setLayoutManager(new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false));
    side.addView(strip,-1,dp(wide?65:81)); adapter=new StripAdapter(); strip.setAdapter(adapter);
    // Drag is horizontal only and swipe is disabled (0 flags). onMove reorders live, and clearView
    // runs once when the gesture ends to commit a single edit.
    new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT|
            ItemTouchHelper.RIGHT,0){
      public boolean onMove(RecyclerView view,RecyclerView.ViewHolder from,RecyclerView.ViewHolder to){
        int first=from.getBindingAdapterPosition(), second=to.getBindingAdapterPosition();
        return moveScene(first,second); }
      public void clearView(RecyclerView view,RecyclerView.ViewHolder holder){
        super.clearView(view,holder); finishReorder(); }
      public void onSwiped(RecyclerView.ViewHolder holder,int direction){}
    }).attachToRecyclerView(strip);
    LinearLayout catalog=row(side); catalog.setPadding(dp(4),dp(2),dp(4),dp(2));
    styleButton = catalogButton(catalog,MovieEffectPicker.Kind.STYLE,styleNames().size());
    catalogButton(catalog,MovieEffectPicker.Kind.TRANSITION,transitions.size());
    catalogButton(catalog,MovieEffectPicker.Kind.EFFECT,effects.size());
    ScrollView tabs = new ScrollView(this);
    tabs.setFillViewport(true);
    side.addView(tabs, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout tabContent = column();
    tabs.addView(tabContent);
    Button draft = button(tabContent, "AI 영상 초안", () -> showDraft(null));
    draft.setTextColor(ACCENT);
    draft.setContentDescription("AI 영상 초안 · 추천 사진과 장면 순서 검토");
    addRandomButtons(tabContent);
    tools=row(tabContent);
    // Switching tabs pauses, points `selected` at the shot under the cursor and rebuilds the edit
    // panel.
    for(String value:new String[]{"장면","배경음악","재생"}) button(tools,value,()->{pause(); selected=plan.index(cursor); tab=value; panel();}).setLayoutParams(new LinearLayout.LayoutParams(0,dp(48),1));
    edit=column(); edit.setBackgroundColor(PANEL); edit.setPadding(dp(10),dp(3),dp(10),dp(5));
    tabContent.addView(edit);
    // The status row stays hidden until `message` receives non-empty text.
    feedback=row(page); feedback.setPadding(dp(12),0,dp(6),0);
    feedback.addView(status=text("",13,ACCENT),new LinearLayout.LayoutParams(0,-2,1));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    undo=button(feedback,"되돌리기",this::undoEdit); undo.setVisibility(View.GONE);
    feedback.setVisibility(View.GONE);
  }

  private void addRandomButtons(LinearLayout parent) {
    TextView title = text("영상 전체에 랜덤 적용", 14, ACCENT);
    title.setPadding(dp(12), dp(8), dp(8), 0);
    title.setAccessibilityHeading(true);
    parent.addView(title, -1, -2);
    LinearLayout row = row(parent);
    for (RandomChoice option : RandomChoice.values()) {
      Button button = button(row, option.label, () -> randomizeMovie(option));
      button.setContentDescription("영상 전체에 "
          + (option == RandomChoice.ALL ? "화면 효과·장면 전환" : option.label) + " 랜덤 적용");
      button.setPadding(dp(2), 0, dp(2), 0);
      button.setMinimumHeight(dp(48));
      button.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    }
  }

  /**
   * Only one review can be open, and it needs at least two shots. `restored` carries a draft
   * retained across a configuration change, or null for a fresh one.
   */
  private void showDraft(MovieDraft restored) {
    if (draftReview != null) return;
    if (plan.shots.size() < 2) {
      message("영상 초안에는 사진이 두 장 이상 필요합니다.");
      return;
    }
    pause();
    draftReview = new MovieDraftReview(this, plan.shots, this::applyDraftSequence);
    draftReview.open(restored);
  }

  /**
   * Compares identity so that a stale review closing cannot clear a newer one.
   */
  void draftClosed(MovieDraftReview review) {
    if (draftReview == review) draftReview = null;
  }

  /**
   * `order` lists indices into the current shots; the shots are taken in that order, and if the
   * result equals the current list nothing is edited. A successful apply rewinds to the first
   * shot.
   */
  void applyDraftSequence(List<Integer> order) {
    if (order.isEmpty()) return;
    List<MoviePlan.Shot> sequence = new ArrayList<>();
    for (int index : order) sequence.add(plan.shots.get(index));
    if (sequence.equals(plan.shots)) {
      message("현재 장면 순서가 추천 초안과 같습니다.");
      return;
    }
    plan.shots.clear();
    plan.shots.addAll(sequence);
    cursor = 0;
    selected = 0;
    edited("AI 영상 초안 적용 · " + sequence.size() + "장");
  }

  /**
   * ALL draws from both catalogs, and the other choices leave one list empty; `randomizeCatalogs`
   * returns how many shots it changed, and 0 means no edit.
   */
  private void randomizeMovie(RandomChoice option) {
    if (option == RandomChoice.TRANSITION && plan.shots.size() < 2) {
      message("장면 전환에는 사진이 두 장 이상 필요합니다.");
      return;
    }
    boolean all = option == RandomChoice.ALL;
    List<String> usableTransitions = all || option == RandomChoice.TRANSITION
        ? new ArrayList<>(transitions.keySet()) : Collections.emptyList();
    List<String> usableEffects = all || option == RandomChoice.EFFECT
        ? new ArrayList<>(effects.keySet()) : Collections.emptyList();
    if (usableTransitions.isEmpty() && usableEffects.isEmpty()) {
      message("랜덤 적용에 사용할 내장 항목이 없습니다.");
      return;
    }
    int changed = plan.randomizeCatalogs(usableTransitions, usableEffects, new Random());
    if (changed == 0) {
      message("현재 배정과 같아 변경된 장면이 없습니다.");
      return;
    }
    // For transitions the last shot has no outgoing transition, so the index is clamped to the
    // second-last. Playback starts 350 ms before that shot's hold ends, so with start 4000 and
    // hold 3000 it begins at 6650 and the transition is seen at once.
    int shotIndex = option == RandomChoice.TRANSITION
        ? Math.min(selected, plan.shots.size() - 2) : selected;
    int start = plan.start(shotIndex)
        + (option == RandomChoice.TRANSITION
            ? Math.max(0, plan.shots.get(shotIndex).hold - 350) : 0);
    cursor = start;
    String label = all ? "화면 효과·전환" : option.label;
    // Playback starts only when the edit committed.
    if (edited(label + " 랜덤 적용 · " + changed + "개 장면 변경")) playFrom(start);
  }

  /**
   * Portrait only. The preview gets the whole stage in full preview, else the smaller of 16:9 of
   * the width and 2/5 of the height: a 1080×1800 stage gives min(607, 720) = 607. Params are reset
   * only when they differ, because this runs from a layout listener.
   */
  private void sizeStage() {
    if (wide || stage.getHeight() == 0) return;
    int stageHeight = fullPreview ? stage.getHeight() :
        Math.min(stage.getWidth() * 9 / 16, stage.getHeight() * 2 / 5);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) screen.getLayoutParams();
    if (params.height != stageHeight || params.weight != 0) {
      params.height = stageHeight;
      params.weight = 0;
      screen.setLayoutParams(params);
    }
  }

  /**
   * Labels the button with the kind title and entry count on two lines, on a rounded panel
   * background with a ripple.
   */
  private Button catalogButton(LinearLayout parent, MovieEffectPicker.Kind kind, int count) {
    Button value = button(parent, kind.title + "\n" + count + "종",
        () -> openPicker(kind));
    value.setContentDescription(kind.title + " 찾아보기");
    value.setTextSize(14);
    value.setPadding(dp(2), 0, dp(2), 0);
    GradientDrawable light = new GradientDrawable();
    light.setColor(PANEL);
    light.setCornerRadius(dp(10));
    light.setStroke(dp(1), 0xff445a52);
    value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x446aa88c),
        light, null));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
    params.setMargins(dp(3), 0, dp(3), 0);
    value.setMinimumHeight(dp(54));
    value.setLayoutParams(params);
    return value;
  }

  /**
   * Empty text hides the whole status row, including the undo button.
   */
  private void message(String value) {
    status.setText(value);
    feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
  }
  /**
   * Ignored while finishing; otherwise it stops playback and shows the message, or a generic one
   * when it is null.
   */
  private void error(String value) {
    if (isDestroyed() || isFinishing()) return;
    pause();
    message("확인 필요 · " + (value == null ? "미디어를 열 수 없습니다." : value));
  }

  // Rebuilds the playback snapshot from the plan; on failure the last good snapshot is restored.
  private boolean commit(boolean write) {
    try {
      // Round-trips through JSON so the snapshot shares no objects with the editable plan, then
      // prepares it for playback.
      MoviePlan prepared = MoviePlan.parse(plan.json(), null);
      prepared.preparePlayback();
      // Saves only after preparation succeeded, so a plan that cannot be prepared is not written.
      if (write) plan.save(this, id);
      snapshot = prepared;
      audio.score(prepared);
      seek.setMax(snapshot.duration());
      adapter.notifyDataSetChanged();
      return true;
    } catch (Exception error) {
      // On failure `plan` is rebuilt from the last good snapshot and `selected` is clamped to its
      // size, discarding the failed edit.
      if (snapshot != null) try {
        plan = MoviePlan.parse(snapshot.json(), null);
        selected = Math.min(selected, plan.shots.size() - 1);
      } catch (JSONException ignored) {}
      error(error.getMessage());
      return false;
    }
  }
  /**
   * Single commit path: pause, commit with save, then redraw panel and frame whether or not it
   * succeeded.
   */
  private boolean changed() {
    pause();
    boolean applied = commit(true);
    panel(); showTime();
    return applied;
  }

  /**
   * Reorders `plan` live during a strip drag without committing; `snapshot` stays old until
   * finishReorder. dragFrom keeps the first source, so moving 0→2 and then 2→3 leaves dragFrom 0
   * and dragTo 3.
   */
  boolean moveScene(int from,int to) {
    if (from < 0 || to < 0 || from == to || from >= plan.shots.size()
        || to >= plan.shots.size()) return false;
    pause();
    if (dragFrom < 0) dragFrom = from;
    dragTo = to;
    plan.shots.add(to, plan.shots.remove(from));
    selected = to;
    cursor = plan.start(to);
    adapter.notifyItemMoved(from, to);
    return true;
  }

  /**
   * Commits one undoable edit when the shot ended somewhere else. If it was dragged back to its
   * start the order is unchanged and only the panel and frame are refreshed.
   */
  void finishReorder() {
    if (dragFrom >= 0 && dragFrom != dragTo) edited("장면 순서를 변경했습니다.");
    else if (dragFrom >= 0) {
      panel();
      showTime();
    }
    dragFrom = dragTo = -1;
  }

  /**
   * Unchanged options return true with no commit. A change is committed but not pushed to undo
   * history, and the revision is bumped only after it commits.
   */
  boolean saveOutputOptions(int width, int frameRate) {
    if (plan.width == width && plan.fps == frameRate) return true;
    plan.width = width;
    plan.fps = frameRate;
    if (!changed()) return false;
    ++outputRevision;
    return true;
  }

  /**
   * Captures the snapshot before `changed` replaces it, so the undo entry is the pre-edit state;
   * at 20 entries the oldest, at the tail, is dropped.
   */
  private boolean edited(String result) {
    MoviePlan previous = snapshot;
    if (!changed()) return false;
    if (history.size() == 20) history.removeLast();
    history.addFirst(new UndoEntry(previous, outputRevision));
    undo.setVisibility(View.VISIBLE);
    message(result);
    return true;
  }

  /**
   * Restores the newest entry. If width/fps were changed after that entry was recorded, the
   * current values are kept so undo does not revert export settings; the entry is removed only
   * when the restore commits, and the restore itself is not added to history.
   */
  private void undoEdit() {
    if (history.isEmpty()) return;
    try {
      UndoEntry entry = history.getFirst();
      int width = plan.width;
      int frameRate = plan.fps;
      plan = MoviePlan.parse(entry.plan.json(), null);
      if (entry.outputRevision != outputRevision) {
        plan.width = width;
        plan.fps = frameRate;
      }
      cursor = Math.min(cursor, plan.duration());
      selected = plan.index(cursor);
      if (changed()) {
        history.removeFirst();
        undo.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
        message("편집 전 상태로 되돌렸습니다.");
      }
    } catch (JSONException error) {
      error(error.getMessage());
    }
  }
  /**
   * Clamps the index into range, moves the cursor to that shot's start and switches tab.
   */
  private void select(int index,String nextTab) { pause(); selected=Math.max(0,Math.min(index,plan.shots.size()-1)); cursor=plan.start(selected); tab=nextTab; showTime(); panel(); }
  /**
   * Moves the same controls row between the side column and an overlay at the bottom of the
   * screen, hides the side column in full preview and resizes the stage.
   */
  private void setFullPreview(boolean next) {
    if (fullPreview==next) return;
    fullPreview=next; ((ViewGroup)controls.getParent()).removeView(controls);
    if(next) screen.addView(controls,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
    else side.addView(controls,0,new LinearLayout.LayoutParams(-1,-2));
    controls.setVisibility(View.VISIBLE); controls.setBackgroundColor(next ? 0xcc151918 : BG);
    leaveFull.setVisibility(next ? View.VISIBLE : View.GONE);
    side.setVisibility(next ? View.GONE : View.VISIBLE); sizeStage();
    title.setText(next ? "미리보기 크게 보기" : "영상 미리보기");
    preview.setContentDescription(next ? "재생 도구 표시 또는 숨기기" : "영상 미리보기 · 누르면 크게 보기");
  }
  @Override public void onBackPressed() { if(fullPreview) setFullPreview(false); else super.onBackPressed(); }
  /**
   * Opens a pager over all shots at the current one; its edit button, relabelled "이 장면으로", selects
   * the page being viewed.
   */
  private void inspectShot() {
    pause(); List<GalleryHome.Item> photos=new ArrayList<>(); ZoneId zone=ZoneId.systemDefault();
    for(MoviePlan.Shot shot:plan.shots) photos.add(new GalleryHome.Item(shot.uri,shot.name,id,"영상 사진",false,0,0,zone));
    MediaPager pager=new MediaPager(this,photos,plan.shots.get(selected).uri,uri->{},()->{});
    pager.pager.setCurrentItem(selected,false); pager.edit.setText("이 장면으로");
    pager.edit.setOnClickListener(view->{int index=pager.pager.getCurrentItem(); pager.dismiss(); select(index,"장면");});
    pager.show();
  }

  /**
   * Draws the frame at `cursor` from the snapshot, clamped to its duration, and keeps the
   * selection and strip highlight following the shot under the cursor.
   */
  private void showTime() {
    if (snapshot == null) return;
    cursor = Math.min(cursor, snapshot.duration());
    clock.setText(stamp(cursor) + " / " + stamp(snapshot.duration()));
    if(!tracking) seek.setProgress(cursor);
    preview.frame(snapshot, cursor);
    int current = snapshot.index(cursor);
    if (selected != current) { selected = current; panel(); }
    // Rebinds the previously highlighted and the newly highlighted thumbnails and scrolls the
    // strip to the current one.
    if (stripIndex != current) {
      int old = stripIndex;
      stripIndex = current;
      if (old >= 0 && old < adapter.getItemCount()) adapter.notifyItemChanged(old);
      adapter.notifyItemChanged(current);
      strip.scrollToPosition(current);
    }
  }
  /**
   * Formats ms as minutes and seconds, for example 125000 gives "2:05"; minutes are not wrapped
   * into hours.
   */
  private static String stamp(int ms) { return String.format(Locale.ROOT,"%d:%02d",ms/60000,(ms/1000)%60); }

  /**
   * Pressing play at the end restarts from 0.
   */
  private void toggle() { if(playing) pause(); else playFrom(cursor>=plan.duration()?0:cursor); }
  private void playFrom(int value) {
    // Backdates the anchor by value/speed so the first tick computes `value`: value 3000 at speed
    // 2 gives anchor = now - 1500.
    pause(); cursor=value; anchor=SystemClock.uptimeMillis()-(long)(value/speed); playing=true; nextAudio=0;
    play.setText("Ⅱ"); handler.post(tick);
  }
  private int stripIndex = -1;
  /**
   * The null checks let it run before layout creates `play` or when `audio` was never made.
   */
  private void pause() { playing=false; handler.removeCallbacks(tick); if(play!=null) play.setText("▶"); if(audio!=null)audio.stop(); }

  private void options(String heading,String[] labels,IntConsumer action) {
    pause(); new PopupChoices(this).setTitle(heading).setItems(labels,(dialog,which)->action.accept(which))
        .setNegativeButton("닫기",null).show();
  }
  /**
   * Maps min..max in `step` units onto a 0-based seek bar, for example 0..100 step 1 gives max
   * 100, and reports min + progress * step only when applied.
   */
  private void value(String heading,int value,int min,int max,int step,String unit,IntConsumer action) {
    pause(); LinearLayout holder=column(); holder.setPadding(dp(20),0,dp(20),0);
    TextView label=text(displayValue(value,unit),16,INK); holder.addView(label);
    SeekBar bar=new SeekBar(this); bar.setContentDescription(heading); bar.setMax((max-min)/step);
    bar.setProgress((value-min)/step); holder.addView(bar,-1,dp(52));
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar other,int progress,boolean user){label.setText(displayValue(min+progress*step,unit));}
      public void onStartTrackingTouch(SeekBar other){} public void onStopTrackingTouch(SeekBar other){}
    });
    new AlertDialog.Builder(this).setTitle(heading).setView(holder)
        .setPositiveButton("적용",(dialog,which)->action.accept(min+bar.getProgress()*step)).setNegativeButton("취소",null).show();
  }
  /**
   * For "ms", for example 2500 is shown as "2.5초".
   */
  private static String displayValue(int value,String unit) {
    if("ms".equals(unit)) return value/1000f+"초";
    return value+unit;
  }

  /**
   * Rebuilds the edit area from scratch on every call and highlights the tab button whose text
   * equals `tab`.
   */
  private void panel() {
    edit.removeAllViews();
    for(int i=0;i<tools.getChildCount();i++){
      Button value=(Button)tools.getChildAt(i); boolean active=tab.contentEquals(value.getText());
      value.setSelected(active); value.setTextColor(active?ACCENT:MUTED); value.setTypeface(null,active? Typeface.BOLD:Typeface.NORMAL);
      value.setBackgroundTintList(ColorStateList.valueOf(active?PANEL:BG));
    }
    MoviePlan.Shot shot=plan.shots.get(selected);
    if (!"배경음악".equals(tab)) {
      TextView context = text((selected + 1) + " / " + plan.shots.size() + "   " + shot.name, 14, MUTED);
      context.setSingleLine(true);
      context.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      edit.addView(context, -1, dp(30));
    }
    LinearLayout row=scroller(edit);
    switch(tab){
      case "장면":
        button(row,"장면 설정",this::sceneSettings);
        button(row,"사진 크게 보기",this::inspectShot);
        button(row,"사진 추가",()->pick(ADD)); button(row,"빼기",this::removeShot); break;
      case "배경음악":
        button(row,"무료 추천곡",this::chooseMusic);
        button(row,"내 폰 MP3 선택",()->pick(MUSIC));
        edit.addView(text("현재 음악  "+audioLabel(plan.music),14,INK));
        // Volume and removal buttons appear only while music is set.
        if(!plan.music.isEmpty()){LinearLayout musicRow=scroller(edit);
          button(musicRow,"음량 "+plan.musicVolume+"%",()->value("배경음악 음량",plan.musicVolume,0,100,1,"%",value->setMusic(plan.music,value)));
          button(musicRow,"음악 빼기",()->setMusic("",plan.musicVolume));}
        break;
      case "재생":
        button(row,"−10초",()->seekTo(cursor-10000));
        button(row,"+10초",()->seekTo(cursor+10000));
        button(row,"이전 사진",()->select(Math.max(0,plan.index(cursor)-1),"재생"));
        button(row,"다음 사진",()->select(Math.min(plan.shots.size()-1,plan.index(cursor)+1),"재생"));
        // `options` pauses first, so the new speed takes effect from the next playFrom anchor.
        LinearLayout more=scroller(edit); button(more,speed+"배",()->options("재생 속도",new String[]{"0.5배","1배","1.5배","2배"},which->{speed=new float[]{.5f,1,1.5f,2}[which]; panel();}));
        button(more,loop?"반복 켜짐":"반복 꺼짐",()->{loop^=true; panel();});
        button(more,"처음으로",()->seekTo(0)); break;
    }
    if ("장면".equals(tab)) {
      edit.addView(text("유지 " + displayValue(shot.hold, "ms") + "   ·   얼굴 줌 "
          + shot.zoom, 13, MUTED));
      String effect = shot.effect.isEmpty() ? "없음"
          : effects.getOrDefault(shot.effect, "지원하지 않는 효과 · " + shot.effect);
      edit.addView(text("화면 효과   " + effect
          + (shot.effect.isEmpty() ? "" : " · " + shot.strength + "%"), 13, MUTED));
      // The transition line is shown only when there is a following shot.
      if (selected + 1 < plan.shots.size())
        edit.addView(text("다음 전환   "
            + transitions.getOrDefault(shot.transition, shot.transition) + " · "
            + displayValue(shot.fade, "ms"), 13, MUTED));
    }
  }

  private void sceneSettings() {
    pause();
    MovieSceneSettings.show(this, plan, selected, () -> {
      cursor = plan.start(selected);
      edited("장면 설정을 저장했습니다.");
    });
  }

  /**
   * Clamps to 0..duration and selects the shot at the new position.
   */
  private void seekTo(int value){ pause(); cursor=Math.max(0,Math.min(plan.duration(),value)); selected=plan.index(cursor); panel(); showTime(); }

  /**
   * A transition needs a following shot, so its index is clamped to the second-last; each opening
   * gets a fresh random seed for the audition.
   */
  private void openPicker(MovieEffectPicker.Kind kind) {
    pause();
    pickerScopeAll = false;
    if (kind == MovieEffectPicker.Kind.TRANSITION && plan.shots.size() < 2) {
      new AlertDialog.Builder(this).setTitle("장면 전환")
          .setMessage("두 사진 사이에 적용할 수 있습니다.").setNegativeButton("닫기", null)
          .setPositiveButton("사진 추가", (dialog, which) -> pick(ADD)).show();
      return;
    }
    int index = kind == MovieEffectPicker.Kind.EFFECT ? selected
        : Math.min(selected, Math.max(0, plan.shots.size() - 2));
    openPicker(kind, index, null, new Random().nextLong(), -1);
  }

  /**
   * Works against the committed snapshot and returns silently when the index is out of range or a
   * transition has no next shot. A `value` of -1 keeps the audition's own default.
   */
  private void openPicker(MovieEffectPicker.Kind kind,int index,String current,
      long seed,int value) {
    if (snapshot == null || index < 0 || index >= snapshot.shots.size()
        || kind == MovieEffectPicker.Kind.TRANSITION && index + 1 >= snapshot.shots.size()) return;
    MovieAudition next = new MovieAudition(snapshot, index, kind, seed, styles);
    if (value >= 0) next.setValue(value);
    MoviePlan.Shot shot = snapshot.shots.get(index);
    LinkedHashMap<String, String> catalog;
    Map<String, String> groups = Collections.emptyMap();
    String currentId;
    switch (kind) {
      case TRANSITION:
        catalog = transitions;
        groups = MovieTransitionGroups.forKeys(catalog.keySet());
        currentId = shot.transition;
        break;
      case EFFECT:
        catalog = new LinkedHashMap<>();
        catalog.put("", "효과 없음");
        catalog.putAll(effects);
        groups = fxGroups;
        currentId = shot.effect;
        break;
      default:
        catalog = styleNames();
        currentId = styles.matching(snapshot);
        if (currentId == null) currentId = MovieAudition.Style.matching(snapshot);
    }
    // With no current effect, the first catalog effect is preselected as the candidate, so the
    // preview shows something other than "효과 없음".
    if (kind == MovieEffectPicker.Kind.EFFECT && current == null && currentId.isEmpty()
        && !effects.isEmpty()) current = effects.keySet().iterator().next();
    audition = next;
    pendingCandidate = current;
    // Candidate changes are tracked so onSaveInstanceState can reopen the picker on the same
    // entry; choosing applies and then clears picker state.
    picker = MovieEffectPicker.show(this, kind, catalog, groups, currentId,
        current, candidate -> pendingCandidate = candidate,
        (choice, all) -> {
          applyPicker(next, choice, all, catalog.get(choice));
          clearPicker();
        }, this::clearPicker);
  }

  /**
   * Built-in style names first, then the user library's names, which replace built-in ones with
   * equal keys.
   */
  private LinkedHashMap<String, String> styleNames() {
    LinkedHashMap<String, String> result = MovieAudition.Style.names();
    if (styles != null) result.putAll(styles.names());
    return result;
  }

  /**
   * Ids with the "user:" prefix come from the user library; anything else must be a built-in Style
   * constant, as Enum.valueOf throws on unknown names.
   */
  String styleDetails(String id) {
    if (id.startsWith("user:")) return styles.details(id);
    MovieAudition.Style style = MovieAudition.Style.valueOf(id);
    return "사진 " + MovieSceneSettings.seconds(style.hold) + "초 · 전환 "
        + MovieSceneSettings.seconds(style.fade) + "초 · "
        + (style.variety > 1 ? "랜덤 " + style.variety + "종" : "디졸브")
        + " · 얼굴 줌 " + style.zoom;
  }

  /**
   * Updates the style count on the catalog button and reopens the style picker so it lists the new
   * set.
   */
  private void refreshStyles() {
    styleButton.setText(MovieEffectPicker.Kind.STYLE.title + "\n" + styleNames().size() + "종");
    openPicker(MovieEffectPicker.Kind.STYLE);
  }

  void manageStyles() {
    styles.manage(this, plan, selected, this::refreshStyles);
  }

  /**
   * Describes what the current picker choice will affect: every shot for styles or scope-all,
   * otherwise one photo or one photo pair.
   */
  String pickerTarget(MovieEffectPicker.Kind kind) {
    if (audition == null) return "";
    int index = audition.index;
    MoviePlan.Shot shot = plan.shots.get(index);
    if (kind == MovieEffectPicker.Kind.STYLE)
      return "전체 " + plan.shots.size() + "장의 시간 · 전환 · 얼굴 줌";
    if (kind == MovieEffectPicker.Kind.EFFECT)
      return pickerScopeAll ? "전체 " + plan.shots.size() + "장에 적용"
          : (index + 1) + "번 사진 · " + shot.name;
    return pickerScopeAll ? "전체 " + (plan.shots.size() - 1) + "개 전환에 적용"
        : (index + 1) + "번 → " + (index + 2) + "번 사진";
  }

  /**
   * Returns 0 when there is no audition of that kind.
   */
  int pickerValue(MovieEffectPicker.Kind kind) {
    return audition == null || audition.kind != kind ? 0 : audition.value();
  }

  Uri pickerPoster() {
    return plan.shots.get(audition == null ? selected : audition.index).uri;
  }

  void setPickerValue(MovieEffectPicker.Kind kind, int value) {
    if (audition != null && audition.kind == kind) audition.setValue(value);
  }

  /**
   * Draws the audition's preview plan for candidate `id` at the audition position for `ms`; other
   * kinds are ignored.
   */
  void renderEffectPreview(MoviePreview target, MovieEffectPicker.Kind kind, String id, int ms) {
    if (audition == null || kind != audition.kind) return;
    target.frame(audition.preview(id), audition.position(ms));
  }

  private void clearPicker() { picker = null; audition = null; pendingCandidate = null; pickerScopeAll = false; }
  /**
   * The audition writes its choice into `plan` for one shot. With scope-all that shot's transition
   * and fade, or effect and strength, are copied to every shot, skipping the last one for
   * transitions.
   */
  private void applyPicker(MovieAudition next,String id,boolean scopeAll,String label) {
    int index = next.index;
    next.apply(plan, id); MoviePlan.Shot shot = plan.shots.get(index);
    boolean transitionMode = next.kind == MovieEffectPicker.Kind.TRANSITION;
    if (next.kind != MovieEffectPicker.Kind.STYLE && scopeAll) {
      for (int i = 0, count = plan.shots.size() - (transitionMode ? 1 : 0); i < count; i++) {
        MoviePlan.Shot target = plan.shots.get(i);
        if (transitionMode) {
          target.transition = shot.transition;
          target.fade = shot.fade;
        } else {
          target.effect = shot.effect;
          target.strength = shot.strength;
        }
      }
    }
    selected = index;
    cursor = plan.start(selected);
    tab = "장면";
    String where = next.kind == MovieEffectPicker.Kind.STYLE ? "전체 영상"
        : transitionMode ? scopeAll ? "전체 전환" :
        (index + 1) + "번 → " + (index + 2) + "번"
        : scopeAll ? "전체 장면" : (index + 1) + "번 사진";
    // Move the cursor to where the applied transition or effect is visible.
    cursor += next.kind == MovieEffectPicker.Kind.STYLE ? 0
        : transitionMode ? shot.hold + (shot.fade == 0 ? -1 : shot.fade / 2)
        : Math.min(350, shot.hold / 2);
    edited(where + " · " + label + " 적용");
  }

  /**
   * The last remaining photo cannot be removed; after removal the selection is clamped and moved
   * to that shot's start.
   */
  private void removeShot() {
    if(plan.shots.size() == 1){ message("사진을 한 장 이상 남겨 주세요."); return; }
    pause(); new AlertDialog.Builder(this).setMessage("이 사진을 영상에서 뺄까요?")
        .setPositiveButton("빼기",(dialog,which)->{ plan.shots.remove(selected);
          selected=Math.min(selected,plan.shots.size()-1); cursor=plan.start(selected); edited("장면을 뺐습니다."); })
        .setNegativeButton("취소",null).show();
  }

  /**
   * Empty means no music; other values are cached after the first content-resolver lookup.
   */
  private String audioLabel(String value) {
    if(value.isEmpty()) return "없음";
    if(audioNames.containsKey(value)) return audioNames.get(value);
    String result = displayName(Uri.parse(value));
    audioNames.put(value, result);
    return result;
  }
  /**
   * Reads DISPLAY_NAME from the provider; a null cursor, an empty result or a runtime error falls
   * back to the URI's last path segment, or "파일".
   */
  private String displayName(Uri uri) {
    try (Cursor found = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
        null, null, null)) {
      if (found != null && found.moveToFirst()) return found.getString(0);
    } catch (RuntimeException ignored) {
    }
    return Objects.toString(uri.getLastPathSegment(), "파일");
  }
  /**
   * Closes an earlier sound picker first so only one plays previews.
   */
  private void chooseMusic() {
    pause();
    if (soundPicker != null) soundPicker.close();
    soundPicker = new MovieSoundPicker(this, recommendedMusic, plan.music,
        plan.musicVolume, this::setMusic);
    soundPicker.show();
  }

  /**
   * Records an edit only when the track or volume actually changed.
   */
  private void setMusic(String value, int volume) {
    if (!value.equals(plan.music) || volume != plan.musicVolume) {
      plan.music = value;
      plan.musicVolume = volume;
      edited(value.isEmpty() ? "배경음악을 뺐습니다." :
          "배경음악 · " + audioLabel(value) + " · " + volume + "%");
    }
  }

  /**
   * The request code picks create versus open and the MIME type: images for ADD, any file for
   * MIX_IN, JSON for MIX_OUT, MP3 otherwise. MUSIC asks for a persistable read grant so the track
   * stays readable later.
   */
  private void pick(int request) { pause(); pendingIndex=selected; Intent intent=new Intent(request==MIX_OUT ?
      Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType(request==ADD ? "image/*" : request==MIX_IN ? "*/*":
          request==MIX_OUT ? "application/json" : "audio/mpeg");
    if (request == MUSIC) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    if(request==MIX_OUT) intent.putExtra(Intent.EXTRA_TITLE,"뷰티포인트-영상믹스.json");
    if(request==ADD) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
    startActivityForResult(intent,request); }
  private void mixMenu(){
    pause();
    // Choices 2 and 3 both reach the last branch and randomize with 3 or 5 transition kinds.
    options("영상 믹스",new String[]{"믹스 저장","믹스·PC 스타일 가져오기","전환 자동 편성 · 3종","전환 자동 편성 · 5종","전체 얼굴 줌 · "+plan.faceZoom,"사진 추가","영상 스타일","내 스타일 저장·관리"},which->{
      if(which==0) pick(MIX_OUT);
      else if(which==1) pick(MIX_IN);
      else if(which==5) pick(ADD);
      else if(which==4) options("자동 얼굴 줌 강도",new String[]{"끔","약하게","보통","세게"},value->{
        plan.faceZoom=new String[]{"끔","약하게","보통","세게"}[value];
        edited("얼굴 줌을 변경했습니다.");
      });
      else if(which==6) openPicker(MovieEffectPicker.Kind.STYLE);
      else if(which==7) manageStyles();
      else { plan.randomize(which==2?3:5); edited("전환 효과를 자동 편성했습니다."); }
    });
  }
  /**
   * Persists the read grant when the provider offers one and ignores providers that refuse.
   */
  private void keep(Uri uri){ try{ getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION); }catch(SecurityException ignored){} }
  private String portableSound(String value) {
    if (value.isEmpty()) return "";
    return audioLabel(value);
  }
  /**
   * Adds the music URI and its label, then replaces each shot's "Trans" value with the
   * transition's display name when known. It relies on the JSON "Shots" array being in the same
   * order as plan.shots.
   */
  private JSONObject portablePlan() throws Exception {
    JSONObject exported = plan.json().put("MusicUri", plan.music)
        .put("MusicFile", portableSound(plan.music));
    JSONArray shots = exported.getJSONArray("Shots");
    for (int i = 0; i < shots.length(); i++) {
      MoviePlan.Shot shot = plan.shots.get(i);
      shots.getJSONObject(i).put("Trans", transitions.getOrDefault(shot.transition,
          shot.transition));
    }
    return exported;
  }
  /**
   * True only when the URI can be opened for reading right now.
   */
  private boolean accessible(Uri uri) {
    try (AssetFileDescriptor file = getContentResolver().openAssetFileDescriptor(uri,"r")) {
      return file != null;
    } catch (Exception error) { return false; }
  }
  /**
   * Only one import runs at a time, so an earlier one is closed first.
   */
  private void importPlan(Uri uri){
    if (mixImport != null) mixImport.close();
    mixImport = newMixImport();
    mixImport.open(uri);
  }

  /**
   * The import receives the current snapshot and catalogs; the audio names map is passed as is.
   */
  private MovieMixImport newMixImport() {
    return new MovieMixImport(this, snapshot, transitions, effects,
        new ArrayList<>(recommendedMusic.keySet()), audioNames);
  }

  /**
   * Carried across configuration changes by onRetainNonConfigurationInstance and read back in
   * onCreate. It copies the undo deque and captures any mix-import or draft-review state.
   */
  private static final class RetainedEditor {
    final ArrayDeque<UndoEntry> history;
    final long revision;
    final MovieMixImport.Draft mix;
    final boolean reviewingDraft;
    final MovieDraft draft;

    RetainedEditor(MovieActivity activity) {
      history = new ArrayDeque<>(activity.history);
      revision = activity.outputRevision;
      mix = activity.mixImport == null ? null : activity.mixImport.retain();
      reviewingDraft = activity.draftReview != null;
      draft = reviewingDraft ? activity.draftReview.retained() : null;
    }
  }

  @Override public Object onRetainNonConfigurationInstance() { return new RetainedEditor(this); }

  /**
   * Its result is forwarded to the mix import in onActivityResult, including a cancel as null.
   */
  void pickMixPhoto() {
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), MIX_PHOTO);
  }

  void importStyle(JSONObject value) {
    try {
      styles.importPc(this, value, transitions, this::refreshStyles);
    } catch (Exception error) {
      error(error.getMessage());
    }
  }

  void mixError(String value) { error(value); }

  void mixClosed(MovieMixImport closed) {
    if (mixImport == closed) mixImport = null;
  }

  /**
   * A non-null id means the mix was stored as a separate project: it becomes "last" and opens in a
   * new activity. Otherwise the plan is replaced in place as an undoable edit, rewinding to the
   * start and forcing a strip highlight refresh.
   */
  void acceptMix(MoviePlan next, String newId) {
    if (newId != null) {
      prefs().edit().putString("last", newId).apply();
      open(this, newId);
      return;
    }
    plan = next;
    cursor = 0;
    selected = 0;
    stripIndex = -1;
    edited("믹스 " + plan.shots.size() + "장을 가져왔습니다.");
  }

  /**
   * MIX_PHOTO results reach the mix import even when cancelled, so it can continue. Every other
   * result needs the editor ready, RESULT_OK and data, and restores the selection saved by `pick`.
   */
  @Override protected void onActivityResult(int request,int result,Intent data) {
    super.onActivityResult(request,result,data);
    if (request == MIX_PHOTO) {
      Uri photo = result == RESULT_OK && data != null ? data.getData() : null;
      if (photo != null) keep(photo);
      if (mixImport != null) mixImport.picked(photo);
      return;
    }
    if(!ready || result!=RESULT_OK || data==null) return;
    Uri uri=data.getData(); selected=Math.min(pendingIndex,plan.shots.size()-1);
    try {
      // Multi-select results arrive as ClipData, a single pick as getData. Photos are inserted
      // after the selected shot in pick order, each with the plan's default hold and fade.
      if(request==ADD){ List<Uri> photos=new ArrayList<>();
        if(data.getClipData()!=null) for(int i=0;i<data.getClipData().getItemCount();i++) photos.add(data.getClipData().getItemAt(i).getUri());
        else if(uri!=null) photos.add(uri);
        int insert=selected+1; for(Uri photo:photos){ keep(photo); MoviePlan.Shot shot=
            new MoviePlan.Shot(photo,displayName(photo),photo.hashCode());
          shot.hold=plan.defaultHold; shot.fade=plan.defaultFade; plan.shots.add(insert++,shot); }
        if(!photos.isEmpty()) edited("사진 "+photos.size()+"장을 추가했습니다.");
        return;
      }
      if(uri==null) return;
      if(request==MIX_OUT){
        // Mode "wt" truncates an existing document before the JSON is written.
        try (OutputStream output=getContentResolver().openOutputStream(uri,"wt")) {
          if(output==null) throw new IOException("믹스 파일을 열 수 없습니다.");
          output.write(portablePlan().toString(2).getBytes(StandardCharsets.UTF_8));
        }
        message("믹스 저장 완료");
      } else if(request==MIX_IN) importPlan(uri);
      else if(request==MUSIC){ keep(uri); setMusic(uri.toString(),plan.musicVolume); }
    } catch(Exception error){ error(error.getMessage()); }
  }

  /**
   * While a job is stored for this project, the menu only offers to keep waiting or to cancel,
   * reattaching the observer if this instance was not watching that job.
   */
  private void exportMenu() {
    pause();
    String current = prefs().getString("job/" + id, null);
    if (current != null) {
      if (!current.equals(jobId)) {
        jobId = current;
        observeJob(current);
      }
      options("영상 저장 중", new String[]{"계속 저장", "저장 중지"}, which -> {
        if (which == 1) MovieExport.cancel(this, UUID.fromString(current));
      });
      return;
    }
    LinearLayout box = column();
    box.setPadding(dp(18), dp(8), dp(18), dp(8));
    box.addView(text(plan.shots.size() + "장 · " + stamp(plan.duration()) + " · Movies/BeautyPoint", 15, INK));
    box.addView(text("해상도", 14, MUTED));
    // Spinner positions map to the size and rate arrays below; a width other than 960 or 1280
    // shows as 1920, and an fps other than 15 or 24 as 30.
    Spinner size = spinner(box, new String[]{"960 × 540", "1280 × 720", "1920 × 1080"},
        plan.width == 960 ? 0 : plan.width == 1280 ? 1 : 2);
    box.addView(text("프레임 속도", 14, MUTED));
    Spinner fps = spinner(box, new String[]{"15 fps", "24 fps", "30 fps"},
        plan.fps == 15 ? 0 : plan.fps == 24 ? 1 : 2);
    int[] sizes = {960, 1280, 1920};
    int[] rates = {15, 24, 30};
    // Estimates use the committed snapshot when one exists.
    MoviePlan source = snapshot == null ? plan : snapshot;
    int sceneDuration = source.duration();
    boolean hasMusic = source.hasMusic();
    TextView note = text("임시 파일과 갤러리의 여유 공간 확인 중", 14, MUTED);
    box.addView(note);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(box);
    // One-element arrays let the lambdas refer to the dialog and free-space result created after
    // them.
    AlertDialog[] view = new AlertDialog[1];
    view[0] = new AlertDialog.Builder(this).setTitle("MP4로 저장").setView(scroll)
        .setNegativeButton("취소", null)
        .setPositiveButton("저장", new ExportMenuClickListener(this, sizes, size, rates, fps)).create();
    MovieSpace[] space = new MovieSpace[1];
    // Refreshes the size estimate and enables saving only when there is enough free space.
    Runnable update = new ExportMenuTask(this, view[0], sizes, size, rates, fps, sceneDuration,
        hasMusic, space, note);
    AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View item, int location, long itemId) {
        update.run();
      }
      public void onNothingSelected(AdapterView<?> parent) {}
    };
    size.setOnItemSelectedListener(changed);
    fps.setOnItemSelectedListener(changed);
    // A stored retry source offers a re-save of the failed job, and a stored video URI offers the
    // last result.
    String retrySource = prefs().getString("retry/" + id, null);
    String saved = prefs().getString("video/" + id, null);
    if (retrySource != null) {
      LinearLayout actions = row(box);
      AlertDialog alert = view[0];
      button(actions, "실패한 설정으로 다시 저장", () -> {
        alert.dismiss();
        startExport(retrySource);
      });
    }
    if (saved != null) {
      AlertDialog alert = view[0];
      button(row(box), "최근 저장 영상", () -> {
        alert.dismiss();
        savedVideo(saved);
      });
    }
    // Reads free space on a background thread. Dismissal interrupts it, and the posted result is
    // dropped when the dialog has closed or the activity is gone.
    ExecutorService spaceChecker = Executors.newSingleThreadExecutor();
    view[0].setOnDismissListener(dialog -> spaceChecker.shutdownNow());
    view[0].show();
    view[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    update.run();
    AlertDialog alert = view[0];
    spaceChecker.execute(() -> {
      try {
        MovieSpace available = MovieSpace.read(getApplicationContext(), source);
        handler.post(() -> {
          if (isDestroyed() || !alert.isShowing()) return;
          space[0] = available;
          update.run();
        });
      } catch (Exception error) {
        handler.post(() -> {
          if (!isDestroyed() && alert.isShowing())
            note.setText("저장 공간 확인 실패 · " + error.getMessage());
        });
      } finally {
        spaceChecker.shutdown();
      }
    });
  }

  /** The export dialog's "저장" button: stores the chosen size and rate, then starts the job. */
  void saveAndExport(int[] sizes, Spinner size,
      int[] rates, Spinner fps, DialogInterface dialog, int which) {
    if (saveOutputOptions(sizes[size.getSelectedItemPosition()],
        rates[fps.getSelectedItemPosition()])) startExport(null);
  }

  /** Refreshes the size estimate and enables saving only when there is enough free space. */
  void refreshExportEstimate(AlertDialog dialog, int[] sizes,
      Spinner size, int[] rates, Spinner fps, int sceneDuration, boolean hasMusic,
      MovieSpace[] space, TextView note) {
    if (!dialog.isShowing()) return;
    long estimate = MovieExport.estimatedBytes(sizes[size.getSelectedItemPosition()],
        rates[fps.getSelectedItemPosition()], sceneDuration, hasMusic);
    // Until the free-space check returns, only the estimate is shown and saving stays disabled,
    // as set after show().
    if (space[0] == null) {
      note.setText("예상 MP4 " + Formatter.formatShortFileSize(this, estimate)
          + (hasMusic ? " · 오디오 포함" : " · 무음")
          + "\n임시 파일과 갤러리의 여유 공간 확인 중");
      return;
    }
    note.setText(space[0].describe(this, estimate));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setEnabled(space[0].shortfall(estimate) == 0);
  }

  /**
   * Submits the committed snapshot; `retrySource` is the failed job id from the retry paths, or
   * null for a new export.
   */
  private void startExport(String retrySource) {
    try {
      jobId = MovieExport.submit(this, id, snapshot, retrySource).toString();
      export.setText("저장 대기");
      observeJob(jobId);
    } catch (Exception error) { error(error.getMessage()); }
  }

  private void savedVideo(String result) {
    new AlertDialog.Builder(this).setTitle("저장된 영상").setMessage("Movies/BeautyPoint")
        .setNegativeButton("닫기", null)
        .setNeutralButton("공유", (dialog, which) -> useVideo(result, true))
        .setPositiveButton("영상 열기", (dialog, which) -> useVideo(result, false)).show();
  }

  /**
   * Checks that the file still opens, then grants read access through both ClipData and the flag
   * so the receiving app can read it.
   */
  private void useVideo(String result, boolean share) {
    Uri uri = Uri.parse(result);
    if (!accessible(uri)) {
      message("파일을 찾을 수 없습니다. 갤러리의 BeautyPoint 앨범을 확인해 주세요.");
      return;
    }
    try {
      Intent intent = share
          ? new Intent(Intent.ACTION_SEND).setType("video/mp4")
              .putExtra(Intent.EXTRA_STREAM, uri)
          : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
      intent.setClipData(ClipData.newRawUri("MP4", uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(share ? Intent.createChooser(intent, "영상 공유") : intent);
    } catch (ActivityNotFoundException | SecurityException error) {
      message("갤러리의 BeautyPoint 앨범에서 영상을 확인해 주세요.");
    }
  }

  private Spinner spinner(LinearLayout parent, String[] values, int selected) {
    Spinner value = new Spinner(this);
    value.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
    value.setSelection(selected);
    parent.addView(value, -1, dp(48));
    return value;
  }

  /**
   * Replaces any earlier observer; observeForever is not lifecycle-bound, so workChanged and
   * onDestroy remove it. If WorkManager reports the job missing and it is still the current one,
   * its stored key and plan file are cleared.
   */
  private void observeJob(String value) {
    if (work != null) work.removeObserver(watch);
    UUID workId = UUID.fromString(value);
    work = WorkManager.getInstance(this).getWorkInfoByIdLiveData(workId);
    work.observeForever(watch);
    MovieExport.checkMissing(this, workId, missing -> {
      if (isDestroyed() || isFinishing() || !value.equals(jobId)) return;
      if (value.equals(prefs().getString("job/" + id, null)))
        prefs().edit().remove("job/" + id).remove("submit-error/" + value).apply();
      MoviePlan.file(this, value).delete();
      work.removeObserver(watch);
      jobId = null;
      export.setText("MP4 저장");
      message(missing);
    });
  }

  /**
   * Ignores updates for any job other than the current one. Running work updates the button and
   * status with percent and phase; a finished job clears the "job/" key and sorts its plan file
   * into retry, success or deletion.
   */
  private void workChanged(WorkInfo info) {
    if (info == null || jobId == null || isFinishing() || isDestroyed()) return;
    String expected = jobId;
    if (!info.getId().toString().equals(expected)) return;
    WorkInfo.State state = info.getState();
    if (!state.isFinished()) {
      boolean running = state == WorkInfo.State.RUNNING;
      int percent = info.getProgress().getInt("percent", 0);
      String phase = Objects.toString(info.getProgress().getString("phase"), "준비 중");
      export.setText(running ? "저장 " + percent + "%" : "저장 대기");
      message(running ? phase + " · " + percent + "%" : "MP4 저장 대기 중");
      return;
    }
    export.setText("MP4 저장");
    work.removeObserver(watch);
    jobId = null;
    // When the stored job key no longer points at this job, the bookkeeping below is skipped.
    if (!expected.equals(prefs().getString("job/" + id, null))) return;
    String previous = prefs().getString("retry/" + id, null);
    SharedPreferences.Editor save = prefs().edit().remove("job/" + id);
    boolean failed = state == WorkInfo.State.FAILED;
    // A failed job can be retried only while its saved plan file still exists.
    boolean fixable = failed && MoviePlan.file(this, expected).getBaseFile().isFile();
    String result = info.getOutputData().getString("uri");
    if (state == WorkInfo.State.SUCCEEDED) {
      save.remove("retry/" + id);
      if (result != null) save.putString("video/" + id, result);
    } else if (fixable) save.putString("retry/" + id, expected);
    save.apply();
    // An older retry plan file is deleted only once a new retry source or a success replaces it.
    if (previous != null && !previous.equals(expected) && (fixable || state == WorkInfo.State.SUCCEEDED))
      MoviePlan.file(this, previous).delete();
    if (!fixable) MoviePlan.file(this, expected).delete();
    if (state == WorkInfo.State.SUCCEEDED) {
      getSharedPreferences("movie-output", 0).edit().remove(expected).apply();
      message("MP4 저장 완료 · Movies/BeautyPoint");
      if (result != null && hasWindowFocus()) savedVideo(result);
    } else if (failed) {
      String reason = Objects.toString(info.getOutputData().getString("error"), "파일을 확인해 주세요.");
      message("저장 실패 · " + reason);
      if (fixable && hasWindowFocus())
        new AlertDialog.Builder(this).setTitle("MP4 저장 실패").setMessage(reason)
            .setNegativeButton("닫기", null)
            .setPositiveButton("같은 설정으로 재시도", (dialog, which) -> startExport(expected)).show();
    } else message("저장을 중지했습니다.");
  }

  /**
   * Saves the playback and view state, plus the open picker's kind, shot, candidate, seed, value
   * and scope so onCreate can reopen it.
   */
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putInt("time",cursor); out.putInt("selected",selected); out.putString("tab",tab);
    out.putBoolean("loop",loop); out.putBoolean("fullPreview",fullPreview);
    out.putFloat("speed",speed); out.putInt("pickIndex",pendingIndex);
    if (audition != null) {
      out.putString("pickerKind",audition.kind.name()); out.putInt("pickerShot",audition.index);
      out.putString("candidate",pendingCandidate); out.putLong("pickerSeed",audition.seed);
      out.putInt("pickerValue",audition.value()); out.putBoolean("all",pickerScopeAll);
    }
  }

  /**
   * Stops playback and sound previews whenever the activity leaves the foreground.
   */
  @Override protected void onPause() {
    pause();
    if (soundPicker != null) soundPicker.stop();
    super.onPause();
  }

  /**
   * Closes dialogs and helpers, drops pending ticks and detaches the forever-observer.
   */
  @Override protected void onDestroy() {
    if (draftReview != null) draftReview.close();
    if (mixImport != null) mixImport.close();
    if (soundPicker != null) soundPicker.close();
    if (picker != null) picker.dismiss();
    handler.removeCallbacksAndMessages(null);
    if (work != null) work.removeObserver(watch);
    if (preview != null) preview.close();
    if (audio != null) audio.close();
    super.onDestroy();
  }

  /**
   * Binds from `plan` rather than `snapshot`, so a drag shows its new order before it is
   * committed.
   */
  private final class StripAdapter extends RecyclerView.Adapter<Holder> {
    @Override public int getItemCount(){ return plan.shots.size(); }
    @Override public Holder onCreateViewHolder(ViewGroup parent,int type){
      LinearLayout row=new LinearLayout(MovieActivity.this); row.setPadding(dp(2),dp(2),0,dp(2));
      row.setGravity(Gravity.CENTER_VERTICAL); row.setLayoutParams(new RecyclerView.LayoutParams(-2,-1));
      return new Holder(row);
    }
    @Override public void onBindViewHolder(Holder holder,int position){
      MoviePlan.Shot shot=plan.shots.get(position);
      // Shows the 1-based number and hold in seconds, for example hold 2500 at position 0 gives "
      // 1   2.5초".
      holder.info.setText(" "+(position+1)+"   "+shot.hold/1000f+"초");
      holder.info.setTextColor(position == stripIndex ? ACCENT : 0xffffffff);
      holder.image.setContentDescription(shot.name);
      Glide.with(MovieActivity.this).load(shot.uri).centerCrop().override(200,140).into(holder.image);
      // The last shot has no outgoing transition, so its transition button is hidden.
      holder.transition.setVisibility(position+1==plan.shots.size()?View.GONE:View.VISIBLE);
      holder.transition.setContentDescription((position+1)+"번과 "+(position+2)+"번 사이 전환");
    }
  }

  /**
   * Tapping the thumbnail selects that shot. The transition button selects it and opens the
   * transition picker, which clamps to a valid pair.
   */
  private final class Holder extends RecyclerView.ViewHolder {
    final ImageView image; final TextView info; final Button transition;
    Holder(LinearLayout row){
      super(row); FrameLayout thumb=new FrameLayout(MovieActivity.this); row.addView(thumb,dp(76),-1);
      image=new ImageView(MovieActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.addView(image,-1,-1);
      info=text("",12,0xffffffff); info.setBackgroundColor(0xb0181b19); thumb.addView(info,new FrameLayout.LayoutParams(-1,dp(22),Gravity.BOTTOM));
      thumb.setOnClickListener(view->{int n=getBindingAdapterPosition(); if(n>=0) select(n,"장면"); });
      transition=button(row,"⇄",()->{int n=getBindingAdapterPosition(); if(n>=0){select(n,"장면"); openPicker(MovieEffectPicker.Kind.TRANSITION);}});
    }
  }
}
