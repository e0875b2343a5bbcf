/*
 * Checks the native system-information calls against this machine: a non-empty CPU name, positive
 * memory, a drive list holding the root, and the root's total space.
 */
package muse.jni.systeminfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** SystemInfo loads muse/jni/systeminfo/x11/libSysInfo.so and reports this machine. */
class SystemInfoTest {

    @Test
    void reportsThisMachine() {
        assertFalse(SystemInfo.getCpuName().isEmpty());
        assertTrue(SystemInfo.getPhysicalMemory() > 0);
        assertTrue(Arrays.asList(SystemInfo.getHarddrives()).contains("/"));
        // Shifting bytes right by 20 gives megabytes; the tolerance of one plus a millionth of the
        // total covers float rounding.
        float total = new File("/").getTotalSpace() >> 20;
        assertEquals(total, SystemInfo.getTotalDriveSpace("/"), 1 + total / 1e6f);
    }
}
