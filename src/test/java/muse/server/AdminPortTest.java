/*
 * Runs a full world server against a live local database. A world is compiled into the database
 * under a random locale id, and a player logs in directly with user:password. An SQL update makes
 * that player a wizard, who then drives commands through the admin port; the test checks the
 * replies, database rows and an NPC's answer over IRC. clean removes every row the test may
 * create, both before the run and in the finally block, so a failed run leaves nothing to clash
 * with the next. WorldServerTest supplies the free ports, the IRC server and the Client that plays
 * the player.
 */
package muse.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import muse.bsp.compile.TestWorld;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * The world server with its database: a world compiled into musedb, a player entering without a
 * login server, and a wizard running commands over the admin port.
 */
class AdminPortTest {
    /**
     * 9300 plus 0 to 89, so the locale id ranges over 9300 to 9389, and the wizard and NPC names
     * built from it change with it.
     */
    final int locale = 9300 + new java.util.Random().nextInt(90);
    final String wiz = "wiz" + locale, npc = "npc" + locale;

    void clean(Connection db) throws Exception {
        // Removes the locale entity and its children by eid and parenteid, then the wizard, its
        // basket entity and the NPC by name.
        try (PreparedStatement st = db.prepareStatement(
                "DELETE FROM entity WHERE eid = ? OR parenteid = ? OR name IN (?, ?, ?)")) {
            st.setInt(1, locale);
            st.setInt(2, locale);
            st.setString(3, wiz);
            st.setString(4, wiz + "'s_Basket");
            st.setString(5, npc);
            st.executeUpdate();
        }
        // These two tables hold the wizard's rows by username rather than by entity.
        for (String table : new String[] { "player", "guest_detail" }) {
            try (PreparedStatement st = db.prepareStatement("DELETE FROM " + table + " WHERE username = ?")) {
                st.setString(1, wiz);
                st.executeUpdate();
            }
        }
    }

