/*
 * Defers one call into MainActivity. The constructor records a face index, two int arrays, a
 * bitmap, a PortraitEngine.Scan, two URIs, width, height, rotation, a tag list, a mode, a dialog,
 * labels and a CompareView. run then hands them unchanged to
 * showFeatureCheck.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

final class InspectFeaturesTask implements Runnable {
    private final MainActivity activity;
    private final int faceIndex;
    /**
     * boxes and landmarks are int arrays held by reference. The callee sees their contents as they
     * are when run fires, not when the task was constructed.
     */
    private final int[] boxes;
    private final Bitmap bitmap;
    private final PortraitEngine.Scan scan;
    private final int[] landmarks;
    private final Uri sourceUri;
    private final int width;
    private final int height;
    private final int rotation;
    private final Uri outputUri;
    private final List tags;
    private final int mode;
    private final AlertDialog dialog;
    private final String[] labels;
    private final CompareView compareView;

    InspectFeaturesTask(MainActivity activity, int faceIndex, int[] boxes, Bitmap bitmap, PortraitEngine.Scan scan, int[] landmarks, Uri sourceUri, int width, int height, int rotation, Uri outputUri, List tags, int mode, AlertDialog dialog, String[] labels, CompareView compareView) {
        this.activity = activity;
        this.faceIndex = faceIndex;
        this.boxes = boxes;
        this.bitmap = bitmap;
        this.scan = scan;
        this.landmarks = landmarks;
        this.sourceUri = sourceUri;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.outputUri = outputUri;
        this.tags = tags;
        this.mode = mode;
        this.dialog = dialog;
        this.labels = labels;
        this.compareView = compareView;
    }

    @Override
    public void run() {
        // The argument order matches the constructor's parameter order exactly. Adding or
        // reordering a captured value means changing the constructor, the fields and this call
        // together.
        activity.showFeatureCheck(faceIndex, boxes, bitmap, scan, landmarks, sourceUri, width, height, rotation, outputUri, tags, mode, dialog, labels, compareView);
    }
}
