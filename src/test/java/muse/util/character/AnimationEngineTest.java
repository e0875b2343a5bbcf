/*
 * Drives an AnimationEngine with two looping sequences and records each start and end callback as
 * text. Across the first set at 100, the switch at 180 and the updates around them, exactly three
 * events may arrive, in this order: the first start with no previous sequence, the end of WLK,
 * then RUN starting after WLK.
 */
package muse.util.character;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The animation engine tells its listeners when sequences start and end. */
class AnimationEngineTest {

    private static AnimationSequence sequence(String name, int from, int to) {
        AnimationSequence seq = new AnimationSequence();
        seq.name = name;
        // Frames are stored as shorts, so the ints are narrowed.
        seq.fromFrame = (short) from;
        seq.toFrame = (short) to;
        return seq;
    }

    @Test
    void switchingLoopingSequencesEndsTheOldOne() {
        List<String> events = new ArrayList<>();
        AnimationEngine engine = new AnimationEngine();
        engine.setListener(new AnimationEngineListener() {
            public void sequenceStarted(AnimationSequence started, AnimationSequence previous) {
                events.add("started " + started.name + " after " + (previous == null ? null : previous.name));
            }

            public void sequenceEnded(AnimationSequence ended) {
                events.add("ended " + ended.name);
            }
        });
        AnimationSequence walk = sequence("WLK", 0, 3);
        AnimationSequence run = sequence("RUN", 4, 7);

        engine.setCurrentSequence(walk, false, 100);
        engine.updateAnimation(140);
        engine.setCurrentSequence(run, false, 180);
        engine.updateAnimation(220);
        engine.updateAnimation(260);

        assertEquals(List.of("started WLK after null", "ended WLK", "started RUN after WLK"), events);
    }
}
