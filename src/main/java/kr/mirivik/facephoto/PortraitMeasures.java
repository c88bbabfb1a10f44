/*
 * Measures face proportions from a PortraitSurface point array. measure first builds an
 * orthonormal face frame: x comes from the eye and cheek axes, y from the chin direction, and z is
 * their cross product. It then re-expresses every point in that frame and derives ratios
 * normalised by widths, so scale drops out. The optional tap is projected onto the face plane to
 * estimate a height-to-width ratio. The results are stored immutably, and the arrays are exposed
 * only as clones. distance compares shape vectors from two measurements, and describe formats the
 * results for display.
 */
package kr.mirivik.facephoto;

import android.graphics.PointF;

import java.util.Locale;

/**
 * 감지된 얼굴 메시를 얼굴 좌표계로 옮겨 눈썹 높이, 가로 5등분, 턱선 각도, 세로/가로 비율과 형태 벡터를
 * 측정한다.
 */
final class PortraitMeasures {
    /** 형태 벡터의 길이. */
    static final int SHAPE_SIZE = 8;
    /** 세로/가로 비율의 참고값. */
    static final float GOLDEN = 1.618f;

    /** 얼굴 좌표계로 옮긴 {@code [x,y,z]} 점 배열. */
    private final float[] frontal;
    /** 얼굴 너비를 다섯 등분한 구간별 비율 (균등하면 각 1). */
    private final float[] fifths;
    /** 눈 너비로 정규화한 형태 벡터. */
    private final float[] shape;

    final float browLeft;
    final float browRight;
    /** 좌우 눈썹 높이 차이. */
    final float browDifference;
    /** 턱선과 얼굴 세로축 사이 각도(도). */
    final float jawLeft;
    final float jawRight;
    /** 세로/가로. 헤어라인을 쓸 수 없으면 NaN. */
    final float faceRatio;
    /** 세로 비율을 못 잡았을 때 화면에 보여줄 짧은 사유. */
    private final String hairlineHint;

    private PortraitMeasures(float[] frontal, float[] fifths, float[] shape,
            float browLeft, float browRight, float jawLeft, float jawRight,
            float faceRatio, String hairlineHint) {
        this.frontal = frontal;
        this.fifths = fifths;
        this.shape = shape;
        this.browLeft = browLeft;
        this.browRight = browRight;
        // Derived once here, so it always matches the two stored heights.
        browDifference = Math.abs(browLeft - browRight);
        this.jawLeft = jawLeft;
        this.jawRight = jawRight;
        this.faceRatio = faceRatio;
        this.hairlineHint = hairlineHint;
    }

    /** 가로 5등분 비율의 복사본. */
    float[] fifths() {
        // Cloned so that callers cannot alter the stored measurement.
        return fifths.clone();
    }

    /** 형태 벡터 복사본. */
    float[] shape() {
        return shape.clone();
    }

    /** 얼굴 회전을 제거한 좌표의 복사본. */
    float[] frontalXYZ() {
        return frontal.clone();
    }

