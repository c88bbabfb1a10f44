/*
 * Runs as a background WorkManager job that turns a saved movie plan into an MP4 in the shared
 * video collection. Callers use submit or enqueue to store a plan snapshot under the job ID and
 * schedule the work. doWork then loads that snapshot and renders and encodes frames into a
 * temporary video file. When there is music it also encodes an audio file, and it copies or muxes
 * the result into a pending MediaStore entry that it publishes at the end. The output URI is
 * recorded in preferences before writing, so a rerun or retry can reuse a finished entry or remove
 * a half-written one; submit, cancel and checkMissing route their blocking WorkManager calls
 * through one single-thread executor so they run in the order they were issued.
 */
package kr.mirivik.facephoto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * MP4 저장 작업. 장면 렌더링과 인코딩, 음악 믹싱, 영상·소리 합치기, MediaStore 등록을 순서대로 수행한다.
 */
public final class MovieExport extends Worker {
    /**
     * AAC bitrate in bits per second, shared by the audio encoder format and by estimatedBytes so
     * the space estimate matches what is encoded.
     */
    private static final int AUDIO_BITRATE = 160000;
    // 블로킹 WorkManager 호출을 순서대로 수행하는 단일 스레드 큐.
    private static final ExecutorService submissions = Executors.newSingleThreadExecutor();
    /**
     * Context handed in by WorkManager; every resolver, preference and notification call in the
     * worker goes through it.
     */
    private final Context app;
    /**
     * Throttle state for progress; lastPercent starts at -1 and lastPhase empty so the first call
     * always passes the duplicate check.
     */
    private long lastNotice;
    private String lastPhase = "";
    private int lastPercent = -1;

    public MovieExport(Context context, WorkerParameters params) {
        super(context, params);
        app = context;
    }

    /** 계획 스냅샷을 저장하고 WorkManager 작업을 등록한다. */
    static UUID enqueue(Context app, MoviePlan plan) throws Exception {
        // The request ID exists once the request is built, so the plan is saved under that ID
        // before enqueueing and doWork can load it by its own ID; no input data is set, so
        // keepFailedSnapshot reads false for these jobs.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MovieExport.class).build();
        plan.save(app, request.getId().toString());
        WorkManager.getInstance(app).enqueue(request);
        return request.getId();
    }

