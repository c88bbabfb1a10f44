/*
 * Drives the draft flow on top of MovieActivity. open either reuses a cached MovieDraft or runs
 * MovieDraft.analyze on a single-thread executor behind a cancellable progress dialog, posting
 * progress and the result to the main thread. review lists the draft's groups, and tapping a group
 * with several shots opens choose, which edits that group's choice or keepAll and reopens review.
 * Applying passes draft.sequence() to the consumer. Every exit goes through close, which stops the
 * worker, drops pending posts, dismisses the active dialog and notifies the host.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** AI 영상 초안 분석 진행과 비슷한 장면 선택 대화상자를 다룬다. */
final class MovieDraftReview {

    private final MovieActivity host;

    private final List<MoviePlan.Shot> scenes;

    private final Consumer<List<Integer>> apply;

    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Used for a single analysis; the task shuts it down when it finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private MovieDraft draft;

    /**
     * Whichever dialog is showing now, so close can dismiss it from any stage.
     */
    private Dialog active;

    /**
     * Volatile because it is set on the main thread and also guards posted tasks.
     */
    private volatile boolean closed;

    MovieDraftReview(MovieActivity host, List<MoviePlan.Shot> scenes,
                     Consumer<List<Integer>> apply) {
        this.host = host;
        // Copied so the indices returned by sequence stay valid against the list the draft was
        // analysed from.
        this.scenes = new ArrayList<>(scenes);
        this.apply = apply;
    }

    /**
     * Returns null until an analysis has finished; passing it back to open skips analysis and
     * keeps earlier group edits, because Group objects are mutable.
     */
    MovieDraft retained() { return draft; }

    void open(MovieDraft cached) {
        if (cached != null) {
            draft = cached;
            review();
            return;
        }

        ProgressDialog progress = new ProgressDialog(host);
        progress.setTitle("AI 영상 초안");
        progress.setMessage("사진의 구도와 선명도를 확인하는 중");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(scenes.size());
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "취소",
                (dialog, which) -> close());
        progress.setOnCancelListener(dialog -> close());
        active = progress;
        progress.show();

