/*
 * Stand-in for ML Kit's FaceDetector interface, written for this project; it is not ML Kit's code.
 * FaceDetection.getClient returns the one implementation, which analyses the pixels itself (see
 * FaceFinder) and hands back an already completed Task.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface FaceDetector {
    /** Finds the faces in a bitmap image; the task is complete on return. */
    Task<List<Face>> process(InputImage image);

    /** Releases the detector; later process calls give a failed task. */
    void close();
}
