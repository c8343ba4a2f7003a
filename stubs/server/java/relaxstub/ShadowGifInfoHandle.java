/*
 * Part of the host the app runs in here (Robolectric on the JVM): the GIF library decodes in native
 * code, which the JVM lacks, so each GIF opens as a blank 1x1 image.
 */
package relaxstub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
public class ShadowGifInfoHandle {
    /**
     * Empty body, so the native library the real class loads statically never loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int getWidth(long gifFileInPtr) {
        return 1;
    }

    @Implementation
    protected static int getHeight(long gifFileInPtr) {
        return 1;
    }
}
