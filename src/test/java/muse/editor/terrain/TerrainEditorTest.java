/*
 * Drives the terrain editor and its settings dialog on the event thread, with user.home pointed at
 * a temporary folder and restored in finally. It checks height-map sampling at start and after
 * New, checks that loading an unreadable map image returns, and checks that OK refuses a bad fog
 * red and a missing texture while Cancel then shows the stored settings. It also checks that a
 * loaded image sampling survives OK, and that a failed Open or Save As is reported and leaves the
 * terrain and the title unchanged. Actions that open modal dialogs are started with invokeLater
 * and a latch, and the dialogs are answered from the test thread.
 */
package muse.editor.terrain;

import static muse.editor.Dialogs.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** The terrain editor's height map loads as the first action and after New (the sampling step was 0). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class TerrainEditorTest {

    @Test
    void mapLoadsAtStartAndAfterNew(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        File map = dir.resolve("map.jpg").toFile();
        // A 257 by 257 image: with samples 16 pixels apart, 256 / 16 = 16 steps give 17 heights
        // per side, so 289 in all.
        ImageIO.write(new BufferedImage(257, 257, BufferedImage.TYPE_INT_RGB), "jpg", map);
        // built and driven on the event thread, as its main and its menus do
        TerrainEditor[] editor = new TerrainEditor[1];
        // The one-element array lets the lambda on the event thread hand the editor back to the
        // test thread.
        SwingUtilities.invokeAndWait(() -> editor[0] = new TerrainEditor(new String[] {"en"}));
        try {
            // as Open Terrain Map... does; 2^4 (the default iterations) apart: 17 x 17 heights
            SwingUtilities.invokeAndWait(() -> {
                editor[0].loadMapImage(map.getPath());
                editor[0].sampleHeights();
            });
            assertEquals(17 * 17, editor[0].getTerrainData().getHeights().length);
            SwingUtilities.invokeAndWait(() -> {
                // New runs before the same load and sampling, which must give 289 heights again.
                editor[0].actionPerformed(new ActionEvent(editor[0], ActionEvent.ACTION_PERFORMED, "New"));
                editor[0].loadMapImage(map.getPath());
                editor[0].sampleHeights();
            });
            assertEquals(17 * 17, editor[0].getTerrainData().getHeights().length);
        } finally {
            SwingUtilities.invokeAndWait(editor[0]::dispose);
            System.setProperty("user.home", home);
        }
    }

    @Test
    void corruptMapDoesNotHang(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        File map = dir.resolve("bad.jpg").toFile();
        // Eight bytes that are not an image stand for a corrupt map file.
        Files.write(map.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        TerrainEditor[] editor = new TerrainEditor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new TerrainEditor(new String[] {"en"}));
        try {
            // off the event thread, so a load that never ends cannot freeze the other tests
            Thread load = new Thread(() -> editor[0].loadMapImage(map.getPath()));
            // A daemon thread does not keep the JVM alive if the load never ends, and join waits
            // for it at most 15 seconds.
            load.setDaemon(true);
            load.start();
            load.join(15000);
            assertFalse(load.isAlive(), "loading an unreadable map never returns");
        } finally {
            SwingUtilities.invokeAndWait(editor[0]::dispose);
            System.setProperty("user.home", home);
        }
    }

    @Test
    void rejectedFogColorAndTextureAreCancelled(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        TerrainEditor[] editor = new TerrainEditor[1];
        TerrainDialog[] dialog = new TerrainDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new TerrainEditor(new String[] {"en"});
            // The dialog is built on the editor and filled from its settings before the two fields
            // are given the values that OK will refuse.
            dialog[0] = new TerrainDialog(editor[0]);
            // as after opening a .ter file with a ground texture
            editor[0].getTerrainData().setDescription("grass.png");
            dialog[0].loadFromSettings();
            dialog[0].fogRedField.setText("2");
            dialog[0].terrainTextureField.setText("missing.png");
        });
        try {
            // The stored red before OK, used to show that the refused OK changed nothing.
            float red = editor[0].getTerrainData().getColorRamp()[0];
            // OK refuses the missing texture and the red of 2 with error boxes; each is closed, then Cancel
            CountDownLatch done = new CountDownLatch(1);
            // OK shows modal error boxes and does not return until they close, so it runs later on
            // the event thread while this thread closes them.
            SwingUtilities.invokeLater(() -> {
                dialog[0].actionPerformed(new ActionEvent(dialog[0], ActionEvent.ACTION_PERFORMED, "OK"));
                done.countDown();
            });
            // Every 100 ms until OK returns, the loop fails after 30 seconds and otherwise closes
            // each showing dialog whose first content component is an option pane, sending
            // WINDOW_CLOSING as its close box would.
            for (long end = System.currentTimeMillis() + 30000; !done.await(100, TimeUnit.MILLISECONDS); ) {
                assertTrue(System.currentTimeMillis() < end);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
                    }
                }
            }
            // After Cancel, the red field must show the stored red in Float.toString form, and the
            // texture field must show the description set above.
            SwingUtilities.invokeAndWait(() -> dialog[0].actionPerformed(new ActionEvent(dialog[0], ActionEvent.ACTION_PERFORMED, "Cancel")));
            assertEquals(red, editor[0].getTerrainData().getColorRamp()[0], "the refused red reached the settings");
            assertEquals(Float.toString(red), dialog[0].fogRedField.getText());
            assertEquals("grass.png", dialog[0].terrainTextureField.getText(), "Cancel shows the terrain's texture");
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                // The dialog and the editor are disposed together on the event thread, the dialog
                // first.
                dialog[0].dispose();
                editor[0].dispose();
            });
            System.setProperty("user.home", home);
        }
    }

    @Test
    void loadedImageSamplingIsShownAndKeptOnOk(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        TerrainEditor[] editor = new TerrainEditor[1];
        TerrainDialog[] dialog = new TerrainDialog[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                editor[0] = new TerrainEditor(new String[] {"en"});
                dialog[0] = new TerrainDialog(editor[0]);
                // as after opening a .ter file saved with an image sampling of 3
                editor[0].getTerrainData().setMode(3);
                dialog[0].loadFromSettings();
                dialog[0].actionPerformed(new ActionEvent(dialog[0], ActionEvent.ACTION_PERFORMED, "OK"));
            });
            assertEquals("3", dialog[0].imageSamplingField.getText());
            assertEquals(3, editor[0].getTerrainData().getMode());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                dialog[0].dispose();
                editor[0].dispose();
            });
            System.setProperty("user.home", home);
        }
    }

    @Test
    void unreadableTerrainFileKeepsTheTerrain(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        File ter = dir.resolve("bad.ter").toFile();
        Files.write(ter.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        TerrainEditor[] editor = new TerrainEditor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new TerrainEditor(new String[] {"en"}));
        try {
            // The settings object as it was before Open. assertSame below checks that this same
            // object is still in place, not just equal contents.
            TerrainSettings before = editor[0].getTerrainData();
            // File > Open: the .ter file is picked in the chooser, then the error box is closed
            CountDownLatch done = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> {
                editor[0].actionPerformed(new ActionEvent(editor[0], ActionEvent.ACTION_PERFORMED, "Open"));
                done.countDown();
            });
            // The Open action is waiting in its chooser. The test points the chooser at the test
            // folder and approves bad.ter.
            JFileChooser open = shown(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                open.setCurrentDirectory(dir.toFile());
                open.setSelectedFile(ter);
                open.approveSelection();
            });
            JOptionPane error = shown(JOptionPane.class);
            // Setting OK_OPTION closes the error box, after which Open returns and the latch
            // counts down.
            SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
            assertTrue(done.await(30, TimeUnit.SECONDS));
            assertSame(before, editor[0].getTerrainData(), "the editor's terrain is kept");
        } finally {
            SwingUtilities.invokeAndWait(editor[0]::dispose);
            System.setProperty("user.home", home);
        }
    }

    @Test
    void saveAsToAnUnwritableFileIsReported(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        // a folder stands where x.ter would go, so the file cannot be written
        Files.createDirectory(dir.resolve("x.ter"));
        TerrainEditor[] editor = new TerrainEditor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new TerrainEditor(new String[] {"en"}));
        try {
            // File > Save As...: x is picked in the chooser (saved as x.ter), then the error box is closed
            CountDownLatch done = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> {
                editor[0].actionPerformed(new ActionEvent(editor[0], ActionEvent.ACTION_PERFORMED, "Save As..."));
                done.countDown();
            });
            JFileChooser save = shown(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                save.setCurrentDirectory(dir.toFile());
                save.setSelectedFile(dir.resolve("x").toFile());
                save.approveSelection();
            });
            JOptionPane error = shown(JOptionPane.class);
            SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
            assertTrue(done.await(30, TimeUnit.SECONDS));
            // The title is read only after the error box has closed and Save As has returned.
            assertFalse(editor[0].getTitle().contains("x.ter"), "the title names the file that was not saved");
        } finally {
            SwingUtilities.invokeAndWait(editor[0]::dispose);
            System.setProperty("user.home", home);
        }
    }
}
