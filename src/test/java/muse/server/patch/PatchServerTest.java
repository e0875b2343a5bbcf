/*
 * Starts a full PatchServer against a temporary repository and media folder and a local PostgreSQL
 * database, then drives its resource, patch and admin ports over real sockets. start writes two
 * media files plus a codex and an executor file, fills the patchServer namespace, and inserts a
 * wizard account with eid 9901. While the constructor runs, a background thread accepts the
 * server's registration connection. Clients prove themselves with the key the server last sent to
 * the login side, which connectKey reads by reflection; logOnResource and logOn carry out the two
 * handshakes. stop stops the server, closes both ends of the registration and deletes the account.
 */
package muse.server.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import muse.net.CDUPacket;
import muse.net.CDUPatch;
import muse.net.CDUResource;
import muse.net.CDUResourceConnect;
import muse.net.CDUResourceRequest;
import muse.util.MediaLocation;
import muse.util.VersionTag;
import muse.util.PropertiesManager;

/**
 * The resource server: its codex, a file fetched by a client, and its admin port; the login
 * server it registers with is a plain socket here.
 */
class PatchServerTest {
    static int PATCH_PORT, RESOURCE_PORT, ADMIN_PORT;
    static Path home, media;
    static String oldHome, previousMedia;
    static ServerSocket login;
    static Socket registration;
    static PatchServer server;
    static Connection db;
    /**
     * The bytes of note.txt: 32 bytes, 20 in hex, whose CRC and length the codex and the fetch
     * tests check.
     */
    static byte[] content = "a resource served to the client\n".getBytes();
    /**
     * 150000 zero bytes, more than the 100000 bytes one reply carries in
     * requestLongerThanTheServerBufferGetsOneBufferFull.
     */
    static byte[] big = new byte[150000];
    /**
     * The repository's codex and executor files; their CRCs appear in the accept message of a
     * patch logon.
     */
    static byte[] codex = "# browser - 1.0\n".getBytes(), executor = "executor".getBytes();

