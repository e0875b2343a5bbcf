/*
 * Each test starts PatchLauncher in its own JVM, with the test classpath, a temporary client
 * working directory and a redirected user.home. The run is then judged by whether the process
 * exits and by what it left on disk. One test has nothing listening on the port. One runs a real
 * PatchServer from a generated repository and configuration. One uses a scripted socket server
 * that sends an edited Executor. The AfterEach method stops whatever servers a test started and
 * undoes the property changes.
 */
package muse.client.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.net.CDUPacket;
import muse.net.CDUPatch;
import muse.net.CDUResource;
import muse.net.CDUResourceRequest;
import muse.server.patch.ConnectKeyMonitor;
import muse.server.patch.PatchServer;
import muse.util.MediaLocation;

/**
 * PatchLauncher logs on to the patch server, finds that the server's Codex differs from the local
 * one, runs the server's Executor and so downloads a changed file and installs it on disk. The
 * login server the patch server registers with is a plain socket; the connect key the login server
 * would hand to the client is read from the patch server. An Executor other than the one whose
 * checksum the server reported at logon is not run.
 */
class PatchLauncherTest {

    @TempDir
    Path dir;

    /**
     * user.home as it was before the test changed it; each test saves it before changing it, so
     * stop can restore it.
     */
    private String oldHome;
    /**
     * Only fetchesAndInstallsChangedFiles sets these two; stop skips each one that is null.
     */
    private PatchServer server;
    private ServerSocket login;

    @AfterEach
    void stop() throws Exception {
        if (server != null)
            server.stop();
        if (login != null)
            login.close();
        System.setProperty("user.home", oldHome);
        System.clearProperty("media");
    }

