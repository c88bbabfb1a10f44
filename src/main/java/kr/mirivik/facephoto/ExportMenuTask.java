/*
 * Defers a call into MovieActivity's refreshExportEstimate.
 * It carries a dialog, two int arrays with their Spinners, a selected index, an all flag, a
 * MovieSpace array and a summary view, in constructor order.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

final class ExportMenuTask implements Runnable {
    private final MovieActivity activity;
    private final AlertDialog dialog;
    private final int[] formats;
    private final Spinner formatSpinner;
    private final int[] qualities;
    private final Spinner qualitySpinner;
    /**
     * selected and all are fixed when the task is built. The arrays, Spinners and views are shared
     * references whose current state reaches the callee when run fires.
     */
    private final int selected;
    private final boolean all;
    private final MovieSpace[] spaces;
    private final TextView summary;

    ExportMenuTask(MovieActivity activity, AlertDialog dialog, int[] formats, Spinner formatSpinner, int[] qualities, Spinner qualitySpinner, int selected, boolean all, MovieSpace[] spaces, TextView summary) {
        this.activity = activity;
        this.dialog = dialog;
        this.formats = formats;
        this.formatSpinner = formatSpinner;
        this.qualities = qualities;
        this.qualitySpinner = qualitySpinner;
        this.selected = selected;
        this.all = all;
        this.spaces = spaces;
        this.summary = summary;
    }

    @Override
    public void run() {
        activity.refreshExportEstimate(dialog, formats, formatSpinner, qualities, qualitySpinner, selected, all, spaces, summary);
    }
}
