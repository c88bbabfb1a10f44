/*
 * Acts as a dialog click listener for MovieActivity. It holds two int arrays and two Spinners, and
 * forwards each click to saveAndExport.
 */
package kr.mirivik.facephoto;

import android.content.DialogInterface;
import android.widget.Spinner;

final class ExportMenuClickListener implements DialogInterface.OnClickListener {
    private final MovieActivity activity;
    private final int[] formats;
    private final Spinner formatSpinner;
    private final int[] qualities;
    private final Spinner qualitySpinner;

    ExportMenuClickListener(MovieActivity activity, int[] formats, Spinner formatSpinner, int[] qualities, Spinner qualitySpinner) {
        this.activity = activity;
        this.formats = formats;
        this.formatSpinner = formatSpinner;
        this.qualities = qualities;
        this.qualitySpinner = qualitySpinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and which values supplied by the click are appended after the captured
        // values. The callee thus receives both the stored state and which button fired.
        activity.saveAndExport(formats, formatSpinner, qualities, qualitySpinner, dialog, which);
    }
}
