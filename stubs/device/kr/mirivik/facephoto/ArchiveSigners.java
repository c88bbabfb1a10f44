/*
 * Stand-in for the phone's package parser where Robolectric cannot do its part: reading the signers
 * of an APK file (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES). Robolectric parses the
 * archive's manifest for real, but the platform's signature verifiers map the file in a way the JVM
 * refuses, so every signed archive would fail. A device replacement for runs only, compiled with the
 * tests, and a test puts it in with @Config(shadows = ArchiveSigners.class). It takes package and
 * version from Robolectric's parser and the signer from the archive's JAR signature, verified by the
 * JDK: every entry outside META-INF/ must be signed by one and the same certificate. An unsigned,
 * partly signed or altered archive gives null, as a phone refuses to parse it.
 */
package kr.mirivik.facephoto;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info =
        super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
    if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
    Certificate signer = null;
    try (JarFile jar = new JarFile(path, true)) {
      byte[] buffer = new byte[64 * 1024];
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // The JDK checks an entry's digest as it is read to the end; its signers are known then.
        try (InputStream input = jar.getInputStream(entry)) {
          while (input.read(buffer) != -1) {}
        }
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers == null || signers.length != 1) return null;
        Certificate certificate = signers[0].getSignerCertPath().getCertificates().get(0);
        if (signer != null && !signer.equals(certificate)) return null;
        signer = certificate;
      }
      if (signer == null) return null;
      info.signingInfo = new SigningInfo();
      Shadow.<ShadowSigningInfo>extract(info.signingInfo)
          .setSignatures(new Signature[] {new Signature(signer.getEncoded())});
      return info;
    } catch (Exception unreadable) {
      return null;
    }
  }
}
