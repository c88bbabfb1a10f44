/*
 * Stand-in for ML Kit's Face, written for this project; it is not ML Kit's code. One face found by
 * FaceFinder: its box, head angles, eye-open probabilities, contours and eye landmarks, all in the
 * coordinates of the analysed bitmap. Parts that the detector's options did not ask for read as
 * null, like ML Kit's. Angles follow ML Kit's sign: Z is the head's roll (an upright face is 0, and
 * Z = -atan2 of the eye line in image coordinates); Y (yaw) is always 0 because the stand-in only
 * sees frontal faces.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect box;
    private final float rollZ;
    private final Float leftEyeOpen;
    private final Float rightEyeOpen;
    /** Indexed by contour and landmark type; null where absent. */
    private final FaceContour[] contours;
    private final FaceLandmark[] landmarks;

    Face(Rect box, float rollZ, Float leftEyeOpen, Float rightEyeOpen,
            FaceContour[] contours, FaceLandmark[] landmarks) {
        this.box = box;
        this.rollZ = rollZ;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.contours = contours;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() {
        return box;
    }

    public float getHeadEulerAngleZ() {
        return rollZ;
    }

    public float getHeadEulerAngleY() {
        return 0F;
    }

    /** Subject's left eye (image right): 0 closed, 1 open; null if unknown or not asked for. */
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public FaceContour getContour(int type) {
        return contours != null && type >= 0 && type < contours.length ? contours[type] : null;
    }

    public FaceLandmark getLandmark(int type) {
        return landmarks != null && type >= 0 && type < landmarks.length ? landmarks[type] : null;
    }
}
