/*
 * Holds one face mesh as 468 image-space vertices and a list of index triangles, and rejects any
 * data that breaks those shapes. The constructor validates the data and keeps private copies of
 * the arrays. from() converts an ML Kit mesh through an image matrix and returns null on any
 * mismatch. write() and read() save and restore the vertices and triangles in a fixed binary
 * layout, with the size supplied separately.
 */
package kr.mirivik.facephoto;

import android.graphics.Matrix;

import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.common.Triangle;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

final class PortraitSurface {
  static final int VERTICES = 468;
  static final int MAX_TRIANGLES = 2_048;
  final int width;
  final int height;
  private final float[] xyz;
  private final int[] triangles;

  PortraitSurface(int width, int height, float[] xyz, int[] triangles) {
    // Requires a positive size, exactly three coordinates per vertex, and between 1 and
    // MAX_TRIANGLES whole triangles.
    if (width <= 0 || height <= 0 || xyz == null ||
        xyz.length != VERTICES * 3 || triangles == null ||
        triangles.length < 3 || triangles.length % 3 != 0 ||
        triangles.length / 3 > MAX_TRIANGLES) {
      throw new IllegalArgumentException("Invalid face mesh dimensions");
    }
    this.width = width; this.height = height;
    // Copies are checked, so later changes to the caller's arrays cannot get round the validation.
    this.xyz = xyz.clone(); this.triangles = triangles.clone();
    for (float value : this.xyz) {
      if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite landmark");
    }
    for (int index = 0; index < this.triangles.length; index += 3) {
      int a = this.triangles[index], b = this.triangles[index + 1],
          c = this.triangles[index + 2];
      // Each triangle must use three distinct in-range vertices.
      if (a < 0 || b < 0 || c < 0 || a >= VERTICES ||
          b >= VERTICES || c >= VERTICES || a == b || a == c || b == c) {
        throw new IllegalArgumentException("Invalid triangle");
      }
    }
  }

  /**
   * Returns copies, so callers cannot change the stored mesh.
   */
  float[] xyz() { return xyz.clone(); }
  int[] triangles() { return triangles.clone(); }

  static PortraitSurface from(FaceMesh mesh, Matrix image,
                              int width, int height) {
    List<FaceMeshPoint> points = mesh.getAllPoints();
    List<Triangle<FaceMeshPoint>> faces = mesh.getAllTriangles();
    if (points.size() != VERTICES || faces.isEmpty() ||
        faces.size() > MAX_TRIANGLES) return null;
    // Rejecting repeated indices, together with the exact point count, means every vertex slot
    // from 0 to 467 is filled.
    boolean[] seen = new boolean[VERTICES];
    float[] xyz = new float[VERTICES * 3];
    // Depth is scaled by the matrix's scale for a unit radius, so z stays in proportion to the
    // mapped x and y.
    float depthScale = image.mapRadius(1f);
    if (!Float.isFinite(depthScale) || depthScale <= 0f) return null;
    for (FaceMeshPoint point : points) {
      int index = point.getIndex();
      if (index < 0 || index >= VERTICES || seen[index]) return null;
      seen[index] = true;
      PointF3D source = point.getPosition();
      float[] mapped = {source.getX(), source.getY()};
      image.mapPoints(mapped);
      int out = index * 3;
      xyz[out] = mapped[0]; xyz[out + 1] = mapped[1];
      xyz[out + 2] = source.getZ() * depthScale;
    }
    int[] indices = new int[faces.size() * 3]; int next = 0;
    for (Triangle<FaceMeshPoint> face : faces) {
      List<FaceMeshPoint> vertices = face.getAllPoints();
      if (vertices.size() != 3) return null;
      for (FaceMeshPoint vertex : vertices) indices[next++] = vertex.getIndex();
    }
    try {
      return new PortraitSurface(width, height, xyz, indices);
    } catch (IllegalArgumentException ignored) { return null; }
  }

  /**
   * Layout: 1404 floats, then the triangle count and each index as 16-bit values; the limits of
   * 2048 triangles and 468 vertices fit in them.
   */
  void write(DataOutput output) throws IOException {
    for (float value : xyz) output.writeFloat(value);
    output.writeShort(triangles.length / 3);
    for (int value : triangles) output.writeShort(value);
  }

  static PortraitSurface read(DataInput input, int width,
                              int height) throws IOException {
    float[] xyz = new float[VERTICES * 3];
    for (int index = 0; index < xyz.length; index++) xyz[index] = input.readFloat();
    // Read as unsigned so the value matches what was written; a count of zero or above the limit
    // is refused before allocating.
    int count = input.readUnsignedShort();
    if (count <= 0 || count > MAX_TRIANGLES) throw new IOException("Invalid triangle count");
    int[] triangles = new int[count * 3];
    for (int index = 0; index < triangles.length; index++) {
      triangles[index] = input.readUnsignedShort();
    }
    try {
      return new PortraitSurface(width, height, xyz, triangles);
    } catch (IllegalArgumentException exc) { throw new IOException(exc); }
  }
}
