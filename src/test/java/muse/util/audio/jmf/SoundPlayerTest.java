/*
 * Runs the JMF-based SoundPlayer and MediaManager on WAV files generated into a temporary folder,
 * which is set as the static MediaManager.soundPath before a player opens. One test asks for
 * playback before opening and waits for the start and end events, one checks how a sound's gain
 * combines with the effects and music volumes, and one closes a player while it loads and opens it
 * again. The class runs only when DISPLAY is set.
 */
package muse.util.audio.jmf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import muse.renderer.MediaManager;
import muse.util.audio.AudioEvent;

/**
 * A sound asked to play before JMF has loaded it starts once loaded and plays for its length (on
 * the silent sound card of stubs/java/soundcard). JMF's player needs a display.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class SoundPlayerTest {

    @TempDir
    Path dir;

    @Test
    void soundRequestedBeforeLoadingPlaysToItsEnd() throws Exception {
        // half a second of 16-bit mono silence
        AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
        // 22050 bytes at two bytes per mono frame are 11025 frames, which is 0.5 s at 22050 Hz.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[22050]), format, 11025),
                AudioFileFormat.Type.WAVE, dir.resolve("beep.wav").toFile());
        MediaManager.soundPath = dir.toString() + File.separator;

        LinkedBlockingQueue<AudioEvent> events = new LinkedBlockingQueue<>();
        SoundPlayer player = new SoundPlayer("beep.wav", (byte) 1);
        // Set before openSound, so nothing calls playSound once the load completes.
        player.setShouldBePlaying(true);
        try {
            assertEquals(-10, player.openSound(events::add));
            // Up to 20 seconds are allowed here, since the start event can only come after the
            // file has loaded.
            AudioEvent start = events.poll(20, TimeUnit.SECONDS);
            assertEquals(AudioEvent.START_TYPE, start.getType(), String.valueOf(start));
            long started = System.nanoTime();
            AudioEvent end = events.poll(10, TimeUnit.SECONDS);
            assertEquals(AudioEvent.END_OF_MEDIA_TYPE, end.getType(), String.valueOf(end));
            long millis = (System.nanoTime() - started) / 1000000;
            // 400 ms leaves 100 ms of slack below the 500 ms length for timer and event delivery.
            assertTrue(millis >= 400, "ended after " + millis + " ms");
            assertTrue(player.isLoaded());
        } finally {
            player.closeSound();
        }
    }

    @Test
    void volumeChangeKeepsEachSoundsGain() throws Exception {
        MediaManager media = new MediaManager(0, "jmf", "test");
        int effect = media.loadSound("step.wav");
        int music = media.loadSoundWithType("theme.wav", MediaManager.TYPE_MUSIC, false);
        media.setSoundGain(effect, 0.5f);
        media.setSoundGain(music, 0.5f);
        media.setSoundFxVolume(0.8f);
        media.setMusicVolume(0.6f);
        // sounds is private, so reflection reads it; the ids from loadSound and loadSoundWithType
        // index it.
        Field field = MediaManager.class.getDeclaredField("sounds");
        field.setAccessible(true);
        Object[] sounds = (Object[]) field.get(media);
        // Each level is the sound's gain times its category's volume: 0.5 * 0.8 = 0.4 for the
        // effect, 0.5 * 0.6 = 0.3 for the music.
        assertEquals(0.4f, ((SoundPlayer) sounds[effect]).level, 1e-6f);
        assertEquals(0.3f, ((SoundPlayer) sounds[music]).level, 1e-6f);
    }

    @Test
    void soundClosedWhileLoadingIsReleasedAndCanOpenAgain() throws Exception {
        AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[22050]), format, 11025),
                AudioFileFormat.Type.WAVE, dir.resolve("door.wav").toFile());
        MediaManager.soundPath = dir.toString() + File.separator;

        SoundPlayer player = new SoundPlayer("door.wav", (byte) 1);
        try {
            assertEquals(-10, player.openSound());
            player.closeSound();
            // the closed player never finishes loading
            Thread.sleep(2000);
            assertFalse(player.isLoaded());
            assertEquals(-10, player.openSound());
        } finally {
            player.closeSound();
        }
    }
}
