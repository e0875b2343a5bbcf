/*
 * Compiles a small test world renamed to cemetery once for the class, installs the client media
 * beside it, and for each test starts muse.server.Main as a child JVM with its own home and
 * settings. The test itself plays the login server: it accepts the world's registration,
 * acknowledges it and announces a player, then connects to the world as that player and sends it a
 * ready control. Script messages to KVSGame are built by send, and logWith polls the server log
 * for the lines that prove each step. One test checks setup, profile and taunt; the other ends a
 * timed game and watches the HUD messages and the score post.
 */
package media.prod.kvs.scripts.generic.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kvsscoresite.ScoreSite;
import media.prod.kvs.scripts.LauncherTest;
import muse.bsp.compile.TestWorld;
import muse.net.CDUConnect;
import muse.net.CDUControl;
import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUServerControl;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;
import muse.util.serial.ReflectiveDataOutput;

/**
 * A dedicated world server runs the game's world scripts on a compiled test world named cemetery;
 * the test plays the login server and a player who enters, which makes the game set itself up, then
 * sends its profile and a taunt; with a short limit in the game settings the game ends for the player.
 */
class WorldServerTest {

    /**
     * Static because the BeforeAll method fills it; both tests share the compiled world and media,
     * while each Game gets its own subfolder.
     */
    @TempDir
    static Path dir;

    private static int freePort() throws Exception {
        // Port 0 makes the system pick an unused port; the socket is closed before the number is
        // handed to the world, which binds it itself.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A script control for the world script KVSGame, with ints and strings as its data. */
    private static void send(DataOutputStream out, CDUConnect client, int control, Object... data) throws Exception {
        CDUControl packet = new CDUControl();
        packet.set(client.clientID, client.localeEID, -1, CDUControl.SCRIPT);
        packet.setScript("KVSGame", control);
        ReflectiveDataOutput writer = new ReflectiveDataOutput(packet.bos);
        for (Object value : data) {
            // Integers go out as ints and everything else is cast to String, so any other type
            // throws ClassCastException.
            if (value instanceof Integer) {
                writer.writeInt((Integer) value);
            } else {
                writer.writeString((String) value);
            }
        }
        packet.write(out, CDUPacket.PROTOCOL_VERSION);
        out.flush();
    }

    @BeforeAll
    static void compileWorld() throws Exception {
        Path lc2 = TestWorld.write(dir);
        // Renamed so the compiled world matches worldName=cemetery in world.cfg and the cemetery
        // mission scripts the log is checked for.
        Files.writeString(lc2, Files.readString(lc2).replace("localeName: testworld", "localeName: cemetery"));
        LauncherTest.install(dir);
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql", "-wn", "cemetery");
        // The factories are made once per JVM; PacketFactory.getPacket in the end-game test needs
        // them, and another test may have created them already.
        if (!PacketFactory.isCreated()) {
            new PacketFactory(4, 4, 8);
            new EntityEventFactory(50);
        }
    }

    /**
     * The world server on the compiled world, run under its own home folder with the given game
     * settings (kvs_game.cfg), the login server it registers at, and the player alice entering it.
     */
    private static final class Game implements AutoCloseable {
        final Process world;
        final ServerSocket loginListener;
        Socket login;
        muse.server.WorldServerTest.Client client;
        final Path log;

        Game(String name, String gameSettings) throws Exception {
            // Each game runs in dir/name, so two games keep their own home, logs and world.out.
            Path run = dir.resolve(name);
            Path cfg = run.resolve("home/Trimorph/server/world.cfg");
            Files.createDirectories(cfg.getParent());
            // Without settings no kvs_game.cfg is written at all.
            if (gameSettings != null) {
                Files.writeString(cfg.resolveSibling("kvs_game.cfg"), gameSettings);
            }
            int worldPort = freePort();
            loginListener = new ServerSocket(0);
            // loginServerPort is the listener above, so the world registers with this test;
            // clientTCPPort is where the player connects.
            Files.writeString(cfg, "metaworld=kvs\nlocale=" + TestWorld.LOCALE_ID + "\nworldName=cemetery\nloginServerPort="
                    + loginListener.getLocalPort() + "\nclientTCPPort=" + worldPort + "\nadminPort=" + freePort() + "\n");
            List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "-Duser.home=" + run.resolve("home"), "-Duser.dir=" + run, "-Dmedia=" + dir.resolve("media/prod"),
                    "-Djava.awt.headless=true", "muse.server.Main", "-nosql", "-noirc");
            world = new ProcessBuilder(command).directory(run.toFile()).redirectErrorStream(true)
                    .redirectOutput(run.resolve("world.out").toFile()).start();
            log = run.resolve("logs/server.log");
            try {
                enter(worldPort);
            } catch (Exception | Error e) {
                // Assertion failures are Errors, so both kinds close the sockets and kill the
                // world before the constructor fails; try-with-resources never calls close on an
                // object that was not built.
                close();
                throw e;
            }
        }

        private void enter(int worldPort) throws Exception {
            // the world registers at the login server, which tells it of the coming player
            loginListener.setSoTimeout(60000);
            // accept gives up with SocketTimeoutException once the 60 seconds set above pass
            // without the world registering.
            login = loginListener.accept();
            DataInputStream loginIn = new DataInputStream(new BufferedInputStream(login.getInputStream()));
            DataOutputStream loginOut = new DataOutputStream(new BufferedOutputStream(login.getOutputStream()));
            // The byte read here is the packet's signature; create then reads the rest of the
            // world's server-control packet, as the HUD loop below also does.
            assertEquals(12, loginIn.read());
            new CDUServerControl().create(loginIn);
            CDUServerControl ack = new CDUServerControl();
            ack.set(0, 0, -1, CDUServerControl.WORLD_INFO_ACK);
            ack.write(loginOut, (byte) 0);
            CDULogin notice = new CDULogin();
            notice.set(0, 0, -1, 0);
            notice.status = 2;
            notice.message = "";
            notice.worldName = "cemetery";
            notice.uiLanguage = "en";
            notice.username = notice.password = "alice";
            notice.patchURL = notice.worldURL = notice.resourceURL = "";
            // The name and the 11 given here are the ones the client below connects with.
            notice.worldKey = notice.sessionid = 11L;
            notice.write(loginOut, (byte) 0);
            loginOut.flush();

            client = new muse.server.WorldServerTest.Client(worldPort, "alice", 11L, "2.5.0", "");
            assertEquals("Welcome.", client.reply.message);
            CDUControl ready = new CDUControl();
            ready.set(0, client.reply.localeEID, -1, (byte) 1);
            ready.subParam = 2;
            client.send(ready);
        }

        /** The server log once it holds the text, or after the given seconds. */
        String logWith(String text, int seconds) throws Exception {
            String found = "";
            // seconds * 2 polls of 500 ms, so logWith(text, 30) waits at most 60 polls, about 30
            // seconds; the last read is returned whether or not it holds the text, for the
            // caller's assertion to show.
            for (int i = 0; i < seconds * 2 && !found.contains(text); i++) {
                Thread.sleep(500);
                found = Files.exists(log) ? Files.readString(log) : "";
            }
            return found;
        }

        public void close() throws Exception {
            try {
                // The fields may still be null when enter failed part way, since close is also
                // called from the constructor.
                if (client != null) {
                    client.socket.close();
                }
                if (login != null) {
                    login.close();
                }
                loginListener.close();
            } finally {
                // In finally so the world is killed even if closing a socket throws.
                world.destroyForcibly().waitFor();
            }
        }
    }

