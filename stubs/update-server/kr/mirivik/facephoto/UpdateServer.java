/*
 * Stand-in for the app's download server (http://downloads.example/downloads/photoeditor/), which
 * cannot be had here. It is a replacement for runs only: the pom compiles stubs/update-server with
 * the tests, not into the app. It listens on 127.0.0.1 at a free port, and a run points the JVM's
 * proxy setting (http.proxyHost, http.proxyPort) at it, so AppUpdates keeps its host name. It serves
 * one folder, laid out as a publisher fills it: each release's PhotoEditor-<name>-<code>.apk, its
 * -<abi>.apk variants, optional PhotoEditor-<name>-<code>.txt notes, and the
 * PhotoEditor-<from>-to-<to>-<src12>-<dst12>.bpd patches that patch() writes. latest.json is made
 * on every request from the release with the highest code: size and SHA-256 of its APK and
 * variants, and each patch to it whose source APK (by code and hash prefix, in the folder) and
 * target are found; the payload is signed SHA256withRSA with the key the run gives. Other names are
 * the folder's files or 404. Each name served or refused is added to requests once answered.
 */
package kr.mirivik.facephoto;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateServer implements AutoCloseable {
  private static final String PATH = "/downloads/photoeditor/";
  private static final Pattern APK =
      Pattern.compile("PhotoEditor-([0-9]+(?:\\.[0-9]+)*)-([0-9]+)(?:-([a-z0-9_-]+))?\\.apk");
  private static final Pattern PATCH =
      Pattern.compile("PhotoEditor-([0-9]+)-to-([0-9]+)-([0-9a-f]{12})-([0-9a-f]{12})\\.bpd");
  /** Source blocks of this many bytes are indexed; a target run matching one becomes a copy. */
  private static final int BLOCK = 64;

  final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final File folder;
  private final String packageName;
  private final PrivateKey key;
  private final HttpServer server;

  UpdateServer(File folder, String packageName, PrivateKey key) throws IOException {
    this.folder = folder;
    this.packageName = packageName;
    this.key = key;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(PATH, exchange -> {
      String name = exchange.getRequestURI().getPath().substring(PATH.length());
      File file = new File(folder, name);
      byte[] body = null;
      try {
        if (name.equals("latest.json")) body = latest();
        else if (!name.contains("/") && file.isFile()) body = Files.readAllBytes(file.toPath());
      } catch (Exception error) {
        throw new IOException(error);
      }
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
      requests.add(name);
    });
    server.start();
  }

  int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private byte[] latest() throws Exception {
    Matcher newest = null;
    for (String name : folder.list()) {
      Matcher apk = APK.matcher(name);
      if (apk.matches() && apk.group(3) == null
          && (newest == null || Long.parseLong(apk.group(2)) > Long.parseLong(newest.group(2))))
        newest = apk;
    }
    String version = newest.group(1), code = newest.group(2);
    String base = "PhotoEditor-" + version + "-" + code;
    File notes = new File(folder, base + ".txt");
    JSONObject meta = describe(new JSONObject(), new File(folder, base + ".apk"))
        .put("package", packageName)
        .put("versionCode", Long.parseLong(code))
        .put("versionName", version)
        .put("notes", notes.isFile() ? Files.readString(notes.toPath()) : "");
    JSONArray variants = new JSONArray();
    JSONArray patches = new JSONArray();
    for (String name : folder.list()) {
      Matcher apk = APK.matcher(name);
      if (apk.matches() && apk.group(3) != null && name.startsWith(base + "-"))
        variants.put(describe(new JSONObject().put("abi", apk.group(3)), new File(folder, name)));
      Matcher patch = PATCH.matcher(name);
      if (!patch.matches() || !patch.group(2).equals(code)) continue;
      String source = find(patch.group(1), patch.group(3)), target = find(code, patch.group(4));
      if (source != null && target != null)
        patches.put(describe(new JSONObject(), new File(folder, name))
            .put("fromCode", Long.parseLong(patch.group(1)))
            .put("fromSha256", source)
            .put("format", "bpd1")
            .put("targetSha256", target));
    }
    byte[] payload = meta.put("variants", variants).put("patches", patches).toString()
        .getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(key);
    signer.update(payload);
    return new JSONObject()
        .put("payload", Base64.getEncoder().encodeToString(payload))
        .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
        .toString().getBytes(StandardCharsets.UTF_8);
  }

  /** The Base64 SHA-256 of the folder's APK of that code whose hex hash starts with prefix. */
  private String find(String code, String prefix) throws Exception {
    for (String name : folder.list()) {
      Matcher apk = APK.matcher(name);
      if (!apk.matches() || !apk.group(2).equals(code)) continue;
      byte[] hash = sha256(Files.readAllBytes(new File(folder, name).toPath()));
      if (hex(hash).startsWith(prefix)) return Base64.getEncoder().encodeToString(hash);
    }
    return null;
  }

  private static JSONObject describe(JSONObject entry, File file) throws Exception {
    byte[] bytes = Files.readAllBytes(file.toPath());
    return entry.put("file", file.getName()).put("bytes", bytes.length)
        .put("sha256", Base64.getEncoder().encodeToString(sha256(bytes)));
  }

  private static byte[] sha256(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }

  private static String hex(byte[] hash) {
    return String.format("%064x", new BigInteger(1, hash));
  }

  /**
   * The publisher's side: writes into folder the BPD1 patch that rebuilds to from from, named for
   * the two codes and hashes. The body (gzip) is the magic "BPD1", then commands: 1 copies
   * offset/length bytes of the source, 2 carries length literal bytes, 0 ends; numbers are
   * big-endian 32-bit. Target runs that start with an indexed source block are copied as far as
   * they match; the bytes between them are literals.
   */
  static File patch(File folder, long fromCode, File from, long toCode, File to) throws Exception {
    byte[] source = Files.readAllBytes(from.toPath()), target = Files.readAllBytes(to.toPath());
    Map<ByteBuffer, Integer> blocks = new HashMap<>();
    for (int i = 0; i + BLOCK <= source.length; i += BLOCK)
      blocks.putIfAbsent(ByteBuffer.wrap(source, i, BLOCK).slice(), i);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    out.writeInt(0x42504431);
    int literal = 0;
    for (int i = 0; i < target.length; ) {
      Integer at = i + BLOCK <= target.length
          ? blocks.get(ByteBuffer.wrap(target, i, BLOCK).slice()) : null;
      if (at == null) {
        i++;
        continue;
      }
      int length = 0;
      while (i + length < target.length && at + length < source.length
          && source[at + length] == target[i + length]) length++;
      literal(out, target, literal, i);
      out.writeByte(1);
      out.writeInt(at);
      out.writeInt(length);
      literal = i += length;
    }
    literal(out, target, literal, target.length);
    out.writeByte(0);
    File patch = new File(folder, "PhotoEditor-" + fromCode + "-to-" + toCode + "-"
        + hex(sha256(source)).substring(0, 12) + "-" + hex(sha256(target)).substring(0, 12) + ".bpd");
    try (OutputStream file = new GZIPOutputStream(new FileOutputStream(patch))) {
      body.writeTo(file);
    }
    return patch;
  }

  private static void literal(DataOutputStream out, byte[] target, int start, int end)
      throws IOException {
    if (start == end) return;
    out.writeByte(2);
    out.writeInt(end - start);
    out.write(target, start, end - start);
  }
}
