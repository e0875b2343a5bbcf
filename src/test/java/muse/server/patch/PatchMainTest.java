/*
 * Starts the patch server through Main, using a patch.cfg written into a temporary user.home and a
 * local ServerSocket whose port is given as the login server's. Both patching and resources are
 * turned off in the settings. Once Main has connected to that socket, the test waits one second
 * and then looks among all live threads for one named ServerListener_Main that is alive and not a
 * daemon.
 */
package muse.server.patch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The patch server started through its Main: its server threads are daemons, so the listener
 * thread keeps waiting for signals and the process stays up.
 */
class PatchMainTest {
    @Test
    void listenerKeepsWaiting() throws Exception {
        try (ServerSocket login = new ServerSocket(0)) {
            Path home = Files.createTempDirectory("patchmain");
            System.setProperty("user.home", home.toString());
            Path cfg = Files.createDirectories(home.resolve("Trimorph/server")).resolve("patch.cfg");
            Files.write(cfg, List.of("loginServerUrl=127.0.0.1", "loginServerPort=" + login.getLocalPort(),
                    "patchServerUrl=127.0.0.1", "patchServerPort=" + PatchServerTest.freePort(),
                    "resourceServerUrl=127.0.0.1", "resourceServerPort=" + PatchServerTest.freePort(),
                    "handlesPatching=false", "handlesResources=false"));
            new Main(new String[0]);
            // accept blocks until Main connects, so start-up has reached the login registration
            // before the threads are inspected.
            try (Socket registration = login.accept()) {
                Thread.sleep(1000);
                assertTrue(Thread.getAllStackTraces().keySet().stream()
                        .anyMatch(t -> t.getName().equals("ServerListener_Main") && t.isAlive() && !t.isDaemon()));
            }
        }
    }
}
