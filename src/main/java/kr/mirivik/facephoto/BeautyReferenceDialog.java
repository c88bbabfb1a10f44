/*
 * Builds a dialog that compares the current photo's eight-value face measurement vector with
 * reference samples the user has registered, filtered by type and age group, and lets the user
 * register, edit or delete those samples. Every storage access runs on one single-thread executor,
 * so reads, writes, thumbnail loads and the final close run in submission order. Results come back
 * through runOnUiThread and are dropped once the main dialog is gone or a newer reload has
 * started. The main dialog owns the child and confirmation dialogs and tears them down, with the
 * library and executor, when it is dismissed.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small presentation for the persistent reference gallery and group comparison. */
final class BeautyReferenceDialog {
    /**
     * Labels line up by index with vector and comparison.mean in the detail table, so their order
     * must match the vector's order; the table loop runs MEASURE.length times.
     */
    private static final String[] MEASURE = {
        "얼굴 폭", "턱 폭", "코 폭", "입 너비", "평균 눈 너비", "양눈 안쪽 간격",
        "콧대–코끝 높이", "코밑–턱끝 높이"
    };
    private final Activity host; private final BeautyReferences library;
    /**
     * vector is a clone of the caller's preset, so later changes to that array do not affect
     * comparisons or saves; currentId is derived once from the uri and identifies this photo's own
     * entry.
     */
    private final Uri current; private final String currentId; private final float[] vector;
    /**
     * One worker thread serialises all library work, so a close queued on dismissal runs after
     * anything already pending.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * child holds only the most recently shown list or editor dialog, and confirmation the latest
     * delete prompt; both are dismissed along with main.
     */
    private AlertDialog main, child, confirmation; private Spinner typeFilter, ageFilter;
    /**
     * Starts empty so manage() finds nothing until the first load finishes.
     */
    private LinearLayout results; private List<BeautyReferences.Entry> entries = Collections.emptyList();
    private BeautyReferences.Entry own;
    /**
     * version is bumped by each reload and by dismissal, so UI callbacks carrying an older token
     * are ignored; closed stops new loads after dismissal.
     */
    private int version; private boolean closed;
    private BeautyReferenceDialog(Activity activity, Uri uri, float[] preset) {
        host = activity; current = uri; currentId = BeautyReferences.id(uri);
        vector = preset.clone(); library = new BeautyReferences(activity);
    }
    /**
     * Without a uri, or with a preset that BeautyReferences.valid rejects, only a message dialog
     * is shown, so the comparison dialog always starts from a measured vector.
     */
    static AlertDialog show(Activity activity, Uri uri, float[] preset) {
        if (uri == null || !BeautyReferences.valid(preset)) {
            return new AlertDialog.Builder(activity).setTitle("참고 사진 비교")
                .setMessage("한 사람의 3D 얼굴 치수 8개를 확인한 뒤 비교할 수 있습니다.")
                .setPositiveButton("닫기", null).show();
        }
        return new BeautyReferenceDialog(activity, uri, preset).open();
    }
    private int dp(int value) {
        // Converts dp to pixels; for example, 15 dp at density 2.0 gives 30 px.
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(host); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(15), dp(6), dp(15), dp(6)); return layout;
    }
    private TextView text(LinearLayout layout, String value, boolean title) {
        TextView view = new TextView(host); view.setText(value);
        // Titles use 17sp bold text with 10 dp top padding; body text uses 14sp with 3 dp.
        view.setTextSize(title ? 17 : 14); view.setPadding(0, dp(title ? 10 : 3), 0, dp(3));
        if (title) view.setTypeface(null, android.graphics.Typeface.BOLD);
        layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }
    private Spinner spinner(LinearLayout layout, String description, String[] labels) {
        Spinner spinner = new Spinner(host); spinner.setContentDescription(description);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(host,
            android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // In a horizontal row each spinner gets width 0 and weight 1, so the two filters split the
        // row evenly; in a vertical column the spinner fills the width.
        if (layout.getOrientation() == LinearLayout.HORIZONTAL) layout.addView(spinner,
            new LinearLayout.LayoutParams(0, dp(48), 1f));
        else layout.addView(spinner, ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        return spinner;
    }
    /**
     * The filter spinners put an "all" label at position 0, so a selected position minus 1 maps
     * back to an index into TYPES or AGES, and -1 means no filter.
     */
    private static String[] prepend(String head, String[] tail) {
        String[] out = new String[tail.length + 1]; out[0] = head; System.arraycopy(tail, 0, out, 1, tail.length);
        return out;
    }
    private AlertDialog open() {
        LinearLayout root = column(); ScrollView scroll = new ScrollView(host); scroll.addView(root);
        text(root, "참고 유형과 연령대", true);
        LinearLayout filters = new LinearLayout(host); root.addView(filters, -1, -2);
        typeFilter = spinner(filters, "참고 유형 필터", prepend("모든 유형", BeautyReferences.TYPES));
        ageFilter = spinner(filters, "참고 연령대 필터", prepend("모든 연령", BeautyReferences.AGES));
        results = new LinearLayout(host); results.setOrientation(LinearLayout.VERTICAL); root.addView(results);
        text(root, "눈 중심 사이 거리를 1로 맞춘 뒤 얼굴 치수 8개의 차이를 계산합니다. 거리가 0에 가까울수록 비율이 비슷합니다. 평균은 이 기기에 직접 등록한 표본으로 계산하며, 유형과 연령대는 등록할 때 지정합니다.", false);
        // Buttons get null listeners here and real ones after show(), because getButton returns
        // views only once the dialog is shown; listeners set directly on the buttons also stop a
        // click from closing the dialog.
        main = new AlertDialog.Builder(host).setTitle("유형·연령대별 참고 사진 비교").setView(scroll)
            .setPositiveButton("이 사진 등록", null).setNeutralButton("등록 목록", null)
            .setNegativeButton("닫기", null).create();
        // Dismissal raises version so in-flight loads are discarded. It then queues the library
        // close behind any pending tasks before shutdown, which still lets queued tasks finish.
        main.setOnDismissListener(dialog -> { closed = true; version++;
            if (confirmation != null) confirmation.dismiss();
            if (child != null) child.dismiss(); io.execute(library::close); io.shutdown(); });
        main.show();
        // Both buttons wait for the first reload to learn whether this photo is already registered
        // and whether any entries exist.
        main.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        main.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        // own may still be null, and then edit opens a new registration; toCurrent true makes a
        // save store this photo's vector.
        main.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> edit(own, true));
        main.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> manage());
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { reload(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        typeFilter.setOnItemSelectedListener(listener); ageFilter.setOnItemSelectedListener(listener);
        reload(); return main;
    }
    /**
     * Every UI callback checks this, since a post can arrive after the activity is destroyed or
     * the dialog is dismissed.
     */
    private boolean live() {
        return !closed && !host.isDestroyed() && main.isShowing();
    }
    private void reload() {
        if (!live()) return;
        // The token lets results of superseded loads be discarded.
        final int token = ++version; final int selectedType = typeFilter.getSelectedItemPosition() - 1;
        final int selectedAge = ageFilter.getSelectedItemPosition() - 1;
        io.execute(() -> {
            try {
                List<BeautyReferences.Entry> loaded = library.all();
                BeautyReferences.Comparison comparison = BeautyReferences.compare(loaded, currentId, vector,
                    selectedType, selectedAge);
                host.runOnUiThread(() -> {
                    if (!live() || token != version) return;
                    // own is found by scanning for an entry whose id equals currentId; if several
                    // match, the last one wins.
                    entries = loaded; own = null;
                    for (BeautyReferences.Entry entry : loaded) if (entry.id.equals(currentId)) own = entry;
                    main.getButton(AlertDialog.BUTTON_POSITIVE).setText(own == null
                        ? "이 사진 등록" : "이 사진 정보 수정");
                    main.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    main.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!entries.isEmpty());
                    results.removeAllViews();
                    String title = (selectedType < 0 ? "모든 유형"
                        : BeautyReferences.TYPES[selectedType]) + " · " +
                        (selectedAge < 0 ? "모든 연령" : BeautyReferences.AGES[selectedAge]);
                    text(results, title + " 평균 · 표본 " + comparison.members.size() + "장", true);
                    // With no members, neither the distance nor the mean is shown, and the method
                    // returns early.
                    if (comparison.members.isEmpty()) {
                        text(results, "현재 사진을 제외하고 이 그룹에 비교할 표본이 없습니다. 기준으로 삼을 사진을 열어 ‘이 사진 등록’에서 이름·유형·연령대를 저장하세요. 다른 사진에서 이 화면을 열면 비교됩니다.", false);
                        return;
                    }
                    text(results, "현재 사진과 평균의 거리 " + number(comparison.groupDistance), false);
                    Button members = new Button(host); members.setText("이 그룹의 표본 보기");
                    results.addView(members, -1, -2);
                    members.setOnClickListener(view -> choose(comparison.members, "선택한 그룹의 표본"));
                    Button details = new Button(host); details.setText("항목별 치수 보기");
                    results.addView(details, -1, -2);
                    // Builds one line per measure with its label, current value and group mean,
                    // each at three decimals; the view starts hidden and the button toggles it.
                    StringBuilder measurements = new StringBuilder("항목     현재 / 표본 평균");
                    for (int i = 0; i < MEASURE.length; i++) measurements.append("\n").append(MEASURE[i])
                        .append("     ").append(number(vector[i])).append(" / ")
                        .append(number(comparison.mean[i]));
                    TextView detailView = text(results, measurements.toString(), false);
                    detailView.setVisibility(View.GONE);
                    details.setOnClickListener(view -> {
                        boolean show = detailView.getVisibility() != View.VISIBLE;
                        detailView.setVisibility(show ? View.VISIBLE : View.GONE);
                        details.setText(show ? "항목별 치수 접기" : "항목별 치수 보기");
                    });
                });
            } catch (RuntimeException ignored) {
                // A RuntimeException from loading or comparing replaces the results with an error
                // and a retry button, subject to the same staleness check.
                host.runOnUiThread(() -> { if (!live() || token != version) return;
                    results.removeAllViews(); text(results, "참고 목록을 읽지 못했습니다.", false);
                    Button retry = new Button(host); retry.setText("다시 읽기");
                    retry.setOnClickListener(view -> reload()); results.addView(retry); });
            }
        });
    }
    private static String number(double value) {
        // Locale.KOREA fixes the decimal separator; for example, 0.12345 becomes "0.123".
        return String.format(Locale.KOREA, "%.3f", value);
    }
    private void manage() {
        if (entries.isEmpty()) {
            Toast.makeText(host, "등록한 참고 사진이 없습니다.", Toast.LENGTH_SHORT).show(); return;
        }
        choose(entries, "등록한 참고 사진");
    }
    private void choose(List<BeautyReferences.Entry> list, String title) {
        // The copy keeps click positions matched to the labels even if a later reload replaces
        // entries. Picking an entry opens the editor with toCurrent true when it is this photo's
        // entry, so saving rewrites it with the current vector and thumbnail.
        final List<BeautyReferences.Entry> shown = new ArrayList<>(list); String[] labels = new String[shown.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = shown.get(i).toString();
        child = new PopupChoices(host).setTitle(title + " " + shown.size() + "장")
            .setItems(labels, (dialog, position) -> edit(shown.get(position),
                shown.get(position).id.equals(currentId))).setNegativeButton("닫기", null).show();
    }
    /**
     * The callers here pass toCurrent false only with a non-null existing. False renames the
     * stored entry and keeps its shape; true saves the current uri and vector through
     * library.save.
     */
    private void edit(BeautyReferences.Entry existing, boolean toCurrent) {
        LinearLayout root = column(); ScrollView scroll = new ScrollView(host); scroll.addView(root);
        EditText name = new EditText(host); name.setHint("참고 이름 또는 별칭"); name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        root.addView(name, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (existing != null) name.setText(existing.name);
        text(root, "참고 유형", false); Spinner type = spinner(root, "등록할 참고 유형", BeautyReferences.TYPES);
        text(root, "참고 사진의 연령대", false); Spinner age = spinner(root, "등록할 참고 연령대", BeautyReferences.AGES);
        ImageView preview = new ImageView(host);
        if (existing != null) {
            type.setSelection(existing.type); age.setSelection(existing.age);
            // Distance is shown only for other samples, since this photo's own entry would be
            // compared with itself.
            if (!toCurrent) text(root, "현재 사진과 이 표본의 치수 거리 " + number(PortraitMeasures.distance(vector, existing.shape)), true);
            preview.setVisibility(View.GONE); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setContentDescription(existing.name + " 등록 사진");
            // The preview goes in at index 0, above the name field, and stays hidden until a
            // thumbnail arrives.
            root.addView(preview, 0, new LinearLayout.LayoutParams(-1, dp(100))); }
        text(root, "이름·치수·작은 썸네일을 이 기기에 저장합니다.", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
            .setTitle(existing == null ? "참고 사진 등록" : "참고 정보 수정").setView(scroll)
            .setPositiveButton("저장", null).setNegativeButton("취소", null);
        if (existing != null) builder.setNeutralButton("삭제", null);
        AlertDialog dialog = builder.create(); child = dialog; dialog.show();
        // The thumbnail loads on the worker thread; if the editor has closed by then, the bitmap
        // is recycled instead of shown, and a failure leaves the preview hidden.
        if (existing != null) io.execute(() -> {
            try { Bitmap thumb = library.thumbnail(existing.id);
                if (thumb != null) host.runOnUiThread(() -> { if (live() && dialog.isShowing()) {
                    preview.setImageBitmap(thumb); preview.setVisibility(View.VISIBLE); }
                    else thumb.recycle(); }); }
            catch (RuntimeException ignored) {}
        });
        if (existing != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view ->
            confirmation = new AlertDialog.Builder(host).setTitle("참고 사진 삭제")
                .setMessage(existing.name + "의 이름, 치수와 썸네일을 지울까요?").setNegativeButton("취소", null)
                .setPositiveButton("삭제", (confirm, value) -> write(dialog, () -> {
                    // A false result becomes an exception, so write reports failure and re-enables
                    // the buttons instead of closing.
                    if (!library.remove(existing.id)) throw new IllegalStateException("이미 삭제한 참고 사진입니다.");
                    return "참고 사진을 삭제했습니다.";
                })).show());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = name.getText().toString().trim();
            // An empty or whitespace-only name sets a field error and keeps the editor open.
            if (value.isEmpty()) { name.setError("참고 이름을 입력해 주세요."); return; }
            // These spinners have no "all" entry, so their positions are used directly as type and
            // age indexes.
            int typeIndex = type.getSelectedItemPosition(); int ageIndex = age.getSelectedItemPosition();
            write(dialog, () -> { if (!toCurrent) {
                    if (!library.rename(existing.id, value, typeIndex, ageIndex))
                        throw new IllegalStateException("참고 사진을 다시 선택해 주세요.");
                    return "참고 정보를 수정했습니다.";
                }
                // A thumbnail failure does not block the save; the measurements are stored with a
                // null thumbnail and the message says so.
                byte[] thumb = null;
                try { thumb = BeautyReferences.makeThumbnail(host, current); }
                catch (java.io.IOException | RuntimeException ignored) {}
                library.save(current, vector, value, typeIndex, ageIndex, thumb);
                return thumb == null ? "참고 치수를 저장했습니다. 현재 썸네일을 읽을 수 없습니다."
                    : "참고 사진을 저장했습니다."; });
        });
    }
    /**
     * Disables the buttons so a second click cannot queue a duplicate write. On success it closes
     * the editor, shows the returned message and reloads. On failure it re-enables the buttons if
     * the editor is still showing and shows a generic message instead of the exception text.
     */
    private void write(AlertDialog dialog, Callable<String> task) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        io.execute(() -> {
            try { String message = task.call(); host.runOnUiThread(() -> { if (!live()) return;
                    dialog.dismiss(); Toast.makeText(host, message, Toast.LENGTH_SHORT).show(); reload(); });
            } catch (Exception ignored) { host.runOnUiThread(() -> {
                if (!live() || !dialog.isShowing()) return;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                Toast.makeText(host, "참고 정보 변경에 실패했습니다. 목록과 저장 공간을 확인해 주세요.",
                    Toast.LENGTH_LONG).show(); });
            }
        });
    }
}
