package muse.jni.dmgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Each window class loads lib/libdmgl.so from the working folder and passes its version check. */
class DmglWindowTest {

    @Test
    void everyWindowLoadsTheLibraryItExpects() throws Exception {
        DmglWindow[] windows = {
            new DmglWindowOGL("OpenGL", null), new DmglWindowDX7("OpenGL", null),
            new DmglWindowDX8("OpenGL", null), new DmglWindowDX9("OpenGL", null) };
        for (DmglWindow window : windows) {
            assertEquals(1, window.getDriverCount());
        }
        DmglWindow window = windows[0];
        assertTrue(window.init(null, 800, 600, 16, false, "", "", 0));
        assertTrue(window.isInitialized());
        assertEquals(800, window.getCanvasWidth());
        assertEquals(600, window.getCanvasHeight());
    }
}
