package media.prod.kvs.ai.cemetery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import muse.entity.LocaleCore;
import muse.entity.NPCBody;
import muse.entity.NPCMind;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.CompletionListener;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIManager;
import muse.util.TimeKeeper;

/** A cemetery zombie patrols until its patrol ends in "EXPLODE", hides, and patrols again once it respawns. */
class BehavZombieTest {

    private final List<String> calls = new ArrayList<>();

    private class Goal extends Behavior {
        private final String name;

        Goal(String name) {
            this.name = name;
        }

        public void execute(Object input, Object options) {
            calls.add(name + " runs");
        }

        public void stop() {
            calls.add(name + " stops");
        }

        protected PathTask findSubTask(int eventType) {
            return null;
        }

        public String getName() {
            return name;
        }
    }

    /** A zombie outside any locale. Entity finds the body by the mind's class name: HidingBody. */
    public static class HidingMind extends NPCMind {
        public void stopMoving(String restingAnim, boolean loopRestingAnim, long stopTime) {
        }
    }

    public static class HidingBody extends NPCBody {
    }

    private static AIEvent completed(Object reason) {
        AIEvent event = new AIEvent();
        event.set(20000, 10003, reason);
        return event;
    }

    @Test
    void patrolsExplodesHidesAndPatrolsAgain() {
        BehavZombie zombie = new BehavZombie() {
            {
                addBehaviour(new Goal("patrol"));
                addBehaviour(new Goal("hide"));
            }
        };
        zombie.initialize((LocaleCore) Proxy.newProxyInstance(LocaleCore.class.getClassLoader(),
                new Class[] { LocaleCore.class }, (proxy, method, args) -> null));
        zombie.execute(null, null);
        assertEquals(List.of("patrol runs"), calls);

        zombie.processAIEvent(completed("PATROL"));
        zombie.processAIEvent(completed("EXPLODE"));
        zombie.processAIEvent(completed(null));
        assertEquals(List.of("patrol runs", "patrol runs", "patrol stops", "hide runs", "hide stops", "patrol runs"), calls);
        assertEquals("patrol", zombie.getCurrentBehaviour().getName());
    }

    @Test
    void hidesTheFullTimeAgainAfterAStopAndRespawns() {
        TimeKeeper.init();
        TimeKeeper.setTimeSource(() -> 0L);
        NPCMind owner = new HidingMind();
        List<Object> respawns = new ArrayList<>();
        LocaleCore locale = (LocaleCore) Proxy.newProxyInstance(LocaleCore.class.getClassLoader(),
                new Class[] { LocaleCore.class }, (proxy, method, args) -> null);
        GoalHide hide = new GoalHide(owner, locale, event -> {
            if (event.getSubType() == 10003) {
                respawns.add(event.getData());
            }
        });
        hide.execute(null, null);
        hide.update(1000L);
        hide.stop();
        hide.execute(null, null);
        hide.update(25000L);
        assertEquals(10001, hide.getState());
        hide.update(46000L);
        assertEquals(List.of("RESPAWN"), respawns);
    }

    @Test
    void pausedGoalReturnsToConstructedWhenItsLocaleUnloads() {
        LocaleCore locale = (LocaleCore) Proxy.newProxyInstance(LocaleCore.class.getClassLoader(),
                new Class[] { LocaleCore.class }, (proxy, method, args) -> null);
        Goal patrol = new Goal("patrol");
        patrol.initialize(locale);
        AIEvent event = new AIEvent();
        event.set(10000, 10001, null);
        patrol.processAIEvent(event);
        event.set(10001, -9999, null);
        patrol.processAIEvent(event);
        patrol.unloadLocale(true);
        assertEquals(-10000, patrol.getState());
        patrol.initialize(locale);
        assertEquals(10000, patrol.getState());
    }

    @Test
    void aiRunsTheNextQueuedTaskAfterOneThrows() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        AIManager ai = AIManager.getInstance();
        ai.startAI();
        try {
            ai.addTask(new Step(() -> { throw new IllegalStateException("no waypoints"); }), false, null, null);
            ai.addTask(new Step(ran::countDown), false, null, null);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            ai.stopAI();
        }
    }

    /** A queued path task that runs the given step. */
    private static class Step extends PathTask {
        private final Runnable step;

        Step(Runnable step) {
            this.step = step;
        }

        public void execute(Object input, Object options, CompletionListener callback) {
            super.execute(input, options, callback);
            step.run();
        }

        public boolean executeInCurrentThread() {
            return false;
        }

        public String getName() {
            return "step";
        }
    }
}