    /** 같은 토큰의 중복 요청은 기존 작업 ID를 돌려주고, 계획 저장과 작업 등록은 백그라운드에서 수행한다. */
    static synchronized UUID submit(Context context, String token, MoviePlan plan, String retryId)
            throws IOException {
        // The application context is captured because the queued task can outlive the caller's
        // context.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("movies", Context.MODE_PRIVATE);
        // One job per token: a repeated submit returns the recorded ID without scheduling
        // anything, even if that earlier background enqueue failed, which checkMissing later
        // reports.
        String key = "job/" + token;
        String existing = prefs.getString(key, null);
        if (existing != null)
            return UUID.fromString(existing);
        // keepFailedSnapshot keeps a failed job's plan file on disk so a later submit can name it
        // in retryOf.
        Data.Builder data = new Data.Builder().putBoolean("keepFailedSnapshot", true);
        if (retryId != null) data.putString("retryOf", retryId);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MovieExport.class)
                .setInputData(data.build()).build();
        String jobId = request.getId().toString();
        // commit writes synchronously, and the method is synchronized, so two calls with the same
        // token cannot both see no entry and schedule two jobs.
        if (!prefs.edit().putString(key, jobId).commit())
            throw new IOException("저장 작업을 예약할 수 없습니다.");
        submissions.execute(() -> {
            try {
                (retryId != null ? MoviePlan.load(app, retryId) : plan).save(app, jobId);
                // Waiting on getResult holds the single executor thread until WorkManager has
                // recorded the request, so a cancel or check queued afterwards finds it.
                WorkManager.getInstance(app).enqueue(request).getResult().get();
            } catch (Exception exception) {
                // The error is stored under the new job ID for checkMissing, and the snapshot is
                // deleted because no worker will ever load it.
                prefs.edit().putString("submit-error/" + jobId,
                        "저장을 시작할 수 없습니다 · " + exception.getClass().getSimpleName()).apply();
                MoviePlan.file(app, jobId).delete();
            }
        });
        return request.getId();
    }

    static void cancel(Context context, UUID jobId) {
        Context app = context.getApplicationContext();
        // Queued on the same executor, so it runs only after any pending submit for this job has
        // enqueued it.
        submissions.execute(() -> WorkManager.getInstance(app).cancelWorkById(jobId));
    }

    /**
     * Calls missing on the main thread only when WorkManager has no record of the ID, passing the
     * stored submit error or a generic message; any exception during the lookup is swallowed and
     * no callback happens.
     */
    static void checkMissing(Context context, UUID jobId, Consumer<String> missing) {
        Context app = context.getApplicationContext();
        submissions.execute(() -> {
            try {
                if (WorkManager.getInstance(app).getWorkInfoById(jobId).get() != null) return;
                String error = app.getSharedPreferences("movies", Context.MODE_PRIVATE)
                        .getString("submit-error/" + jobId, "저장 작업을 찾을 수 없습니다. 다시 시도해 주세요.");
                new Handler(Looper.getMainLooper()).post(() -> missing.accept(error));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Mirrors the video encoder settings: 16:9 height and width*height*fps/5 bits per second, plus
     * audio when present. Example: 1280 px at 30 fps gives height 720 and 5,529,600 bps, plus
     * 160,000 is 5,689,600; for 10,000 ms that is 56,896,000,000 bit-milliseconds, and dividing by
     * 8000 with round-up gives 7,112,000 bytes.
     */
    static long estimatedBytes(int width, int fps, int durationMs, boolean audio) {
        int height = width * 9 / 16;
        long videoBitrate = width * height * fps / 5L;
        long bitrate = videoBitrate + (audio ? AUDIO_BITRATE : 0);
        return (bitrate * durationMs + 7999) / 8000;
    }

    /** 작업이 중지되었거나 스레드가 인터럽트되었으면 InterruptedIOException으로 중단한다. */
    private void check() throws InterruptedIOException {
        // Every loop in the worker calls this, so a cancel ends the work within one iteration;
        // doWork turns the exception into a failure result.
        if (isStopped() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException();
    }

    private Notification notification(String phase, int percent) {
        // The action uses WorkManager's cancel intent for this worker's ID, so tapping it stops
        // the job and the next check throws.
        PendingIntent cancel = WorkManager.getInstance(app).createCancelPendingIntent(getId());
        return new Notification.Builder(app, "movie-export")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("뷰티포인트 · MP4 저장")
                .setContentText(phase + " · " + percent + "%")
                .setProgress(100, percent, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "저장 중지", cancel).build())
                .build();
    }

    /**
     * Progress data goes to WorkManager on every change, but within one phase the notification is
     * refreshed at most every 3000 ms, and at once when the phase changes. Example: percent 10 at
     * 1000 ms then 11 at 2500 ms updates only the data; 12 at 4100 ms also refreshes the
     * notification.
     */
    private void progress(String phase, int percent) {
        boolean same = phase.equals(lastPhase);
        if (same && percent == lastPercent) return;
        setProgressAsync(new Data.Builder().putInt("percent", percent).putString("phase", phase).build());
        long now = SystemClock.elapsedRealtime();
        if (!same || now - lastNotice >= 3000) {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // Posting is skipped when the user has turned notifications off; the throttle time is
            // still advanced.
            if (manager.areNotificationsEnabled())
                manager.notify(getId().toString().hashCode(), notification(phase, percent));
            lastNotice = now;
        }
        lastPhase = phase;
        lastPercent = percent;
    }

    @Override
    public Result doWork() {
        // The worker ID keys the cache folder, the plan snapshot file and the recorded output URI.
        String id = getId().toString();
        File work = new File(app.getCacheDir(), "movie-" + id);
        SharedPreferences prefs = app.getSharedPreferences("movie-output", Context.MODE_PRIVATE);
        Uri output = null;
        boolean resultDelivered = false;
        try {
            String retryId = getInputData().getString("retryOf");
            String saved = prefs.getString(id, null);
            if (saved == null && retryId != null) {
                saved = prefs.getString(retryId, null);
                // 이전 작업의 출력 URI 기록을 이 작업으로 옮긴다.
                if (saved != null
                        && !prefs.edit().putString(id, saved).remove(retryId).commit())
                    throw new IOException("기존 저장 파일 복구 정보를 기록할 수 없습니다.");
            }
            // Checks the recorded entry: a null cursor is an error, a pending row is deleted and
            // rebuilt, a published row is returned as success without rendering again, and a
            // missing row falls through to a fresh export.
            if (saved != null) {
                Uri previous = Uri.parse(saved);
                try (Cursor existing = app.getContentResolver()
                        .query(previous, new String[]{MediaStore.MediaColumns.IS_PENDING},
                                null, null, null)) {
                    if (existing == null)
                        throw new IOException("기존 저장 파일 상태를 확인할 수 없습니다.");
                    if (existing.moveToFirst()) {
                        if (existing.getInt(0) != 0)
                            // 완성되지 않은 이전 출력은 지우고 새로 만든다.
                            app.getContentResolver().delete(previous, MediaStore.Video.Media.IS_PENDING + "=1", null);
                        else {
                            resultDelivered = true;
                            return success(previous);
                        }
                    }
                }
                // Drops the stale record before a new entry is created.
                prefs.edit().remove(id).commit();
            }
            // The channel must exist before the foreground notification uses it; waiting on get
            // makes sure the worker runs in the foreground before the long encode starts.
            app.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("movie-export", "영상 저장", NotificationManager.IMPORTANCE_LOW));
            setForegroundAsync(new ForegroundInfo(id.hashCode(),
                    notification("준비 중", 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)).get();
            // Loads the snapshot saved under this job's ID by submit or enqueue.
            MoviePlan plan = MoviePlan.load(app, id);
            plan.preparePlayback();
            if (!work.isDirectory() && !work.mkdirs()) throw new IOException("임시 폴더 생성 실패");
            // Free space is checked before any rendering, and the failure message comes from the
            // space report when the estimate does not fit.
            MovieSpace required = MovieSpace.read(app, plan);
            long estimated = estimatedBytes(plan.width, plan.fps, plan.duration(),
                    required.hasAudio);
            if (required.shortfall(estimated) > 0L)
                throw new IOException(required.describe(app, estimated));
            File videoOnly = new File(work, "video.mp4");
            File audioOnly = new File(work, "audio.mp4");
            // Progress is split into ranges: video frames take 0 to 75, the music mix 76 to 93,
            // and gallery writing starts at 95.
            video(plan, videoOnly);
            // Without music the encoded video file is already the final MP4 and is copied byte for
            // byte.
            boolean hasMusic = plan.hasMusic();
            if (hasMusic) {
                progress("소리 편집 중", 76);
                audio(plan, work, audioOnly);
            }
            progress("갤러리에 기록 중", 95);
            check();
            // IS_PENDING 상태로 항목을 만들고 URI를 기록한 뒤 내용을 쓴다.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, "뷰티포인트_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/BeautyPoint");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            ContentResolver resolver = app.getContentResolver();
            output = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // The URI is committed before any content is written, so if the process dies mid-write
            // the next run finds the pending entry and deletes it.
            if (output == null || !prefs.edit().putString(id, output.toString()).commit())
                throw new IOException("저장 파일 생성 실패");
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(output, "rw")) {
                if (descriptor == null) throw new IOException("저장 파일 열기 실패");
                if (hasMusic) join(descriptor, videoOnly, audioOnly);
                else
                    try (InputStream in = new FileInputStream(videoOnly);
                         OutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
                        // Copies in 64 KiB chunks, checking for cancellation between chunks.
                        byte[] buffer = new byte[65536];
                        for (int read; (read = in.read(buffer)) >= 0; ) {
                            check();
                            out.write(buffer, 0, read);
                        }
                    }
            }
            check();
            // 쓰기가 끝나면 pending을 해제해 갤러리에 공개한다.
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            // Exactly one row must change; any other count fails the job, and the finally block
            // then deletes the still-pending entry.
            if (resolver.update(output, values, null, null) != 1) throw new IOException("갤러리 등록 실패");
            // Set before returning so the finally block keeps the published entry and deletes the
            // plan file.
            resultDelivered = true;
            return success(output);
        } catch (Exception | OutOfMemoryError exception) {
            // OutOfMemoryError is caught as well, so running out of memory during encoding ends in
            // a failure result; the message is cut to 400 characters to keep the result Data
            // small.
            return Result.failure(new Data.Builder().putString("error", exception.getMessage() == null
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage().substring(0, Math.min(400, exception.getMessage().length()))).build());
        } finally {
            try {
                // 성공 결과를 내지 못했으면 pending 상태로 남은 출력 항목을 지운다.
                if (!resultDelivered && output != null
                        && app.getContentResolver().delete(output,
                        MediaStore.Video.Media.IS_PENDING + "=1", null) > 0)
                    prefs.edit().remove(id).apply();
            } catch (RuntimeException ignored) {
            }
            // A stopped job that did not finish keeps its plan file, as does a failed job
            // submitted with keepFailedSnapshot.
            if (resultDelivered || (!getInputData().getBoolean("keepFailedSnapshot", false)
                    && !isStopped()))
                // 성공했거나 실패 스냅샷을 보존하지 않는 경우 계획 파일을 지운다.
                MoviePlan.file(app, id).delete();
            // The work folder holds only flat files, so deleting its entries and then the folder
            // clears it.
            File[] leftovers = work.listFiles();
            if (leftovers != null) for (File file : leftovers) file.delete();
            work.delete();
        }
    }

    private Result success(Uri output) {
        return Result.success(new Data.Builder().putString("uri", output.toString()).build());
    }

    /**
     * H.264 from an input surface at 16:9, with the same bitrate formula as estimatedBytes and one
     * key frame per second.
     */
    private void video(MoviePlan plan, File target) throws Exception {
        int width = plan.width;
        int height = width * 9 / 16;
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * plan.fps / 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, plan.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try (Encoder encoder = new Encoder(format, target)) {
            // The input surface must be created after configure and before start; it is released
            // in the inner finally before the Encoder closes the codec.
            Surface surface = encoder.codec.createInputSurface();
            try {
                encoder.codec.start();
                try (MovieFrames frames = new MovieFrames(app, surface, width, height, true)) {
                    // Rounds the frame count up. Example: 2500 ms at 30 fps gives (75,000 + 999) /
                    // 1000 = 75 frames, and 2510 ms gives 76.
                    long frameCount = ((long) plan.duration() * plan.fps + 999) / 1000;
                    for (long i = 0; i < frameCount; i++) {
                        check();
                        // A non-blocking drain before each frame keeps encoded output moving so
                        // the encoder does not stall waiting for the muxer.
                        encoder.drain(false);
                        // Passes the frame time in milliseconds for the plan and in nanoseconds as
                        // the surface timestamp. Example: frame 45 at 30 fps is 1500 ms and
                        // 1,500,000,000 ns.
                        frames.render(plan, (int) (i * 1000 / plan.fps),
                                i * 1_000_000_000L / plan.fps);
                        // Reports once per second of video, scaled into 0 to 75.
                        if (i % plan.fps == 0)
                            progress("장면 인코딩 중", (int) (75 * i / frameCount));
                    }
                    // End of stream goes through the surface, then a blocking drain writes every
                    // remaining frame and stops on the end-of-stream buffer.
                    encoder.codec.signalEndOfInputStream();
                    encoder.drain(true);
                }
            } finally {
                surface.release();
            }
        }
    }

    private void audio(MoviePlan plan, File work, File target) throws Exception {
        // The mix is 16-bit stereo PCM at 44.1 kHz, fed in chunks of up to 1024 samples per input
        // buffer.
        int sampleRate = 44_100;
        int samples = 1024;
        int channels = 2;
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        try (MovieAudio mix = new MovieAudio(app, work, plan,
                this::isStopped); Encoder encoder = new Encoder(format, target)) {
            encoder.codec.start();
            // Total samples to encode. Example: 10,000 ms gives 441,000.
            long total = (long) plan.duration() * sampleRate / 1000;
            long position = 0;
            for (; ; ) {
                check();
                encoder.drain(false);
                int index = encoder.codec.dequeueInputBuffer(10_000);
                // No free buffer after 10 ms: the loop repeats, which checks for cancellation and
                // drains output again.
                if (index < 0) continue;
                ByteBuffer input = encoder.codec.getInputBuffer(index);
                ((Buffer) input).clear();
                // 16비트 스테레오 한 샘플은 4바이트다.
                int count = (int) Math.min(Math.min(samples, input.remaining() / 4),
                        total - position);
                // The final pass has count 0, which queues an empty buffer flagged end of stream
                // and then leaves the loop.
                if (count > 0) mix.mix(position, count, input);
                // The timestamp comes from the sample position. Example: position 44,100 is
                // 1,000,000 microseconds.
                encoder.codec.queueInputBuffer(index, 0, count * 4,
                        position * 1_000_000L / sampleRate,
                        count == 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                if (count == 0) break;
                position += count;
                // Full chunks land on multiples of 32,768 samples, about every 0.74 s of audio,
                // mapped into 76 to 93.
                if (position % (samples * 32) == 0)
                    progress("소리 편집 중", 76 + (int) (17 * position / total));
            }
            encoder.drain(true);
        }
    }

    /** 영상 파일과 소리 파일의 단일 트랙을 다시 인코딩하지 않고 하나의 MP4로 합친다. */
    private void join(ParcelFileDescriptor target, File video, File audio) throws Exception {
        // Index 0 reads the video file and index 1 the audio file; tracks and files use the same
        // indexes.
        MediaExtractor[] extractors = {new MediaExtractor(), new MediaExtractor()};
        MediaMuxer muxer = new MediaMuxer(target.getFileDescriptor(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            int[] tracks = new int[2];
            File[] files = {video, audio};
            // 최소 1MiB에서 시작해 두 트랙의 max-input-size 중 큰 값에 맞춘다.
            int capacity = 1024 * 1024;
            for (int i = 0; i < 2; i++) {
                // Each file was written by an Encoder with a single track, so track 0 is the only
                // one.
                extractors[i].setDataSource(files[i].toString());
                MediaFormat format = extractors[i].getTrackFormat(0);
                tracks[i] = muxer.addTrack(format);
                extractors[i].selectTrack(0);
                // A format without KEY_MAX_INPUT_SIZE gives 0 here, leaving the 1 MiB floor.
                capacity = Math.max(capacity, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0));
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (; ; ) {
                check();
                long videoTime = extractors[0].getSampleTime();
                long audioTime = extractors[1].getSampleTime();
                // getSampleTime is negative once an extractor has no samples left, so the loop
                // ends when both are used up.
                if (videoTime < 0 && audioTime < 0) break;
                // Interleaves by timestamp, taking audio when video is finished or later, and
                // video on ties. Example: video at 33,333 µs and audio at 23,219 µs writes the
                // audio sample first.
                int source = audioTime >= 0
                        && (videoTime < 0 || videoTime > audioTime) ? 1 : 0;
                long sampleSize = extractors[source].getSampleSize();
                // A sample larger than the buffer gets a new buffer of exactly that size.
                if (sampleSize > buffer.capacity()) {
                    buffer = ByteBuffer.allocateDirect(Math.toIntExact(sampleSize));
                }
                ((Buffer) buffer).clear();
                // The sync flag is turned into the key frame flag so the muxer marks sync samples
                // in the output.
                info.set(0, extractors[source].readSampleData(buffer, 0),
                        extractors[source].getSampleTime(),
                        (extractors[source].getSampleFlags()
                                & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(tracks[source], buffer, info);
                extractors[source].advance();
            }
            // stop is reached only after every sample is written; release in finally also runs
            // after a failure or cancellation.
            muxer.stop();
        } finally {
            for (MediaExtractor extractor : extractors) extractor.release();
            muxer.release();
        }
    }

    /**
     * MediaCodec/MediaMuxer 리소스를 소유하고 AutoCloseable 시맨틱을 유지한다.
     */
    private final class Encoder implements AutoCloseable {
        /**
         * The encoder and the muxer it writes to are owned together; track stays -1 until the
         * output format arrives and the muxer is started.
         */
        final MediaCodec codec;
        final MediaMuxer mux;
        int track = -1;

        /**
         * If configure or opening the muxer fails, close never runs, so the codec is released here
         * before rethrowing.
         */
        Encoder(MediaFormat format, File output) throws IOException {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mux = new MediaMuxer(output.toString(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException | RuntimeException exception) {
                codec.release();
                throw exception;
            }
        }

        /**
         * With last false it returns as soon as no output is ready. With last true it waits 10 ms
         * per poll until end of stream, failing if nothing comes out for 30,000 ms.
         */
        void drain(boolean last) throws Exception {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (long lastOutput = SystemClock.elapsedRealtime(); ; ) {
                check();
                int index = codec.dequeueOutputBuffer(info, last ? 10_000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!last)
                        return;
                    if (SystemClock.elapsedRealtime() - lastOutput > 30_000)
                        throw new IOException("인코더 응답 시간 초과");
                    continue;
                }
                lastOutput = SystemClock.elapsedRealtime();
                // The format arrives once, before any data, and carries the codec setup, so the
                // track is added and the muxer started here.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = mux.addTrack(codec.getOutputFormat());
                    mux.start();
                    continue;
                }
                // Other negative status codes carry no buffer and are skipped.
                if (index < 0) continue;
                try {
                    boolean configuration = (info.flags
                            & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Codec config buffers are not written as samples because the track format
                    // already holds that setup.
                    if (info.size > 0 && !configuration)
                        mux.writeSampleData(track, codec.getOutputBuffer(index), info);
                } finally {
                    // The buffer goes back to the codec even when the muxer write throws.
                    codec.releaseOutputBuffer(index, false);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            }
        }

        @Override
        public void close() {
            // The muxer is stopped only when a track was added, which is also when it was started;
            // the nested finally blocks release both the muxer and the codec whatever fails.
            try {
                if (track >= 0)
                    mux.stop();
            } finally {
                try {
                    mux.release();
                } finally {
                    codec.release();
                }
            }
        }
    }
}
