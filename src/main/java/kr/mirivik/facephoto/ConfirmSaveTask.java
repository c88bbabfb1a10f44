/*
 * Defers a call to MainActivity's refreshSaveEstimate. It
 * carries the flags, entries, sizes, lookup map, two text views and two long arrays captured at
 * construction.
 */
package kr.mirivik.facephoto;

import android.widget.TextView;

import java.util.List;
import java.util.Map;

final class ConfirmSaveTask implements Runnable {
    private final MainActivity activity;
    private final boolean[] flags;
    private final List entries;
    private final int[] sizes;
    private final Map lookup;
    private final TextView countView;
    /**
     * totals and prevTotals are separate long arrays passed by reference. The callee can write
     * into them in place, and any other holder of the same arrays sees those writes.
     */
    private final long[] totals;
    private final TextView sizeView;
    private final long[] prevTotals;

    ConfirmSaveTask(MainActivity activity, boolean[] flags, List entries, int[] sizes, Map lookup, TextView countView, long[] totals, TextView sizeView, long[] prevTotals) {
        this.activity = activity;
        this.flags = flags;
        this.entries = entries;
        this.sizes = sizes;
        this.lookup = lookup;
        this.countView = countView;
        this.totals = totals;
        this.sizeView = sizeView;
        this.prevTotals = prevTotals;
    }

    @Override
    public void run() {
        activity.refreshSaveEstimate(flags, entries, sizes, lookup, countView, totals, sizeView, prevTotals);
    }
}
