/*
 * Stand-in for ML Kit's FaceLandmark, written for this project; it is not ML Kit's code. One named
 * point of a detected face. The app reads only the two eye centres, so only those types exist;
 * their numbers are ML Kit's. LEFT_EYE is the subject's left eye, the one on the image's right.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private final PointF position;

    FaceLandmark(PointF position) {
        this.position = position;
    }

    /** The point in image coordinates. */
    public PointF getPosition() {
        return position;
    }
}