    /**
     * Binding port 0 lets the system pick an unused port; the probe is closed and the number
     * returned for a server or the launcher to use.
     */
    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    void stopsWhenThePatchServerCannotBeReached() throws Exception {
        oldHome = System.getProperty("user.home");
        Path client = Files.createDirectories(dir.resolve("client"));
        Path lib = Files.createDirectories(client.resolve("muse/jni/systeminfo/x11"));
        // The launcher's working directory gets a copy of the project's libSysInfo.so at the same
        // relative path, plus a logs directory.
        Files.copy(Path.of("muse/jni/systeminfo/x11/libSysInfo.so").toAbsolutePath(), lib.resolve("libSysInfo.so"));
        Files.createDirectories(client.resolve("logs"));
        // Nothing listens on the port freePort returned, so the connection fails. The test passes
        // if the process exits within 30 seconds, and the finally block kills it either way.
        Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"),
                "muse.client.patch.PatchLauncher", "-ps", "127.0.0.1", "-port", Integer.toString(freePort()),
                "-key", "1", "-verID", "browser", "-ver", "1.0")
                .directory(client.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("launcher.log").toFile()).start();
        try {
            assertTrue(launcher.waitFor(30, TimeUnit.SECONDS), "the launcher stopped");
        } finally {
            launcher.destroyForcibly();
        }
    }

    @Test
    void fetchesAndInstallsChangedFiles() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Path client = Files.createDirectories(dir.resolve("client"));
        byte[] content = "patched text\n".getBytes("UTF-8");
        Files.createDirectories(repo.resolve("text"));
        Files.write(repo.resolve("text/new.txt"), content);
        CRC32 crc = new CRC32();
        crc.update(content);
        // The Codex has a header naming version 2.0, then one entry: path, 0, CRC32 in hex, length
        // in hex, DISK. The 13 bytes of "patched text\n" give the length d.
        Files.writeString(repo.resolve("browser.cdx"), "# browser - 2.0\n" + "text/new.txt,0,"
                + Long.toHexString(crc.getValue()) + "," + Long.toHexString(content.length) + ",DISK\n");
        Files.writeString(repo.resolve("browser.exr"), "# bring the files of the Codex up to date\nSYNCH\nSUBST\nCLEAN\n");

        oldHome = System.getProperty("user.home");
        Path home = Files.createDirectories(dir.resolve("home"));
        // The configuration below is written under this user.home, where the PatchServer built
        // with no arguments is to find it.
        System.setProperty("user.home", home.toString());
        System.setProperty("media", Files.createDirectories(dir.resolve("media")).toString());
        MediaLocation.configure(null);
        // The fake login server and the patch server get separate free ports, and adminPort gets a
        // third.
        int loginPort = freePort(), patchPort = freePort();
        File cfg = home.resolve("Trimorph/server/patch.cfg").toFile();
        cfg.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(cfg)) {
            w.write("loginServerUrl=127.0.0.1\nloginServerPort=" + loginPort + "\npatchServerUrl=127.0.0.1"
                    + "\npatchServerPort=" + patchPort + "\npatchServerPortRange=1\nhandlesPatching=true"
                    + "\nhandlesResources=false\nrepositoryDirectory=" + repo + "\ncodexName=" + repo.resolve("browser.cdx")
                    + "\nadminPort=" + freePort() + "\n");
        }
        // A plain socket plays the login server. It accepts one connection, the patch server's
        // registration, and reads it to the end so the writes never fill the socket. Being a
        // daemon thread, it cannot keep the JVM alive.
        login = new ServerSocket(loginPort);
        Thread accept = new Thread(() -> {
            try {
                Socket registration = login.accept();
                registration.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            } catch (Exception e) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        server = new PatchServer(new String[0]);

        // The connect key comes from the private loginClient field by reflection, through its
        // getKeepAliveTimer, and the current key is passed to the launcher as -key.
        Field daemon = PatchServer.class.getDeclaredField("loginClient");
        daemon.setAccessible(true);
        Object loginClient = daemon.get(server);
        java.lang.reflect.Method timer = loginClient.getClass().getMethod("getKeepAliveTimer");
        timer.setAccessible(true);
        long key = ((ConnectKeyMonitor) timer.invoke(loginClient)).getCurrentKey();

        // the client loads its system-information library from its working directory
        Path lib = client.resolve("muse/jni/systeminfo/x11");
        Files.createDirectories(lib);
        Files.copy(Path.of("muse/jni/systeminfo/x11/libSysInfo.so").toAbsolutePath(), lib.resolve("libSysInfo.so"));
        Files.createDirectories(client.resolve("logs"));

        // The launcher runs with the same user.home, the client directory as its working
        // directory, and version 1.0 against the Codex's 2.0; it has 60 seconds to finish.
        Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "muse.client.patch.PatchLauncher", "-ps", "127.0.0.1", "-port", Integer.toString(patchPort),
                "-key", Long.toString(key), "-verID", "browser", "-ver", "1.0")
                .directory(client.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("launcher.log").toFile()).start();
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "the launcher finished");

        Path installed = client.resolve("text/new.txt");
        // On failure the launcher's log becomes the assertion message. The file must appear at the
        // Codex's relative path under the client directory, with the repository's content.
        assertTrue(Files.exists(installed), Files.readString(dir.resolve("launcher.log")));
        assertEquals("patched text\n", Files.readString(installed));
    }

    @Test
    void refusesAnExecutorOtherThanTheServerReported() throws Exception {
        // the patch server reports the checksum of its Executor, which is then edited before it is sent
        oldHome = System.getProperty("user.home");
        Path client = Files.createDirectories(dir.resolve("client"));
        Path made = client.resolve("made");
        // The reported checksum covers only the first line, while the zipped Executor actually
        // sent also holds a MKDIR command, so the two differ.
        CRC32 reported = new CRC32();
        reported.update("# no commands\n".getBytes("UTF-8"));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("browser.exr"));
            zip.write(("# no commands\nMKDIR " + made + " DISK\n").getBytes("UTF-8"));
        }
        byte[] exr = zipped.toByteArray();
        // sent is the CRC32 of the whole zip as transferred, so the resource's own checksum
        // matches its bytes and only the logon report disagrees.
        CRC32 sent = new CRC32();
        sent.update(exr);
        try (ServerSocket patch = new ServerSocket(0)) {
            // A scripted server for one connection works in this order. It writes the byte 79,
            // then reads one byte and the client's CDUPatch. It answers with the Executor's name
            // and reported checksum as the last two fields. It then reads one byte and a resource
            // request, sends the zipped Executor and drains the rest. It checks no key, so -key 1
            // serves.
            Thread server = new Thread(() -> {
                try (Socket s = patch.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeByte(79);
                    in.read();
                    CDUPatch ack = new CDUPatch();
                    ack.create(in);
                    ack.set(1, true, "2.0,browser.cdx,1,browser.exr," + Long.toHexString(reported.getValue()));
                    ack.write(out, CDUPacket.PROTOCOL_VERSION);
                    in.read();
                    new CDUResourceRequest().create(in);
                    CDUResource resource = new CDUResource();
                    resource.setResInfo("browser.exr", exr, exr.length, true, sent.getValue(), true, 0, 0, "browser.exr", true);
                    resource.write(out, CDUPacket.PROTOCOL_VERSION);
                    in.transferTo(java.io.OutputStream.nullOutputStream());
                } catch (Exception e) {
                }
            });
            server.setDaemon(true);
            server.start();
            Path lib = Files.createDirectories(client.resolve("muse/jni/systeminfo/x11"));
            Files.copy(Path.of("muse/jni/systeminfo/x11/libSysInfo.so").toAbsolutePath(), lib.resolve("libSysInfo.so"));
            Files.createDirectories(client.resolve("logs"));
            Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"),
                    "muse.client.patch.PatchLauncher", "-ps", "127.0.0.1", "-port", Integer.toString(patch.getLocalPort()),
                    "-key", "1", "-verID", "browser", "-ver", "1.0")
                    .directory(client.toFile()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("launcher.log").toFile()).start();
            try {
                // The finally block kills the launcher in any case, so a hung process cannot
                // outlive the test.
                assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "the launcher finished");
            } finally {
                launcher.destroyForcibly();
            }
        }
        // The MKDIR target must not exist, which shows the edited Executor was not run.
        assertFalse(Files.exists(made), Files.readString(dir.resolve("launcher.log")));
    }
}
