/*
 * Holds a slideshow movie's settings and its ordered photo shots, turns each shot's hold and fade
 * times into one shared timeline, and reads and writes the whole plan as JSON in the app's files
 * directory. The timing queries start, length, index and duration use a prefix-sum table once
 * preparePlayback has run, and otherwise add up lengths one by one. The table is not updated by
 * later edits, so it must be rebuilt after shots or their times change. randomize and
 * randomizeCatalogs rewrite transitions and effects in place. save writes through json, and load
 * reverses it through text and parse, which clamps every value to accepted ranges.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MoviePlan {
  /**
   * One photo on the timeline. Times are in milliseconds and strength is a percentage, since json
   * divides them by 1000 and 100. The copy constructor duplicates every setting and keeps the same
   * uri and seed.
   */
  static final class Shot {
    final Uri uri;
    String name, transition = "Dissolve", effect = "", zoom = "자동";
    int hold = 2500, fade = 600, strength = 100;
    final int seed;
    Shot(Uri u, String n, int s) { uri = u; name = n; seed = s; }
    Shot(Shot shot) { this(shot.uri, shot.name, shot.seed); transition = shot.transition; effect = shot.effect; zoom = shot.zoom; hold = shot.hold; fade = shot.fade; strength = shot.strength; }
  }

  final List<Shot> shots = new ArrayList<>();
  int width = 1280, fps = 15, musicVolume = 60;
  int defaultHold = 2500, defaultFade = 600;
  String music = "", faceZoom = "끔";
  /**
   * offsets[i] is the start of shot i and offsets[size] is the total; it stays null until
   * preparePlayback runs.
   */
  private int[] offsets;

  boolean hasMusic() { return !music.isEmpty() && musicVolume > 0; }

  void preparePlayback() {
    offsets = new int[shots.size() + 1];
    // Prefix sums: three shots with hold 2500 and fade 600 have lengths 3100, 3100 and 2500,
    // giving offsets 0, 3100, 6200, 8700. addExact throws ArithmeticException instead of wrapping
    // on overflow.
    for (int i = 0; i < shots.size(); i++) offsets[i + 1] = Math.addExact(offsets[i], length(i));
  }

  int start(int index) {
    if (offsets != null) return offsets[index];
    int total = 0;
    for (int i = 0; i < index; i++) total = Math.addExact(total, length(i));
    return total;
  }
  /**
   * Each fade belongs to the shot it leaves, so the last shot, which has no following shot, does
   * not count its fade.
   */
  int length(int index) { Shot shot = shots.get(index); return shot.hold + (index + 1 < shots.size() ? shot.fade : 0); }
  /**
   * A shot is already visible while the previous shot fades into it, so its visible span starts
   * that fade earlier and lasts that much longer; with the numbers above, shot 1 is visible from
   * 2500 for 3700 ms.
   */
  int visibleStart(int index) { return start(index) - (index == 0 ? 0 : shots.get(index - 1).fade); }
  int visibleLength(int index) { return length(index) + (index == 0 ? 0 : shots.get(index - 1).fade); }
  /**
   * start(size) is the sum of all lengths, 8700 in the example above, and an empty plan gives 0.
   */
  int duration() { return start(shots.size()); }

  int index(int time) {
    if (offsets != null) {
      int found = Arrays.binarySearch(offsets, Math.max(0, time));
      // binarySearch returns -(insertion point) - 1 when time falls between offsets, so -found - 2
      // picks the shot whose start is the largest offset not above time: time 4000 has insertion
      // point 2 and gives shot 1. Negative times clamp to 0, times past the end clamp to the last
      // shot, and a plan with no shots gives -1.
      return Math.min(shots.size() - 1, found < 0 ? -found - 2 : found);
    }
    int cursor = 0, index = 0;
    // Gives the same answer without the table: it subtracts each shot's length until time falls
    // inside one, and never moves past the last shot.
    while (index + 1 < shots.size() && time >= length(index)) { time -= length(index); index++; cursor = index; }
    return cursor;
  }

  /**
   * Uses an unseeded Random, so results differ between calls; the two-argument form lets a seeded
   * Random reproduce them.
   */
  void randomize(int version) {
    randomize(version, new Random());
  }

  /**
   * Builds a cycle of Dissolve, one shuffled normal transition and one shuffled expressive one,
   * plus a second of each when version is 5. Shot i gets entry i mod 3 (or mod 5), so the first
   * shot always gets Dissolve and no name repeats within one cycle.
   */
  void randomize(int version, Random random) {
    List<String> normalPool = new ArrayList<>(Arrays.asList("Dreamy", "Morph", "Wind", "FadeBlack", "LightLeak", "Zoom"));
    List<String> expressivePool = new ArrayList<>(Arrays.asList("Cube", "BookFlip", "WaterDrop", "GridFlip", "Kaleido", "FilmBurn", "Ripple", "Heart"));
    Collections.shuffle(normalPool, random);
    Collections.shuffle(expressivePool, random);
    List<String> assignments = new ArrayList<>(Collections.singletonList("Dissolve"));
    assignments.add(normalPool.get(0));
    assignments.add(expressivePool.get(0));
    if (version == 5) { assignments.add(normalPool.get(1)); assignments.add(expressivePool.get(1)); }
    for (int i = 0; i < shots.size(); i++) {
      shots.get(i).transition = assignments.get(i % assignments.size());
    }
  }

  /**
   * Replaces every shot's transition and effect with names drawn from the catalogs and returns how
   * many shots changed in either one; an empty plan returns 0. Only size - 1 transitions are
   * drawn, because the last shot has no following shot and keeps its own. Passing the first shot's
   * current names as previous makes its new pick differ from the old one whenever a catalog has
   * two or more names.
   */
  int randomizeCatalogs(List<String> transitions, List<String> effects, Random random) {
    if (shots.isEmpty()) return 0;
    Shot first = shots.get(0);
    List<String> transitionSequence = shuffledCatalog(transitions, shots.size() - 1, first.transition, random);
    List<String> effectSequence = shuffledCatalog(effects, shots.size(), first.effect, random);
    int changed = 0;
    for (int i = 0; i < shots.size(); i++) {
      Shot shot = shots.get(i);
      // When a catalog yields nothing (null, empty or all blank), the shot keeps its current
      // value.
      String transition = i < transitionSequence.size() ? transitionSequence.get(i) : shot.transition;
      String effect = effectSequence.isEmpty() ? shot.effect : effectSequence.get(i);
      if (!Objects.equals(shot.transition, transition) || !Objects.equals(shot.effect, effect)) changed++;
      shot.transition = transition;
      shot.effect = effect;
    }
    return changed;
  }

  /**
   * Produces required names by joining shuffled rounds of the distinct, non-blank entries, so each
   * name appears once per round before any name repeats.
   */
  private static List<String> shuffledCatalog(List<String> catalog, int required, String previous, Random random) {
    if (required == 0 || catalog == null || catalog.isEmpty()) return Collections.emptyList();
    Set<String> unique = new LinkedHashSet<>();
    for (String name : catalog) if (name != null && !name.trim().isEmpty()) unique.add(name);
    if (unique.isEmpty()) return Collections.emptyList();
    List<String> source = new ArrayList<>(unique), result = new ArrayList<>(required);
    while (result.size() < required) {
      Collections.shuffle(source, random);
      // Keeps a round from starting with the name that ended the previous round (or with the
      // caller's previous) by swapping the head with a random later entry; with a single name,
      // repeats can't be avoided.
      if (source.size() > 1 && source.get(0).equals(previous)) {
        Collections.swap(source, 0, 1 + random.nextInt(source.size() - 1));
      }
      // The last round may be partial: with 3 names and required 5, the first round adds 3 and the
      // second adds 2.
      int used = Math.min(source.size(), required - result.size());
      result.addAll(source.subList(0, used));
      previous = source.get(used - 1);
    }
    return result;
  }

  JSONObject json() throws JSONException {
    // Times are written in seconds, and volume and strength as fractions; Height is derived as
    // width * 9 / 16, so 1280 gives 720.
    JSONObject object = new JSONObject().put("Version", 1).put("Width", width)
            .put("Height", width * 9 / 16).put("Fps", fps)
            .put("HoldSec", defaultHold / 1000.0).put("FadeSec", defaultFade / 1000.0)
            .put("FaceZoom", faceZoom)
            .put("MusicFile", music).put("MusicVol", musicVolume / 100.0);
    JSONArray array = new JSONArray();
    for (Shot shot : shots) {
      array.put(new JSONObject().put("File", shot.name).put("Uri", shot.uri.toString())
              .put("Hold", shot.hold / 1000.0).put("Fade", shot.fade / 1000.0).put("Zoom", shot.zoom)
              .put("Trans", shot.transition).put("Fx", shot.effect)
              .put("FxStr", shot.strength / 100.0).put("Seed", shot.seed));
    }
    return object.put("Shots", array);
  }

  static MoviePlan parse(JSONObject object, Map<String, Uri> imported) throws JSONException {
    MoviePlan plan = new MoviePlan();
    int width = object.optInt("Width", 1280);
    // Widths and frame rates outside the listed ones fall back to 1280 and 15 instead of failing.
    plan.width = width == 960 || width == 1920 ? width : 1280;
    int fps = object.optInt("Fps", 15);
    plan.fps = fps == 24 || fps == 30 ? fps : 15;
    plan.defaultHold = millis(object, "HoldSec", plan.defaultHold, 200);
    plan.defaultFade = millis(object, "FadeSec", plan.defaultFade, 0);
    plan.faceZoom = object.optString("FaceZoom", "끔");
    plan.music = object.optString("MusicFile");
    plan.musicVolume = percent(object, "MusicVol", 60);
    // Bundled music is kept only from the movie music asset folder; any other asset path clears
    // the music.
    if (plan.music.startsWith("asset:") && !plan.music.startsWith("asset:/movie/music/")) plan.music = "";

    JSONArray array = object.getJSONArray("Shots");
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      String name = item.getString("File");
      String uriValue = item.optString("Uri");
      // Shots are matched to the caller's imported URIs by file name; load passes null, so there
      // only a stored content URI can restore a shot.
      Uri uri = imported == null ? null : imported.get(name);
      // A stored content URI takes precedence over the imported mapping.
      if (!uriValue.isEmpty() && "content".equals(Uri.parse(uriValue).getScheme())) uri = Uri.parse(uriValue);
      // A shot whose picture can't be located is dropped without a report; only an empty result
      // throws below.
      if (uri == null) continue;
      // A missing seed becomes name.hashCode() + i, so shots that share a name still get different
      // seeds.
      Shot shot = new Shot(uri, name, item.optInt("Seed", name.hashCode() + i));
      shot.hold = millis(item, "Hold", plan.defaultHold, 200);
      shot.fade = millis(item, "Fade", plan.defaultFade, 0);
      shot.transition = item.optString("Trans", "Dissolve");
      if (shot.transition.isEmpty()) shot.transition = "Dissolve";
      shot.effect = item.optString("Fx");
      // FxStr is a fraction that defaults to 1 (100 percent) and is clamped to 0..200 percent, so
      // 2.5 becomes 200.
      shot.strength = Math.max(0, Math.min(200, (int) Math.round(item.optDouble("FxStr", 1) * 100)));
      shot.zoom = item.optString("Zoom", "자동");
      plan.shots.add(shot);
    }
    if (plan.shots.isEmpty()) throw new JSONException("열 수 있는 사진이 없습니다.");
    return plan;
  }

  private static int millis(JSONObject object, String name, int fallback, int minimum) {
    double seconds = object.optDouble(name, Double.NaN);
    // Missing, non-numeric, infinite or negative values use fallback, and so does zero when a
    // minimum is set. Other values are capped at 60 seconds, converted to milliseconds and raised
    // to the minimum: with minimum 200, 0.1 gives 200 and 75 gives 60000.
    if (!Double.isFinite(seconds) || seconds < 0 || minimum > 0 && seconds == 0) return fallback;
    return (int) Math.max(minimum, Math.round(Math.min(60, seconds) * 1000));
  }

  private static int percent(JSONObject object, String name, int fallback) {
    double value = object.optDouble(name, -1);
    // A missing value reads as -1 and gives fallback; other fractions become clamped percentages,
    // so 0.6 gives 60 and 1.5 gives 100.
    return value < 0 ? fallback : Math.max(0, Math.min(100, (int) Math.round(value * 100)));
  }

  static String text(InputStream input) throws IOException {
    // Also closes the caller's stream. It throws IOException once the data would pass 16 MiB, and
    // InterruptedIOException if the thread is interrupted, checked after each read.
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        if (output.size() + count > 16 * 1024 * 1024) {
          throw new IOException("믹스 파일이 너무 큽니다.");
        }
        output.write(buffer, 0, count);
      }
      return output.toString("UTF-8");
    }
  }

  static AtomicFile file(Context context, String project) {
    // The pattern allows only letters, digits and hyphens, so the name can't hold '/' or '.' and
    // the file always sits directly in the files directory.
    if (project == null || !project.matches("[A-Za-z0-9-]+")) throw new IllegalArgumentException("프로젝트 번호 오류");
    return new AtomicFile(
            new java.io.File(context.getFilesDir(), "movie-" + project + ".json"));
  }

  void save(Context context, String project) throws Exception {
    // Writes to a temporary file, syncs it to disk, then renames it over the target with
    // ATOMIC_MOVE, so a reader sees either the old plan or the new one. The temporary file is made
    // in the target's directory because ATOMIC_MOVE needs both paths on the same file system.
    java.io.File target = file(context, project).getBaseFile();
    byte[] bytes = json().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    java.nio.file.Path temporary = java.nio.file.Files.createTempFile(
            target.getParentFile().toPath(), "movie-", ".tmp");
    try {
      try (java.io.FileOutputStream output = new java.io.FileOutputStream(
              temporary.toFile())) {
        output.write(bytes);
        output.getFD().sync();
      }
      java.nio.file.Files.move(temporary, target.toPath(),
              java.nio.file.StandardCopyOption.ATOMIC_MOVE,
              java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary path is already gone, so this only removes a partial
      // file left by a failure.
      java.nio.file.Files.deleteIfExists(temporary);
    }
  }

  static MoviePlan load(Context context, String project) throws Exception {
    // A missing file or invalid JSON surfaces as an exception; so does a plan with no usable
    // shots, from parse.
    return parse(new JSONObject(text(file(context, project).openRead())), null);
  }
}
