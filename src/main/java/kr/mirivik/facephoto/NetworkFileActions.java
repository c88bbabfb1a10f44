/*
 * Runs the file actions on a network share (new folder, rename, copy, move, delete) as a chain of
 * dialogs, with the server work done on one background thread. Every dialog-opening method first
 * calls dismiss(), so only one dialog is open at a time and the generation counter moves on.
 * Background results come back through runOnUiThread and are applied only if current() shows that
 * no dismiss, close or activity teardown has happened since the work started. Successful actions
 * end in done(), which shows a toast and hands a folder to the reopen callback. Failed actions end
 * in failure(), which offers a retry.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NetworkFileActions {
    /**
     * Does a copy on the worker thread. It polls shouldCancel and reports byte counts through
     * progress, and it may throw IOException, which copy() turns into either a cancel message or a
     * failure dialog.
     */
    interface Copy {
        void write(BooleanSupplier shouldCancel, NetworkFileOps.CopyProgress progress)
                throws IOException;
    }

    private final Activity host;
    private final Consumer<Uri> reopen;
    /**
     * A single thread, so queued server tasks run one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The one dialog that is open, or null; dismiss() closes it.
     */
    private AlertDialog dialog;
    /**
     * Set only for cancelable folder listings, so that dismiss() can interrupt them with
     * cancel(true).
     */
    private Future<?> listing;
    /**
     * The cancel flag of the copy that is running; dismiss() sets it and drops the reference, so
     * leaving the dialog also stops the copy.
     */
    private AtomicBoolean cancelCopy;
    // Bumped on every dismiss so results of superseded background work are ignored.
    private int generation;
    /**
     * Once set by close(), current() rejects every later background result.
     */
    private boolean closed;

    NetworkFileActions(Activity host, Consumer<Uri> reopen) {
        this.host = host;
        this.reopen = reopen;
    }

    void dismiss() {
        generation++;
        if (listing != null) { listing.cancel(true); listing = null; }
        if (cancelCopy != null) { cancelCopy.set(true); cancelCopy = null; }
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    /**
     * shutdown() lets a task that is already running finish, but its result is discarded because
     * closed is now true.
     */
    void close() {
        closed = true;
        dismiss();
        worker.shutdown();
    }

    void createFolder(Uri folder) { nameDialog(folder, null, ""); }

    /**
     * Copy and move are offered only for files. The click handler matches on the label text, so
     * each case string must stay equal to the label that was added.
     */
    void forEntry(Uri folder, NetworkShare.Entry entry) {
        dismiss();
        List<String> labels = new ArrayList<>();
        labels.add("이름 변경");
        if (!entry.directory) { labels.add("복사"); labels.add("이동"); }
        labels.add("삭제");
        dialog = new PopupChoices(host)
                .setTitle(entry.name)
                .setItems(labels.toArray(new String[0]), (d, i) -> {
                    switch (labels.get(i)) {
                        case "이름 변경" -> nameDialog(folder, entry, entry.name);
                        case "복사" -> destination(folder, entry, folder, false);
                        case "이동" -> destination(folder, entry, folder, true);
                        case "삭제" -> confirmDelete(folder, entry);
                    }
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    private void nameDialog(Uri folder, NetworkShare.Entry entry, String initial) {
        dismiss();
        boolean create = entry == null;
        String title = create ? "새 폴더" : "이름 변경";
        EditText input = new EditText(host);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(create ? "폴더 이름" : "새 이름");
        input.setContentDescription(input.getHint());
        input.setText(initial);
        // Selects the name without its extension so it is easy to retype, e.g. "photo.jpg" gives
        // dot 5 and selects "photo". Folders, and names such as ".hidden" where dot is 0, get the
        // whole text selected.
        int dot = !create && !entry.directory ? initial.lastIndexOf('.') : -1;
        input.setSelection(0, dot > 0 ? dot : initial.length());
        FrameLayout field = new FrameLayout(host);
        int side = Math.round(20 * host.getResources().getDisplayMetrics().density);
        field.setPadding(side, 0, side, 0);
        field.addView(input);

        dialog = new AlertDialog.Builder(host)
                .setTitle(title)
                .setView(field)
                .setNegativeButton("취소", null)
                .setPositiveButton(create ? "만들기" : "변경", null)
                .show();
        // Replacing the button's click listener stops the dialog from closing by itself, so an
        // invalid name leaves the dialog open with the error shown on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name;
            try { name = NetworkFileOps.validName(input.getText().toString()); }
            catch (IOException e) {
                input.setError(e.getMessage());
                input.requestFocus();
                return;
            }
            // An unchanged name closes the dialog without any server call.
            if (!create && entry.name.equals(name)) { dismiss(); return; }
            // The retry reopens this dialog with the name the user typed rather than the original
            // one.
            run(title, () -> {
                if (create) NetworkFileOps.createFolder(host, folder, name);
                else NetworkFileOps.rename(host, folder, entry, name);
                return name;
            }, created -> done(folder, title + " 완료 · " + created), () -> nameDialog(folder, entry, name), folder, false);
        });
    }

    private void confirmDelete(Uri folder, NetworkShare.Entry entry) {
        dismiss();
        String message = "‘" + entry.name + "’"
                + (entry.directory ? " 폴더" : " 파일") + "를 서버에서 삭제할까요?\n\n"
                + "위치  " + folderPath(folder)
                + (entry.directory ? "\n비어 있는 폴더만 삭제할 수 있습니다." : "");
        dialog = new AlertDialog.Builder(host)
                .setTitle("삭제 확인")
                .setMessage(message)
                .setNegativeButton("취소", null)
                .setPositiveButton("삭제", (d, i) -> run("삭제", () -> {
                    NetworkFileOps.delete(host, folder, entry);
                    return entry.name;
                }, deleted -> done(folder, "삭제 완료 · " + deleted),
                        () -> confirmDelete(folder, entry), folder, false))
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFFFA4A0);
    }

    /**
     * Builds a readable location in which the first path segment is replaced by the "root" query
     * value or a default label. For example, segments [share, a, b] with root "srv" give "srv / a
     * / b".
     */
    private static String folderPath(Uri folder) {
        List<String> names = new ArrayList<>(folder.getPathSegments());
        String server = folder.getQueryParameter("root");
        // With no segments, only the server name or the default label is shown.
        if (names.isEmpty()) return TextUtils.isEmpty(server) ? "공유 폴더" : server;
        names.set(0, TextUtils.isEmpty(server) ? "공유 폴더" : server);
        return TextUtils.join(" / ", names);
    }

    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private TextView line(String value, int sp, int color) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        return view;
    }

    private LinearLayout transferHeader(String title, NetworkShare.Entry entry, Uri folder) {
        LinearLayout header = new LinearLayout(host);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(20), dp(16), dp(20), dp(8));
        TextView top = line(title, 19, 0xFFEEF4FF);
        top.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        header.addView(top);
        TextView item = line(entry.name, 14, 0xFFC1CDDD);
        item.setPadding(0, dp(6), 0, 0);
        header.addView(item);
        header.addView(line("받는 폴더  " + folderPath(folder), 14, 0xFF95BFFF));
        return header;
    }

    /**
     * Lists the location on the worker as a cancelable task, then shows the subfolders. Retrying
     * lists the same location again.
     */
    private void destination(Uri folder, NetworkShare.Entry entry, Uri location, boolean move) {
        run("폴더 여는 중…", () -> NetworkShare.list(host, location),
                entries -> showDestinations(folder, entry, location, move, entries),
                () -> destination(folder, entry, location, move), folder, true);
    }

    /**
     * Shows only the directories of the listing. Choosing one lists that folder and shows this
     * dialog again, so the user moves through the share one level at a time.
     */
    void showDestinations(Uri folder, NetworkShare.Entry entry, Uri location,
                          boolean move, List<NetworkShare.Entry> all) {
        dismiss();
        String action = move ? "이동" : "복사";
        Uri parent = NetworkShare.parent(location);
        List<NetworkShare.Entry> folders = new ArrayList<>();
        for (NetworkShare.Entry item : all) if (item.directory) folders.add(item);
        NetworkEntryAdapter adapter = new NetworkEntryAdapter(host, folders, parent != null, null);
        // Copying or moving into the source folder is blocked: the confirm button is disabled
        // below and a hint is added to the header.
        boolean unchanged = folder.equals(location);
        LinearLayout title = transferHeader(action + "할 위치 선택", entry, location);
        if (unchanged) title.addView(line("원본이 있는 폴더입니다. 다른 폴더를 선택하세요.", 12, 0xFFADBED2));
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setCustomTitle(title)
                .setNegativeButton("취소", null)
                .setPositiveButton("여기에 " + action, (d, i) -> {
                    // A move runs as a plain task with a spinner. A copy goes through copy() so it
                    // can show progress and be cancelled.
                    if (move) run("이동", () -> {
                        NetworkFileOps.transfer(host, folder, entry, location, true);
                        return entry.name;
                    }, moved -> done(location, "이동 완료 · " + moved),
                            () -> destination(folder, entry, location, true), folder, false);
                    else copy(folder, entry, location,
                            (cancel, progress) -> NetworkFileOps.transfer(host, folder, entry,
                                    location, false, cancel, progress));
                });
        if (adapter.getCount() == 0) builder.setMessage("하위 폴더가 없습니다.");
        else builder.setAdapter(adapter, (d, i) -> {
            NetworkShare.Entry next = adapter.getItem(i);
            // An adapter item of null is treated as the parent entry and navigates one level up.
            Uri destination = next != null ? next.uri : parent;
            destination(folder, entry, destination, move);
        });
        dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!unchanged);
    }

    /**
     * Captures the generation after dismiss(), so any later dismiss or dialog makes this copy's UI
     * updates stale. The dialog is not cancelable, so it closes only when the worker reports a
     * result or another dismiss happens.
     */
    void copy(Uri folder, NetworkShare.Entry entry, Uri destination, Copy copy) {
        dismiss();
        int start = generation;
        AtomicBoolean cancel = new AtomicBoolean();
        cancelCopy = cancel;

        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), dp(4));
        ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF95BFFF));
        bar.setIndeterminateTintList(ColorStateList.valueOf(0xFF95BFFF));
        bar.setMax(100);
        bar.setIndeterminate(true);
        bar.setContentDescription("파일 복사 진행률");
        body.addView(bar);
        TextView status = line("서버 연결 중…", 14, 0xFFC1CDDD);
        status.setPadding(0, dp(6), 0, 0);
        body.addView(status);

        dialog = new AlertDialog.Builder(host)
                .setCustomTitle(transferHeader("파일 복사 중", entry, destination))
                .setView(body)
                .setCancelable(false)
                .setNegativeButton("복사 취소", null)
                .show();
        Button stop = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The custom listener keeps the dialog open after a stop request. The button is disabled
        // and the status changes, while the worker is left to notice the flag and end the copy.
        stop.setOnClickListener(v -> {
            cancel.set(true);
            stop.setEnabled(false);
            status.setText("취소 요청을 처리하고 있습니다…");
        });

        worker.execute(() -> {
            try {
                copy.write(cancel::get, (copied, total) -> host.runOnUiThread(() -> {
                    // Progress posted after a stop request is ignored, so it cannot overwrite the
                    // cancel status text.
                    if (!current(start) || cancel.get()) return;
                    // Percent is capped at 100, and an unknown total of 0 or less shows 100. For
                    // example, 512 of 2048 bytes gives 25.
                    int percent = total > 0 ? (int) Math.min(100.0, copied * 100.0 / total) : 100;
                    bar.setIndeterminate(false);
                    bar.setProgress(percent);
                    status.setText(percent + "%   "
                            + Formatter.formatShortFileSize(host, copied) + " / "
                            + Formatter.formatShortFileSize(host, total));
                }));
                host.runOnUiThread(() -> {
                    if (current(start)) done(destination, "복사 완료 · " + entry.name);
                });
            } catch (IOException | RuntimeException e) {
                host.runOnUiThread(() -> {
                    if (!current(start)) return;
                    // Only an interrupted I/O error while the cancel flag is set counts as a user
                    // cancel. Any other error opens the failure dialog, whose retry goes back to
                    // choosing a destination.
                    if (e instanceof InterruptedIOException && cancel.get())
                        done(folder, "복사를 취소했습니다.");
                    else failure("복사 결과를 확인해 주세요", e,
                            () -> destination(folder, entry, destination, false), folder, false);
                });
            }
        });
    }

    /**
     * Closes the open dialog, then asks the host to reopen the given folder, which is the
     * destination for copies and moves.
     */
    private void done(Uri folder, String result) {
        dismiss();
        Toast.makeText(host, result, Toast.LENGTH_SHORT).show();
        reopen.accept(folder);
    }

    /**
     * Runs task on the worker behind a spinner dialog. Only cancelable runs, which are folder
     * listings, can be interrupted through listing; other tasks keep running even if the dialog
     * goes away, and their results are then ignored.
     */
    private <T> void run(String title, Callable<T> task, Consumer<T> success, Runnable retry,
                         Uri folder, boolean cancelable) {
        dismiss();
        int start = generation;
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle(title)
                .setView(new ProgressBar(host))
                .setCancelable(cancelable);
        if (cancelable) builder.setNegativeButton("취소", (d, i) -> dismiss());
        dialog = builder.show();
        // The generation check keeps a cancel event from a superseded dialog from dismissing the
        // dialog that replaced it.
        if (cancelable) dialog.setOnCancelListener(d -> { if (start == generation) dismiss(); });
        Future<?> future = worker.submit(() -> {
            try {
                T result = task.call();
                host.runOnUiThread(() -> {
                    if (!current(start)) return;
                    // Clearing the finished future first means the next dismiss() does not try to
                    // cancel it.
                    listing = null;
                    success.accept(result);
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (!current(start)) return;
                    listing = null;
                    failure(cancelable ? "폴더를 열 수 없습니다" : title + " 결과를 확인해 주세요",
                            e, retry, folder, cancelable);
                });
            }
        });
        // The callbacks above are posted to the UI thread, so this assignment is made before
        // either of them can clear it.
        if (cancelable) listing = future;
    }

    /**
     * Shows the message of an IOException when it has one, and a generic hint otherwise. The
     * neutral button reloads the fallback folder, and the positive button runs retry.
     */
    private void failure(String prefix, Exception e, Runnable retry, Uri fallback,
                         boolean opening) {
        dismiss();
        String message = e instanceof IOException && e.getMessage() != null
                ? e.getMessage() : "서버 연결과 폴더 권한을 확인해 주세요.";
        dialog = new AlertDialog.Builder(host)
                .setTitle(prefix)
                .setMessage(message)
                .setNegativeButton("닫기", null)
                .setNeutralButton("목록 새로고침", (d, i) -> reopen.accept(fallback))
                .setPositiveButton(opening ? "다시 시도" : "다시 선택", (d, i) -> retry.run())
                .show();
    }

    /**
     * True only while no dismiss() has happened since start was taken, close() has not been
     * called, and the activity is still alive.
     */
    private boolean current(int start) {
        return start == generation && !closed && !host.isFinishing() && !host.isDestroyed();
    }
}
