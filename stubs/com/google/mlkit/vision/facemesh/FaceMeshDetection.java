/*
 * Stand-in for ML Kit's FaceMeshDetection entry point, written for this project; it is not ML Kit's
 * code. Its detector finds faces with the face-detection stand-in (contours on, ML Kit's default
 * minimum face size) and lays a 468-point mesh over each with MeshLayout. The result is a Task that
 * is already complete; a failure of the face detector (no bitmap, closed) fails it too.
 */
package com.google.mlkit.vision.facemesh;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.ArrayList;
import java.util.List;

public class FaceMeshDetection {
    private FaceMeshDetection() {
    }

    public static FaceMeshDetector getClient(FaceMeshDetectorOptions options) {
        return new Client();
    }

    private static final class Client implements FaceMeshDetector {
        private final FaceDetector faces = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build());

        @Override
        public Task<List<FaceMesh>> process(InputImage image) {
            // The face task is already complete, so the continuation runs here and now.
            return faces.process(image).continueWith(Runnable::run, found -> {
                List<FaceMesh> meshes = new ArrayList<>();
                for (Face face : found.getResult()) meshes.add(MeshLayout.of(face));
                return meshes;
            });
        }

        @Override
        public void close() {
            faces.close();
        }
    }
}