    @Test
    void setsUpTheGameWhenAPlayerEnters() throws Exception {
        try (Game game = new Game("setup", null)) {
            // Waits up to 30 seconds for the mission scripts, then 2 more seconds before reading
            // the whole log once.
            game.logWith("Loading mission scripts for cemetery", 30);
            Thread.sleep(2000);
            String text = Files.readString(game.log);
            assertTrue(text.contains("Initializing the main world script") && text.contains("KVSGame: New player - alice")
                    && text.contains("Loading mission scripts for cemetery"), text);

            // the player's profile (as ControlVoiceOver sends it), then a taunt (as the HUD sends it)
            send(game.client.out, game.client.reply, 7, 2, "alice", "spenny", 2);
            // Control 8 carries an int and the name, after control 7's int, two strings and int;
            // the log is then polled for up to 20 seconds.
            send(game.client.out, game.client.reply, 8, 1, "alice");
            text = game.logWith("is doing a taunt", 20);
            assertTrue(text.contains("received: characterName=spenny") && text.contains("player=alice is doing a taunt")
                    && !text.contains("no character name profile found"), text);
        }
    }

    @Test
    void endsATimedGameWithMedalsTheEndScreenAndTheScorePost() throws Exception {
        Properties url = new Properties();
        url.load(KvsScorePost.class.getResourceAsStream("url.txt"));
        ByteArrayOutputStream posts = new ByteArrayOutputStream();
        HttpServer site = new ScoreSite(new PrintStream(posts, true)).start(new URL(url.getProperty("URL")).getPort());
        // A time game with limit 0 and no bots, so the game ends without any play.
        try (Game game = new Game("end", "_gameType=TIME\n_gameTypeLimit=0\n_numBots=0\n")) {
            // the HUD messages the player gets, up to the end screen: 13 countdown, 14 medals, 7 game over
            List<Integer> hud = new ArrayList<>();
            while (!hud.contains(7)) {
                // Each packet starts with a signature byte that picks its class; -1 means the
                // world closed the connection.
                int signature = game.client.in.read();
                assertTrue(signature >= 0, "connection closed after " + hud);
                CDUPacket packet = PacketFactory.getPacket((short) signature);
                packet.create(game.client.in);
                if (packet instanceof CDUControl && "SetHud".equals(((CDUControl) packet).scriptName)
                        && ((CDUControl) packet).controlType == 7) {
                    // The first int of the SetHud packet's data is the HUD message number.
                    hud.add(new DataInputStream(new ByteArrayInputStream(((CDUControl) packet).byteBuffer)).readInt());
                }
            }
            // Only the tail from the first 13 is compared, so earlier HUD messages don't matter:
            // [5, 13, 14, 7] gives [13, 14, 7]; with no 13, indexOf is -1 and subList throws.
            assertEquals(List.of(13, 14, 7), hud.subList(hud.indexOf(13), hud.size()));
            String text = game.logWith("The scores were entered", 5);
            assertTrue(text.contains("TIMER_GAME_ENDED") && text.contains("The scores were entered"), text);
            // The ScoreSite writes each post it gets to posts, through a PrintStream that flushes
            // on every line.
            assertTrue(posts.toString().contains("score site: cemetery alice score 0 time 0"), posts.toString());
        } finally {
            // Runs after try-with-resources has closed the game, so the site outlives the world.
            site.stop(0);
        }
    }
}
