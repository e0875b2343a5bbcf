/*
 * Adapts the inherited movement handling. When the flag is set, path-set and stop events trigger
 * planPath here instead of the superclass handling. Move-to-flagged events aimed at a type-5
 * entity are dropped unless paramB is non-zero.
 */
package media.prod.kvs.ai.wasteball;

import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AbstractMoveBehaviour;

public class DeathmatchMovementHandler extends AbstractMoveBehaviour
{
    public DeathmatchMovementHandler(final Behavior behaviour, final Entity entity, final LocaleCore localeCore, final int[] states, final List skipWords, final String pathName) {
        this.behaviour = behaviour;
        this.skipWords = skipWords;
        this.pathName = pathName;
        super.attach(entity, localeCore, states);
    }
    
    @Override
    protected void onSetPath(final WorldEvent worldEvent) {
        if (this.flag) {
            this.planPath(false);
        }
        else {
            super.onSetPath(worldEvent);
        }
    }
    
    @Override
    protected void onMoveToFlagged(final WorldEvent worldEvent) {
        // When paramB is 0, the entity named by paramH must exist, since its type is read. Only a
        // non-type-5 entity is then passed on.
        if (worldEvent.paramB != 0 || !this.locale.getEntityByName(worldEvent.paramH).isType(5)) {
            super.onMoveToFlagged(worldEvent);
        }
    }
    
    @Override
    protected void onStopMoving(final WorldEvent worldEvent) {
        if (this.flag) {
            this.planPath(true);
        }
        else {
            super.onStopMoving(worldEvent);
        }
    }
    
    @Override
    public String getName() {
        return "DeathmatchMovementHandler";
    }
}
