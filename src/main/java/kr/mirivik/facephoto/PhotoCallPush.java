/*
 * Creates the incoming-call notification channel and posts a call notification when a push
 * announces a call. incoming() does not trust the push alone. It checks notification permission,
 * fetches the current incoming call from the server, and notifies only when that call is still
 * ringing and carries the advertised id. ringing() and caller() read fields from that call JSON.
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

/** Gates and presents the best-effort incoming call notification. */
final class PhotoCallPush {
    static final String CHANNEL = "photo-calls";
    /**
     * One fixed id, so a new call replaces any earlier call notification and clear() cancels it.
     */
    private static final int NOTIFICATION = 52611;

    private PhotoCallPush() {}

    /** Creates the call channel and registers for call pushes when notifications are allowed. */
    static void register(Context context) {
        if (!ReleasePush.supportsCallNotifications()) return;
        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "친구의 전화", NotificationManager.IMPORTANCE_HIGH));
        if (allowed(context, manager)) ReleasePush.registerCalls(context);
    }

    static boolean notificationsEnabled(Context context) {
        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        return manager != null && allowed(context, manager);
    }

    private static boolean allowed(Context context, NotificationManager manager) {
        // From API 33 posting needs the runtime permission; a channel not yet created counts as
        // allowed, but one the user set to none does not.
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance()
                != NotificationManager.IMPORTANCE_NONE);
    }

    /** Cancels the incoming call notification. */
    static void clear(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION);
    }

    /**
     * Fetches a fresh server snapshot and notifies only for the advertised call id.
     */
    static void incoming(Context context, String advertisedId) {
        // Null ids and ids over 64 characters are dropped before any network or notification work.
        if (advertisedId == null || advertisedId.length() > 64) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !allowed(context, manager)) return;
        try {
            PhotoCallApi api = new PhotoCallApi(context);
            if (!api.hasSession()) return;
            JSONObject call = api.get("/incoming").optJSONObject("call");
            // A stale push, an answered call or a different call id posts nothing.
            if (!ringing(call) || !advertisedId.equals(call.optString("id"))) return;
            // Created here too because incoming() may run before register(); recreating an
            // existing channel does not lower an importance the user set.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "친구의 전화", NotificationManager.IMPORTANCE_HIGH));
            String title = call.optBoolean("video")
                    ? "영상통화가 왔습니다" : "음성통화가 왔습니다";
            // The notification id doubles as the request code, so FLAG_UPDATE_CURRENT reuses one
            // PendingIntent that brings the existing call screen forward.
            PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION,
                    new Intent(context, PhotoCallsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            // Alerts once, is dismissed when tapped, and removes itself after 30 seconds.
            manager.notify(NOTIFICATION, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle(title)
                    .setContentText(caller(call) + " · 눌러서 응답")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(open).setOnlyAlertOnce(true)
                    .setAutoCancel(true).setTimeoutAfter(30_000).build());
        } catch (Exception ignored) {
            // Best effort: failures leave no notification.
        }
    }

    static boolean ringing(JSONObject call) {
        return call != null && call.optBoolean("incoming")
                && "ringing".equals(call.optString("status"));
    }

    static String caller(JSONObject call) {
        JSONObject peer = call.optJSONObject("peer");
        // Falls back to a generic friend label when the peer object or its displayName is missing.
        return peer == null ? "친구" : peer.optString("displayName", "친구");
    }
}
