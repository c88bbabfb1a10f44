/*
 * Imports a saved mix file (JSON with a "Shots" array) and makes every shot point at a readable
 * photo on this device before handing the result to the movie screen. open reads and checks the
 * file on a single worker thread, repairing transitions, noting unsupported effects and unresolved
 * photos, and then review shows a main-thread dialog of what still needs attention. choosePhoto,
 * picked and chooseEffect edit the shared JSON objects in place and always return to review.
 * finish turns the JSON into a MoviePlan and gives it to the host. close cancels everything and
 * tells the host; retain and restore carry the state across activity recreation through Draft.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single import; once close runs, its executor is shut down and closed
 * stays true, so it cannot be reused.
 */
final class MovieMixImport {

    final MovieActivity host;
    private final MoviePlan existing;
    private final Map<String, String> transitions;
    private final Map<String, String> effects;
    private final List<String> music;
    private final Map<String, String> soundNames;
    /**
     * Maps a shot name to the distinct URIs that shots of the current plan use under that name;
     * open fills it before any shot is inspected.
     */
    private final Map<String, List<Uri>> byName = new HashMap<>();
    /**
     * Caches canRead results per URI, including false, so repeated names are opened only once; it
     * is used only from worker tasks.
     */
    private final Map<Uri, Boolean> readable = new HashMap<>();
    /**
     * Display text for candidate URIs, computed on the worker so the chooser list only reads it.
     */
    private final Map<Uri, String> locations = new HashMap<>();
    /**
     * One entry per shot whose stored URI was unreadable and that did not resolve to exactly one
     * readable candidate, in shot order.
     */
    private final List<Photo> missing = new ArrayList<>();
    /**
     * Unsupported effect id mapped to the shot objects that use it; these are the same objects
     * held in shots, so changing them changes file, and insertion order keeps the review list
     * stable.
     */
    private final Map<String, List<JSONObject>> unknown
            = new LinkedHashMap<>();
    private final Set<String> omittedAudio = new LinkedHashSet<>();

    /**
     * A single thread runs the open, picked and finish tasks one at a time, which keeps readable
     * and the JSON from being touched by two tasks at once.
     */
    private final ExecutorService worker
            = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Passed to every content resolver call; close cancels it, which aborts pending opens and
     * queries and makes throwIfCanceled throw inside the loops.
     */
    private final CancellationSignal signal = new CancellationSignal();

    private Uri source;
    private JSONObject file;
    private JSONArray shots;
    private Future<?> task;
    private ProgressDialog progress;
    private AlertDialog dialog;
    /**
     * Id of a plan saved by finish but not yet accepted by the host; it is written on the worker
     * and read by close on the main thread, hence volatile.
     */
    private volatile String unpublished;
    /**
     * Photo whose system picker is open; it is kept in Draft so a result that arrives after
     * recreation reaches the right shot.
     */
    private Photo picking;
    /**
     * Becomes true only after every shot has been inspected; Draft keeps the parsed file only in
     * that case.
     */
    private boolean prepared;
    private volatile boolean closed;

    /**
     * soundNames is copied, while the other maps and the list are kept as given.
     */
    MovieMixImport(MovieActivity host, MoviePlan existing,
                   Map<String, String> transitions,
                   Map<String, String> effects, List<String> music,
                   Map<String, String> soundNames) {
        this.host = host;
        this.existing = existing;
        this.transitions = transitions;
        this.effects = effects;
        this.music = music;
        this.soundNames = new HashMap<>(soundNames);
    }

    /**
     * If inspection has not finished, the Draft keeps only the source, so restore starts over.
     */
    Draft retain() {
        return new Draft(this);
    }

    /**
     * With a prepared draft the checks are not rerun, and byName and readable start empty. When a
     * picker was open, no dialog is shown; the flow waits for picked.
     */
    void restore(Draft draft) {
        if (draft.file == null) {
            open(draft.source);
            return;
        }
        source = draft.source;
        file = draft.file;
        shots = file.optJSONArray("Shots");
        picking = draft.picking;
        missing.addAll(draft.missing);
        unknown.putAll(draft.unknown);
        omittedAudio.addAll(draft.omitted);
        locations.putAll(draft.locations);
        prepared = true;
        if (picking == null) review();
    }

