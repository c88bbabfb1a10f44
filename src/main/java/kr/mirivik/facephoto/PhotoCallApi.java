/*
 * The calls server's client on BuildConfig.CALL_API_BASE. The session the server issued is kept in
 * the app's private "photo-calls" preferences, so every instance, from the Application, an activity
 * or a push, sees the same one; its value is also the marker callers compare to notice a replaced
 * session. get and post send it as a bearer token and return the JSON body (an empty body reads as
 * {}); any status outside 2xx throws Failure with that status, 401 meaning the session is dead and
 * 404 or 409 a call that has ended. signIn asks the server for a session for a name. Every request
 * blocks, so callers run them on a background thread.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class PhotoCallApi {
    /** A response the server refused, with its HTTP status. */
    static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private static final String SESSION = "session";
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    PhotoCallApi(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences("photo-calls", Context.MODE_PRIVATE);
    }

    static String callPath(String id, String action) {
        return "/calls/" + Uri.encode(id) + "/" + action;
    }

    boolean hasSession() {
        return !sessionMarker().isEmpty();
    }

    /** The current session, or "" without one. */
    String sessionMarker() {
        return prefs.getString(SESSION, "");
    }

    /** Drops the session only while it is still the one the caller saw. */
    boolean clearIfCurrent(String marker) {
        synchronized (LOCK) {
            if (marker.isEmpty() || !marker.equals(sessionMarker())) return false;
            prefs.edit().remove(SESSION).commit();
            return true;
        }
    }

    /** Asks the server for a session in this name and keeps it, replacing any earlier one. */
    void signIn(String name) throws IOException, JSONException {
        String session = send("POST", "/sessions", new JSONObject().put("name", name), "")
                .getString("session");
        synchronized (LOCK) {
            prefs.edit().putString(SESSION, session).commit();
        }
    }

    JSONObject get(String path) throws IOException, JSONException {
        return send("GET", path, null, sessionMarker());
    }

    JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        return send("POST", path, body, sessionMarker());
    }

    private static JSONObject send(String method, String path, JSONObject body, String session)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(BuildConfig.CALL_API_BASE + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (!session.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + session);
            if ("POST".equals(method)) {
                byte[] bytes = (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new Failure(status);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            }
            String json = text.toString("UTF-8").trim();
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } finally {
            connection.disconnect();
        }
    }
}
