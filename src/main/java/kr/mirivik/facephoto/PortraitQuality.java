/*
 * Compares an original portrait with its corrected copy to flag places where the correction
 * shifted brightness or redness unevenly. inspect scales the scan's face outline to bitmap pixels
 * and turns it into a skin region. It then measures the lips, eye surroundings, brows and the
 * lower face edge. Each measure samples luma or red-minus-blue changes into histograms and adds a
 * Finding with a padded crop when percentile thresholds are crossed. Result.measured counts every
 * area that had enough samples, whether or not it produced a finding.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.google.mlkit.vision.face.FaceContour;

import java.util.ArrayList;
import java.util.List;

final class PortraitQuality {
    /**
     * An absent or invalid scan yields an empty result before the bitmaps are checked; bitmaps of
     * different size throw.
     */
    static Result inspect(Bitmap original, Bitmap corrected, PortraitEngine.Scan scan) {
        final Result result = new Result();
        if (scan == null || !scan.valid()) return result;
        if (original == null || corrected == null || original.getWidth() != corrected.getWidth() || original.getHeight() != corrected.getHeight()) throw new IllegalArgumentException("같은 방향과 크기의 원본과 보정본이 필요합니다.");
        Rect frame = new Rect(0, 0, original.getWidth(), original.getHeight());
        Matrix matrix = new Matrix();
        // Maps scan coordinates to bitmap pixels, e.g. a 200-wide scan on an 800-wide bitmap
        // scales x by 4.
        matrix.setScale((float) frame.width() / scan.w, (float) frame.height() / scan.h);
        Path face = scan.path(FaceContour.FACE); face.transform(matrix);
        Region skin = new Region(); skin.setPath(face, new Region(frame));
        feature(result,"입술",true,PortraitEngine.joined(scan,FaceContour.UPPER_LIP_TOP,FaceContour.LOWER_LIP_BOTTOM),matrix,skin,frame,original,corrected);
        feature(result,"왼쪽 눈가",false,eyeArea(scan,0),matrix,skin,frame,original,corrected);
        feature(result,"오른쪽 눈가",false,eyeArea(scan,1),matrix,skin,frame,original,corrected);
        feature(result,"왼쪽 눈썹",false,PortraitEngine.joined(scan,FaceContour.LEFT_EYEBROW_TOP,FaceContour.LEFT_EYEBROW_BOTTOM),matrix,skin,frame,original,corrected);
        feature(result,"오른쪽 눈썹",false,PortraitEngine.joined(scan,FaceContour.RIGHT_EYEBROW_TOP,FaceContour.RIGHT_EYEBROW_BOTTOM),matrix,skin,frame,original,corrected);
        jaw(result,face,skin,scan.roll,frame,original,corrected);
        return result;
    }

    /**
     * Builds a band around the eye outline whose stroke is 16% of the larger bounds side, at least
     * 1px. An eye with openness at most .4 has its interior removed so only the surroundings
     * count; null openness keeps the interior.
     */
    private static Path eyeArea(PortraitEngine.Scan scan, int eye) {
        Path shape = scan.path(PortraitEngine.EYES[eye]);
        if (shape.isEmpty()) return shape;
        RectF bounds = new RectF(); shape.computeBounds(bounds, true);
        Paint stroke = new Paint(); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeJoin(Paint.Join.ROUND); stroke.setStrokeWidth(Math.max(1f, Math.max(bounds.width(), bounds.height()) * .16f));
        Path ring = new Path(); stroke.getFillPath(shape, ring); Float openness = scan.openness[eye]; ring.op(shape, openness != null && openness <= .4f ? Path.Op.DIFFERENCE : Path.Op.UNION); return ring;
    }

    private static void feature(Result result, String name, boolean color, Path source, Matrix matrix, Region skin, Rect frame, Bitmap original, Bitmap corrected) {
        // Transforms the caller's path in place; boxes narrower than 4 or shorter than 2 pixels
        // are skipped.
        source.transform(matrix); Region shape = new Region(); shape.setPath(source, new Region(frame)); Rect box = shape.getBounds(); if (box.width() < 4 || box.height() < 2) return;
        // Margin is 21% of the larger side, at least 2, e.g. a 40x20 box gets margin 8 and a 56x36
        // crop before clipping.
        Rect crop = new Rect(box); int margin = Math.max(2, Math.round(Math.max(box.width(), box.height()) * .21f)); crop.inset(-margin, -margin); crop.intersect(frame);
        // Keeps samples near 1800: a 600x300 crop gives sqrt(100)=10, so a 60x30 grid.
        int step = Math.max(1, (int)Math.ceil(Math.sqrt((double)crop.width() * crop.height() / 1800.0)));
        Distribution innerLight = new Distribution();
        Distribution outerLight = new Distribution();
        Distribution innerColor = new Distribution();
        Distribution outerColor = new Distribution();
        for (int y = crop.top; y < crop.bottom; y += step) for (int x = crop.left; x < crop.right; x += step) {
            // Only face pixels count; those in the feature shape are inner, the rest of the crop
            // outer.
            if (!skin.contains(x, y)) continue;
            // redShift is positive when the correction reduced red relative to blue.
            int before = original.getPixel(x,y), after = corrected.getPixel(x,y); int lightDelta = PortraitTone.luma(after) - PortraitTone.luma(before); int redShift = color ? Color.red(before) - Color.blue(before) - (Color.red(after) - Color.blue(after)) : 0;
            if (shape.contains(x,y)) { innerLight.add(lightDelta); if (color) innerColor.add(redShift); }
            else { outerLight.add(lightDelta); if (color) outerColor.add(redShift); }
        }
        // measured rises once eight inner samples exist, before any threshold test.
        if (innerLight.total < 8) return; result.measured++;
        // Percentiles of an empty histogram return -255, so outer values fall back to 0 below
        // twelve samples.
        int darker = -innerLight.percentile(25), surround = outerLight.total >= 12 ? outerLight.percentile(50) : 0, local = outerLight.total >= 12 ? surround - innerLight.percentile(50) : 0, redLoss = color ? innerColor.percentile(75) - (outerColor.total >= 12 ? outerColor.percentile(50) : 0) : 0;
        String reason;
        // Darkening is checked first, e.g. darker 10 with surround -3 gives 7, passing the 6
        // limit.
        if (darker >= 8 && surround + darker >= 6) reason = "부분 밝기 " + (-darker);
        else if (redLoss >= 12) reason = "붉은색과 푸른색 차이 −" + redLoss;
        else if (local >= 12) reason = "주변과의 밝기 차이 +" + local;
        else return;
        // The reported crop is padded by twice the sampling margin.
        Rect area = new Rect(box); area.inset(-2*margin,-2*margin); area.intersect(frame); result.findings.add(new Finding(name,reason,area));
    }

    private static void jaw(Result result, Path face, Region skin, float roll, Rect frame, Bitmap original, Bitmap corrected) {
        // Outlines shorter than 35 pixels are skipped.
        PathMeasure measure = new PathMeasure(face, true); float length = measure.getLength(); if (length < 35) return;
        // The normal points down the tilted face; with roll 0 it is (0,1) and the projection is
        // just y.
        float[] point = new float[2], tangent = new float[2]; double radians = Math.toRadians(roll); float normalX = -(float)Math.sin(radians), normalY = (float)Math.cos(radians);
        float minProjection = Float.MAX_VALUE, maxProjection = -Float.MAX_VALUE;
        int samples = 120; for (int i = 0; i < samples; i++) { measure.getPosTan(length*i/samples, point, null); float projection = point[0]*normalX + point[1]*normalY; minProjection = Math.min(minProjection, projection); maxProjection = Math.max(maxProjection, projection); }
        // Probe distance is 3.8% of the projected extent, at least 2 pixels.
        Region outside = new Region(frame); Distribution delta = new Distribution(); Rect area = new Rect(); float faceWidth = maxProjection - minProjection; int step = Math.max(2, Math.round(faceWidth * .038f));
        // Only outline points in the lowest 30% of the extent are probed.
        for (int i = 0; i < samples; i++) { measure.getPosTan(length*i/samples, point, tangent); float projection = point[0]*normalX + point[1]*normalY; if (projection < minProjection + faceWidth*.7f) continue;
            int ix = Math.round(point[0] + tangent[1]*step), iy = Math.round(point[1] - tangent[0]*step), ox = Math.round(point[0] - tangent[1]*step), oy = Math.round(point[1] + tangent[0]*step);
            // Pairs leaving the frame or not straddling the skin edge are dropped; either probe
            // may be the skin one depending on path direction.
            if (!outside.contains(ix,iy) || !outside.contains(ox,oy) || skin.contains(ix,iy) == skin.contains(ox,oy)) continue;
            // side makes both values skin-minus-outside luma; only positive original contrast is
            // subtracted, e.g. before 5, after 20 adds 15.
            int side = skin.contains(ix,iy) ? 1 : -1; int before = side*(PortraitTone.luma(original.getPixel(ix,iy)) - PortraitTone.luma(original.getPixel(ox,oy))); int after = side*(PortraitTone.luma(corrected.getPixel(ix,iy)) - PortraitTone.luma(corrected.getPixel(ox,oy))); delta.add(after - Math.max(0,before)); area.union(ix,iy,ix+1,iy+1); area.union(ox,oy,ox+1,oy+1);
        }
        // Flags when the 75th percentile is at least 13 and the median at least 6; the crop is
        // padded more vertically.
        if (delta.total < 8) return; result.measured++; int edge = delta.percentile(75); if (edge < 13 || delta.percentile(50) < 6) return; area.inset(-2*step,-3*step); area.intersect(frame); result.findings.add(new Finding("턱·목 경계", "턱 안쪽의 상대 밝기 +" + edge, area));
    }

    static final class Result { final List<Finding> findings = new ArrayList<>(); int measured; }
    static final class Finding { final String part, reason; final Rect crop; Finding(String part,String reason,Rect crop){this.part=part;this.reason=reason;this.crop=crop;} }
    // Histogram of values clamped to [-255, 255].
    private static final class Distribution {
        /**
         * Bin index is value plus 255.
         */
        int total; final int[] bins = new int[511];
        void add(int value) { value = Math.max(-255,Math.min(255,value)); bins[value+255]++; total++; }
        /**
         * target is the ceiling of total*percent/100, e.g. 10 values at 25 percent return the
         * third smallest.
         */
        int percentile(int percent) { int target = (total*percent + 99)/100; for (int i = 0; i < bins.length; i++) { target -= bins[i]; if (target <= 0) return i-255; } return 0; }
    }
}
