/*
 * Shows single frames of a plan in a 16:9 TextureView, drawn by MovieFrames at 640x360 on a
 * dedicated render thread. frame stores the newest request and increments revision, and at most
 * one draw is queued at a time. After each draw, a newer revision queues another, so fast
 * scrubbing skips stale frames. The Surface and MovieFrames are created and released on the render
 * thread, and any render failure is posted to failure on the UI thread.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;

import java.util.function.Consumer;

final class MoviePreview extends TextureView implements TextureView.SurfaceTextureListener {
  private final HandlerThread thread = new HandlerThread("movie-preview");
  private final Handler renderer;
  private final Consumer<String> failure;
  private Surface surface;
  private MovieFrames frames;
  private Runnable firstFrame;
  private MoviePlan plan;
  private int time;
  private long revision;
  private boolean queued, closed;

  MoviePreview(Context context, Consumer<String> failure) {
    super(context);
    this.failure = failure;
    thread.start();
    renderer = new Handler(thread.getLooper());
    setSurfaceTextureListener(this);
  }

  synchronized void frame(MoviePlan nextPlan, int nextTime) {
    plan = nextPlan;
    time = nextTime;
    revision++;
    schedule();
  }

  private synchronized void schedule() {
    if (queued || closed) return;
    queued = true;
    renderer.post(this::drawLatest);
  }

  private void drawLatest() {
    MoviePlan requestedPlan;
    int requestedTime;
    long rendered;
    // Copies the request under the lock so the slow render runs without holding it; until the
    // surface exists nothing is drawn, and the schedule call in onSurfaceTextureAvailable draws
    // the pending request.
    synchronized (this) {
      requestedPlan = plan;
      requestedTime = time;
      rendered = revision;
    }
    try {
      if (frames != null && requestedPlan != null) {
        frames.render(requestedPlan, requestedTime, -1);
      }
    } catch (Exception | OutOfMemoryError exception) {
      post(() -> failure.accept(exception.getMessage()));
    } finally {
      synchronized (this) {
        queued = false;
        // Draws again if frame was called while this render ran.
        if (revision != rendered) schedule();
      }
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Largest 16:9 box that fits the available width and height.
    int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
    int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
    // With an unspecified height, the width alone decides. Example: 1080 wide and 1920 high gives
    // widthFromHeight 3413, so the box is 1080x607.
    int widthFromHeight = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
            ? availableWidth * 9 / 16 : availableHeight) * 16 / 9;
    int fittedWidth = Math.min(availableWidth, widthFromHeight);
    setMeasuredDimension(fittedWidth, fittedWidth * 9 / 16);
  }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    // The buffer is always 640x360, matching the MovieFrames size, whatever size the view is.
    texture.setDefaultBufferSize(640, 360);
    renderer.post(() -> {
      try {
        surface = new Surface(texture);
        frames = new MovieFrames(getContext(), surface, 640, 360,
                false);
        schedule();
      } catch (Exception | OutOfMemoryError exception) {
        post(() -> failure.accept(exception.getMessage()));
      }
    });
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    // Once closed, returning true lets the view release the texture itself; close has already
    // posted the release of MovieFrames and the Surface.
    if (closed) return true;
    renderer.post(() -> {
      release();
      texture.release();
    });
    // Returning false leaves the texture to this code, which releases it on the render thread
    // after MovieFrames and the Surface are closed.
    return false;
  }

  void setFirstFrameListener(Runnable listener) { firstFrame = listener; }

  // Runs the first-frame listener once, then clears it.
  @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    Runnable callback = firstFrame;
    if (callback != null && !closed) {
      firstFrame = null;
      callback.run();
    }
  }

  private void release() {
    if (frames != null) {
      frames.close();
      frames = null;
    }
    if (surface != null) {
      surface.release();
      surface = null;
    }
  }

  void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    firstFrame = null;
    // The release goes through the render thread, and quitSafely still lets it run after any draw
    // already queued.
    renderer.post(this::release);
    thread.quitSafely();
  }
}
