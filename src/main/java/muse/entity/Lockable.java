/*
 * Declares a single operation that toggles a lock, given an entity ID.
 */
package muse.entity;

public interface Lockable
{
        public void toggleLock(int entityID);
        
}
