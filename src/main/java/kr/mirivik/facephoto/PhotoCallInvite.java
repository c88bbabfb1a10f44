/*
 * Builds and sends invite messages and pulls invite codes out of incoming deep links. share() asks
 * the server for a code and sends a link only if the code is well formed. pending() reads the
 * launching intent, stores a valid code in private preferences with its receipt time, and returns
 * it until it is more than a week old. Sending goes through SMS or a share chooser, falling back
 * from SMS to the chooser.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.util.regex.Pattern;

/** Creates, shares and persists one-week invite links. */
final class PhotoCallInvite {
    /**
     * 20 to 128 URL-safe characters; slashes are excluded, so a code can never reach into further
     * path segments.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{20,128}");
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    private PhotoCallInvite() {}

    static void share(PhotoCallsActivity host, boolean sms) {
        host.request("/invites", null, response -> {
            String code = response.optString("code");
            // An empty or malformed code from the server shows a toast instead of sending a broken
            // link.
            if (!CODE.matcher(code).matches()) {
                Toast.makeText(host, "초대 링크를 만들 수 없습니다.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            send(host, sms, "뷰티포인트 친구 초대",
                    "뷰티포인트 포토에디터에서 친구가 되어 주세요. 앱을 처음 설치했다면 설치 후 이 링크를 다시 열어 친구 요청을 보내세요. 링크는 7일 동안 유효합니다.\n"
                    + BuildConfig.CALL_INVITE_BASE
                    + code);
        });
    }

    static void shareCall(Activity host, boolean sms) {
        // Keeps the scheme and host of the invite base but replaces its path with the open path.
        Uri fallback = Uri.parse(
                BuildConfig.CALL_INVITE_BASE)
                .buildUpon().path("/photocalls/open").build();
        send(host, sms, "뷰티포인트 통화 초대",
                "앱에서 받은 전화를 확인해 주세요.\n" + fallback);
    }

    private static void send(
            Activity host,
            boolean sms,
            String subject,
            String text) {
        Intent intent = sms
                ? new Intent(
                Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                .putExtra("sms_body", text)
                : Intent.createChooser(
                new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                        .putExtra(Intent.EXTRA_TEXT, text),
                "초대 링크 보내기");
        try {
            host.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no SMS app the same text goes to the generic chooser; the recursion ends there
            // because sms is false.
            if (!sms) Toast.makeText(host, "링크를 보낼 앱이 없습니다.", Toast.LENGTH_SHORT).show();
            else send(host, false, subject, text);
        }
    }

    /** Returns one canonical invite code, or null for any non-invite URI. */
    static String codeFrom(Uri uri, String packageName) {
        // Any query or fragment disqualifies the URI, so only the bare path can carry the code.
        if (uri == null || uri.getEncodedQuery() != null
                || uri.getEncodedFragment() != null) return null;
        String prefix = null;
        Uri https = Uri.parse(BuildConfig.CALL_INVITE_BASE);
        // Two forms are accepted: https on the invite host under its invite path, or the app's
        // packageName.invite scheme with authority invite and prefix slash.
        if ("https".equals(uri.getScheme())
                && https.getEncodedAuthority().equals(uri.getEncodedAuthority())) {
            prefix = https.getEncodedPath();
        } else if ((packageName + ".invite").equals(uri.getScheme())
                && "invite".equals(uri.getEncodedAuthority())) {
            prefix = "/";
        } else return null;
        String path = uri.getEncodedPath();
        if (path == null || !path.startsWith(prefix)) return null;
        String code = path.substring(prefix.length());
        return CODE.matcher(code).matches() ? code : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("photo-call-invitation", Context.MODE_PRIVATE);
    }

    /** Persists an invite deep link, then returns the stored code while it is unexpired. */
    static String pending(Activity host) {
        Intent intent = host.getIntent();
        SharedPreferences prefs = prefs(host);
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            String code = codeFrom(intent.getData(), host.getPackageName());
            // The launch intent is replaced with a plain one so the same deep link is not handled
            // again, even when its code was invalid.
            host.setIntent(new Intent(host, PhotoCallsActivity.class));
            if (code != null) {
                prefs.edit().putString("code", code).putLong("received", System.currentTimeMillis())
                        .apply();
                return code;
            }
        }
        // A missing timestamp reads as 0, giving a huge age that clears the store; a negative age
        // from a clock set back is also cleared.
        long age = System.currentTimeMillis() - prefs.getLong("received", 0);
        if (age < 0 || age > WEEK) {
            clear(host);
            return null;
        }
        return prefs.getString("code", null);
    }

    static void clear(Activity host) {
        prefs(host).edit().clear().apply();
    }
}
