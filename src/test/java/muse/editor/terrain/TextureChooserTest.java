package muse.editor.terrain;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** The texture chooser selects nothing until an image is clicked (it preselected the third image). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class TextureChooserTest {

    @Test
    void folderOfOneImageStartsWithNoSelection(@TempDir Path dir) throws Exception {
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("leaf.png").toFile());
        TextureChooser chooser = new TextureChooser();
        JMenuBar bar = (JMenuBar) chooser.getComponent(1);
        // File > Import Directory... opens a modal file chooser: pick the folder's image there
        SwingUtilities.invokeLater(bar.getMenu(0).getItem(0)::doClick);
        JFileChooser files = null;
        while (files == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    files = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        JFileChooser open = files;
        SwingUtilities.invokeAndWait(() -> {
            open.setCurrentDirectory(dir.toFile());
            open.setSelectedFile(dir.resolve("leaf.png").toFile());
            open.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(chooser.getSelectedTexture());
    }

    @Test
    void noTabOpenRefreshesAndSelectsNothing() throws Exception {
        TextureChooser chooser = new TextureChooser();
        JMenuBar bar = (JMenuBar) chooser.getComponent(1);
        // Tabs > Refresh Tab before any directory is imported; then a plant is added with no tab
        SwingUtilities.invokeAndWait(bar.getMenu(1).getItem(1)::doClick);
        assertNull(chooser.getSelectedTexture());
    }
}