    /**
     * @param tap 원본 사진에서 선택한 이마 중앙 픽셀. null이면 세로 비율을 추정하지 않는다.
     */
    static PortraitMeasures measure(PortraitSurface surface, PointF tap) {
        if (surface == null) return null;
        float[] xyz = surface.xyz();
        // Each eye point is the midpoint of two mesh points, and center is the midpoint between
        // the eyes; center becomes the origin of the face frame.
        Vec leftEye = point(xyz, 33).mid(point(xyz, 133));
        Vec rightEye = point(xyz, 362).mid(point(xyz, 263));
        Vec center = leftEye.mid(rightEye);
        Vec x = rightEye.minus(leftEye);
        Vec cheek = point(xyz, 356).minus(point(xyz, 127));
        float eyeSpan = x.length();
        // An eye distance below 8 units is treated as too small or degenerate to measure. This
        // also guarantees that x.unit() below is non-null.
        if (eyeSpan < 8f) return null;

        x = x.unit();
        Vec cheekAxis = cheek.unit();
        // dot < 0.5 means the cheek and eye axes are more than 60° apart, so the frame would be
        // unreliable.
        if (cheekAxis == null || x.dot(cheekAxis) < .5f) return null;
        /* 눈 축에 광대 축을 0.35만큼 섞어 얼굴의 x축으로 둔다. */
        x = x.plus(cheekAxis.times(.35f)).unit();
        Vec jaw = point(xyz, 152).minus(center.mid(point(xyz, 168)));
        // Removes the x component from the chin vector (one Gram-Schmidt step), so y is
        // perpendicular to x. It becomes null only if the chin vector lies along x.
        Vec y = jaw.minus(x.times(jaw.dot(x))).unit();
        if (y == null) return null;
        // With x and y orthonormal, z is the unit normal of the face plane.
        Vec z = x.cross(y);

        float[] frontal = new float[xyz.length];
        // Projects each point, taken relative to center, onto x, y and z. This removes head
        // rotation and translation but keeps the original scale.
        for (int i = 0; i < xyz.length / 3; i++) {
            Vec v = point(xyz, i).minus(center);
            int j = i * 3;
            frontal[j] = v.dot(x);
            frontal[j + 1] = v.dot(y);
            frontal[j + 2] = v.dot(z);
        }

        float cheekWidth = span(frontal, 127, 356);
        float faceWidth = Math.max(cheekWidth, span(frontal, 234, 454));
        float leftEyeWidth = span(frontal, 33, 133);
        float rightEyeWidth = span(frontal, 362, 263);
        float eyeWidth = (leftEyeWidth + rightEyeWidth) / 2f;
        // Rejects tiny spans, since the later divisions by these spans would blow up.
        if (cheekWidth <= 5f || faceWidth <= 8f || Math.min(leftEyeWidth, rightEyeWidth) <= 1f) {
            return null;
        }
        int[] label = {127, 33, 133, 362, 263, 356};
        float[] fifths = new float[label.length - 1];
        // Each span between neighbouring labels is divided by a fifth of the 127–356 span. For
        // example, with that span at 100 and a segment of 20, the result is 20/20 = 1.
        for (int i = 0; i < fifths.length; i++)
            fifths[i] = span(frontal, label[i], label[i + 1]) / (cheekWidth / 5f);

        float[] shape = new float[SHAPE_SIZE];
        // Every entry is divided by eyeSpan so that face size cancels out, which makes shape
        // vectors of different photos comparable in distance.
        shape[0] = faceWidth / eyeSpan;
        shape[1] = span(frontal, 172, 397) / eyeSpan;
        shape[2] = span(frontal, 48, 278) / eyeSpan;
        shape[3] = span(frontal, 61, 291) / eyeSpan;
        shape[4] = eyeWidth / eyeSpan;
        shape[5] = span(frontal, 133, 362) / eyeSpan;
        shape[6] = vertical(frontal, 168, 1) / eyeSpan;
        shape[7] = vertical(frontal, 2, 152) / eyeSpan;

        // Vertical gaps are divided by the mean of the two 33–133 and 362–263 spans.
        float browLeft = vertical(frontal, 334, 386) / eyeWidth;
        float browRight = vertical(frontal, 105, 159) / eyeWidth;
        float jawLeft = jaw(frontal, 397);
        float jawRight = jaw(frontal, 172);

        float faceRatio = Float.NaN;
        // The tap must be finite and inside the surface bounds. |z.z| > 0.45 requires the face
        // plane to be turned enough toward the camera for the division below to stay stable.
        if (tap != null && Float.isFinite(tap.x) && Float.isFinite(tap.y)
                && tap.x >= 0f && tap.x < surface.width
                && tap.y >= 0f && tap.y < surface.height && Math.abs(z.z) > .45f) {
            /* 탭한 픽셀을 얼굴 평면에 투영해 얼굴 좌표계의 세로 위치를 구한다. */
            Vec nose = point(xyz, 10);
            // This solves z·(p − nose) = 0 for the depth of the tapped pixel, placing it on the
            // plane through point 10 with normal z.
            float hz = nose.z - ((tap.x - nose.x) * z.x
                    + (tap.y - nose.y) * z.y) / z.z;
            Vec hairline = new Vec(tap.x, tap.y, hz).minus(center);
            float hairY = hairline.dot(y);
            float browY = (frontal[316] + frontal[1003]) / 2f;
            // The tap is accepted only if it lies within half of faceWidth sideways from center,
            // lies above browY, and is less than faceWidth away from browY.
            boolean plausible = Math.abs(hairline.dot(x)) < faceWidth * .5f
                    && hairY < browY && browY - hairY < faceWidth;
            // The height is divided by faceWidth, so a value equal to GOLDEN reads as 1.618 height
            // per unit width.
            if (plausible) faceRatio = (frontal[457] - hairY) / faceWidth;
        }
        String hairlineHint;
        // The hint is always set, but describe shows it only when faceRatio is NaN. The last
        // branch covers taps that were rejected or out of bounds.
        if (tap == null) hairlineHint = "원본 사진에서 이마 중앙의 헤어라인을 지정하세요.";
        else if (Math.abs(z.z) <= .45f) hairlineHint = "얼굴이 더 정면으로 보이는 사진에서 헤어라인을 지정하세요.";
        else hairlineHint = "표시한 점을 확인하고 이마 중앙의 헤어라인을 다시 지정하세요.";

        return new PortraitMeasures(frontal, fifths, shape,
                browLeft, browRight, jawLeft, jawRight, faceRatio, hairlineHint);
    }

