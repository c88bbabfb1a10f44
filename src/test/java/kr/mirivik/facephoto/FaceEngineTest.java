/*
 * The face engine through the ML Kit stand-ins, on photos the test draws: one face is found and
 * retouched inside its outline only, two faces make a group result, and ScanCache gives a saved
 * scan back until the image changes.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceEngineTest {
    /**
     * Opaque backdrop colour; the retouch test treats only pixels exactly equal to it, and outside
     * the face band, as background that must come back unchanged.
     */
    static final int BACKGROUND = 0xff3a6ea5;

    @Before
    public void initMlKit() {
        DeviceSetup.mlKit();
    }

    /** A frontal face: skin oval, brows, open eyes and red lips, centred at cx. */
    static void drawFace(Canvas canvas, float cx, float cy, float r) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffe0b090);
        // The skin oval is 2r wide and 2.6r tall; with cx 240, cy 180 and r 70 it spans x 170 to
        // 310 and y 89 to 271.
        canvas.drawOval(new RectF(cx - r, cy - 1.3f * r, cx + r, cy + 1.3f * r), paint);
        paint.setColor(0xff2a1a10);
        // Runs twice, side -1 then +1, drawing a brow (a thin oval from 0.38r to 0.3r above
        // centre) and then an eye below it, each 0.4r left or right of centre.
        for (int side = -1; side <= 1; side += 2) {
            float ex = cx + side * 0.4f * r;
            canvas.drawOval(new RectF(ex - 0.22f * r, cy - 0.38f * r, ex + 0.22f * r, cy - 0.3f * r), paint);
            canvas.drawOval(new RectF(ex - 0.16f * r, cy - 0.2f * r, ex + 0.16f * r, cy - 0.04f * r), paint);
        }
        paint.setColor(0xffc02030);
        canvas.drawOval(new RectF(cx - 0.35f * r, cy + 0.55f * r, cx + 0.35f * r, cy + 0.75f * r), paint);
    }

    static Bitmap photo(int faces) {
        Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        // Spaces the face centres evenly across the 480 px width: one face sits at x 240, and two
        // sit at 160 and 320, whose ovals (160±70 and 320±70) do not touch.
        for (int i = 0; i < faces; i++) drawFace(canvas, 480f * (i + 1) / (faces + 1), 180, 70);
        return bitmap;
    }

    static <T> T offMain(Callable<T> job) throws Exception {
        // Blocks the caller until the job finishes on a new single worker thread; an exception the
        // job throws comes out of get() wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    static PortraitEngine.Scan scan(Bitmap bitmap) throws Exception {
        return offMain(() -> {
            // try-with-resources closes the engine after this one scan, so each call works with
            // its own PortraitEngine.
            try (PortraitEngine engine = new PortraitEngine()) {
                return engine.scan(bitmap);
            }
        });
    }

    @Test
    public void oneFaceIsFoundAndRetouchedInsideItsOutlineOnly() throws Exception {
        Bitmap original = photo(1);
        PortraitEngine.Scan scan = scan(original);
        assertEquals(1, scan.count);
        assertTrue(scan.valid());

        // Retouches a mutable copy so the untouched original stays available for the
        // pixel-by-pixel comparison.
        Bitmap retouched = original.copy(Bitmap.Config.ARGB_8888, true);
        PortraitEngine.retouch(retouched, scan, PortraitEngine.portraitSettings());
        int changedInFace = 0;
        for (int y = 0; y < original.getHeight(); y++) {
            for (int x = 0; x < original.getWidth(); x++) {
                boolean differs = original.getPixel(x, y) != retouched.getPixel(x, y);
                // The single face spans x 170 to 310; keeping a 30 px margin, exact background
                // pixels left of 140 or right of 340 must be unchanged, and every other pixel that
                // differs counts toward the face.
                if (original.getPixel(x, y) == BACKGROUND && (x < 140 || x > 340)) {
                    assertEquals("background pixel " + x + "," + y, original.getPixel(x, y), retouched.getPixel(x, y));
                } else if (differs) changedInFace++;
            }
        }
        assertTrue("retouch changed no face pixel", changedInFace > 500);
    }

    @Test
    public void twoFacesMakeAGroupResult() throws Exception {
        PortraitEngine.Scan scan = scan(photo(2));
        // With two faces the scan is expected to be invalid and to carry the group label rather
        // than a retouchable result.
        assertEquals(2, scan.count);
        assertTrue(!scan.valid());
        assertEquals("단체사진 · 건너뜀", scan.label());
    }

    @Test
    public void scanCacheReadsBackASavedScanAndMissesOnceTheImageChanges() throws Exception {
        // Writes a real JPEG into the app's files directory so the cache is keyed on a file Uri
        // whose bytes the test can later change.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        Bitmap bitmap = photo(1);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(file);
        PortraitEngine.Scan scan = scan(bitmap);
        ScanCache.forSource(RuntimeEnvironment.getApplication(), uri).save(scan);

        PortraitEngine.Scan read = ScanCache.forSource(RuntimeEnvironment.getApplication(), uri).read();
        assertNotNull(read);
        assertEquals(scan.count, read.count);
        // Compares the point count of the first EYES line as well as the face count, so the saved
        // outlines must survive the round trip, not just the count.
        assertEquals(scan.line(PortraitEngine.EYES[0]).size(), read.line(PortraitEngine.EYES[0]).size());

        // Append mode adds three bytes to the saved JPEG, changing its size and contents, after
        // which the same Uri must read back null.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertNull(ScanCache.forSource(RuntimeEnvironment.getApplication(), uri).read());
    }
}
