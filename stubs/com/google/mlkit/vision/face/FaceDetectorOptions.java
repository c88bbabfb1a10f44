/*
 * Stand-in for ML Kit's FaceDetectorOptions, written for this project; it is not ML Kit's code.
 * Carries the settings the app passes through its Builder. The mode constants have ML Kit's values
 * (1 = off, 2 = on/accurate). FaceFinder honours them: landmarks, contours and eye probabilities
 * are reported only when their mode is ALL, and faces narrower than minFaceSize times the image
 * width are left out. The performance mode is accepted and ignored.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    /** ML Kit's value for a mode that is off, and its default minimum face size. */
    private static final int NONE = 1;
    private static final float DEFAULT_MIN_FACE_SIZE = .1F;

    final int landmarkMode;
    final int contourMode;
    final int classificationMode;
    final float minFaceSize;

    private FaceDetectorOptions(Builder builder) {
        landmarkMode = builder.landmarkMode;
        contourMode = builder.contourMode;
        classificationMode = builder.classificationMode;
        minFaceSize = builder.minFaceSize;
    }

    public static class Builder {
        private int landmarkMode = NONE;
        private int contourMode = NONE;
        private int classificationMode = NONE;
        private float minFaceSize = DEFAULT_MIN_FACE_SIZE;

        public Builder() {
        }

        /** Accepted for the app's sake; the stand-in has one speed. */
        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            landmarkMode = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            contourMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        /** Smallest face to report, as a fraction of the image width. */
        public Builder setMinFaceSize(float size) {
            minFaceSize = size;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
