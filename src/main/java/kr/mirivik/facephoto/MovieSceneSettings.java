/*
 * Builds and runs a settings dialog for one shot of a MoviePlan. show copies the shot into a
 * Draft, lays out the hold, fade, zoom and strength controls, and checks them only when the
 * positive button is pressed. Times are kept as integer milliseconds, shown as seconds through
 * seconds, and read back through value and parseValue with three decimals. Draft remembers the
 * values it started from, so apply writes only the fields that actually changed, to one shot or to
 * every shot. The applied callback runs only when something was written.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 사진 하나에 대한 장면 설정 대화상자. 적용 전까지 변경은 임시 값에만 반영됩니다. */
final class MovieSceneSettings {
    /**
     * Working copy of one shot's fields. The initial values are the baseline that apply compares
     * against, so they must keep the shot's values from construction.
     */
    static final class Draft {
        int hold, fade, strength;
        String zoom;
        private final int initialHold, initialFade, initialStrength;
        private final String initialZoom;

        Draft(MoviePlan.Shot shot) {
            hold = initialHold = shot.hold; fade = initialFade = shot.fade;
            strength = initialStrength = shot.strength; zoom = initialZoom = shot.zoom;
        }
        /**
         * Resets only the time fields. Fade is left alone for the last shot because that shot has
         * no transition to a next one.
         */
        void resetTimes(MoviePlan plan, boolean hasNext) {
            hold = plan.defaultHold; if (hasNext) fade = plan.defaultFade;
        }
        /**
         * Returns false without touching the plan when nothing differs from the baseline. Each
         * field is compared separately, so with all set only the changed fields overwrite other
         * shots. For example, changing hold from 3000 to 5000 on one shot with all checked sets
         * hold to 5000 on every shot, while their fades, strengths and zooms keep their own
         * values. A fade edit counts only when position is not the last index, and the last shot
         * never receives a fade.
         */
        boolean apply(MoviePlan plan, int position, boolean all) {
            int last = plan.shots.size() - 1;
            boolean fadeChanged = position < last && fade != initialFade;
            boolean changed = hold != initialHold || fadeChanged || strength != initialStrength
                    || !zoom.equals(initialZoom);
            if (!changed) return false;
            // With all, the range is 0 to last inclusive; otherwise the loop runs once, at
            // position.
            for (int i = all ? 0 : position, end = all ? last : position; i <= end; i++) {
                MoviePlan.Shot shot = plan.shots.get(i);
                if (hold != initialHold) shot.hold = hold;
                if (fadeChanged && i < last) shot.fade = fade;
                if (strength != initialStrength) shot.strength = strength;
                if (!zoom.equals(initialZoom)) shot.zoom = zoom;
            }
            return true;
        }
    }

