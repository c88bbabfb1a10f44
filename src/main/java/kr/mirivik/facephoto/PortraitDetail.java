/*
 * Decodes only a padded window of a photo around one face zone and converts the scan's landmark
 * contours into that window's pixel coordinates. decode runs layout inside the decoder's header
 * callback, because the crop needs the source size before pixels exist, and translate must follow
 * since it reads the size layout stored. region is the decoded area in source pixels; view is the
 * visible part inside it, which snapshot copies. close recycles the decoded bitmap.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.face.FaceContour;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class PortraitDetail implements AutoCloseable {
  /**
   * After layout, region is in source pixels and view is relative to region's top-left corner.
   */
  final Rect region = new Rect(), view = new Rect();
  Bitmap pixels;
  PortraitEngine.Scan scan;
  private int imageWidth, imageHeight;

  static PortraitDetail decode(ImageDecoder.Source source, PortraitEngine.Scan image, int zone,
                               int maxWidth, int maxHeight) throws IOException {
    PortraitDetail detail = new PortraitDetail();
    // setCrop makes pixels exactly region-sized; a mutable software bitmap is requested.
    detail.pixels = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
      detail.layout(image, zone, info.getSize().getWidth(), info.getSize().getHeight(),
        maxWidth, maxHeight);
      decoder.setCrop(detail.region);
      decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
      decoder.setMutableRequired(true);
      decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
    });
    detail.scan = detail.translate(image);
    return detail;
  }

  void layout(PortraitEngine.Scan image, int zone, int sourceWidth, int sourceHeight,
              int maxWidth, int maxHeight) {
    imageWidth = sourceWidth;
    imageHeight = sourceHeight;
    // Zones 0 and 1 use the EYES entries, zone 2 the upper lip, and every other zone the face
    // outline, the same path measured as face bounds below.
    int path = zone < 2 ? PortraitEngine.EYES[zone] : zone == 2 ? FaceContour.UPPER_LIP_TOP : FaceContour.FACE;
    RectF bounds = new RectF();
    image.path(path).computeBounds(bounds, true);
    if (bounds.isEmpty())
      throw new IllegalArgumentException("이 부위의 윤곽을 확인할 수 없습니다.");
    // Landmarks are scaled per axis from scan space to source-pixel space.
    float scaleX = sourceWidth / (float) image.w, scaleY = sourceHeight / (float) image.h;
    // Zone 3 centres at 31% across and 62% down its bounds instead of the middle.
    float centerX = (zone == 3 ? bounds.left + .31F * bounds.width() : bounds.centerX()) * scaleX;
    float centerY = (zone == 3 ? bounds.top + .62F * bounds.height() : bounds.centerY()) * scaleY;
    int width = Math.min(sourceWidth, maxWidth), height = Math.min(sourceHeight, maxHeight);
    // The window is clamped inside the image: a 1200 px window centred at x 300 in a 4000 px image
    // starts at 0, not −300.
    int left = Math.max(0, Math.min(sourceWidth - width, Math.round(centerX) - width / 2));
    int top = Math.max(0, Math.min(sourceHeight - height, Math.round(centerY) - height / 2));
    view.set(left, top, left + width, top + height);
    this.region.set(view);
    // Pad the decoded region by a margin derived from the face width, clamped to the image.
    RectF faceBounds = new RectF();
    image.path(FaceContour.FACE).computeBounds(faceBounds, true);
    // The margin is 12% of the face width in source pixels, held between 48 and 256; a 1000 px
    // face gives 120.
    int boundaryMargin = Math.max(48, Math.min(256, Math.round(faceBounds.width() * scaleX * .12F)));
    this.region.inset(-boundaryMargin, -boundaryMargin);
    this.region.intersect(0, 0, sourceWidth, sourceHeight);
    // Moves view into region-local coordinates, matching the decoded bitmap.
    view.offset(-this.region.left, -this.region.top);
  }

  PortraitEngine.Scan translate(PortraitEngine.Scan source) {
    PortraitEngine.Scan local = new PortraitEngine.Scan(source.count, null, region.width(), region.height(), null,
      new Matrix());
    for (int index : PortraitEngine.Scan.features) {
      List<PointF> contour = new ArrayList<>();
      // Each point is scaled from scan units to source pixels and shifted by the region origin.
      for (PointF point : source.line(index))
        contour.add(new PointF(point.x * imageWidth / source.w - region.left,
                               point.y * imageHeight / source.h - region.top));
      local.geometry.put(index, contour);
    }
    System.arraycopy(source.openness, 0, local.openness, 0, 2);
    local.yaw = source.yaw;
    local.roll = source.roll;
    local.cheekLight = source.cheekLight;
    local.meshResolution = source.meshResolution;
    // The mesh face goes through the same conversion, so both sets of contours share this region's
    // coordinates.
    if (source.meshFace != null) local.meshFace = translate(source.meshFace);
    return local;
  }

  Bitmap snapshot() {
    // The output has view's size, so the draw is a 1:1 copy of the visible window.
    Bitmap output = Bitmap.createBitmap(view.width(), view.height(), Bitmap.Config.ARGB_8888);
    new Canvas(output).drawBitmap(pixels, view, new Rect(0, 0, output.getWidth(), output.getHeight()), null);
    return output;
  }

  @Override public void close() {
    // After close, pixels can no longer be drawn, so snapshot must be called first.
    if (pixels != null) pixels.recycle();
  }
}