        worker.submit(() -> {
            try {
                MovieDraft result = MovieDraft.analyze(host.getApplicationContext(), scenes,
                        count -> post(() -> progress.setProgress(count)));
                post(() -> {
                    draft = result;
                    progress.dismiss();
                    review();
                });
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag; nothing is posted because close already handled the
                // UI.
                Thread.currentThread().interrupt();
            } catch (RuntimeException failure) {
                post(() -> {
                    close();
                    Toast.makeText(host, "영상 초안을 준비할 수 없습니다. 다시 시도하세요.",
                            Toast.LENGTH_LONG).show();
                });
            } finally {
                worker.shutdown();
            }
        });
    }

    private void post(Runnable task) {
        ui.post(() -> {
            // Drops any task that arrives after close or while the activity is going away, so no
            // dialog is touched after teardown.
            if (!closed && !host.isDestroyed() && !host.isFinishing()) task.run();
        });
    }

    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private void review() {
        LinearLayout view = new LinearLayout(host);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView description = new TextView(host);
        description.setPadding(dp(16), dp(6), dp(16), dp(8));
        description.setText("얼굴 크기로 전신 → 반신 → 클로즈업 순서를 추정했습니다. "
                + "비슷한 사진은 눌러 대표 장면을 바꿀 수 있습니다.");
        view.addView(description);

        ListView list = new ListView(host);
        Rows rows = new Rows(null);
        list.setAdapter(rows);
        view.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("AI 영상 초안 · " + draft.sequence().size() + " / " + scenes.size() + "장")
                .setView(view)
                .setPositiveButton("이 순서로 적용", (dlg, which) -> {
                    // The order is captured before close runs and is then passed to the consumer.
                    List<Integer> result = draft.sequence();
                    close();
                    apply.accept(result);
                })
                .setNegativeButton("취소", (dlg, which) -> close())
                .setOnCancelListener(dlg -> close())
                .create();
        active = dialog;
        // The click index matches draft.ordered because the Rows adapter lists groups in that
        // order.
        list.setOnItemClickListener((parent, row, index, id) -> {
            MovieDraft.Group group = draft.ordered.get(index);
            if (group.members.size() > 1) {
                // dismiss does not fire the cancel listener, so switching to the chooser does not
                // close the flow.
                dialog.dismiss();
                choose(group);
            }
        });
        dialog.show();
    }

    private void choose(MovieDraft.Group group) {
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("비슷한 사진 " + group.members.size() + "장")
                .setAdapter(new Rows(group), (dlg, index) -> {
                    // Picking one shot makes it the group's output and clears keepAll.
                    group.choice = group.members.get(index);
                    group.keepAll = false;
                    review();
                })
                .setNeutralButton("모두 유지", (dlg, which) -> {
                    group.keepAll = true;
                    review();
                })
                .setNegativeButton("뒤로", (dlg, which) -> review())
                .setOnCancelListener(dlg -> review())
                .create();
        active = dialog;
        dialog.show();
    }

    void close() {
        // Makes close idempotent, since cancel listeners and buttons can both reach it.
        if (closed) return;
        closed = true;
        worker.shutdownNow();
        // Removes progress or result posts still waiting on the main thread.
        ui.removeCallbacksAndMessages(null);
        Dialog dialog = active;
        if (dialog != null) dialog.dismiss();
        host.draftClosed(this);
    }

    /**
     * With choosing null it lists draft.ordered; otherwise it lists the members of one group.
     */
    private final class Rows extends BaseAdapter {

        final MovieDraft.Group choosing;

        Rows(MovieDraft.Group choosing) { this.choosing = choosing; }

        @Override
        public int getCount() {
            return choosing == null ? draft.ordered.size() : choosing.members.size();
        }

        @Override public Integer getItem(int position) {
            return choosing == null ? draft.ordered.get(position).choice : choosing.members.get(position);
        }

        @Override public long getItemId(int position) { return position; }

        /**
         * In review mode, single-shot groups are disabled, so not all rows are enabled.
         */
        @Override public boolean areAllItemsEnabled() { return choosing != null; }

        @Override
        public boolean isEnabled(int position) {
            return choosing != null || draft.ordered.get(position).members.size() > 1;
        }

        @Override
        public View getView(int position, View old, ViewGroup parent) {
            LinearLayout row;
            ImageView image;
            TextView text;
            // Row views are built once and reused later by looking up child positions 0 and 1.
            if (old == null) {
                row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(5), dp(12), dp(5));
                image = new ImageView(host);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(image, dp(60), dp(56));
                text = new TextView(host);
                text.setPadding(dp(12), 0, 0, 0);
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else {
                row = (LinearLayout) old;
                image = (ImageView) row.getChildAt(0);
                text = (TextView) row.getChildAt(1);
            }

            // The item is a shot index that works for both scenes and draft.samples.
            int shot = getItem(position);
            MoviePlan.Shot scene = scenes.get(shot);
            Glide.with(host).load(scene.uri).centerCrop().override(dp(90)).into(image);

            StringBuilder label = new StringBuilder();
            if (choosing == null) {
                MovieDraft.Group group = draft.ordered.get(position);
                if (group.members.size() > 1) {
                    label.append("유사 ").append(group.members.size()).append("장 · ")
                            .append(group.keepAll ? "모두 유지" : "대표 장면").append('\n');
                }
            } else {
                // The selected marker is hidden when the group keeps all its shots, because choice
                // is not used then.
                if (shot == choosing.choice && !choosing.keepAll) label.append("선택됨 · ");
                if (shot == choosing.best) label.append("추천 · ");
            }
            label.append(scene.name).append('\n').append(draft.samples.get(shot).description());
            text.setText(label);
            return row;
        }
    }
}
