/*
 * Keeps user-named playback presets as JSON strings in a private SharedPreferences file, one entry
 * per "user:"-prefixed UUID key. Presets come in two ways: capture() snapshots one shot of a
 * MoviePlan, and pcTemplate() converts a desktop skeleton. Both reach prompt(), which runs save()
 * and keeps the dialog open while save() rejects the name. apply() writes a stored preset back
 * onto every shot of a plan. matching() does the reverse check, reporting which preset the plan
 * still reproduces. names() and summary() feed the management dialogs, and summary() caches
 * translated labels in the labels field on first use.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** User-saved timing and playback presets, persisted independently from sessions. */
final class MovieStyleLibrary {
  /**
   * Marks ids that belong to this store; read() and remove() ignore any other id, so built-in
   * style ids passed to them have no effect.
   */
  private static final String PREFIX = "user:";
  // Serializes the duplicate-name check with the writes that follow it.
  private static final Object WRITES = new Object();
  private final Context app;
  private final SharedPreferences stored;
  /**
   * Lazily filled by summary() and kept for the object's lifetime, even if loadLabels() only
   * loaded part of the assets.
   */
  private Map<String, String> labels;

  MovieStyleLibrary(Context context) {
    app = context.getApplicationContext();
    stored = app.getSharedPreferences("movie-user-styles", 0);
  }

