/*
 * Opens a HelpViewer on an index page in a temporary folder, follows a link from its editor pane
 * and loads the index again, waiting each time until the pane's text shows the expected page.
 */
package muse.util.help;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editors' help pages are shown as HTML and their links are followed. */
class HelpViewerTest {

    @TempDir
    Path dir;

    /**
     * Polls every 20 ms for up to 5 seconds, since the page may not be in the pane when the call
     * that loads it returns, then asserts with the pane's text as the message.
     */
    private static void waitFor(JEditorPane pane, String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!pane.getText().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(pane.getText().contains(text), pane.getText());
    }

    @Test
    void pageIsShownAndItsLinksAreFollowed() throws Exception {
        Path index = dir.resolve("pe_index_en.htm");
        Files.writeString(index, "<html><body><h1>Emitters</h1><a href=\"burst.htm\">Burst</a></body></html>");
        Files.writeString(dir.resolve("burst.htm"), "<html><body><p>Bursts of particles</p></body></html>");

        HelpViewer viewer = new HelpViewer(index.toString());
        JEditorPane pane = (JEditorPane) viewer.getViewport().getView();
        waitFor(pane, "Emitters");

        // An ACTIVATED event fired on the pane is what a click on the burst.htm link would
        // deliver.
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, dir.resolve("burst.htm").toUri().toURL()));
        waitFor(pane, "Bursts of particles");

        viewer.load(index.toString());
        waitFor(pane, "Emitters");
    }
}
