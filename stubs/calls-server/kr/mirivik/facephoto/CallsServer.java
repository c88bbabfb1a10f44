/*
 * Stand-in for the photo calls server, which cannot be had here. Tests only: the pom adds
 * stubs/calls-server to the test sources and keeps it out of the app. It keeps users, sessions,
 * friendships, invites and calls (ringing, accepted, rejected, ended) in memory and answers the
 * paths PhotoCallApi sends under the base it is given, over https on 127.0.0.1:
 *   POST /sessions {name}            a session for a new user of that name (the sign-in stand-in)
 *   GET  /incoming                   the newest ringing or accepted call to this user, or {}
 *   GET  /friends                    this user's friends
 *   POST /invites                    a one-week invite code of this user
 *   POST /invites/<code>/accept      makes this user and the inviter friends
 *   POST /calls {peer, video}        rings a friend
 *   GET  /calls/<id>/media           the call, and while it is live the media url and this user's
 *                                    room token (an HS256 JWT naming the room and the user)
 *   POST /calls/<id>/accept|reject   the callee's answer to a ringing call
 *   POST /calls/<id>/end             either side hangs up
 * Other paths answer 404, a missing or unknown session 401, a step the call's state refuses 409.
 * install() is the JVM setting that sends the app there: a ProxySelector routes the base's host to
 * a CONNECT tunnel in front of the server, and the default HttpsURLConnection socket factory trusts
 * the server's certificate, a self-signed one for that host that keytool makes at start. answer is
 * the same dispatch the HTTP handler uses, so a test can act as the other phone.
 */