    /**
     * Shows a cancellable progress dialog, then does all file and content provider work on the
     * worker; cancelling the dialog closes the whole import.
     */
    void open(Uri uri) {
        source = uri;
        progress = new ProgressDialog(host);
        progress.setTitle("믹스 확인");
        progress.setMessage("원본 사진을 확인하는 중");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setOnCancelListener(dialog -> close());
        progress.show();
        task = worker.submit(() -> {
            try {
                try (AssetFileDescriptor asset = host.getContentResolver()
                        .openAssetFileDescriptor(uri, "r", signal)) {
                    if (asset == null) {
                        throw new IOException("믹스 파일을 열 수 없습니다.");
                    }
                    file = new JSONObject(MoviePlan.text(
                            asset.createInputStream()));
                }
                shots = file.getJSONArray("Shots");
                // A file without shots is handled as a style only: it goes to host.importStyle and
                // the import ends without review.
                if (shots.length() == 0) {
                    post(() -> {
                        progress.dismiss();
                        host.importStyle(file);
                        close();
                    });
                    return;
                }
                // Duplicate URIs under a name are dropped, so one photo is never offered twice as
                // a candidate.
                for (MoviePlan.Shot shot : existing.shots) {
                    List<Uri> matches = byName.computeIfAbsent(
                            shot.name, ignored -> new ArrayList<>());
                    if (!matches.contains(shot.uri)) {
                        matches.add(shot.uri);
                    }
                }
                // MusicFile is replaced by the resolved audio value, which is empty when nothing
                // matched.
                file.put("MusicFile", audio(file.optString("MusicUri"),
                        file.optString("MusicFile")));
                post(() -> {
                    progress.setIndeterminate(false);
                    progress.setMax(shots.length());
                });
                // A cancel makes throwIfCanceled throw; the catch passes it to fail, whose post is
                // dropped because closed is already true.
                for (int i = 0; i < shots.length(); i++) {
                    signal.throwIfCanceled();
                    inspect(i);
                    // count is an effectively final copy for the lambda; with 25 shots the bar
                    // updates at 1, 10, 20 and 25.
                    int count = i + 1;
                    // Report progress on the first, every tenth and the last shot
                    if (count == 1
                            || count % 10 == 0
                            || count == shots.length()) {
                        post(() -> progress.setProgress(count));
                    }
                }
                // prepared is set on the main thread, the same thread on which retain reads it.
                post(() -> {
                    prepared = true;
                    progress.dismiss();
                    review();
                });
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    /**
     * Runs on the worker. It resolves one shot's photo, normalises its transition and records an
     * unsupported effect.
     */
    private void inspect(int index) throws JSONException {
        JSONObject shot = shots.getJSONObject(index);
        String name = shot.getString("File");
        if (!canRead(Uri.parse(shot.optString("Uri")))) {
            // Removing Uri makes the shot count as unlinked in review until a photo is assigned.
            shot.remove("Uri");
            List<Uri> candidates = new ArrayList<>();
            for (Uri uri : byName.getOrDefault(name,
                    Collections.emptyList())) {
                if (canRead(uri)) candidates.add(uri);
            }
            // Exactly one readable candidate links automatically; zero or several leave it to the
            // user, e.g. two readable photos with the shot's name both become choices.
            if (candidates.size() == 1) {
                shot.put("Uri", candidates.get(0).toString());
            } else {
                for (Uri uri : candidates) {
                    if (!locations.containsKey(uri)) {
                        locations.put(uri, location(uri));
                    }
                }
                missing.add(new Photo(index, name, candidates));
            }
        }
        // A transition is accepted as a key. Otherwise the key whose value equals it is used, and
        // anything unmatched falls back to "Dissolve".
        String transition = shot.optString("Trans");
        if (!transitions.containsKey(transition)) {
            String resolved = "Dissolve";
            for (Map.Entry<String, String> item
                    : transitions.entrySet()) {
                if (item.getValue().equals(transition)) {
                    resolved = item.getKey();
                    break;
                }
            }
            shot.put("Trans", resolved);
        }
        String effect = shot.optString("Fx");
        // An empty Fx means no effect and is never reported.
        if (!effect.isEmpty() && !effects.containsKey(effect)) {
            unknown.computeIfAbsent(effect, ignored -> new ArrayList<>())
                    .add(shot);
        }
    }

    /**
     * Tries, in order: the URI as a known track or readable content, then the name the same way,
     * then a case-insensitive match of the name against each track's sound name or last path
     * segment. Only when all fail is the name recorded as missing and an empty string returned.
     */
    private String audio(String uri, String name) {
        if (music.contains(uri) || canRead(Uri.parse(uri))) {
            return uri;
        }
        if (name.isEmpty()) return "";
        if (music.contains(name) || canRead(Uri.parse(name))) {
            return name;
        }
        for (String current : music) {
            if (name.equalsIgnoreCase(soundNames.get(current))
                    || name.equalsIgnoreCase(
                    Uri.parse(current).getLastPathSegment())) {
                return current;
            }
        }
        omittedAudio.add(name);
        return "";
    }

    /**
     * Only content URIs can count as readable. Open failures count as unreadable, and the
     * descriptor is closed at once because only the open itself is being tested.
     */
    private boolean canRead(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return false;
        }
        Boolean current = readable.get(uri);
        if (current != null) return current;
        boolean result = false;
        try {
            AssetFileDescriptor asset = host.getContentResolver()
                    .openAssetFileDescriptor(uri, "r", signal);
            result = asset != null;
            if (asset != null) asset.close();
        } catch (IOException | SecurityException
                 | IllegalArgumentException ignored) {
        }
        // Throwing before the cache write keeps a check that was interrupted by cancellation from
        // being stored as unreadable.
        signal.throwIfCanceled();
        readable.put(uri, result);
        return result;
    }

    /**
     * Builds "relative path · last segment" from MediaStore and falls back to the decoded URI when
     * the column is absent or the query fails.
     */
    private String location(Uri uri) {
        try (Cursor cursor = host.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH},
                null, null, null, signal)) {
            if (cursor != null && cursor.moveToFirst()
                    && !cursor.isNull(0)) {
                return cursor.getString(0) + " · "
                        + uri.getLastPathSegment();
            }
        } catch (RuntimeException ignored) {
            // A cancelled query ends up in this catch, so cancellation is rethrown here rather
            // than swallowed.
            signal.throwIfCanceled();
        }
        return Uri.decode(uri.toString());
    }

    /**
     * Rebuilds the summary dialog from current state every time; every choice dialog ends by
     * calling it again.
     */
    private void review() {
        if (closed) return;
        List<String> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Tracks excluded shots by object identity, the same objects stored in unknown.
        Set<JSONObject> skipped = Collections.newSetFromMap(
                new IdentityHashMap<>());
        int omitted = 0;
        int unlinked = 0;
        for (Photo photo : missing) {
            JSONObject shot = shots.optJSONObject(photo.index);
            // The labels mean excluded, linked, no candidates (search the device) and choose among
            // same-name photos.
            String state = photo.skipped ? "제외"
                    : shot.has("Uri") ? "연결됨"
                    : photo.candidates.isEmpty() ? "사진 찾기"
                    : "동명 사진 선택";
            choices.add((photo.index + 1) + "번 · " + photo.name
                    + " · " + state);
            actions.add(() -> choosePhoto(photo));
            if (photo.skipped) {
                omitted++;
                skipped.add(shot);
            } else if (!shot.has("Uri")) {
                unlinked++;
            }
        }
        // Only shots that are not excluded count, so an effect used only by excluded shots
        // disappears from the list.
        int unsupportedEffects = 0;
        for (String effect : unknown.keySet()) {
            int count = 0;
            for (JSONObject shot : unknown.get(effect)) {
                if (!skipped.contains(shot)) count++;
            }
            if (count != 0) {
                unsupportedEffects++;
                choices.add("지원하지 않는 효과 · " + effect
                        + " (" + count + "장)");
                actions.add(() -> chooseEffect(effect));
            }
        }
        // Every shot outside missing already has a Uri, so for example 10 shots with 2 excluded
        // and 1 unlinked read "7 / 10".
        int resolved = shots.length() - omitted - unlinked;
        String summary = resolved + " / " + shots.length()
                + "장 연결"
                + (omitted == 0 ? "" : " · " + omitted + "장 제외");
        if (!omittedAudio.isEmpty()) {
            summary += "\n찾을 수 없는 오디오 · "
                    + TextUtils.join(", ", omittedAudio);
        }
        AlertDialog.Builder builder = new PopupChoices(host)
                .setTitle("믹스 가져오기 · " + summary);
        if (choices.isEmpty()) {
            builder.setMessage("새 프로젝트로 열거나 현재 영상의 장면을 교체할 수 있습니다.");
        } else {
            builder.setItems(choices.toArray(new String[0]),
                    (dialog, which) -> actions.get(which).run());
        }
        dialog = builder
                .setPositiveButton("새 프로젝트로 열기",
                        (dialog, which) -> finish(true))
                .setNeutralButton("현재 영상 교체",
                        (dialog, which) -> finish(false))
                .setNegativeButton("취소",
                        (dialog, which) -> close())
                .setOnCancelListener(dialog -> close())
                .create();
        dialog.show();
        // Both open buttons work only when at least one shot is linked, none is unlinked and no
        // unsupported effect remains.
        boolean resolvedAll = resolved > 0 && unlinked == 0
                && unsupportedEffects == 0;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(resolvedAll);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setEnabled(resolvedAll);
    }

    /**
     * Offers the same-name candidates as a list of thumbnails with locations, plus searching the
     * device, excluding the shot or going back.
     */
    private void choosePhoto(Photo photo) {
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() {
                return photo.candidates.size();
            }

            @Override public Uri getItem(int position) {
                return photo.candidates.get(position);
            }

            @Override public long getItemId(int position) {
                return position;
            }

            // convert is ignored, so each row is built anew.
            @Override public View getView(int position, View convert,
                                          ViewGroup parent) {
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // 64 dp in pixels, e.g. 128 px at density 2.0.
                int size = Math.round(64f
                        * host.getResources().getDisplayMetrics().density);
                ImageView image = new ImageView(host);
                row.addView(image, size, size);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(host).load(getItem(position))
                        .centerCrop().override(size).into(image);
                TextView text = new TextView(host);
                text.setText(photo.name + "\n"
                        + locations.get(getItem(position)));
                row.addView(text);
                return row;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle((photo.index + 1) + "번 · " + photo.name);
        if (photo.candidates.isEmpty()) {
            builder.setMessage("기기에서 이 장면의 원본을 선택하거나 가져올 장면에서 제외하세요.");
        } else {
            builder.setAdapter(adapter, (dialog, which) ->
                    assign(photo, photo.candidates.get(which)));
        }
        dialog = builder
                .setPositiveButton("사진 찾기", (dialog, which) -> {
                    // picking must be set before the picker starts so picked can find the shot.
                    picking = photo;
                    host.pickMixPhoto();
                })
                .setNeutralButton("이 장면 제외", (dialog, which) -> {
                    photo.skipped = true;
                    // Dropping Uri makes an excluded shot no longer count as linked, even if a
                    // photo had been assigned.
                    shots.optJSONObject(photo.index).remove("Uri");
                    review();
                })
                .setNegativeButton("뒤로", (dialog, which) -> review())
                .setOnCancelListener(dialog -> review())
                .show();
    }

    /**
     * Clears picking first, so a second delivery of the result is ignored; a null uri means the
     * picker was dismissed.
     */
    void picked(Uri uri) {
        Photo photo = picking;
        picking = null;
        if (photo == null || closed) return;
        if (uri == null) {
            review();
            return;
        }
        task = worker.submit(() -> {
            // The cached result is dropped so access granted by this pick is seen by the new
            // check.
            readable.remove(uri);
            try {
                boolean accepted = canRead(uri);
                post(() -> {
                    if (accepted) {
                        assign(photo, uri);
                    } else {
                        Toast.makeText(host, "사진을 열 수 없습니다. 다른 원본을 선택하세요.",
                                Toast.LENGTH_LONG).show();
                        review();
                    }
                });
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    /**
     * Linking a photo also undoes an earlier exclusion.
     */
    private void assign(Photo photo, Uri uri) {
        try {
            shots.getJSONObject(photo.index)
                    .put("Uri", uri.toString());
            photo.skipped = false;
            review();
        } catch (JSONException e) {
            fail(e);
        }
    }

    /**
     * Offers "remove effect" (empty id) first, then every supported effect; ids and names line up
     * because both come from the same map in its own iteration order.
     */
    private void chooseEffect(String missingEffect) {
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        ids.add("");
        names.add("효과 해제");
        ids.addAll(effects.keySet());
        names.addAll(effects.values());
        dialog = new PopupChoices(host)
                .setTitle("효과 대체 · " + missingEffect)
                .setItems(names.toArray(new String[0]),
                        (dialog, which) -> {
                            try {
                                for (JSONObject shot : unknown.get(
                                        missingEffect)) {
                                    shot.put("Fx", ids.get(which));
                                }
                                // Once every affected shot is rewritten, the effect no longer
                                // appears in review.
                                unknown.remove(missingEffect);
                                review();
                            } catch (JSONException e) {
                                fail(e);
                            }
                        })
                .setNegativeButton("뒤로", (dialog, which) -> review())
                .setOnCancelListener(dialog -> review())
                .show();
    }

    /**
     * For a new project the plan is saved under a random id before it is handed over; when
     * replacing the current movie the id is null and nothing is saved here.
     */
    private void finish(boolean newProject) {
        progress = ProgressDialog.show(host, "믹스 가져오기",
                "장면을 준비하는 중", true, true,
                dialog -> close());
        task = worker.submit(() -> {
            try {
                MoviePlan plan = MoviePlan.parse(file, null);
                String id = newProject
                        ? UUID.randomUUID().toString() : null;
                if (newProject) {
                    plan.save(host, id);
                    unpublished = id;
                    // If close already ran, its deletion may have come too early, so the file just
                    // saved is removed here.
                    if (closed) {
                        MoviePlan.file(host, id).delete();
                        return;
                    }
                }
                post(() -> {
                    // Cleared before acceptMix so the close that follows does not delete the
                    // accepted plan.
                    unpublished = null;
                    host.acceptMix(plan, id);
                    close();
                });
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    /**
     * The import closes before the error is reported; a failure that happens after close reports
     * nothing, because post drops it.
     */
    private void fail(Exception e) {
        post(() -> {
            close();
            host.mixError(e.getMessage());
        });
    }

    /**
     * Drops actions once the import is closed or the activity is ending, so worker results never
     * touch stale dialogs.
     */
    private void post(Runnable action) {
        ui.post(() -> {
            if (!closed && !host.isFinishing()
                    && !host.isDestroyed()) {
                action.run();
            }
        });
    }

    /**
     * Idempotent. After shutdownNow, later submits would be rejected, which is why picked returns
     * early when closed. A plan saved but not yet accepted is deleted, and queued posts are
     * removed before the host is told.
     */
    void close() {
        if (closed) return;
        closed = true;
        signal.cancel();
        if (task != null) task.cancel(true);
        worker.shutdownNow();
        if (unpublished != null) {
            MoviePlan.file(host, unpublished).delete();
        }
        if (dialog != null) dialog.dismiss();
        if (progress != null) progress.dismiss();
        ui.removeCallbacksAndMessages(null);
        host.mixClosed(this);
    }

    /**
     * Shallow snapshot: the collections are new, but the JSON objects and Photo instances are
     * shared with the import.
     */
    static final class Draft {
        final Uri source;
        final JSONObject file;
        final Photo picking;
        final List<Photo> missing;
        final Map<String, List<JSONObject>> unknown;
        final Set<String> omitted;
        final Map<Uri, String> locations;

        Draft(MovieMixImport work) {
            source = work.source;
            // An unprepared file is dropped so restore reads the source again.
            file = work.prepared ? work.file : null;
            picking = work.picking;
            missing = file == null ? Collections.emptyList()
                    : new ArrayList<>(work.missing);
            unknown = file == null ? Collections.emptyMap()
                    : new LinkedHashMap<>(work.unknown);
            omitted = file == null ? Collections.emptySet()
                    : new LinkedHashSet<>(work.omittedAudio);
            locations = file == null ? Collections.emptyMap()
                    : new HashMap<>(work.locations);
        }
    }

    /**
     * One unresolved shot: its index into shots, its "File" name, the readable same-name URIs, and
     * whether the user excluded it.
     */
    static final class Photo {
        final int index;
        final String name;
        final List<Uri> candidates;
        boolean skipped;

        Photo(int index, String name, List<Uri> candidates) {
            this.index = index;
            this.name = name;
            this.candidates = candidates;
        }
    }
}
