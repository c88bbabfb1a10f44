/*
 * Lays an opaque, clickable, full-size view over the activity content, so the screen beneath
 * neither shows nor gets touches while network dialogs are open. show and hide may be called
 * repeatedly.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** 네트워크 화면 뒤에 불투명한 배경을 깔아 아래 화면을 가린다. */
final class NetworkNavigationSurface {
    private final Activity host;
    private FrameLayout background;

    NetworkNavigationSurface(Activity host) {
        this.host = host;
    }

    void show() {
        // At most one layer is added, and none once the activity is ending.
        if (background != null || host.isFinishing() || host.isDestroyed()) return;
        ViewGroup content = host.findViewById(android.R.id.content);
        if (content == null) return;
        background = new FrameLayout(host);
        background.setBackgroundColor(0xff111925);
        background.setContentDescription("네트워크 탐색 배경");
        // Clickable so touches stop here instead of reaching the views below.
        background.setClickable(true);
        content.addView(background, new ViewGroup.LayoutParams(-1, -1));
    }

    void hide() {
        if (background == null) return;
        ViewGroup parent = (ViewGroup) background.getParent();
        if (parent != null) parent.removeView(background);
        background = null;
    }
}
