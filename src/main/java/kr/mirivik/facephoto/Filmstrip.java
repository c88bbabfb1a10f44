/*
 * Shows the current album as a horizontal row of tap-to-select thumbnails. Tiles are built lazily
 * once the view is shown and sized. visible() loads thumbnails only for tiles near the viewport,
 * on one background thread, and posts each result back to the view thread. There the result is
 * cached and may be recropped around a face box recorded by face(). epoch is advanced by
 * cancelLoads(), and a load whose captured epoch no longer matches is discarded. This covers album
 * changes, hiding and close(). setOverrides() adds a dot to photos with individual corrections.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.mlkit.vision.face.FaceContour;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** A horizontal strip of photo thumbnails that switches the active photo and marks per-photo corrections. */
final class Filmstrip extends HorizontalScrollView {
    /**
     * Receives the tapped index. The strip does not change its own highlight on tap, so the caller
     * must call select().
     */
    interface Selection { void select(int index); }

    final List<Uri> album = new ArrayList<>();
    final Selection selection;
    final LinearLayout tiles;
    /**
     * A single thread, so at most one thumbnail decodes at a time.
     */
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Pending loads per URI, which stops the same thumbnail from being submitted twice; it is
     * cleared by cancelLoads().
     */
    final Map<Uri, Future<?>> queued = new HashMap<>();
    /**
     * Face boxes as fractions of the image size. album() keeps entries for URIs that are still
     * present.
     */
    final Map<Uri, RectF> faces = new HashMap<>();
    /**
     * Uses the default per-entry size, so this holds up to 72 bitmaps; it is not cleared when the
     * album changes.
     */
    final LruCache<Uri, Bitmap> cache = new LruCache<>(72);
    private final Set<Uri> overrides = new HashSet<>();
    int selected = -1;
    /**
     * Increased by cancelLoads(). Each load captures it, and its result is dropped if it no longer
     * matches.
     */
    int epoch;
    boolean closed;

    Filmstrip(Context context, Selection selection) {
        super(context);
        this.selection = selection;
        setHorizontalScrollBarEnabled(false);
        tiles = new LinearLayout(context);
        tiles.setGravity(Gravity.CENTER);
        tiles.setPadding(dp(10), 0, dp(4), 0);
        addView(tiles);
        setFillViewport(true);
    }

    /**
     * Remarks the union of the old and new sets, so both removed and added URIs update. URIs not
     * in the album are ignored.
     */
    void setOverrides(Set<Uri> values) { if (!overrides.equals(values)) {
        Set<Uri> changed = new HashSet<>(overrides); changed.addAll(values); overrides.clear(); overrides.addAll(values);
        for (Uri uri : changed) { int i = album.indexOf(uri); if (i >= 0) mark(i); }
    } }
    /**
     * Returns early for tiles not yet built; buildTiles() calls mark() itself. Corrected photos
     * get an extra content-description suffix and a 10dp rounded dot in the top-right foreground.
     */
    private void mark(int index) { ImageView v = (ImageView) tiles.getChildAt(index); if (v == null) return;
        boolean dirty = overrides.contains(album.get(index)); v.setContentDescription((index + 1) + "번째 사진" + (dirty ? " · 개별 보정" : ""));
        if (!dirty) { v.setForeground(null); return; }
        GradientDrawable dot = new GradientDrawable(); dot.setColor(0xfff4b565); dot.setCornerRadius(dp(5)); dot.setSize(dp(10), dp(10));
        v.setForegroundGravity(Gravity.TOP | Gravity.RIGHT); v.setForeground(dot);
    }

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Cancels loads first so that in-flight results fail the epoch check. The tiles are rebuilt
     * lazily by the posted visible(). The selection resets to -1, so the caller must select again.
     */
    void album(List<Uri> uris) {
        cancelLoads();
        album.clear();
        album.addAll(uris);
        faces.keySet().retainAll(album);
        tiles.removeAllViews();
        selected = -1;
        post(this::visible);
    }

