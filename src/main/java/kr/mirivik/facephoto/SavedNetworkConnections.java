/*
 * Drives the saved SMB connection screens: the server list, a per-server share browser, a manage
 * menu, and the add or edit form that tests or saves a connection. Every screen is one AlertDialog
 * held in dialog, and each new screen calls dismiss() before building its own. Slow work (loading
 * profiles, listing shares, configuring a connection) runs on a single background thread and posts
 * back to the UI thread. Each posted result first checks the generation counter it captured, so
 * results from a screen that has since been replaced are dropped. Chosen folders go to the open
 * consumer, and removed or replaced roots go to the forgotten consumer.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kr.mirivik.facephoto.NetworkShare.Address;
import kr.mirivik.facephoto.NetworkShare.Endpoint;
import kr.mirivik.facephoto.NetworkShare.Profile;

final class SavedNetworkConnections {
    /**
     * Lists the share names on a server; server() calls it with a null password, and the
     * two-argument constructors default it to NetworkShare::listShares.
     */
    interface Shares {
        List<String> list(Context context, Uri connection, String endpoint,
                          String user, String password) throws IOException;
    }

    /**
     * ARGB colours shared by the buttons, the input backgrounds and the form text.
     */
    private static final int BLUE = 0xFF376DC0;
    private static final int PANEL = 0xFF202938;
    private static final int LINK = 0xFFB3D0FF;
    private static final int INK = 0xFFF2F4FA;
    private static final int MUTED = 0xFFB4C2D6;

    /**
     * Used as the Context for every view and dialog; its finishing or destroyed state also stops
     * posted results from being applied.
     */
    private final Activity host;
    /**
     * Receives the folder Uri the user chose to open; openFolder() and a successful share save
     * both end here.
     */
    private final Consumer<Uri> open;
    /**
     * Told about a root that is no longer valid, after a delete or after an edit that changed the
     * connection.
     */
    private final Consumer<Uri> forgotten;
    private final Shares shares;
    private final NetworkNavigationSurface surface;
    /**
     * A single thread, so profile loads, share listings and connection attempts run one at a time
     * in submit order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The only dialog this object owns; dismiss() closes it and each screen assigns its own here.
     */
    private AlertDialog dialog;
    /**
     * The latest background task, kept so dismiss() can cancel it with interruption.
     */
    private Future<?> work;
    /**
     * home() tests samsung for null to choose between rebuilding the source list and closing
     * everything.
     */
    private Runnable samsung;
    private Runnable pickTree;
    /**
     * The folder last opened; list() turns it into a recent-folder entry when it belongs to a
     * saved profile.
     */
    private Uri lastFolder;
    /**
     * Together with cachedShares and sharesReadAt, a share-name cache for one server root, filled
     * only after a successful fresh read.
     */
    private Uri cachedServer;
    private List<String> cachedShares;
    private long sharesReadAt;
    /**
     * Raised by every dismiss(); background callbacks compare it with the value they captured to
     * learn whether their screen is still current.
     */
    private int generation;

    /**
     * Default wiring: the real share lister and a navigation surface built on the host.
     */
    SavedNetworkConnections(Activity host, Consumer<Uri> open, Consumer<Uri> forgotten) {
        this(host, open, forgotten, NetworkShare::listShares);
    }

    SavedNetworkConnections(Activity host, Consumer<Uri> open, Consumer<Uri> forgotten,
                            Shares shares) {
        this(host, open, forgotten, shares, new NetworkNavigationSurface(host));
    }

    SavedNetworkConnections(Activity host, Consumer<Uri> open, Consumer<Uri> forgotten,
                            NetworkNavigationSurface surface) {
        this(host, open, forgotten, NetworkShare::listShares, surface);
    }

    /**
     * All public constructors funnel here, so the executor is created once per instance whatever
     * overload is used.
     */
    private SavedNetworkConnections(Activity host, Consumer<Uri> open,
                                    Consumer<Uri> forgotten, Shares shares,
                                    NetworkNavigationSurface surface) {
        this.host = host;
        this.open = open;
        this.forgotten = forgotten;
        this.shares = shares;
        this.surface = surface;
    }

    /**
     * Bumping generation first makes any result already queued on the UI thread fail current(),
     * even if cancel() comes too late to stop the task.
     */
    void dismiss() {
        ++generation;
        if (work != null) {
            work.cancel(true);
            work = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Unlike dismiss(), also hides the navigation surface, so it ends the whole flow rather than
     * changing screens.
     */
    private void finish() {
        dismiss();
        surface.hide();
    }

    /**
     * Final teardown; after shutdownNow the executor rejects new submits, so no screen may be
     * opened after this.
     */
    void close() {
        finish();
        io.shutdownNow();
    }

    /**
     * True only when no dismiss() has happened since owner was captured and the activity is still
     * alive.
     */
    private boolean current(int owner) {
        return generation == owner && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Shows the surface, clears the old screen and hands the saved profiles to callback on the UI
     * thread. With no profiles the callback runs at once with an empty list and no progress
     * dialog. Otherwise a progress dialog stays up while the profiles load in the background.
     */
    private void loadProfiles(Consumer<List<Profile>> callback) {
        surface.show();
        dismiss();
        if (!NetworkShare.hasProfiles(host)) {
            callback.accept(new ArrayList<>());
            return;
        }
        // Captured after the dismiss() above, so only a later dismiss (such as the progress
        // dialog's cancel calling finish) invalidates this load.
        int owner = generation;
        dialog = NetworkFolderDialog.progress(host, "저장한 서버를 여는 중…",
                this::finish);
        work = io.submit(() -> {
            List<Profile> saved = NetworkShare.profiles(host);
            // The dismiss() inside removes the progress dialog and bumps generation before the
            // callback builds the next screen.
            host.runOnUiThread(() -> {
                if (current(owner)) {
                    dismiss();
                    callback.accept(saved);
                }
            });
        });
    }

    /**
     * Entry point for the list screen; it stores the source runnables and lastFolder first,
     * because list() and home() read them later.
     */
    void sources(Uri lastFolder, Runnable samsung, Runnable pickTree) {
        setSources(samsung, pickTree);
        this.lastFolder = lastFolder;
        loadProfiles(this::list);
    }

    void setSources(Runnable samsung, Runnable pickTree) {
        this.samsung = samsung;
        this.pickTree = pickTree;
    }

    /**
     * Converts dp to pixels with rounding, for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(float value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(host);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private TextView text(String value, int size, int color) {
        TextView result = new TextView(host);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        return result;
    }

    /**
     * The same rounded shape is used as the ripple content, so the touch highlight keeps the 12 dp
     * corners.
     */
    private RippleDrawable rounded(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(12));
        return new RippleDrawable(
                ColorStateList.valueOf(0x448CB8FF), shape, null);
    }

    /**
     * StateListDrawable uses the first state set that matches, so the focused entry must come
     * before the empty catch-all set or the outline would never show.
     */
    private StateListDrawable inputBackground() {
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(PANEL);
        focused.setCornerRadius(dp(12));
        focused.setStroke(dp(2), LINK);
        StateListDrawable result = new StateListDrawable();
        result.addState(new int[]{android.R.attr.state_focused}, focused);
        result.addState(new int[0], rounded(PANEL));
        return result;
    }

    private ScrollView scrolling(LinearLayout content) {
        content.setFocusableInTouchMode(true);
        content.setPadding(dp(20), dp(2), dp(20), dp(12));
        ScrollView result = new ScrollView(host);
        result.addView(content);
        return result;
    }

    /**
     * Must run after show(), because AlertDialog creates its buttons only then; the negative
     * button is optional and is skipped when absent.
     */
    private void primary(AlertDialog value) {
        GalleryPopup.styleWindow(value);
        Button positive = value.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setAllCaps(false);
        positive.setTextColor(0xFFFFFFFF);
        positive.setBackground(rounded(BLUE));
        positive.setPadding(dp(15), 0, dp(15), 0);
        positive.setMinHeight(dp(48));
        positive.setMinimumHeight(dp(48));
        Button negative = value.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setTextColor(LINK);
            negative.setMinHeight(dp(48));
        }
    }

    /**
     * Builds a host[:port] label: IPv6 hosts (containing ':') get brackets and port 445 is left
     * out, so host fe80::1 on port 139 gives "[fe80::1]:139". It tries the address as a bare
     * server first and then as a share path. An unparseable address yields the empty string, which
     * callers read as "connection info needs checking".
     */
    private static String endpoint(Profile profile) {
        try {
            Endpoint found = serverOnly(profile.address);
            if (found == null) {
                Address parsed = Address.parse(profile.address);
                return (parsed.host.contains(":") ? "[" + parsed.host + "]"
                        : parsed.host) + (parsed.port == 445 ? "" : ":" + parsed.port);
            }
            return (found.host.contains(":") ? "[" + found.host + "]"
                    : found.host) + (found.port == 445 ? "" : ":" + found.port);
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Profiles on the same server and port with the same user share a key and become one list row.
     * Profiles whose address cannot be parsed fall back to their root string, so each one stays
     * separate.
     */
    private static String groupKey(Profile profile) {
        String found = endpoint(profile);
        return found.isEmpty() ? profile.root.toString()
                : found + "\n" + profile.user;
    }

    private static String title(Profile profile) {
        String found = endpoint(profile);
        String share = profile.root.getQueryParameter("root");
        return found.isEmpty()
                || !profile.label.equals(share)
                && !profile.label.endsWith(" / " + share)
                ? profile.label : found;
    }

    /**
     * Closes the dialog before handing off, so the opened folder is not covered by this flow.
     */
    private void openFolder(Uri folder) {
        dismiss();
        open.accept(folder);
    }

    /**
     * Builds the main screen: one row per server group, then folders linked through
     * LinkedMediaFolder, then an optional recent folder, and finally a button offering the two
     * other sources.
     */
    private void list(List<Profile> profiles) {
        surface.show();
        Map<String, List<Profile>> groups = new LinkedHashMap<>();
        // LinkedHashMap keeps rows in the order the first profile of each group appears.
        for (Profile profile : profiles) {
            groups.computeIfAbsent(groupKey(profile),
                    ignored -> new ArrayList<>()).add(profile);
        }
        NetworkPlaces panel = new NetworkPlaces(host, "네트워크", "저장공간",
                "서버 추가", this::finish, this::add);
        List<NetworkPlaces.Item> items = new ArrayList<>();
        for (List<Profile> group : groups.values()) {
            // Picks a bare-server profile when the group has one, so the row title and subtitle
            // describe the server rather than one saved share.
            Profile representative = primaryProfile(group);
            String found = endpoint(representative);
            items.add(new NetworkPlaces.Item(title(representative),
                    found.isEmpty() ? "연결 정보 확인 필요"
                            : found + "  ·  "
                            + (representative.user.isEmpty() ? "게스트" : representative.user),
                    () -> {
                        // A row with no parseable endpoint cannot be browsed, so tapping it goes
                        // straight to the manage menu.
                        if (found.isEmpty()) {
                            manage(representative);
                        } else {
                            server(group);
                        }
                    }, () -> manageGroup(group)));
        }
        for (Uri saved : LinkedMediaFolder.saved(host)) {
            items.add(new NetworkPlaces.Item(LinkedMediaFolder.name(saved),
                    "연결한 폴더", () -> openFolder(saved), null));
        }
        // Shown only for non-tree folders with more than one path segment, and only when a saved
        // profile owns that connection.
        if (lastFolder != null && !LinkedMediaFolder.isTree(lastFolder)
                && lastFolder.getPathSegments().size() > 1) {
            Uri recent = lastFolder;
            Profile recentOwner = null;
            for (Profile profile : profiles) {
                if (same(profile.root, recent)) {
                    recentOwner = profile;
                    break;
                }
            }
            if (recentOwner != null) {
                items.add(new NetworkPlaces.Item(NetworkShare.name(recent),
                        "최근 폴더 · " + title(recentOwner), () -> openFolder(recent), null));
            }
        }
        // The count is of server groups, not of profiles, so two shares on one server count once.
        panel.display(items.isEmpty() ? "서버를 추가해 공유 폴더를 열어보세요."
                : "저장한 서버 " + groups.size() + "개", items);
        Button other = new Button(host, null,
                android.R.attr.borderlessButtonStyle);
        other.setText("다른 위치에서 열기");
        other.setTextColor(LINK);
        other.setMinimumHeight(dp(48));
        panel.addView(other, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each choice dismisses first, then runs the stored runnable; both runnables are assumed
        // set, because sources() stores them before building this list.
        other.setOnClickListener(ignored -> {
            PopupMenu menu = new PopupMenu(host, other);
            menu.getMenu().add("삼성 내 파일 열기").setOnMenuItemClickListener(item -> {
                dismiss();
                samsung.run();
                return true;
            });
            menu.getMenu().add("파일 선택기에서 폴더 연결").setOnMenuItemClickListener(item -> {
                dismiss();
                pickTree.run();
                return true;
            });
            menu.show();
        });
        dialog = NetworkFolderDialog.page(host, panel, this::finish);
    }

    /**
     * Returns the first profile whose address parses as a bare server; otherwise the first one. An
     * empty list would throw, but callers always pass groups with at least one entry.
     */
    private Profile primaryProfile(List<Profile> profiles) {
        for (Profile profile : profiles) {
            if (serverOnly(profile.address) != null) {
                return profile;
            }
        }
        return profiles.get(0);
    }

    /**
     * A single profile skips the chooser. Otherwise each choice is shown as label plus raw
     * address, because several profiles in one group may share a label.
     */
    private void manageGroup(List<Profile> profiles) {
        if (profiles.size() == 1) {
            manage(profiles.get(0));
            return;
        }
        dismiss();
        String[] labels = new String[profiles.size()];
        for (int index = 0; index < profiles.size(); ++index) {
            labels[index] = profiles.get(index).label + " · "
                    + profiles.get(index).address;
        }
        dialog = new PopupChoices(host)
                .setTitle("저장된 연결 관리")
                .setItems(labels, (ignored, which) ->
                        manage(profiles.get(which)))
                .setNegativeButton("돌아가기", (ignored, which) -> home())
                .setOnCancelListener(ignored -> home())
                .show();
    }

    /**
     * Opens the server screen for whichever group owns folder. If no profile matches, it falls
     * back to the full list.
     */
    void serverFor(Uri folder) {
        loadProfiles(profiles -> {
            for (Profile profile : profiles) {
                if (same(profile.root, folder)) {
                    List<Profile> group = new ArrayList<>();
                    for (Profile item : profiles) {
                        // Rebuilds the group with the same key list() uses, so the server screen
                        // shows the same profiles as that row.
                        if (groupKey(profile).equals(groupKey(item))) {
                            group.add(item);
                        }
                    }
                    server(group);
                    return;
                }
            }
            list(profiles);
        });
    }

    /**
     * Shows the saved share paths of the group at once, then merges in the share names the server
     * reports. The list is read in the background and reused for 45 seconds per server root.
     */
    private void server(List<Profile> group) {
        dismiss();
        int owner = generation;
        Profile profile = primaryProfile(group);
        // Refresh clears the cache key, so the rebuilt screen always asks the server again.
        NetworkPlaces panel = new NetworkPlaces(host, title(profile), "네트워크",
                "새로고침", this::home, () -> {
            cachedServer = null;
            server(group);
        });
        // Case-insensitive ordering merges a saved entry and a listed share whose names differ
        // only in case.
        Map<String, NetworkPlaces.Item> folders =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Profile entry : group) {
            // Bare-server profiles have no share to open, so only share profiles become saved
            // entries here.
            if (serverOnly(entry.address) != null) {
                continue;
            }
            try {
                Address address = Address.parse(entry.address);
                // Backslashes in the base path become " / ", so share photos with base family\trip
                // is labelled "photos / family / trip".
                String label = address.share + (address.base.isEmpty() ? ""
                        : " / " + address.base.replace("\\", " / "));
                folders.put(label, new NetworkPlaces.Item(label,
                        address.base.isEmpty() ? "공유 폴더" : "저장한 경로",
                        () -> openFolder(entry.root), () -> manage(entry)));
            } catch (IOException ignored) {
            }
        }
        panel.display("공유 폴더를 불러오는 중…", new ArrayList<>(folders.values()));
        dialog = NetworkFolderDialog.page(host, panel, this::home);
        // Cache hit needs the same root and a read less than 45 000 ms ago; the cached list is
        // captured now, so a later refresh cannot change what this task uses.
        List<String> cached = profile.root.equals(cachedServer)
                && SystemClock.elapsedRealtime() - sharesReadAt < 45_000
                ? cachedShares : null;
        work = io.submit(() -> {
            try {
                List<String> found = cached == null
                        ? shares.list(host, profile.root, endpoint(profile),
                        profile.user, null) : cached;
                for (String share : found) {
                    Uri folder = NetworkShare.shareRoot(profile.root, share);
                    // putIfAbsent keeps an existing saved entry, with its manage action, when a
                    // listed share has the same name.
                    folders.putIfAbsent(share, new NetworkPlaces.Item(share,
                            "공유 폴더", () -> openFolder(folder), null));
                }
                host.runOnUiThread(() -> {
                    if (!current(owner)) {
                        return;
                    }
                    // The cache is written only on the UI thread, only for a current screen and
                    // only after a fresh read succeeded, so failures and stale screens never fill
                    // it.
                    if (cached == null) {
                        cachedServer = profile.root;
                        cachedShares = new ArrayList<>(found);
                        sharesReadAt = SystemClock.elapsedRealtime();
                    }
                    panel.display(folders.isEmpty() ? "표시할 공유 폴더가 없습니다."
                            : "공유 폴더 " + folders.size() + "개",
                            new ArrayList<>(folders.values()));
                });
            } catch (IOException | RuntimeException ignored) {
                // Any saved entries collected before the failure are still shown, with a message
                // that depends on whether there are any.
                host.runOnUiThread(() -> {
                    if (!current(owner)) {
                        return;
                    }
                    panel.display(folders.isEmpty()
                            ? "공유 목록을 읽을 수 없습니다. 계정 권한을 확인하거나 "
                                    + "서버 추가에서 전체 경로를 입력하세요."
                            : "서버 목록을 읽을 수 없어 저장한 경로를 표시합니다.",
                            new ArrayList<>(folders.values()));
                });
            }
        });
    }

    /**
     * Compares by authority and connection id; the second Uri must have at least one path segment,
     * so a bare authority never matches.
     */
    private static boolean same(Uri first, Uri second) {
        return first.getAuthority().equals(second.getAuthority())
                && !second.getPathSegments().isEmpty()
                && NetworkShare.connectionId(first).equals(
                NetworkShare.connectionId(second));
    }

    /**
     * Rebuilding via sources() reloads profiles, so deletions and edits show up; without source
     * runnables the flow simply closes.
     */
    private void home() {
        if (samsung != null) {
            sources(lastFolder, samsung, pickTree);
        } else {
            finish();
        }
    }

    /**
     * Both dialogs return here or to home() on cancel, so backing out of a deletion lands on this
     * menu again.
     */
    private void manage(Profile profile) {
        dismiss();
        String[] actions = {"연결 정보 수정", "목록에서 삭제"};
        dialog = new PopupChoices(host)
                .setTitle(profile.label)
                .setItems(actions, (ignored, which) -> {
                    if (which == 0) {
                        form(profile);
                    } else {
                        dialog = new AlertDialog.Builder(host)
                                .setTitle("저장한 서버를 지울까요?")
                                .setMessage(profile.label
                                        + "의 연결과 기기에 저장된 계정 정보가 삭제됩니다.")
                                .setNegativeButton("취소", (answer, ignored2) ->
                                        manage(profile))
                                .setOnCancelListener(answer -> manage(profile))
                                .setPositiveButton("삭제", (answer, ignored2) -> {
                                    // The stored profile is removed before the forgotten consumer
                                    // and home() run, so the reloaded list no longer contains it.
                                    NetworkShare.forget(host, profile.root);
                                    forgotten.accept(profile.root);
                                    home();
                                })
                                .show();
                    }
                })
                .setNegativeButton("돌아가기", (ignored, which) -> home())
                .setOnCancelListener(ignored -> home())
                .show();
    }

    /**
     * Opens the form for the profile that owns folder, or shows a toast and returns home when none
     * does.
     */
    void edit(Uri folder) {
        loadProfiles(profiles -> {
            for (Profile profile : profiles) {
                if (same(profile.root, folder)) {
                    form(profile);
                    return;
                }
            }
            Toast.makeText(host, "저장된 연결을 찾을 수 없습니다.",
                    Toast.LENGTH_SHORT).show();
            home();
        });
    }

    void add() {
        form(null);
    }

    /**
     * Decides which password to send. For a guest (empty user) it sends the empty string, and a
     * typed password is sent as is. A null result means "keep the stored password", and it is
     * returned only when editing a profile with the same user, an address, a blank field and an
     * unchanged host and port. For example, with the same user, a blank field and the address
     * changed to another share on the same server, it returns null. If the host changes, it
     * returns the empty string.
     */
    static String submittedPassword(Profile current, String address,
                                     String user, String password) {
        if (user.isEmpty()) {
            return "";
        }
        // New profiles, a changed user or a profile without an address have no stored password
        // worth keeping, so the typed value, blank or not, is used.
        if (!password.isEmpty() || current == null || !user.equals(current.user)
                || current.address.isEmpty()) {
            return password;
        }
        // A share address is reduced to its host and port by reformatting it and parsing that as
        // an Endpoint, so both sides are compared in the same form.
        Endpoint nextEndpoint = serverOnly(address);
        if (nextEndpoint == null) {
            try {
                Address parsed = Address.parse(address);
                nextEndpoint = Endpoint.parse((parsed.host.contains(":")
                        ? "[" + parsed.host + "]" : parsed.host) + ":"
                        + parsed.port);
            } catch (IOException ignored) {
                return "";
            }
        }
        try {
            Endpoint currentEndpoint = Endpoint.parse(endpoint(current));
            return currentEndpoint.host.equals(nextEndpoint.host)
                    && currentEndpoint.port == nextEndpoint.port ? null : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Null means the text is not a bare server address, which callers then try as a share path.
     */
    private static Endpoint serverOnly(String address) {
        try {
            return Endpoint.parse(address);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Adds a caption and a single-line input to parent and returns the input. The generated id
     * lets the caption be announced as the field's label.
     */
    private EditText field(LinearLayout parent, String label, String hint,
                           String initial, int inputType) {
        TextView caption = text(label, 14, MUTED);
        caption.setPadding(0, dp(10), 0, dp(4));
        parent.addView(caption);
        EditText value = new EditText(host);
        value.setSingleLine(true);
        value.setInputType(inputType);
        value.setId(View.generateViewId());
        caption.setLabelFor(value.getId());
        value.setHint(hint);
        value.setText(initial);
        value.setTextSize(16);
        value.setTextColor(INK);
        value.setHintTextColor(MUTED);
        value.setMinHeight(dp(48));
        value.setBackground(inputBackground());
        value.setPadding(dp(12), dp(8), dp(12), dp(8));
        value.setImeOptions(EditorInfo.IME_ACTION_NEXT
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        parent.addView(value, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return value;
    }

    /**
     * Builds the add form (editing null) or the edit form. The positive button saves and opens,
     * and the test button runs the same connection attempt without saving. Both share one submit
     * routine, and its result is applied only if this form is still current.
     */
    private void form(Profile editing) {
        surface.show();
        dismiss();
        // Captured after dismiss(), so any later screen change or close invalidates results of
        // this form's connection attempts.
        int owner = generation;
        LinearLayout root = column();
        ScrollView scroller = scrolling(root);
        EditText name = field(root, "서버 이름 (선택)", "예: 사무실 NAS",
                editing == null ? "" : editing.label,
                InputType.TYPE_CLASS_TEXT);
        EditText address = field(root, "서버 주소 또는 공유 경로",
                "192.168.0.10 또는 smb://서버/공유",
                editing == null ? "" : editing.address,
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
        CheckBox guest = new CheckBox(host);
        guest.setText("게스트로 연결");
        guest.setTextColor(INK);
        guest.setTextSize(16);
        guest.setMinimumHeight(dp(48));
        // Only a saved profile with an address and an empty user starts as guest; a new form
        // always starts unchecked.
        guest.setChecked(editing != null && editing.user.isEmpty()
                && !editing.address.isEmpty());
        root.addView(guest);
        LinearLayout credentials = column();
        root.addView(credentials);
        EditText user = field(credentials, "사용자 이름", "서버 계정",
                editing == null ? "" : editing.user,
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText password = field(credentials, "비밀번호", "",
                "", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the typed password out of saved view state and autofill.
        password.setSaveEnabled(false);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        credentials.setVisibility(guest.isChecked()
                ? View.GONE : View.VISIBLE);
        Button test = new Button(host, null,
                android.R.attr.borderlessButtonStyle);
        test.setText("연결 테스트");
        test.setTextColor(LINK);
        test.setBackground(rounded(0xFF2B4058));
        test.setPadding(dp(16), 0, dp(16), 0);
        test.setMinHeight(dp(48));
        LinearLayout.LayoutParams testParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        testParams.topMargin = dp(8);
        root.addView(test, testParams);
        TextView status = text("", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        root.addView(status);
        // Held in an array so the text watcher created later can call it; passing a blank password
        // asks only whether the stored one would be kept.
        Runnable[] updateHint = new Runnable[1];
        updateHint[0] = () -> {
            String next = submittedPassword(editing, address.getText().toString().trim(),
                    user.getText().toString().trim(), "") == null
                    ? "비워 두면 기존 비밀번호 유지" : "비밀번호가 없으면 비워 두세요";
            if (!TextUtils.equals(next, password.getHint())) {
                password.setHint(next);
            }
        };
        updateHint[0].run();
        // Switching guest mode hides any earlier test result, since it may no longer apply.
        guest.setOnCheckedChangeListener((ignored, checked) -> {
            credentials.setVisibility(checked ? View.GONE : View.VISIBLE);
            status.setVisibility(View.GONE);
        });
        // Cancel returns to the list when source runnables are set, not just closing the form.
        Runnable cancel = () -> {
            dismiss();
            home();
        };
        // No listener is given to the positive button here; its click handler is set on the button
        // after show(), so a failed check or a running attempt does not close the dialog.
        AlertDialog created = new AlertDialog.Builder(host)
                .setTitle(editing == null ? "SMB 서버 등록" : "SMB 연결 수정")
                .setView(scroller)
                .setPositiveButton("저장하고 열기", null)
                .setNegativeButton("취소", (ignored, which) -> cancel.run())
                .create();
        dialog = created;
        created.setOnCancelListener(ignored -> cancel.run());
        // Starts with the keyboard hidden and resizes the window for it, so the scroll view can
        // bring the status line into view.
        created.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        // show() must come first, because the buttons that primary() and getButton() use only
        // exist after it.
        created.show();
        primary(created);
        Button save = created.getButton(AlertDialog.BUTTON_POSITIVE);
        // Any edit clears the status line and refreshes the password hint, because the
        // keep-or-clear decision depends on the user and address fields.
        TextWatcher editedFields = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                           int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start,
                                       int before, int count) {
                status.setVisibility(View.GONE);
                updateHint[0].run();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        };
        for (EditText value : new EditText[]{name, address, user, password}) {
            value.addTextChangedListener(editedFields);
        }
        // Shared by save (true) and test (false). It validates the fields, picks the password,
        // disables the controls and runs NetworkShare.configure in the background. Save then
        // leaves the form; test re-enables it and shows the result.
        Consumer<Boolean> submit = new Consumer<Boolean>() {
            @Override
            public void accept(Boolean saveConnection) {
                // Save is disabled while an attempt runs, so repeated taps or the keyboard's done
                // action cannot start a second attempt.
                if (!save.isEnabled()) {
                    return;
                }
                String serverName = name.getText().toString().trim();
                String serverAddress = address.getText().toString().trim();
                String userName = guest.isChecked() ? ""
                        : user.getText().toString().trim();
                String value = password.getText().toString();
                // The address must parse as a bare server or as a share path; on failure the field
                // shows the error and nothing is sent.
                Endpoint server = serverOnly(serverAddress);
                Address share = null;
                if (server == null) {
                    try {
                        share = Address.parse(serverAddress);
                    } catch (IOException ignored) {
                        address.setError("서버 주소 또는 공유 폴더 경로를 입력하세요.");
                        address.requestFocus();
                        return;
                    }
                }
                // A user name is required unless guest is checked; guest mode always submits an
                // empty user.
                if (!guest.isChecked() && userName.isEmpty()) {
                    user.setError("사용자 이름을 입력하거나 게스트로 연결하세요.");
                    user.requestFocus();
                    return;
                }
                // May be null when editing, which tells configure to keep the stored password.
                String credentialPassword = submittedPassword(
                        editing, serverAddress, userName, value);
                InputMethodManager inputMethod = host.getSystemService(InputMethodManager.class);
                if (inputMethod != null) {
                    inputMethod.hideSoftInputFromWindow(address.getWindowToken(), 0);
                }
                // Save is included, which is what makes the guard above reject taps during an
                // attempt.
                View[] controls = {name, address, guest, user, password, test, save};
                for (View control : controls) {
                    control.setEnabled(false);
                }
                status.setVisibility(View.VISIBLE);
                status.setTextColor(MUTED);
                status.setText("서버에 연결하는 중…");
                // Posted so the scroll runs after layout has placed the newly visible status line.
                scroller.post(() -> scroller.smoothScrollTo(0, status.getBottom()));
                final Address finalShare = share;
                work = io.submit(() -> {
                    try {
                        // A blank name defaults to the server host or to the share's root name.
                        String inputName = serverName.isEmpty()
                                ? (server != null ? server.host : finalShare.rootName())
                                : serverName;
                        Uri connected = NetworkShare.configure(
                                host, editing == null ? null : editing.root,
                                inputName, serverAddress, userName, credentialPassword,
                                saveConnection);
                        host.runOnUiThread(() -> {
                            if (!current(owner)) {
                                return;
                            }
                            // A saved edit that moved to another connection reports the old root
                            // as forgotten. A bare server then opens its share list, and a share
                            // opens directly.
                            if (saveConnection) {
                                cachedServer = null;
                                dismiss();
                                if (editing != null && !same(editing.root, connected)) {
                                    forgotten.accept(editing.root);
                                }
                                if (server != null) {
                                    serverFor(connected);
                                } else {
                                    open.accept(connected);
                                }
                            } else {
                                // A test keeps the form open and re-enables every control,
                                // including save.
                                for (View control : controls) {
                                    control.setEnabled(true);
                                }
                                status.setTextColor(0xFF8DDCC2);
                                status.setText(server != null
                                        ? "서버에 연결했습니다."
                                        : "연결됨 · 공유 폴더를 읽을 수 있습니다.");
                            }
                        });
                    } catch (IOException | RuntimeException failed) {
                        host.runOnUiThread(() -> {
                            if (!current(owner)) {
                                return;
                            }
                            for (View control : controls) {
                                control.setEnabled(true);
                            }
                            status.setTextColor(0xFFFFB6AF);
                            // An IOException with a message shows that message; anything else gets
                            // a generic text. For bare servers a line is added suggesting the
                            // share name be typed into the address.
                            String message = failed instanceof IOException
                                    && failed.getMessage() != null
                                    ? failed.getMessage()
                                    : "연결할 수 없습니다. 서버 주소와 계정을 확인하세요.";
                            status.setText(server != null ? message
                                    + "\n공유 이름을 알면 주소에 직접 입력할 수 있습니다." : message);
                        });
                    }
                });
            }
        };
        // Save and test call the same routine and differ only in whether the connection is stored.
        save.setOnClickListener(ignored -> submit.accept(true));
        test.setOnClickListener(ignored -> submit.accept(false));
        // The done action on the password field goes through performClick, so it respects the
        // disabled state during an attempt.
        password.setOnEditorActionListener((ignored, actionId, value) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save.performClick();
                return true;
            }
            return false;
        });
    }
}
