/*
 * Runs a real LoginManager against a local PostgreSQL database and talks to it over sockets, the
 * way world servers and clients do. start picks two free ports and points user.home at a temporary
 * folder whose hosts file allows only 127.0.0.1. It then writes the settings into the loginServer
 * namespace, adds a guest account, starts the manager and registers one world through the server
 * port. That socket stays open in world for the whole class, so later tests can read what the
 * server sends to the world. The ask helpers send one CDULogin and read back one reply. stop
 * closes the world socket, shuts the manager down and deletes the guest row.
 */
package muse.server.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUServerControl;
import muse.util.PropertiesManager;

/**
 * The login server with its database: a world registers, a client gets the world list, logs in
 * and the world is told; a wrong password is refused; a login to a login server that no world
 * server has joined is refused; a host the hosts file does not allow is refused on both ports.
 */
class LoginServerTest {
    /**
     * Chosen once in start. loginWithNoWorldServerRefused points the settings at other ports and
     * then writes these values back.
     */
    static int SERVER_PORT, CLIENT_PORT;
    static Path home;
    static String oldHome;
    static LoginManager manager;
    static Connection db;
    /**
     * The registered world's connection, open from start to stop; worldListAndLogin reads the
     * login notice from it.
     */
    static Socket world;

    @BeforeAll
    static void start() throws Exception {
        SERVER_PORT = freePort();
        CLIENT_PORT = freePort();
        home = Files.createTempDirectory("login");
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve("muse/server"));
        Files.writeString(home.resolve("muse/server/hosts.allowed"), "ALLOW 127.0.0.1\n");
        // settings go through the namespace the server reads (it may be loaded already)
        String[] settings = { "dbConnect", "jdbc:postgresql", "dbHostname", "localhost", "dbDatabase", "musedb",
            "dbUser", "postgres", "dbPassword", "postgres", "dbDriverClass", "org.postgresql.Driver",
            "uiLanguages", "en", "allowGuests", "1", "serverPort", "" + SERVER_PORT, "clientPort", "" + CLIENT_PORT,
            "adminPort", "5505", "adminPortRange", "16", "hasDB", "true",
            "logName", new File(home.toFile(), "login.log").getPath() };
        PropertiesManager.addNamespace("loginServer", "Trimorph/server/login.cfg", settings);
        // The array alternates key and value, so i steps by two and settings[i + 1] is the value
        // for settings[i].
        for (int i = 0; i < settings.length; i += 2) {
            PropertiesManager.setProperty("loginServer", settings[i], settings[i + 1]);
        }
        db = DriverManager.getConnection("jdbc:postgresql://localhost/musedb", "postgres", "postgres");
        // Deleting before inserting lets a run start cleanly after one that ended before stop
        // could remove the account.
        try (PreparedStatement st = db.prepareStatement("DELETE FROM guest WHERE username = ?")) {
            st.setString(1, "logintest");
            st.executeUpdate();
        }
        try (PreparedStatement st = db.prepareStatement(
                "INSERT INTO guest (username, password) VALUES (?, ?)")) {
            st.setString(1, "logintest");
            st.setString(2, "secret");
            st.executeUpdate();
        }
        // Created only after the settings and the account are in place; the registration below
        // connects to the serverPort it was given.
        manager = new LoginManager(false);

