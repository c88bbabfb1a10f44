/*
 * The app's choice dialog: an AlertDialog.Builder on BeautyAlertTheme whose dialog gets
 * GalleryPopup's rounded dark card. The card is put on in create(), which show() goes through too,
 * so callers that create() the dialog and show() it themselves get the same look.
 */
package kr.mirivik.facephoto;

import android.app.AlertDialog;
import android.content.Context;

/** 앱 스타일의 선택 대화상자를 만든다. */
final class PopupChoices extends AlertDialog.Builder {
    PopupChoices(Context context) {
        super(context, R.style.BeautyAlertTheme);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        GalleryPopup.styleWindow(dialog);
        return dialog;
    }
}
