/*
 * Exercises the editor's dialog tools: photo info, quality review, the 3D face, consultation,
 * reference comparison and carrying a skin look to another photo. It borrows an EditorTest
 * instance to draw photos, open the editor, click labels and wait. Its rule field holds that
 * instance's TemporaryFolder, and its @Before calls that instance's ML Kit setup, because JUnit
 * does not run members of an object it did not create. Dialogs are found through Robolectric's
 * list of shown dialogs. drawn renders a view off-screen so the tests can compare pixels.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Predicate;

/** The editor's tools, from its action row over drawn photos (EditorTest's device and helpers). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class EditorToolsTest {
  /**
   * Built directly rather than by the runner, so the two members below wire its rule and its setup
   * into this class.
   */
  private final EditorTest editor = new EditorTest();
  @Rule public TemporaryFolder temp = editor.temp;

  @Before public void mlKit() {
    editor.mlKit();
  }

  /** A view that matches in the newest showing dialog that has one, once there is one. */
  private View inDialog(Predicate<View> match) throws InterruptedException {
    // A one-element array lets the lambda store the view it finds.
    View[] found = {null};
    editor.until(() -> {
      List<Dialog> shown = ShadowDialog.getShownDialogs();
      // Walks from the newest dialog back to the oldest, skipping dismissed ones, and stops at the
      // first match.
      for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
        if (shown.get(i).isShowing()) found[0] = EditorTest.find(shown.get(i).getWindow().getDecorView(), match);
      return found[0] != null;
    });
    return found[0];
  }

  private View inDialog(String text) throws InterruptedException {
    return inDialog(EditorTest.text(text));
  }

  /**
   * Exact 400x400 measure and layout followed by draw give a bitmap that does not depend on any
   * window.
   */
  private static Bitmap drawn(View view) {
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 400, 400);
    Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(screen));
    return screen;
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** Opens the editor on the photo and its 3D face; the face's view. */
  private View threeDimensionalFace(File photo) throws Exception {
    editor.edit(photo);
    editor.click("3D 얼굴");
    return inDialog(view -> view instanceof PortraitSurfaceView);
  }

  @Test public void photoInfoListsTheDateAndSizeWrittenIntoTheJpegsExif() throws Exception {
    // The drawn PNG is re-encoded as JPEG at quality 90 under the same base name, and the PNG is
    // removed so only the JPEG remains.
    File png = editor.photo("Trip", "a.png", 1, true), jpeg = new File(png.getParent(), "a.jpg");
    try (OutputStream out = new FileOutputStream(jpeg)) {
      BitmapFactory.decodeFile(png.getPath()).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    png.delete();
    // DateTimeOriginal is written before the editor opens. The info text must show it with dots
    // and the resolution as 480 × 360.
    ExifInterface exif = new ExifInterface(jpeg);
    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:05:06 07:08:09");
    exif.saveAttributes();
    editor.edit(jpeg);
    editor.click("사진 정보");
    String text = ((TextView) inDialog("파일명")).getText().toString();
    assertTrue(text, text.contains("해상도  480 × 360 px"));
    assertTrue(text, text.contains("촬영일  2021.05.06 07:08:09"));
  }

  @Test public void qualityReviewListsAnUnevenCorrectionAndSoftensIt() throws Exception {
    File file = editor.photo("Trip", "a.png", 1, true);
    editor.edit(file, editor.photo("Trip", "b.png", 1, true));
    Uri uri = editor.uriOf(file);
    // Strong settings are saved for the first photo only, and the review lists just that photo:
    // one item, starting with its name and a newline.
    int[] strong = {100, 40, 12, 50, 20};
    editor.activity.library.edit(uri, strong, null);
    editor.click("보정 검사");
    inDialog("검사 완료");
    ListView list = (ListView) inDialog(view -> view instanceof ListView);
    assertEquals(1, list.getCount());
    assertTrue(list.getItemAtPosition(0).toString(), list.getItemAtPosition(0).toString().startsWith("a.png\n"));
    // Opens that item. The positive button applies the softening. The expected draft is each value
    // times 0.65, truncated: 100→65, 40→26, 12→7, 50→32, 20→13.
    list.performItemClick(null, 0, 0);
    AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
    editor.until(() -> detail.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    editor.until(() -> detail.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
    assertArrayEquals(new int[]{65, 26, 7, 32, 13}, editor.activity.library.draft(uri, null));
  }

  @Test public void threeDimensionalFaceOpensWithTheMeshAndTurnsOnADrag() throws Exception {
    View face = threeDimensionalFace(editor.photo("Trip", "a.png", 1, true));
    Bitmap opened = drawn(face);
    int faceShown = 0;
    // Counts pixels not equal to 0xff151918. At least 20,000 of the 160,000 must differ.
    for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (opened.getPixel(x, y) != 0xff151918) faceShown++;
    assertTrue("face pixels " + faceShown, faceShown > 20_000);
    // A 200 px rightward drag must change more than 5,000 pixels. The reset button then restores
    // the first frame exactly, and the mesh toggle changes more than 1,000 pixels.
    touch(face, MotionEvent.ACTION_DOWN, 100, 200);
    touch(face, MotionEvent.ACTION_MOVE, 200, 205);
    touch(face, MotionEvent.ACTION_MOVE, 300, 210);
    touch(face, MotionEvent.ACTION_UP, 300, 210);
    assertTrue(EditorTest.changed(opened, drawn(face), 0, 0, 400, 400) > 5_000);
    inDialog("처음 각도").performClick();
    assertEquals(0, EditorTest.changed(opened, drawn(face), 0, 0, 400, 400));
    inDialog("메시 선").performClick();
    assertTrue(EditorTest.changed(opened, drawn(face), 0, 0, 400, 400) > 1_000);
  }

  @Test public void consultationShowsMeasurementsAndKeepsATappedHairline() throws Exception {
    File file = editor.photo("Trip", "a.png", 1, true);
    threeDimensionalFace(file);
    inDialog("눈썹·비율 상담").performClick();
    AlertDialog consult = (AlertDialog) ShadowDialog.getLatestDialog();
    inDialog("눈썹 중앙–윗눈꺼풀");
    inDialog("사진에서 이마선 지정").performClick();
    View picker = inDialog(view -> "얼굴 사진의 이마 중앙 머리카락 시작점을 선택".equals(view.getContentDescription()));
    AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
    drawn(picker);
    // Taps down the middle of the forehead until the measure accepts the point.
    for (int y = 0; y < 400 && !pick.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(); y += 4) {
      touch(picker, MotionEvent.ACTION_DOWN, 200, y);
      touch(picker, MotionEvent.ACTION_UP, 200, y);
    }
    pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(editor.activity.library.data.contains("hairline/" + editor.uriOf(file) + "/x"));
    // Dismissing and reopening must show the edit option and a ratio line followed by a digit.
    consult.dismiss();
    inDialog("눈썹·비율 상담").performClick();
    inDialog("이마선 위치 수정");
    assertTrue(inDialog(view -> view instanceof TextView && ((TextView) view).getText().toString().matches("(?s).*세로/가로 \\d.*")) != null);
  }

  @Test public void beautyReferenceRegisteredForOnePhotoIsComparedWithAnother() throws Exception {
    File other = editor.photo("Trip", "b.png", 1, true);
    editor.edit(editor.photo("Trip", "a.png", 1, true), other);
    editor.click("참고 사진 비교");
    inDialog("이 사진 등록");
    AlertDialog references = (AlertDialog) ShadowDialog.getLatestDialog();
    // The positive button enables once the dialog is ready. Pressing it opens the name entry that
    // is filled and confirmed below.
    editor.until(() -> references.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    references.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ((EditText) inDialog(view -> view instanceof EditText)).setText("기준 얼굴");
    AlertDialog register = (AlertDialog) ShadowDialog.getLatestDialog();
    register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    editor.until(() -> !register.isShowing());
    references.dismiss();
    // page.accept(1) moves to the next photo. There the comparison must report an average from one
    // sample.
    editor.activity.compare.page.accept(1);
    editor.rendered(editor.uriOf(other));
    editor.click("참고 사진 비교");
    assertTrue(inDialog("모든 유형 · 모든 연령 평균 · 표본 1장") != null);
    assertTrue(inDialog("현재 사진과 평균의 거리") != null);
  }

  @Test public void skinLookCarriedFromOnePhotoChangesAnothersRetouch() throws Exception {
    File tanned = editor.photo("Trip", "a.png", 1, true), other = editor.photo("Trip", "b.png", 1, true);
    Bitmap darker = BitmapFactory.decodeFile(tanned.getPath()).copy(Bitmap.Config.ARGB_8888, true);
    // Only pixels exactly 0xffe0b090 are recoloured to 0xffb07850, and only in the first photo.
    for (int y = 0; y < 360; y++) for (int x = 0; x < 480; x++) if (darker.getPixel(x, y) == 0xffe0b090) darker.setPixel(x, y, 0xffb07850);
    try (OutputStream out = new FileOutputStream(tanned)) { darker.compress(Bitmap.CompressFormat.PNG, 100, out); }
    editor.edit(tanned, other);
    editor.activity.compare.page.accept(1);
    editor.rendered(editor.uriOf(other));
    // The other photo's render from before the look is carried, kept as the baseline.
    Bitmap before = editor.activity.compare.after;
    editor.activity.compare.page.accept(-1);
    editor.rendered(editor.uriOf(tanned));
    editor.click("피부톤 맞추기");
    editor.activity.compare.page.accept(1);
    editor.rendered(editor.uriOf(other));
    Bitmap after = editor.activity.compare.after;
    long lumaBefore = 0, lumaAfter = 0;
    // The box from x 190 to 290 and y 190 to 240 holds 5,000 pixels, so a mean drop over 10 means
    // the summed luma drops by more than 50,000.
    for (int y = 190; y < 240; y++) for (int x = 190; x < 290; x++) {
      lumaBefore += EditorTest.luma(before.getPixel(x, y));
      lumaAfter += EditorTest.luma(after.getPixel(x, y));
    }
    // The cheeks take the darker skin: their mean luma drops by more than 10 (3 with a look of the same skin).
    assertTrue(lumaBefore / 5000 + " -> " + lumaAfter / 5000, lumaBefore - lumaAfter > 10 * 5000);
  }
}
