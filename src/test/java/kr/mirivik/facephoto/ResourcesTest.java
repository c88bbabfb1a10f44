/*
 * Checks that the resource APK that aapt packs keeps R.java's ids: each id of the app's own R.java
 * names a resource of that type and name, as public.xml pins them.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyIdOfRNamesItsOwnResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
            }
        }
    }
}
