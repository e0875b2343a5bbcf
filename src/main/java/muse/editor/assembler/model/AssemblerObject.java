package muse.editor.assembler.model;

import java.util.Vector;

/**
 * AssemblerObject: Abstract Interface for 3D worker object implementation
 */
public interface AssemblerObject {

   // | STATIC
   // +-------------------------------------------------------------------+

   String           MODULE_NAME      = "assembler";
   String           UNKNOWN_NAME     = "UNKNOWN";

   /**
    * Volume.addObject and deleteObject switch on these codes. A code they do not handle is only
    * logged, never stored.
    */
   final public static byte TYPE_VOLUME              =  1;
   final public static byte TYPE_PORTAL              =  2;
   final public static byte TYPE_LIGHT_OBJECT        =  3;
   final public static byte TYPE_LOCALE_INFO         =  4;
   final public static byte TYPE_ENTRY_INFO          =  5;
   final public static byte TYPE_ENTITY_TEMPLATE     =  6;
   final public static byte TYPE_ENTITY             =  7;
   final public static byte TYPE_WAYPOINT            =  8;
   final public static byte TYPE_TRI_GROUP           = 10;
   final public static byte TYPE_NONE                = -1;

   // | INTERFACE
   // +-------------------------------------------------------------------+

   /** Get the 3D object type */
   byte getType();

   /** Set the selection state */
   void setSelected(boolean sel);
   /** Check is selected */
   boolean isSelected();
   /** Set hidden state */
   void setHiddenRecursive(Object caller, boolean h);
   boolean isHidden2();

   void onAttached(AssemblerObject owner);
   void onDetached(AssemblerObject owner);

   Vector getAttachments();

   /**
    * Volume finds portals, entry infos, entities, waypoints and tri groups by this name and takes
    * the first exact match.
    */
   String getName4();
   /**
    * Volume.load reads element 0 of an entity's aliases as the name of its parent volume, so an
    * entity's array must not be empty.
    */
   String[] getAliases();

   float[] getCentroid();

} // end of AssemblerObject interface
//----- END --------------------------------------------------------------------
