/*
 * Writes two Score objects with ReflectiveDataOutput, drops the last four bytes and reads the
 * stream back by class name, expecting the element whose bytes run out to be left out and the
 * whole first one to arrive intact.
 */
package muse.util.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Vectors of script data written by ReflectiveDataOutput are read back by ReflectiveDataInput. */
class ReflectiveDataInputTest {

    public static class Score {
        public int points;
        public String name;

        public Score() {
        }
    }

    @Test
    void vectorCutShortKeepsOnlyTheWholeElements() throws Exception {
        Vector<Score> scores = new Vector<>();
        for (int i = 0; i < 2; i++) {
            Score s = new Score();
            // Element 0 gets 10 and player0; element 1 gets 11 and player1.
            s.points = 10 + i;
            s.name = "player" + i;
            scores.add(s);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ReflectiveDataOutput(bytes).writeVector(scores);
        // the second element ends after its name, before its points
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 4);

        // readVector adds into the vector it is given, which is why the test checks its size
        // afterwards.
        Vector<Score> back = new Vector<>();
        new ReflectiveDataInput(new ByteArrayInputStream(cut)).readVector(back, Score.class.getName());
        assertEquals(1, back.size());
        assertEquals(10, back.get(0).points);
        assertEquals("player0", back.get(0).name);
    }
}
