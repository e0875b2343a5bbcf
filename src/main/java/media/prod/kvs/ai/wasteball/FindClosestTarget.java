/*
 * A path task that scans every entity in the locale and picks the nearest one that is live,
 * visible, not frozen, of type 5 and not the owner itself. Distance is measured between lowest
 * positions. The winner is left in options, and finish is called with whether one was found.
 * executeInCurrentThread reports false to callers that queue the task.
 */
package media.prod.kvs.ai.wasteball;

import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.server.a.path.CompletionListener;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;

public class FindClosestTarget extends PathTask
{
    private float[] ownPosition;
    private float[] candidatePosition;
    /**
     * Reused list refilled from the locale on each execute and emptied on unload.
     */
    private Vector entities;
    
    public FindClosestTarget(final Entity entity, final LocaleCore localeCore, final AIEventListener listener) {
        this.ownPosition = new float[3];
        this.candidatePosition = new float[3];
        this.entities = new Vector(200);
        this.entity = entity;
        this.listener = listener;
        this.event = new AIEvent();
        this.initialize(localeCore);
    }
    
    @Override
    public void unloadLocale(final boolean now) {
        this.entities.clear();
        super.unloadLocale(now);
    }
    
    @Override
    public void execute(final Object input, final Object options, final CompletionListener completionListener) {
        super.execute(input, options, completionListener);
        final Entity entity = (Entity)input;
        // Starting at Float.MAX_VALUE lets the first qualifying candidate win.
        float closestDistanceSq = Float.MAX_VALUE;
        this.entity.getLowestPosition(this.ownPosition);
        Entity closest = null;
        this.locale.getEntitys(this.entities);
        for (int i = 0; i < this.entities.size(); ++i) {
            final Entity candidate = (Entity)this.entities.get(i);
            if (candidate != this.entity && candidate.isType(5) && !candidate.isHidden() && !candidate.isFrozen() && candidate.isAlive()) {
                candidate.getLowestPosition(this.candidatePosition);
                // Squared distances order candidates the same way as real distances without a
                // square root; candidates at 25 and then 9 keep the second. The strict comparison
                // keeps the earlier of two equally close candidates.
                final float distanceSq = AIManager.getInstance().distanceSq(this.ownPosition, this.candidatePosition);
                if (distanceSq >= closestDistanceSq) {
                    continue;
                }
                closestDistanceSq = distanceSq;
                closest = candidate;
            }
        }
        this.options = closest;
        this.finish(closest != null);
    }
    
    @Override
    public boolean executeInCurrentThread() {
        return false;
    }
    
    @Override
    public String getName() {
        return "FindClosestTarget";
    }
}
