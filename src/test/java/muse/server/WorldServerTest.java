/*
 * Starts one world server process for all tests and shares it through static fields. The test
 * itself acts as the login server on an ephemeral port: it accepts the world's registration, then
 * announces each client with a key that the client must present. A daemon thread queues every
 * later control packet from the world in events, and tests poll that queue for connect and
 * disconnect notices. Client connects, sends a CDUConnect and reads the reply, then uses next to
 * pick packets by id and skip the rest. The world allows one player at a time, so each test relies
 * on earlier clients having left.
 */
package muse.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import muse.bsp.compile.TestWorld;
import muse.entity.PlayerMind;
import muse.entity.SystemInterface;
import muse.entity.event.LabelEvent;
import muse.locale.Cell;
import muse.net.CDUConnect;
import muse.net.CDUControl;
import muse.net.CDUImport;
import muse.net.CDUInterEntity;
import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUResource;
import muse.net.CDUResourceRequest;
import muse.net.CDUServerControl;
import muse.util.VersionTag;
import muse.util.character.StaticSkinCore;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * A world server process on a world compiled by LocaleCompiler2. The test plays the login server
 * (the world registers and is told of each coming client) and the clients: one enters, types a
 * command and fetches a sound and a cell; refusals for an unknown key, an old client and a full world; a
 * client that never answers pings is dropped; the IRC bot joins the locale's channel and logs it.
 */
public class WorldServerTest {
    static int loginPort, worldPort;
    static final String BOT = "wb" + (1000 + new java.util.Random().nextInt(9000));
    static Path dir;
    static Process world, irc;
    static ServerSocket loginListener;
    static Socket login;
    static DataOutputStream loginOut;
    /**
     * Filled only by the reader thread started in start; tests take from it with poll.
     */
    static final BlockingQueue<CDUServerControl> events = new LinkedBlockingQueue<>();
    /**
     * The exact bytes served as bell.wav (10 of them), so the length of the fetched resource can
     * be compared.
     */
    static final byte[] sound = "RIFF-sound".getBytes();
    static int udpPort;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("world");
        // The world is compiled without the database, and the server below is started with -nosql
        // as well.
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", TestWorld.write(dir).toString(), "-nosql", "-wn", "testworld");
        Path media = dir.resolve("media/prod");
        Files.createDirectories(media.resolve("skins"));
        Files.copy(new File("media/prod/skins/noskin.dma").toPath(), media.resolve("skins/noskin.dma"));
        Files.createDirectories(media.resolve("sounds"));
        Files.write(media.resolve("sounds/bell.wav"), sound);
        loginListener = new ServerSocket(0);
        loginPort = loginListener.getLocalPort();
        worldPort = freePort();
        udpPort = freePort();
        Path cfg = dir.resolve("home/Trimorph/server/world.cfg");
        Files.createDirectories(cfg.getParent());
        // maxPlayers=1 makes the second player in enterTypeAndFetch be refused; loginServerPort
        // points the world at this test's listener.
        Files.write(cfg, ("locale=" + TestWorld.LOCALE_ID + "\nworldName=testworld\nloginServerPort=" + loginPort
                + "\nclientTCPPort=" + worldPort + "\nadminPort=" + freePort() + "\nmaxPlayers=1\nhasIRC=true\nircServer=127.0.0.1"
                + "\nIRCBotNick=" + BOT + "\nclientUDPPort=" + udpPort + "\n").getBytes());
        startIrcServer();

