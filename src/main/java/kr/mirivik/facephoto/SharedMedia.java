/*
 * Turns an incoming view or share intent into gallery items for shared images and videos. accepts
 * tells whether an intent's action is one read handles; read gathers candidate URIs, drops those
 * it will not open, resolves a display name and MIME type for each, and keeps only image and video
 * types. Items come back in intent order without duplicates, and a URI whose lookup throws is
 * skipped instead of failing the whole list.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class SharedMedia {
    static boolean accepts(Intent intent) {
        String action = intent.getAction(); return Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    static List<GalleryHome.Item> read(Context context, Intent intent) {
        // Keeps arrival order and drops repeats when clip data and EXTRA_STREAM name the same URI.
        LinkedHashSet<Uri> source = new LinkedHashSet<>();
        // The data URI may be null here; the loop below skips it.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) source.add(intent.getData());
        else {
            if (intent.getClipData() != null)
                for (int i = 0; i < intent.getClipData().getItemCount(); i++)
                    source.add(intent.getClipData().getItemAt(i).getUri());
            Object stream = intent.getExtras() == null ? null
                    : intent.getExtras().get(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) source.add((Uri) stream);
            // EXTRA_STREAM may hold a list; entries that are not Uri are ignored.
            if (stream instanceof List) for (Object candidate : (List<?>) stream)
                if (candidate instanceof Uri) source.add((Uri) candidate);
        }
        List<GalleryHome.Item> items = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        for (Uri uri : source) {
            // Only content URIs are read, and authorities starting with this app's package name
            // plus a dot are skipped.
            if (uri == null || !"content".equals(uri.getScheme())
                    || uri.getAuthority() == null || uri.getAuthority().startsWith(context.getPackageName() + "."))
                continue;
            try {
                // The last path segment is the name used when the provider supplies no
                // DISPLAY_NAME.
                String display = uri.getLastPathSegment(), mime = context.getContentResolver().getType(uri);
                try {
                    try (Cursor cursor = context.getContentResolver().query(uri,
                            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                            display = cursor.getString(0);
                    }
                } catch (RuntimeException ignored) {}
                if (display == null) display = "공유 파일";
                // These three types are replaced by the guess from the display name.
                if ("application/vnd.rn-realmedia".equals(mime)
                        || "application/vnd.rn-realmedia-vbr".equals(mime)
                        || "application/mxf".equals(mime)) mime = NetworkShare.mime(display);
                // Generic or wildcard types also fall back to the name; the intent's own type is
                // used only for a single URI, since it covers the whole share.
                if (mime == null || mime.equals("application/octet-stream") || mime.startsWith("*")) {
                    mime = NetworkShare.mime(display);
                    if (mime == null && source.size() == 1) mime = intent.getType();
                }
                if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) continue;
                items.add(new GalleryHome.Item(uri, display, "shared", "공유 파일",
                        mime.startsWith("video/"), 0, 0, zone));
            } catch (RuntimeException ignored) {}
        }
        return items;
    }
}
