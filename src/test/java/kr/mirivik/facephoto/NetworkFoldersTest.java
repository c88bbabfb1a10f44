/*
 * The network-folder jobs against the real Samba server that the build starts
 * (tools/samba-test-server.sh); its address, share and account come from the smb.* system
 * properties. NetworkFolderDialog is driven from a plain activity as GalleryHome drives it, and the
 * share holds src/test/resources/smb-share.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs under Robolectric. Only the thumbnail test switches to native graphics, because it decodes
 * real JPEG pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFoldersTest {
    /**
     * Read once when the class loads, so the build must set the smb.* properties before the tests
     * start.
     */
    private static final String HOST = System.getProperty("smb.host"), PORT = System.getProperty("smb.port"),
            SHARE = System.getProperty("smb.share"), USER = System.getProperty("smb.user"),
            PASSWORD = System.getProperty("smb.password");
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Activity activity;
    private NetworkFolderDialog folders;
    /**
     * The two lists record the open and forget callbacks, so tests can check which URIs the dialog
     * reported.
     */
    private final List<Uri> opened = new ArrayList<>(), forgotten = new ArrayList<>();

    @Before public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first callback records the selected URI, the second the forgotten share, and the
        // third does nothing.
        folders = new NetworkFolderDialog(activity, (folder, entries, selected) -> opened.add(selected),
                forgotten::add, saved -> {});
    }

    @Test public void addsGuestShareAfterTestingIt() {
        // A null folder opens the source list rather than a share.
        folders.show(null);
        click(await("서버 추가"));
        // Field 1 is the second EditText of the add-server dialog in tree order, which here takes
        // the address.
        fill(1, "smb://" + HOST + ":" + PORT + "/" + SHARE);
        ((CheckBox) await("게스트로 연결")).setChecked(true);
        click(await("연결 테스트"));
        await("연결됨 · 공유 폴더를 읽을 수 있습니다.");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("photo.jpg");
        // A guest connection is saved with an empty user name.
        assertEquals(1, NetworkShare.profiles(activity).size());
        assertEquals("", NetworkShare.profiles(activity).get(0).user);
    }

    @Test public void addsServerWithPasswordAndListsItsShares() {
        folders.show(null);
        click(await("서버 추가"));
        fill(1, HOST + ":" + PORT);
        fill(2, USER);
        // A wrong password first, so the failure message is checked before the good login.
        fill(3, "wrong-password");
        click(await("연결 테스트"));
        await("사용자 이름 또는 비밀번호가 맞지 않습니다.\n공유 이름을 알면 주소에 직접 입력할 수 있습니다.");
        fill(3, PASSWORD);
        click(await("연결 테스트"));
        await("서버에 연결했습니다.");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server lists one share, which is then opened by name.
        await("공유 폴더 1개");
        click(await(SHARE));
        await("photo.jpg");
    }

    @Test public void browsesWithSearchTypeFilterSortAndGrid() throws Exception {
        // guestShare() saves a guest profile and returns the folder URI the dialog opens.
        folders.show(guestShare());
        await("photo.jpg");
        // Folders come before files, and files are listed by name.
        assertEquals("[album, beach.png, clip.mp4, notes.txt, photo.jpg]", shown());
        click(find(root(), "파일 검색"));
        ((EditText) find(root(), "이 폴더에서 검색")).setText("PHO");
        assertEquals("[photo.jpg]", shown());
        click(find(root(), "검색 닫기"));
        click(find(root(), "동영상"));
        assertEquals("[clip.mp4]", shown());
        click(find(root(), "사진"));
        assertEquals("[beach.png, photo.jpg]", shown());
        click(find(root(), "전체"));
        // Sort by size, largest first, with the folder still at the top. The clip is 3000 bytes,
        // as the data-source test shows.
        menu("큰 파일순");
        assertEquals("[album, photo.jpg, clip.mp4, beach.png, notes.txt]", shown());
        click(find(root(), "격자로 보기"));
        assertTrue(list() instanceof GridView);
        // The grid choice and sort index 2 are kept in the activity's preferences.
        assertTrue(activity.getPreferences(0).getBoolean("networkFileGrid", false));
        assertEquals(2, activity.getPreferences(0).getInt("networkFileSort", 0));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void jpegThumbnailIsItsExifPicture() throws Exception {
        NetworkShare.Entry photo = entry(guestShare(), "photo.jpg");
        Bitmap[] made = new Bitmap[1];
        // Asks for a 96-pixel thumbnail. The callback must run on the main looper, as asserted
        // inside it.
        new NetworkThumbnails(activity).load(photo, 96, bitmap -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            made[0] = bitmap;
        });
        // The bitmap arrives on a later main-looper turn, so it is polled.
        await(() -> made[0] != null);
        // The embedded picture is square; the photo itself is 400 x 300.
        assertEquals(96, made[0].getWidth());
        assertEquals(96, made[0].getHeight());
    }

    @Test public void fileActionsChangeTheShare() throws Exception {
        folders.show(guestShare());
        await("photo.jpg");
        // named() types the folder name into field 0 and presses the positive button.
        menu("새 폴더");
        named("작업");
        // The new folder is listed among the folders, ahead of every file.
        awaitShown("[album, 작업, beach.png, clip.mp4, notes.txt, photo.jpg]");
        click(find(root(), "작업"));
        await("빈 폴더입니다");
        click(find(root(), "뒤로"));
        awaitShown("[album, 작업, beach.png, clip.mp4, notes.txt, photo.jpg]");
        // Copy opens a folder chooser. The new folder is picked there and the copy confirmed.
        manage("photo.jpg", "복사");
        click(await("작업"));
        positive("여기에 복사");
        // After the copy, the listing shows the destination folder holding photo.jpg.
        awaitShown("[photo.jpg]");
        manage("photo.jpg", "이름 변경");
        named("사본.jpg");
        awaitShown("[사본.jpg]");
        manage("사본.jpg", "이동");
        // In the chooser, the parent-folder row leads back to the share's root for the move.
        click(await("상위 폴더"));
        positive("여기에 이동");
        // The renamed file ends up last in the root's name order.
        awaitShown("[album, 작업, beach.png, clip.mp4, notes.txt, photo.jpg, 사본.jpg]");
        manage("사본.jpg", "삭제");
        positive("삭제");
        awaitShown("[album, 작업, beach.png, clip.mp4, notes.txt, photo.jpg]");
        // The folder is empty again after the move, and its delete goes through the same
        // confirmation.
        manage("작업", "삭제");
        positive("삭제");
        awaitShown("[album, beach.png, clip.mp4, notes.txt, photo.jpg]");
    }

    /**
     * The shadow supplies openProxyFileDescriptor, which the provider's openInputStream needs
     * here.
     */
    @Test @Config(shadows = ProxyStorage.class)
    public void providerServesTypeRowAndBytes() throws Exception {
        Uri photo = entry(guestShare(), "photo.jpg").uri;
        // Registered under the package's ".networkphotos" authority, so resolver calls on entry
        // URIs reach NetworkPhotoProvider.
        Robolectric.setupContentProvider(NetworkPhotoProvider.class, activity.getPackageName() + ".networkphotos");
        assertEquals("image/jpeg", activity.getContentResolver().getType(photo));
        try (Cursor row = activity.getContentResolver().query(photo,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("photo.jpg", row.getString(0));
            // The size column must equal the fixture's byte count.
            assertEquals(fixture("photo.jpg").length, row.getLong(1));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(photo)) {
            assertArrayEquals(fixture("photo.jpg"), in.readAllBytes());
        }
    }

    @Test public void videoDataSourceReadsTheFile() throws Exception {
        SmbVideoDataSource source = new SmbVideoDataSource(activity);
        // open() returns the byte length, 3000, before any read.
        assertEquals(3000, source.open(new DataSpec(entry(guestShare(), "clip.mp4").uri)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        // Reads 1000-byte chunks, three for the 3000-byte clip, until RESULT_END_OF_INPUT.
        for (int read; (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) bytes.write(buffer, 0, read);
        source.close();
        assertArrayEquals(fixture("clip.mp4"), bytes.toByteArray());
    }

    @Test public void forgetsTheConnection() throws Exception {
        Uri share = guestShare();
        folders.show(share);
        await("photo.jpg");
        menu("연결 관리");
        // Clicks the third item of the connection-management list. The confirmation that follows
        // is accepted.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        positive("삭제");
        // The forget callback receives the share's URI, and no saved profiles remain.
        assertEquals(List.of(share), forgotten);
        assertFalse(NetworkShare.hasProfiles(activity));
    }

    @Test public void linkedLocalFolderIsListedAndOpened() throws Exception {
        File pictures = dir.newFolder("Pictures");
        Files.write(new File(pictures, "local.jpg").toPath(), fixture("photo.jpg"));
        // The root is static, so it must be set before the provider answers any query.
        LocalDocuments.base = dir.getRoot();
        Robolectric.setupContentProvider(LocalDocuments.class, "kr.mirivik.test.documents");
        // The tree's document id "Pictures" resolves against base to the folder created above.
        folders.pickedTree(DocumentsContract.buildTreeDocumentUri("kr.mirivik.test.documents", "Pictures"));
        await("local.jpg");
        // Reopens the source list, where the linked folder now appears by name.
        folders.sources(null);
        await("연결한 폴더");
        click(await("Pictures"));
        await("local.jpg");
        // Row 0 is local.jpg. Its URI goes to the open callback and is read through
        // LocalDocuments.openFile.
        list().performItemClick(null, 0, 0);
        try (InputStream in = activity.getContentResolver().openInputStream(opened.get(0))) {
            assertArrayEquals(fixture("photo.jpg"), in.readAllBytes());
        }
    }

    /**
     * The documents of a folder under the URIs a system documents provider answers (a document, its
     * children), as the picker's storage provider would serve them.
     */
    public static final class LocalDocuments extends ContentProvider {
        /**
         * Document ids are paths relative to this folder.
         */
        static File base;

        @Override public boolean onCreate() { return true; }

        /**
         * A URI ending in "children" lists the folder's files; any other URI returns one row for
         * the document itself.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
            File file = new File(base, DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File row : "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file})
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, base.toPath().relativize(row.toPath()).toString())
                        .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                        .add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
                        .add(Document.COLUMN_SIZE, row.length()).add(Document.COLUMN_LAST_MODIFIED, row.lastModified());
            return cursor;
        }

        /**
         * Opens the file read-only whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    /** The platform's proxy descriptor, which Robolectric lacks: the callback's bytes in a file. */
    @Implements(StorageManager.class)
    public static class ProxyStorage extends ShadowStorageManager {
        @Implementation
        protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback,
                                                               Handler handler) throws Exception {
            // Builds the descriptor by copying the callback's whole content into a temp file. The
            // file is read back through an ordinary read-only descriptor.
            File copy = File.createTempFile("proxy", null);
            try (FileOutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks up to the size from onGetSize. A read of zero or less
                // throws instead of looping forever.
                for (long at = 0, size = callback.onGetSize(); at < size; ) {
                    int read = callback.onRead(at, buffer.length, buffer);
                    if (read <= 0) throw new IOException("short read");
                    out.write(buffer, 0, read);
                    at += read;
                }
            } finally {
                // The callback is released even when a read fails.
                callback.onRelease();
            }
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private Uri guestShare() throws IOException {
        // Saves a guest profile with empty credentials and returns the share's folder URI.
        return NetworkShare.configure(activity, null, "사진", "smb://" + HOST + ":" + PORT + "/" + SHARE, "", "", true);
    }

    private NetworkShare.Entry entry(Uri folder, String name) throws IOException {
        // Finds the entry by exact name in the listing, or fails with that name.
        for (NetworkShare.Entry entry : NetworkShare.listFiles(activity, folder)) if (entry.name.equals(name)) return entry;
        throw new AssertionError(name);
    }

    private static byte[] fixture(String name) throws IOException {
        // Fixtures come from the test resources' smb-share folder, the same files the share
        // serves.
        try (InputStream in = NetworkFoldersTest.class.getResourceAsStream("/smb-share/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Idles the main looper until the condition holds, while the app's workers talk to Samba. */
    private static void await(BooleanSupplier condition) {
        // Checks before the deadline test, so a condition that holds is seen at least once even
        // when the deadline has passed.
        for (long end = System.currentTimeMillis() + 20_000; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep gives the app's worker threads time to talk to Samba between idles.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private View await(String text) {
        View[] found = new View[1];
        try {
            // The found view is stored from inside the lambda so the wait returns it.
            await(() -> (found[0] = find(root(), text)) != null);
        } catch (AssertionError e) {
            // The timeout is rethrown with the awaited text, to show what never appeared.
            throw new AssertionError("not shown: " + text);
        }
        return found[0];
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The view showing the text or hint, or described by it. */
    private static View find(View view, String text) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Content descriptions are matched first, so icon buttons can be found by their
        // description.
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) return view;
        // Lists are searched through adapter-built rows. Because those rows are not attached, a
        // match returns an ItemView for the position.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, text) != null) return new ItemView(list, i);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Stands for a list row found through the adapter; a click is the list's item click. */
    private static final class ItemView extends View {
        final AbsListView list;
        final int position;

        ItemView(AbsListView list, int position) {
            super(list.getContext());
            this.list = list;
            this.position = position;
        }

        @Override public boolean performClick() {
            // The item click has no row view, and the position is used as the id.
            return list.performItemClick(null, position, position);
        }
    }

    /** Clicks the view, or the nearest view above it that takes clicks. */
    private static void click(View view) {
        // An ItemView is clicked as it is. Any other view climbs to the nearest view with a click
        // listener.
        if (!(view instanceof ItemView)) while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AbsListView list() {
        // The first list or grid in the window on screen, or null if there is none.
        List<AbsListView> lists = all(root(), AbsListView.class);
        return lists.isEmpty() ? null : lists.get(0);
    }

    /**
     * Collects matches depth first and does not look inside a matching view.
     */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** The names the browser lists, in order. */
    private String shown() {
        AbsListView list = list();
        List<String> names = new ArrayList<>();
        // Each item is read as an Entry. "[]" is returned when no list is shown.
        for (int i = 0; list != null && i < list.getCount(); i++)
            names.add(((NetworkShare.Entry) list.getItemAtPosition(i)).name);
        return names.toString();
    }

    /** Types into the dialog's text field at that index. */
    private void fill(int field, String value) {
        // The index counts EditTexts in tree order within the window on screen.
        all(root(), EditText.class).get(field).setText(value);
    }

    /** Opens the browser's menu and picks an item by its title, in the menu or its sort submenu. */
    private void menu(String title) {
        // The menu button is found by its text or description, and its popup becomes the latest
        // popup menu.
        click(find(root(), "폴더 메뉴"));
        // The menu is cast to MenuBuilder so the item can be run by performItemAction.
        MenuBuilder menu = (MenuBuilder) ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performItemAction(item(menu, title), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the items depth first, entering submenus, and returns the first title match or
     * null.
     */
    private static MenuItem item(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) return item;
            MenuItem inner = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private void named(String name) {
        // Passing null accepts the positive button whatever its label.
        fill(0, name);
        positive(null);
    }

    /** Opens an entry's action list, as a long press does, and picks the action. */
    private void manage(String name, String action) {
        // Calls the long-click listener directly, with no view, for every entry with that name.
        AbsListView list = list();
        for (int i = 0; i < list.getCount(); i++)
            if (((NetworkShare.Entry) list.getItemAtPosition(i)).name.equals(name))
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        // The action list is the dialog the long press opened.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < choices.getListView().getCount(); i++)
            if (action.equals(choices.getListView().getItemAtPosition(i))) shadowOf(choices).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog on screen, once it has the given label. */
    private void positive(String label) {
        Button[] button = new Button[1];
        // Waits until the positive button exists, is shown, and has the label, when a label is
        // given.
        await(() -> (button[0] = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)) != null
                && button[0].isShown() && (label == null || label.contentEquals(button[0].getText())));
        click(button[0]);
    }

    private void awaitShown(String names) {
        // Polls because the listing reloads from the share after each action.
        await(() -> shown().equals(names));
    }
}
