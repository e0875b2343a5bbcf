package media.prod.kvs.ai.cemetery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import muse.entity.LocaleCore;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;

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
}
