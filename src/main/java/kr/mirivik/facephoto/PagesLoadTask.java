/*
 * Defers a call on a MainActivity.Pages instance rather than on the activity. run passes the
 * loaded flag, container, two bitmaps, two path strings, two URIs, the dialog and the cached flag
 * to that owner's addPage.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

final class PagesLoadTask implements Runnable {
    private final MainActivity.Pages owner;
    /**
     * The AtomicBoolean is the same object the creator holds. A value set through it by the
     * callee, or by another thread, is visible to every holder.
     */
    private final AtomicBoolean loaded;
    private final LinearLayout container;
    private final Bitmap thumb;
    private final Bitmap preview;
    private final String path;
    private final String previewPath;
    private final Uri uri;
    private final Uri previewUri;
    private final AlertDialog dialog;
    private final boolean cached;

    PagesLoadTask(MainActivity.Pages owner, AtomicBoolean loaded, LinearLayout container, Bitmap thumb, Bitmap preview, String path, String previewPath, Uri uri, Uri previewUri, AlertDialog dialog, boolean cached) {
        this.owner = owner;
        this.loaded = loaded;
        this.container = container;
        this.thumb = thumb;
        this.preview = preview;
        this.path = path;
        this.previewPath = previewPath;
        this.uri = uri;
        this.previewUri = previewUri;
        this.dialog = dialog;
        this.cached = cached;
    }

    @Override
    public void run() {
        owner.addPage(loaded, container, thumb, preview, path, previewPath, uri, previewUri, dialog, cached);
    }
}
