package media.prod.kvs.scripts.generic.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.bsp.compile.TestWorld;
import muse.entity.PlayerMind;
import muse.entity.SystemInterface;
import muse.net.CDUConnect;
import muse.net.CDUControl;
import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUServerControl;
import muse.util.VersionTag;
import muse.util.character.StaticSkinCore;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;
import muse.util.serial.ReflectiveDataOutput;

/**
 * A dedicated world server runs the game's world scripts on a compiled test world named cemetery;
 * the test plays the login server and a player who enters, which makes the game set itself up, then
 * sends its profile and a taunt.
 */
class WorldServerTest {

    @TempDir
    Path dir;

    private static int freePort() throws Exception {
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
            if (value instanceof Integer) {
                writer.writeInt((Integer) value);
            } else {
                writer.writeString((String) value);
            }
        }
        packet.write(out, CDUPacket.PROTOCOL_VERSION);
        out.flush();
    }

    @Test
    void setsUpTheGameWhenAPlayerEnters() throws Exception {
        Path lc2 = TestWorld.write(dir);
        Files.writeString(lc2, Files.readString(lc2).replace("localeName: testworld", "localeName: cemetery"));
        Path media = Path.of("media/prod").toAbsolutePath();
        try (Stream<Path> files = Files.walk(media)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve("media/prod").resolve(media.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else if (!Files.exists(to)) {
                    Files.copy(from, to);
                }
            }
        }
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql", "-wn", "cemetery");

        int worldPort = freePort();
        Path cfg = dir.resolve("home/Trimorph/server/world.cfg");
        Files.createDirectories(cfg.getParent());
        try (ServerSocket loginListener = new ServerSocket(0)) {
            Files.writeString(cfg, "metaworld=kvs\nlocale=" + TestWorld.LOCALE_ID + "\nworldName=cemetery\nloginServerPort="
                    + loginListener.getLocalPort() + "\nclientTCPPort=" + worldPort + "\nadminPort=" + freePort() + "\n");
            List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "-Duser.home=" + dir.resolve("home"), "-Duser.dir=" + dir, "-Dmedia=" + dir.resolve("media/prod"),
                    "-Djava.awt.headless=true", "muse.server.Main", "-nosql", "-noirc");
            Process world = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("world.out").toFile()).start();
            Path log = dir.resolve("logs/server.log");
            try {
                // the world registers at the login server, which tells it of the coming player
                loginListener.setSoTimeout(60000);
                Socket login = loginListener.accept();
                DataInputStream loginIn = new DataInputStream(new BufferedInputStream(login.getInputStream()));
                DataOutputStream loginOut = new DataOutputStream(new BufferedOutputStream(login.getOutputStream()));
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
                notice.worldKey = notice.sessionid = 11L;
                notice.write(loginOut, (byte) 0);
                loginOut.flush();

                new PacketFactory(4, 4, 8);
                new EntityEventFactory(50);
                Socket socket = new Socket("127.0.0.1", worldPort);
                socket.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                PlayerMind player = new PlayerMind();
                player.initPropertyInfo();
                player.createProperties();
                player.setEntityName("alice");
                StaticSkinCore skin = new StaticSkinCore();
                skin.setID("noskin");
                SystemInterface.getInstance().getProperty(player, "skin").setValue(player, skin.createDefaultSkin());
                CDUConnect connect = new CDUConnect();
                connect.set(0, 0, -1, 0, new VersionTag("browser", "2.5.0"));
                connect.player = player;
                connect.key = 11L;
                connect.message = "HI";
                connect.ircServer = "";
                connect.uiLanguage = "en";
                connect.write(out, CDUPacket.PROTOCOL_VERSION);
                out.flush();
                assertEquals(15, in.read());
                CDUConnect reply = new CDUConnect();
                reply.create(in);
                assertEquals("Welcome.", reply.message);
                CDUControl ready = new CDUControl();
                ready.set(0, reply.localeEID, -1, (byte) 1);
                ready.subParam = 2;
                ready.write(out, CDUPacket.PROTOCOL_VERSION);
                out.flush();

                String text = "";
                for (int i = 0; i < 60 && !text.contains("Loading mission scripts for cemetery"); i++) {
                    Thread.sleep(500);
                    text = Files.exists(log) ? Files.readString(log) : "";
                }
                Thread.sleep(2000);
                text = Files.readString(log);
                assertTrue(text.contains("Initializing the main world script") && text.contains("KVSGame: New player - alice")
                        && text.contains("Loading mission scripts for cemetery"), text);

                // the player's profile (as ControlVoiceOver sends it), then a taunt (as the HUD sends it)
                send(out, reply, 7, 2, "alice", "spenny", 2);
                send(out, reply, 8, 1, "alice");
                for (int i = 0; i < 40 && !text.contains("is doing a taunt"); i++) {
                    Thread.sleep(500);
                    text = Files.readString(log);
                }
                assertTrue(text.contains("received: characterName=spenny") && text.contains("player=alice is doing a taunt")
                        && !text.contains("no character name profile found"), text);
                socket.close();
                login.close();
            } finally {
                world.destroyForcibly().waitFor();
            }
        }
    }
}
