/*
 * Full-screen dialog that lets the user browse transition, effect or style candidates for
 * MovieActivity, preview each one live and apply it to one item or to everything. The static show
 * method builds the dialog. onCreate lays out the heading, preview screen, optional amount slider,
 * filters, list and footer, then calls filter and showCandidate to fill the list and start the
 * preview. filter rebuilds the visible key list that the adapter, step, select and updateControls
 * all read, and the animate runnable keeps handing the selected key and elapsed time to the host.
 * onStart and onStop tie the dialog to the host activity, and onStop reports a cancel unless apply
 * ran first.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Uses a Material no-action-bar theme, and onStart stretches the window to fill the screen.
 */
final class MovieEffectPicker extends Dialog {
    /**
     * Each kind's title is reused as the window title, the heading text, the preview's description
     * prefix and the category spinner's description.
     */
    enum Kind { TRANSITION("장면 전환"), EFFECT("화면 효과"), STYLE("영상 스타일");
        final String title; Kind(String t) { title = t; } }

    private static final int BG = 0xFF151918;
    private static final int ACCENT = 0xFFA8D6C8;
    private static final int INK = 0xFFF2F4F3;
    private static final int MUTED = 0xFFB5C1C0;

    private final MovieActivity host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Kind kind;
    /**
     * Copy of the key-to-display-name map; its insertion order is the list order and supplies the
     * default selection.
     */
    private final LinkedHashMap<String, String> names;
    /**
     * Key-to-group map for the category filter; never null, because a null argument becomes an
     * empty map.
     */
    private final Map<String, String> groups;
    /**
     * Key marked as already applied in its row; it may be null or missing from names.
     */
    private final String current;
    private final Consumer<String> onPreview;
    private final BiConsumer<String, Boolean> onApply;
    private final Runnable onCancel;
    /**
     * Keys that pass the current search and group; filter rebuilds it, and the adapter,
     * navigation, apply and the animation guard all read it.
     */
    private final List<String> visible = new ArrayList<>();
    private final ChoiceAdapter choices = new ChoiceAdapter();

