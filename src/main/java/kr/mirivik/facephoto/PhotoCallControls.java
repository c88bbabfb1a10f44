/*
 * Lays out the visible call buttons in a grid: one row when every button fits at the width of the
 * widest label, otherwise two columns, with the last button stretched over the rest of its row.
 * Layout parameters are rebuilt only when the column count or the set of visible buttons changes,
 * and GridLayout then measures as usual.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

/** Wraps call action buttons into as many columns as their labels fit. */
final class PhotoCallControls extends GridLayout {
    private int columns = -1;
    private String shown = "";

    PhotoCallControls(Context context) {
        super(context);
        setAlignmentMode(ALIGN_MARGINS);
        setPadding(dp(6), dp(4), dp(6), dp(6));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec)
                - getPaddingLeft() - getPaddingRight();
        // Each button's width estimate is its text width plus 18dp, never below 48dp; GONE buttons
        // are skipped.
        int widest = dp(48);
        int visible = 0;
        StringBuilder showing = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            if (button.getVisibility() == GONE) continue;
            visible++;
            showing.append(i).append(',');
            widest = Math.max(widest, (int) Math.ceil(
                    button.getPaint().measureText(button.getText().toString()))
                    + dp(18));
        }
        // Example: 4 visible buttons, widest 90px, 300px available: 360 > 300, so 2 columns. The
        // max keeps at least one column when nothing is visible.
        int desired = widest * visible <= width ? visible : 2;
        desired = Math.max(1, desired);
        if (columns != desired || !shown.contentEquals(showing)) {
            columns = desired;
            shown = showing.toString();
            // The column count is cleared first so the old count cannot clash with the new specs
            // while the parameters are replaced.
            setColumnCount(UNDEFINED);
            int slot = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View button = getChildAt(i);
                LayoutParams parameters = new LayoutParams();
                if (button.getVisibility() != GONE) {
                    int column = slot % columns;
                    // The last visible button spans the remaining columns, e.g. 5 buttons in 2
                    // columns put slot 4 at column 0 with span 2.
                    int span = slot == visible - 1 ? columns - column : 1;
                    parameters.rowSpec = spec(slot / columns, FILL);
                    parameters.columnSpec = spec(column, span, FILL, span);
                    slot++;
                } else {
                    // A GONE button sits in a row of its own below the visible ones, so it takes
                    // none of their cells; a GONE view has no size, so that row has none.
                    parameters.rowSpec = spec(visible);
                    parameters.columnSpec = spec(0);
                }
                parameters.width = 0;
                parameters.height = LayoutParams.WRAP_CONTENT;
                parameters.setMargins(dp(3), dp(2), dp(3), dp(2));
                button.setLayoutParams(parameters);
            }
            setColumnCount(columns);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
