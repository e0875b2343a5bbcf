/*
 * Checks the admin console against an admin port served by this test on a loopback socket. serve
 * accepts one connection on a daemon thread, records the login and every command in a shared
 * Vector, and answers each command with a done line and a marker line. The batch cases run the
 * console's -f mode in a separate JVM through runBatch. The window case writes a config under a
 * temporary user.home, opens the console in-process, finds its frame and drives the command field
 * on the Swing thread.
 */
package muse.admin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin console against a world server's admin port (played here by the test): the -f batch
 * run, and the window's command field.
 */
class AdminControlTest {
    @TempDir
    Path dir;

    /** Accepts one admin connection; records the login line and answers each command. */
    static Vector<String> serve(ServerSocket listener) {
        // A Vector because the server thread adds to it while the test thread reads it; index 0
        // holds the login line, the rest hold the commands in arrival order.
        Vector<String> seen = new Vector<>();
        Thread t = new Thread(() -> {
            try (Socket s = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // The first line is taken as the login and answered with ACCEPTED; every later
                // line is treated as a command.
                seen.add(in.readLine());
                out.println("ACCEPTED");
                String line;
                while ((line = in.readLine()) != null) {
                    seen.add(line);
                    out.println("done " + line);
                    // Each reply ends with this marker line, yet the console output that batchRun
                    // expects holds only the done line after each echoed command.
                    out.println("<<-*-*-");
                }
            } catch (Exception e) {
            }
        });
        // Daemon, so a thread still blocked in accept or readLine does not keep the test JVM
        // alive.
        t.setDaemon(true);
        t.start();
        return seen;
    }

    /** Runs the console's -f batch mode on a control file of these lines; checks that it ends well. */
    private String runBatch(List<String> lines) throws Exception {
        Path control = dir.resolve("control.txt");
        Files.write(control, lines);
        // Uses the same java binary and test classpath, with surefire's property when present,
        // plus user.home in the temp folder and headless AWT. The batch run therefore needs no
        // display and reads no real home config.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + dir, "-Djava.awt.headless=true", "muse.admin.client.AdminControl", "-f", control.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waiting, so the child cannot stall on a full pipe; that output
        // becomes the failure message when the exit code is not 0.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), output);
        return output;
    }

    @Test
    void batchRun() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Vector<String> seen = serve(listener);
            String output = runBatch(List.of("SERVER 127.0.0.1", "PORT " + listener.getLocalPort(), "USER root",
                    "PASS secret", "LANG fr", "STATUS ALL", "", "LIST"));
            // The blank control line sends nothing, so the server sees only STATUS ALL and LIST.
            // With no wizard name given, the login carries WIZ your_playerName, and its fields are
            // joined by | in USER, PASS, WIZ, LANG order.
            assertTrue(output.contains("> STATUS ALL\ndone STATUS ALL\n> LIST\ndone LIST\n"), output);
            assertEquals("USER root|PASS secret|WIZ your_playerName|LANG fr|", seen.get(0));
            assertEquals(List.of("STATUS ALL", "LIST"), seen.subList(1, seen.size()));
        }
    }

    @Test
    void batchRunPassesIncompleteScriptCommandsOn() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Vector<String> seen = serve(listener);
            runBatch(List.of("SERVER 127.0.0.1", "PORT " + listener.getLocalPort(), "USER root",
                    "PASS secret", "SCR door", "SCR door set"));
            assertEquals(List.of("SCR door", "SCR door set"), seen.subList(1, seen.size()));
        }
    }

    /**
     * Depth-first search of the component tree; returns the first component of the type in child
     * order, or null when there is none.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T found = find((Container) k, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void consoleWindow() throws Exception {
        String home = System.getProperty("user.home");
        try (ServerSocket listener = new ServerSocket(0)) {
            serve(listener);
            // The console reads Trimorph/admin/serverAdmin.cfg under user.home, so the property
            // points at the temp folder here and is put back in the finally block.
            System.setProperty("user.home", dir.toString());
            Path cfg = dir.resolve("Trimorph/admin/serverAdmin.cfg");
            Files.createDirectories(cfg.getParent());
            Files.write(cfg, List.of("worldServerName=127.0.0.1", "worldAdminPort=" + listener.getLocalPort(),
                    "username=root", "password=secret", "language=en", "wizName=wiz",
                    "winWidth=600", "winHeight=400", "winPosX=40", "winPosY=40"));
            new AdminControl(new String[0]);
            Frame frame = null;
            // Polls up to 100 times at 100 ms, about 10 seconds, for the visible console frame; if
            // it never shows, frame stays null and the search below throws.
            for (int i = 0; i < 100 && frame == null; i++) {
                Thread.sleep(100);
                for (Frame f : Frame.getFrames()) {
                    if (f.isVisible() && f.getClass().getName().equals("muse.console.MainFrame")) {
                        frame = f;
                    }
                }
            }
            JTextField field = find(frame, JTextField.class);
            JTextArea console = find(frame, JTextArea.class);
            for (String command : new String[] { "connect", "STATUS ALL" }) {
                // Text is set and the action fired on the Swing thread, one command per
                // invokeAndWait, so the two commands reach the field in order.
                SwingUtilities.invokeAndWait(() -> {
                    field.setText(command);
                    field.postActionEvent();
                });
            }
            String[] text = new String[1];
            // Polls up to 50 times at 100 ms until the served reply shows in the console area.
            for (int i = 0; i < 50 && (text[0] == null || !text[0].contains("done STATUS ALL")); i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> text[0] = console.getText());
            }
            assertTrue(text[0].contains("CONNECTED: Connected"), text[0]);
            assertTrue(text[0].contains("done STATUS ALL"), text[0]);
            // Up twice shows the older command, Down then the newer one again
            SwingUtilities.invokeAndWait(() -> {
                for (int key : new int[] { KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_DOWN }) {
                    // The field's key listeners are called directly with KEY_RELEASED events, so
                    // all three keys take effect inside this invokeAndWait and the text read right
                    // after reflects them.
                    for (KeyListener l : field.getKeyListeners()) {
                        l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
                    }
                }
                text[0] = field.getText();
            });
            assertEquals("STATUS ALL", text[0]);
            frame.dispose();
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
