/*
 * The test starts a full World Assembler with user.home in a temporary directory and checks its
 * template list for the BoxMind class. It then clicks the top-view menu item on the Swing thread
 * and compares the camera target before and after. It runs only where DISPLAY is set.
 */
package muse.editor.assembler.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import muse.editor.assembler.model2.EntityTemplate;

/** The World Assembler starts with the entity templates of the build's classes, and its view commands reach the view. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class AssemblerTest {

    /**
     * Searches the menu tree depth first for the item with that action command and returns null
     * when none matches. A JMenu's items are reached through getMenuComponents, because they sit
     * in its popup, while the menu bar itself is searched through getComponents.
     */
    private static JMenuItem item(java.awt.Container menus, String command) {
        for (java.awt.Component c : menus instanceof javax.swing.JMenu ? ((javax.swing.JMenu) menus).getMenuComponents() : menus.getComponents()) {
            if (c instanceof javax.swing.JMenu) {
                JMenuItem found = item((javax.swing.JMenu) c, command);
                if (found != null) {
                    return found;
                }
            } else if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    @Test
    void startsWithTemplatesAndTheViewFollowsCommands(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Assembler assembler = new Assembler(new String[0]);
        try {
            assertFalse(assembler.getTemplateList().isEmpty());
            boolean box = false;
            for (Object t : assembler.getTemplateList()) {
                box |= "muse.entity.BoxMind".equals(((EntityTemplate) t).getClassName());
            }
            assertTrue(box, "templates come from the classes the program runs from");

            // Copied so that a change made in place to the returned array still shows up as a
            // difference.
            float[] before = assembler.getViewer().getCamera().getTarget().clone();
            JMenuItem top = item(assembler.getJMenuBar(), "MI_TOP_VIEW");
            // invokeAndWait returns only after the click's action has run on the event thread, so
            // the camera can be read next.
            SwingUtilities.invokeAndWait(top::doClick);
            assertFalse(java.util.Arrays.equals(before, assembler.getViewer().getCamera().getTarget()),
                    "the top view turns the camera");
        } finally {
            SwingUtilities.invokeAndWait(assembler::dispose);
            System.setProperty("user.home", userHome);
        }
    }
}
