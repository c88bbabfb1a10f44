/*
 * Defers a single call to MainActivity's
 * showReviewPage. It passes a position, label, total,
 * item list, cell views, and a start, end and limit captured when the task is built.
 */
package kr.mirivik.facephoto;

import android.widget.TextView;

import java.util.List;

final class ReviewAlbumUpdateTask implements Runnable {
    private final MainActivity activity;
    private final int position;
    private final TextView label;
    private final int total;
    private final List items;
    /**
     * cells and items are shared by reference with the code that built the task. The int values
     * are copies fixed at construction.
     */
    private final TextView[] cells;
    private final int start;
    private final int end;
    private final int limit;

    ReviewAlbumUpdateTask(MainActivity activity, int position, TextView label, int total, List items, TextView[] cells, int start, int end, int limit) {
        this.activity = activity;
        this.position = position;
        this.label = label;
        this.total = total;
        this.items = items;
        this.cells = cells;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    @Override
    public void run() {
        activity.showReviewPage(position, label, total, items, cells, start, end, limit);
    }
}