        // a world server registers the way LoginServerLink does
        world = connect(SERVER_PORT);
        WorldServerInfo info = new WorldServerInfo();
        info.worldName = "TestWorld";
        info.spare = "";
        info.ip = "127.0.0.1";
        info.port = 5250;
        info.maxUsers = 8;
        CDUServerControl control = new CDUServerControl();
        control.set(256, 0, -1, CDUServerControl.WORLD_INFO);
        control.infoData = info;
        DataOutputStream out = new DataOutputStream(world.getOutputStream());
        control.write(out, (byte) 0);
        out.flush();
        DataInputStream in = new DataInputStream(new BufferedInputStream(world.getInputStream()));
        // Each packet is preceded by a type byte that create does not consume; the acknowledgement
        // must arrive under type 12.
        assertEquals(12, in.read());
        CDUServerControl ack = new CDUServerControl();
        ack.create(in);
        assertEquals(CDUServerControl.WORLD_INFO_ACK, ack.subType);
    }

    @AfterAll
    static void stop() throws Exception {
        world.close();
        manager.shutdown();
        try (PreparedStatement st = db.prepareStatement("DELETE FROM guest WHERE username = ?")) {
            st.setString(1, "logintest");
            st.executeUpdate();
        }
        db.close();
        System.setProperty("user.home", oldHome);
    }

    /**
     * Binding port 0 makes the system pick a free port. Closing the socket releases it, so the
     * server can bind it later.
     */
    static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Tries up to 51 times, sleeping 100 ms after each refusal (about five seconds in all) while
     * the server's listener may still be starting. The 51st refusal is rethrown. The ten-second
     * read timeout makes a missing reply fail the test instead of hanging it.
     */
    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(10000);
                return s;
            } catch (java.net.ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static CDULogin ask(byte status, String user, String password) throws Exception {
        // Uses the shared manager's client port and the world registered in start.
        return ask(CLIENT_PORT, "TestWorld", status, user, password);
    }

    static CDULogin ask(int port, String worldName, byte status, String user, String password) throws Exception {
        try (Socket s = connect(port)) {
            return ask(s, worldName, status, user, password);
        }
    }

    /**
     * Every string field is filled, with empty strings where unused, before writing. The reply is
     * then read as type byte 13 followed by a CDULogin body.
     */
    static CDULogin ask(Socket s, String worldName, byte status, String user, String password) throws Exception {
        CDULogin login = new CDULogin();
        login.status = status;
        login.message = "";
        login.worldName = worldName;
        login.uiLanguage = "en";
        login.username = user;
        login.password = password;
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        login.write(out, CDUPacket.PROTOCOL_VERSION);
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(13, in.read());
        CDULogin reply = new CDULogin();
        reply.create(in);
        return reply;
    }

    @Test
    void worldListAndLogin() throws Exception {
        CDULogin list = ask(CDULogin.LIST_OF_WORLDS_REQUEST, "", "");
        assertEquals(CDULogin.LIST_OF_WORLDS_RESPONSE, list.status);
        // Each list entry starts with the world's address and name, then 0, then the maxUsers
        // value 8 given at registration; the rest of the entry is not checked.
        assertTrue(list.message.startsWith("127.0.0.1|TestWorld|0|8|"), list.message);

        CDULogin reply = ask(CDULogin.LOGIN_REQUEST, "logintest", "secret");
        // On failure the reply's message is shown as the assertion text.
        assertEquals(CDULogin.LOGIN_ACCEPTED, reply.status, reply.message);
        // An accepted reply carries the address and port that the world registered with in start.
        assertEquals("127.0.0.1", reply.worldURL);
        assertEquals(5250, reply.worldPort);
        assertEquals("NONE", reply.patchURL);

        // the world server is told of the coming client, with the same key
        DataInputStream in = new DataInputStream(world.getInputStream());
        assertEquals(13, in.read());
        CDULogin notice = new CDULogin();
        notice.create(in);
        assertEquals(reply.worldKey, notice.worldKey);
        assertEquals("logintest", notice.username);
    }

    @Test
    void silentClientDoesNotHoldTheNext() throws Exception {
        // a client connects and sends nothing; the client after it still gets its answer
        try (Socket silent = connect(CLIENT_PORT); Socket s = connect(CLIENT_PORT)) {
            // Thirty seconds, three times the timeout connect sets, leaves room for any delay the
            // silent socket causes before this answer.
            s.setSoTimeout(30000);
            CDULogin list = ask(s, "TestWorld", CDULogin.LIST_OF_WORLDS_REQUEST, "", "");
            assertEquals(CDULogin.LIST_OF_WORLDS_RESPONSE, list.status);
        }
    }

    @Test
    void wrongPasswordRefused() throws Exception {
        CDULogin reply = ask(CDULogin.LOGIN_REQUEST, "logintest", "wrong");
        assertEquals(CDULogin.LOGIN_REJECTED, reply.status);
        // The refusal text is compared exactly, so any change to the server's wording breaks this
        // test.
        assertEquals("Login failed: wrong user name or password.", reply.message);
    }

    @Test
    void loginWithNoWorldServerRefused() throws Exception {
        // a second login server that no world server has joined; a login naming no world is
        // refused once the wait for a world server ends
        PropertiesManager.setProperty("loginServer", "serverPort", "" + freePort());
        int clientPort = freePort();
        PropertiesManager.setProperty("loginServer", "clientPort", "" + clientPort);
        LoginManager empty = new LoginManager(false);
        try {
            CDULogin reply = ask(clientPort, "", CDULogin.LOGIN_REQUEST, "logintest", "secret");
            assertEquals(CDULogin.LOGIN_REJECTED, reply.status);
            // The two spaces come from the empty world name placed between "world" and "is".
            assertEquals("The world  is not available.", reply.message);
        } finally {
            // Runs whatever the outcome: it stops the extra manager and writes back the ports that
            // start stored in the namespace.
            empty.shutdown();
            PropertiesManager.setProperty("loginServer", "serverPort", "" + SERVER_PORT);
            PropertiesManager.setProperty("loginServer", "clientPort", "" + CLIENT_PORT);
        }
    }

    @Test
    void hostNotAllowedRefused() throws Exception {
        for (int port : new int[] { SERVER_PORT, CLIENT_PORT }) {
            try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0)) {
                s.setSoTimeout(5000);
                // A read of -1 means the server closed the connection without sending anything; if
                // nothing arrived at all, the timeout would throw instead.
                assertEquals(-1, s.getInputStream().read(), "port " + port + " closes the connection");
            }
        }
    }
}
