/*
 * Stand-in for ML Kit's FaceMeshDetector interface, written for this project; it is not ML Kit's
 * code. FaceMeshDetection.getClient returns the one implementation, which returns an already
 * completed Task.
 */
package com.google.mlkit.vision.facemesh;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface FaceMeshDetector {
    /** One mesh per face found in a bitmap image; the task is complete on return. */
    Task<List<FaceMesh>> process(InputImage image);

    /** Releases the detector; later process calls give a failed task. */
    void close();
}