    private String query = "";
    /**
     * Group chosen in the spinner, or null for all groups.
     */
    private String group;
    /**
     * May stay set while filtered out of visible; apply, playback and the slider are then disabled
     * and animation stops.
     */
    private String selected;
    private MoviePreview movie;
    private ImageView poster;
    private FrameLayout posterLayer;
    private RequestManager posterLoader;
    private TextView loading, error, resultCount, caption;
    private ListView list;
    private Button playback, previous, next, clearSearch, apply;
    private FrameLayout screen;
    private LinearLayout amount;
    private SeekBar strengthOrDuration;
    /**
     * closed is set in onStop, never cleared, and blocks later frames and preview callbacks.
     * applied blocks a second apply and the cancel report. ownerActive and focused gate animation
     * on the host being resumed and the window having focus. failed is set while the error overlay
     * shows.
     */
    private boolean closed, applied, ownerActive = true, focused, paused, failed;
    /**
     * Milliseconds of preview time passed to the host for the current frame; frozen while paused.
     */
    private int elapsed;
    /**
     * started is the uptime origin for elapsed; surfaceGeneration counts preview surfaces so
     * callbacks from a replaced one can be told apart.
     */
    private long started, surfaceGeneration;
    /**
     * Closes the dialog when the host's decor view leaves its window.
     */
    private final View.OnAttachStateChangeListener ownerAttachment =
            new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) { }
                @Override public void onViewDetachedFromWindow(View view) { dismiss(); }
            };
    /**
     * Registered on the host activity itself in onStart, so these are the host's own events:
     * pausing stops the animation, resuming restarts it through schedule, and destruction
     * dismisses the dialog.
     */
    private final Application.ActivityLifecycleCallbacks ownerState =
            new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityPaused(Activity activity) {
                    ownerActive = false;
                    handler.removeCallbacks(animate);
                }
                @Override public void onActivityResumed(Activity activity) {
                    ownerActive = true;
                    schedule();
                }
                @Override public void onActivityDestroyed(Activity activity) { dismiss(); }
                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
            };
    /**
     * Main-thread frame loop that renders nothing unless the dialog is open and focused, the host
     * is resumed, the preview has not failed and the selection is still visible.
     */
    private final Runnable animate = new Runnable() { @Override public void run() {
        if (closed || failed || !isShowing() || !focused || !ownerActive
                || !visible.contains(selected)) return;
        // Elapsed time is uptime minus started, clamped so a very long run cannot overflow the int
        // cast.
        if (!paused) elapsed = (int) Math.min(Integer.MAX_VALUE, SystemClock.uptimeMillis() - started);
        host.renderEffectPreview(movie, kind, selected, elapsed);
        // While paused, the loop renders this one frame and stops until schedule or togglePlayback
        // runs again; otherwise it reposts itself every 66 ms.
        if (!paused) handler.postDelayed(this, 66);
    }};

    /**
     * Chooses the selection in order: initial if it is a key, else current if it is a key, else
     * the first key; with an empty map selected stays null and the dialog shows its empty state.
     */
    private MovieEffectPicker(MovieActivity host, Kind kind, LinkedHashMap<String, String> names,
            Map<String, String> groups, String current, String initial, Consumer<String> onPreview,
            BiConsumer<String, Boolean> onApply, Runnable onCancel) {
        super(host, android.R.style.Theme_Material_NoActionBar);
        this.host = host; this.kind = kind; this.names = new LinkedHashMap<>(names);
        this.groups = groups != null ? groups : Collections.emptyMap(); this.current = current;
        this.onPreview = onPreview; this.onApply = onApply; this.onCancel = onCancel;
        if (names.containsKey(initial)) selected = initial;
        else if (names.containsKey(current)) selected = current;
        else if (!names.isEmpty()) selected = names.keySet().iterator().next();
        setOwnerActivity(host);
    }

    /**
     * Builds and shows the dialog in one step and returns it so the caller can dismiss it later;
     * onPreview and onCancel may be null.
     */
    static Dialog show(MovieActivity host, Kind kind, LinkedHashMap<String, String> names,
            Map<String, String> groups, String current, String initial, Consumer<String> onPreview,
            BiConsumer<String, Boolean> onApply, Runnable onCancel) {
        MovieEffectPicker dialog = new MovieEffectPicker(host, kind, names, groups, current,
                initial, onPreview, onApply, onCancel);
        dialog.show(); return dialog;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(kind.title);
        setCanceledOnTouchOutside(true);
        // Drawing edge to edge means the root must pad itself for bars, cutout and keyboard, which
        // the insets listener below does.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The keyboard starts hidden and the window resizes around it, so the list shrinks while
        // the search field is in use.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = column();
        // Focusable in touch mode so the requestFocus at the end of onCreate can keep focus off
        // the search field.
        root.setBackgroundColor(BG); root.setFocusableInTouchMode(true);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            // The amount row is hidden while the keyboard is up to leave room for the list.
            if (amount != null) amount.setVisibility(insets.isVisible(
                    WindowInsetsCompat.Type.ime()) ? View.GONE : View.VISIBLE);
            // Padding by the combined insets keeps content clear of bars, cutout and keyboard; the
            // insets are returned unchanged.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(root);
        LinearLayout heading = new LinearLayout(getContext()); heading.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(heading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView title = label(kind.title, 20, INK); title.setPadding(dp(16), dp(8), dp(8), 0);
        title.setAccessibilityHeading(true);
        heading.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Transitions and effects show a live result count; styles get a manage button instead.
        if (kind != Kind.STYLE) {
            resultCount = label("", 14, MUTED); resultCount.setPadding(0, dp(6), dp(16), 0);
            resultCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            heading.addView(resultCount, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // cancel closes this picker, and onStop reports onCancel because nothing was applied;
        // host.manageStyles is then called.
        if (kind == Kind.STYLE) button(heading, "내 스타일 관리", ACCENT,
                () -> { cancel(); host.manageStyles(); });

        TextView target = label(host.pickerTarget(kind), 14, MUTED); target.setPadding(dp(16), 0, dp(16), dp(6));
        root.addView(target, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Landscape puts preview and chooser side by side with weights 1.2 to 1; portrait stacks
        // them with equal weights.
        boolean wide = getContext().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout body = new LinearLayout(getContext()); body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout preview = column();
        body.addView(preview, weighted(wide, wide ? 1.2f : 1));
        screen = new FrameLayout(getContext()); screen.setBackgroundColor(0xFF000000);
        preview.addView(screen, new LinearLayout.LayoutParams(-1, 0, 1));
        posterLayer = new FrameLayout(getContext()); posterLayer.setBackgroundColor(0xFF000000);
        // The poster layer sits above the movie surface, which replacePreview inserts at index 0,
        // and covers it until the first frame arrives.
        screen.addView(posterLayer, -1, -1);
        poster = new ImageView(getContext()); poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // One request manager taken from the poster view both loads and clears the poster image.
        posterLayer.addView(poster, -1, -1); posterLoader = Glide.with(poster);
        loading = label("미리보기 준비 중", 14, 0xFFFFFFFF); loading.setBackgroundColor(0xC2181B19);
        loading.setPadding(dp(10), dp(4), dp(10), dp(4));
        loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        loadingParams.bottomMargin = dp(8); posterLayer.addView(loading, loadingParams);
        // replacePreview needs screen, posterLayer, poster and loading, so it can run only after
        // they are built.
        replacePreview();
        error = label("", 14, 0xFFFFFFFF); error.setGravity(Gravity.CENTER); error.setPadding(dp(8), 0, dp(8), 0);
        error.setBackgroundColor(0xB3000000);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Tapping the error overlay retries, because showCandidate sees failed and builds a fresh
        // preview surface.
        error.setFocusable(true); error.setOnClickListener(view -> showCandidate());
        screen.addView(error, -1, -1); error.setVisibility(View.GONE);
        LinearLayout controls = new LinearLayout(getContext()); controls.setGravity(Gravity.CENTER_VERTICAL);
        preview.addView(controls, -1, -2);
        caption = label("", 15, ACCENT); caption.setPadding(dp(16), dp(4), dp(4), dp(4)); caption.setMaxLines(2);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        controls.addView(caption, new LinearLayout.LayoutParams(0, -2, 1));
        // Previous and next move through the visible list via step, which also fires onPreview.
        previous = iconButton(controls, "‹", "이전 후보", () -> step(-1));
        playback = iconButton(controls, "Ⅱ", "미리보기 일시정지", this::togglePlayback);
        next = iconButton(controls, "›", "다음 후보", () -> step(1));
        // Only transitions and effects get the amount slider, placed in the preview column under
        // the controls.
        if (kind != Kind.STYLE) addAmount(preview, target);

        LinearLayout chooser = column(); body.addView(chooser, weighted(wide, 1));
        if (kind != Kind.STYLE) addFilters(chooser);
        FrameLayout listHolder = new FrameLayout(getContext()); chooser.addView(listHolder, new LinearLayout.LayoutParams(-1, 0, 1));
        list = new ListView(getContext()); list.setChoiceMode(ListView.CHOICE_MODE_SINGLE); list.setAdapter(choices);
        listHolder.addView(list, -1, -1); TextView empty = label("검색 결과가 없습니다", 15, MUTED); empty.setGravity(Gravity.CENTER);
        // A tapped row is already on screen, so it is selected without scrolling the list.
        listHolder.addView(empty, -1, -1); list.setEmptyView(empty); list.setOnItemClickListener((a, v, i, id) -> select(i, false));

        LinearLayout footer = new LinearLayout(getContext()); footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); footer.setPadding(dp(8), 0, dp(8), 0);
        root.addView(footer, -1, -2); boolean editStyle = kind == Kind.STYLE;
        // The checkbox exists even for styles so the apply action can read it, but only other
        // kinds add it to the footer; its starting state comes from host.pickerScopeAll.
        CheckBox scope = new CheckBox(getContext());
        if (!editStyle) { scope.setText(kind == Kind.TRANSITION ? "전체 전환" : "전체 장면");
            scope.setTextColor(INK); scope.setChecked(host.pickerScopeAll); scope.setMinHeight(dp(48));
            footer.addView(scope, new LinearLayout.LayoutParams(0, -2, 1)); }
        button(footer, "취소", MUTED, this::cancel);
        // The label matches the scope at open time, and the checkbox listener below keeps it
        // current.
        String applyText = editStyle ? "전체 영상에 적용" : scope.isChecked() ? "전체에 적용" : "적용";
        apply = button(footer, applyText, ACCENT, () -> {
            // Ignores repeat taps and a selection hidden by the current filter.
            if (applied || !visible.contains(selected)) return;
            // applied is set before dismiss so that onStop, run as the dialog closes, does not
            // also report a cancel; styles always apply to everything.
            boolean all = editStyle || scope.isChecked(); applied = true; dismiss(); onApply.accept(selected, all); });
        // Writes the scope back to host.pickerScopeAll, so later pickers on the same host open
        // with it, and refreshes the apply label and target text.
        if (!editStyle) scope.setOnCheckedChangeListener((button, checked) -> { host.pickerScopeAll = checked;
            apply.setText(checked ? "전체에 적용" : "적용"); target.setText(host.pickerTarget(kind)); });
        // filter fills the list and checks the selection, showCandidate starts the first preview,
        // and focusing the root keeps the search field unfocused at open.
        filter(); showCandidate(); root.requestFocus();
    }

    /**
     * Transition times move in 50 ms steps up to 5000, giving positions 0 to 100; strengths move
     * in steps of 5 up to 200, giving positions 0 to 40.
     */
    private void addAmount(LinearLayout parent, TextView target) {
        boolean transition = kind == Kind.TRANSITION; int initial = host.pickerValue(kind);
        int step = transition ? 50 : 5, max = transition ? 5000 : 200;
        String unit = transition ? "전환 시간" : "강도";
        amount = new LinearLayout(getContext()); amount.setGravity(Gravity.CENTER_VERTICAL);
        amount.setPadding(dp(16), 0, dp(8), 0); parent.addView(amount, -1, -2);
        TextView readout = label("", 14, INK); amount.addView(readout, -2, -2);
        SeekBar seek = new SeekBar(getContext()); strengthOrDuration = seek; seek.setId(View.generateViewId());
        readout.setLabelFor(seek.getId());
        seek.setContentDescription(unit);
        // An initial value above the usual range gets one extra step at the end that keeps it.
        int normal = max / step; seek.setMax(normal + (initial > max ? 1 : 0));
        // In-range values snap to the nearest step: a transition time of 1230 gives progress
        // round(24.6) = 25, while 7000 takes the extra position 101.
        seek.setProgress(initial > max ? seek.getMax() : Math.round((float) initial / step));
        amount.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Transition milliseconds are shown as seconds (1250 reads 1.25) and strengths as percent;
        // zero gets the cut or off label and also becomes the accessibility state.
        Consumer<Integer> show = value -> { String label = transition ? seconds(value) + "초" : value + "%";
            if (value == 0) label = (transition ? "컷" : "꺼짐") + " (" + label + ")";
            readout.setText(unit + "  " + label);
            ViewCompat.setStateDescription(seek, label); };
        // Shows the untouched start value, so an off-step value such as 1230 is displayed exactly
        // until the user moves the slider.
        show.accept(initial);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Programmatic progress changes are ignored; only user moves write to the host.
                if (!user) return;
                // The extra top position maps back to the original out-of-range value; every other
                // position is progress times step, such as 25 × 50 = 1250 ms.
                int result = progress > normal ? initial : progress * step;
                host.setPickerValue(kind, result); show.accept(result); target.setText(host.pickerTarget(kind));
                // A paused preview renders one frame per schedule, so it is rescheduled to show
                // the new amount.
                if (paused) schedule();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
    }

    /**
     * Adds the search field and, when any key has a non-empty group, a category spinner whose
     * first entry means all groups.
     */
    private void addFilters(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), 0, dp(8), 0); parent.addView(row, -1, -2);
        EditText search = new EditText(getContext()); search.setSingleLine(); search.setHint(kind == Kind.TRANSITION ? "전환 검색" : "효과 검색");
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        row.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        // Setting empty text goes through the text watcher, which hides this button and refilters.
        clearSearch = iconButton(row, "×", "검색어 지우기", () -> { search.requestFocus(); search.setText(""); });
        clearSearch.setVisibility(View.GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            // Every edit updates query, shows the clear button only while text exists, and
            // refilters.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                query = text.toString(); clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE); filter(); }
            @Override public void afterTextChanged(Editable text) { }
        });
        LinkedHashSet<String> groupNames = new LinkedHashSet<>();
        // Group names are collected in the order of names and deduplicated, so the spinner follows
        // the list order.
        for (String key : names.keySet()) { String value = groups.get(key); if (value != null && !value.isEmpty()) groupNames.add(value); }
        if (groupNames.isEmpty()) return;
        List<String> choices = new ArrayList<>(); choices.add("전체"); choices.addAll(groupNames);
        Spinner spinner = new Spinner(getContext());
        spinner.setContentDescription(kind.title + " 분류");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
        row.addView(spinner, new LinearLayout.LayoutParams(0, dp(48), 0.85f));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to null, meaning no group filter.
                String value = position == 0 ? null : choices.get(position);
                // Refilters only on a real change, so the spinner's report of its initial position
                // 0 while group is still null does nothing.
                if (!Objects.equals(group, value)) { group = value; filter(); } }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }
    /**
     * Lowercases with the root locale and strips plain spaces, so "Fade In" matches "fadein";
     * other whitespace is only trimmed at the ends.
     */
    private static String normalized(String value) { return value.toLowerCase(Locale.ROOT).replace(" ", "").trim(); }
    private void filter() {
        // The search and group controls are built before the list, so this guards any call made
        // before the list exists.
        if (list == null) return; visible.clear(); String q = normalized(query);
        for (Map.Entry<String, String> item : names.entrySet()) {
            String key = item.getKey(); if (group != null && !group.equals(groups.get(key))) continue;
            // A key passes when its group matches the chosen one and the normalized query appears
            // in its name or its key; an empty query matches every key.
            if (normalized(item.getValue()).contains(q) || normalized(key).contains(q)) visible.add(key); }
        // clearChoices followed by setItemChecked re-marks the selection at its new index; a
        // selection no longer visible stays selected but unchecked.
        choices.notifyDataSetChanged(); list.clearChoices(); int position = visible.indexOf(selected);
        if (position >= 0) list.setItemChecked(position, true);
        // Scrolls to the selection, or to the top when it was filtered out.
        if (!visible.isEmpty()) list.setSelection(position >= 0 ? position : 0);
        if (resultCount != null) resultCount.setText("후보 " + visible.size() + "개");
        updateControls();
        // Animation stops while the selection is hidden and resumes once a filter brings it back.
        if (position < 0) handler.removeCallbacks(animate); else schedule();
    }
    /**
     * A hidden selection has index -1, so next goes to the first visible item and previous does
     * nothing; with visible [a, b, c] and b selected, +1 selects c.
     */
    private void step(int delta) { int position = visible.indexOf(selected) + delta;
        if (position >= 0 && position < visible.size()) select(position, true); }
    /**
     * Selects, checks the row, optionally scrolls to it, restarts the preview and reports the key
     * through onPreview.
     */
    private void select(int position, boolean updateList) { selected = visible.get(position); list.setItemChecked(position, true);
        if (updateList) list.setSelection(position); showCandidate(); if (onPreview != null) onPreview.accept(selected); }
    /**
     * Previous needs a position past the first and next one before the last; for a hidden
     * selection (index -1) in a non-empty list, next stays enabled since 0 < size.
     */
    private void updateControls() { int position = visible.indexOf(selected); boolean enabled = position >= 0;
        previous.setEnabled(position > 0); next.setEnabled(position + 1 < visible.size());
        playback.setEnabled(enabled && !failed); apply.setEnabled(enabled);
        if (strengthOrDuration != null) strengthOrDuration.setEnabled(enabled);
        String name = selected == null ? "" : names.get(selected);
        // A hidden selection keeps its name in the caption with the earlier-preview prefix, since
        // the screen still shows it.
        caption.setText(selected == null ? "선택할 항목이 없습니다" : (enabled ? "미리보기 · " : "이전 미리보기 · ") + name); }
    /**
     * Pausing keeps elapsed; resuming rebases started so time continues, e.g. paused at 1500 ms
     * and resumed at uptime T gives started = T − 1500.
     */
    private void togglePlayback() { if (failed || !visible.contains(selected)) return;
        paused = !paused; playback.setText(paused ? "▶" : "Ⅱ");
        playback.setContentDescription(paused ? "미리보기 재생" : "미리보기 일시정지");
        if (!paused) started = SystemClock.uptimeMillis() - elapsed; schedule(); }

    /**
     * Turns milliseconds into a plain seconds string without trailing zeros: 1250 becomes 1.25 and
     * 5000 becomes 5.
     */
    private static String seconds(int milliseconds) {
        return BigDecimal.valueOf(milliseconds, 3).stripTrailingZeros().toPlainString();
    }

    /**
     * Discards the current movie surface and builds a new one behind the poster, showing the
     * poster and loading text until its first frame.
     */
    private void replacePreview() {
        // Bumped before the new surface exists, so pending callbacks from the old one already hold
        // a stale value.
        long generation = ++surfaceGeneration;
        // The old surface is removed and closed before its replacement is added.
        if (movie != null) { screen.removeView(movie); movie.close(); }
        posterLayer.setVisibility(View.VISIBLE); loading.setVisibility(View.VISIBLE);
        Uri posterUri = host.pickerPoster();
        // With no poster URI the view is cleared so an earlier poster does not linger.
        if (posterUri != null)
            posterLoader.load(posterUri).fitCenter().into(poster);
        else posterLoader.clear(poster);
        // Callbacks from a replaced preview are ignored by comparing generations.
        movie = new MoviePreview(getContext(),
                (message) -> { if (generation == surfaceGeneration) previewFailed(message); });
        // The first frame hides the poster layer and frees its image, unless the dialog closed,
        // the preview failed or this surface was replaced.
        movie.setFirstFrameListener(() -> {
            if (closed || failed || generation != surfaceGeneration) return;
            posterLayer.setVisibility(View.GONE);
            posterLoader.clear(poster);
        });
        // Index 0 keeps the movie below the poster layer and the error overlay.
        screen.addView(movie, 0, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    }

    /**
     * Restarts the preview for the current selection; after a failure it first builds a new
     * surface, which is how retry works.
     */
    private void showCandidate() {
        if (failed) replacePreview();
        // While paused, elapsed is kept so the new candidate shows at the same frozen moment;
        // otherwise it restarts from 0.
        failed = false; if (!paused) elapsed = 0; started = SystemClock.uptimeMillis() - elapsed;
        error.setVisibility(View.GONE); String name = selected == null ? "" : names.get(selected);
        updateControls(); movie.setContentDescription(kind.title + " 미리보기 · " + name); schedule(); }
    /**
     * Acts on the first error only: it hides the loading text, stops animation, disables playback
     * and shows the message with a retry prompt; later reports wait until showCandidate clears
     * failed.
     */
    private void previewFailed(String message) { if (closed || failed) return;
        failed = true; loading.setVisibility(View.GONE); handler.removeCallbacks(animate); updateControls();
        error.setText("미리보기를 열 수 없습니다" + (message == null || message.isEmpty() ? "" : "\n" + message) + "\n눌러서 다시 시도");
        error.setVisibility(View.VISIBLE); }
    /**
     * Removing before posting keeps at most one animate run pending.
     */
    private void schedule() { handler.removeCallbacks(animate); if (!closed && !failed && selected != null) handler.post(animate); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus);
        // Regaining focus reschedules once a movie surface exists; losing it drops the pending
        // frame.
        focused = hasFocus; if (hasFocus && movie != null) schedule(); else handler.removeCallbacks(animate); }
    /**
     * Runs each time the dialog starts: it fills the screen and attaches the host listeners that
     * onStop removes.
     */
    @Override protected void onStart() { super.onStart(); getWindow().setLayout(-1, -1);
        host.registerActivityLifecycleCallbacks(ownerState);
        host.getWindow().getDecorView().addOnAttachStateChangeListener(ownerAttachment); }
    /**
     * Removes the listeners, sets closed so no later frame or callback acts, stops animation,
     * closes the surface and frees the poster; onCancel runs last and only when apply did not run.
     */
    @Override protected void onStop() { host.getWindow().getDecorView().removeOnAttachStateChangeListener(ownerAttachment);
        host.unregisterActivityLifecycleCallbacks(ownerState);
        closed = true; handler.removeCallbacks(animate);
        if (movie != null) movie.close(); if (posterLoader != null) posterLoader.clear(poster);
        super.onStop();
        if (!applied && onCancel != null) onCancel.run(); }

    /**
     * Serves visible to the list; item ids are positions, so they change whenever filter changes
     * the list.
     */
    private final class ChoiceAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public String getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            // Reuses the recycled view when it is a ChoiceRow and rebinds it to the new key.
            ChoiceRow row = recycled instanceof ChoiceRow ? (ChoiceRow) recycled : new ChoiceRow();
            row.bind(getItem(position)); return row;
        }
    }

    /**
     * Checkable so the list's single choice mode can check it; the state lives in a non-clickable
     * radio button, and the row reports itself as checkable to accessibility.
     */
    private final class ChoiceRow extends LinearLayout implements Checkable {
        final ImageView thumbnail; final TextView name, details; final RadioButton mark;
        ChoiceRow() { super(MovieEffectPicker.this.getContext()); setGravity(Gravity.CENTER_VERTICAL); setMinimumHeight(dp(56));
            setPadding(dp(12), dp(4), dp(8), dp(4)); thumbnail = new ImageView(getContext());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Styles have no swatch thumbnail, so their text starts without the left gap.
            if (kind != Kind.STYLE) addView(thumbnail, dp(72), dp(41));
            LinearLayout text = column(); text.setPadding(kind == Kind.STYLE ? 0 : dp(10), 0, dp(4), 0);
            name = label("", 16, INK); text.addView(name, -1, -2);
            details = label("", 13, MUTED); text.addView(details, -1, -2);
            addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            mark = new RadioButton(getContext()); mark.setFocusable(false); mark.setClickable(false);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(mark, -2, -2); }

        /**
         * Adds an applied marker when the key equals current, and checks the row when it is the
         * selection.
         */
        void bind(String key) { String displayed = names.get(key) + (Objects.equals(key, current) ? " · 적용 중" : "");
            name.setText(displayed); setChecked(Objects.equals(key, selected));
            // Styles show host-provided details under the name and include them in the spoken
            // description.
            if (kind == Kind.STYLE) { String descriptionText = host.styleDetails(key);
                details.setText(descriptionText); details.setVisibility(View.VISIBLE);
                setContentDescription(displayed + " · " + descriptionText); } else {
                details.setVisibility(View.GONE); setContentDescription(displayed);
                String folder = kind == Kind.TRANSITION ? "transition" : "effect";
                // An empty key yields no path, so Glide gets null and shows its fallback icon;
                // other keys load a swatch from the app assets by kind folder and key.
                String data = key.isEmpty() ? null : "file:///android_asset/movie/swatches/" + folder + "/" + key + ".jpg";
                // A flat placeholder covers loading, the same icon serves as fallback and error,
                // and the image is sized to the 72 by 41 dp thumbnail box.
                Glide.with(thumbnail).load(data).placeholder(new ColorDrawable(0xFF303836))
                        .fallback(android.R.drawable.ic_menu_gallery).error(android.R.drawable.ic_menu_gallery)
                        .override(dp(72), dp(41)).centerCrop().into(thumbnail); } }
        @Override public boolean isChecked() { return mark.isChecked(); }
        @Override public void setChecked(boolean value) { mark.setChecked(value); }
        @Override public void toggle() { setChecked(!isChecked()); }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info); info.setCheckable(true); info.setChecked(isChecked()); }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext()); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Gives the child zero size along the layout's axis and full size across it, so the weight
     * alone splits the space.
     */
    private static LinearLayout.LayoutParams weighted(boolean horizontal, float weight) {
        return horizontal ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight); }
    private TextView label(String text, int sizeSp, int color) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(sizeSp); view.setTextColor(color); return view; }
    /**
     * Borderless button whose text greys out when disabled; the disabled state comes first because
     * a color state list uses the first matching entry.
     */
    private Button button(LinearLayout parent, String text, int color, Runnable action) {
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle); button.setText(text);
        button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFF77807E, color})); button.setMinimumHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        parent.addView(button, -2, -2); return button; }
    /**
     * Square 48 dp symbol button whose spoken description stands in for its glyph.
     */
    private Button iconButton(LinearLayout parent, String symbol, String description, Runnable action) {
        Button button = button(parent, symbol, INK, action); button.setContentDescription(description);
        button.setTextSize(20); button.setPadding(0, 0, 0, 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48))); return button; }
    /**
     * Converts dp to pixels with rounding: at density 2.625, dp(48) is 126.
     */
    private int dp(int value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }
}
