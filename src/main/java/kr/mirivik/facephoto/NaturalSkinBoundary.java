/*
 * Estimates, per image, how strongly to soften skin edits at the left cheek, right cheek and neck,
 * from how alike the skin looks just inside and just outside the face outline. The constructor
 * rotates outline points into a face-aligned frame and calls sampleSide() once per side.
 * sampleSide() reads pixels through sample(), which rotates back into bitmap space. weight() then
 * combines the three stored values with smooth masks over normalized face coordinates.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.mlkit.vision.face.FaceContour;

import java.util.List;

/** Skin-tone-relative cheek and neck boundary weights for one image. */
final class NaturalSkinBoundary {
  private final float left;
  private final float right;
  private final float neck;

  NaturalSkinBoundary(Bitmap image, PortraitEngine.Scan scan) {
    // Takes the face outline, scales it from scan size to bitmap pixels, and rotates it by
    // minus the roll, so that the face's axes line up with localX and localY.
    List<PointF> points = scan.geometry.get(FaceContour.FACE);
    double angle = Math.toRadians(scan.roll);
    float cosine = (float) Math.cos(angle);
    float sine = (float) Math.sin(angle);
    float[] localX = new float[points.size()];
    float[] localY = new float[points.size()];
    RectF bounds = new RectF();
    for (int index = 0; index < localX.length; index++) {
      float x = points.get(index).x * image.getWidth() / scan.w;
      float y = points.get(index).y * image.getHeight() / scan.h;
      localX[index] = cosine * x + sine * y;
      localY[index] = -sine * x + cosine * y;
      if (index == 0) bounds.set(localX[index], localY[index], localX[index], localY[index]);
      else bounds.union(localX[index], localY[index]);
    }
    left = sampleSide(image, localX, localY, bounds, cosine, sine, -1);
    right = sampleSide(image, localX, localY, bounds, cosine, sine, 1);
    neck = sampleSide(image, localX, localY, bounds, cosine, sine, 0);
  }

  /**
   * Probes three parallel lanes, at 49/57/65% of the outline height for the sides or 42/50/58% of
   * its width for the neck. Each lane finds where it crosses the outline polygon and keeps the
   * outermost crossing: the minimum for the left side, the maximum for the right side and the
   * neck.
   */
  private static float sampleSide(Bitmap image, float[] localX, float[] localY,
      RectF bounds, float cosine, float sine, int side) {
    boolean vertical = side == 0;
    // The neck scans vertical lines across x; the sides scan horizontal lines across y.
    float[] coordinateA = vertical ? localX : localY;
    float[] coordinateB = vertical ? localY : localX;
    float total = 0;
    int valid = 0;
    for (int lane = -1; lane <= 1; lane++) {
      float center = vertical ? bounds.left + bounds.width() * (.5f + lane * .08f)
          : bounds.top + bounds.height() * (.57f + lane * .08f);
      float edge = side < 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
      for (int index = 0, prev = localX.length - 1; index < localX.length; prev = index++) {
        // Skips polygon edges that do not straddle the lane; prev starts at the last point so the
        // closing edge is included.
        if ((coordinateA[index] > center) == (coordinateA[prev] > center)) continue;
        float amount = (center - coordinateA[index]) / (coordinateA[prev] - coordinateA[index]);
        float value = coordinateB[index] + (coordinateB[prev] - coordinateB[index]) * amount;
        edge = side < 0 ? Math.min(edge, value) : Math.max(edge, value);
      }
      if (!Float.isFinite(edge)) continue;
      // Samples 4.5% of the outline width, and at least 1 px, to each side of the edge, flipped
      // for the left side so that "inside" always points into the face.
      float inset = Math.max(1, bounds.width() * .045f) * (side < 0 ? -1 : 1);
      int inside = sample(image, vertical ? center : edge - inset,
          vertical ? edge - inset : center, cosine, sine);
      int outside = sample(image, vertical ? center : edge + inset,
          vertical ? edge + inset : center, cosine, sine);
      // sample() returns 0 off-image, so lanes whose probe falls outside the bitmap are dropped.
      if (inside == 0 || outside == 0) continue;
      int olive = Color.green(inside) - Color.green(outside);
      // The lane is dropped unless the two colors differ by about the same amount in each channel,
      // within 36 after removing the green shift, and their luma differs by at most 60.
      if (Math.abs(Color.red(inside) - Color.red(outside) - olive)
          + Math.abs(Color.blue(inside) - Color.blue(outside) - olive) > 36
          || Math.abs(PortraitTone.luma(inside) - PortraitTone.luma(outside)) > 60) continue;
      float drop = PortraitTone.luma(inside) - PortraitTone.luma(outside);
      // The weight rises smoothly from 0.4 at a luma drop of -5 or less to 0.85 at a drop of 40 or
      // more; a drop of 17.5 gives 0.625. With no usable lane, the side gets 0.24.
      total += .4f + .45f * ease((drop + 5) / 45);
      valid++;
    }
    return valid == 0 ? .24f : total / valid;
  }

  private static int sample(Bitmap image, float localX, float localY, float cosine, float sine) {
    // Applies the inverse of the constructor's rotation to return to bitmap pixels.
    int x = Math.round(cosine * localX - sine * localY);
    int y = Math.round(sine * localX + cosine * localY);
    return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
        ? image.getPixel(x, y) : 0;
  }

  /**
   * nx and ny are face-normalized coordinates. The cheek mask rises once |nx - 0.5| passes 0.2 and
   * covers ny from about 0.27 to 0.93; the jaw mask covers ny above 0.61 near the center. At nx
   * 0.9 and ny 0.5, cheek is about 0.93 and jaw is 0, so the result is 1 - strength × 0.93 ×
   * right.
   */
  float weight(float nx, float ny, float strength) {
    float side = Math.abs(nx - .5f) - .20f;
    float cheek = ease(side / .24f) * ease((ny - .27f) / .16f)
        * (1 - ease((ny - .77f) / .16f));
    float jaw = ease((ny - .61f) / .18f) * (1 - ease(side / .22f));
    return 1 - strength * Math.max(cheek * (nx < .5f ? left : right), jaw * neck);
  }

  /**
   * Clamps to [0, 1] and applies smoothstep, so every mask changes without hard edges.
   */
  private static float ease(float value) {
    float t = Math.max(0, Math.min(1, value));
    return t * t * (3 - 2 * t);
  }
}
