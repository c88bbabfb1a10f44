/*
 * Replaces an AlertDialog's window background with a dark card that has 20dp rounded corners. The
 * card is inset by at least 8dp at the sides and 4dp at the top and bottom, or by the old
 * background's padding where that is larger, and the decor view is clipped to match.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Window;

/** Gives alert dialogs a rounded dark background, inset at least by the window's existing background padding. */
final class GalleryPopup {
    private GalleryPopup() {}

    static void styleWindow(AlertDialog dialog) {
        Window window = dialog.getWindow();
        float density = dialog.getContext().getResources().getDisplayMetrics().density;
        int side = Math.round(8 * density), vertical = Math.round(4 * density);
        Drawable current = window.getDecorView().getBackground();
        Rect chrome = new Rect();
        // Without an existing background, chrome stays all zeros and only the minimum insets
        // apply. For example, at density 2 with an old left padding of 24, the left inset is
        // max(16, 24) = 24.
        if (current != null) current.getPadding(chrome);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xff172130);
        card.setCornerRadius(20 * density);
        window.setBackgroundDrawable(new InsetDrawable(card, Math.max(side, chrome.left), Math.max(vertical, chrome.top),
                Math.max(side, chrome.right), Math.max(vertical, chrome.bottom)));
        // The decor view's outline comes from the new background, so clipping keeps the content
        // inside the card's rounded corners.
        window.getDecorView().setClipToOutline(true);
    }
}
