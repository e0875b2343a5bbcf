/*
 * Drives the particle editor's Swing window. It finds the toolbar's New button by its action
 * command and checks that New keeps an unsaved emitter when the unsaved-changes prompt is closed
 * or the Save As chooser is cancelled. It also checks that New replaces the emitter with a default
 * one when nothing is marked changed, under the French locale. Each editor test points user.home
 * and the media folder at a temporary folder and restores both in finally. The last test checks,
 * on the event thread, which typed text the number fields accept.
 */
package muse.editor.particle;

import static muse.editor.Dialogs.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import muse.editor.ui.ValidatedTextField;
import muse.util.MediaLocation;

/** The particle editor in French: its toolbar still creates a new emitter. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class ParticleEditorTest {

    /**
     * Searches the component tree depth-first for the first button that sits directly in a toolbar
     * and carries the given action command. Buttons outside a toolbar are passed over, and the
     * method returns null when no button matches.
     */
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
    void newKeepsUnsavedEmitterWhenPromptClosedOrSaveCancelled(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Kept so the media folder can be restored in finally, because MediaLocation.configure is
        // a static call whose effect outlives this test.
        String media = MediaLocation.getMediaDir();
        new File(home.toFile(), "media/sounds").mkdirs();
        MediaLocation.configure(home.resolve("media").toString());
        // the editor keeps the media folder of its first load, maybe an earlier test's
        new File(ParticleEditor.MEDIA_LOCATION, "sounds").mkdirs();
        ParticleEditor editor = new ParticleEditor(new String[] {"en"});
        try {
            JButton newTool = tool(editor.getContentPane(), "New");
            editor.getCurrentEmitter().setNbrParticles(77);
            editor.setEmitterChanged(true);
            // the unsaved-changes prompt closed with its window's close box
            CountDownLatch done = new CountDownLatch(1);
            // The click runs later on the event thread because the prompt it opens is modal and
            // holds that call until it is answered. This leaves the test thread free to answer the
            // prompt, and the latch counts down once the click has returned.
            SwingUtilities.invokeLater(() -> { newTool.doClick(); done.countDown(); });
            JOptionPane prompt = shown(JOptionPane.class);
            SwingUtilities.invokeAndWait(() -> {
                Window w = SwingUtilities.getWindowAncestor(prompt);
                // A WINDOW_CLOSING event stands for the close box, so the prompt is left without
                // choosing Yes or No.
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            });
            assertTrue(done.await(30, TimeUnit.SECONDS));
            assertEquals(77, editor.getCurrentEmitter().getNbrParticles(), "closing the prompt keeps the emitter");
            // Yes, then Cancel in the Save As chooser of the untitled emitter
            CountDownLatch again = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> { newTool.doClick(); again.countDown(); });
            JOptionPane yes = shown(JOptionPane.class);
            // Setting the pane's value closes its dialog as a Yes click would, which leads on to
            // the Save As chooser.
            SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
            JFileChooser saveAs = shown(JFileChooser.class);
            // cancelSelection closes the chooser as its Cancel button does. The latch then shows
            // that the New action returned without replacing the emitter.
            SwingUtilities.invokeAndWait(saveAs::cancelSelection);
            assertTrue(again.await(30, TimeUnit.SECONDS));
            assertEquals(77, editor.getCurrentEmitter().getNbrParticles(), "a cancelled save keeps the emitter");
        } finally {
            SwingUtilities.invokeAndWait(editor::dispose);
            System.setProperty("user.home", userHome);
            MediaLocation.configure(media);
        }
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
            // The button is looked up by the English command "New" while the locale is French, so
            // the toolbar's commands must not be translated.
            assertTrue(newTool != null, "the toolbar sends the menus' fixed commands");
            // With no changes marked, New opens no prompt. The click can therefore run to its end
            // inside invokeAndWait, and the new emitter is in place when invokeAndWait returns.
            editor.setEmitterChanged(false);
            SwingUtilities.invokeAndWait(newTool::doClick);
            // The count was set to 77 above, so a count of 1500 can only come from a fresh
            // emitter.
            assertEquals(1500, editor.getCurrentEmitter().getNbrParticles(), "a new emitter has the default count");
        } finally {
            SwingUtilities.invokeAndWait(editor::dispose);
            System.setProperty("user.home", userHome);
            MediaLocation.configure(media);
        }
    }

    /** The emitter dialog's number fields take a leading minus, but no letters typed after it. */
    @Test
    void numberFieldsTakeMinusButNoLettersAfterIt() throws Exception {
        // The fields are built and changed on the event thread. A failed assertion inside is
        // rethrown by invokeAndWait, wrapped in an InvocationTargetException, so the test still
        // fails.
        SwingUtilities.invokeAndWait(() -> {
            ValidatedTextField speed = new ValidatedTextField("40", "FLOAT");
            speed.setText("-");
            // After setText the caret sits after the minus, so the letter would make "-a". The
            // field refuses it and keeps "-".
            speed.replaceSelection("a");
            assertEquals("-", speed.getText(), "a float field keeps only numbers");
            // The field accepts "-.5" and reads it as -0.5.
            speed.replaceSelection(".5");
            assertEquals(-0.5f, speed.getFloatValue());

            ValidatedTextField yaw = new ValidatedTextField("0", "INTEGER");
            yaw.setText("-");
            yaw.replaceSelection("x");
            assertEquals("-", yaw.getText(), "an integer field keeps only numbers");
            // The field accepts "-90" and reads it as -90.
            yaw.replaceSelection("90");
            assertEquals(-90, yaw.getIntValue());
        });
    }
}
