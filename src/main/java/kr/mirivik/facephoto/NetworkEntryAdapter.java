/*
 * Builds the rows of a network share listing, as either list rows or grid tiles, with an optional
 * "up" row at position 0 that stands for a null entry. getView reuses or creates a Row, picks a
 * Kind to draw a vector icon, and fills in the name and details text. Row then shows a thumbnail
 * from NetworkThumbnails over that icon, either from the cache or through a load that finishes
 * later. Attach and detach callbacks discard pending loads and reload on reattach, so a recycled
 * row never shows another entry's picture. A non-null manage callback receives an entry when its
 * overflow button is tapped.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.PathParser;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * The entries list is read on every getCount and getItem call, so it must match whatever the list
 * last saw through notifyDataSetChanged.
 */
final class NetworkEntryAdapter extends BaseAdapter {
    private final Context context;
    private final List<NetworkShare.Entry> entries;
    private final boolean parent, grid;
    private final Consumer<NetworkShare.Entry> manage;
    private final DateFormat date;
    private final NetworkThumbnails previews;

    NetworkEntryAdapter(Context context, List<NetworkShare.Entry> entries, boolean parent,
            Consumer<NetworkShare.Entry> manage) {
        this(context, entries, parent, manage, false,
                new NetworkThumbnails(context));
    }

    NetworkEntryAdapter(Context context, List<NetworkShare.Entry> entries, boolean parent,
            Consumer<NetworkShare.Entry> manage, boolean grid,
            NetworkThumbnails previews) {
        this.context = context;
        this.entries = entries;
        this.parent = parent;
        this.manage = manage;
        this.grid = grid;
        this.previews = previews;
        date = android.text.format.DateFormat.getDateFormat(context);
    }

    @Override public int getCount() {
        // The up row adds one position: three entries with parent set give a count of four.
        return entries.size() + (parent ? 1 : 0);
    }

