/*
 * Checks a download server for a newer signed release of this app, builds and verifies the new
 * APK, and hands it to the system installer. latest() reads the server's metadata, checks its RSA
 * signature against the installed app's own signing certificate, and records the target version
 * and hash in shared preferences. downloadVerified() then builds the APK in a temporary stage
 * directory, preferring a patch against the installed APK and falling back to a full download, and
 * publishes it only while that recorded target is still current. ready(), install() and the
 * notification methods all read the same preference keys, so they must be kept consistent. Static
 * synchronized methods lock on the class, while DOWNLOAD_LOCK serializes whole downloads.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.json.JSONObject;

final class AppUpdates {
  /**
   * Also names the shared preferences file that prefs() opens.
   */
  static final String CHANNEL = "photoeditor_updates";
  private static final String BASE = "http://downloads.example/downloads/photoeditor/";
  /**
   * Serves as both the JobScheduler job id and the notification id, so cancel(JOB) and notify(JOB)
   * act on the one update notification.
   */
  private static final int JOB = 3701;
  /**
   * A separate monitor from the class lock, so a long download does not block ready(), install()
   * or the short synchronized preference updates.
   */
  private static final Object DOWNLOAD_LOCK = new Object();

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
  }

  /**
   * Packages whose name ends in ".qa" never auto-update; otherwise the "auto" preference decides,
   * and it defaults to on.
   */
  static boolean enabled(Context context) {
    return !context.getPackageName().endsWith(".qa") && prefs(context).getBoolean("auto", true);
  }

  static boolean notificationsEnabled(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (!manager.areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
            != PackageManager.PERMISSION_GRANTED) return false;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    // A channel that has not been created yet still counts as enabled; only a channel the user set
    // to no importance blocks posting.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static void schedule(Context context) {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        "포토에디터 업데이트",
        NotificationManager.IMPORTANCE_DEFAULT);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!enabled(context)) {
      scheduler.cancel(JOB);
      return;
    }
    // An already pending job is left as it is, so calling this on every start does not restart the
    // 12-hour period (43,200,000 ms).
    if (scheduler.getPendingJob(JOB) != null) return;
    JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, UpdateJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(12 * 60 * 60 * 1000L)
        .setPersisted(true)
        .build();
    scheduler.schedule(job);
  }

  private static HttpURLConnection open(String file) throws IOException {
    // Redirects are off, so any 3xx reply fails the 200 check below just like an error status.
    // getResponseCode() sends the request.
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE + file).openConnection();
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(20_000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("배포 서버에 연결할 수 없습니다.");
      return connection;
    } catch (IOException error) {
      connection.disconnect();
      throw error;
    }
  }

  private static void copy(InputStream input, OutputStream output, int maxBytes) throws IOException {
    copy(input, output, maxBytes, null);
  }

  /**
   * Parsed from the verified metadata; missing versionCode or versionName throws, and missing
   * notes become an empty string.
   */
  static final class Release {
    final long code;
    final String version;
    final String notes;
    final UpdateArtifacts artifacts;

    Release(JSONObject meta) throws Exception {
      // Without an explicit track the "arm64-v8a" artifacts are used, the same track that latest()
      // and ready() record and require.
      this(meta, "arm64-v8a");
    }

    Release(JSONObject meta, String track) throws Exception {
      code = meta.getLong("versionCode");
      version = meta.getString("versionName");
      notes = meta.optString("notes", "").trim();
      artifacts = new UpdateArtifacts(meta, track, code, version);
    }
  }

  enum Phase {
    SOURCE("설치 파일 확인"),
    PATCH("변경분 다운로드"),
    APPLY("업데이트 복원"),
    FULL("전체 파일 다운로드"),
    FALLBACK("전체 파일 다운로드 · 변경분 대체"),
    VERIFY("설치 파일 검증");
    final String label;

    Phase(String label) {
      this.label = label;
    }
  }

  interface ArchiveCheck {
    void verify(File apk) throws GeneralSecurityException;
  }

  interface FilesSource {
    InputStream open(String file) throws IOException;
  }

  interface DownloadProgress {
    /**
     * Throwing from transferred aborts the transfer in progress; cancelled() is polled by signal()
     * before every report.
     */
    void transferred(Phase phase, int transferred, int total) throws IOException;

    default boolean cancelled() {
      return false;
    }
  }

  static void copy(
      InputStream input, OutputStream output, int maxBytes, DownloadProgress progress)
      throws IOException {
    copy(input, output, maxBytes, progress, Phase.FULL);
  }

  /**
   * Reports progress against maxBytes, so the reported fraction reaches 100% only when the stream
   * is exactly maxBytes long.
   */
  private static void copy(
      InputStream input, OutputStream output, int maxBytes, DownloadProgress progress, Phase phase)
      throws IOException {
    byte[] buffer = new byte[64 * 1024];
    int total = 0;
    for (int read; (read = input.read(buffer)) != -1; ) {
      // Checked once per chunk, so an interrupt stops a transfer within one 64 KiB read.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      // Written as a subtraction so total never overflows. Example: maxBytes 16384, total 16000,
      // read 500 gives 500 > 384, which throws before anything is written.
      if (read > maxBytes - total) throw new IOException("배포 파일 크기가 올바르지 않습니다.");
      total += read;
      output.write(buffer, 0, read);
      signal(progress, phase, total, maxBytes);
    }
  }

  private static PackageInfo installed(Context context) throws PackageManager.NameNotFoundException {
    // GET_SIGNING_CERTIFICATES is needed so signingInfo is filled in for signer().
    return context.getPackageManager().getPackageInfo(
        context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
  }

  /**
   * Accepts only a package with exactly one content signer and returns that certificate's encoded
   * bytes; no info, no signing info or several signers all throw.
   */
  private static byte[] signer(PackageInfo info) throws GeneralSecurityException {
    if (info == null || info.signingInfo == null
        || info.signingInfo.getApkContentsSigners().length != 1) {
      throw new GeneralSecurityException("배포 서명을 확인할 수 없습니다.");
    }
    return info.signingInfo.getApkContentsSigners()[0].toByteArray();
  }

  static void verifyArchive(
      PackageInfo archive, String packageName, long versionCode, byte[] signer)
      throws GeneralSecurityException {
    // A null archive, which is what the package manager returns for a file it cannot parse, fails
    // just like a wrong package, version or signer.
    if (archive == null || !packageName.equals(archive.packageName)
        || archive.getLongVersionCode() != versionCode
        || !MessageDigest.isEqual(signer, signer(archive))) {
      throw new GeneralSecurityException("APK 패키지 또는 서명이 일치하지 않습니다.");
    }
  }

  /**
   * The name joins the version code and the UpdateArtifacts.hex form of the Base64 hash, so a new
   * hash for the same version gets a new file.
   */
  private static File verifiedFile(Context context, long version, String hash) {
    return new File(
        context.getFilesDir(), "verified-updates/" + version + "-"
            + UpdateArtifacts.hex(hash) + ".apk");
  }

  static synchronized boolean ready(Context context, long version) {
    SharedPreferences settings = prefs(context);
    String hash = settings.getString("targetHash", "");
    // All five must agree: a recorded target hash, the version equal to both the highest verified
    // code and the ready code, matching ready and target hashes on the expected track, and the
    // file present on disk.
    return !hash.isEmpty() && version == settings.getLong("highestVerifiedCode", 0)
        && version == settings.getLong("ready", 0)
        && hash.equals(settings.getString("readyHash", ""))
        && "arm64-v8a".equals(settings.getString("targetTrack", ""))
        && verifiedFile(context, version, hash).isFile();
  }

  /**
   * Also requires this release's APK hash to be the one marked ready, so a republished build with
   * the same code is not treated as downloaded.
   */
  private static synchronized boolean ready(Context context, Release release) {
    return ready(context, release.code)
        && release.artifacts.apk.hash.equals(prefs(context).getString("readyHash", ""));
  }

  static Release latest(Context context) throws Exception {
    PackageInfo installed = installed(context);

    // The timestamp query makes every request URL distinct, alongside setUseCaches(false).
    HttpURLConnection connection = open("latest.json?t=" + System.currentTimeMillis());
    ByteArrayOutputStream metadata = new ByteArrayOutputStream();
    try (InputStream input = connection.getInputStream()) {
      // Metadata larger than 16 KiB is rejected by copy().
      copy(input, metadata, 16 * 1024);
    } finally {
      connection.disconnect();
    }
    JSONObject signedMeta = new JSONObject(metadata.toString("UTF-8"));
    byte[] payload = Base64.decode(signedMeta.getString("payload"), 0);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    // The metadata must be signed with the same key that signs the installed app, so the
    // certificate comes from the running package.
    byte[] certificate = signer(installed);
    verifier.initVerify(CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(certificate)));
    verifier.update(payload);
    if (!verifier.verify(Base64.decode(signedMeta.getString("signature"), 0)))
      throw new GeneralSecurityException("업데이트 안내 서명이 일치하지 않습니다.");
    JSONObject meta = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    long remoteVersion = meta.getLong("versionCode");
    if (!context.getPackageName().equals(meta.getString("package")))
      throw new GeneralSecurityException();
    String notes = meta.optString("notes", "").trim();
    // Notes are kept for the installed version too (equal code), so installedChanges() can show
    // them after an update.
    if (remoteVersion >= installed.getLongVersionCode() && !notes.isEmpty()) {
      prefs(context).edit().putString("notes/" + remoteVersion, notes).apply();
    }
    // Null means nothing newer than what is installed.
    if (remoteVersion <= installed.getLongVersionCode()) return null;

    Release release = new Release(meta);
    synchronized (AppUpdates.class) {
      // The highest verified code only moves up: metadata older than a previously accepted release
      // throws rather than switching the target back. An equal code replaces the target hash.
      if (remoteVersion < prefs(context).getLong("highestVerifiedCode", 0))
        throw new IOException("최신 배포 정보를 다시 확인해 주세요.");
      prefs(context).edit()
          .putLong("highestVerifiedCode", remoteVersion)
          .putString("targetHash", release.artifacts.apk.hash)
          .putString("targetTrack", "arm64-v8a")
          .apply();
    }
    return release;
  }

  /**
   * With minimumCode 0 or less this just returns latest() without downloading. Otherwise it
   * downloads, then re-reads the metadata and repeats until the latest release is both downloaded
   * and unchanged. It returns null if the server stops reporting a newer version, and throws if it
   * reports one below minimumCode.
   */
  static Release resolveLatest(
      Context context, long minimumCode, DownloadProgress progress) throws Exception {
    Release release = latest(context);
    while (minimumCode > 0 && release != null) {
      if (release.code < minimumCode) throw new IOException("최신 배포 정보를 다시 확인해 주세요.");
      if (ready(context, release)) return release;
      try {
        download(context, release, progress);
      } catch (StaleTarget stale) {
        release = latest(context);
        continue;
      }
      Release current = latest(context);
      // A release published while downloading sends the loop around again for the newer build.
      if (current == null || current.code != release.code
          || !current.artifacts.apk.hash.equals(release.artifacts.apk.hash)) {
        release = current;
        continue;
      }
      return current;
    }
    return release;
  }

  static void download(Context context, Release release) throws Exception {
    download(context, release, null);
  }

  static void download(Context context, Release release, DownloadProgress progress)
      throws Exception {
    synchronized (AppUpdates.DOWNLOAD_LOCK) {
      downloadVerified(context, release, progress);
    }
  }

  private static boolean cancelled(DownloadProgress progress) {
    // Either a thread interrupt or the caller's own cancel flag stops the work.
    return Thread.currentThread().isInterrupted()
        || progress != null && progress.cancelled();
  }

  private static void signal(
      DownloadProgress progress, Phase phase, int transferred, int total) throws IOException {
    // Every progress report is therefore also a cancellation point that throws
    // InterruptedIOException.
    if (cancelled(progress)) throw new InterruptedIOException();
    if (progress != null) progress.transferred(phase, transferred, total);
  }

  /**
   * Kept distinct from other IOExceptions so prepare() rethrows it instead of falling back, and
   * resolveLatest() can restart.
   */
  private static final class StaleTarget extends IOException {}

  private static synchronized void requireCurrent(Context context, Release release)
      throws StaleTarget {
    SharedPreferences settings = prefs(context);
    // Any later latest() that accepts a newer or rehashed release makes this release stale.
    if (release.code != settings.getLong("highestVerifiedCode", 0)
        || !release.artifacts.apk.hash.equals(settings.getString("targetHash", "")))
      throw new StaleTarget();
  }

  private static InputStream response(String file) throws IOException {
    HttpURLConnection connection = open(file);
    try {
      // Closing the returned stream also disconnects, so try-with-resources in fetch() releases
      // the connection.
      return new FilterInputStream(connection.getInputStream()) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            connection.disconnect();
          }
        }
      };
    } catch (IOException error) {
      connection.disconnect();
      throw error;
    }
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      // SHA-256 is required on every Java platform, so this failure is not expected.
      throw new AssertionError(error);
    }
  }

  private static String hashFile(
      File file, int maxBytes, Phase phase, DownloadProgress progress) throws IOException {
    long exactSize = file.length();
    // The length is read once up front; a missing, empty or over-limit file throws. Because
    // exactSize is at most maxBytes, the int cast below cannot overflow.
    if (!file.isFile() || exactSize <= 0 || exactSize > maxBytes)
      throw new IOException("설치 파일 크기를 확인할 수 없습니다.");
    MessageDigest digest = sha256();
    byte[] buffer = new byte[64 * 1024];
    int size = (int) exactSize;
    signal(progress, phase, 0, size);
    try (InputStream input = new FileInputStream(file)) {
      int total = 0;
      for (int read; (read = input.read(buffer)) != -1; ) {
        // Reading more or fewer bytes than the length read at the start means the file changed
        // while it was hashed.
        if (read > exactSize - total)
          throw new IOException("설치 파일이 변경되었습니다.");
        digest.update(buffer, 0, read);
        total += read;
        signal(progress, phase, total, size);
      }
      if (total != exactSize)
        throw new IOException("설치 파일이 변경되었습니다.");
    }
    // Base64 without line breaks, the same form as the artifact hashes it is compared with.
    return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
  }

  private static void fetch(
      FilesSource files, UpdateArtifacts.Artifact artifact, File target, Phase phase,
      DownloadProgress progress) throws IOException {
    signal(progress, phase, 0, artifact.bytes);
    MessageDigest digest = sha256();
    // The digest is computed while the bytes are copied, so the file is read only once.
    try (InputStream input = new DigestInputStream(files.open(artifact.file), digest);
        OutputStream output = new FileOutputStream(target)) {
      copy(input, output, artifact.bytes, progress, phase);
    }
    // On a mismatch the partly written target stays in place; the caller's stage cleanup removes
    // it.
    if (target.length() != artifact.bytes
        || !artifact.hash.equals(Base64.encodeToString(
            digest.digest(), Base64.NO_WRAP)))
      throw new IOException("배포 파일 무결성 검사 실패");
  }

  /**
   * Returns workDir/update.apk, already checked for size, hash and the archive check. A patch is
   * tried only when a source APK exists and the artifacts list one for installedCode.
   */
  static File prepare(
      File workDir, File source, long installedCode, UpdateArtifacts artifacts,
      FilesSource files, ArchiveCheck check, DownloadProgress progress)
      throws IOException, GeneralSecurityException {
    File apk = new File(workDir, "update.apk");
    File patch = new File(workDir, "update.bpd");
    boolean patchedTarget = false;
    // Set when a patch attempt failed and the full download replaces it.
    boolean fallback = false;
    if (source != null && artifacts.hasSource(installedCode)) {
      try {
	// 160 << 20 caps the installed APK at 167,772,160 bytes for hashing.
	String sourceHash = hashFile(source, 160 << 20, Phase.SOURCE, progress);
        UpdateArtifacts.Patch selected = artifacts.match(installedCode, sourceHash);
        // No patch for this exact source hash means a plain full download, not marked as a
        // fallback.
        if (selected != null) {
          fetch(files, selected.artifact, patch, Phase.PATCH, progress);
          signal(progress, Phase.APPLY, 0, artifacts.apk.bytes);
          try {
            // The progress lambda cannot throw a checked exception, so it wraps the IOException
            // and the catch below unwraps it, keeping cancellation and StaleTarget visible as
            // IOExceptions.
            ApkPatch.apply(source, patch, apk, artifacts.apk.bytes, () -> cancelled(progress),
                position -> {
                  try {
                    signal(progress, Phase.APPLY, (int) position, artifacts.apk.bytes);
                  } catch (IOException error) {
                    throw new UncheckedIOException(error);
                  }
                });
          } catch (UncheckedIOException error) {
            throw error.getCause();
          }
	  // hashFile already rejects files longer than the expected size; the length check here also
	  // rejects shorter ones.
	  if (apk.length() != artifacts.apk.bytes
	      || !artifacts.apk.hash.equals(hashFile(
		  apk, artifacts.apk.bytes, Phase.VERIFY, progress)))
	    throw new IOException("복원 파일 무결성 검사 실패");
          check.verify(apk);
          signal(progress, Phase.VERIFY, artifacts.apk.bytes, artifacts.apk.bytes);
          patchedTarget = true;
        }
      } catch (IOException | GeneralSecurityException error) {
        // Staleness and cancellation propagate; SocketTimeoutException is an
        // InterruptedIOException too, but a timeout is an ordinary failure and falls back to the
        // full file.
        if (error instanceof StaleTarget || cancelled(progress)
            || error instanceof InterruptedIOException
            && !(error instanceof SocketTimeoutException)) throw error;
        fallback = true;
      } finally {
        // The patch file is removed whether or not applying it worked.
        Files.deleteIfExists(patch.toPath());
      }
    }
    if (!patchedTarget) {
      fetch(files, artifacts.apk, apk, fallback ? Phase.FALLBACK : Phase.FULL, progress);
      // Reports the verify phase with zero totals before the archive check, which can take a while
      // and has no byte count.
      signal(progress, Phase.VERIFY, 0, 0);
      check.verify(apk);
      signal(progress, Phase.VERIFY, artifacts.apk.bytes, artifacts.apk.bytes);
    }
    return apk;
  }

  /**
   * The files are deleted first because File.delete removes only an empty directory.
   */
  private static void cleanStage(File directory) {
    new File(directory, "update.apk").delete();
    new File(directory, "update.bpd").delete();
    directory.delete();
  }

  private static void downloadVerified(
      Context context, Release release, DownloadProgress progress) throws Exception {
    // Fails fast with StaleTarget if a newer latest() already replaced this release.
    requireCurrent(context, release);
    if (ready(context, release)) return;

    PackageInfo installed = installed(context);
    byte[] expected = signer(installed);
    File directory = new File(context.getFilesDir(), "verified-updates");
    Files.createDirectories(directory.toPath());
    File[] children = directory.listFiles();
    // Stage directories left behind by an interrupted earlier run are removed before a new one is
    // made.
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory() && child.getName().startsWith("stage-")) cleanStage(child);
      }
    }
    File stage = Files.createTempDirectory(directory.toPath(), "stage-").toFile();
    // Wraps the caller's progress so that every report also confirms the release is still the
    // recorded target.
    DownloadProgress checked = new DownloadProgress() {
      @Override
      public boolean cancelled() {
        return AppUpdates.cancelled(progress);
      }

      @Override
      public void transferred(Phase phase, int transferred, int total) throws IOException {
        requireCurrent(context, release);
        signal(progress, phase, transferred, total);
      }
    };
    try {
      String sourcePath = context.getApplicationInfo().sourceDir;
      File generatedApk = prepare(stage, sourcePath == null ? null : new File(sourcePath),
          installed.getLongVersionCode(), release.artifacts, AppUpdates::response,
          apk -> {
            // Parses the built APK and requires the installed package name, the release's version
            // code and the installed app's signer.
            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            verifyArchive(archive, installed.packageName, release.code, expected);
          }, checked);
      // Under the class lock, so ready() never sees the new file without its preference update,
      // and the target cannot change between the check and the move.
      synchronized (AppUpdates.class) {
        requireCurrent(context, release);
        if (cancelled(progress)) throw new InterruptedIOException();
        File target = verifiedFile(context, release.code, release.artifacts.apk.hash);
        Files.move(generatedApk.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        // commit() rather than apply() so a failed write is reported before the old files are
        // removed.
        if (!prefs(context).edit()
            .putLong("ready", release.code)
            .putString("readyHash", release.artifacts.apk.hash)
            .commit())
          throw new IOException("업데이트 파일을 저장하지 못했습니다.");
        File[] finalChildren = directory.listFiles();
        if (finalChildren != null) {
          for (File child : finalChildren) {
            // Removes older verified APKs; only plain files are deleted, and the stage directory
            // is handled in finally.
            if (child.isFile() && !child.equals(target)) child.delete();
          }
        }
      }
    } finally {
      cleanStage(stage);
    }
  }

  static String description(String installed, String latest, String notes) {
    return "현재 버전  " + installed + "\n최신 버전  " + latest + "\n\n" + changes(notes);
  }

  /**
   * Formats notes as bullet lines under a heading; null or blank notes give fixed text.
   */
  static String changes(String notes) {
    if (notes == null || notes.trim().isEmpty())
      return "이번 버전에서 바뀐 점\n세부 변경 내용이 제공되지 않았습니다.";
    StringBuilder builder = new StringBuilder("이번 버전에서 바뀐 점");
    String note = notes.trim();
    // Notes with line breaks or a leading bullet split per line; otherwise they split at
    // whitespace following the character 다 and a period. Example: "A다. B다." gives the items "A다."
    // and "B다.".
    String separator = note.contains("\n") || note.startsWith("• ")
        ? "\\r?\\n" : "(?<=다\\.)\\s+";
    for (String line : note.split(separator)) {
      // A leading "-" or "•" with following whitespace is dropped, so existing bullets are not
      // doubled.
      String item = line.trim().replaceFirst("^[-•]\\s+", "").trim();
      if (!item.isEmpty()) builder.append("\n• ").append(item);
    }
    return builder.toString();
  }

  static String installedChanges(Context context) {
    // Notes that latest() stored for version 22 win; the bundled asset, capped at 8 KiB, is read
    // only when none are stored.
    String notes = prefs(context).getString("notes/22", "");
    if (notes.isEmpty()) {
      try (InputStream input = context.getAssets().open("release-notes/22.txt");
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        copy(input, output, 8 * 1024);
        notes = output.toString("UTF-8");
      } catch (IOException ignored) {
      }
    }
    return changes(notes);
  }

  /**
   * True at most once per version, and only after the new promptedCode is committed to storage.
   */
  static synchronized boolean claimAutomaticPrompt(Context context, long version) {
    if (prefs(context).getLong("promptedCode", 0) >= version) return false;
    if (!prefs(context).edit().putLong("promptedCode", version).commit()) return false;
    // Clears the posted update notification, which uses id JOB, when the prompt covers the version
    // it announced.
    if (prefs(context).getLong("notifiedCode", 0) <= version) {
      context.getSystemService(NotificationManager.class).cancel(JOB);
    }
    return true;
  }


  /**
   * A positive expectedVersion means the caller expects that version to be published; if the
   * server does not report it yet, this throws so the caller can try again.
   */
  static void notifyPublished(Context context, long expectedVersion) throws Exception {
    if (!notificationsEnabled(context) || context.getPackageName().endsWith(".qa")) return;
    if (expectedVersion > 0 && expectedVersion <= installed(context).getLongVersionCode()) return;
    Release release = latest(context);
    if (release == null) {
      if (expectedVersion > 0) throw new IOException("최종 배포 정보를 다시 확인합니다.");
      return;
    }
    if (release.code < expectedVersion) throw new IOException("최종 배포 정보를 다시 확인합니다.");
    postReleaseNotification(context, release.code, release.version, release.notes);
  }

  static synchronized void postReleaseNotification(
      Context context, long version, String versionName, String notes) {
    // Skips versions below the accepted release, already notified, or already prompted.
    if (!notificationsEnabled(context)
        || version < prefs(context).getLong("highestVerifiedCode", 0)
        || version <= prefs(context).getLong("notifiedCode", 0)
        || version <= prefs(context).getLong("promptedCode", 0)) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        CHANNEL, "포토에디터 업데이트", NotificationManager.IMPORTANCE_DEFAULT));
    // CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity instead of stacking a
    // new one.
    PendingIntent openUpdate = PendingIntent.getActivity(context, 124,
        new Intent(context, MainActivity.class)
            .putExtra("releaseNotice", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String detail = notes == null || notes.isEmpty() ? "업데이트 내용을 확인하세요." : notes;
    // Uses id JOB, so a newer announcement replaces an older one.
    manager.notify(JOB, new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.face_editor)
        .setContentTitle("포토에디터 " + versionName + " 업데이트")
        .setContentText(detail)
        .setStyle(new Notification.BigTextStyle().bigText(detail))
        .setAutoCancel(true)
        .setContentIntent(openUpdate)
        .build());
    prefs(context).edit().putLong("notifiedCode", version).apply();
  }

  /**
   * Returns false only when no verified APK is ready for this version; true means it was handled,
   * even if the activity was closing or no installer could be opened.
   */
  static synchronized boolean install(Activity activity, long version) {
    if (!ready(activity, version)) return false;
    if (activity.isFinishing() || activity.isDestroyed()) return true;
    File apk = verifiedFile(
        activity, version, prefs(activity).getString("readyHash", ""));
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        // Without permission to install packages this opens the system settings page for this app
        // with request code 19.
        activity.startActivityForResult(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())), 19);
      } else {
        // The APK is shared through the app's FileProvider under the package name plus ".updates",
        // with read permission granted to the installer.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
      }
    } catch (ActivityNotFoundException error) {
      Toast.makeText(activity, "설치 화면을 열 수 없습니다.", Toast.LENGTH_LONG).show();
    }
    return true;
  }
}
