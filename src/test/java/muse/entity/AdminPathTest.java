/*
 * Runs entity jobs against a PostgreSQL entity store, once through a live world server and once
 * through the store alone. The first test prepares a temp world, compiles its locale and stores a
 * wizard with a player row. It then starts the server in a child JVM, reads the admin port from
 * the server's output and waits for the ready line in the debug log. After that it sends admin
 * commands over one socket, where each reply ends with a marker line. The order matters: clean,
 * compile, storeWizard, start, adminPort, then waitForReady. Both tests call clean before and, in
 * a finally, after their work.
 */
package muse.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import muse.bsp.compile.TestWorld;
import muse.server.SqlEntityIO;
import muse.util.character.Material;
import muse.util.character.StaticSkinCore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entity jobs on a running world server (SQL store) driven through its admin port: create
 * entities of several types, load them into the locale, change a property, add Python scripts,
 * damage an NPC until it dies and respawns, save it and load it back.
 */
class AdminPathTest {

    /**
     * Every connection in this class, including those made inside SqlEntityIO, uses this URL.
     */
    private static final String DB = "jdbc:postgresql://localhost:5432/musedb";
    /**
     * Every entity name the tests create or expect; clean deletes rows with these names, so a name
     * added to a test but not here would outlive the run.
     */
    private static final String[] NAMES = {"wizard", "crate1", "goggles1", "quizzer", "ball1", "warp1a", "warp1b"};

    /**
     * A fresh directory for each test; the server's working directory, home, media and logs all
     * sit under it.
     */
    @TempDir
    Path dir;

