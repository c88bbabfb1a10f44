/*
 * Stand-in for ML Kit's FaceMeshPoint, written for this project; it is not ML Kit's code. One
 * vertex of a FaceMesh: its number (0–467, each once per mesh) and its position in image pixels,
 * with z in the same pixel scale, smaller meaning nearer the camera.
 */
package com.google.mlkit.vision.facemesh;

import com.google.mlkit.vision.common.PointF3D;

public class FaceMeshPoint {
    private final int index;
    private final PointF3D position;

    FaceMeshPoint(int index, PointF3D position) {
        this.index = index;
        this.position = position;
    }

    public int getIndex() {
        return index;
    }

    public PointF3D getPosition() {
        return position;
    }
}