    /** One admin command; the reply lines up to the terminator. */
    static String command(PrintWriter out, BufferedReader in, String command) throws IOException {
        out.println(command);
        StringBuilder reply = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !line.equals("<<-*-*-")) {
            reply.append(line).append('\n');
        }
        return reply.toString();
    }

    @Test
    void adminPortCommands() throws Exception {
        Path dir = Files.createTempDirectory("adminport");
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost/musedb", "postgres", "postgres")) {
            clean(db);
            Process world = null;
            try {
                // Compiles the test world into the database under this locale id and world name,
                // which world.cfg below repeats.
                TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", TestWorld.write(dir).toString(),
                        "-locID", "" + locale, "-wn", "admintest");
                Path media = dir.resolve("media/prod");
                Files.createDirectories(media.resolve("skins"));
                Files.copy(new File("media/prod/skins/noskin.dma").toPath(), media.resolve("skins/noskin.dma"));
                Files.createDirectories(media.resolve("text/dialogs"));
                Files.copy(new File("media/prod/text/dialogs/general_en.txt").toPath(), media.resolve("text/dialogs/general_en.txt"));
                int worldPort = WorldServerTest.freePort(), adminPort = WorldServerTest.freePort();
                Path cfg = dir.resolve("home/Trimorph/server/world.cfg");
                Files.createDirectories(cfg.getParent());
                // _skipLoginServer lets the player connect with credentials instead of an
                // announced key; the server finds this file because user.home points at the
                // temporary home.
                Files.write(cfg, List.of("locale=" + locale, "worldName=admintest", "hasDB=true", "_skipLoginServer=true",
                        "clientTCPPort=" + worldPort, "adminPort=" + adminPort, "hasIRC=true", "ircServer=127.0.0.1"));
                WorldServerTest.dir = dir;
                WorldServerTest.startIrcServer();
                world = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                        "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                        "-Duser.home=" + dir.resolve("home"), "-Dmedia=" + media, "-Djava.awt.headless=true",
                        "muse.server.Main", "-sql")
                        .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("world.out").toFile()).start();
                Socket admin = null;
                // Polls the admin port every 100 ms; the assertion fails after 600 tries (about 60
                // s), or at once if the server process has exited.
                for (int i = 0; admin == null; i++) {
                    try {
                        admin = new Socket("127.0.0.1", adminPort);
                    } catch (IOException notYet) {
                        assertTrue(i < 600 && world.isAlive(), "world server did not open its admin port");
                        Thread.sleep(100);
                    }
                }

                // Creates the packet and event pools in this JVM, which Client needs to build and
                // read packets.
                new PacketFactory(4, 4, 8);
                new EntityEventFactory(50);
                WorldServerTest.Client player = new WorldServerTest.Client(worldPort, wiz, 0L, "2.5.0", wiz + ":pw");
                assertEquals("Welcome.", player.reply.message);
                // Entering created the player's entity row, so the update must touch exactly one
                // row; the flag is set before the admin login that names this wizard.
                try (PreparedStatement st = db.prepareStatement("UPDATE entity SET iswizard = true WHERE name = ?")) {
                    st.setString(1, wiz);
                    assertEquals(1, st.executeUpdate());
                }

                admin.setSoTimeout(20000);
                PrintWriter out = new PrintWriter(admin.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(admin.getInputStream()));
                // The login fields are separated by bars: user, password, wizard name and
                // language.
                out.println("USER " + wiz + "|PASS ADMIN_PASSWORD_PLACEHOLDER|WIZ " + wiz + "|LANG en|");
                assertEquals("ACCEPTED", in.readLine());
                // CLIENT_COUNT is 1 for the single player connected above.
                assertEquals("1\n", command(out, in, "STATUS CLIENT_COUNT"));
                assertEquals("OK\n", command(out, in, "CREATE NPC " + npc));
                assertEquals("OK\n", command(out, in, "LOAD " + npc));
                assertTrue(command(out, in, "LIST").contains(npc + " "));
                // replies are the bundle's messages, with the name that was not found
                assertEquals("No such entity: nobody\n", command(out, in, "KICK nobody"));
                // STATUS without a subject gets the generic error message.
                assertEquals("Error while running the command.\n", command(out, in, "STATUS"));
                assertEquals("OK\n", command(out, in, "PERMISSION " + npc + " priv 50"));
                try (PreparedStatement st = db.prepareStatement("SELECT privilege FROM entity WHERE name = ?")) {
                    st.setString(1, npc);
                    ResultSet rs = st.executeQuery();
                    assertTrue(rs.next());
                    assertEquals(50, rs.getInt(1));
                }
                assertEquals("200 Property changed\n", command(out, in, "PROPERTY " + npc + " set dialogs general"));
                assertTrue(command(out, in, "PROPERTY " + npc + " list").contains("dialogs : general"));
                // The NPC, in the admin's cell, goes on IRC and answers the player's line from general_en.txt.
                try (Socket irc = new Socket("127.0.0.1", 6667)) {
                    irc.setSoTimeout(20000);
                    PrintWriter ircOut = new PrintWriter(irc.getOutputStream(), true);
                    BufferedReader ircIn = new BufferedReader(new InputStreamReader(irc.getInputStream()));
                    // Registers on the IRC server under the wizard's nick, so the NPC's answer
                    // arrives as a PRIVMSG addressed to it.
                    ircOut.print("PASS password\r\nNICK " + wiz + "\r\nUSER w 0 * :w\r\n");
                    ircOut.flush();
                    assertEquals("200 Property changed\n", command(out, in, "PROPERTY " + npc + " set IRCEnabled true"));
                    String line = "";
                    // Sends hello up to 60 times, 500 ms apart, and after each send drains the
                    // lines that are ready, stopping at the first one addressed to the wizard;
                    // line keeps the last line read for the assertion.
                    for (int i = 0; i < 60 && !line.contains("PRIVMSG " + wiz); i++) {
                        ircOut.print("PRIVMSG " + npc + " :hello\r\n");
                        ircOut.flush();
                        Thread.sleep(500);
                        while (ircIn.ready() && !(line = ircIn.readLine()).contains("PRIVMSG " + wiz)) {
                        }
                    }
                    assertTrue(line.endsWith(":" + wiz + ", Hello " + wiz + ", welcome!"), line);
                }
                // a ban of 50000 minutes (about 35 days) ends in the future
                assertEquals("200 Entity banned\n", command(out, in, "BAN " + npc + " 50000"));
                try (PreparedStatement st = db.prepareStatement("SELECT unban_date FROM entity WHERE name = ?")) {
                    st.setString(1, npc);
                    ResultSet rs = st.executeQuery();
                    assertTrue(rs.next());
                    // 30L keeps the product in long: 30 × 24 × 3600 × 1000 is 2,592,000,000 ms,
                    // beyond the int range. 50000 minutes is about 34.7 days, so the unban date
                    // lies beyond 30 days ahead.
                    assertTrue(rs.getTimestamp(1).getTime() > System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
                }
                // QUIT closes the connection, so the single-client admin port takes the next login
                assertEquals("CLOSING CONNECTION...\n", command(out, in, "QUIT"));
                // After its reply the server closes the socket, so the next read returns end of
                // stream.
                assertNull(in.readLine());
                admin.close();
                admin = new Socket("127.0.0.1", adminPort);
                admin.setSoTimeout(20000);
                out = new PrintWriter(admin.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(admin.getInputStream()));
                out.println("USER " + wiz + "|PASS ADMIN_PASSWORD_PLACEHOLDER|WIZ " + wiz + "|LANG en|");
                assertEquals("ACCEPTED", in.readLine());
                assertEquals("The player was kicked.\n", command(out, in, "KICK " + wiz + " bye"));
                // the kicked player's connection is closed
                assertThrows(IOException.class, () -> {
                    while (true) {
                        player.next(-1);
                    }
                });
                // No reply is read; the test waits up to 60 s for the process to end.
                out.println("SHUTDOWN -nocheckpoint 0");
                assertTrue(world.waitFor(60, TimeUnit.SECONDS), "world server still running after SHUTDOWN");
                admin.close();
                player.socket.close();
            } finally {
                // Cleanup runs on every path: the world process, the IRC server only if this run
                // started it, and the database rows.
                if (world != null) {
                    world.destroy();
                }
                if (WorldServerTest.irc != null) {
                    WorldServerTest.irc.destroy();
                    WorldServerTest.irc = null;
                }
                clean(db);
            }
        }
    }
}
