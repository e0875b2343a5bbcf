/*
 * Starts the browser's main in a separate JVM from a scratch install folder and waits for its log
 * to report the main menu state. The test is skipped when there is no X display or no built
 * lib/libdmgl.so. A second case feeds a client 32769 control packets and checks that its packet
 * handler receives all of them, including those after the short sequence number wraps.
 */
package muse.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.entity.Locale;
import muse.net.CDUControl;
import muse.net.CDUHandler;
import muse.net.CDUPacket;

/**
 * The browser starts in a window (the libdmgl stand-in on the test display), loads its panels and
 * the game's gui scripts and reaches the main menu state. Its world packets are passed on in
 * sequence, also once the sequence number wraps.
 */
class BrowserStartTest {

    @TempDir
    Path dir;

    @Test
    void reachesTheMainMenu() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        Path project = Path.of("").toAbsolutePath();
        assumeTrue(Files.exists(project.resolve("lib/libdmgl.so")), "libdmgl stand-in not built");
        Path cwd = Files.createDirectories(dir.resolve("install"));
        // The install folder links to the project's native libraries and its x11 system-info
        // folder instead of copying them.
        Files.createSymbolicLink(cwd.resolve("lib"), project.resolve("lib"));
        Files.createDirectories(cwd.resolve("muse/jni/systeminfo"));
        Files.createSymbolicLink(cwd.resolve("muse/jni/systeminfo/x11"), project.resolve("muse/jni/systeminfo/x11"));
        // a copy, since the browser writes its media index (resource.cdx) into the media folder
        try (java.util.stream.Stream<Path> files = Files.walk(project.resolve("media"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = cwd.resolve(project.relativize(from).toString());
                if (Files.isDirectory(from))
                    Files.createDirectories(to);
                else if (!from.getFileName().toString().equals("resource.cdx"))
                    Files.copy(from, to);
            }
        }
        Path cfg = Files.createDirectories(dir.resolve("home/Arborlight/client")).resolve("browser.cfg");
        Files.writeString(cfg, "useGraphicsAPI=opengl\nfullscreen=false\nsoundSystem=jmf\nvideoSystem=jmf\n"
                + "musicSystem=jmf\nmetaworld=kvs\nuiLanguage=en\nloginServerName=127.0.0.1\nloginServerPort=1\n");

        Process browser = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + dir.resolve("home"), "-cp", System.getProperty("java.class.path"),
                "muse.client.Main").directory(cwd.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile()).start();
        File log = cwd.resolve("logs/browser.log").toFile();
        boolean menu = false;
        try {
            // Polls browser.log every 500 ms for up to 60 seconds, stopping early once the menu
            // line appears or the process ends.
            for (int i = 0; i < 120 && !menu && browser.isAlive(); i++) {
                Thread.sleep(500);
                menu = log.exists() && Files.readString(log.toPath()).contains("to MainMenuState");
            }
        } finally {
            // The browser is killed and waited for whether or not the menu was reached.
            browser.destroyForcibly().waitFor();
        }
        // The failure message is browser.log, or the captured console output when no log was
        // written.
        assertTrue(menu, log.exists() ? Files.readString(log.toPath()) : Files.readString(dir.resolve("out.log")));
    }

    @Test
    void packetsAfterTheSequenceNumberWrapsArePassedOn() {
        MuseClientServer client = new MuseClientServer();
        List<CDUPacket> passed = new ArrayList<>();
        // Only addCDUPacket records anything; the other handler methods do nothing.
        client.cduHandler = new CDUHandler() {
            public void addCDUPacket(CDUPacket packet) { passed.add(packet); }
            public void addPriorityCDUPacket(CDUPacket packet) { }
            public void setLocale(Locale nextLocale) { }
            public void unloadLocale() { }
            public boolean isPriorityPacket(CDUPacket cdup) { return false; }
            public void purgePacketStack() { }
            public void processStack() { }
        };
        // 1 to 32767, then -32768 and -32767
        for (int n = 1; n <= 32769; n++) {
            CDUPacket packet = new CDUControl();
            packet.UDPSeqNum = (short) n;
            client.handleIncomingMessage(packet);
        }
        // One packet is sent per number, so none may be dropped after the wrap.
        assertEquals(32769, passed.size());
    }
}