    static void show(MovieActivity activity, MoviePlan plan, int position, Runnable applied) {
        Draft draft = new Draft(plan.shots.get(position));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Context context = builder.getContext();
        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; the vertical padding is half of that.
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        layout.setFocusableInTouchMode(true);
        scroll.addView(layout);
        EditText holdField = number(layout,
                "\uc0ac\uc9c4 \uc720\uc9c0 \uc2dc\uac04 (\ucd08)", seconds(draft.hold), true);
        // When hasNext is false the shot is the last one, so its fade field stays empty and
        // disabled and is never parsed.
        boolean hasNext = position + 1 < plan.shots.size();
        EditText fadeField = number(layout,
                "\ub2e4\uc74c \uc0ac\uc9c4\uc73c\ub85c \uc804\ud658 \uc2dc\uac04 (\ucd08)",
                hasNext ? seconds(draft.fade) : "", true);
        if (!hasNext) { fadeField.setEnabled(false); fadeField.setHint("\ub9c8\uc9c0\ub9c9 \uc7a5\uba74"); }
        Button reset = new Button(context, null, android.R.attr.borderlessButtonStyle);
        reset.setText("\uae30\ubcf8 \uc2dc\uac04\uc73c\ub85c");
        // Reset writes into the draft first, then refreshes the fields from it and clears earlier
        // validation errors. The plan itself changes only through apply.
        reset.setOnClickListener(view -> {
            draft.resetTimes(plan, hasNext);
            holdField.setText(seconds(draft.hold)); holdField.setError(null);
            if (hasNext) { fadeField.setText(seconds(draft.fade)); fadeField.setError(null); }
        });
        layout.addView(reset);
        List<String> zoomValues = new ArrayList<>(Arrays.asList("\uc790\ub3d9", "\uc90c\uc778", "\uc90c\uc544\uc6c3",
                "\uc5c6\uc74c"));
        // A zoom value outside the four built-in choices is appended, so the spinner can still
        // select it. If the user leaves it untouched, apply sees it unchanged.
        if (!zoomValues.contains(draft.zoom)) zoomValues.add(draft.zoom);
        Spinner zoom = new Spinner(context);
        label(layout, "\uc5bc\uad74 \uc90c", zoom);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, zoomValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoom.setAdapter(adapter); zoom.setSelection(zoomValues.indexOf(draft.zoom)); layout.addView(zoom);
        EditText strength = number(layout,
                "\ud654\uba74 \ud6a8\uacfc \uac15\ub3c4 (%)", String.valueOf(draft.strength), false);
        CheckBox applyAll = new CheckBox(context);
        applyAll.setText("\ubcc0\uacbd\ud55c \ud56d\ubaa9\ub9cc \uc804\uccb4 \uc7a5\uba74\uc5d0 \uc801\uc6a9");
        // The apply-to-all checkbox is shown only when there is more than one shot. Otherwise it
        // stays unchecked and apply covers just position.
        if (plan.shots.size() > 1) layout.addView(applyAll);
        AlertDialog dialog = builder.setTitle((position + 1) + "\ubc88 \uc7a5\uba74 \uc124\uc815")
                .setView(scroll).setNegativeButton("\ucde8\uc18c", null)
                .setPositiveButton("\uc801\uc6a9", null).create();
        // The positive button's listener is set after the dialog is shown, so a failed check can
        // return without dismissing it. A listener set through the builder would close the dialog
        // on every press.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Hold is read in milliseconds with three decimals and a range of 200 to 60000, so
            // "1.5" becomes 1500 and "0.1" (100) is rejected. Fields are checked in order; the
            // first failure focuses its field and stops.
            Integer hold = value(holdField, 3, 200, 60000,
                    "0.2~60\ucd08 \uc0ac\uc774\ub85c \uc785\ub825\ud558\uc138\uc694 (\uc18c\uc218 \uc14b\uc9f8 \uc790\ub9ac\uae4c\uc9c0).");
            if (hold == null) return;
            // For the last shot the draft's existing fade is kept as is.
            Integer fade = draft.fade;
            if (hasNext) {
                fade = value(fadeField, 3, 0, 60000,
                        "0~60\ucd08 \uc0ac\uc774\ub85c \uc785\ub825\ud558\uc138\uc694 (\uc18c\uc218 \uc14b\uc9f8 \uc790\ub9ac\uae4c\uc9c0).");
                if (fade == null) return;
            }
            // Strength takes whole numbers only (zero decimals), from 0 to 200.
            Integer strengthValue = value(strength, 0, 0, 200,
                    "0~200 \uc0ac\uc774\uc758 \uc815\uc218\ub97c \uc785\ub825\ud558\uc138\uc694.");
            if (strengthValue == null) return;
            draft.hold = hold; draft.fade = fade; draft.strength = strengthValue;
            draft.zoom = (String) zoom.getSelectedItem();
            if (draft.apply(plan, position, applyAll.isChecked())) applied.run();
            dialog.dismiss();
        }));
        dialog.show();
    }
    private static void label(LinearLayout layout, String text, View control) {
        Context context = layout.getContext();
        TextView label = new TextView(context); label.setText(text);
        control.setId(View.generateViewId()); label.setLabelFor(control.getId());
        layout.addView(label);
    }
    private static EditText number(LinearLayout layout, String labelText, String value, boolean decimal) {
        Context context = layout.getContext();
        EditText field = new EditText(context); label(layout, labelText, field);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal
                ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        field.setText(value); field.setSelectAllOnFocus(true); layout.addView(field);
        return field;
    }
    /**
     * Turns milliseconds into seconds text without trailing zeros: 1500 becomes "1.5" and 2000
     * becomes "2".
     */
    static String seconds(int milliseconds) {
        return BigDecimal.valueOf(milliseconds, 3).stripTrailingZeros().toPlainString();
    }
    /** {@code decimals}자리까지 허용한 값을 1/10^decimals 단위 정수로 바꿉니다. 초과 자리수는 오류입니다. */
    static int parseValue(String text, int decimals, int minimum, int maximum) {
        // A comma is accepted as the decimal separator. movePointRight scales the value, and
        // intValueExact throws ArithmeticException if a fraction remains or the value exceeds int.
        // With three decimals, "1,25" becomes 1250, while "1.2345" becomes 1234.5 and fails.
        // Non-numeric text throws NumberFormatException, which is an IllegalArgumentException.
        BigDecimal value = new BigDecimal(text.trim().replace(',', '.')).movePointRight(decimals);
        int result = value.intValueExact();
        if (result < minimum || result > maximum) throw new IllegalArgumentException();
        return result;
    }
    /**
     * When parseValue rejects the text, this focuses the field, shows message and returns null.
     * Callers treat null as a signal to stop and keep the dialog open.
     */
    private static Integer value(EditText field, int decimals, int minimum, int maximum,
                                 String message) {
        try {
            return parseValue(field.getText().toString(), decimals, minimum, maximum);
        } catch (IllegalArgumentException | ArithmeticException error) {
            field.requestFocus(); field.setError(message); return null;
        }
    }
}
