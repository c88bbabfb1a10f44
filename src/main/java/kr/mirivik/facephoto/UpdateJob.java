/*
 * Runs the update notification as a scheduled job on a single background thread and reports the
 * result to the scheduler.
 */
package kr.mirivik.facephoto;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs the published-update notification off the main thread; a failure asks for a retry. */
public final class UpdateJob extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> pending;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // When updates are disabled the job reports no work, so it ends at once.
        if (!AppUpdates.enabled(this)) {
            return false;
        }
        pending = worker.submit(() -> {
            boolean retry = true;
            try {
                AppUpdates.notifyPublished(this, 0L);
                retry = false;
            } catch (Exception ignored) {
                retry = true;
            }
            // An interrupt means onStopJob cancelled the task. The scheduler has already stopped
            // the job, so jobFinished is skipped.
            if (!Thread.currentThread().isInterrupted()) {
                jobFinished(parameters, retry);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Future<?> active = pending;
        if (active != null) {
            active.cancel(true);
        }
        // Cancels with interruption and asks for a reschedule only while updates stay enabled.
        return AppUpdates.enabled(this);
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
}
