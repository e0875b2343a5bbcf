/*
 * Writes a small English dialog file to a temporary folder, loads it into an NlpProcessor built
 * with no collaborators, and checks the replies. A keyword line gives several answers split at the
 * bar, with {name} filled in. {season} becomes one of four season names, and input that matches no
 * keyword falls back to the * line. Loading the same file twice returns the same context number,
 * and a reply asked for after shutdown is three dots.
 */
package muse.server.nlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.server.worldtime.SessionContext;

/** An NPC answers from its dialog file: keywords, fields, and the default reply. */
class NlpProcessorTest {
    @TempDir
    Path dir;

    @Test
    void repliesFromDialogFile() throws Exception {
        Path en = dir.resolve("general_en.txt");
        Files.write(en, ("# test dialog\n"
                + "hello,good morning=Hello {name}!|Hi {name}.\n"
                + "buy=I have {products}\n"
                + "season=It is {season}.\n"
                + "*=Pardon, {name}?\n").getBytes("UTF-8"));
        NlpProcessor nlp = new NlpProcessor(null, null, null, new SessionContext(true));
        int context = nlp.loadDialog(en.toString(), "en");
        assertEquals(context, nlp.loadDialog(en.toString(), "en"));
        int[] contexts = { context };

        // Matching ignores case and finds the two-word keyword inside a longer sentence.
        String[] reply = nlp.getReply(null, "Well, GOOD morning to you", new int[0], contexts, "Bob");
        assertEquals("Hello Bob!", reply[0]);
        assertEquals("Hi Bob.", reply[1]);
        assertTrue(nlp.getReply(null, "what season is it", contexts, contexts, "Bob")[0]
                .matches("It is (Winter|Spring|Summer|Autumn)\\."));
        // "othello" holds "hello" but not as a word; {products} finds nothing without a catalog
        assertEquals("Pardon, Bob?", nlp.getReply(null, "othello", contexts, contexts, "Bob")[0]);
        assertEquals("Pardon, Bob?", nlp.getReply(null, "buy a hat", contexts, contexts, "Bob")[0]);

        nlp.shutdown();
        assertEquals("...", nlp.getReply(null, "hello", contexts, contexts, "Bob")[0]);
    }
}
