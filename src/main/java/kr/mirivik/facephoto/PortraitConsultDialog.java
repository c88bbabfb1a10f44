/*
 * Shows a dialog with a frontal face guide, a measurement text and a button that opens a second
 * dialog where the user taps the hairline on the photo. Both dialogs share a one-element anchor
 * array, and the update runnable re-measures with PortraitMeasures.measure whenever the anchor
 * changes. A chosen point is saved in library.data under keys built from the photo uri, together
 * with a stamp computed from the face geometry, and is reloaded only when the stamp still matches.
 * HairlinePicker crops the bitmap around the landmarks and maps taps between view, bitmap and
 * surface coordinates. Closing the main dialog also closes the picker dialog.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PortraitConsultDialog {
  static AlertDialog show(Activity context, Uri uri, Bitmap image, PortraitSurface surface) {
    PhotoLibrary library = new PhotoLibrary(context);
    String base = "hairline/" + uri;
    // A one-element array so the lambdas below can replace the shared hairline point; null means
    // no hairline has been chosen.
    PointF[] anchor = {null};
    float[] points = surface.xyz();
    // Hash of the surface size and three landmarks; a stored hairline is only reused for the same face.
    int frame = surface.width * 31 + surface.height;
    // xyz holds three floats per landmark, so index*3 is x and index*3+1 is y; rounding to whole
    // units means sub-unit jitter leaves the stamp unchanged.
    for (int landmark : new int[] {33, 263, 152}) frame = 31 * (31 * frame + Math.round(points[landmark * 3])) + Math.round(points[landmark * 3 + 1]);
    final int stamp = frame;
    // Both the matching stamp and a stored x are required; a stale point is ignored here but stays
    // stored until overwritten or cleared.
    if (library.data.getInt(base + "/stamp", -1) == stamp && library.data.contains(base + "/x"))
      anchor[0] = new PointF(library.data.getFloat(base + "/x", 0), library.data.getFloat(base + "/y", 0));
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    int padding = Math.round(context.getResources().getDisplayMetrics().density * 16);
    layout.setPadding(padding, padding, padding, padding);
    PortraitSurfaceView guide = new PortraitSurfaceView(context);
    guide.setSurface(surface, image);
    guide.frontAlign(true);
    guide.guides(true);
    guide.setContentDescription("정면 기준 얼굴과 좌우 눈썹 높이 측정선");
    // Height is the smaller of 17 paddings and 32% of the screen height, e.g. density 2 gives
    // padding 32 and 544 px, which beats 640 px on a 2000 px screen.
    layout.addView(guide, -1, Math.min(17 * padding, Math.round(context.getResources().getDisplayMetrics().heightPixels * .32F)));
    TextView result = new TextView(context);
    result.setTextSize(16);
    result.setTextColor(0xFFFFFFFF);
    layout.addView(result);
    Button action = new Button(context);
    layout.addView(action);
    // When measure returns null, the button is disabled, so no hairline can be picked for a face
    // that cannot be fitted.
    Runnable update = () -> {
      PortraitMeasures value = PortraitMeasures.measure(surface, anchor[0]);
      result.setText(value == null ? "정면 기준점을 안정적으로 맞출 수 없습니다. 정면 사진을 선택해 주세요." : value.describe());
      action.setText(anchor[0] == null ? "사진에서 이마선 지정" : "이마선 위치 수정");
      action.setEnabled(value != null);
    };
    update.run();
    // Holds the most recent picker dialog so the main dialog's dismiss listener can close it as
    // well.
    AlertDialog[] pickerDialog = new AlertDialog[1];
    action.setOnClickListener(ignored -> {
      HairlinePicker picker = new HairlinePicker(context, image, surface, anchor[0]);
      AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle("이마 중앙의 머리카락 시작점을 눌러 주세요")
        .setView(picker)
        .setPositiveButton("측정", null)
        .setNegativeButton("취소", null)
        .setNeutralButton("지정 해제", (parentDialog, which) -> {
          // Clearing removes all three keys together, so no stamp is left without a point.
          anchor[0] = null;
          library.data.edit().remove(base + "/x").remove(base + "/y").remove(base + "/stamp").apply();
          update.run();
        })
        .create();
      pickerDialog[0] = dialog;
      dialog.show();
      // getButton returns the button only after show(); replacing its listener keeps the dialog
      // open until a valid point is saved.
      Button measure = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      measure.setEnabled(picker.point != null);
      picker.onPoint = () -> {
        PortraitMeasures value = PortraitMeasures.measure(surface, picker.point);
        // Enabled only when the tapped point gives a measurement with a finite faceRatio.
        measure.setEnabled(value != null && Float.isFinite(value.faceRatio));
      };
      measure.setOnClickListener(view -> {
        anchor[0] = picker.point;
        // The stamp is written with the point so it is reused only while the face geometry hashes
        // the same.
        library.data.edit().putInt(base + "/stamp", stamp).putFloat(base + "/x", anchor[0].x).putFloat(base + "/y", anchor[0].y).apply();
        update.run();
        dialog.dismiss();
      });
    });
    ScrollView scroll = new ScrollView(context);
    scroll.addView(layout);
    AlertDialog dialog = new AlertDialog.Builder(context).setTitle("정면 눈썹 높이 · 얼굴 비율").setView(scroll).setPositiveButton("닫기", null).create();
    dialog.setOnDismissListener(gone -> {
      AlertDialog picker = pickerDialog[0];
      if (picker != null) picker.dismiss();
    });
    dialog.show();
    return dialog;
  }

  /**
   * Touch view showing a crop of the photo around the face; point is stored in surface units and
   * onPoint runs after every accepted touch.
   */
  private static final class HairlinePicker extends View {
    private final Bitmap image;
    private final PortraitSurface surface;
    private final Rect crop = new Rect();
    private final RectF frame = new RectF();
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    PointF point;
    Runnable onPoint;

    HairlinePicker(Activity context, Bitmap image, PortraitSurface surface, PointF point) {
      super(context);
      this.image = image;
      this.surface = surface;
      this.point = point;
      float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
      float[] xyz = surface.xyz();
      for (int i = 0; i < xyz.length; i += 3) {
        minX = Math.min(minX, xyz[i]); maxX = Math.max(maxX, xyz[i]);
        minY = Math.min(minY, xyz[i + 1]); maxY = Math.max(maxY, xyz[i + 1]);
      }
      // Margins are 23% of the landmark width on each side, 50% of the height above and 5% below;
      // e.g. landmarks spanning x 100–300 and y 100–400 at scale 1 give crop (54, 0, 346, 415).
      float horizontalMargin = .23F * (maxX - minX), topMargin = .5F * (maxY - minY),
        sx = image.getWidth() / (float) surface.width, sy = image.getHeight() / (float) surface.height;
      crop.set(Math.max(0, (int) ((minX - horizontalMargin) * sx)), Math.max(0, (int) ((minY - topMargin) * sy)),
        Math.min(image.getWidth(), (int) Math.ceil((maxX + horizontalMargin) * sx)),
        Math.min(image.getHeight(), (int) Math.ceil((maxY + topMargin * .1F) * sy)));
      // Falls back to the whole image when clamping leaves an empty crop.
      if (crop.isEmpty()) crop.set(0, 0, image.getWidth(), image.getHeight());
      setContentDescription("얼굴 사진의 이마 중앙 머리카락 시작점을 선택"); setClickable(true);
    }
    @Override protected void onMeasure(int width, int height) {
      int wanted = Math.round(getResources().getDisplayMetrics().heightPixels * .49F);
      // Asks for the full screen width and 49% of the screen height, which resolveSize then limits
      // to what the parent allows.
      setMeasuredDimension(resolveSize(getResources().getDisplayMetrics().widthPixels, width), resolveSize(wanted, height));
    }
    @Override protected void onDraw(Canvas canvas) {
      canvas.drawColor(0xFF141923);
      // Uniform fit with letterboxing: a 300×450 crop in a 1000×900 view gets scale 2, drawn
      // 600×900 with left edge at 200.
      float scale = Math.min(getWidth() / (float) crop.width(), getHeight() / (float) crop.height());
      float w = scale * crop.width(), h = scale * crop.height();
      frame.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
      pen.setStyle(Paint.Style.FILL); pen.setColor(0xFFFFFFFF);
      canvas.drawBitmap(image, crop, frame, pen);
      if (point != null) {
        // Inverse of the onTouchEvent mapping: surface units to bitmap pixels, then relative to
        // the crop, then scaled into the frame.
        float x = frame.left + (point.x * image.getWidth() / surface.width - crop.left) * scale;
        float y = frame.top + (point.y * image.getHeight() / surface.height - crop.top) * scale;
        float size = 8 * getResources().getDisplayMetrics().density;
        // A thick black ring under a thinner white one keeps the marker visible on light and dark
        // areas.
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(.35F * size); pen.setColor(0xFF000000);
        canvas.drawCircle(x, y, size, pen); pen.setStrokeWidth(.16F * size); pen.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, size, pen);
      }
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
      // A cancelled gesture is ignored.
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) return false;
      // Touches in the letterbox are consumed but ignored; every move inside the frame updates the
      // point, so dragging follows the finger.
      if (frame.contains(event.getX(), event.getY())) {
        float x = crop.left + (event.getX() - frame.left) * crop.width() / frame.width();
        float y = crop.top + (event.getY() - frame.top) * crop.height() / frame.height();
        point = new PointF(x * surface.width / image.getWidth(), y * surface.height / image.getHeight());
        if (onPoint != null) onPoint.run();
        invalidate();
      }
      // Reports the click on release so accessibility services see it.
      if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
      return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
  }
}
