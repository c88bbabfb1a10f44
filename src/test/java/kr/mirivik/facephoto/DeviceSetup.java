/*
 * Does the device's part for a Robolectric run: what a phone's system would have started before the
 * app's code runs. ML Kit's init provider runs once per JVM, as MlKitContext is a process-wide
 * singleton that outlives each test's application.
 */
package kr.mirivik.facephoto;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.internal.MlKitInitProvider;
import org.robolectric.Robolectric;

final class DeviceSetup {
    private DeviceSetup() {}

    static void mlKit() {
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(MlKitInitProvider.class);
        }
    }
}
