/*
 * Stand-in for ML Kit's FaceMesh, written for this project; it is not ML Kit's code. The 468
 * vertices that MeshLayout lays over one detected face, in index order, its triangles, and the
 * vertices of each contour. Contour types use the app's numbers, which are FaceContour's: 1 face
 * oval, 2/3 and 4/5 the subject's left and right brow (top/bottom), 6/7 the subject's left and
 * right eye, 8 upper lip top, 11 lower lip bottom; other types give an empty list.
 */
package com.google.mlkit.vision.facemesh;

import com.google.mlkit.vision.common.Triangle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FaceMesh {
    private final List<FaceMeshPoint> points;
    private final List<Triangle<FaceMeshPoint>> triangles;
    private final Map<Integer, List<FaceMeshPoint>> contours;

    FaceMesh(List<FaceMeshPoint> points, List<Triangle<FaceMeshPoint>> triangles,
            Map<Integer, List<FaceMeshPoint>> contours) {
        this.points = points;
        this.triangles = triangles;
        this.contours = contours;
    }

    public List<FaceMeshPoint> getAllPoints() {
        return points;
    }

    public List<FaceMeshPoint> getPoints(int contourType) {
        List<FaceMeshPoint> contour = contours.get(contourType);
        return contour == null ? Collections.<FaceMeshPoint>emptyList() : contour;
    }

    public List<Triangle<FaceMeshPoint>> getAllTriangles() {
        return triangles;
    }
}