    @Test
    void entityJobsThroughTheAdminPort() throws Exception {
        // Writes the test world's locale source and returns its path, which the locale compiler
        // gets below.
        Path lc2 = TestWorld.write(dir);
        Path media = dir.resolve("media/prod");
        // Copies the media tree into the temp dir so the server can be pointed at it with -Dmedia
        // and the test can add a skin there.
        try (Stream<Path> files = Files.walk(Path.of("media/prod"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // Relativizing through a string keeps the copy's layout equal to the source;
                // Files.walk visits a directory before its entries, so createDirectories runs
                // before the files inside it are copied.
                Path to = media.resolve(Path.of("media/prod").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // A skin of radius 40 for a minigolf transporter (the shipped skins are blank).
        StaticSkinCore pad = new StaticSkinCore();
        pad.setID("pad");
        Material blank = new Material();
        blank.name = "blank";
        blank.setTexture("");
        pad.setMaterials(new Material[] {blank});
        pad.setFaceVertices(0, new char[] {0, 1, 2}, new float[] {0, 0, 1, 0, 0, 1}, new float[] {0, 1, 0, 0, 1, 0, 0, 1, 0});
        pad.setVertexCoords(new float[] {-40, 0, -40, 40, 0, -40, 0, 0, 40});
        pad.setSphereRadius((short) 40);
        Files.createDirectories(media.resolve("skins"));
        // Written as skins/pad.dma under the copied media, the name that "property warp1a set skin
        // pad" refers to later.
        try (DataOutputStream skin = new DataOutputStream(Files.newOutputStream(media.resolve("skins/pad.dma")))) {
            pad.writeSkin(skin);
        }
        // Declared outside the inner try so the finally can stop the server even when a later step
        // throws.
        Process server = null;
        try (Connection db = DriverManager.getConnection(DB, "postgres", "postgres")) {
            try {
                // Removes rows left by an earlier aborted run before anything new is written.
                clean(db);
                TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-wn", "testworld");
                // The wizard's entity and player rows must exist before the server starts, because
                // the admin login below names this wizard.
                storeWizard(db);

                // Loads the compiled locale by its ID under the same world name the compiler used;
                // the server's stdout and stderr arrive merged on one stream.
                server = start(dir, "muse.server.Main", "-dml", "" + TestWorld.LOCALE_ID, "-wn", "testworld",
                        "-sql", "-noirc");
                // Must come before waitForReady: it reads the output up to the bound-port line and
                // then leaves a background task draining the rest.
                int port = adminPort(server);
                // Polls the debug log for the ready line, up to 240 tries of 500 ms, which is
                // about two minutes.
                waitForReady(dir.resolve("logs/serverdbg.log"));

                // One admin session carries every command below in order; admin() reads each reply
                // up to the marker line.
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    // The whole login is one pipe-separated line, and the reply must be exactly
                    // ACCEPTED before any command is sent.
                    out.println("USER admin|PASS ADMIN_PASSWORD_PLACEHOLDER|WIZ wizard|LANG en");
                    assertEquals("ACCEPTED", in.readLine());

                    assertEquals("OK", admin(in, out, "create Object crate1"));
                    assertEquals("OK", admin(in, out, "create NightVision goggles1"));
                    assertEquals("OK", admin(in, out, "create QuizRobot quizzer"));
                    // An unknown type name does not stop the session; the reply starts with
                    // "Unable to create" and the name.
                    assertTrue(admin(in, out, "create NoSuchThing bad1").startsWith("Unable to create bad1"));
                    admin(in, out, "load crate1");
                    admin(in, out, "load goggles1");
                    admin(in, out, "load quizzer");
                    // The list shows each loaded entity's mind class, which proves the NightVision
                    // and QuizRobot types resolved and loaded.
                    String list = admin(in, out, "list");
                    assertTrue(list.contains("muse.game.entity.QuizRobotMind"), list);
                    assertTrue(list.contains("muse.entity.NightVisionMind"), list);

                    assertEquals("200 Property changed", admin(in, out, "property crate1 set icon made.png"));
                    assertEquals("OK", admin(in, out, "script crate1 add p trigger"));
                    // The command spans several lines: the script text follows the first line, and
                    // the end marker is the last line.
                    assertEquals("OK", admin(in, out, "script crate1 set trigger\nx = 1\n<<-*-*-"));

                    // Respawn is switched on with equal minimum and maximum delays, so the wait
                    // before the respawn has no range.
                    admin(in, out, "property quizzer set enableRespawn true");
                    admin(in, out, "property quizzer set minRespawnDelay 2");
                    admin(in, out, "property quizzer set maxRespawnDelay 2");
                    // Each tick the "update" script runs; its first two runs hit the NPC for 60.
                    assertEquals("OK", admin(in, out, "script crate1 add p update"));
                    // The shots counter lives in the script's namespace between runs, and the
                    // NameError branch sets it to 0 only on the first run, so the NPC takes
                    // exactly two hits.
                    assertEquals("OK", admin(in, out, "script crate1 set update\n"
                            + "try:\n    shots\nexcept NameError:\n    shots = 0\n"
                            + "if shots < 2:\n    shots = shots + 1\n    lm = self.getLocale()\n"
                            + "    lm.doDamage(lm.getEntityByName('quizzer'), 60, self, 0)\n<<-*-*-"));
                    // The locale sets health before "hidden", on death and on respawn alike.
                    String dead = waitFor(in, out, "property quizzer li", "hidden : true");
                    // Two hits of 60 from 100 give 100 - 60 - 60 = -20, read from the same reply
                    // that showed hidden true.
                    assertTrue(dead.contains("health : -20"), dead);
                    // Polls again until hidden is false, which the locale sets only after health
                    // is back to 100.
                    String respawned = waitFor(in, out, "property quizzer li", "hidden : false");
                    assertTrue(respawned.contains("health : 100"), respawned);

                    // Saves crate1 so that the unload and reload below read back what was stored
                    // rather than the live object.
                    assertEquals("OK", admin(in, out, "checkpoint crate1"));
                    admin(in, out, "unload crate1");
                    assertTrue(!admin(in, out, "list").contains("crate1"));
                    admin(in, out, "load crate1");
                    // Replies are trimmed and joined line by line, so the script's last line "x =
                    // 1" ends the joined reply.
                    assertTrue(admin(in, out, "script crate1 get trigger").endsWith("x = 1"));
                    assertTrue(admin(in, out, "property crate1 li").contains("icon : made.png"));

                    // A minigolf transporter pair: a ball on warp1a is sent to warp1b. The ball's
                    // "update" script lists the actions the transporter sends for the ball.
                    admin(in, out, "create Object ball1");
                    admin(in, out, "create MinigolfTransporter warp1a");
                    admin(in, out, "create MinigolfTransporter warp1b");
                    admin(in, out, "load ball1");
                    admin(in, out, "load warp1b");
                    admin(in, out, "load warp1a");
                    // Moves the destination away from the source; the position is given as x|y|z.
                    admin(in, out, "property warp1b set position 150|50|0");
                    assertEquals("OK", admin(in, out, "script ball1 add p update"));
                    // The Seen listener is built and registered for world event type 5 only on the
                    // first run; every run then writes the actions collected for ball1 into
                    // ball1's icon, which the poll below reads.
                    assertEquals("OK", admin(in, out, "script ball1 set update\n"
                            + "try:\n    seen\nexcept NameError:\n"
                            + "    from muse.util import WorldEventListener\n"
                            + "    class Seen(WorldEventListener):\n"
                            + "        def __init__(self):\n            self.actions = []\n"
                            + "        def handleWorldEvent(self, e):\n"
                            + "            if e.getType() == 5 and e.paramH == 'ball1':\n"
                            + "                self.actions.append(str(e.paramC))\n"
                            + "        def getListenerEID(self):\n            return 0\n"
                            + "        def getWorldEventListenerPosition(self, p):\n            pass\n"
                            + "    seen = Seen()\n    self.getLocale().registerForEvent(seen, 5, 0)\n"
                            + "self.setProperty(self, 1, 'icon', 'actions ' + ' '.join(seen.actions), 0, False, 0.0)\n<<-*-*-"));
                    // The pad skin gives warp1a its reach.
                    admin(in, out, "property warp1a set skin pad");
                    // Set last, after the ball's listener script and warp1a's skin are in place.
                    admin(in, out, "property warp1a set target ball1");
                    // Teleport out (7) and in (3) in the same update, the arrival last; then, 30
                    // updates later, reset (1).
                    waitFor(in, out, "property ball1 li", "icon : actions 7 3 1");
                }
            } finally {
                // Null if a step before start failed; otherwise the child JVM is destroyed and
                // given up to 20 seconds to exit before its rows are removed.
                if (server != null) {
                    server.destroy();
                    server.waitFor(20, TimeUnit.SECONDS);
                }
                // Runs whether the test passed or failed, so this test's rows never reach the next
                // run.
                clean(db);
            }
        }
    }

    /** A store opened on its own, as the locale compiler opens it, saves a changed mind over its row. */
    @Test
    void standaloneStoreSavesAChangedMind() throws Exception {
        try (Connection db = DriverManager.getConnection(DB, "postgres", "postgres")) {
            try {
                clean(db);
                SystemInterface si = SystemInterface.getInstance();
                LocaleMind owner = wizardOwner();
                EntityMind crate = newObject("crate1");
                si.setProperty(owner, crate, "cell", "roomA");
                // A store made from the driver class and URL directly, with no server running.
                SqlEntityIO store = new SqlEntityIO("org.postgresql.Driver", DB, "postgres", "postgres");
                // Creates the entity's row under the test locale's ID; saveEntity below then
                // writes over that row.
                store.saveEntityRecord(crate, crate.getEntityID(), TestWorld.LOCALE_ID);
                si.setProperty(owner, crate, "cell", "roomB");
                store.saveEntity(crate);
                // Loads by entity ID, so the check reads what the store holds rather than the
                // object in memory.
                assertEquals("roomB", si.getPropertyString(store.loadEntity(crate.getEntityID()), "cell"));
            } finally {
                clean(db);
            }
        }
    }

    /**
     * One statement deletes the locale's own row by ID and every entity row named in NAMES;
     * passing NAMES as a varchar array matched with ANY keeps it to two parameters whatever the
     * array's length. The wizard's player row goes next.
     */
    private static void clean(Connection db) throws Exception {
        try (PreparedStatement s = db.prepareStatement("DELETE FROM entity WHERE eid = ? OR name = ANY (?)")) {
            s.setInt(1, TestWorld.LOCALE_ID);
            s.setArray(2, db.createArrayOf("varchar", NAMES));
            s.executeUpdate();
        }
        try (PreparedStatement s = db.prepareStatement("DELETE FROM player WHERE name = ?")) {
            s.setString(1, "wizard");
            s.executeUpdate();
        }
    }

    /**
     * An owner holding only a wiz property with the two permissions as given; the setProperty
     * calls in this class pass it as the acting entity.
     */
    private static LocaleMind wizardOwner() {
        LocaleMind owner = new LocaleMind();
        Property wiz = new Property("wiz", true, 4);
        wiz.setPerm(1, 1);
        wiz.setPerm(2, 128);
        owner.addProperty(wiz, true);
        return owner;
    }

    /**
     * Names the entity, then builds its property info and properties, without a locale or an
     * owner.
     */
    private static EntityMind newObject(String name) {
        EntityMind object = new ObjectMind();
        SystemInterface.getInstance().setEntityName(object, name);
        object.initPropertyInfo();
        object.createProperties();
        return object;
    }

    /** A wizard object in the locale's first room, with the player row the admin login looks up. */
    private static void storeWizard(Connection db) throws Exception {
        SystemInterface si = SystemInterface.getInstance();
        LocaleMind owner = wizardOwner();
        EntityMind wizard = newObject("wizard");
        // Cell, position and the wiz flag are set before the record is saved, so the saved row
        // holds them.
        si.setProperty(owner, wizard, "cell", "roomA");
        si.setProperty(owner, wizard, "position", new float[] {0, 50, 0});
        si.setProperty(owner, wizard, "wiz", true);
        new SqlEntityIO("org.postgresql.Driver", DB, "postgres", "postgres")
                .saveEntityRecord(wizard, wizard.getEntityID(), TestWorld.LOCALE_ID);
        // The iswizard column is set by direct SQL after the save.
        try (PreparedStatement s = db.prepareStatement("UPDATE entity SET iswizard = true WHERE eid = ?")) {
            s.setInt(1, wizard.getEntityID());
            s.executeUpdate();
        }
        // A positional INSERT: the entity ID, the name and the login user follow the table's
        // column order.
        try (PreparedStatement s = db.prepareStatement("INSERT INTO player VALUES (?, ?, ?)")) {
            s.setInt(1, wizard.getEntityID());
            s.setString(2, "wizard");
            s.setString(3, "admin");
            s.executeUpdate();
        }
    }

    /**
     * Starts main in a new JVM from the same Java home with the test classpath (surefire's when
     * set); user.home, user.dir and media all point under the temp dir, and AWT runs headless.
     */
    private static Process start(Path dir, String main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + dir.resolve("home"), "-Duser.dir=" + dir, "-Djava.awt.headless=true",
                "-Dmedia=" + dir.resolve("media/prod"), main));
        command.addAll(List.of(args));
        // Runs in the temp dir; merging stderr into stdout lets adminPort and the drain read
        // everything from one stream.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /** Reads the server's output up to the line that tells the admin port. */
    private static int adminPort(Process server) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Pattern bound = Pattern.compile("Admin ServerSocket successfully bound to port (\\d+)");
        // Reads on another thread so a silent server cannot hang the test past the timeout.
        CompletableFuture<Integer> port = CompletableFuture.supplyAsync(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    Matcher m = bound.matcher(line);
                    // Uses find, not matches, so the text may follow a prefix on the same line.
                    if (m.find()) return Integer.parseInt(m.group(1));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // End of output without the bound line means the server has exited; this fails the
            // future, and get rethrows the failure wrapped.
            throw new IllegalStateException("the server ended before binding its admin port");
        });
        // Waits at most 120 s; after that get throws TimeoutException.
        int p = port.get(120, TimeUnit.SECONDS);
        // Keeps draining the same reader for the rest of the server's life so its output pipe
        // never fills and blocks it.
        CompletableFuture.runAsync(() -> out.lines().forEach(l -> { }));
        return p;
    }

