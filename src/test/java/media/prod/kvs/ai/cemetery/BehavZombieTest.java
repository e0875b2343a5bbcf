/*
 * Checks the cemetery zombie AI with small test classes: a BehavZombie holding two recording
 * goals, a GoalHide under a fixed clock, a Behavior through a locale unload, the shared AIManager
 * queue after a throwing task, and TaskFindAmmo choosing between two pickups. Locales are dynamic
 * proxies whose methods return null, except where a test adds entities to the Vector passed to
 * getEntitys. Goal and Step only log or run what they are given, so each test asserts on recorded
 * calls, states or event data.
 */
package media.prod.kvs.ai.cemetery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCBody;
import muse.entity.NPCMind;
import muse.entity.SystemInterface;
import muse.entity.WeaponBody;
import muse.entity.WeaponMind;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.CompletionListener;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIManager;
import muse.util.TimeKeeper;

/** A cemetery zombie patrols until its patrol ends in "EXPLODE", hides, and patrols again once it respawns. */
class BehavZombieTest {

    /**
     * Shared by every Goal of one test instance; JUnit creates a new instance for each test
     * method, so entries do not carry across tests.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Records each execute and stop as "name runs" or "name stops" in calls, and returns no
     * sub-task for any event type.
     */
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

    /**
     * Builds an event of type 20000 and sub-type 10003 carrying reason as its data; the hide
     * test's listener matches the same sub-type.
     */
    private static AIEvent completed(Object reason) {
        AIEvent event = new AIEvent();
        event.set(20000, 10003, reason);
        return event;
    }

    @Test
    void patrolsExplodesHidesAndPatrolsAgain() {
        // The instance initializer adds the goals in order, patrol then hide, before initialize
        // and execute run.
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

        // Trace: a PATROL completion reruns patrol, EXPLODE stops patrol and runs hide, and a null
        // reason stops hide and runs patrol, so patrol runs three times in the expected list.
        zombie.processAIEvent(completed("PATROL"));
        zombie.processAIEvent(completed("EXPLODE"));
        zombie.processAIEvent(completed(null));
        assertEquals(List.of("patrol runs", "patrol runs", "patrol stops", "hide runs", "hide stops", "patrol runs"), calls);
        assertEquals("patrol", zombie.getCurrentBehaviour().getName());
    }

    @Test
    void hidesTheFullTimeAgainAfterAStopAndRespawns() {
        TimeKeeper.init();
        // A constant time source of 0 keeps TimeKeeper's clock fixed, so only the values passed to
        // update move the goal on.
        TimeKeeper.setTimeSource(() -> 0L);
        NPCMind owner = new HidingMind();
        List<Object> respawns = new ArrayList<>();
        LocaleCore locale = (LocaleCore) Proxy.newProxyInstance(LocaleCore.class.getClassLoader(),
                new Class[] { LocaleCore.class }, (proxy, method, args) -> null);
        // Keeps the data of sub-type 10003 events only, so respawns gets one entry per respawn
        // event.
        GoalHide hide = new GoalHide(owner, locale, event -> {
            if (event.getSubType() == 10003) {
                respawns.add(event.getData());
            }
        });
        hide.execute(null, null);
        hide.update(1000L);
        // Stopping after 1000 and executing again must restart the hide: at 25000 the goal is
        // still in state 10001, and only the update at 46000 sends one respawn with data
        // "RESPAWN".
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
        // The same event object is set twice, first with 10000 and 10001, then with 10001 and
        // -9999, before the goal's locale is unloaded.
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
        // AIManager is a shared singleton, so stopAI runs in finally even when the await fails.
        AIManager ai = AIManager.getInstance();
        ai.startAI();
        try {
            // The first task throws from its step; the latch counts down only if the queue goes on
            // to run the second task within five seconds.
            ai.addTask(new Step(() -> { throw new IllegalStateException("no waypoints"); }), false, null, null);
            ai.addTask(new Step(ran::countDown), false, null, null);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            ai.stopAI();
        }
    }

    /** A weapon of the given sub-type outside any locale, lying at x on the ground. */
    public static class ArmsMind extends WeaponMind {
        /**
         * getBody is cast to ArmsBody, the private Entity.setEntityType is called through
         * reflection with 256, and the properties are created before position is set to (x, 0, 0)
         * through SystemInterface.
         */
        ArmsMind(int subType, float x) throws Exception {
            ((ArmsBody) getBody()).subType(subType);
            Method type = Entity.class.getDeclaredMethod("setEntityType", int.class);
            type.setAccessible(true);
            type.invoke(getBody(), 256);
            initPropertyInfo();
            createProperties();
            SystemInterface.getInstance().setProperty(this, this, "position", new float[] { x, 0, 0 });
        }
    }

    public static class ArmsBody extends WeaponBody {
        void subType(int subType) {
            setSubType((short) subType);
        }
    }

    /** The pickup a zombie carrying the given weapons picks among a sub-type 24 pickup at 10 and a 27 pickup at x. */
    private static Object ammoPicked(float x, int... carried) throws Exception {
        // Each carried weapon is built at x 0, and the private inventoryList and nInvItems fields
        // are written together so the count matches the array length.
        NPCMind zombie = new HidingMind();
        zombie.initPropertyInfo();
        zombie.createProperties();
        Entity[] inventory = new Entity[carried.length];
        for (int i = 0; i < carried.length; i++) {
            inventory[i] = new ArmsMind(carried[i], 0);
        }
        Field list = Entity.class.getDeclaredField("inventoryList");
        list.setAccessible(true);
        list.set(zombie.getBody(), inventory);
        Field count = Entity.class.getDeclaredField("nInvItems");
        count.setAccessible(true);
        count.setInt(zombie.getBody(), carried.length);
        Entity near = new ArmsMind(24, 10);
        Entity priority = new ArmsMind(27, x);
        // getEntitys fills the Vector it is given with both pickups, near first.
        LocaleCore locale = (LocaleCore) Proxy.newProxyInstance(LocaleCore.class.getClassLoader(),
                new Class[] { LocaleCore.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getEntitys")) {
                        ((Vector) args[0]).add(near);
                        ((Vector) args[0]).add(priority);
                    }
                    return null;
                });
        List<Object> picked = new ArrayList<>();
        // The listener keeps each reported event's data; get(0) throws IndexOutOfBoundsException
        // if TaskFindAmmo reports nothing, and an unexpected object is returned as it is.
        new TaskFindAmmo(zombie, locale, event -> picked.add(event.getData())).execute(null, null, null);
        return picked.get(0) == priority ? "priority" : picked.get(0) == near ? "near" : picked.get(0);
    }

    @Test
    void zombieFavoursPriorityAmmoOnlyWhileCarryingThePriorityWeapon() throws Exception {
        // Carrying 24 and 27, the 27 pickup at 20 wins over the 24 pickup at 10; carrying only 24,
        // the 24 pickup at 10 wins over the 27 pickup at 8.
        assertEquals("priority", ammoPicked(20, 24, 27));
        assertEquals("near", ammoPicked(8, 24));
    }

    /** A queued path task that runs the given step. */
    private static class Step extends PathTask {
        private final Runnable step;

        Step(Runnable step) {
            this.step = step;
        }

        public void execute(Object input, Object options, CompletionListener callback) {
            // The base execute receives the input, options and callback before the step runs.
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
