/*
 * Full-screen viewer dialog over a list of gallery items, one ViewPager2 page per item, videos
 * included. Being a Dialog, it stands above the network browser's full-screen dialog pages. The
 * constructor builds the views and turns to the start item, so a caller can move the pager or
 * relabel the edit button before show. A photo page is a CompareView in gallery mode: it shows
 * the listing preview first, then a screen-sized decode through refineGalleryPhoto, and, once
 * zoomed past 1.5x, the visible region decoded at full resolution. A video page holds an
 * AlbumVideoView built on the host activity: it begins the first time its page is current, follows
 * the host's pause and resume through foreground while current, and closes when its page is
 * recycled or the dialog stops. select keeps the top bar (name, info, edit) in step with the
 * current page, and a video's chrome callback hides and shows that bar with the video's own.
 * Decodes and the info read run on one executor; a result is applied only while its page still
 * shows the same item.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/** Swipeable photo and video viewer with an edit hand-off. */
final class MediaPager extends Dialog {
    /**
     * Pages map one to one onto items; edit hands the current photo to the editor unless a caller
     * gives it another listener.
     */
    final ViewPager2 pager;
    final Button edit;
    /**
     * Read each time a photo page is bound, so it may be set after construction; null means the
     * page waits for the decode.
     */
    Function<GalleryHome.Item, Bitmap> listingPreview;
    private final Activity host;
    private final BiConsumer<Uri, Bitmap> editor;
    private final Runnable closed;
    private final LinearLayout bar;
    private final TextView title;
    private final Button info;
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private List<GalleryHome.Item> items;
    /**
     * The video of the current page once started; resumed follows the host so a video started
     * or returned to while the host is paused stays paused.
     */
    private AlbumVideoView playing;
    private boolean resumed = true;
    private final Application.ActivityLifecycleCallbacks ownerState =
            new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityPaused(Activity activity) {
                    resumed = false; if (playing != null) playing.foreground(false);
                }
                @Override public void onActivityResumed(Activity activity) {
                    resumed = true; if (playing != null) playing.foreground(true);
                }
                @Override public void onActivityDestroyed(Activity activity) { dismiss(); }
                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            };

    MediaPager(Activity host, List<GalleryHome.Item> items, Uri start, Consumer<Uri> edit,
               Runnable closed) {
        this(host, items, start, (uri, preview) -> edit.accept(uri), closed);
    }

    /**
     * The start page is the first item with the start Uri, or the first item when none has it.
     */
    MediaPager(Activity host, List<GalleryHome.Item> items, Uri start,
               BiConsumer<Uri, Bitmap> edit, Runnable closed) {
        super(host, android.R.style.Theme_Material_NoActionBar);
        this.host = host; this.items = new ArrayList<>(items); editor = edit; this.closed = closed;
        setOwnerActivity(host);
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager2(getContext());
        pager.setAdapter(new Pages());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) { select(position); }
        });
        root.addView(pager, new FrameLayout.LayoutParams(-1, -1));
        bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x99000000);
        bar.setPadding(dp(4), dp(4), dp(4), dp(4));
        Button close = new Button(getContext());
        close.setText("닫기");
        close.setOnClickListener(view -> dismiss());
        title = new TextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        title.setPadding(dp(8), 0, dp(8), 0);
        info = new Button(getContext());
        info.setText("정보");
        info.setContentDescription("사진 정보");
        info.setOnClickListener(view -> {
            GalleryHome.Item item = this.items.get(pager.getCurrentItem());
            PhotoInfo.show(host, item.uri, item.name, reads);
        });
        this.edit = new Button(getContext());
        this.edit.setText("보정하기");
        // The shown bitmap is the page's decode or listing preview; null when the page has
        // nothing yet.
        this.edit.setOnClickListener(view -> {
            Uri uri = currentUri(); Page page = page(pager.getCurrentItem());
            Bitmap shown = page == null || page.photo == null ? null : page.photo.before;
            dismiss(); editor.accept(uri, shown);
        });
        bar.addView(close);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(info);
        bar.addView(this.edit);
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        setContentView(root);
        int first = 0;
        for (int index = 0; index < this.items.size(); index++)
            if (this.items.get(index).uri.equals(start)) { first = index; break; }
        pager.setCurrentItem(first, false);
        select(first);
    }

    /**
     * Shows the file tapped in the network browser, above the browser's pages.
     */
    void showFile() { show(); }

    /**
     * Takes a reloaded list, stays on the current Uri (or the same position when it is gone) and
     * shows again after a hide; an empty list closes the viewer.
     */
    void refresh(List<GalleryHome.Item> fresh) {
        Uri current = currentUri(); int keep = pager.getCurrentItem();
        items = new ArrayList<>(fresh);
        if (items.isEmpty()) { dismiss(); return; }
        for (int index = 0; index < items.size(); index++)
            if (items.get(index).uri.equals(current)) { keep = index; break; }
        keep = Math.min(keep, items.size() - 1);
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(keep, false);
        select(keep);
        show();
    }

    Uri currentUri() { return items.get(pager.getCurrentItem()).uri; }

    /**
     * A software copy the caller owns, for bitmaps that a cache may recycle later.
     */
    static Bitmap copyPreview(Bitmap cached) { return cached.copy(Bitmap.Config.ARGB_8888, false); }

    /**
     * Runs each time the dialog starts: it fills the screen and follows the host's pause and
     * resume until onStop.
     */
    @Override protected void onStart() {
        super.onStart(); getWindow().setLayout(-1, -1);
        host.registerActivityLifecycleCallbacks(ownerState);
    }

    /**
     * Dropping the adapter recycles every page, which closes their videos; closed runs last.
     */
    @Override protected void onStop() {
        host.unregisterActivityLifecycleCallbacks(ownerState);
        pager.setAdapter(null); reads.shutdownNow();
        super.onStop();
        closed.run();
    }

    /**
     * Updates the bar for the page at position, pauses a video that is no longer current and
     * starts the page's video when its view is already attached; otherwise onViewAttachedToWindow
     * starts it.
     */
    private void select(int position) {
        GalleryHome.Item item = items.get(position);
        title.setText(item.name);
        edit.setVisibility(item.video ? View.GONE : View.VISIBLE);
        info.setVisibility(item.video ? View.GONE : View.VISIBLE);
        bar.setVisibility(View.VISIBLE);
        Page page = page(position);
        if (playing != null && (page == null || page.video != playing)) {
            playing.foreground(false); playing = null;
        }
        if (page != null) start(page);
    }

    private Page page(int position) {
        return (Page) ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
    }

    /**
     * begin runs once per video view; a view returned to later is only brought back to the
     * foreground.
     */
    private void start(Page page) {
        if (page.video == null || page.video == playing) return;
        playing = page.video;
        if (page.begun) playing.foreground(resumed);
        else { page.begun = true; playing.begin(); }
    }

    private int dp(int value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }

    /**
     * A decode that fits the screen's longer side, by a power-of-two sample size; ImageDecoder
     * applies the EXIF orientation.
     */
    private Bitmap decode(Uri uri) throws IOException {
        DisplayMetrics screen = host.getResources().getDisplayMetrics();
        int longest = Math.max(1, Math.max(screen.widthPixels, screen.heightPixels));
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(host.getContentResolver(), uri),
                (decoder, information, source) -> {
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setTargetSampleSize(Integer.highestOneBit(Math.max(1, Math.max(
                            information.getSize().getWidth(), information.getSize().getHeight()) / longest)));
                });
    }

    /**
     * Decodes the shown region (photo fractions) sampled down to about the view width. The region
     * is turned back through the EXIF rotation into file pixels, and the result turned forward;
     * for 90 degrees a shown point (x, y) is the file point (y, 1 - x). Null when the format has
     * no region decoder or the read fails. The page keeps the file's rotation and decoder, read
     * once per photo on the reads thread, so a zoom reads the file (or the network share) once.
     */
    private Bitmap region(Page page, Uri uri, RectF shown, int width) {
        try {
            if (!uri.equals(page.regionsOf)) {
                page.releaseRegions();
                try (InputStream in = host.getContentResolver().openInputStream(uri)) {
                    page.degrees = new ExifInterface(in).getRotationDegrees();
                }
                try (InputStream in = host.getContentResolver().openInputStream(uri)) {
                    page.regions = BitmapRegionDecoder.newInstance(in, false);
                }
                page.regionsOf = uri;
            }
            int degrees = page.degrees;
            BitmapRegionDecoder decoder = page.regions;
            float l = shown.left, t = shown.top, r = shown.right, b = shown.bottom;
            RectF file = degrees == 90 ? new RectF(t, 1 - r, b, 1 - l)
                    : degrees == 180 ? new RectF(1 - r, 1 - b, 1 - l, 1 - t)
                    : degrees == 270 ? new RectF(1 - b, l, 1 - t, r) : shown;
            int w = decoder.getWidth(), h = decoder.getHeight();
            Rect part = new Rect(Math.round(file.left * w), Math.round(file.top * h),
                    Math.round(file.right * w), Math.round(file.bottom * h));
            BitmapFactory.Options options = new BitmapFactory.Options();
            int across = degrees % 180 == 0 ? part.width() : part.height();
            options.inSampleSize = Integer.highestOneBit(Math.max(1, across / Math.max(1, width)));
            Bitmap detail = decoder.decodeRegion(part, options);
            if (degrees == 0 || detail == null) return detail;
            Matrix turn = new Matrix(); turn.setRotate(degrees);
            return Bitmap.createBitmap(detail, 0, 0, detail.getWidth(), detail.getHeight(), turn, true);
        } catch (IOException | RuntimeException failed) {
            return null;
        }
    }

    private final class Pages extends RecyclerView.Adapter<Page> {
        @Override public int getItemCount() { return items.size(); }
        @Override public Page onCreateViewHolder(ViewGroup parent, int type) { return new Page(); }
        @Override public void onBindViewHolder(Page page, int position) { page.bind(items.get(position)); }
        @Override public void onViewAttachedToWindow(Page page) {
            if (page.getBindingAdapterPosition() == pager.getCurrentItem()) start(page);
        }
        @Override public void onViewRecycled(Page page) { page.unbind(); }
    }

    /**
     * One page frame holding either a CompareView or an AlbumVideoView for the bound item;
     * request numbers region decodes so only the latest is shown.
     */
    private final class Page extends RecyclerView.ViewHolder {
        final FrameLayout frame;
        GalleryHome.Item item;
        CompareView photo;
        AlbumVideoView video;
        boolean begun;
        int request;
        /** The photo whose rotation and region decoder region() keeps; unbind releases the decoder. */
        volatile Uri regionsOf;
        int degrees;
        volatile BitmapRegionDecoder regions;

        Page() {
            super(new FrameLayout(getContext()));
            frame = (FrameLayout) itemView;
            frame.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
        }

        void bind(GalleryHome.Item bound) {
            unbind(); item = bound;
            if (bound.video) {
                // The Activity, not the dialog's context: the video's menus, report and legacy
                // player need one. Closing the legacy player by hand leaves the viewer.
                video = new AlbumVideoView(host, bound.uri, bound.name, shown -> {
                    if (playing != null && playing == video) bar.setVisibility(shown ? View.VISIBLE : View.GONE);
                }, MediaPager.this::dismiss);
                frame.addView(video, new FrameLayout.LayoutParams(-1, -1));
                return;
            }
            CompareView view = photo = new CompareView(getContext());
            view.galleryMode = true;
            view.zoomRegion = shown -> detail(view, shown);
            Bitmap preview = listingPreview == null ? null : listingPreview.apply(bound);
            if (preview != null) view.show(preview, null, null);
            frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
            reads.execute(() -> {
                Bitmap full;
                try { full = decode(bound.uri); } catch (IOException | RuntimeException failed) { return; }
                host.runOnUiThread(() -> { if (photo == view) view.refineGalleryPhoto(full); });
            });
        }

        /**
         * Zoomed out (null) drops the detail at once; otherwise the region is decoded and shown
         * if it is still the latest request of this view.
         */
        private void detail(CompareView view, RectF shown) {
            if (photo != view) return;
            int ticket = ++request;
            if (shown == null) { view.detailRegion = null; view.detailBitmap = null; view.invalidate(); return; }
            Uri uri = item.uri; int width = view.getWidth();
            reads.execute(() -> {
                Bitmap detail = region(this, uri, shown, width);
                host.runOnUiThread(() -> {
                    if (photo != view || ticket != request || detail == null) return;
                    view.detailRegion = shown; view.detailBitmap = detail; view.invalidate();
                });
            });
        }

        void unbind() {
            if (video != null) { if (playing == video) playing = null; video.close(); }
            frame.removeAllViews(); item = null; photo = null; video = null; begun = false;
            releaseRegions();
        }

        /** Forgets the kept region decoder and recycles it; region() and unbind both let it go here. */
        void releaseRegions() {
            BitmapRegionDecoder held = regions; regions = null; regionsOf = null;
            if (held != null) held.recycle();
        }
    }
}