    private static void waitForReady(Path debugLog) throws Exception {
        for (int i = 0; i < 240; i++) {
            // Reads the whole log on each poll, and the file may not exist yet.
            if (Files.exists(debugLog) && Files.readString(debugLog).contains("Ready to accept clients")) return;
            Thread.sleep(500);
        }
        throw new AssertionError("the server is not ready");
    }

    /** Sends one admin command and returns its reply (the lines before the end marker). */
    private static String admin(BufferedReader in, PrintWriter out, String command) throws Exception {
        out.println(command);
        StringBuilder reply = new StringBuilder();
        // Stops at the marker or at end of stream; a closed socket returns what was read so far,
        // which may be empty.
        for (String line; (line = in.readLine()) != null && !line.equals("<<-*-*-"); ) {
            // Lines are trimmed and joined with newlines, so spaces at line ends never affect a
            // comparison.
            if (reply.length() > 0) reply.append('\n');
            reply.append(line.trim());
        }
        return reply.toString();
    }

    private static String waitFor(BufferedReader in, PrintWriter out, String command, String text) throws Exception {
        String reply = "";
        // Sleeps before every try, up to 60 tries of 250 ms plus each round trip, so at least 15
        // s; stops as soon as the reply holds the text.
        for (int i = 0; i < 60 && !reply.contains(text); i++) {
            Thread.sleep(250);
            reply = admin(in, out, command);
        }
        // Fails with the last reply as the message.
        assertTrue(reply.contains(text), reply);
        return reply;
    }
}
