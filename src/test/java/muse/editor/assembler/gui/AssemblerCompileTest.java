package muse.editor.assembler.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import muse.bsp.compile.TestWorld;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.Volume;
import muse.locale.Waypoint;
import muse.util.TextManager;
import muse.util.localeio.LocaleCellIO;

/** Build > Compile of the World Assembler after the cells were edited: waypoints go to their cells, a failure is shown. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class AssemblerCompileTest {

    /** Waits for the message the compile shows, closes it and returns its text. */
    private static String message() throws Exception {
        for (int i = 0; i < 1200; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? pane((Container) w) : null;
                if (pane != null && pane.getMessage() instanceof String) {
                    SwingUtilities.invokeAndWait(w::dispose);
                    return (String) pane.getMessage();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the compile showed no message");
    }

    private static JOptionPane pane(Container c) {
        for (Component child : c.getComponents()) {
            JOptionPane found = child instanceof JOptionPane ? (JOptionPane) child
                    : child instanceof Container ? pane((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes the test world, with the fallback texture the view draws missing textures with. */
    private static Path writeWorld(Path dir) throws Exception {
        Path lc2 = TestWorld.write(dir);
        Path misc = Files.createDirectories(dir.resolve("media/prod/texture/misc"));
        Files.copy(Path.of("media/prod/texture/misc/noicon.jpg"), misc.resolve("noicon.jpg"));
        return lc2;
    }

    /** Reads the world into the model; the semaphore is released each time a compile ends. */
    private static Semaphore load(AssemblerContext model, Path lc2) throws Exception {
        try (BufferedReader in = Files.newBufferedReader(lc2)) {
            model.read(in);
        }
        Semaphore compiled = new Semaphore(0);
        // the compile worker ends by sending event 1000
        model.addModelChangeListener(e -> {
            if (e.type == 1000) {
                compiled.release();
            }
        });
        return compiled;
    }

    @Test
    void compileLinksNewWaypointsAndReportsAFailure(@TempDir Path dir) throws Exception {
        Path lc2 = writeWorld(dir);
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        try (AutoCloseable media = TestWorld.useMedia(dir)) {
            Assembler assembler = new Assembler(new String[0]);
            try {
                AssemblerContext model = assembler.getModel();
                Semaphore compiled = load(model, lc2);
                Volume roomB = (Volume) model.getVolumes().elementAt(1);
                // a waypoint added in roomB, as the W key adds one
                SwingUtilities.invokeAndWait(
                        () -> model.createNewObject((byte) 8, roomB, new float[] { 500, 20, 100 }, new float[3]));

                SwingUtilities.invokeAndWait(assembler.getController()::compileLocale);
                assertEquals(TextManager.translate("worldAssembler", "PROGEVENT_16"), message());
                compiled.tryAcquire(60, TimeUnit.SECONDS);
                int cell = -1;
                for (Object o : new LocaleCellIO().loadLocale(TestWorld.LOCALE_ID, true).getWaypointList()) {
                    Waypoint waypoint = (Waypoint) o;
                    cell = waypoint.getPosition(new float[3])[0] == 500 ? waypoint.getCellID() : cell;
                }
                assertEquals(1, cell, "the new waypoint is compiled in roomB");

                // roomB's old waypoint keeps roomB's index, which is gone: the compile fails, and says so
                SwingUtilities.invokeAndWait(() -> model.deleteObject(this, roomB));
                SwingUtilities.invokeAndWait(assembler.getController()::compileLocale);
                assertEquals(TextManager.translate("worldAssembler", "PROGEVENT_3"), message());
            } finally {
                SwingUtilities.invokeAndWait(assembler::dispose);
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void compileAWorldNamedWithoutLc2(@TempDir Path dir) throws Exception {
        Path lc2 = writeWorld(dir);
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        try (AutoCloseable media = TestWorld.useMedia(dir)) {
            Assembler assembler = new Assembler(new String[0]);
            try {
                Semaphore compiled = load(assembler.getModel(), lc2);
                // the world was saved as "testworld", without the .lc2 extension
                SwingUtilities.invokeAndWait(() -> assembler.updateTitle("testworld"));

                // later: a failing compile shows its error while compileLocale runs
                SwingUtilities.invokeLater(assembler.getController()::compileLocale);
                assertEquals(TextManager.translate("worldAssembler", "PROGEVENT_16"), message());
                compiled.tryAcquire(60, TimeUnit.SECONDS);
            } finally {
                SwingUtilities.invokeAndWait(assembler::dispose);
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
