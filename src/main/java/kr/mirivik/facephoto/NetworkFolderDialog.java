/*
 * Runs the network-folder browsing flow on an opaque background: a source chooser, progress pages,
 * folder listings, and error and management dialogs, each one replacing the last. Every screen
 * change goes through reset. It bumps a generation counter, cancels the pending background job and
 * dismisses the current dialog. Results from the single worker thread are therefore applied on the
 * UI thread only while their captured generation is still current. Listings are read through
 * NetworkShare off the main thread, and directories wires a NetworkBrowserView whose callbacks
 * lead back into show, backFrom, manage and Open. One thumbnail cache is kept for the visible
 * folder and is dropped when that folder changes.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/** 네트워크 공유폴더 탐색 대화상자 전체를 관리한다. */
final class NetworkFolderDialog {
    /**
     * Receives the folder, its listed entries and the entry to start on. selected is the tapped
     * media file, or null when the whole listing is opened.
     */
    interface Open {
        void folder(Uri folder, List<NetworkShare.Entry> entries, Uri selected);
    }

    private final Activity host;
    private final Open open;
    private final NetworkNavigationSurface surface;
    private final SavedNetworkConnections servers;
    private final Consumer<Uri> forgotten;
    private final NetworkFileActions actions;
    /**
     * A single thread, so listings and permission saves run one at a time in submission order. It
     * is shut down by close, so close must be the last call.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Incremented by every reset. A job records it when submitted, and its result is dropped if
     * the value has moved on. For example, a load started at 4 that finishes after the user backed
     * out (now 5) is ignored.
     */
    private int generation;
    /**
     * The one dialog owned by this class that is on screen. reset dismisses it before a new one is
     * assigned.
     */
    private AlertDialog dialog;
    private Future<?> loading;
    /**
     * Cache for thumbnailFolder only. Both fields change together in thumbnailsFor.
     */
    private NetworkThumbnails thumbnails;
    private Uri thumbnailFolder;

    NetworkFolderDialog(Activity host, Open open, Consumer<Uri> confirmedForget,
                        Consumer<Uri> saved) {
        this.host = host;
        this.open = open;
        forgotten = confirmedForget;
        surface = new NetworkNavigationSurface(host);
        // Saved connections open folders through show and share the same background surface, so
        // their screens stay covered too.
        servers = new SavedNetworkConnections(host, this::show, confirmedForget, surface);
        servers.setSources(this::launchSamsung, this::pickTree);
        // When a file action reports a URI, the caller's saved callback is notified first, and
        // then that folder is opened.
        actions = new NetworkFileActions(host, uri -> {
            saved.accept(uri);
            show(uri);
        });
    }

    /** URI가 없으면 소스 선택 화면을, 있으면 해당 폴더를 연다. */
    void show(Uri saved) {
        if (saved == null) sources(null);
        else load(saved);
    }

    /**
     * Drops thumbnails because no folder is visible, and passes active on to the saved-connection
     * chooser.
     */
    void sources(Uri active) {
        surface.show();
        thumbnailsFor(null);
        reset();
        servers.sources(active, this::launchSamsung, this::pickTree);
    }

    /** 삼성 내 파일 앱을 열고, 열 수 없으면 시스템 폴더 선택기로 대신한다. */
    private void launchSamsung() {
        // Closes everything, including the background, before leaving for another app.
        dismiss();
        Intent myFiles = host.getPackageManager()
                .getLaunchIntentForPackage("com.sec.android.app.myfiles");
        try {
            // A missing launch intent goes into the same catch as a failed start, so both fall
            // back to the system folder picker.
            if (myFiles == null) throw new android.content.ActivityNotFoundException();
            host.startActivity(myFiles);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(host, "삼성 내 파일을 열 수 없습니다. 파일 선택기에서 폴더를 선택해 주세요.", Toast.LENGTH_LONG).show();
            pickTree();
        }
    }