    @BeforeAll
    static void start() throws Exception {
        // Its port becomes loginServerPort, so the server connects here while it starts.
        login = new ServerSocket(0);
        PATCH_PORT = freePort();
        RESOURCE_PORT = freePort();
        ADMIN_PORT = freePort();
        home = Files.createTempDirectory("patch");
        media = Files.createDirectories(home.resolve("media"));
        Files.createDirectories(media.resolve("text"));
        Files.write(media.resolve("text/note.txt"), content);
        Files.write(media.resolve("text/big.txt"), big);
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        previousMedia = MediaLocation.getMediaDir();
        System.setProperty("media", media.toString());
        // Called only after the media property is set; stop hands the saved folder back the same
        // way.
        MediaLocation.configure(null);
        // settings go through the namespace the server reads (it may be loaded already)
        Files.write(home.resolve("browser.cdx"), codex);
        Files.write(home.resolve("browser.exr"), executor);
        // repositoryDirectory is home, so the browser.cdx and browser.exr written above are the
        // files listed on a patch logon. With refreshResourceCodex on, codexListsChecksumAndSize
        // expects media/resource.cdx to exist once the server has started.
        String[] settings = { "codexName", home.resolve("browser.cdx").toString(), "handlesPatching", "true",
            "handlesResources", "true", "loginServerUrl", "127.0.0.1", "loginServerPort", "" + login.getLocalPort(),
            "maxUsers", "128", "patchServerUrl", "127.0.0.1", "patchServerPort", "" + PATCH_PORT, "patchServerPortRange", "8",
            "refreshResourceCodex", "true", "repositoryDirectory", home.toString(), "resCacheSize", "64",
            "resourceServerUrl", "127.0.0.1", "resourceServerPort", "" + RESOURCE_PORT, "resourceServerPortRange", "8",
            "worldName", "Default", "allowAdmin", "true", "adminPort", "" + ADMIN_PORT, "adminPortRange", "8",
            "hasDB", "true", "dbDriverClass", "org.postgresql.Driver", "dbConnect", "jdbc:postgresql",
            "dbHostname", "localhost", "dbDatabase", "musedb", "dbUser", "postgres", "dbPassword", "postgres" };
        PropertiesManager.addNamespace("patchServer", "Trimorph/server/patch.cfg", settings);
        for (int i = 0; i < settings.length; i += 2) {
            PropertiesManager.setProperty("patchServer", settings[i], settings[i + 1]);
        }
        db = DriverManager.getConnection("jdbc:postgresql://localhost/musedb", "postgres", "postgres");
        // Removes rows left by an earlier run that stopped part way, so the inserts with eid 9901
        // cannot clash.
        cleanDb();
        try (PreparedStatement st = db.prepareStatement("INSERT INTO player (eid, name, username, password) VALUES (?, ?, ?, ?)")) {
            st.setInt(1, 9901);
            st.setString(2, "PatchWiz");
            st.setString(3, "patchwiz");
            st.setString(4, "pw");
            st.executeUpdate();
        }
        // The WIZ and USER lines in adminPortStatus name this wizard and its player account.
        try (PreparedStatement st = db.prepareStatement("INSERT INTO entity (eid, name, iswizard, privilege) VALUES (?, ?, true, 0)")) {
            st.setInt(1, 9901);
            st.setString(2, "PatchWiz");
            st.executeUpdate();
        }
        // accept runs on its own thread because the PatchServer constructor runs on this one and
        // connects to the login socket. join waits at most ten seconds, after which registration
        // may still be null.
        Thread accept = new Thread(() -> {
            try {
                registration = login.accept();
            } catch (Exception e) {
            }
        });
        accept.start();
        server = new PatchServer(new String[0]);
        accept.join(10000);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void cleanDb() throws Exception {
        for (String table : new String[] { "player", "entity" }) {
            // The table name comes only from the fixed array, so the concatenated SQL names either
            // player or entity.
            try (PreparedStatement st = db.prepareStatement("DELETE FROM " + table + " WHERE eid = ?")) {
                st.setInt(1, 9901);
                st.executeUpdate();
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        registration.close();
        login.close();
        cleanDb();
        db.close();
        System.setProperty("user.home", oldHome);
        System.clearProperty("media");
        MediaLocation.configure(previousMedia);
    }

    /**
     * The CRC32 value is an unsigned 32-bit number held in a long, in the form Long.toHexString
     * prints for the codex and the accept message.
     */
    static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    @Test
    void codexListsChecksumAndSize() throws Exception {
        // For note.txt this is the CRC in hex, a comma, then 20, the hex form of its 32-byte
        // length.
        String line = Long.toHexString(crc(content)) + "," + Long.toHexString(content.length);
        assertTrue(new String(Files.readAllBytes(media.resolve("resource.cdx"))).contains("note.txt," + line));
    }

    @Test
    void clientFetchesResource() throws Exception {
        try (Socket s = new Socket("127.0.0.1", RESOURCE_PORT)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = connectResource(s, out);

            CDUResourceRequest request = new CDUResourceRequest();
            // Asks for up to 100000 bytes from offset 0; the 32-byte file comes back whole.
            request.set(0, 100000, "note.txt", (byte) 15);
            request.write(out, CDUPacket.PROTOCOL_VERSION);
            // A resource reply comes under type byte 9, which is read before create parses the
            // body.
            assertEquals(9, in.read());
            CDUResource resource = new CDUResource();
            resource.create(in);
            assertTrue(resource.resExists);
            assertEquals(content.length, resource.getResourceLength());
            assertEquals(crc(content), resource.checksum);

            // The same connection serves a second request; a missing file is answered with
            // resExists false and the connection stays open.
            request.set(0, 100000, "missing.txt", (byte) 15);
            request.write(out, CDUPacket.PROTOCOL_VERSION);
            assertEquals(9, in.read());
            resource.create(in);
            assertFalse(resource.resExists);
        }
    }

    static DataInputStream connectResource(Socket s, DataOutputStream out) throws Exception {
        // The timeout is set before the first read, so a missing greeting fails within ten
        // seconds.
        s.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertTrue(logOnResource(in, out, connectKey()).isAccepted());
        return in;
    }

    /**
     * The server speaks first, with type byte 79. The client answers with the key and gets an
     * acknowledgement under type 16, whose isAccepted tells whether the key matched.
     */
    static CDUResourceConnect logOnResource(DataInputStream in, DataOutputStream out, long key) throws Exception {
        assertEquals(79, in.read());
        CDUResourceConnect connect = new CDUResourceConnect();
        connect.set(key);
        connect.write(out, CDUPacket.PROTOCOL_VERSION);
        assertEquals(16, in.read());
        CDUResourceConnect ack = new CDUResourceConnect();
        ack.create(in);
        return ack;
    }

    /** The key the patch server last sent to the login server, which hands it to the clients. */
    static long connectKey() throws Exception {
        // loginClient is a private field of the server, so reflection is the only way to reach it;
        // its keep-alive timer holds the current key.
        java.lang.reflect.Field daemon = PatchServer.class.getDeclaredField("loginClient");
        daemon.setAccessible(true);
        return ((DaemonPatchServer) daemon.get(server)).getKeepAliveTimer().getCurrentKey();
    }

    @Test
    void resourceLogonWithAnotherKeyRefused() throws Exception {
        try (Socket s = new Socket("127.0.0.1", RESOURCE_PORT)) {
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            // One more than the current key is not the current key, so the acknowledgement must
            // refuse.
            assertFalse(logOnResource(in, new DataOutputStream(s.getOutputStream()), connectKey() + 1).isAccepted());
        }
    }

    /**
     * The same exchange as logOnResource but on the patch port: greeting 79, then a CDUPatch with
     * version browser 1.0 and the key, then an acknowledgement under type 14.
     */
    static CDUPatch logOn(DataInputStream in, DataOutputStream out, long key) throws Exception {
        assertEquals(79, in.read());
        CDUPatch login = new CDUPatch();
        login.set(new VersionTag("browser", "1.0"), key);
        login.write(out, CDUPacket.PROTOCOL_VERSION);
        assertEquals(14, in.read());
        CDUPatch ack = new CDUPatch();
        ack.create(in);
        return ack;
    }

    @Test
    void requestLongerThanTheServerBufferGetsOneBufferFull() throws Exception {
        try (Socket s = new Socket("127.0.0.1", RESOURCE_PORT)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = connectResource(s, out);
            CDUResourceRequest request = new CDUResourceRequest();
            // Asks for 200000 bytes of the 150000-byte file; the reply holds exactly 100000 bytes.
            request.set(0, 200000, "big.txt", (byte) 15);
            request.write(out, CDUPacket.PROTOCOL_VERSION);
            assertEquals(9, in.read());
            CDUResource resource = new CDUResource();
            resource.create(in);
            assertTrue(resource.resExists);
            assertEquals(100000, resource.getResourceLength());
        }
    }

    @Test
    void offsetOutsideTheResourceIsAnswered() throws Exception {
        try (Socket s = new Socket("127.0.0.1", RESOURCE_PORT)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = connectResource(s, out);
            CDUResourceRequest request = new CDUResourceRequest();
            // An offset of -1 lies before the start of the file; it gets a reply with resExists
            // false rather than a dropped connection.
            request.set(-1, 100000, "note.txt", (byte) 15);
            request.write(out, CDUPacket.PROTOCOL_VERSION);
            assertEquals(9, in.read());
            CDUResource resource = new CDUResource();
            resource.create(in);
            assertFalse(resource.resExists);
        }
    }

    @Test
    void noResourceAfterARejectedPatchLogon() throws Exception {
        try (Socket s = new Socket("127.0.0.1", PATCH_PORT)) {
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // 0, the key before the server's first one, is no key either
            CDUPatch ack = logOn(in, out, 0L);
            assertFalse(ack.isAccepted());

            CDUResourceRequest request = new CDUResourceRequest();
            request.set(0, 100000, "browser.cdx", (byte) 13);
            // After the refused logon the server drops the connection. Depending on timing, either
            // the write fails with SocketException or the read sees end of stream, and both count
            // as -1.
            int next;
            try {
                request.write(out, CDUPacket.PROTOCOL_VERSION);
                next = in.read();
            } catch (java.net.SocketException closed) {
                next = -1;
            }
            assertEquals(-1, next);
        }
    }

    @Test
    void clientPatches() throws Exception {
        try (Socket s = new Socket("127.0.0.1", PATCH_PORT)) {
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            CDUPatch ack = logOn(in, out, connectKey());
            // The accept message is the version, followed by each repository file name and its CRC
            // in hex, all separated by commas.
            assertEquals("1.0,browser.cdx," + Long.toHexString(crc(codex)) + ",browser.exr,"
                    + Long.toHexString(crc(executor)), ack.getAcceptMsg());

            CDUResourceRequest request = new CDUResourceRequest();
            request.set(0, 100000, "browser.cdx", (byte) 13);
            request.write(out, CDUPacket.PROTOCOL_VERSION);
            assertEquals(9, in.read());
            CDUResource resource = new CDUResource();
            resource.create(in);
            assertTrue(resource.resExists);
            // served as a zip archive holding the file
            java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                    new java.io.ByteArrayInputStream(resource.getResource(), 0, resource.getResourceLength()));
            assertEquals("browser.cdx", zip.getNextEntry().getName());
            assertEquals(new String(codex), new String(zip.readAllBytes()));
        }
    }

    @Test
    void adminPortStatus() throws Exception {
        try (Socket s = new Socket("127.0.0.1", ADMIN_PORT)) {
            s.setSoTimeout(10000);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // The admin protocol is line based: language, wizard name, user and password, after
            // which the server answers 200 Logged In.
            out.println("LANG en");
            out.println("WIZ PatchWiz");
            out.println("USER patchwiz");
            out.println("PASS pw");
            assertEquals("200 Logged In", in.readLine());
            out.println("status ver");
            // status ver gives a status line, then the server's version string on a line of its
            // own.
            assertEquals("200 Command OK", in.readLine());
            assertEquals(server.getVersion(), in.readLine());
        }
    }
}
