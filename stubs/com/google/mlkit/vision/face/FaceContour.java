/*
 * Stand-in for ML Kit's FaceContour, written for this project; it is not ML Kit's code. One outline
 * of a detected face as a list of image points. The type numbers are ML Kit's, because the app also
 * names contours by bare number (1 = face, 2–5 = brows, 6/7 = eyes, 8 and 11 = outer lip lines).
 * LEFT and RIGHT mean the subject's own sides, so LEFT_EYE is the eye on the image's right.
 * FaceFinder fills these; only the types below are produced.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public class FaceContour {
    public static final int FACE = 1;
    public static final int LEFT_EYEBROW_TOP = 2;
    public static final int LEFT_EYEBROW_BOTTOM = 3;
    public static final int RIGHT_EYEBROW_TOP = 4;
    public static final int RIGHT_EYEBROW_BOTTOM = 5;
    public static final int LEFT_EYE = 6;
    public static final int RIGHT_EYE = 7;
    public static final int UPPER_LIP_TOP = 8;
    public static final int LOWER_LIP_BOTTOM = 11;

    private final List<PointF> points;

    FaceContour(List<PointF> points) {
        this.points = points;
    }

    /** The outline's points in image coordinates, in drawing order. */
    public List<PointF> getPoints() {
        return points;
    }
}