    private void pickTree() {
        dismiss();
        try {
            // The result is delivered to the host activity under request code 641. The persistable
            // flag lets the grant outlive this session.
            host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 641);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(host, "시스템 폴더 선택기를 열 수 없습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves access to a tree chosen in the system picker on the worker thread, then opens the
     * saved URI. On failure it returns to sources with a toast. Cancelling the progress page also
     * returns to sources, and its reset makes the pending result stale.
     */
    void pickedTree(Uri tree) {
        surface.show();
        reset();
        // Read after reset, so it is the generation this request owns.
        int requestId = generation;
        dialog = progress(host, "폴더 접근 권한을 확인하는 중…", () -> sources(null));
        loading = io.submit(() -> {
            try {
                Uri saved = LinkedMediaFolder.remember(host, tree);
                host.runOnUiThread(() -> { if (current(requestId)) show(saved); });
            } catch (IOException | RuntimeException e) {
                host.runOnUiThread(() -> {
                    if (!current(requestId)) return;
                    sources(null);
                    Toast.makeText(host, "이 폴더의 접근 권한을 저장할 수 없습니다. 내 파일에서 파일을 공유해 주세요.",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Invalidates outstanding work and closes every overlay from this class and its helpers. The
     * background surface is left as is, and callers decide whether it stays.
     */
    private void reset() {
        generation++;
        servers.dismiss();
        actions.dismiss();
        // Interrupts a running job. Even if the job still completes, its generation no longer
        // matches.
        if (loading != null) { loading.cancel(true); loading = null; }
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    /**
     * Returns the cache only for the folder it was built for, otherwise null. folder must not be
     * null.
     */
    NetworkThumbnails visibleThumbnails(Uri folder) {
        return folder.equals(thumbnailFolder) ? thumbnails : null;
    }

    /**
     * Keeps at most one cache. A different folder clears the old cache and creates a new one, null
     * frees it, and the same folder returns the existing cache.
     */
    private NetworkThumbnails thumbnailsFor(Uri folder) {
        if (!Objects.equals(folder, thumbnailFolder)) {
            if (thumbnails != null) thumbnails.clear();
            thumbnails = folder == null ? null : new NetworkThumbnails(host);
            thumbnailFolder = folder;
        }
        return thumbnails;
    }

    /**
     * Final teardown: UI and pending work are cleared before the executor stops. After this the
     * object must not be reused.
     */
    void close() {
        thumbnailsFor(null);
        reset();
        surface.hide();
        io.shutdownNow();
        servers.close();
        actions.close();
    }

    /** 열린 대화상자와 배경을 모두 닫는다. */
    void dismiss() {
        reset();
        surface.hide();
    }

    private boolean current(int requestId) {
        // A result applies only if no reset happened since it started and the activity is still
        // alive to show it.
        return requestId == generation && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Lists a folder in the background behind a cancellable progress page. Cancelling goes one
     * level up.
     */
    private void load(Uri folder) {
        surface.show();
        reset();
        int requestId = generation;
        dialog = progress(host, "공유 폴더를 여는 중…", () -> backFrom(folder));
        loading = io.submit(() -> {
            try {
                List<NetworkShare.Entry> entries = NetworkShare.listFiles(host, folder);
                host.runOnUiThread(() -> { if (current(requestId)) directories(folder, entries); });
            } catch (IOException | RuntimeException e) {
                // Only IOException messages are shown to the user. Runtime failures get the
                // generic text.
                String message = e instanceof IOException ? e.getMessage() : null;
                host.runOnUiThread(() -> {
                    if (!current(requestId)) return;
                    // Removes the progress page before the error dialog replaces it. Retry, back
                    // and manage each start a fresh reset.
                    reset();
                    dialog = new AlertDialog.Builder(host)
                            .setTitle("공유 폴더를 열 수 없습니다")
                            .setMessage(message == null ? "서버 연결과 폴더 접근 권한을 확인하세요." : message)
                            .setNegativeButton("돌아가기", (d, i) -> backFrom(folder))
                            .setPositiveButton("다시 시도", (d, i) -> show(folder))
                            .setNeutralButton("연결 관리", (d, i) -> manage(folder))
                            .setOnCancelListener(d -> backFrom(folder)).show();
                });
            }
        });
    }

    /**
     * Builds the listing page. Tree folders get no create-folder or long-press action, and tapping
     * a non-media file in them does nothing.
     */
    void directories(Uri folder, List<NetworkShare.Entry> entries) {
        surface.show();
        reset();
        boolean local = LinkedMediaFolder.isTree(folder);
        boolean mediaView = !local;
        Runnable back = () -> backFrom(folder);
        NetworkBrowserView browser = new NetworkBrowserView(
                host, folder, entries, back,
                NetworkFolderDialog.this::dismiss, () -> manage(folder),
                mediaView ? () -> actions.createFolder(folder) : null,
                (entry, currentEntries) -> {
                    // Directories navigate deeper. Image or video files open the viewer on the
                    // whole listing, starting at the tapped file.
                    if (entry.directory) show(entry.uri);
                    else if (media(entry)) open.folder(folder, currentEntries, entry.uri);
                    else if (mediaView) actions.forEntry(folder, entry);
                },
                mediaView ? entry -> actions.forEntry(folder, entry) : null,
                currentEntries -> {
                    // Opening the whole listing closes the browser first and passes no starting
                    // entry.
                    dismiss();
                    open.folder(folder, currentEntries, null);
                },
                thumbnailsFor(folder));
        // Back first closes an open search. Only when none is open does it leave the folder.
        dialog = page(host, browser, () -> {
            if (!browser.closeSearch()) back.run();
        });
    }

    /**
     * Goes up one level while a parent exists. At a tree's root it returns to sources with that
     * tree marked active. At a server root it hands the folder to servers.serverFor.
     */
    private void backFrom(Uri folder) {
        Uri parent = NetworkShare.parent(folder);
        if (parent != null) { show(parent); return; }
        if (LinkedMediaFolder.isTree(folder)) { sources(folder); return; }
        thumbnailsFor(null);
        reset();
        servers.serverFor(folder);
    }

    /**
     * A full-screen, undimmed dialog that draws edge to edge. The content is padded by the system
     * bar, cutout and keyboard insets, so it stays clear of them.
     */
    static AlertDialog page(Activity host, View browser, Runnable up) {
        AlertDialog page = new AlertDialog.Builder(host, android.R.style.Theme_Material_NoActionBar).create();
        page.setOnCancelListener(d -> up.run());
        // Back is consumed on both down and up, but up alone runs the action, so one press moves
        // once.
        page.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) up.run();
            return true;
        });
        Window window = page.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0xff111925));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        ViewCompat.setOnApplyWindowInsetsListener(browser, (view, insets) -> {
            var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setStatusBarColor(0xff111925);
        window.setNavigationBarColor(0xff111925);
        // The dialog is created before the content is set and the window is changed further.
        page.create();
        window.setWindowAnimations(0);
        page.setContentView(browser, new ViewGroup.LayoutParams(-1, -1));
        // AlertDialog sets this flag when it holds no text field, so it is cleared after create to
        // let the browser's search field receive the keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setLayout(-1, -1);
        page.show();
        // Asked again after show so the listener pads the view once it is attached.
        ViewCompat.requestApplyInsets(browser);
        return page;
    }

    /**
     * A spinner, the message and a cancel button on a full page. The same cancel action runs for
     * the button, back and dialog cancel.
     */
    static AlertDialog progress(Activity host, String message, Runnable cancel) {
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(0xff111925);
        row.addView(new ProgressBar(host), new LinearLayout.LayoutParams(-2, -2));
        TextView text = new TextView(host);
        text.setText(message);
        text.setTextColor(0xffeef3fa);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER);
        // Screen readers announce the message when it appears.
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // 20 dp in pixels. For example, density 2.0 gives 40.
        int pad = Math.round(20 * host.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        row.addView(text, new LinearLayout.LayoutParams(-1, -2));
        Button cancelButton = new Button(host);
        cancelButton.setText("취소");
        cancelButton.setOnClickListener(view -> cancel.run());
        row.addView(cancelButton, new LinearLayout.LayoutParams(-2, -2));
        return page(host, row, cancel);
    }

    /**
     * Requires a file with a known MIME type. For example, "image/jpeg" and "video/mp4" qualify,
     * while "application/pdf" or a null type do not.
     */
    static boolean media(NetworkShare.Entry entry) {
        return !entry.directory && entry.type != null
                && (entry.type.startsWith("image/") || entry.type.startsWith("video/"));
    }

    /**
     * Tree connections have no server details, so their list has two items instead of three.
     */
    private void manage(Uri folder) {
        thumbnailsFor(null);
        reset();
        String[] actions = LinkedMediaFolder.isTree(folder)
                ? new String[]{"네트워크 목록", "이 연결 삭제"}
                : new String[]{"네트워크 목록", "서버 정보 수정", "이 연결 삭제"};
        dialog = new PopupChoices(host)
                .setTitle("네트워크 연결 관리")
                .setItems(actions, (d, i) -> {
                    // For a tree, index 1 fails the isTree test and falls through to
                    // confirmForget, which matches the shorter list.
                    if (i == 0) sources(folder);
                    else if (i == 1 && !LinkedMediaFolder.isTree(folder)) servers.edit(folder);
                    else confirmForget(folder);
                })
                .setNegativeButton("돌아가기", (d, i) -> show(folder))
                .setOnCancelListener(d -> show(folder)).show();
    }

    private void confirmForget(Uri folder) {
        reset();
        dialog = new AlertDialog.Builder(host)
                .setTitle("저장한 연결을 삭제할까요?")
                .setMessage("이 폴더의 사진과 동영상을 다시 열려면 연결 정보를 입력해야 합니다.")
                .setNegativeButton("취소", (d, i) -> show(folder))
                .setOnCancelListener(d -> show(folder))
                .setPositiveButton("삭제", (d, i) -> {
                    // Forgets through the store that matches the connection type, closes the flow,
                    // and only then notifies the caller.
                    if (LinkedMediaFolder.isTree(folder)) LinkedMediaFolder.forget(host, folder);
                    else NetworkShare.forget(host, folder);
                    dismiss();
                    forgotten.accept(folder);
                }).show();
    }
}