package kr.mirivik.facephoto;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CallsServer implements AutoCloseable {
    /** An answer other than 200. */
    static final class Status extends Exception {
        final int code;

        Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private static final class Call {
        final String id, caller, callee;
        final boolean video;
        final long created = System.currentTimeMillis();
        String status = "ringing";

        Call(String id, String caller, String callee, boolean video) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.video = video;
        }
    }

    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    private static final Map<String, SSLContext> contexts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, String> inviters = new HashMap<>();
    private final Map<String, Long> invited = new HashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final String host, prefix, mediaUrl;
    private final byte[] mediaSecret = new byte[32];
    private final HttpsServer server;
    private final SSLContext tls;
    private final ServerSocket tunnel;
    private ProxySelector previousProxy;
    private SSLSocketFactory previousFactory;

    /** Serves base (such as BuildConfig.CALL_API_BASE); calls get rooms on the media server at mediaUrl. */
    CallsServer(String base, String mediaUrl) throws Exception {
        URI uri = URI.create(base);
        host = uri.getHost();
        prefix = uri.getPath();
        this.mediaUrl = mediaUrl;
        random.nextBytes(mediaSecret);
        tls = context(host);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(prefix.isEmpty() ? "/" : prefix, exchange -> {
            int code = 200;
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                text = answer(exchange.getRequestMethod(),
                        exchange.getRequestURI().getRawPath().substring(prefix.length()),
                        auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null,
                        body.isEmpty() ? null : new JSONObject(body)).toString();
            } catch (Status status) {
                code = status.code;
                text = "{}";
            } catch (JSONException e) {
                code = 400;
                text = "{}";
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        tunnel = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(this::tunnel, "calls-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    /** A key pair and self-signed certificate for host, made by the JDK's keytool once per run. */
    private static synchronized SSLContext context(String host) throws Exception {
        if (contexts.containsKey(host)) return contexts.get(host);
        File store = File.createTempFile("calls-server", ".p12");
        store.delete();
        try {
            Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "calls", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "calls-server", "-keypass", "calls-server")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "calls-server".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "calls-server".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            contexts.put(host, context);
            return context;
        } finally {
            store.delete();
        }
    }

    /** Each CONNECT is answered and then piped to the https server, whatever host it names. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> {
                    try (Socket in = client; Socket out = new Socket(
                            InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                        InputStream from = in.getInputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                            int b = from.read();
                            if (b < 0) return;
                            head.write(b);
                        }
                        if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) return;
                        in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                                .getBytes(StandardCharsets.ISO_8859_1));
                        Thread back = new Thread(() -> {
                            try {
                                out.getInputStream().transferTo(in.getOutputStream());
                            } catch (IOException ignored) {
                            }
                            try {
                                in.shutdownOutput();
                            } catch (IOException ignored) {
                            }
                        });
                        back.setDaemon(true);
                        back.start();
                        from.transferTo(out.getOutputStream());
                        out.shutdownOutput();
                        back.join();
                    } catch (IOException | InterruptedException ignored) {
                    }
                }, "calls-tunnel-connection").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Sends this JVM's connections to the base's host here until close. */
    void install() {
        previousProxy = ProxySelector.getDefault();
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        ProxySelector others = previousProxy;
        Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (host.equalsIgnoreCase(uri.getHost())) return List.of(proxy);
                return others == null ? List.of(Proxy.NO_PROXY) : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Override
    public void close() throws IOException {
        if (previousFactory != null) {
            ProxySelector.setDefault(previousProxy);
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        }
        server.stop(0);
        tunnel.close();
    }

    /** The state of a call, for a test to check what the app told the server. */
    synchronized String status(String id) {
        return calls.get(id).status;
    }

    /** The server's answer to one request by the holder of session (null without one). */
    synchronized JSONObject answer(String method, String path, String session, JSONObject body)
            throws Status, JSONException {
        String[] parts = path.split("/", -1);
        if ("POST".equals(method) && path.equals("/sessions")) {
            String name = body == null ? "" : body.optString("name").trim();
            if (name.isEmpty()) throw new Status(400);
            String user = token(12);
            names.put(user, name);
            friends.put(user, new LinkedHashSet<>());
            String token = token(32);
            sessions.put(token, user);
            return new JSONObject().put("session", token).put("user", person(user));
        }
        String me = session == null ? null : sessions.get(session);
        if (me == null) throw new Status(401);
        if ("GET".equals(method) && path.equals("/incoming")) {
            Call newest = null;
            for (Call call : calls.values()) {
                if (call.callee.equals(me)
                        && (call.status.equals("ringing") || call.status.equals("accepted"))) newest = call;
            }
            return newest == null ? new JSONObject() : new JSONObject().put("call", view(newest, me));
        }
        if ("GET".equals(method) && path.equals("/friends")) {
            JSONArray list = new JSONArray();
            for (String friend : friends.get(me)) list.put(person(friend));
            return new JSONObject().put("friends", list);
        }
        if ("POST".equals(method) && path.equals("/invites")) {
            String code = token(32);
            inviters.put(code, me);
            invited.put(code, System.currentTimeMillis());
            return new JSONObject().put("code", code);
        }
        if ("POST".equals(method) && parts.length == 4 && parts[1].equals("invites")
                && parts[3].equals("accept")) {
            String inviter = inviters.get(parts[2]);
            if (inviter == null || System.currentTimeMillis() - invited.get(parts[2]) > WEEK)
                throw new Status(404);
            if (inviter.equals(me)) throw new Status(409);
            friends.get(me).add(inviter);
            friends.get(inviter).add(me);
            return new JSONObject().put("friend", person(inviter));
        }
        if ("POST".equals(method) && path.equals("/calls")) {
            String peer = body == null ? "" : body.optString("peer");
            if (!friends.get(me).contains(peer)) throw new Status(404);
            Call call = new Call(token(16), me, peer, body.optBoolean("video"));
            calls.put(call.id, call);
            return new JSONObject().put("call", view(call, me));
        }
        if (parts.length != 4 || !parts[1].equals("calls")) throw new Status(404);
        Call call = calls.get(parts[2]);
        if (call == null || !(call.caller.equals(me) || call.callee.equals(me))) throw new Status(404);
        boolean live = call.status.equals("ringing") || call.status.equals("accepted");
        if ("GET".equals(method) && parts[3].equals("media")) {
            JSONObject media = new JSONObject().put("call", view(call, me));
            return live ? media.put("url", mediaUrl).put("token", roomToken(call, me)) : media;
        }
        if (!"POST".equals(method)) throw new Status(404);
        switch (parts[3]) {
            case "accept":
            case "reject":
                if (!call.callee.equals(me)) throw new Status(404);
                if (!call.status.equals("ringing")) throw new Status(409);
                call.status = parts[3].equals("accept") ? "accepted" : "rejected";
                break;
            case "end":
                if (!live) throw new Status(409);
                call.status = "ended";
                break;
            default:
                throw new Status(404);
        }
        return new JSONObject().put("call", view(call, me));
    }

    private JSONObject view(Call call, String me) throws JSONException {
        boolean incoming = call.callee.equals(me);
        return new JSONObject().put("id", call.id).put("incoming", incoming)
                .put("status", call.status).put("video", call.video)
                .put("peer", person(incoming ? call.caller : call.callee));
    }

    private JSONObject person(String user) throws JSONException {
        return new JSONObject().put("id", user).put("displayName", names.get(user));
    }

    /** What a LiveKit-style media server admits: the room of the call for this user, for six hours. */
    private String roomToken(Call call, String user) throws JSONException {
        long now = call.created / 1000;
        String head = base64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString());
        String claims = base64(new JSONObject().put("iss", "photo-calls").put("sub", user)
                .put("name", names.get(user)).put("nbf", now).put("exp", now + 6 * 3600)
                .put("video", new JSONObject().put("room", "call-" + call.id).put("roomJoin", true)
                        .put("canPublish", true).put("canSubscribe", true)).toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mediaSecret, "HmacSHA256"));
            byte[] signature = mac.doFinal((head + "." + claims).getBytes(StandardCharsets.UTF_8));
            return head + "." + claims + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
