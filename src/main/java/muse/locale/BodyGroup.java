package muse.locale;

import java.util.Hashtable;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.EntityBody;

/**
 * Holds an active state and a Vector of associated entity Bodies. Instances
 * are shared by name through a static registry.
 */
public class BodyGroup {
    
    private boolean active = true;             // Whether this group is active
    
    private Vector bodies = new Vector(3);     // The associated Bodies
    
    private static Hashtable registry;         // All registered BodyGroup instances
 
    /**
     * @return true if this BodyGroup is currently active.
     */
    final boolean isActive() {
        return active;
    }

    /**
     * Sets the active state for this group and adds the given Entity's Body to
     * this BodyGroup, if it does not already exist.
     * 
     * @param activeState
     *  The new active state.
     * 
     * @param e
     *  The Entity to add the Body of.
     */
    final void setActiveAndAddBody(boolean activeState, Entity e) {
        // Each call replaces the active state, so the last caller decides it for the whole group.
        active = activeState;
        
        EntityBody b = e.getBody();
        
        // contains uses equals, so a body already present is not added twice.
        if(!bodies.contains(b))
            bodies.add(b);
    }
    
    /**
     * @return
     *  The Vector of associated Bodies.
     */
    final Vector getBodies() {
        // This returns the group's own Vector, so changes to it change the group.
        return bodies;
    }

    /**
     * Quick lookup or creation method for BodyGroup instances, so that the
     * same key always refers to the same BodyGroup instance.
     * 
     * @param key
     *  The key to associate with this instance.
     * 
     * @return
     *  The created, or previously resolved, instance.
     */
    static final BodyGroup getOrCreate(String key) {
        // The registry is created on first use, including after clearRegistry. Hashtable rejects
        // null keys, so a null key throws.
        if(registry == null)
            registry = new Hashtable(200);
        
        BodyGroup bg = (BodyGroup)registry.get(key);
        
        if(bg == null) {
            bg = new BodyGroup();
            registry.put(key, bg);
        }
        
        return bg;
    }
    
    /**
     * Clears and releases the registry.
     */
    static final void clearRegistry() {
        if(registry != null) {
            // Groups handed out earlier stay usable but are no longer found. The same key then
            // yields a new instance.
            registry.clear();
            registry = null;
        }
    }
}
