/*
 * The update jobs, from MainActivity and UpdateJob, against UpdateServer (the download server's
 * stand-in) reached through the JVM's proxy setting. The app is installed as build 21 (1.16) under
 * the test certificate in update-signer.p12; release 22 (1.17) is the build's own resource APK
 * signed with that key, and ArchiveSigners reads its signer as a phone's package parser would.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The ArchiveSigners shadow is what lets the app read the signer of a downloaded archive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveSigners.class)
public class UpdatesTest {
  /**
   * The full 1.17 archive; whether it was requested tells a full download apart from a patch.
   */
  private static final String RELEASE = "PhotoEditor-1.17-22.apk";
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Entry "app" of the keystore: its certificate becomes the installed app's signature, and its
   * key signs the release and, through serve, the update metadata.
   */
  private KeyStore.PrivateKeyEntry appKey;
  /**
   * The folder that UpdateServer publishes; it starts with the installed build under its 1.16
   * name.
   */
  private File folder;
  private UpdateServer server;

  @Before public void install() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(getClass().getResourceAsStream("/update-signer.p12"), "updates".toCharArray());
    appKey = (KeyStore.PrivateKeyEntry)
        store.getEntry("app", new KeyStore.PasswordProtection("updates".toCharArray()));
    PackageInfo installed =
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // Build 21 is what the app compares against the server's newest release.
    installed.setLongVersionCode(21);
    installed.versionName = "1.16";
    installed.signingInfo = new SigningInfo();
    shadowOf(installed.signingInfo).setSignatures(
        new Signature[] {new Signature(appKey.getCertificate().getEncoded())});
    // Needed so the job may post its notice.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    folder = temp.newFolder();
    Files.copy(new File(app.getApplicationInfo().sourceDir).toPath(),
        new File(folder, "PhotoEditor-1.16-21.apk").toPath());
  }

  @After public void stop() {
    // Only the tests that called serve have a server to close.
    if (server != null) server.close();
    // Clearing the proxy keeps later tests from sending requests to a port that is already closed.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Publishes 1.17: the installed archive signed with the app's key, its notes and a patch. */
  private File publish() throws Exception {
    File installed = new File(app.getApplicationInfo().sourceDir), release = new File(folder, RELEASE);
    // Signs the installed archive with appKey, giving a release whose signer matches the installed
    // one.
    try (ZipFile unsigned = new ZipFile(installed); OutputStream out = new FileOutputStream(release)) {
      new JarSigner.Builder(appKey.getPrivateKey(), CertificateFactory.getInstance("X.509")
          .generateCertPath(List.of(appKey.getCertificate()))).build().sign(unsigned, out);
    }
    // Two sentences of notes; the release dialog lists each as its own bullet.
    Files.writeString(new File(folder, "PhotoEditor-1.17-22.txt").toPath(),
        "사진 정리가 빨라졌다. 업데이트 안내를 고쳤다.");
    // The patch goes from build 21 to build 22 and is based on the installed archive.
    return UpdateServer.patch(folder, 21, installed, 22, release);
  }

  /**
   * The key signs the metadata the server sends; a different key is what the refusal test uses.
   */
  private void serve(PrivateKey key) throws Exception {
    server = new UpdateServer(folder, app.getPackageName(), key);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
  }

  /**
   * Up to 1000 rounds of 10 ms each, idling the main looper every round; the final assert turns a
   * timeout into a test failure instead of a hang.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  private static AlertDialog awaitDialog() throws InterruptedException {
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private UpdateJob runJob() throws InterruptedException {
    UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
    // Returning true means the work goes on asynchronously; the wait then lasts until the job
    // reports that it finished.
    assertTrue(job.onStartJob(null));
    await(() -> shadowOf(job).getIsJobFinished());
    return job;
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** Clicks the dialog's download and returns the activity that it then starts. */
  private static Intent download(Activity activity, AlertDialog dialog) throws Exception {
    while (shadowOf(activity).getNextStartedActivity() != null) {} // the gallery's own requests
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Peeks first so the intent stays queued until the wait is over.
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test public void scheduledJobNotifiesSignedRelease() throws Exception {
    serve(appKey.getPrivateKey());
    Robolectric.buildActivity(MainActivity.class).setup();
    // Opening the gallery schedules the update job under id 3701.
    assertEquals(UpdateJob.class.getName(),
        app.getSystemService(JobScheduler.class).getPendingJob(3701).getService().getClassName());
    // Publishing only after the first latest.json request means that launch check saw nothing
    // newer than 1.16.
    await(() -> server.requests.contains("latest.json"));
    publish();
    UpdateJob job = runJob();
    // A successful check asks for no reschedule.
    assertFalse(shadowOf(job).getIsRescheduleNeeded());
    // The notice uses the same id, 3701, as the job.
    Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3701);
    assertEquals("포토에디터 1.17 업데이트", notice.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(notice.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("releaseNotice", false));
  }

  @Test public void releaseDialogPatchesVerifiesAndInstalls() throws Exception {
    String patch = publish().getName();
    serve(appKey.getPrivateKey());
    // The releaseNotice extra makes the activity show the release dialog at once.
    Activity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(app, MainActivity.class).putExtra("releaseNotice", true)).setup().get();
    AlertDialog dialog = awaitDialog();
    assertTrue(find(shadowOf(dialog).getView(), TextView.class).getText().toString()
        .endsWith("최신 버전  1.17\n\n이번 버전에서 바뀐 점\n• 사진 정리가 빨라졌다.\n• 업데이트 안내를 고쳤다."));
    Intent settings = download(activity, dialog);
    // The first download asks for permission to install unknown apps, which is not yet granted at
    // this point.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Only RESULT_CANCELED comes back, so the app has to find the permission by checking it again,
    // not from the result code.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The installer is handed the archive through the app's ".updates" authority.
    assertEquals(app.getPackageName() + ".updates", installer.getData().getAuthority());
    assertTrue(server.requests.contains(patch));
    // Only the patch was fetched; the full archive was never requested.
    assertFalse(server.requests.contains(RELEASE));
    assertTrue(AppUpdates.ready(activity, 22));
  }

  @Test public void patchFailingItsChecksumFallsBackToFullDownload() throws Exception {
    File patch = publish();
    // Rewrites a byte near the end of the patch after it was published, and expects the full
    // release to be downloaded as well.
    try (RandomAccessFile file = new RandomAccessFile(patch, "rw")) {
      file.seek(file.length() - 8);
      file.write(~file.read());
    }
    serve(appKey.getPrivateKey());
    Activity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(app, MainActivity.class).putExtra("releaseNotice", true)).setup().get();
    download(activity, awaitDialog());
    assertTrue(AppUpdates.ready(activity, 22));
    assertTrue(server.requests.contains(patch.getName()));
    assertTrue(server.requests.contains(RELEASE));
  }

  @Test public void metadataSignedWithAnotherKeyIsRefused() throws Exception {
    publish();
    // Metadata signed with a fresh RSA key must not produce a notice, and the job asks to be
    // rescheduled.
    serve(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
    UpdateJob job = runJob();
    assertTrue(shadowOf(job).getIsRescheduleNeeded());
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3701));
  }

  @Test public void autoOffStopsAutomaticPrompt() throws Exception {
    publish();
    serve(appKey.getPrivateKey());
    Robolectric.buildActivity(MainActivity.class).setup();
    AlertDialog prompt = awaitDialog();
    // The prompt's switch turns automatic checks off, which cancels job 3701.
    find(shadowOf(prompt).getView(), Switch.class).performClick();
    prompt.dismiss();
    assertNull(app.getSystemService(JobScheduler.class).getPendingJob(3701));
    // A newer build appears; three bytes are enough because the test expects nothing to fetch it.
    Files.write(new File(folder, "PhotoEditor-1.18-23.apk").toPath(), new byte[] {1, 2, 3});
    // Clears the earlier prompt, so any dialog seen after this point would be a new one.
    ShadowAlertDialog.reset();
    Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    // Only the first launch's request reached the server, so the second launch made no check.
    assertEquals(1, server.requests.size());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