    /** 두 형태 벡터의 RMS 차이. 작을수록 비슷하다. */
    static float distance(float[] a, float[] b) {
        // Returns infinity for a missing, wrongly sized or non-finite vector, so that such vectors
        // never rank as similar.
        if (a == null || b == null || a.length != SHAPE_SIZE || b.length != SHAPE_SIZE)
            return Float.POSITIVE_INFINITY;
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            if (!Float.isFinite(a[i]) || !Float.isFinite(b[i])) return Float.POSITIVE_INFINITY;
            double d = (double) a[i] - b[i];
            sum += d * d;
        }
        // Root mean square over the 8 entries. For example, a difference of 0.1 in every entry
        // gives 0.1.
        return (float) Math.sqrt(sum / a.length);
    }

    String describe() {
        // A finite faceRatio is shown with its signed gap to GOLDEN; otherwise the stored hint is
        // shown.
        String ratio = Float.isFinite(faceRatio)
                ? String.format(Locale.KOREA, "세로/가로 %.3f · 참고 비율 %.3f (차이 %+.3f)",
                faceRatio, GOLDEN, faceRatio - GOLDEN)
                : "세로/가로 · " + hairlineHint;
        return String.format(Locale.KOREA,
                "눈썹 중앙–윗눈꺼풀 · 본인 왼쪽 %.2f, 오른쪽 %.2f, 차이 %.2f (평균 눈 너비 1)\n"
                        + "가로 5등분 · 본인 오른쪽부터 %.2f / %.2f / %.2f / %.2f / %.2f (균등하면 각 1)\n"
                        + "턱선과 얼굴 세로축 사이 각도 · 본인 왼쪽 %.1f°, 오른쪽 %.1f°\n%s",
                browLeft, browRight, browDifference, fifths[0], fifths[1], fifths[2],
                fifths[3], fifths[4], jawLeft, jawRight, ratio);
    }

    private static float span(float[] v, int a, int b) {
        // Absolute x difference between two points, each stored as three floats.
        return Math.abs(v[a * 3] - v[b * 3]);
    }

    private static float vertical(float[] v, int up, int down) {
        // Absolute y difference between two points.
        return Math.abs(v[up * 3 + 1] - v[down * 3 + 1]);
    }

    private static float jaw(float[] v, int jaw) {
        // atan2(horizontal, vertical) from point 152 gives the angle from the y axis. For example,
        // dx 30 and dy 30 give 45°.
        return (float) Math.toDegrees(Math.atan2(span(v, 152, jaw), vertical(v, 152, jaw)));
    }

    private static Vec point(float[] v, int i) {
        return new Vec(v[i * 3], v[i * 3 + 1], v[i * 3 + 2]);
    }

    /** 불변 3차원 벡터. */
    private static final class Vec {
        final float x, y, z;

        Vec(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Vec plus(Vec v) {
            return new Vec(x + v.x, y + v.y, z + v.z);
        }

        Vec minus(Vec v) {
            return new Vec(x - v.x, y - v.y, z - v.z);
        }

        Vec times(float s) {
            return new Vec(x * s, y * s, z * s);
        }

        Vec mid(Vec v) {
            return plus(v).times(.5f);
        }

        float dot(Vec v) {
            return x * v.x + y * v.y + z * v.z;
        }

        float length() {
            return (float) Math.sqrt(dot(this));
        }

        Vec unit() {
            float length = length();
            // Returns null instead of dividing by a length of 1e-4 or less; callers treat null as
            // failure.
            return length > 1e-4f ? times(1 / length) : null;
        }

        Vec cross(Vec v) {
            return new Vec(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
        }
    }
}
