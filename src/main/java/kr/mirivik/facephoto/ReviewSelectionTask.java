/*
 * A Runnable that stores a GalleryHome and seven values given at construction. run() passes those
 * values, in the same order, to renderReviewList on
 * that home.
 */
package kr.mirivik.facephoto;

import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;
import java.util.Set;

public final class ReviewSelectionTask implements Runnable {
    public final GalleryHome home;
    public final List items;
    public final Spinner spinner;
    public final List chosen;
    public final List albumKeys;
    public final ListView listView;
    public final Set ids;
    public final Runnable onDone;

    public ReviewSelectionTask(GalleryHome home, List items, Spinner spinner, List chosen, List albumKeys, ListView listView, Set ids, Runnable onDone) {
        this.home = home;
        this.items = items;
        this.spinner = spinner;
        this.chosen = chosen;
        this.albumKeys = albumKeys;
        this.listView = listView;
        this.ids = ids;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // Every run forwards the same objects, so changes made to the lists or set between runs
        // are visible to the callee.
        this.home.renderReviewList(this.items, this.spinner, this.chosen, this.albumKeys, this.listView, this.ids, this.onDone);
    }
}
