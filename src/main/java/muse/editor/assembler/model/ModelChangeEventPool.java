/*
 * Hands out reused ModelChangeEvent objects from a fixed set built in the constructor and never
 * grown. acquire searches round-robin from where the last search stopped for an event whose inUse
 * is 0. If every event is busy, it logs a fatal error and returns null.
 */
package muse.editor.assembler.model;

import java.util.Vector;

import muse.util.Log;

/** ModelChangeEventPool: Manages a pool of model change events
 */
//----- START ------------------------------------------------------------------
public class ModelChangeEventPool {

   private Vector events;
   private int nextIdx;

   /** Constructor
    */
   public ModelChangeEventPool(int inSize) {
      events = new Vector(inSize);
      nextIdx = 0;
      ModelChangeEvent evt;
      for ( int i = 0; i < inSize; ++i ) {
         evt = new ModelChangeEvent(null, 0, null);
         events.add(evt);
      }
   }

   /** Gets the next available event in buffer
    */
   public final ModelChangeEvent acquire(Object inSource, int inType, Object inPayload) {
      boolean gotIt = false;
      ModelChangeEvent evt = null;
      // Checks up to twice the pool size, so every slot is seen; with 4 slots and nextIdx 3 it
      // visits 3,0,1,2,3,0,1,2 before giving up. With 0 slots the loop never runs and null is
      // returned.
      for ( int i = 0, s = 2 * events.size(); false == gotIt && i < s; ++i ) {
         evt = (ModelChangeEvent) events.elementAt(nextIdx);
         ++nextIdx;
         if ( nextIdx >= events.size() ) {
            nextIdx = 0;
         }
         if ( 0 == evt.inUse ) {
            gotIt = true;
         }
      }
      if ( gotIt ) {
         evt.source = inSource;
         evt.type = inType;
         evt.payload = inPayload;
         return evt;
      }
      // overrun!!!
      Log.logFatalTaggedException("worldAssembler", 
                           "ModelChangeEventFactory: buffer overflow!", 
                           new Throwable());
      return null;
   } // end of acquire(Object, int, Object) method

} // end of ModelChangeEventPool class
//----- END --------------------------------------------------------------------
