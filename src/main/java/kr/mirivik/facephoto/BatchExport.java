/*
 * Runs an album export as a chain of journal states: create stores the item list, donor list and
 * settings in a per-job SharedPreferences file, marks the job active in the shared "export-jobs"
 * file and enqueues unique work. doWork then walks the items in order, scanning each source
 * through an in-memory and persisted scan cache, optionally choosing a donor, rendering into a
 * pending MediaStore row and committing a "result/i" key. Because completion is judged by those
 * keys, a stopped, paused or failed run can be enqueued again and continues where it left off.
 * acknowledge then moves the finished job to "lastFinished", and reopen can make it active again.
 */
package kr.mirivik.facephoto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs face scans, optional donor selection and compositing for an album job
 * as WorkManager foreground work. Progress is journaled in SharedPreferences,
 * so a restarted run skips items that already have a result.
 */
public final class BatchExport extends Worker {
    /**
     * Channel id used both when the channel is created and when the notification is built, so the
     * two must stay equal.
     */
    static final String CHANNEL = "photo_export";
    final Context ctx;
    /**
     * Per-run scan cache keyed by Uri, so a donor photo is scanned once even when several items
     * compare against it.
     */
    private final Map<Uri, PortraitEngine.Scan> scans = new HashMap<>();
    /**
     * Per-job journal holding the inputs and settings, state, pause, progress, error, and per-item
     * keys suffixed with the item index (result, name, output, eyes, rescan, reduced).
     */
    static SharedPreferences journal(Context c, String id) {
        return c.getSharedPreferences("export-" + id, Context.MODE_PRIVATE);
    }

    /**
     * Only one job is active at a time, because create refuses while this key is set and
     * acknowledge removes it.
     */
    static String active(Context c) {
        return c.getSharedPreferences("export-jobs", Context.MODE_PRIVATE)
                .getString("active", null);
    }

    static String lastFinished(Context c) {
        return c.getSharedPreferences("export-jobs", Context.MODE_PRIVATE)
                .getString("lastFinished", null);
    }

    /**
     * While a job is active only that job can be retried; with none active, only the last finished
     * job whose journal state is "done" qualifies.
     */
    static boolean canRetry(Context c, String id) {
        String active = active(c);
        return active != null ? id.equals(active) : id.equals(lastFinished(c))
                && "done".equals(journal(c, id).getString("state", ""));
    }

    /** Moves a persisted finished job back into the active, retryable state. */
    static boolean reopen(Context c, String id) {
        // Short-circuits so an already active job causes no write; otherwise success depends on
        // the commit of the "active" key.
        return canRetry(c, id) && (id.equals(active(c)) || c.getSharedPreferences("export-jobs",
                Context.MODE_PRIVATE).edit().putString("active", id).commit());
    }

    /** Requests that the running worker pause at its next check. */
    static void pause(Context c, String id) {
        // Written asynchronously; doWork reads it before each item and after donor selection, so
        // an item already rendering is finished before the pause takes effect.
        journal(c, id).edit().putBoolean("pause", true).apply();
    }

