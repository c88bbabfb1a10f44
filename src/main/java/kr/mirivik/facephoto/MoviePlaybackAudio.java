/*
 * Plays the plan's background music during preview on its own handler thread, keeping a looping
 * MediaPlayer close to a movie clock that the caller feeds through update. score, stop, update and
 * close are called from outside; sync, release and the music, volume and end fields are used on
 * the handler thread. Each stop increments epoch, so syncs queued earlier, and the failure reports
 * they would send, are dropped. A failure blocks retries only until the next stop starts a new
 * generation.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.function.Consumer;

final class MoviePlaybackAudio {
  private final HandlerThread thread = new HandlerThread("movie-audio-preview");
  private final Handler handler, ui = new Handler(Looper.getMainLooper());
  private final Context app;
  private final Consumer<String> failure;
  private MediaPlayer player;
  private String music = "";
  private float volume;
  private int end, duration, clockMs;
  private float clockRate;
  private long epoch, clockAt, lastSeek, failedEpoch = -1;
  private boolean closed;

  MoviePlaybackAudio(Context context, Consumer<String> failure) {
    app = context.getApplicationContext();
    this.failure = failure;
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * Stops current playback first. The new source, gain and end are set on the handler thread, so
   * later syncs see them in posting order. Music at zero volume is treated as no music.
   */
  void score(MoviePlan plan) {
    stop();
    String source = plan.hasMusic() ? plan.music : "";
    float gain = plan.musicVolume / 100f;
    int length = plan.duration();
    handler.post(() -> { music = source; volume = gain; end = length; });
  }

  synchronized void stop() {
    epoch++;
    // Pending syncs are posted with this as their token, so this removes them without dropping
    // score's settings post.
    handler.removeCallbacksAndMessages(this);
    handler.post(this::release);
  }

  synchronized void update(int movieMs, float nextRate) {
    if (closed) return;
    long generation = epoch;
    clockMs = movieMs;
    clockRate = nextRate;
    clockAt = SystemClock.uptimeMillis();
    handler.removeCallbacksAndMessages(this);
    // Each update replaces any pending sync with one that runs as soon as possible. The stored
    // position, rate and uptime let now() project where the movie is when sync actually runs.
    handler.postAtTime(() -> sync(generation, nextRate), this, clockAt);
  }

  private synchronized boolean stale(long generation) {
    return closed || generation != epoch;
  }

  /**
   * Example: clockMs 1000 and 500 ms elapsed at rate 2 give 2000, capped at end; if now is before
   * clockAt, the result is just clockMs.
   */
  static int projectedPosition(int clockMs, long clockAt, long now, float rate, int end) {
    long elapsed = now - clockAt;
    long projected = Math.max(0L, Math.round(elapsed * (double) rate));
    return (int) Math.min(end, clockMs + projected);
  }

  private synchronized int now() {
    return projectedPosition(clockMs, clockAt, SystemClock.uptimeMillis(), clockRate, end);
  }

  /**
   * Distance between two positions on a loop of loopMs, going the shorter way: a 10000 loop with
   * desired 9900 and player 100 gives 200, not 9800.
   */
  static int drift(int desiredMs, int playerMs, int loopMs) {
    int difference = Math.abs(desiredMs % loopMs - playerMs % loopMs);
    return Math.min(difference, loopMs - difference);
  }

  private void gain(int movieMs) {
    // Positions are passed to MovieAudio.musicGain as frame counts at 44100 per second.
    float gain = volume * MovieAudio.musicGain(movieMs * 44100L / 1000, end * 44100L / 1000);
    player.setVolume(gain, gain);
  }

  private void sync(long generation, float rate) {
    if (stale(generation) || failedEpoch == generation || music.isEmpty()) return;
    try {
      if (player == null) {
        player = new MediaPlayer();
        MovieAudio.source(app, player, music);
        player.prepare();
        duration = player.getDuration();
        if (duration <= 0) throw new IOException("음원 길이를 확인할 수 없습니다.");
        int target = now();
        // The clock can move, or stop can be called, while prepare runs, so the target is read
        // afterwards and the generation checked again.
        if (stale(generation) || target >= end) { release(); return; }
        player.setLooping(true);
        gain(target);
        if (target > 0) player.seekTo(target % duration, MediaPlayer.SEEK_CLOSEST);
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
        if (!player.isPlaying()) player.start();
        lastSeek = SystemClock.uptimeMillis();
        return;
      }
      int target = now();
      if (target >= end) { release(); return; }
      gain(target);
      long uptime = SystemClock.uptimeMillis();
      // Reseeks only when drift is over 180 ms and at least 800 ms have passed since the last
      // seek, so small jitter and seek delay don't cause a run of seeks.
      if (uptime - lastSeek >= 800 && drift(target, player.getCurrentPosition(), duration) > 180) {
        player.seekTo(target % duration, MediaPlayer.SEEK_CLOSEST);
        lastSeek = uptime;
      }
    } catch (IOException | RuntimeException exception) {
      // Release the player before reporting the failure on the UI thread.
      failedEpoch = generation;
      release();
      // Only reported if no stop or close happened in the meantime.
      ui.post(() -> { if (!stale(generation)) failure.accept(exception.getMessage()); });
    }
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  synchronized void close() {
    closed = true;
    stop();
    // quitSafely still runs the release that stop just posted before the thread ends.
    thread.quitSafely();
  }
}
