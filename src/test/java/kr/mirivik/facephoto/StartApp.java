/*
 * The README's start command: starts the app as MainActivity under Robolectric, its host here.
 * Run with `mvn -B -q test -Dtest=StartApp -Dstart.folder=<folder>`; the name matches none of
 * surefire's test patterns, so the test command leaves it out. It does the device's part and no
 * more: the media database is FolderMediaStore over the folder, ML Kit's init provider is created
 * as the platform would, and media access is granted as a user allowing it would. It then lets the
 * app settle (until the texts on screen stop changing), writes the screen to target/start.png (or
 * -Dstart.png=<file>) and prints the texts shown, one a line.
 */
package kr.mirivik.facephoto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
  @Test public void start() throws Exception {
    String folder = System.getProperty("start.folder");
    if (folder == null) throw new IllegalArgumentException("-Dstart.folder=<folder of photos and videos>");
    ContentProviderController.of(new FolderMediaStore(new File(folder).getAbsoluteFile())).create("media");
    Robolectric.setupContentProvider(MlKitInitProvider.class);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View screen = activity.getWindow().getDecorView();
    List<String> shown = new ArrayList<>();
    for (int still = 0, waited = 0; still < 100 && waited < 3000; waited++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<String> now = new ArrayList<>();
      texts(screen, now);
      still = now.equals(shown) ? still + 1 : 0;
      shown = now;
      Thread.sleep(10);
    }
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
    try (OutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("screen: " + png);
    for (String text : shown) System.out.println(text);
  }

  private static void texts(View view, List<String> out) {
    if (!view.isShown()) return;
    // Tiles show their photo's name as a description, written in brackets.
    if (view instanceof TextView) {
      if (((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    } else if (view.getContentDescription() != null) out.add("[" + view.getContentDescription() + "]");
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
  }
}
