/*
 * Carries one change to the world model as a mutable record: an int type code, the object that
 * raised it, an optional payload and an inUse counter. ModelChangeEventPool builds these up front
 * with the three-argument constructor and rewrites source, type and payload each time it hands one
 * out, treating only an inUse of 0 as free. Nothing in this class reads or changes inUse.
 */
package muse.editor.assembler.model;

/** ModelChangeEvent: Holds a world model change event
 */
//----- START ------------------------------------------------------------------
public class ModelChangeEvent {
   
   // | STATIC
   // +-------------------------------------------------------------------+

   public static final int CODE_5                      = 5;
   /**
    * Like CODE_5 above, these are plain values for the type field; both constructors accept any
    * int, so nothing here limits type to this list.
    */
   public static final int CODE_10                     = 10;
   public static final int CODE_15                     = 15;
   public static final int CODE_20                     = 20;
   public static final int CODE_25                     = 25;
   public static final int CODE_30                     = 30;
   public static final int CODE_35                     = 35;
   public static final int CODE_40                     = 40;
   public static final int CODE_45                     = 45;
   public static final int CODE_50                     = 50;    
   public static final int CODE_55                     = 55;   
   public static final int CODE_60                     = 60;    
   public static final int CODE_65                     = 65;    
   public static final int CODE_70                     = 70;
   public static final int CODE_75                     = 75;   
   public static final int CODE_80                     = 80;   
   public static final int CODE_85                     = 85;    
   public static final int CODE_90                     = 90;
   public static final int CODE_95                     = 95;    
   public static final int CODE_500                    = 500;
   public static final int CODE_501                    = 501;
   public static final int CODE_600                    = 600;
   public static final int CODE_601                    = 601;
   public static final int CODE_602                    = 602;
   public static final int CODE_604                    = 604;
   public static final int CODE_605                    = 605;
   public static final int CODE_606                    = 606;
   public static final int CODE_607                    = 607;
   public static final int CODE_608                    = 608;
   public static final int CODE_609                    = 609;
   public static final int CODE_650                    = 650;
   public static final int CODE_700                    = 700;
   public static final int CODE_1000                   = 1000;
   public static final int CODE_10001                  = 10001;
   public static final int CODE_1002                   = 1002;  
   public static final int CODE_1003                   = 1003;  
   public static final int CODE_1004                   = 1004;  

   //
   // members
   //
   public int type;
   public Object source;
   /**
    * Stays null when the two-argument constructor is used.
    */
   public Object payload;
   /**
    * Starts at 0, which the pool reads as free; while it is nonzero the pool skips this event, so
    * it must be set back to 0 before the event can be handed out again.
    */
   public int inUse;

   // | CONSTRUCTORS
   // +-------------------------------------------------------------------+

   /** Constructor
    */
   public ModelChangeEvent(Object source, int type) {
      // Neither constructor touches inUse, so every new event starts free.
      this.source = source;
      this.type = type;
      this.payload = null;
   }

   /** Constructor
    */
   public ModelChangeEvent(Object source, int type, Object payload) {
      // The pool calls this with (null, 0, null) to fill its slots before any real event exists.
      this.source = source;
      this.type = type;
      this.payload = payload;
   }

} // end of ModelChangeEvent class
//----- END --------------------------------------------------------------------