    @Override public NetworkShare.Entry getItem(int position) {
        // A null item marks the up row. Otherwise positions shift by one, so with parent set,
        // position 2 reads entries.get(1).
        if (parent && position == 0) return null;
        return entries.get(parent ? position - 1 : position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parentView) {
        // The cast assumes convertView is always a Row that this adapter created earlier.
        Row row = convertView == null ? new Row() : (Row) convertView;
        NetworkShare.Entry entry = getItem(position);
        Kind kind = Kind.of(entry);
        // Entries are compared by reference. Rebinding the same entry keeps its thumbnail, while a
        // different entry first drops the old picture and any pending load.
        if (row.entry != entry) {
            row.resetPreview();
            row.entry = entry;
        }
        row.icon.kind = kind;
        row.icon.invalidate();
        row.name.setText(entry == null ? kind.label : entry.name);
        row.details.setVisibility(entry == null ? View.GONE : View.VISIBLE);
        // The overflow button is hidden on the up row and whenever no manage callback was given.
        row.more.setVisibility(manage == null || entry == null ? View.GONE : View.VISIBLE);
        row.more.setContentDescription(entry == null ? null
                : entry.name + " 파일 관리");
        // Folders and entries with a negative size get no size part, so they show no size.
        String size = entry == null || entry.directory || entry.size < 0 ? ""
                : " · " + Formatter.formatFileSize(context, entry.size);
        String modified = entry == null || entry.modified <= 0 ? ""
                : " · " + date.format(new Date(entry.modified));
        // Grid file tiles show only kind and size. Folders, and every list row, also append the
        // modified date when it is positive.
        String meta = entry == null ? ""
                : grid && !entry.directory
                ? kind.label + size : kind.label + size + modified;
        row.details.setText(meta);
        // A detached row does not load here; onAttachedToWindow starts the load instead.
        if (row.isAttachedToWindow()) row.loadPreview();
        return row;
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.0, dp(16) gives 32.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private final class Row extends LinearLayout {
        final Icon icon;
        final ImageView preview;
        final Icon folderBadge;
        final TextView name, details;
        final Button more;
        /**
         * entry is the current binding and may be null for the up row. loading is the pending
         * thumbnail request, or null when none is pending.
         */
        NetworkShare.Entry entry;
        NetworkThumbnails.Request loading;

        Row() {
            super(NetworkEntryAdapter.this.context);
            setGravity(Gravity.CENTER_VERTICAL);
            setOrientation(grid ? VERTICAL : HORIZONTAL);
            setPaddingRelative(dp(grid ? 4 : 16), dp(4), dp(grid ? 4 : 8), dp(4));
            // -1 and -2 are the match-parent and wrap-content constants.
            setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            setMinimumHeight(dp(64));
            FrameLayout iconHolder = new FrameLayout(NetworkEntryAdapter.this.context);
            GradientDrawable iconBg = new GradientDrawable();
            iconBg.setColor(0xff202d40);
            iconBg.setCornerRadius(dp(10));
            iconHolder.setBackground(iconBg);
            // Clipping to the rounded background keeps the preview image inside its rounded
            // corners.
            iconHolder.setClipToOutline(true);
            icon = new Icon();
            iconHolder.addView(icon, new FrameLayout.LayoutParams(-1, -1));
            preview = new ImageView(NetworkEntryAdapter.this.context);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            iconHolder.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            // A small folder glyph in the bottom-start corner. It becomes visible only when a
            // folder's thumbnail is showing, so the folder still reads as a folder.
            folderBadge = new Icon();
            folderBadge.kind = Kind.FOLDER;
            folderBadge.badge = true;
            folderBadge.setVisibility(GONE);
            int badgeSize = dp(grid ? 25 : 17);
            FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(
                    badgeSize, badgeSize, Gravity.START | Gravity.BOTTOM);
            badge.setMarginStart(dp(grid ? 5 : 1));
            badge.bottomMargin = dp(grid ? 5 : 1);
            iconHolder.addView(folderBadge, badge);
            addView(iconHolder, new LayoutParams(
                    grid ? LayoutParams.MATCH_PARENT : dp(40), dp(grid ? 106 : 40)));
            // List rows hold the text and button directly. Grid tiles put them in a horizontal
            // strip below the image.
            LinearLayout meta = this;
            if (grid) {
                meta = new LinearLayout(NetworkEntryAdapter.this.context);
                meta.setGravity(Gravity.CENTER_VERTICAL);
                addView(meta, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            LinearLayout text = new LinearLayout(NetworkEntryAdapter.this.context);
            text.setOrientation(VERTICAL);
            LayoutParams textParams = new LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1);
            textParams.setMarginStart(dp(grid ? 4 : 12));
            meta.addView(text, textParams);
            name = new TextView(NetworkEntryAdapter.this.context);
            name.setTextSize(16);
            name.setTextColor(0xffeef4ff);
            name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(name);
            details = new TextView(NetworkEntryAdapter.this.context);
            details.setTextSize(12);
            details.setTextColor(0xffadbed2);
            details.setSingleLine();
            details.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(details);
            more = new Button(NetworkEntryAdapter.this.context, null,
                    android.R.attr.borderlessButtonStyle);
            more.setText("⋮");
            more.setTextSize(24);
            more.setTextColor(0xffbed0e8);
            more.setPadding(0, 0, 0, 0);
            // A focusable child inside a list row would take focus and block the row's own item
            // clicks.
            more.setFocusable(false);
            meta.addView(more, new LayoutParams(dp(48), dp(48)));
            more.setOnClickListener(view -> {
                // The entry is read when the button is clicked, so it always acts on the row's
                // current binding.
                if (manage != null && entry != null) manage.accept(entry);
            });
        }

        /**
         * Clears any thumbnail and cancels its load. It runs on rebinding and on every kind of
         * detach.
         */
        private void resetPreview() {
            if (loading != null) {
                loading.discard();
                loading = null;
            }
            preview.setImageDrawable(null);
            folderBadge.setVisibility(GONE);
        }

        private void showPreview(Bitmap bitmap) {
            preview.setImageBitmap(bitmap);
            // Only called from loadPreview after the entry has been checked for null, so
            // entry.directory is safe to read here.
            folderBadge.setVisibility(entry.directory ? VISIBLE : GONE);
        }

        private void loadPreview() {
            // Because && binds tighter than ||, this skips the up row, files that are neither
            // folders nor images, a load already pending, and a picture already shown.
            if (entry == null || !entry.directory && !NetworkThumbnails.image(entry)
                    || loading != null || preview.getDrawable() != null) return;
            // The bound entry is captured so the callback can tell whether the row has since been
            // rebound.
            NetworkShare.Entry wanted = entry;
            int size = previews.listingSize();
            Bitmap cached = previews.cached(wanted, size);
            if (cached != null) {
                showPreview(cached);
                return;
            }
            // A result that arrives after the row was rebound or detached is ignored and never
            // drawn.
            loading = previews.load(wanted, size, bitmap -> {
                if (entry == wanted && Row.this.isAttachedToWindow()) showPreview(bitmap);
            });
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            loadPreview();
        }

        @Override protected void onDetachedFromWindow() {
            // The load is discarded before the framework finishes detaching the view.
            resetPreview();
            super.onDetachedFromWindow();
        }

        /**
         * The list temporarily detaches rows while it reuses them, so the preview is cleared here
         * as well, and the next method reloads it.
         */
        @Override public void onStartTemporaryDetach() {
            resetPreview();
            super.onStartTemporaryDetach();
        }

        @Override public void onFinishTemporaryDetach() {
            super.onFinishTemporaryDetach();
            loadPreview();
        }
    }

    /**
     * Each kind holds a label, its icon colours, and an outline path in a 24-unit square that Icon
     * scales to its size.
     */
    private enum Kind {
        UP("상위 폴더", 0xffb6c7dc, 0xff263341,
                "M20,17 H11 Q7,17 7,13 V5 M2,10 L7,5 L12,10"),
        FOLDER("폴더", 0xff92bcff, 0xff203856,
                "M3,7 Q3,5 5,5 H10 L12,8 H19 Q21,8 21,10 V18 Q21,20 19,20 H5 Q3,20 3,18 Z M4,10 H20"),
        PHOTO("사진", 0xff7ad8c1, 0xff193c39,
                "M5,4 H19 Q21,4 21,6 V18 Q21,20 19,20 H5 Q3,20 3,18 V6 Q3,4 5,4 Z "
                        + "M4,17 L9,12 L13,16 L16,13 L20,17 "
                        + "M16,8.5 A1.1,1.1 0 1,0 18.2,8.5 A1.1,1.1 0 1,0 16,8.5"),
        VIDEO("동영상", 0xffbcaaff, 0xff332c49,
                "M5,4 H19 Q21,4 21,6 V18 Q21,20 19,20 H5 Q3,20 3,18 V6 Q3,4 5,4 Z M10,8 L16,12 L10,16 Z"),
        FILE("파일", 0xffb8c6d6, 0xff2a3541,
                "M6,3 H14 L19,8 V21 H6 Z M14,3 V8 H19 "
                        + "M9,12 H16 M9,16 H14");

        final String label;
        final int foreground, background;
        final Path path;

        Kind(String label, int foreground, int background, String data) {
            this.label = label;
            this.foreground = foreground;
            this.background = background;
            // The path data is parsed once per constant when the enum is initialised.
            path = PathParser.createPathFromPathData(data);
        }

        /**
         * The order of checks decides the kind: directories win over video, and video is tested
         * before the media check, so only non-video media become PHOTO.
         */
        static Kind of(NetworkShare.Entry entry) {
            if (entry == null) return UP;
            if (entry.directory) return FOLDER;
            if (entry.isVideo()) return VIDEO;
            return NetworkFolderDialog.media(entry) ? PHOTO : FILE;
        }
    }

    private final class Icon extends View {
        Kind kind = Kind.UP;
        boolean badge;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon() {
            super(NetworkEntryAdapter.this.context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            float radius = dp(11);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(kind.background);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
            int save = canvas.save();
            // The 24-unit glyph is scaled to 24/39 of the smaller side in list rows, 24/66 in grid
            // tiles and 24/27 in badges. For an 80-pixel list icon, unit is about 2.05, giving a
            // glyph of about 49 pixels offset by about 15 on each side.
            float unit = Math.min(getWidth(), getHeight()) / (badge ? 27f
                    : grid ? 66f : 39f);
            canvas.translate((getWidth() - 24 * unit) / 2f,
                    (getHeight() - 24 * unit) / 2f);
            canvas.scale(unit, unit);
            paint.setColor(kind.foreground);
            paint.setStyle(Paint.Style.STROKE);
            // This width is set after scaling, so it is in path units: 1.8 times 2.05 draws about
            // 3.7 pixels.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(kind.path, paint);
            // Restoring the canvas undoes the translate and scale before any other view draws.
            canvas.restoreToCount(save);
        }

    }
}
