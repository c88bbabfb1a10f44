/*
 * Stand-in for ML Kit's FaceMeshDetectorOptions, written for this project; it is not ML Kit's code.
 * The app only builds the default options, so there is nothing to set.
 */
package com.google.mlkit.vision.facemesh;

public class FaceMeshDetectorOptions {
    private FaceMeshDetectorOptions() {
    }

    public static class Builder {
        public Builder() {
        }

        public FaceMeshDetectorOptions build() {
            return new FaceMeshDetectorOptions();
        }
    }
}
