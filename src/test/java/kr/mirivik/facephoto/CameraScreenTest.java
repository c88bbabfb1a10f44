/*
 * The camera screen, opened from the gallery's "촬영" over Robolectric's camera shadows (a front and
 * a back camera), which open but deliver no frames. The frames come from the test instead: a face
 * drawn upright, laid out sideways as a sensor gives it in YUV 4:2:0, turned upright by LiveFaceCamera's
 * conversion and meshed by the face-mesh stand-in, as LiveFaceCamera's receive does.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshDetection;
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class CameraScreenTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;

  /**
   * Two cameras, back and front, are registered under their facing constants as ids. Each reports
   * a sensor turned 90 degrees and one YUV_420_888 output of 640 by 480.
   */
  @Before public void device() {
    DeviceSetup.mlKit();
    // The gallery reads and the shutter writes through this store over the temporary folder.
    ContentProviderController.of(new FolderMediaStore(temp.getRoot())).create("media");
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    CameraManager cameras = app.getSystemService(CameraManager.class);
    for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
      CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
      ShadowCameraCharacteristics shadow = Shadow.extract(camera);
      shadow.set(CameraCharacteristics.LENS_FACING, facing);
      shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
      shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
          .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
      shadowOf(cameras).addCamera(String.valueOf(facing), camera);
    }
  }

  @After public void end() {
    // Tearing the activity down releases the camera between tests.
    if (controller != null) controller.pause().stop().destroy();
  }

  /**
   * Starts the app on a phone wide enough for the gallery's "촬영" button and presses it, with the
   * camera permission given or not.
   */
  private MainActivity openCamera(boolean allowed) throws InterruptedException {
    // Without the grant, pressing the button asks for the permission instead of opening the
    // screen.
    if (allowed) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    button(activity.gallery, "촬영").performClick();
    // When the permission is refused, the condition already holds on the first pass.
    until(() -> !allowed || activity.cameraScreen.flip.isShown());
    return activity;
  }

  private static Button button(View view, String label) {
    // Matches only a shown button with exactly this label, the first found depth-first.
    if (view instanceof Button && ((Button) view).getText().toString().equals(label) && view.isShown())
      return (Button) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = button(((ViewGroup) view).getChildAt(i), label);
        if (found != null) return found;
      }
    return null;
  }

  /** Runs the main looper while the camera's thread works, until done holds. */
  private static void until(BooleanSupplier done) throws InterruptedException {
    // 500 passes with 10 ms sleeps, about five seconds of real time.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  /**
   * A 360 by 480 frame with a face centred at (x, 240), as the camera's conversion gives it from a
   * sensor turned by 90 degrees: the sensor's 480 by 360 image holds the upright pixel (x, y) at
   * row 359 - x, column y, in I420 planes with BT.601 limited-range values.
   */
  static Bitmap frame(float x) {
    Bitmap upright = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(upright);
    canvas.drawColor(FaceEngineTest.BACKGROUND);
    // The face is drawn at size 70; the tests scale their boxes and ellipses from that same 70.
    FaceEngineTest.drawFace(canvas, x, 240, 70);
    int width = 480, height = 360;
    byte[] luma = new byte[width * height], u = new byte[width * height / 4], v = new byte[width * height / 4];
    for (int row = 0; row < height; row++)
      for (int column = 0; column < width; column++) {
        // Sensor row r, column c takes the upright pixel (359 - r, c). Rows run down the upright
        // image's right edge, which the 90 degree turn in convert undoes.
        int pixel = upright.getPixel(height - 1 - row, column);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // BT.601 limited range: white gives (220 * 255 + 128) >> 8 = 219, so luma 235, and black
        // gives 16.
        luma[row * width + column] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
        // Chroma takes the top-left pixel of each 2 by 2 block without averaging. Its index row /
        // 2 * 240 + column / 2 matches the half-width stride that SensorImage reports.
        if (row % 2 == 0 && column % 2 == 0) {
          u[row / 2 * width / 2 + column / 2] = (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
          v[row / 2 * width / 2 + column / 2] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
        }
      }
    // Turning by 90 gives back a 360 by 480 upright frame.
    return new LiveFaceCamera.YuvFrame().convert(new SensorImage(width, height, luma, u, v), 90);
  }

  /** The mesh that the face-mesh detector finds in the frame, in the frame's pixels. */
  static PortraitSurface mesh(Bitmap frame) {
    List<FaceMesh> meshes = FaceMeshDetection.getClient(new FaceMeshDetectorOptions.Builder().build())
        .process(InputImage.fromBitmap(frame, 0)).getResult();
    assertEquals(1, meshes.size());
    // The identity matrix leaves the mesh in the frame's own pixels.
    return PortraitSurface.from(meshes.get(0), new Matrix(), frame.getWidth(), frame.getHeight());
  }

  /** The screen as drawn, buttons and all. */
  private static Bitmap shown(View screen) {
    // The view must already be laid out, because the bitmap takes its size.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    return shot;
  }

  @Test public void opensFromTheGalleryFrontFirstAndClosesBackToIt() throws Exception {
    MainActivity activity = openCamera(true);
    MainActivity.CameraScreen screen = activity.cameraScreen;
    assertTrue(screen.isShown());
    assertTrue(screen.camera.preferFront);
    assertEquals("", screen.status.getText().toString());
    button(screen, "닫기").performClick();
    // Closing drops the camera screen and shows the gallery again.
    assertNull(activity.cameraScreen);
    assertTrue(activity.gallery.isShown());
  }

  @Test public void refusedPermissionTellsWhy() throws Exception {
    MainActivity activity = openCamera(false);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    // The denial is delivered by hand with the request's own code.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("카메라 권한이 없어 촬영할 수 없습니다. 설정에서 카메라 권한을 허용해 주세요.",
        ShadowToast.getTextOfLatestToast());
    assertNull(activity.cameraScreen);
  }

  @Test public void glassesAreDrawnOverTheFace() throws Exception {
    MainActivity.CameraScreen screen = openCamera(true).cameraScreen;
    Bitmap frame = frame(180);
    // The same frame is drawn without a mesh and then with one, so any pixel that differs comes
    // from the overlay.
    screen.frame(frame, null, 0, false, 1);
    Bitmap plain = shown(screen);
    screen.frame(frame, mesh(frame), 1, false, 2);
    Bitmap glasses = shown(screen);
    // The face's box and eye line, from the frame's pixels to the view's.
    float scale = Math.min(screen.getWidth() / 360f, screen.getHeight() / 480f);
    float cx = screen.getWidth() / 2f, cy = screen.getHeight() / 2f, eyes = cy - 0.2f * 70 * scale;
    int changed = 0;
    float rows = 0;
    for (int y = 0; y < plain.getHeight(); y++)
      for (int x = 0; x < plain.getWidth(); x++)
        if (plain.getPixel(x, y) != glasses.getPixel(x, y)) {
          assertTrue("drawn off the face at " + x + "," + y,
              Math.abs(x - cx) < 75 * scale && Math.abs(y - cy) < 95 * scale);
          changed++;
          rows += y;
        }
    assertTrue("glasses drew " + changed + " pixels", changed > 300);
    // The mean row of the changes must lie within 0.25 * 70 of the eye line, 0.2 * 70 above the
    // centre.
    assertEquals(eyes, rows / changed, 0.25f * 70 * scale);
    // The mask covers the face's upper half round the eyes (a whole band, not fragments), the
    // makeup the lips.
    button(screen, "가면").performClick();
    // An ellipse of radii 70 and 91 around the face's centre, at least 40 percent changed by the
    // mask.
    float mask = changed(plain, shown(screen), scale, 0, 70, 91);
    assertTrue("mask changed " + mask + " of the face", mask > .4f);
    button(screen, "메이크업").performClick();
    // The lips' ellipse lies 0.65 * 70 = 45.5 below the centre, with radii 24.5 and 7, and must
    // change by more than 85 percent.
    float lips = changed(plain, shown(screen), scale, .65f * 70, .35f * 70, .1f * 70);
    assertTrue("makeup changed " + lips + " of the lips", lips > .85f);
  }

  /** The share of the pixels that differ in the ellipse of radii rx, ry at dy below the frame's centre. */
  private static float changed(Bitmap plain, Bitmap shot, float scale, float dy, float rx, float ry) {
    int inside = 0, changed = 0;
    for (int y = 0; y < plain.getHeight(); y++)
      for (int x = 0; x < plain.getWidth(); x++) {
        // Dividing by scale turns view pixels into frame pixels, and dividing by the radii makes
        // the ellipse the unit circle. At scale 2, a pixel 140 view pixels right of centre with rx
        // 70 gives u = 1, on the edge.
        float u = (x - plain.getWidth() / 2f) / scale / rx, v = ((y - plain.getHeight() / 2f) / scale - dy) / ry;
        if (u * u + v * v > 1) continue;
        inside++;
        if (plain.getPixel(x, y) != shot.getPixel(x, y)) changed++;
      }
    return (float) changed / inside;
  }

  @Test public void foxFollowsTheFaceAcrossFrames() throws Exception {
    MainActivity.CameraScreen screen = openCamera(true).cameraScreen;
    button(screen, "여우").performClick();
    Bitmap centred = frame(180), left = frame(110);
    // Timestamps are in nanoseconds, half a second apart; the face moves from x 180 to x 110 in
    // the frame.
    screen.frame(centred, mesh(centred), 1, false, 1_000_000_000L);
    float before = foxCentre(shown(screen));
    screen.frame(left, mesh(left), 1, false, 1_500_000_000L);
    float after = foxCentre(shown(screen));
    // The fox must move more than 5 view pixels to the left with the face.
    assertTrue("fox moved from " + before + " to " + after, after < before - 5);
  }

  /** The mean column of the fox's orange fur. */
  private static float foxCentre(Bitmap shot) {
    float sum = 0;
    int count = 0;
    for (int y = 0; y < shot.getHeight(); y++)
      for (int x = 0; x < shot.getWidth(); x++) {
        int pixel = shot.getPixel(x, y);
        // Orange is taken as red above 150 and exceeding blue by more than 70; more than 500 such
        // pixels must be found.
        if (Color.red(pixel) > 150 && Color.red(pixel) > Color.blue(pixel) + 70) { sum += x; count++; }
      }
    assertTrue(count > 500);
    return sum / count;
  }

  @Test public void shutterSavesTheShownFrameToTheGallery() throws Exception {
    MainActivity.CameraScreen screen = openCamera(true).cameraScreen;
    Bitmap frame = frame(180);
    screen.frame(frame, mesh(frame), 1, false, 1);
    button(screen, "촬영").performClick();
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.IS_PENDING},
        MediaStore.MediaColumns.RELATIVE_PATH + " LIKE 'Pictures/BeautyPoint%'", null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(0, row.getInt(1));
      try (InputStream in = app.getContentResolver().openInputStream(
          MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, row.getLong(0)))) {
        Bitmap saved = BitmapFactory.decodeStream(in);
        // The saved picture keeps the frame's 360 by 480 size.
        assertEquals(360, saved.getWidth());
        assertEquals(480, saved.getHeight());
        int expected = frame.getPixel(20, 20), got = saved.getPixel(20, 20);
        // Blue and red at one corner pixel may differ by 8 after JPEG compression.
        assertEquals(Color.blue(expected), Color.blue(got), 8);
        assertEquals(Color.red(expected), Color.red(got), 8);
      }
    }
  }

  /** A YUV_420_888 image over the test's planes, as the camera's ImageReader hands one out. */
  private static final class SensorImage extends Image {
    private final int width, height;
    private final Plane[] planes;

    SensorImage(int width, int height, byte[]... data) {
      this.width = width;
      this.height = height;
      // Marked valid, since Image's base methods check this flag before answering.
      mIsImageValid = true;
      planes = new Plane[data.length];
      for (int i = 0; i < data.length; i++) {
        // Plane 0 is luma at full width, and the two chroma planes use half width; pixel stride 1
        // makes the layout planar I420.
        int stride = i == 0 ? width : width / 2;
        ByteBuffer buffer = ByteBuffer.wrap(data[i]);
        planes[i] = new Plane() {
          @Override public int getRowStride() { return stride; }
          @Override public int getPixelStride() { return 1; }
          @Override public ByteBuffer getBuffer() { return buffer; }
        };
      }
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    /**
     * Nothing to release: the byte arrays belong to the test.
     */
    @Override public void close() { }
  }
}
