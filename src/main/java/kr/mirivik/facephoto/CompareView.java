/*
 * Shows a base bitmap scaled into the view and, when a second bitmap is set, draws it over the
 * whole photo or only to the right of a draggable vertical divider, with optional face outline,
 * eye paths and a sharper detail bitmap for zoomed regions. onDraw and onTouchEvent both call
 * layoutPhoto first, which rebuilds the photo rect (bitmap placement in view pixels) and visible
 * (its on-screen part) from the frame, face bounds and manualScale. Touches go either to a
 * rectangle picker when pickFace is set, or to a path for taps, long-press reveal of the base
 * image, divider drags, pinch and pan through transform, and page swipes through pageStep.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.google.mlkit.vision.face.FaceContour;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Pinch-zoom photo view with a draggable Original/Enhanced divider. */
final class CompareView extends View {
    /**
     * These values serve both as drawing modes in mode and as framings from frame(); as a mode,
     * FIT draws only before, FILL draws after over the whole photo, and FACE clips after to the
     * right of the divider.
     */
    static final int FACE = 2, FIT = 0, FILL = 1;
    int mode = FACE;
    /**
     * When not expanded, focusFace picks FACE framing over FIT; galleryMode turns off comparison
     * drawing and the long-press reveal; outline enables the face overlay.
     */
    boolean focusFace = true, galleryMode, outline;
    boolean modeShownInToolbar;
    Bitmap before, after, detailBitmap;
    /**
     * detailRegion is in photo fractions from 0 to 1; the detail bitmap is drawn only in gallery
     * mode at a manual zoom of at least 1.5.
     */
    RectF detailRegion;
    IntConsumer page;
    Consumer<RectF> pickFace, zoomRegion;
    /**
     * scan gives the coordinate space (w, h) used to scale faceBounds and the overlay, while
     * displayedScan supplies the drawn paths.
     */
    PortraitEngine.Scan scan, displayedScan;
    private Path faceOutline;
    PortraitEngine.Overlay overlay;
    /**
     * manualScale is zoom relative to the fit scale, with 0 meaning no manual zoom so layoutPhoto
     * keeps the frame's own placement; lastX, lastY and lastSpan keep the previous gesture
     * midpoint and pinch distance.
     */
    private float manualScale, baseScale, lastSpan, lastX, lastY, downX, downY;
    /**
     * corner is the dragged selection corner, even for left and below 2 for top, or -1 while
     * drawing a new rectangle.
     */
    private int expandedFrame, corner = -1;
    private boolean expanded, tap, holdingOriginal, draggingDivider, multiTouch;
    /**
     * Runs after the long-press timeout and shows the base image alone until the finger lifts,
     * only while the touch still counts as a single-finger tap.
     */
    private final Runnable reveal = () -> {
        if (tap && !multiTouch && !draggingDivider && after != null) {
            holdingOriginal = true; invalidate();
        }
    };
    /**
     * Badges are pushed below this many pixels so they clear overlays at the top of the view.
     */
    int topOverlayHeight;
    final RectF selection = new RectF();
    /**
     * panRoom holds, per swipe direction, how far the photo could still pan at ACTION_DOWN; for
     * example left is how far the photo extends past the right edge.
     */
    private final RectF panRoom = new RectF(), selectionStart = new RectF();
    /**
     * One instance is kept so removeCallbacks can cancel a pending post.
     */
    private final Runnable requestDetail = this::requestVisibleRegion;
    /**
     * Fractions of the photo that placePhoto keeps at the view center while a manual zoom is
     * active.
     */
    private float centerX = .5f, centerY = .5f;
    float split = .5f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF photo = new RectF(), visible = new RectF(), faceBounds = new RectF();
    private final float density;
    private final GestureDetector taps;
    /**
     * The detector's onDown returns true so it keeps getting the rest of the gesture; a confirmed
     * single tap clicks only when expanded, since the unexpanded click is raised on ACTION_UP.
     */
    CompareView(android.content.Context context) {
        super(context); density = getResources().getDisplayMetrics().density;
        setBackgroundColor(0xFF101315);
        setContentDescription("사진 미리보기");
        setFocusable(true);
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent event) { return true; }
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (expanded) performClick(); return true;
            }
            public boolean onDoubleTap(MotionEvent event) {
                if (before == null || photo.isEmpty()) return false;
                if (mode == FACE && after != null
                        && Math.abs(event.getX() - (visible.left + split * visible.width())) <=
                        density * 24) {
                    // A double tap within the same 24dp band used for grabbing the divider
                    // recenters it instead of zooming.
                    position(.5f); return true;
                }
                // Above about 1x the double tap resets to the frame layout; otherwise it zooms
                // 2.5x with the focus at the view center, so the tapped point moves toward the
                // center, clamped at the photo edges.
                if (manualScale > 1.01f) { manualScale = 0; invalidate(); scheduleDetail(); }
                else transform(2.5f, event.getX(), event.getY(), getWidth() / 2f, getHeight() / 2f);
                return true;
            }
        });
        }
    /**
     * Cancels a pending detail request so zoomRegion is not called after detach.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(requestDetail); super.onDetachedFromWindow();
    }
    /**
     * Reports null below 1.5x zoom, otherwise the visible rect as photo fractions; for example
     * photo 0..2000 wide with visible 0..1000 gives left 0 and right 0.5.
     */
    private void requestVisibleRegion() {
        if (zoomRegion == null || before == null) return;
        layoutPhoto();
        if (manualScale < 1.5f || photo.isEmpty()) { zoomRegion.accept(null); return; }
        zoomRegion.accept(new RectF(
                (visible.left - photo.left) / photo.width(),
                (visible.top - photo.top) / photo.height(),
                (visible.right - photo.left) / photo.width(),
                (visible.bottom - photo.top) / photo.height()));
    }
    /**
     * Debounces by replacing any pending post, so a burst of pinch moves yields one request 160 ms
     * after motion pauses.
     */
    private void scheduleDetail() {
        if (zoomRegion == null) return;
        removeCallbacks(requestDetail); postDelayed(requestDetail, 160);
    }
    void show(Bitmap before, Bitmap after, PortraitEngine.Scan scan) {
        show(before, after, scan, scan);
    }
    /**
     * show resets manualScale when the bitmap changes, so the zoom is saved and restored; passing
     * null for after and scans also drops the face outline.
     */
    void refineGalleryPhoto(Bitmap refined) {
        float scale = manualScale;
        show(refined, null, null); manualScale = scale; invalidate(); scheduleDetail();
    }
    void show(Bitmap before, Bitmap after, PortraitEngine.Scan scan,
              PortraitEngine.Scan displayedScan) {
        // A new base bitmap resets zoom, overlay and reveal, while the same bitmap keeps the
        // current zoom.
        if (this.before != before) { manualScale = 0; overlay = null; holdingOriginal = false; removeCallbacks(reveal); }
        this.before = before; this.after = after; this.scan = scan;
        // The outline and its bounds in scan coordinates are rebuilt only when the displayed scan
        // reference changes.
        if (this.displayedScan != displayedScan) {
            this.displayedScan = displayedScan;
            faceOutline = displayedScan == null || !displayedScan.valid() ? null
                    : displayedScan.path(FaceContour.FACE);
            faceBounds.setEmpty();
            if (faceOutline != null) faceOutline.computeBounds(faceBounds, true);
        }
        invalidate();
    }
    /**
     * No-op when unchanged; otherwise picks FACE only if a face outline exists, and setFrame also
     * clears the zoom.
     */
    void setExpanded(boolean value) {
        if (expanded == value) return; expanded = value;
        setFrame(focusFace && !faceBounds.isEmpty() ? FACE : FIT);
    }
    /**
     * FILL is reachable only through expandedFrame; unexpanded framing is FACE or FIT per
     * focusFace.
     */
    int frame() { return expanded ? expandedFrame : focusFace ? FACE : FIT; }
    void setFrame(int value) {
        expandedFrame = value; manualScale = 0; draggingDivider = false;
        invalidate(); scheduleDetail();
    }
    /**
     * Clamps to 0..1, so 1.03 becomes 1.
     */
    void position(float value) { split = Math.max(0, Math.min(1, value)); invalidate(); }
    /**
     * The divider is exposed as a seek bar with range 0..100 only when a second bitmap is shown in
     * FACE mode.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo node) {
        super.onInitializeAccessibilityNodeInfo(node);
        if (after == null || mode != FACE) return;
        node.setClassName(SeekBar.class.getName()); node.setScrollable(true);
        node.setContentDescription("원본·보정 분할 위치");
        node.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                0, 100, Math.round(split * 100)));
        node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }
    @Override public boolean performAccessibilityAction(int action, android.os.Bundle args) {
        if (after == null || mode != FACE) return super.performAccessibilityAction(action, args);
        // Progress is divided by 100 to get split; scroll actions step it by 5%.
        if (action == android.R.id.accessibilityActionSetProgress && args != null) {
            position(args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) / 100f);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            position(split + .05f); return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            position(split - .05f); return true;
        }
        return super.performAccessibilityAction(action, args);
    }
    /**
     * Starts from the contain placement; FILL uses the cover scale centered; FACE scales so 2.35
     * face widths fit the width and 1.9 face heights fit the height, never below fit, and puts the
     * face center at mid-width and 47% down, clamped so no edge gap opens.
     */
    private void layoutPhoto() {
        float fit = Math.min((float) getWidth() / before.getWidth(), (float) getHeight() / before.getHeight());
        float w = before.getWidth() * fit, h = before.getHeight() * fit;
        photo.set((getWidth() - w) / 2, (getHeight() - h) / 2,
                (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (frame() == FILL) placePhoto(Math.max((float) getWidth() / before.getWidth(),
                (float) getHeight() / before.getHeight()), .5f, .5f);
        else if (frame() == FACE && !faceBounds.isEmpty() && getWidth() > 0 && getHeight() > 0) {
            // Face size is converted from scan coordinates to bitmap pixels before choosing the
            // scale.
            float faceW = before.getWidth() * faceBounds.width() / scan.w;
            float faceH = before.getHeight() * faceBounds.height() / scan.h;
            float scale = Math.max(fit, Math.min(getWidth() / (faceW * 2.35f),
                    getHeight() / (faceH * 1.9f)));
            w = before.getWidth() * scale; h = before.getHeight() * scale;
            float cx = faceBounds.centerX() * w / scan.w;
            float cy = faceBounds.centerY() * h / scan.h;
            // A photo narrower than the view is centered; a wider one has its left clamped between
            // getWidth() - w, right edge flush, and 0, left edge flush.
            float left = w <= getWidth() ? (getWidth() - w) / 2 :
                    Math.max(getWidth() - w, Math.min(0, getWidth() / 2f - cx));
            float top = h <= getHeight() ? (getHeight() - h) / 2 :
                    Math.max(getHeight() - h, Math.min(0, getHeight() * .47f - cy));
            photo.set(left, top, left + w, top + h);
        }
        // baseScale is the frame scale before manual zoom; transform caps zoom at 8 times it.
        baseScale = photo.width() / before.getWidth();
        // manualScale multiplies the fit scale rather than the frame scale, floored at fit.
        if (manualScale > 0) placePhoto(Math.max(fit, manualScale * fit), centerX, centerY);
        visible.set(photo); visible.intersect(0, 0, getWidth(), getHeight());
    }
    /**
     * Centers a size smaller than the view, otherwise puts fraction at the view middle clamped to
     * [view - size, 0]; size 2000, view 1000, fraction .9 gives 500 - 1800 = -1300, clamped to
     * -1000.
     */
    private static float origin(float size, float view, float fraction) {
        return size <= view ? (view - size) / 2 :
                Math.max(view - size, Math.min(0, view / 2 - fraction * size));
    }
    private void placePhoto(float scale, float fractionX, float fractionY) {
        float w = before.getWidth() * scale, h = before.getHeight() * scale;
        float left = origin(w, getWidth(), fractionX), top = origin(h, getHeight(), fractionY);
        photo.set(left, top, left + w, top + h);
    }
    /**
     * Scales the current photo by factor, clamped to [fit, 8 x baseScale], so the photo point
     * under (x, y) lands at (focusX, focusY); a factor of 1 with the last and current positions is
     * a pan.
     */
    private void transform(float factor, float x, float y, float focusX, float focusY) {
        if (photo.isEmpty()) return;
        float fit = Math.min((float) getWidth() / before.getWidth(),
                              (float) getHeight() / before.getHeight());
        float scale = Math.max(fit, Math.min(baseScale * 8, photo.width() / before.getWidth() * factor));
        float w = before.getWidth() * scale, h = before.getHeight() * scale;
        // The offset from focus to view center in new-scale units makes placePhoto put the x point
        // under focusX.
        centerX = (x - photo.left) / photo.width() + (getWidth() / 2f - focusX) / w;
        centerY = (y - photo.top) / photo.height() + (getHeight() / 2f - focusY) / h;
        manualScale = scale / fit; placePhoto(scale, centerX, centerY);
        scheduleDetail();
        // Clamping may have moved the photo, so centers are re-read from the real placement for
        // later layoutPhoto calls.
        centerX = (getWidth() / 2f - photo.left) / w;
        centerY = (getHeight() / 2f - photo.top) / h; invalidate();
    }
    /**
     * Pill width is text plus 16dp, height 24dp, baseline 16dp down; the shared paint is left in
     * FILL style and white.
     */
    private void badge(Canvas canvas, String label, float left, float top) {
        paint.setStyle(Paint.Style.FILL); paint.setTextSize(12 * density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float width = paint.measureText(label) + 16 * density;
        paint.setColor(0xD923272B);
        canvas.drawRoundRect(left, top, left + width, top + 24 * density, 8 * density, 8 * density, paint);
        paint.setColor(0xFFFFFFFF); canvas.drawText(label, left + 8 * density, top + 16 * density, paint);
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (before == null) return;
        layoutPhoto();
        paint.setColor(0xFFFFFFFF); paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(before, null, photo, paint);
        // In pick mode only the selection rectangle and its corner dots are drawn, and the
        // comparison layers are skipped.
        if (pickFace != null) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3 * density);
            paint.setColor(0xFF93E8CE); canvas.drawRect(selection, paint);
            paint.setStyle(Paint.Style.FILL);
            if (!selection.isEmpty()) for (float x : new float[] {selection.left, selection.right})
                for (float y : new float[] {selection.top, selection.bottom})
                    canvas.drawCircle(x, y, 6 * density, paint);
            return;
        }
        // The detail bitmap covers only its region of the base image, mapped from fractions to
        // view pixels.
        if (galleryMode && detailBitmap != null && detailRegion != null && manualScale >= 1.5f) {
            float left = photo.left + detailRegion.left * photo.width();
            float top = photo.top + detailRegion.top * photo.height();
            float right = photo.left + detailRegion.right * photo.width();
            float bottom = photo.top + detailRegion.bottom * photo.height();
            canvas.drawBitmap(detailBitmap, null, new RectF(left, top, right, bottom), paint);
        }
        // While the original is held, everything past the base image is skipped.
        if (!galleryMode && !holdingOriginal) {
            float containLeft = visible.left + 5 * density, containTop = Math.max(visible.top, topOverlayHeight) + 5 * density;
            float divider = visible.left + split * visible.width();
            if (mode != FIT && after != null) {
                canvas.save();
                // In FACE mode the second bitmap is clipped to the right of the divider so the
                // base shows on the left.
                if (mode == FACE) canvas.clipRect(divider, photo.top, photo.right, photo.bottom);
                canvas.drawBitmap(after, null, photo, paint); canvas.restore();
            }
            if (outline && faceOutline != null && after != null && mode != FIT) {
                canvas.save();
                if (mode == FACE) canvas.clipRect(divider, visible.top, visible.right, visible.bottom);
                // Maps scan coordinates onto the photo so paths and the overlay frame can be drawn
                // in scan units.
                canvas.translate(photo.left, photo.top);
                canvas.scale(photo.width() / scan.w, photo.height() / scan.h);
                if (overlay != null && overlay.pixels != null)
                    canvas.drawBitmap(overlay.pixels, null, overlay.frame, paint);
                paint.setColor(0xFF99E8C8); paint.setStyle(Paint.Style.STROKE);
                // Dividing by the canvas scale keeps the stroke at 1.5dp on screen whatever the
                // zoom; the dash lengths below use the same correction.
                paint.setStrokeWidth(1.5f * density * scan.w / photo.width());
                canvas.drawPath(faceOutline, paint);
                paint.setPathEffect(new DashPathEffect(
                        new float[] {4 * scan.w / photo.width(), 3 * scan.w / photo.width()}, 0));
                paint.setColor(0xFFFFFFFF);
                for (int point : PortraitEngine.EYES)
                    canvas.drawPath(displayedScan.path(point), paint);
                canvas.drawPath(PortraitEngine.joined(displayedScan, FaceContour.UPPER_LIP_TOP, FaceContour.LOWER_LIP_BOTTOM), paint);
                // The paint is shared, so the dash effect is cleared before later drawing.
                paint.setPathEffect(null);
                canvas.restore();
            }
            if (mode == FACE && after != null) {
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFCC69);
                paint.setStrokeWidth(2 * density);
                canvas.drawLine(divider, visible.top, divider, visible.bottom, paint);
                float y = visible.top + visible.height() * .67f;
                // The handle is clamped 17dp inside the view so it stays visible at split 0 or 1.
                float handle = Math.max(17 * density, Math.min(getWidth() - 17 * density, divider));
                if (draggingDivider) paint.setColor(0xFF8ECBFF);
                canvas.drawCircle(handle, y, (draggingDivider ? 19 : 16) * density, paint);
                paint.setColor(0xFF332B23); canvas.drawCircle(handle, y, 14 * density, paint);
                paint.setColor(0xFFFFD996); paint.setStrokeWidth(1.8f * density);
                for (int direction : new int[] {-1, 1}) {
                    canvas.drawLine(handle + direction * 4 * density, y - 5 * density,
                            handle + direction * 9 * density, y, paint);
                    canvas.drawLine(handle + direction * 9 * density, y,
                            handle + direction * 4 * density, y + 5 * density, paint);
                }
                // Each badge appears only if its side of the divider is wider than 53dp.
                if (divider - visible.left > 53 * density)
                    badge(canvas, "원본", containLeft, containTop);
                if (visible.right - divider > 53 * density)
                    badge(canvas, "보정", visible.right - 48 * density, containTop);
            } else if (!modeShownInToolbar || after == null && mode != FIT)
                badge(canvas, after == null || mode != FILL ? "원본" : "보정", containLeft, containTop);
        }
    }
    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() {
        super.performClick(); return true;
    }
    /**
     * layoutPhoto runs first so hit tests use the same rects as the last draw.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (before != null) layoutPhoto(); else { visible.setEmpty(); photo.setEmpty(); }
        int action = e.getActionMasked();
        // Picker coordinates are clamped to the visible photo.
        if (pickFace != null && !photo.isEmpty()) {
            float x = Math.max(visible.left, Math.min(visible.right, e.getX()));
            float y = Math.max(visible.top, Math.min(visible.bottom, e.getY()));
            if (action == MotionEvent.ACTION_CANCEL) {
                selection.setEmpty(); pickFace.accept(null); invalidate(); return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                // Touching within 24dp of a corner of the existing selection drags that corner;
                // otherwise a new rectangle starts at the touch.
                downX = x; downY = y; corner = -1; pickFace.accept(null);
                if (!selection.isEmpty()) for (int i = 0; i < 4; i++) {
                    float cx = i % 2 == 0 ? selection.left : selection.right;
                    float cy = i < 2 ? selection.top : selection.bottom;
                    if (Math.hypot(cx - x, cy - y) < 24 * density) { corner = i; break; }
                }
                selectionStart.set(selection); if (corner < 0) selection.set(x, y, x, y);
            }
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                // The anchor is the corner opposite the dragged one, so corner 0, top-left,
                // anchors at the start rect's right and bottom.
                float anchorX = corner < 0 ? downX : corner % 2 == 0 ? selectionStart.right : selectionStart.left;
                float anchorY = corner < 0 ? downY : corner < 2 ? selectionStart.bottom : selectionStart.top;
                selection.set(Math.min(x, anchorX), Math.min(y, anchorY),
                        Math.max(x, anchorX), Math.max(y, anchorY));
                invalidate();
                // A release over 12dp on both sides reports the rect as photo fractions; selection
                // 100..300 on a photo at left 100 and width 400 gives 0..0.5. Smaller ones are
                // cleared.
                if (action == MotionEvent.ACTION_UP && selection.width() > 12 * density &&
                        selection.height() > 12 * density) {
                    RectF region = new RectF(selection);
                    region.offset(-photo.left, -photo.top);
                    region.set(region.left / photo.width(), region.top / photo.height(),
                            region.right / photo.width(), region.bottom / photo.height());
                    pickFace.accept(region);
                } else if (action == MotionEvent.ACTION_UP) {
                    selection.setEmpty(); pickFace.accept(null); invalidate();
                }
            }
            return true;
        }
        taps.onTouchEvent(e);
        boolean commit = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (commit) {
            removeCallbacks(reveal);
            // Lets the parent intercept again once the gesture ends.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            // Lifting after a reveal only ends it, with no page, drag or click.
            if (holdingOriginal) {
                holdingOriginal = false; tap = false; invalidate(); return true;
            }
            // For a one-finger release, a page swipe wins unless it is a horizontal divider drag;
            // then a divider drag sets its final position; then a tap within slop clicks when not
            // expanded.
            if (action == MotionEvent.ACTION_UP && !multiTouch) {
                float dx = e.getX() - downX, dy = e.getY() - downY;
                boolean horizontal = Math.abs(dx) >= Math.abs(dy);
                int step = pageStep(dx, dy, horizontal);
                if (step != 0 && page != null && (!draggingDivider || !horizontal)) page.accept(step);
                else if (draggingDivider && visible.width() > 0 && !tap)
                    position((e.getX() - visible.left) / visible.width());
                else if (tap && Math.hypot(dx, dy) <= ViewConfiguration.get(getContext()).getScaledTouchSlop() &&
                        !expanded) performClick();
            }
            draggingDivider = false; lastSpan = 0; invalidate();
            return true;
        }
        // The lifting pointer is skipped: with three pointers and index 1 lifting, first is 0 and
        // second is 2.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        int first = lifted == 0 ? 1 : 0;
        int second = first + 1 == lifted ? first + 2 : first + 1;
        // With two pointers x, y become their midpoint and span their distance; with one, span
        // stays 0.
        float x = e.getX(first), y = e.getY(first);
        float span = 0;
        if (second < e.getPointerCount()) {
            float dx = e.getX(second) - x, dy = e.getY(second) - y;
            span = (float) Math.hypot(dx, dy); x += dx / 2; y += dy / 2;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // The parent may intercept only in gallery mode at frame zoom and not FILL, so a
            // paging container can swipe.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(
                    !galleryMode || manualScale > 0 || frame() == FILL);
            tap = true; multiTouch = false; downX = x; downY = y; panRoom.setEmpty();
            if (!photo.isEmpty() && (manualScale > 0 || frame() == FILL))
                panRoom.set(Math.max(0, photo.right - getWidth()), Math.max(0, photo.bottom - getHeight()),
                        Math.max(0, -photo.left), Math.max(0, -photo.top));
            float divider = visible.left + split * visible.width();
            // The divider is grabbed within 24dp horizontally and inside the visible height.
            draggingDivider = mode == FACE && after != null &&
                    Math.abs(x - divider) <= 24 * density && y >= visible.top && y <= visible.bottom;
            if (draggingDivider) {
                performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                invalidate();
            } else if (!galleryMode)
                postDelayed(reveal, ViewConfiguration.getLongPressTimeout());
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // A second finger cancels tap, reveal and divider drag and claims the stream for
            // pinching.
            removeCallbacks(reveal); holdingOriginal = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            tap = false; multiTouch = true; draggingDivider = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Inside touch slop nothing moves, and last positions are not updated.
            if (tap && Math.hypot(x - downX, y - downY) <=
                    ViewConfiguration.get(getContext()).getScaledTouchSlop()) return true;
            tap = false; removeCallbacks(reveal);
            if (draggingDivider && visible.width() > 0) {
                // When paging is possible, a motion 1.25 times more vertical than horizontal
                // releases the divider; otherwise it follows x only while horizontal dominates.
                if (page != null && Math.abs(y - downY) > Math.abs(x - downX) * 1.25f)
                    draggingDivider = false;
                else if (Math.abs(x - downX) >= Math.abs(y - downY))
                    position((x - visible.left) / visible.width());
            } else if (span > 1 || (expanded || manualScale > 0) &&
                    (photo.width() > getWidth() + 1 || photo.height() > getHeight() + 1)) {
                if (x != lastX || y != lastY || span != lastSpan) {
                    // Factor is the span ratio, so 200 to 220 gives 1.1; the first pinch move has
                    // lastSpan 0 and only pans.
                    float factor = span > 1 && lastSpan > 1 ? span / lastSpan : 1;
                    transform(factor, lastX, lastY, x, y);
                }
            }
        }
        lastX = x; lastY = y; lastSpan = span; return true;
    }
    /**
     * A page turns only when the swipe is 1.25 times more along its axis and travels past the
     * remaining pan room plus slop, 32% of that dimension clamped to 44..100dp; at width 1080 and
     * density 3 that is 300px, so dx -350 with no pan room returns 1.
     */
    private int pageStep(float dx, float dy, boolean horizontal) {
        float major = horizontal ? dx : dy, minor = horizontal ? dy : dx;
        float availablePan = horizontal ? (dx < 0 ? panRoom.left : panRoom.right) :
                dy < 0 ? panRoom.top : panRoom.bottom;
        float slop = Math.max(44 * density, Math.min(100 * density,
                (horizontal ? getWidth() : getHeight()) * .32f));
        if (Math.abs(major) < Math.abs(minor) * 1.25f ||
                Math.abs(major) < availablePan + slop) return 0;
        return major < 0 ? 1 : -1;
    }
}