    /**
     * Clears the pause flag synchronously before scheduling, otherwise a resumed run would stop at
     * its first check; KEEP leaves existing work for the same job name in place, while replace
     * appends to it or replaces it.
     */
    static void enqueue(Context c, String id, boolean replace) {
        journal(c, id).edit()
                .putString("state", "queued")
                .putBoolean("pause", false)
                .commit();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BatchExport.class)
                .setInputData(new Data.Builder()
                        .putString("job", id).build()).build();
        WorkManager.getInstance(c).enqueueUniqueWork("album-" + id,
                replace ? ExistingWorkPolicy.APPEND_OR_REPLACE
                        : ExistingWorkPolicy.KEEP, request);
    }

    /** Records a new album job in the journal, marks it active and enqueues it. */
    static String create(Context c, JSONArray items, JSONArray donors,
            boolean allowDonors, ExportSettings settings) throws IOException {
        if (active(c) != null)
            throw new IOException("먼저 진행 중인 저장 결과를 확인하세요.");
        String id = UUID.randomUUID().toString();
        // Journal must be committed before the job is marked active, so the worker never sees an
        // active id without its items.
        if (!journal(c, id).edit()
                .putString("items", items.toString())
                .putString("album", donors.toString())
                .putBoolean("automatic", allowDonors)
                .putBoolean("original", settings.original)
                .putBoolean("gps", settings.gps)
                .putBoolean("sourceAlbum", settings.sourceAlbum)
                .putInt("total", items.length())
                .commit()) throw new IOException("작업 기록 저장 실패");
        // Registered after the journal and before enqueue, because doWork exits at once for any
        // job id that is not the active one.
        if (!c.getSharedPreferences("export-jobs", Context.MODE_PRIVATE).edit()
                .putString("active", id).commit())
            throw new IOException("작업 등록 실패");
        enqueue(c, id, false);
        return id;
    }

    /** Marks a finished active job as last finished and drops the previous one's journal. */
    static void acknowledge(Context c, String id) {
        // Ignored unless the job is both active and done, so a paused job can't be acknowledged
        // away.
        if (!id.equals(active(c)) || !"done".equals(journal(c, id).getString("state", "")))
            return;
        String previous = lastFinished(c);
        // The previous finished job's journal is deleted only if the switch committed and it is a
        // different job.
        if (c.getSharedPreferences("export-jobs", Context.MODE_PRIVATE).edit()
                .putString("lastFinished", id).remove("active").commit()
                && previous != null && !previous.equals(id))
            c.deleteSharedPreferences("export-" + previous);
    }

    /** Decodes a mutable sRGB bitmap whose longer side is at most max pixels. */
    static Bitmap read(Context c, Uri u, int max) throws java.io.IOException {
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                c.getContentResolver(), u), (d, info, s) -> {
            int w = info.getSize().getWidth(), h = info.getSize().getHeight();
            // Scale never exceeds 1, so images are only shrunk: 4000x3000 with max 1600 gives 0.4
            // and a 1600x1200 target; Math.max(1, …) keeps a very thin image from rounding to
            // zero.
            float scale = Math.min(1f, ((float) max) / Math.max(w, h));
            d.setTargetSize(Math.max(1, Math.round(w * scale)),
                    Math.max(1, Math.round(h * scale)));
            // A software, mutable bitmap is needed because the engine edits the pixels in place.
            d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            d.setMutableRequired(true);
            d.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        });
    }

    private PortraitEngine.Scan scan(Uri u, PortraitEngine engine) throws Exception {
        return scan(u, engine, false);
    }

    /**
     * Looks in memory, then the persisted ScanCache, then scans afresh; a forced rescan discards a
     * cached result only when it is invalid and found at most one face, keeping valid or
     * multi-face results.
     */
    private PortraitEngine.Scan scan(Uri u, PortraitEngine engine, boolean forced)
            throws Exception {
        PortraitEngine.Scan result = scans.get(u);
        if (result != null && (!forced || result.valid() || result.count > 1))
            return result;
        ScanCache persisted = ScanCache.forSource(ctx, u);
        if (result == null && persisted != null) result = persisted.read();
        if (forced && result != null && !result.valid() && result.count <= 1)
            result = null;
        if (result == null) {
            result = detect(ctx, u, engine);
            if (persisted != null) persisted.save(result);
        }
        // Invalid results are cached too, so later unforced lookups of the same Uri reuse them.
        scans.put(u, result);
        return result;
    }

    /**
     * The export's retouch of photograph, in place, returning the eyes that openEyes replaced; the
     * editor shows its photos made the same way, with overlay for its preview.
     */
    static int retouch(Bitmap photograph, PortraitEngine.Scan target, int[] settings,
            PortraitEngine.Donor donor, PortraitEngine.Overlay overlay) {
        // All three steps modify photograph in place in this order; eye-opening strength comes
        // from settings[9], or 3 when the array is shorter.
        PortraitEngine.prepareNatural(photograph, target, settings);
        int openEyes = PortraitEngine.openEyes(photograph, target, donor,
                settings.length > 9 ? settings[9] : 3);
        PortraitEngine.retouch(photograph, target, settings, overlay);
        return openEyes;
    }

    /** A fresh scan of u, as the export makes it; the editor's scans are made the same way. */
    static PortraitEngine.Scan detect(Context ctx, Uri u, PortraitEngine engine) throws Exception {
        // Detection runs on a 1600-pixel copy and refinement reads the full source; the copy
        // is recycled in finally even when scanning throws.
        Bitmap small = read(ctx, u, 1600);
        try {
            PortraitEngine.Scan result = engine.scan(small);
            result = engine.refine(result, ImageDecoder.createSource(
                    ctx.getContentResolver(), u));
            result.measureLight(small);
            return result;
        } finally {
            small.recycle();
        }
    }

    private Uri bestDonor(PortraitEngine engine, PortraitEngine.Scan target,
            JSONArray donors, SharedPreferences p) throws JSONException {
        // Donors are searched only for a target with a closed eye; otherwise null keeps the photo
        // without a donor.
        if (!PortraitEngine.hasClosedEye(target)) return null;
        Uri best = null;
        float bestScore = Float.MAX_VALUE;
        // Stops early on stop or pause and returns the best found so far; doWork checks both flags
        // right after this call.
        for (int i = 0; i < donors.length() && !isStopped()
                && !p.getBoolean("pause", false); ++i) {
            Uri donor = Uri.parse(donors.getString(i));
            try {
                PortraitEngine.Scan candidate = scan(donor, engine);
                if (!PortraitEngine.openDonor(candidate)) continue;
                float score = PortraitEngine.donorScore(target, candidate);
                // Lowest score wins and ties keep the earlier donor; donors that fail to scan or
                // are not open are skipped.
                if (score < bestScore) {
                    best = donor;
                    bestScore = score;
                }
            } catch (Exception ignored) {
            }
        }
        return best;
    }

    private ForegroundInfo notification(String id, int done, int total) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "사진 일괄 저장", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(channel);
        // Fixed request codes and notification id make every progress update replace the same
        // notification, and FLAG_UPDATE_CURRENT refreshes the job extra in the pause intent.
        PendingIntent open = PendingIntent.getActivity(ctx, 101,
                new Intent(ctx, MainActivity.class).putExtra("screen", "queue")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause = PendingIntent.getBroadcast(ctx, 102,
                new Intent(ctx, BatchPauseReceiver.class).putExtra("job", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setContentTitle("뷰티포인트 · 사진 저장")
                .setContentText(done + " / " + total + "장")
                .setProgress(total, done, false).setOnlyAlertOnce(true)
                .setOngoing(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "일시정지",
                        pause).build()).build();
        return new ForegroundInfo(7211, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public BatchExport(Context context, WorkerParameters params) {
        super(context, params);
        ctx = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        String id = getInputData().getString("job");
        // Work left over for a job that is no longer active ends successfully without touching any
        // journal.
        if (id == null || !id.equals(active(ctx))) return Result.success();
        SharedPreferences p = journal(ctx, id);
        PhotoLibrary library = new PhotoLibrary(ctx);
        try (PortraitEngine engine = new PortraitEngine()) {
            JSONArray items = new JSONArray(p.getString("items", "[]"));
            JSONArray donors = new JSONArray(p.getString("album", "[]"));
            boolean allowDonors = p.getBoolean("automatic", false);
            ExportSettings settings = new ExportSettings(
                    p.getBoolean("original", false), p.getBoolean("gps", false),
                    p.getBoolean("sourceAlbum", false));
            // Progress is recounted from the result keys rather than read from "progress", so a
            // restarted run reports the true count.
            int done = 0;
            for (int i = 0; i < items.length(); ++i)
                if (p.contains("result/" + i)) ++done;
            // Blocks until foreground promotion completes; a failure surfaces in the outer catch.
            setForegroundAsync(notification(id, done, items.length())).get();
            p.edit().putString("state", "running").putInt("progress", done)
                    .commit();
            for (int i = 0; i < items.length(); ++i) {
                // Stopping returns retry so WorkManager runs again, while pausing returns success
                // with state "paused" and needs a new enqueue to resume.
                if (isStopped()) return Result.retry();
                if (p.getBoolean("pause", false)) {
                    p.edit().putString("state", "paused").commit();
                    return Result.success();
                }
                // Any item with a result is skipped, failures included, so a failed item is redone
                // only if its result key is removed.
                if (p.contains("result/" + i)) continue;
                JSONObject item = items.getJSONObject(i);
                Uri source = Uri.parse(item.getString("uri"));
                String sourceName = displayName(source);
                p.edit().putString("name/" + i, sourceName).apply();
                String result;
                try {
                    // Items already marked saved get a fixed label without any processing.
                    if (item.optBoolean("saved")) result = "기존 저장";
                    else {
                        PortraitEngine.Scan target = scan(source, engine,
                                p.getBoolean("rescan/" + i, false));
                        library.scan(source, target);
                        if (!target.valid()) result = target.label();
                        else {
                            Uri explicitDonor = item.has("donor")
                                    ? Uri.parse(item.getString("donor")) : null;
                            // An explicit donor always wins; the automatic search runs only when
                            // none is given and the job allows it.
                            Uri selected = explicitDonor;
                            if (selected == null && allowDonors)
                                selected = bestDonor(engine, target, donors, p);
                            if (isStopped()) return Result.retry();
                            if (p.getBoolean("pause", false)) {
                                p.edit().putString("state", "paused").commit();
                                return Result.success();
                            }
                            int[] settingsCode = PhotoLibrary.decode(
                                    item.getString("settings"),
                                    PortraitEngine.portraitSettings());
                            // A "reduced/i" flag drops the original-size option for this item,
                            // capping it at 4096 pixels, while keeping gps and album settings.
                            ExportSettings itemSettings = p.getBoolean(
                                    "reduced/" + i, false)
                                    ? new ExportSettings(false, settings.gps,
                                        settings.sourceAlbum)
                                    : settings;
                            // The library is told about the explicit donor only, not an
                            // automatically chosen one.
                            library.exported(source, render(i, p, engine, source,
                                    selected, target, settingsCode,
                                    itemSettings, sourceName), settingsCode,
                                    explicitDonor);
                            result = "저장 완료";
                        }
                    }
                } catch (Exception | LinkageError | OutOfMemoryError e) {
                    Log.w("PhotoExport", "Album item " + (i + 1) + " failed", e);
                    result = "실패 · " + (e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage());
                }
                ++done;
                // Result and progress are committed together; if that fails, the outer catch
                // records the error and pauses the job.
                if (!p.edit().putString("result/" + i, result)
                        .putInt("progress", done).commit())
                    throw new IOException("작업 진행 기록 저장 실패");
                setForegroundAsync(notification(id, done, items.length())).get();
            }
            // Reached only when every item has a result key.
            p.edit().putString("state", "done").commit();
            return Result.success();
        } catch (Exception | LinkageError e) {
            // Other failures are stored as "error" with state "paused" and reported as success, so
            // WorkManager does not retry them by itself.
            if (isStopped()) return Result.retry();
            p.edit().putString("error", e.toString())
                    .putString("state", "paused").commit();
            return Result.success();
        }
    }

    /** Reads the provider label without loading the image itself. */
    private String displayName(Uri u) {
        // Runtime errors from the provider are ignored; the fallback is the last path segment with
        // slashes replaced, or a fixed label when there is none.
        try (Cursor c = ctx.getContentResolver().query(u,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null)
                return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        String name = u.getLastPathSegment();
        return name == null ? "사진" : name.replace('/', '_');
    }

    private Uri render(int i, SharedPreferences p, PortraitEngine engine,
            Uri source, Uri donorUri, PortraitEngine.Scan target,
            int[] settings, ExportSettings exportSettings, String sourceName)
            throws Exception {
        ContentResolver r = ctx.getContentResolver();
        String outputKey = "output/" + i;
        // A recorded output whose row still exists and is no longer pending is returned without
        // rendering; a pending row is reused and rewritten, and a missing row leads to a new
        // insert.
        String recorded = p.getString(outputKey, null);
        Uri output = recorded == null ? null : Uri.parse(recorded);
        if (output != null) try (Cursor c = r.query(output,
                new String[]{MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
            /* A finished output is returned; a still pending one is written again. */
            if (c != null && c.moveToFirst()) {
                if (c.getInt(0) == 0) return output;
            } else {
                output = null;
            }
        }
        // Full resolution only with the original option; otherwise the longer side is capped at
        // 4096.
        Bitmap photograph = read(ctx, source, exportSettings.original
                ? Integer.MAX_VALUE : 4096);
        PortraitEngine.Donor donor = null;
        int openEyes = 0;
        try {
            if (donorUri != null) {
                PortraitEngine.Scan donorScan = scan(donorUri, engine);
                if (PortraitEngine.openDonor(donorScan))
                    donor = PortraitEngine.Donor.decodeEyes(
                            ImageDecoder.createSource(r, donorUri), donorScan);
            }
            openEyes = retouch(photograph, target, settings, donor, null);
            // The row is inserted as pending and its Uri committed before writing, so an
            // interrupted run leaves a key the next attempt can rewrite; if that commit fails the
            // row is deleted.
            if (output == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                        sourceName.replaceFirst("\\.[^.]+$", "") + "_뷰티.jpg");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        exportSettings.folder(ctx, source));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                output = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (output == null) throw new java.io.IOException("저장 파일 생성 실패");
                if (!p.edit().putString(outputKey, output.toString()).commit()) {
                    r.delete(output, null, null);
                    throw new java.io.IOException("저장 기록 실패");
                }
            }
            exportSettings.writeJpeg(ctx, photograph, source, output);
            ContentValues commit = new ContentValues();
            commit.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing IS_PENDING must affect exactly one row, or the export counts as failed.
            if (r.update(output, commit, null, null) != 1)
                throw new java.io.IOException("갤러리 등록 실패");
            p.edit().putInt("eyes/" + i, openEyes).apply();
            return output;
        } catch (Exception | OutOfMemoryError error) {
            // On failure the row and its key are removed so a retry inserts a fresh entry; the
            // error is rethrown to doWork's per-item catch.
            if (output != null) {
                r.delete(output, null, null);
                p.edit().remove(outputKey).commit();
            }
            throw error;
        } finally {
            // Both bitmaps are recycled on every path; the donor photo exists only when decodeEyes
            // ran.
            if (donor != null) donor.photo.recycle();
            photograph.recycle();
        }
    }
}
