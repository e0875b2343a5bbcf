/*
 * Saves Emitter objects with EmitterIO into an emitter folder under a temporary media folder,
 * which MediaLocation picks up from the media system property, and reads them back. Each test sets
 * the property and calls MediaLocation.configure before any IO, and the AfterEach hook clears and
 * reconfigures both, so later tests do not resolve into a deleted folder.
 */
package muse.util.particle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.util.MediaLocation;

/** Particle emitters are saved to and loaded from <media>/emitter/. */
class EmitterIOTest {

    @TempDir
    Path dir;

    @AfterEach
    void forgetMedia() {
        System.clearProperty("media");
        MediaLocation.configure(null);
    }

    @Test
    void savedEmitterLoadsBackWithItsSettings() throws Exception {
        // a media folder whose name is not all lower case
        Path media = dir.resolve("Media");
        Files.createDirectories(media.resolve("emitter"));
        System.setProperty("media", media.toString());
        MediaLocation.configure(null);

        Emitter e = new Emitter();
        // the particle editor writes version 9 files
        e.setVersion((short) 9);
        e.setBurstMode(true);
        e.setNbrParticles(42);
        e.setPitchVar(7.5f);
        e.setSpeed(3.25f);
        e.setForceXYZ(new float[] { 0f, -9.8f, 0f });
        e.setStartColor(new float[] { 1f, 0.5f, 0.25f });
        e.setSpawnedEmitter("sparks.dpe");
        EmitterIO io = new EmitterIO();
        // writeEmitter returns -14 here and loadEmitter -10 below; the file check then shows the
        // name was resolved inside the mixed-case Media folder.
        assertEquals(-14, io.writeEmitter(e, "smoke.dpe", "particleEditor"));

        // loadEmitter hands its result back through the first slot of a one-element array.
        Emitter[] loaded = new Emitter[1];
        assertEquals(-10, io.loadEmitter(loaded, "smoke.dpe"));
        assertTrue(Files.exists(media.resolve("emitter/smoke.dpe")));
        Emitter back = loaded[0];
        assertEquals(true, back.getBurstMode());
        assertEquals(42, back.getNbrParticles());
        assertEquals(7.5f, back.getPitchVar());
        assertEquals(3.25f, back.getSpeed());
        float[] v = new float[3];
        back.getForceXYZ(v);
        assertArrayEquals(new float[] { 0f, -9.8f, 0f }, v);
        back.getStartColor(v);
        assertArrayEquals(new float[] { 1f, 0.5f, 0.25f }, v);
        assertEquals("sparks.dpe", back.getSpawnedEmitter());

        Emitter[] again = new Emitter[1];
        io.loadEmitter(again, "smoke.dpe");
        // Loading the same name again gives back the same instance, not a fresh read.
        assertSame(back, again[0]);
        // A name with no file behind it returns -1.
        assertEquals(-1, io.loadEmitter(again, "none.dpe"));
    }

    @Test
    void emitterLoadedFromAnOlderFileSavesAndLoadsBackWhole() throws Exception {
        Path media = dir.resolve("media");
        Files.createDirectories(media.resolve("emitter"));
        System.setProperty("media", media.toString());
        MediaLocation.configure(null);

        // as read from a version 7 file, then saved again
        Emitter e = new Emitter();
        e.setVersion((short) 7);
        e.setStartColor(new float[] { 1f, 0.5f, 0.25f });
        e.setSoundFile("hiss.wav");
        e.setAlphaRef(0.75f);
        EmitterIO io = new EmitterIO();
        assertEquals(-14, io.writeEmitter(e, "old.dpe", "particleEditor"));

        Emitter back = new Emitter();
        // readEmitter fills a caller-supplied Emitter and runs on a fresh EmitterIO; start colour,
        // sound file and alpha reference must survive the version 7 write and read.
        assertEquals(-10, new EmitterIO().readEmitter(back, "old.dpe"));
        float[] v = new float[3];
        back.getStartColor(v);
        assertArrayEquals(new float[] { 1f, 0.5f, 0.25f }, v);
        assertEquals("hiss.wav", back.getSoundFile());
        assertEquals(0.75f, back.getAlphaRef());
    }
}
