/*
 * Stand-in for ML Kit's FaceDetection entry point, written for this project; it is not ML Kit's
 * code. getClient returns a detector that runs FaceFinder on the bitmap of each InputImage (made
 * with InputImage.fromBitmap, rotation 0, as everywhere in the app) on the calling thread, and
 * returns the result as an already completed Task, so Tasks.await returns at once and completion
 * listeners run immediately. Images without a bitmap, a closed detector or an analysis error give
 * a failed Task instead of a thrown exception.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new Client(options);
    }

    private static final class Client implements FaceDetector {
        private final FaceDetectorOptions options;
        private volatile boolean closed;

        Client(FaceDetectorOptions options) {
            this.options = options;
        }

        @Override
        public Task<List<Face>> process(InputImage image) {
            if (closed) return Tasks.forException(new IllegalStateException("Detector is closed"));
            Bitmap bitmap = image.getBitmapInternal();
            if (bitmap == null) {
                return Tasks.forException(new IllegalArgumentException("Bitmap images only"));
            }
            try {
                return Tasks.forResult(FaceFinder.find(bitmap, options));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
