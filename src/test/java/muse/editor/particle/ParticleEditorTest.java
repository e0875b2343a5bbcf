package muse.editor.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import muse.util.MediaLocation;

/** The particle editor in French: its toolbar still creates a new emitter. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class ParticleEditorTest {

    private static JButton tool(Container c, String command) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && k.getParent() instanceof JToolBar && command.equals(((JButton) k).getActionCommand())) {
                return (JButton) k;
            }
            if (k instanceof Container) {
                JButton b = tool((Container) k, command);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    void toolbarNewWorksInFrench(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // a media folder with the sounds folder the emitter's sound file is looked up in
        String media = MediaLocation.getMediaDir();
        new File(home.toFile(), "media/sounds").mkdirs();
        MediaLocation.configure(home.resolve("media").toString());
        ParticleEditor editor = new ParticleEditor(new String[] {"fr"});
        try {
            editor.getCurrentEmitter().setNbrParticles(77);
            JButton newTool = tool(editor.getContentPane(), "New");
            assertTrue(newTool != null, "the toolbar sends the menus' fixed commands");
            editor.setEmitterChanged(false);
            SwingUtilities.invokeAndWait(newTool::doClick);
            assertEquals(1500, editor.getCurrentEmitter().getNbrParticles(), "a new emitter has the default count");
        } finally {
            SwingUtilities.invokeAndWait(editor::dispose);
            System.setProperty("user.home", userHome);
            MediaLocation.configure(media);
        }
    }
}
