/*
 * Defers one call into MainActivity. The constructor captures fourteen values, and run later
 * passes them in the same order to countReviewedPhoto.
 * Nothing is computed here, and no state is kept beyond these final references.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

final class ReviewAlbumTask implements Runnable {
    private final MainActivity activity;
    /**
     * Lists, maps and arrays are stored by reference, not copied. The callee therefore receives
     * them as they stand when run fires, including any changes made after the task was built.
     */
    private final List paths;
    private final int index;
    private final Map scans;
    private final List groups;
    private final List donors;
    private final Map scores;
    private final int[] counts;
    private final TextView title;
    private final TextView[] rows;
    private final TextView status;
    private final String[] names;
    private final LinearLayout container;
    private final AlertDialog dialog;
    private final Button button;

    ReviewAlbumTask(MainActivity activity, List paths, int index, Map scans, List groups, List donors, Map scores, int[] counts, TextView title, TextView[] rows, TextView status, String[] names, LinearLayout container, AlertDialog dialog, Button button) {
        this.activity = activity;
        this.paths = paths;
        this.index = index;
        this.scans = scans;
        this.groups = groups;
        this.donors = donors;
        this.scores = scores;
        this.counts = counts;
        this.title = title;
        this.rows = rows;
        this.status = status;
        this.names = names;
        this.container = container;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void run() {
        // Each call to run forwards the same references, so running the task twice repeats the
        // call with whatever those objects hold by then.
        activity.countReviewedPhoto(paths, index, scans, groups, donors, scores, counts, title, rows, status, names, container, dialog, button);
    }
}
