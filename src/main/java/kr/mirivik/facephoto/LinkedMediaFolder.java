/*
 * Keeps the folders picked in the system folder picker, with persisted read grants. A linked
 * folder's URI is the document URI of the picked tree's root, with "root" naming that folder and
 * one "name" parameter per subfolder below it: NetworkShare.parent drops the last name, and
 * NetworkShare lists a folder by walking the names down from the root. The roots are kept in the
 * app's private preferences, one per line, and grant gives the tree a folder belongs to.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 시스템 폴더 선택기로 연결한 폴더와 그 읽기 권한을 기억한다. */
final class LinkedMediaFolder {
    private LinkedMediaFolder() {}

    static boolean isTree(Uri uri) {
        return DocumentsContract.isTreeUri(uri);
    }

    /** The picked tree whose grant covers the URI. */
    static Uri grant(Uri uri) {
        return DocumentsContract.buildTreeDocumentUri(uri.getAuthority(),
                DocumentsContract.getTreeDocumentId(uri));
    }

    /** Keeps the grant of a picked tree and saves it; returns the folder URI of its root. */
    static Uri remember(Context context, Uri tree) throws IOException {
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        String name;
        try (Cursor cursor = context.getContentResolver().query(document,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException("폴더 이름을 읽을 수 없습니다.");
            name = cursor.getString(0);
        }
        Uri folder = document.buildUpon().appendQueryParameter("root", name).build();
        List<Uri> saved = saved(context);
        saved.removeIf(other -> grant(other).equals(grant(folder)));
        saved.add(folder);
        write(context, saved);
        return folder;
    }

    /** Gives up the grant of the tree that folder belongs to and drops it from the list. */
    static void forget(Context context, Uri folder) {
        Uri tree = grant(folder);
        context.getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<Uri> saved = saved(context);
        saved.removeIf(other -> grant(other).equals(tree));
        write(context, saved);
    }

    /** The roots of the linked folders, oldest first. */
    static List<Uri> saved(Context context) {
        List<Uri> folders = new ArrayList<>();
        for (String line : store(context).getString("folders", "").split("\n"))
            if (!line.isEmpty()) folders.add(Uri.parse(line));
        return folders;
    }

    /** The folder's own name: its last subfolder, or the root's name. */
    static String name(Uri folder) {
        List<String> names = folder.getQueryParameters("name");
        return names.isEmpty() ? folder.getQueryParameter("root") : names.get(names.size() - 1);
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("linked-folders", Context.MODE_PRIVATE);
    }

    private static void write(Context context, List<Uri> folders) {
        List<String> lines = new ArrayList<>();
        for (Uri folder : folders) lines.add(folder.toString());
        store(context).edit().putString("folders", String.join("\n", lines)).apply();
    }
}
