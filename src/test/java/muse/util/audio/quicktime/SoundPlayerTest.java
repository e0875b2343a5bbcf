/*
 * Plays a short generated WAV twice through the QuickTime SoundPlayer inside an open
 * AudioSessionManager session, checking the end-of-media event each time, and checks that opening
 * a missing file gives -1. The listener records the thread that calls it, so the second play can
 * wait until that callback has returned.
 */
package muse.util.audio.quicktime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.util.audio.AudioEvent;

/** Sound effects through the QuickTime back end (here on its stand-in) tell listeners when they end. */
class SoundPlayerTest {

    @TempDir
    Path dir;

    @Test
    void playedSoundEndsWithAnEndOfMediaEvent() throws Exception {
        File wav = dir.resolve("ding.wav").toFile();
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        // 2400 bytes are 1200 frames of 16-bit mono, 0.15 seconds at 8000 Hz, well inside the
        // 5-second polls.
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[2400]), format, 1200),
                AudioFileFormat.Type.WAVE, wav);

        AudioSessionManager session = new AudioSessionManager();
        assertTrue(session.openSession());
        LinkedBlockingQueue<AudioEvent> events = new LinkedBlockingQueue<>();
        SoundPlayer player = new SoundPlayer(wav.getPath(), (byte) 1);
        Thread[] callback = new Thread[1];
        try {
            assertEquals(-10, player.openSound(e -> {
                callback[0] = Thread.currentThread();
                events.add(e);
            }));
            player.playSound();
            assertTrue(player.isPlaying());
            AudioEvent end = events.poll(5, TimeUnit.SECONDS);
            assertEquals(AudioEvent.END_OF_MEDIA_TYPE, end.getType());
            // The event names the sound by the path the player was built with.
            assertEquals(wav.getPath(), end.getSoundName());
            assertFalse(player.isPlaying());
            // the callback is armed again for the next play: it rewinds and re-arms after it tells its
            // listeners, so the sound is played again once it has returned
            while (Arrays.stream(callback[0].getStackTrace()).anyMatch(f -> f.getClassName().endsWith("PlaybackCallback"))) {
                Thread.sleep(10);
            }
            player.playSound();
            assertEquals(AudioEvent.END_OF_MEDIA_TYPE, events.poll(5, TimeUnit.SECONDS).getType());
        } finally {
            // The player is closed before the session it was opened in.
            player.closeSound();
            session.closeSession();
        }
        assertEquals(-1, new SoundPlayer(dir.resolve("none.wav").toString(), (byte) 1).openSound());
    }
}