  /**
   * Returns null for ids without the prefix, for ids that are not stored, and for stored text that
   * is not valid JSON, so callers only have to check for null.
   */
  private JSONObject read(String id) {
    if (id == null || !id.startsWith(PREFIX)) return null;
    String text = stored.getString(id, null);
    if (text == null) return null;
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      return null;
    }
  }

  /** User styles as id to name, sorted case-insensitively by name, ready for popup display. */
  LinkedHashMap<String, String> names() {
    // Keys by name, so two stored entries whose names differ only in case collapse into one, and
    // the later one in getAll() order wins; save() keeps that from happening for new entries.
    Map<String, String> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (String id : stored.getAll().keySet()) {
      JSONObject style = read(id);
      if (style != null) sorted.put(style.optString("name"), id);
    }
    LinkedHashMap<String, String> out = new LinkedHashMap<>();
    for (Map.Entry<String, String> style : sorted.entrySet()) {
      // Flips each entry back to id to name while keeping the sorted order, so the popup index can
      // be matched to ids.get(which) in manage().
      out.put(style.getValue(), style.getKey());
    }
    return out;
  }

  /**
   * Records the chosen shot's timing, zoom, transition and effect, plus the plan-wide faceZoom;
   * the name is added later by save().
   */
  static JSONObject capture(MoviePlan plan, int shot) throws JSONException {
    MoviePlan.Shot s = plan.shots.get(shot);
    return new JSONObject().put("hold", s.hold).put("fade", s.fade)
        .put("faceZoom", plan.faceZoom).put("zoom", s.zoom)
        .put("mode", s.transition).put("effect", s.effect)
        .put("strength", s.strength);
  }

  String save(String name, JSONObject data) throws JSONException {
    // The name is trimmed and NFC-normalized before the empty and duplicate checks, so composed
    // and decomposed forms of the same Hangul compare equal.
    String label = Normalizer.normalize(name.trim(), Normalizer.Form.NFC);
    if (label.isEmpty()) throw new IllegalArgumentException("스타일 이름을 입력하세요.");
    synchronized (WRITES) {
      // The lock is held from the duplicate check through the write. Because
      // SharedPreferences.apply() updates the in-memory map at once, a second save racing this one
      // sees the new name.
      for (String existing : names().values()) {
        if (label.equalsIgnoreCase(existing)) {
          throw new IllegalArgumentException("같은 이름의 스타일이 있습니다. 다른 이름을 입력하세요.");
        }
      }
      for (String base : MovieAudition.Style.names().values()) {
        if (label.equalsIgnoreCase(base)) {
          throw new IllegalArgumentException("기본 스타일의 이름입니다. 다른 이름을 입력하세요.");
        }
      }
      String id = PREFIX + UUID.randomUUID();
      // Round-trips through a string so that adding "name" never changes the caller's JSONObject;
      // prompt() can then retry with the same object after a rejected name.
      JSONObject copy = new JSONObject(data.toString()).put("name", label);
      stored.edit().putString(id, copy.toString()).apply();
      return id;
    }
  }

  private void remove(String id) {
    if (id.startsWith(PREFIX)) {
      synchronized (WRITES) {
        stored.edit().remove(id).apply();
      }
    }
  }

  /**
   * Missing keys fall back to defaults: hold 2500 ms, fade 600 ms and mode "랜덤3". For "랜덤3" or
   * "랜덤5" the plan is re-randomized with a cycle of 3 or 5 from the given seed, so the same seed
   * gives the same order. Any other mode is copied as a fixed transition onto every shot.
   */
  void apply(MoviePlan plan, String id, long seed) {
    JSONObject data = read(id);
    if (data == null) return;
    plan.defaultHold = data.optInt("hold", 2500);
    plan.defaultFade = data.optInt("fade", 600);
    plan.faceZoom = data.optString("faceZoom", "보통");
    String mode = data.optString("mode", "랜덤3");
    int cycle = "랜덤3".equals(mode) ? 3 : "랜덤5".equals(mode) ? 5 : 0;
    if (cycle > 0) plan.randomize(cycle, new Random(seed));
    for (MoviePlan.Shot shot : plan.shots) {
      shot.hold = plan.defaultHold;
      shot.fade = plan.defaultFade;
      shot.zoom = data.optString("zoom", "자동");
      if (cycle == 0) shot.transition = mode;
      // Effect and strength are only overwritten when the preset stores an effect; pcTemplate
      // output has none, so existing shot effects survive it.
      if (data.has("effect")) {
        shot.effect = data.optString("effect");
        shot.strength = data.optInt("strength", 100);
      }
    }
  }

  /** Id of the first saved style the plan still reproduces, or null. */
  String matching(MoviePlan plan) {
    if (plan.shots.isEmpty()) return null;
    // Checks presets in names() order, so when several match, the one with the case-insensitively
    // first name is returned.
    for (String id : names().keySet()) {
      JSONObject data = read(id);
      if (data != null && matches(plan, data)) return id;
    }
    return null;
  }

  private static boolean matches(MoviePlan plan, JSONObject data) {
    if (!plan.faceZoom.equals(data.optString("faceZoom"))
        || plan.defaultHold != data.optInt("hold")
        || plan.defaultFade != data.optInt("fade")) return false;
    String mode = data.optString("mode");
    int cycle = "랜덤3".equals(mode) ? 3 : "랜덤5".equals(mode) ? 5 : 0;
    List<String> randomPool = new ArrayList<>();
    for (int index = 0; index < plan.shots.size(); index++) {
      MoviePlan.Shot shot = plan.shots.get(index);
      // Every shot must still carry the plan defaults and the stored zoom; one shot edited by hand
      // stops the match.
      if (shot.hold != plan.defaultHold || shot.fade != plan.defaultFade
          || !shot.zoom.equals(data.optString("zoom"))) return false;
      if (data.has("effect") && (!shot.effect.equals(data.optString("effect"))
          || shot.strength != data.optInt("strength"))) return false;
      // The last shot's transition is never checked, since the loop breaks before the transition
      // tests.
      if (index + 1 == plan.shots.size()) break;
      if (cycle == 0) {
        if (!mode.equals(shot.transition)) return false;
      } else if (index < cycle) {
        if ((index == 0 && !"Dissolve".equals(shot.transition))
            || randomPool.contains(shot.transition)) return false;
        randomPool.add(shot.transition);
      } else if (!randomPool.get(index % cycle).equals(shot.transition)) {
        return false;
      }
    }
    return true;
  }

  /** Converts a desktop photo-free playback skeleton into one user style. */
  static JSONObject pcTemplate(JSONObject source, Map<String, String> transitionNames) throws JSONException {
    // getJSONArray throws when "Shots" is absent, and any non-empty array is refused, so only
    // skeletons without photos pass.
    if (source.getJSONArray("Shots").length() != 0) {
      throw new JSONException("사진이 있는 파일은 믹스로 가져와 주세요.");
    }
    String mode = source.optString("TransMode", "랜덤3").trim();
    // The mode may be a random keyword, a transition id, or a transition label; a label is mapped
    // back to the first id whose value equals it.
    if (!"랜덤3".equals(mode) && !"랜덤5".equals(mode) && !transitionNames.containsKey(mode)) {
      String id = null;
      for (Map.Entry<String, String> item : transitionNames.entrySet()) {
        if (mode.equals(item.getValue())) {
          id = item.getKey();
          break;
        }
      }
      if (id == null) throw new JSONException("전환 이름을 찾을 수 없습니다 · " + mode);
      mode = id;
    }
    String zoom = source.optString("FaceZoom", "보통");
    // Only these four face-zoom values are accepted; anything else is rejected rather than saved.
    if (!Arrays.asList("끔", "약하게", "보통", "세게").contains(zoom)) {
      throw new JSONException("얼굴 줌 설정을 확인해 주세요 · " + zoom);
    }
    return new JSONObject()
        .put("hold", duration(source, "HoldSec", 2.5, 0.2))
        .put("fade", duration(source, "FadeSec", 0.6, 0.0))
        .put("faceZoom", zoom).put("zoom", "자동").put("mode", mode);
  }

  /**
   * Reads seconds, falling back when the key is absent, and rejects NaN, infinite or negative
   * values. It clamps to [min, 60] and converts to milliseconds: HoldSec 0.1 becomes 200, FadeSec
   * 75 becomes 60000, and a missing HoldSec becomes 2500.
   */
  private static int duration(JSONObject source, String name, double fallback, double min)
      throws JSONException {
    double seconds = source.has(name) ? source.getDouble(name) : fallback;
    if (!Double.isFinite(seconds) || seconds < 0) {
      throw new JSONException(name + " 시간이 올바르지 않습니다.");
    }
    return (int) Math.round(Math.max(min, Math.min(60, seconds)) * 1000);
  }

  void importPc(MovieActivity host, JSONObject source, Map<String, String> transitionNames,
      Runnable refresh) throws JSONException {
    JSONObject style = pcTemplate(source, transitionNames);
    // The desktop "Title" becomes the editable initial name; the template is only stored once the
    // user confirms in prompt().
    prompt(host, "PC 스타일 가져오기", source.optString("Title", "PC 스타일"), style, refresh);
  }

  String details(String id) {
    JSONObject data = read(id);
    return data == null ? "" : summary(data);
  }

  private String summary(JSONObject data) {
    if (labels == null) labels = loadLabels();
    // Korean number formatting shows milliseconds as seconds, so a hold of 2500 is shown as "2.5".
    NumberFormat fmt = NumberFormat.getNumberInstance(Locale.KOREA);
    String mode = data.optString("mode");
    String effect = data.optString("effect");
    String text = "장면 " + fmt.format(data.optInt("hold") / 1000.0)
        + "초 · 전환 " + fmt.format(data.optInt("fade") / 1000.0)
        + "초 · " + labels.getOrDefault(mode, mode)
        + "\n얼굴 줌 " + data.optString("faceZoom")
        + " · 장면 줌 " + data.optString("zoom");
    if (data.has("effect")) {
      // An empty stored effect is shown as "없음" rather than as an empty label.
      text += "\n화면 효과 " + (effect.isEmpty() ? "없음"
          : labels.getOrDefault(effect, effect) + " · " + data.optInt("strength") + "%");
    }
    return text;
  }

  private Map<String, String> loadLabels() {
    Map<String, String> out = new HashMap<>();
    // A failure in either asset stops loading, but entries already added are kept and cached.
    try {
      JSONObject modes = new JSONObject(MoviePlan.text(app.getAssets().open("movie/transitions.json")));
      for (Iterator<String> keys = modes.keys(); keys.hasNext(); ) {
        String key = keys.next();
        out.put(key, modes.getString(key));
      }
      JSONArray presets = new JSONObject(MoviePlan.text(app.getAssets().open("movie/fx-presets.json")))
          .getJSONArray("presets");
      for (int index = 0; index < presets.length(); index++) {
        JSONObject preset = presets.getJSONObject(index);
        out.put(preset.getString("id"), preset.getString("ko"));
      }
    } catch (IOException | JSONException ignored) {
      // Raw IDs remain the fallback for labels that could not be loaded.
    }
    return out;
  }

  void manage(MovieActivity host, MoviePlan plan, int shot, Runnable refresh) {
    LinkedHashMap<String, String> styles = names();
    List<String> ids = new ArrayList<>(styles.keySet());
    AlertDialog.Builder builder = new PopupChoices(host).setTitle("내 스타일 관리");
    // With no presets, the dialog shows an explanation instead of a list, but still offers saving
    // the current shot.
    if (ids.isEmpty()) {
      builder.setMessage("현재 장면의 시간, 줌, 전환, 화면 효과를 스타일로 저장할 수 있습니다.");
    } else {
      builder.setItems(styles.values().toArray(new String[0]), (di, which) -> {
        String id = ids.get(which);
        new AlertDialog.Builder(host).setTitle(styles.get(id)).setMessage(details(id))
            .setNegativeButton("닫기", null)
            .setPositiveButton("삭제", (di2, choice) -> {
              // refresh runs after the delete so the caller can rebuild its view;
              // SharedPreferences.apply() has already updated the in-memory map that names()
              // reads.
              remove(id);
              refresh.run();
            }).show();
      });
    }
    builder.setNegativeButton("닫기", null)
        .setPositiveButton("현재 장면 저장", (di, which) -> {
          try {
            prompt(host, "현재 장면을 스타일로 저장", "", capture(plan, shot), refresh);
          } catch (JSONException e) {
            // A JSONException here is turned into an unchecked exception because the lambda cannot
            // throw a checked one.
            throw new IllegalStateException(e); // Current planner values are always representable.
          }
        }).show();
  }

  private void prompt(MovieActivity host, String title, String initial,
      JSONObject style, Runnable refresh) {
    // Converts 20 dp to pixels for the horizontal padding.
    int pad = Math.round(20 * host.getResources().getDisplayMetrics().density);
    LinearLayout box = new LinearLayout(host);
    box.setPadding(pad, 0, pad, 0);
    EditText name = new EditText(host);
    name.setSingleLine();
    name.setHint("스타일 이름");
    name.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(100)});
    name.setText(initial);
    name.setSelectAllOnFocus(true);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    box.addView(name, -1, -2);
    AlertDialog dialog = new AlertDialog.Builder(host).setTitle(title)
        .setMessage(summary(style)).setView(box)
        .setNegativeButton("취소", null).setPositiveButton("저장", null).create();
    // The positive button gets its own listener after show, replacing the builder's auto-dismiss.
    // The dialog therefore stays open and shows save()'s error message on the field until a valid
    // name is given.
    dialog.setOnShowListener(di -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          try {
            save(name.getText().toString(), style);
            dialog.dismiss();
            refresh.run();
          } catch (IllegalArgumentException | JSONException e) {
            name.setError(e.getMessage());
            name.requestFocus();
          }
        }));
    dialog.show();
  }
}