    /**
     * Each tile is 58dp wide with a 6dp right margin, a 64dp stride that visible() relies on for
     * its index range.
     */
    private void buildTiles() {
        for (int index = 0; index < album.size(); index++) {
            ImageView tile = new ImageView(getContext());
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.setCropToPadding(true);
            tile.setContentDescription(index + 1 + "번째 사진"); final int position = index;
            tile.setOnClickListener(v -> selection.select(position));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(58), dp(48));
            params.setMargins(0, dp(3), dp(6), 0);
            tiles.addView(tile, params);
            // select() may run before the tiles exist; it still stores selected, so the chosen
            // tile is styled here.
            style(index, index == selected);
            mark(index);
        }
        // Scroll the selected tile into view once the new tiles are laid out.
        if (selected >= 0) post(this::revealSelected);
    }

    /** Records the normalized face bounds of a photo and recrops its tile around them. */
    void face(Uri uri, PortraitEngine.Scan scan) {
        // Skipped for invalid scans, after close(), or for URIs outside the album.
        if (!scan.valid() || closed || !album.contains(uri)) return;
        RectF bounds = new RectF(); scan.path(FaceContour.FACE).computeBounds(bounds, true);
        if (bounds.isEmpty()) return;
        // Dividing by scan.w and scan.h gives the fractions that crop() multiplies by the
        // drawable's intrinsic size.
        bounds.set(bounds.left / scan.w, bounds.top / scan.h, bounds.right / scan.w, bounds.bottom / scan.h);
        // If the tile or its drawable is missing, crop() returns. The stored box is then applied
        // when the thumbnail arrives.
        faces.put(uri, bounds); crop((ImageView) tiles.getChildAt(album.indexOf(uri)), uri);
    }

    private void crop(ImageView tile, Uri uri) {
        RectF face = faces.get(uri); if (tile == null || face == null || tile.getDrawable() == null) return;
        float bw = tile.getDrawable().getIntrinsicWidth(), bh = tile.getDrawable().getIntrinsicHeight();
        // Uses the layout params rather than the measured size so cropping works before layout.
        // With 3dp padding the content area is 52x42dp.
        int cw = tile.getLayoutParams().width - tile.getPaddingLeft() - tile.getPaddingRight();
        int ch = tile.getLayoutParams().height - tile.getPaddingTop() - tile.getPaddingBottom();
        if (bw <= 0 || bh <= 0 || cw <= 0 || ch <= 0) return;
        // Zoom toward the face, but never below the scale that fills the tile; keep the image covering the tile.
        float fill = Math.max(cw / bw, ch / bh), faceFit = Math.min(cw / (bw * face.width() * 1.6f), ch / (bh * face.height() * 1.6f));
        // For example, a 192x128 drawable, a 52x42 content area, and a face 0.25 wide and 0.3 high
        // give fill = max(0.271, 0.328) = 0.328. faceFit = min(52/76.8, 42/61.44) = 0.677, so scale
        // is 0.677.
        float scale = Math.max(fill, faceFit);
        Matrix matrix = new Matrix(); matrix.setScale(scale, scale);
        // Centres the face, then clamps the offset between content - scaled size and 0 so no gap
        // shows. Continuing the example, 26 - 65 = -39 lies within [-78, 0].
        matrix.postTranslate(Math.max(cw - bw * scale, Math.min(0f, cw * 0.5f - bw * face.centerX() * scale)),
                Math.max(ch - bh * scale, Math.min(0f, ch * 0.5f - bh * face.centerY() * scale)));
        tile.setScaleType(ImageView.ScaleType.MATRIX); tile.setImageMatrix(matrix);
    }

    void select(int index) {
        // Out-of-range indexes and reselecting the current tile are ignored.
        if (index < 0 || index >= album.size() || index == selected) return;
        if (selected >= 0) style(selected, false);
        selected = index;
        style(index, true);
        // Posted so the tile's position is known after layout.
        post(this::revealSelected);
    }

    private void revealSelected() {
        if (selected < 0 || !isShown()) return; View tile = tiles.getChildAt(selected); if (tile == null) return;
        // Scrolls only when the tile sticks out of the viewport, and then centres it.
        if (tile.getLeft() < getScrollX() || tile.getRight() > getScrollX() + getWidth())
            scrollTo(tile.getLeft() - getWidth() / 2 + tile.getWidth() / 2, 0);
        visible();
    }

    void style(int index, boolean active) {
        View tile = tiles.getChildAt(index);
        if (tile == null) return;
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(dp(5));
        border.setColor(0xff263047);
        // The active tile gets a 3dp stroke and the others 1dp; the 3dp padding keeps the image
        // inside the stroke.
        border.setStroke(dp(active ? 3 : 1), active ? 0xfff06b68 : 0xff3a4354);
        tile.setBackground(border);
        tile.setPadding(dp(3), dp(3), dp(3), dp(3));
        // Clip the thumbnail to the rounded border.
        tile.setClipToOutline(true);
        tile.setSelected(active);
    }

    @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        visible();
    }

    @Override public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        // May be called from the super constructor before the fields are set.
        if (queued == null) return;
        // Hiding cancels pending loads, and the epoch bump discards any results already posted.
        if (visible) post(this::visible);
        else cancelLoads();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The tiles check guards the same early call from the super constructor.
        if (tiles != null && visibility == VISIBLE) post(this::visible);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0) post(this::visible);
    }

    private void cancelLoads() {
        epoch++;
        // cancel(true) interrupts a running load, which thumbnail() checks before a full decode.
        for (Future<?> future : queued.values()) future.cancel(true);
        queued.clear();
    }

    void visible() {
        // Does nothing until the view is shown, has a width, and has photos.
        if (closed || !isShown() || getWidth() == 0 || album.isEmpty()) return;
        if (tiles.getChildCount() == 0) buildTiles();
        // Uses the 64dp stride, with one extra tile before the viewport and up to three after it.
        // For example, at density 2 with scrollX 640 and width 720, this gives tiles 4 through 12.
        int first = Math.max(0, getScrollX() / dp(64) - 1), last = Math.min(album.size(), (getScrollX() + getWidth()) / dp(64) + 3);
        for (; first < last; first++) {
            // Tiles that already have a drawable are skipped. This assumes one child per album
            // entry, as buildTiles() creates.
            ImageView tile = (ImageView) tiles.getChildAt(first); Uri uri = album.get(first); if (tile.getDrawable() != null) continue;
            Bitmap cached = cache.get(uri);
            if (cached != null) { tile.setImageBitmap(cached); crop(tile, uri); continue; }
            if (queued.containsKey(uri)) continue; final int active = epoch;
            // Load errors become a null result. queued is then cleared without an image, so a
            // later visible() retries.
            Future<?> future = loader.submit(() -> { Bitmap thumb = null; try { thumb = thumbnail(uri); } catch (Exception ignored) {}
                final Bitmap result = thumb; post(() -> { if (closed || active != epoch) return; queued.remove(uri);
                    if (result != null) { cache.put(uri, result); tile.setImageBitmap(result); crop(tile, uri); } });
            });
            // Safe to add after submit, because the removal is posted to this same thread and
            // cannot run first.
            queued.put(uri, future);
        }
    }

    /**
     * Tries, in order, an SmbPhotoPreview image at 192, the media provider's 192x192 thumbnail,
     * and then a full decode capped at 384 on the long side. For example, 4000x3000 decodes at
     * 384x288.
     */
    private Bitmap thumbnail(Uri uri) throws Exception {
        Context context = getContext();
        if (SmbPhotoPreview.accepts(context, uri)) {
            Bitmap embedded = SmbPhotoPreview.embeddedPhoto(context, uri, 192);
            if (embedded != null) return embedded;
        }
        if ("media".equals(uri.getAuthority())) try {
            Bitmap thumb = context.getContentResolver().loadThumbnail(uri, new Size(192, 192), null); if (thumb != null) return thumb;
        } catch (IOException | UnsupportedOperationException ignored) {}
        // Skips the costly decode when the load was cancelled.
        if (Thread.currentThread().isInterrupted()) return null;
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri),
                (decoder, info, source) -> { int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                    float scale = Math.min(1f, 384f / Math.max(width, height)); decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
                });
    }

    /**
     * The executor is shut down, so the strip cannot load again after close().
     */
    void close() { closed = true; cancelLoads(); loader.shutdownNow(); }
}
