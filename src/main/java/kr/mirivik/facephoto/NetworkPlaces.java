/*
 * The page of the saved-connection screens. A heading holds the back button, the parent's name
 * above the page title, and one action button; below it come a status line and the rows of
 * places. Each row shows the folder icon, a title and a detail line: a tap runs its open action,
 * and its ⋮ button, shown when the row has a manage action, runs that. display replaces the
 * status and the rows, and views the caller adds afterwards sit below the rows.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** 저장한 서버와 공유 폴더 목록 화면. */
final class NetworkPlaces extends LinearLayout {
    private static final int INK = 0xFFF2F4FA;
    private static final int MUTED = 0xFFB4C2D6;
    private static final int LINK = 0xFFB3D0FF;

    /** One row; manage may be null, and then the row has no ⋮ button. */
    static final class Item {
        final String title, detail;
        final Runnable open, manage;

        Item(String title, String detail, Runnable open, Runnable manage) {
            this.title = title;
            this.detail = detail;
            this.open = open;
            this.manage = manage;
        }
    }

    private final Activity host;
    private final TextView status;
    private final LinearLayout rows;

    NetworkPlaces(Activity host, String title, String parentLabel, String actionLabel,
                  Runnable back, Runnable action) {
        super(host);
        this.host = host;
        setOrientation(VERTICAL);
        setBackgroundColor(NetworkBrowserView.BACKGROUND);
        LinearLayout top = new LinearLayout(host);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(4), dp(6), dp(4), dp(2));
        addView(top, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ImageButton up = new ImageButton(host, null, android.R.attr.borderlessButtonStyle);
        up.setImageResource(R.drawable.net_back);
        up.setContentDescription("뒤로");
        up.setOnClickListener(view -> back.run());
        top.addView(up, new LayoutParams(dp(48), dp(48)));
        LinearLayout crumbs = new LinearLayout(host);
        crumbs.setOrientation(VERTICAL);
        crumbs.setPadding(dp(3), 0, 0, 0);
        top.addView(crumbs, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        crumbs.addView(text(parentLabel, 12, MUTED));
        TextView heading = text(title, 22, INK);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        crumbs.addView(heading);
        Button act = new Button(host, null, android.R.attr.borderlessButtonStyle);
        act.setText(actionLabel);
        act.setAllCaps(false);
        act.setTextColor(LINK);
        act.setOnClickListener(view -> action.run());
        top.addView(act, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
        status = text("", 14, MUTED);
        status.setPadding(dp(20), dp(8), dp(20), dp(8));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(status, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rows = new LinearLayout(host);
        rows.setOrientation(VERTICAL);
        ScrollView scroller = new ScrollView(host);
        scroller.addView(rows);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    void display(String message, List<Item> items) {
        status.setText(message);
        rows.removeAllViews();
        for (Item item : items) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(64));
            row.setPaddingRelative(dp(16), dp(4), dp(8), dp(4));
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x448CB8FF), null,
                    new ColorDrawable(0xFFFFFFFF)));
            row.setOnClickListener(view -> item.open.run());
            ImageView icon = new ImageView(host);
            icon.setImageResource(R.drawable.net_place_folder);
            row.addView(icon, new LayoutParams(dp(40), dp(40)));
            LinearLayout text = new LinearLayout(host);
            text.setOrientation(VERTICAL);
            LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            textParams.setMarginStart(dp(12));
            row.addView(text, textParams);
            text.addView(text(item.title, 16, INK));
            text.addView(text(item.detail, 12, MUTED));
            if (item.manage != null) {
                Button more = new Button(host, null, android.R.attr.borderlessButtonStyle);
                more.setText("⋮");
                more.setTextSize(24);
                more.setTextColor(MUTED);
                more.setContentDescription(item.title + " 관리");
                more.setOnClickListener(view -> item.manage.run());
                row.addView(more, new LayoutParams(dp(48), dp(48)));
            }
            rows.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