        new PacketFactory(4, 4, 8);
        new EntityEventFactory(50);
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + dir.resolve("home"), "-Dmedia=" + media, "-Djava.awt.headless=true",
                "muse.server.Main", "-nosql"));
        world = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("world.out").toFile()).start();

        // the world registers like at a login server
        loginListener.setSoTimeout(60000);
        // Waits up to 60 s for the world to connect to the login port.
        login = loginListener.accept();
        DataInputStream in = new DataInputStream(new BufferedInputStream(login.getInputStream()));
        loginOut = new DataOutputStream(new BufferedOutputStream(login.getOutputStream()));
        // Each packet starts with its id byte, which is read here; create reads the rest. 12 is
        // the id the world's control packets carry.
        assertEquals(12, in.read());
        CDUServerControl info = new CDUServerControl();
        info.create(in);
        assertEquals(CDUServerControl.WORLD_INFO, info.subType);
        CDUServerControl ack = new CDUServerControl();
        ack.set(0, 0, -1, CDUServerControl.WORLD_INFO_ACK);
        ack.write(loginOut, (byte) 0);
        loginOut.flush();
        Thread reader = new Thread(() -> {
            try {
                // Queues control packets as long as each begins with id 12. Any other byte, or the
                // socket closing in stop, ends the thread. It is a daemon thread, so it never
                // keeps the JVM alive.
                while (in.read() == 12) {
                    CDUServerControl event = new CDUServerControl();
                    event.create(in);
                    events.add(event);
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Binds an ephemeral port only to learn a number the system reports free, then releases it for
     * the server to use.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * An IRC server on the port the bot uses (6667), with the password of the default settings;
     * one already running there is used as it is.
     */
    static void startIrcServer() throws Exception {
        // A successful connection means an IRC server already listens on 6667; it is used as it is
        // and irc stays null, so stop leaves it running.
        try (Socket probe = new Socket("127.0.0.1", 6667)) {
            return;
        } catch (IOException free) {
        }
        Path conf = dir.resolve("ngircd.conf");
        // Listens on loopback only, with the password of the world server's default settings, and
        // with PAM, ident and DNS turned off.
        Files.write(conf, List.of("[Global]", "Name = irc.test", "Info = test", "Listen = 127.0.0.1", "Ports = 6667",
                "Password = password", "PidFile = " + dir.resolve("ngircd.pid"), "[Options]", "PAM = no", "Ident = no", "DNS = no"));
        irc = new ProcessBuilder("ngircd", "-n", "-f", conf.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("ngircd.out").toFile()).start();
        // Waits up to 50 × 100 ms = 5 s for the new server to accept a connection.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", 6667)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (irc != null) {
            irc.destroy();
        }
        // waitFor bounds the wait at 20 s; closing the login socket afterwards also ends the
        // reader thread.
        world.destroy();
        world.waitFor(20, TimeUnit.SECONDS);
        login.close();
        loginListener.close();
    }

    /** The login server's notice of a coming client. */
    static void announce(String user, long key) throws Exception {
        CDULogin notice = new CDULogin();
        // The key is written as both world key and session id; Client then connects with the same
        // key, and an unannounced key is refused, as refusals checks.
        notice.set(0, 0, -1, 0);
        notice.status = 2;
        notice.message = "";
        notice.worldName = "testworld";
        notice.uiLanguage = "en";
        notice.username = user;
        notice.password = user;
        notice.patchURL = notice.worldURL = notice.resourceURL = "";
        notice.worldKey = key;
        notice.sessionid = key;
        notice.write(loginOut, (byte) 0);
        loginOut.flush();
    }

    /** A player connected to a world server (the game's world tests use it too). */
    public static class Client {
        public Socket socket;
        public DataInputStream in;
        public DataOutputStream out;
        public CDUConnect reply = new CDUConnect();

        Client(String user, long key, String version) throws Exception {
            this(worldPort, user, key, version, "");
        }

        /** credentials: "user:password" when the world server skips the login server */
        public Client(int port, String user, long key, String version, String credentials) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(20000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            PlayerMind player = new PlayerMind();
            player.initPropertyInfo();
            player.createProperties();
            player.setEntityName(user);
            StaticSkinCore skin = new StaticSkinCore();
            skin.setID("noskin");
            SystemInterface.getInstance().getProperty(player, "skin").setValue(player, skin.createDefaultSkin());
            CDUConnect connect = new CDUConnect();
            connect.set(0, 0, -1, 0, new VersionTag("browser", version));
            connect.player = player;
            connect.key = key;
            connect.message = "HI";
            // The ircServer field carries the credentials; it is empty when the login server
            // announced the client.
            connect.ircServer = credentials;
            connect.uiLanguage = "en";
            send(connect);
            // 15 is the id byte of the CDUConnect reply, which comes before its body.
            assertEquals(15, in.read());
            reply.create(in);
        }

        public void send(CDUPacket packet) throws IOException {
            packet.write(out, CDUPacket.PROTOCOL_VERSION);
            out.flush();
        }

        /** The next packet with the given PID; others are read and dropped. */
        CDUPacket next(int pid) throws IOException {
            // read returns -1 at end of stream, which becomes IOException. Every other packet is
            // parsed in full, so the stream stays at a packet boundary. With pid -1 nothing
            // matches, so the loop reads until the connection ends.
            while (true) {
                int read = in.read();
                if (read < 0) {
                    throw new IOException("closed");
                }
                CDUPacket packet = PacketFactory.getPacket((short) read);
                packet.create(in);
                if (read == pid) {
                    return packet;
                }
            }
        }
    }

    @Test
    void enterTypeAndFetch() throws Exception {
        announce("alice", 11L);
        Client alice = new Client("alice", 11L, "2.5.0");
        try {
            assertEquals("Welcome.", alice.reply.message);
            assertEquals(TestWorld.LOCALE_ID, alice.reply.localeEID);
            // The login server must be told of the player within 20 s.
            CDUServerControl connected = events.poll(20, TimeUnit.SECONDS);
            assertEquals(CDUServerControl.PLAYER_CONNECT, connected.subType);

            CDUControl ready = new CDUControl();
            ready.set(0, alice.reply.localeEID, -1, (byte) 1);
            ready.subParam = 2;
            alice.send(ready);
            CDUImport typed = new CDUImport();
            typed.set(0, 256, -1, CDUImport.OTHER);
            // The typed line travels as bytes in an OTHER import packet to entity 256. The answer
            // arrives in packet 6 as a label event, 1 for the one client.
            typed.skinByteCode = ".status CLIENT_COUNT".getBytes();
            alice.send(typed);
            CDUInterEntity chat = (CDUInterEntity) alice.next(6);
            assertEquals("1", ((LabelEvent) chat.getEvent()).label);

            CDUResourceRequest request = new CDUResourceRequest();
            request.set(0, 100000, "bell.wav", CDUResourceRequest.SOUND);
            request.receivingEntity = 256;
            alice.send(request);
            // Packet 9 carries the resource; its length must equal the 10 bytes written to
            // bell.wav in start.
            CDUResource resource = (CDUResource) alice.next(9);
            assertEquals("bell.wav", resource.resName);
            assertEquals(sound.length, resource.getResourceLength());
            // a cell of the world, gzip-compressed as the client reads a cell file
            request.set(0, 100000, "0", CDUResourceRequest.CELL);
            request.receivingEntity = 256;
            alice.send(request);
            resource = (CDUResource) alice.next(9);
            // The test passes if Cell.read parses the inflated bytes without an exception.
            new Cell().read(new DataInputStream(new GZIPInputStream(
                    new ByteArrayInputStream(resource.getResource(), 0, resource.getResourceLength()))));

            // the world is full while alice is in
            announce("bob", 12L);
            // With maxPlayers=1 and alice still connected, bob's announced login fails.
            assertEquals("Login refused: the world is full.", new Client("bob", 12L, "2.5.0").reply.message);
        } finally {
            alice.socket.close();
        }
    }

    @Test
    void udpPingIsAnsweredToItsSender() throws Exception {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            socket.setSoTimeout(20000);
            CDUControl ping = new CDUControl();
            ping.set(0, 256, -1, (byte) 26);
            ping.pingRequestTime = 42L;
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            ping.write(new DataOutputStream(bytes), CDUPacket.PROTOCOL_VERSION);
            java.net.DatagramPacket answer = new java.net.DatagramPacket(new byte[1500], 1500);
            // More pings than the server's pool of 200 datagrams could hold if each one kept any.
            for (int i = 0; i < 150; i++) {
                // Each ping waits for its answer before the next is sent, so at most one is in
                // flight.
                socket.send(new java.net.DatagramPacket(bytes.toByteArray(), bytes.size(), java.net.InetAddress.getLoopbackAddress(), udpPort));
                socket.receive(answer);
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(answer.getData(), 0, answer.getLength()));
            // 10 is the id byte of the CDUControl answer; it must have subtype 27 and carry the
            // request time 42 unchanged.
            assertEquals(10, in.read());
            CDUControl pong = new CDUControl();
            pong.create(in);
            assertEquals(27, pong.subType);
            assertEquals(42L, pong.pingRequestTime);
        }
    }

    @Test
    void ircBotJoinsLocaleChannel() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 6667)) {
            s.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            out.print("PASS password\r\nNICK watcher\r\nUSER w 0 * :w\r\n");
            out.flush();
            String welcome = in.readLine();
            // Reads until the registration reply 001, an ERROR line, or end of stream.
            while (welcome != null && !welcome.contains(" 001 ") && !welcome.startsWith("ERROR")) {
                welcome = in.readLine();
            }
            // an IRC server started outside the test must take the settings' password (see README)
            Assumptions.assumeTrue(welcome != null && welcome.contains(" 001 "), "IRC server on 6667 refused: " + welcome);
            out.print("JOIN #test\r\n");
            out.flush();
            String names = "";
            // Asks for the channel's names once a second, up to 30 times. Each reply ends with a
            // 366 line, and names keeps the last 353 line, which lists the members.
            for (int i = 0; i < 30 && !names.contains(BOT); i++) {
                Thread.sleep(1000);
                out.print("NAMES #test\r\n");
                out.flush();
                String line;
                while (!(line = in.readLine()).contains(" 366 ")) {
                    if (line.contains(" 353 ")) {
                        names = line;
                    }
                }
            }
            assertTrue(names.contains(BOT), names);
            out.print("PRIVMSG #test :hello bot\r\n");
            out.flush();
            Path log = dir.resolve("irc_test.log");
            // The world writes the channel log as irc_test.log in its working directory. The loop
            // waits up to 50 × 100 ms for the line to appear, and the entry must hold the nick and
            // the text separated by a tab.
            for (int i = 0; i < 50 && !(Files.exists(log) && new String(Files.readAllBytes(log)).contains("hello bot")); i++) {
                Thread.sleep(100);
            }
            assertTrue(new String(Files.readAllBytes(log)).contains("watcher\thello bot"));
        }
    }

    @Test
    void refusals() throws Exception {
        // Key 99 was never announced.
        assertEquals("Login refused: the login server did not announce this connection.",
                new Client("carol", 99L, "2.5.0").reply.message);
        announce("dave", 13L);
        Client old = new Client("dave", 13L, "1.0.0");
        assertEquals("Login refused: this client version is too old, please update.", old.reply.message);
        // The refusal carries locale id 0.
        assertEquals(0, old.reply.localeEID);
    }

    @Test
    void silentClientDropped() throws Exception {
        Thread.sleep(2000); // a player who left before has gone
        // Drops the notices of earlier tests, so the disconnect found below is erin's.
        events.clear();
        announce("erin", 14L);
        Client erin = new Client("erin", 14L, "2.5.0");
        assertEquals("Welcome.", erin.reply.message);
        // four pings 15 s apart go unanswered; then the server closes and tells the login server
        erin.socket.setSoTimeout(100000);
        try {
            while (true) {
                erin.next(-1);
            }
        } catch (IOException | RuntimeException closed) {
            // SocketException or EOF when the server drops the client
        }
        CDUServerControl event;
        // Skips other notices until PLAYER_DISCONNECT, waiting up to 20 s for each.
        do {
            event = events.poll(20, TimeUnit.SECONDS);
        } while (event != null && event.subType != CDUServerControl.PLAYER_DISCONNECT);
        assertEquals(510, event.eventType);
        erin.socket.close();
    }
}
