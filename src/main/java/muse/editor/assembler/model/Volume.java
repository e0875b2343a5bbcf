package muse.editor.assembler.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.block.EntryInfo;
import muse.editor.block.Triangle;
import muse.editor.block.TriGroup;
import muse.editor.block.WaypointInfo;
import muse.util.DebugLog;

/**
 *  Volume: A named area of the world that groups portals, tri groups,
 *  entry infos, entities and waypoints
 */
//----- START ------------------------------------------------------------------
public class Volume implements Cloneable, Comparable, AssemblerObject {

   // | MEMBERS
   // +-------------------------------------------------------------------+
   public String name;
   /**
    * Portals, entry infos, entities and waypoints are only referenced here. The world context
    * holds the master lists that load resolves names against.
    */
   public Vector           portals;
   /**
    * Keyed by tri group name. Between load and refreshTriGroups the keys are bare names with null
    * values, and triGroups holds only resolved groups.
    */
   public HashMap          triGroupMap;
   public Vector           triGroups;
   public Vector               entryInfos;
   public Vector               entities;
   private Vector              waypoints;
   private AssemblerContext         world;
   private String[]         aliases = { AssemblerObject.UNKNOWN_NAME };
   /**
    * Number of face table rows that have at least one registered face. Only addFaceIndex raises it,
    * and clearFaces and computeFaces reset it.
    */
   private int              touchedCount = 0;
   private float[]          unusedFloats;
   private boolean          selected;
   private boolean          hidden;
   private boolean      combatEnabled = false;
   private String       ircChannel = "";
   private float        gravity = 9.81F;
   private Vector           attachments = new Vector(1);
   /**
    * Holds the average of the tri group centroids. It is set to null whenever a tri group is added
    * or removed, so the next getCentroid recomputes it.
    */
   private float[]          centroidCache = null;
   private float[]          centroidSum = new float[3];
   /**
    * One row per row of the world's face table, each listing the face indices registered for this
    * volume. It is null until the three-argument constructor or computeFaces sets it.
    */
   private int[][]           faceIndices;
   /**
    * When this is false, faceIndices may be stale, and getFaceIndices recomputes before returning.
    */
   private boolean           facesValid = false;

   // | CONSTRUCTORS
   // +-------------------------------------------------------------------+

   /** The constructor
    */
   public Volume(AssemblerContext inContext) {

      // faceIndices stays null in this form until computeFaces runs, and clearFaces then leaves
      // it with no rows. ircChannel starts empty so save never writes
      // null.
      world = inContext;
      portals = new Vector(5);
      triGroups = new Vector(5);
      triGroupMap = new HashMap(5);
      entryInfos = new Vector(5);
      entities = new Vector(10,5);
      waypoints = new Vector(50,25);
      selected = false;
      hidden = false;
      combatEnabled = false;
      ircChannel = "";
      gravity = 9.81F;
   }

   /** The constructor
    */
   public Volume(AssemblerContext inContext, int numFaces, String inName) {
      this(inContext);
      name = inName;
      // Starts with numFaces empty rows. computeFaces later replaces it with one row per row of
      // the world's face table.
      faceIndices = new int[numFaces][0];
      selected = false;
      hidden = false;
      combatEnabled = false;
      ircChannel = "";
      gravity = 9.81F;
   }

   // | PROPERTIES
   // +-------------------------------------------------------------------+

   /** Returns the face indices of this volume, one array for each row of the
    * world's face table, computing them first if they are out of date.
    */
   public int[][] getFaceIndices() {
       if(!facesValid) {
           computeFaces();
       }
       return faceIndices;
   }

   /** Count the number of triangles
    */
   public int countTriangles() {
      int cnt = 0;
      for (int i=0, s=triGroups.size(); i < s; ++i) {
         cnt += ((TriGroup)triGroups.elementAt(i)).getTriangleCount();
      }
      return cnt;
   }

   /**
    * Returns the total number of faces in this volume.
    */
   public int getTotalFaceCount() {
       // Counts the triangles of all tri groups, hidden ones included, plus the current skin faces
       // of entities that have a model.
       return 0
               + countTriangles()
               + countEntityFaces();
   }

    /**
     * Returns the total number of faces in all entities in this volume.
     */
    public int countEntityFaces() {
        int count = 0;
        for(int i = 0, max = entities.size(); i < max; i++) {
            EntityObject o = (EntityObject)entities.elementAt(i);
            // Entities without a model add nothing. Any exception while reading a skin counts that
            // entity as zero.
            if(o.hasModel()) {
                try {
                    count += o.getEntity().getSkin().getCurrentFaceCount();
                } catch(Exception ignored) {}
            }
        }
        return count;
    }

    /**
    * Returns the number of face table rows that this volume touches.
    */
    public int getTouchedCount() {
        return touchedCount;
    }

    /** Get name of the object
    */
   public String getName4() {
      return name;
   }

   /** Set name of the object
    */
   public final void setName(String inName) {
      name = inName;
   }

   /**
    * Sets the combat enabled property
    */
   public final void setCombatEnabled(boolean in) {
       combatEnabled = in;
   }

   /**
    * Gets the combat enabled property
    */
   public final boolean isCombatEnabled() {
       return combatEnabled;
   }

   /**
    * Sets the irc channel property
    */
   public final void setIrcChannel(String in) {
       ircChannel = in;
       // Null becomes empty so that save writes an empty value instead of the word null.
       if(ircChannel == null) {
           ircChannel = "";
       }
   }

   /**
    * Gets the irc channel property
    */
   public final String getIrcChannel() {
       return ircChannel;
   }

   /**
    * Sets the gravity in m/s^2
    */
   public final void setGravity(float g) {
       gravity = g;
   }

   /**
    * Gets the gravity in m/s^2
    */
   public final float getGravity() {
       return gravity;
   }

   /** Add an object to this volume
    */
   public final void addObject(AssemblerObject inObject) {
      switch (inObject.getType()) {
      case AssemblerObject.TYPE_PORTAL:
         // These kinds are only listed here. Unlike tri groups, they get no onAttached call from
         // this method.
         if(!portals.contains(inObject)) {
             portals.add(inObject);
         }
         break;
      case AssemblerObject.TYPE_ENTRY_INFO:
         if(!entryInfos.contains(inObject)) {
             entryInfos.add(inObject);
         }
         break;
      case AssemblerObject.TYPE_ENTITY:
         if(!entities.contains(inObject)) {
             entities.add(inObject);
         }
         break;
      case AssemblerObject.TYPE_WAYPOINT:
         if(!waypoints.contains(inObject)) {
             waypoints.add(inObject);
         }
         break;
      case AssemblerObject.TYPE_TRI_GROUP:
          // Only a new group changes the list, the map and the centroid cache. onAttached and
          // invalidateFaces run even when the group is already present. A second group with the
          // same name replaces the first in triGroupMap.
          if(!triGroups.contains(inObject)) {
             triGroups.add(inObject);
             triGroupMap.put(inObject.getName4(), inObject);
             centroidCache = null;
          }
          inObject.onAttached(this);
          invalidateFaces();
         break;
      default:
         DebugLog.debugPrint("Volume.addObject(): unsupported data type: "
                             + inObject.getType());
      }
   } // end of addObject(AssemblerObject) method

   /**  Delete an object from this volume. This does NOT actually delete the object
    * from memory, it simply cleans up references to it.
    **/
   public final void deleteObject(AssemblerObject inObject) {

      switch (inObject.getType()) {
      case AssemblerObject.TYPE_VOLUME:
         // Deleting this volume only sends onDetached(this) to each child. The lists keep their
         // contents.
         if(inObject == this) {
             DebugLog.debugPrint("Volume "+name+": Moving contained objects to root");
             int i;
             AssemblerObject o;
             for (i = 0; i < portals.size(); ++i) {
                 o = (AssemblerObject)portals.elementAt(i);
                 o.onDetached(this);
             }
             for (i = 0; i < triGroups.size(); ++i) {
                 o = (AssemblerObject)triGroups.elementAt(i);
                 o.onDetached(this);
             }
             for (i = 0; i < entryInfos.size(); ++i) {
                 o = (AssemblerObject)entryInfos.elementAt(i);
                 o.onDetached(this);
             }
             for (i = 0; i < entities.size(); ++i) {
                 o = (AssemblerObject)entities.elementAt(i);
                 o.onDetached(this);
             }
             for (i = 0; i < waypoints.size(); ++i) {
                 o = (AssemblerObject)waypoints.get(i);
                 o.onDetached(this);
             }
             centroidCache = null;
         }
         break;

      case AssemblerObject.TYPE_PORTAL:
         if (portals.contains(inObject)) {
            if(portals.remove(inObject)) {
               DebugLog.debugPrint("Volume.deleteObject(): deleted "
                        + inObject + " from volume: " + name);
            } else {
               DebugLog.debugPrint("Volume.deleteObject(): delete "
                        + inObject + " from volume: " + name + "  FAILED !!!");
            }
         }
         break;
      case AssemblerObject.TYPE_ENTRY_INFO:
         if (entryInfos.contains(inObject)) {
            entryInfos.remove(inObject);
         }
         break;
      case AssemblerObject.TYPE_ENTITY:
         if (entities.contains(inObject)) {
            entities.remove(inObject);
         }
         break;
      case AssemblerObject.TYPE_WAYPOINT:
         if (waypoints.contains(inObject)) {
            waypoints.remove(inObject);
         }
         break;
      case AssemblerObject.TYPE_TRI_GROUP:
         if (triGroups.contains(inObject)) {
            DebugLog.debugPrint("Volume.deleteObject(): deleted "
                        + inObject + " from volume: " + name);
            inObject.onDetached(this);
            triGroups.remove(inObject);
            triGroupMap.remove(inObject.getName4());
            // Face rows are emptied at once and marked stale, so the next getFaceIndices rebuilds
            // them without the removed group.
            clearFaces();

            centroidCache = null;
            invalidateFaces();
         }
         break;
      default:
         DebugLog.debugPrint("Volume.deleteObject(): unsupported data type: "
                             + inObject.getType());
      }
   } // end of deleteObject(AssemblerObject) method

   /** Get the portals
    */
   public Vector getPortals() {
      return portals;
   }

   /** Set the portals
    */
   protected void setPortals(Vector inPortals) {
      portals = inPortals;
   }

   /** Get the entities
    */
   public Vector getEntities() {
      return entities;
   }

   /** Set the entities
    */
   protected void setEntities(Vector inEntities) {
      entities = inEntities;
   }

   /** Entry and exit information
    */
   public Vector getEntryInfos() {
      return entryInfos;
   }

   /** Get tri groups
    */
   public Vector getTriGroups() {
      return triGroups;
   }

   /** Get waypoint object collection
    */
   public Vector getWaypoints() {
      return waypoints;
   }

   /** Adds a name to the list of TriGroup names of this volume; this doesn't
    * actually assign the TriGroup to this volume.
    */
   protected void addTriGroupName(String inName) {
      triGroupMap.put(inName, null); //so we don't rely on the value
   }

   /** Rebuild this volume's TriGroup references by name from the given list;
    * names without a matching TriGroup are dropped.
    */
   public void refreshTriGroups(Vector inGroups) {
      // The map keys drive the rebuild, and the first group in inGroups with a matching name is
      // used.
      triGroups.clear();
      TriGroup tg = null;
      Iterator it = triGroupMap.keySet().iterator();
      String name = null;
      while (it.hasNext()) {
         tg = null;
         name = (String) it.next();
         for (int i = 0; i < inGroups.size(); ++i) {
            tg = (TriGroup) inGroups.elementAt(i);
            if (tg.getName4().equals(name)) {
               break;
            }
            tg = null;
         }
         if (null != tg) {
            // addObject puts an existing key back into triGroupMap. That replaces a value without
            // changing the map's structure, so this iterator stays valid.
            addObject(tg);
         }
         else {
            // Removing through the iterator drops the key without a
            // ConcurrentModificationException.
            it.remove(); //So we don't report tgrp again
         }
      }
   } // end of refreshTriGroups() method

   /** Reset the face indices and the touched count
    */
   public void clearFaces() {
       // Keeps the current row count, or no rows if faceIndices is still null.
       faceIndices = new int[faceIndices == null ? 0 : faceIndices.length][0];
       touchedCount = 0;
   }

   public void invalidateFaces() {
        facesValid = false;
   }

   /** Register every face of the world's face table whose vertices match a
    * triangle of a visible TriGroup in this volume.
    */
   public void computeFaces() {
       if(triGroups == null) return;

       // Each face table entry is a face index into verts with a stride of 9: three vertices of x,
       // y and z. For example, face index 3 reads verts[27] through verts[35].
       float[] verts = world.getVertices();
       int[][] face = world.getFaceIndexGroups();
       faceIndices = new int[face.length][0];
       touchedCount = 0;
       for(int i=0; i<triGroups.size(); i++) {
           TriGroup tg = (TriGroup)triGroups.elementAt(i);
           // Hidden tri groups contribute no faces.
           if(tg.isHidden2()) {
               continue;
           }
           for(int vol=0; vol<tg.triangles.size(); vol++) {
               Triangle t = (Triangle)tg.triangles.elementAt(vol);
               for(int j=0; j<face.length; j++) {
                   for(int k=0; k<face[j].length; k++) {
                       int idx = face[j][k] * 9;
                       // A match needs all nine floats to be exactly equal and in the same vertex
                       // order, so a reordered triangle does not match. The cost grows with the
                       // triangle count times the number of face table entries.
                       if( t.vertexIndices[0][0] == verts[idx++] &&
                           t.vertexIndices[0][1] == verts[idx++] &&
                           t.vertexIndices[0][2] == verts[idx++] &&
                           t.vertexIndices[1][0] == verts[idx++] &&
                           t.vertexIndices[1][1] == verts[idx++] &&
                           t.vertexIndices[1][2] == verts[idx++] &&
                           t.vertexIndices[2][0] == verts[idx++] &&
                           t.vertexIndices[2][1] == verts[idx++] &&
                           t.vertexIndices[2][2] == verts[idx++]) {
                            // register!
                            addFaceIndex(j,face[j][k]);
                       }
                   }
               }
           }
       }
       facesValid = true;
   }

   private void addFaceIndex(int j, int o) {
      // A face index is stored at most once per row, so a repeated match is ignored.
      for(int q=0; q<faceIndices[j].length; q++) {
         if(faceIndices[j][q] == o) {
            // already registered!
            return;
         }
      }
      // The first face added to a row marks that row as touched.
      if(faceIndices[j].length == 0) {
         touchedCount++;
      }
      // Each add grows the row by one. Example: row {4, 7} plus 9 becomes {4, 7, 9}.
      int[] newFaceIndices = new int[faceIndices[j].length+1];
      System.arraycopy(faceIndices[j],0,newFaceIndices,0,faceIndices[j].length);
      newFaceIndices[faceIndices[j].length] = o;
      faceIndices[j] = newFaceIndices;
   }

   /** Save this volume data to the disk
    */
   public void save(BufferedWriter bw) throws IOException {
      //--volume--
      bw.write("{");  bw.newLine();
      bw.write("    blockType: VOLUME");  bw.newLine();
      bw.write("    name: " + name); bw.newLine();
      bw.write("    combatEnabled: " + combatEnabled); bw.newLine();
      bw.write("    ircChannel: " + ircChannel); bw.newLine();
      bw.write("    gravity: " + gravity); bw.newLine();
      //-1- portal
      Portal portal = null;
      // Each name is followed by a space. The triGroupList line puts a space before each name
      // instead.
      bw.write("    portalList: ");
      for (int i = 0; i < portals.size(); ++i) {
         portal = (Portal) portals.elementAt(i);
         bw.write(portal.getName4() + " ");
      }
      bw.newLine();
      //-2- tri group
      bw.write("    triGroupList: ");
      for (int i = 0; i < triGroups.size(); ++i) {
         bw.write(" " + ((TriGroup) triGroups.elementAt(i)).name);
      }
      bw.newLine();
      //-3- entry info
      EntryInfo entryInfo = null;
      bw.write("    entryInfoList: ");
      for (int i = 0; i < entryInfos.size(); ++i) {
         entryInfo = (EntryInfo) entryInfos.elementAt(i);
         bw.write(entryInfo.getName4() + " ");
      }
      bw.newLine();
      //-4- entities
      EntityObject entity = null;
      // This line is not ended here. The waypoint block starts a new line only when waypoints
      // exist, and the final newline ends whichever line came last. An empty waypoint list
      // therefore writes no waypointList line.
      bw.write("    entityList: ");
      for (int i = 0; i < entities.size(); ++i) {
         entity = (EntityObject) entities.elementAt(i);
         bw.write(entity.getName4() + " ");
      }
      //-5- WaypointInfo list
      if ( waypoints.size() > 0 ) {
         WaypointInfo waypoint = null;
         bw.newLine();
         bw.write("    waypointList: ");
         for (int i = 0; i < waypoints.size(); ++i) {
            waypoint = (WaypointInfo) waypoints.get(i);
            bw.write(waypoint.getName4() + " ");
         }
      }
      // end
      bw.newLine();
      bw.write("}");  bw.newLine();
   } // end of save(BufferedWriter) method

   /** Load this object from disk
    */
   public void load(BufferedReader inBr) throws IOException {
      String strLine;
      String dummy;
      // The first line read must be the name line. The text after the last ": " becomes the name,
      // and a line without ": " is used whole.
      String read = inBr.readLine().trim();
      name = read.substring(read.lastIndexOf(": ") + 1).trim();
      AssemblerObject obj;
      while (true) {
         strLine = inBr.readLine();
         if (strLine.indexOf("portalList: ") != -1) {
            // Offset 11 is one less than the key length, so it lands on the space after the colon,
            // which trim removes. The offsets 14, 11 and 13 below follow the same rule.
            dummy = strLine.substring(strLine.indexOf("portalList: ") + 11).trim();
            StringTokenizer st = new StringTokenizer(dummy);
            while (st.hasMoreTokens()) {
               dummy = st.nextToken();
               obj = findObject(AssemblerObject.TYPE_PORTAL, dummy, world.getPortals());
               if ( null != obj ) {
                  // Found objects are appended directly with no duplicate check. Names missing
                  // from the world's list are logged and skipped.
                  obj.onAttached(this);
                  // add to this volume
                  portals.add((Portal)obj);
               } else {
                  DebugLog.warn("Volume: Unable to find portal: " + dummy);
               }
            }
         }
         else if (strLine.indexOf("entryInfoList: ") != -1) {
            dummy = strLine.substring(strLine.indexOf("entryInfoList: ") + 14).trim();
            StringTokenizer st = new StringTokenizer(dummy);
            while (st.hasMoreTokens()) {
               dummy = st.nextToken();
               obj = findObject(AssemblerObject.TYPE_ENTRY_INFO, dummy, world.getEntryInfos());
               if ( null != obj ) {
                  obj.onAttached(this);
                  // add to this volume
                  entryInfos.add((EntryInfo)obj);
               } else {
                  DebugLog.warn("Volume: Unable to find entry info: " + dummy);
               }
            }
         }
         else if (strLine.indexOf("entityList: ") != -1) {
            dummy = strLine.substring(strLine.indexOf("entityList: ") + 11).trim();
            StringTokenizer st = new StringTokenizer(dummy);
            while (st.hasMoreTokens()) {
               dummy = st.nextToken();
               obj = findObject(AssemblerObject.TYPE_ENTITY, dummy, world.getEntities());
               if ( null != obj ) {
                  obj.onAttached(this);
                  // add to this volume
                  entities.add((EntityObject)obj);
               } else {
                  DebugLog.warn("Volume: Unable to find entity: " + dummy);
               }
            }
         }
         else if (strLine.indexOf("triGroupList: ") != -1) {
            // Expects the key to be the first token on the line. Only the names are recorded here,
            // and refreshTriGroups resolves them later.
            StringTokenizer st = new StringTokenizer(strLine);
            // skip over the token name
            st.nextToken();
            while (st.hasMoreTokens()) {
               addTriGroupName(st.nextToken());
            }
         } // parse the waypoints
         else if (strLine.indexOf("waypointList: ") != -1) {
            dummy = strLine.substring(strLine.indexOf("waypointList: ") + 13).trim();
            StringTokenizer st = new StringTokenizer(dummy);
            while (st.hasMoreTokens()) {
               dummy = st.nextToken();
               obj = findObject(AssemblerObject.TYPE_WAYPOINT, dummy, world.getWaypoints());
               if ( null != obj ) {
                  obj.onAttached(this);
                  // add to this volume
                  waypoints.add((WaypointInfo)obj);
               } else {
                  DebugLog.warn("Volume: Unable to find waypoint: " + dummy);
               }
            }
         }
         else if (strLine.indexOf("combatEnabled: ") !=-1){
             // Only a value starting with a lowercase t counts as true. Anything else gives false.
             combatEnabled = strLine.substring(strLine.indexOf(": ") + 1).trim().startsWith("t");
         }
         else if (strLine.indexOf("ircChannel: ") !=-1) {
             // The last token wins. An empty value leaves the channel as it was.
             dummy = strLine.substring(strLine.indexOf(": ") + 1).trim();
             StringTokenizer st = new StringTokenizer(dummy);
             while(st.hasMoreTokens()) {
                 ircChannel = st.nextToken();
             }
         }
         else if (strLine.indexOf("gravity: ") !=-1) {
             dummy = strLine.substring(strLine.indexOf(": ") + 1).trim();
             try {
                 // A value that does not parse aborts the load with an IOException.
                 gravity = Float.parseFloat(dummy);
             } catch(Exception e) {
                 throw new IOException(e.getMessage());
             }
         }
         // air burst lines are skipped
         else if (strLine.indexOf("airBurstList: ") != -1) {
            continue;
         }
         else {
            // all done: attach the entities that name this volume as their parent
            Vector entities = world.getEntities();
            // Any line that matches no key ends the load, normally the closing brace. The local
            // entities here is the world's list, and each entity whose first alias equals this
            // volume's name is attached unless this.entities already has it.
            if (null != entities)
            {
               EntityObject entity = null;
               String[] aliases = new String[1];
               for (Enumeration cursor = entities.elements(); cursor.hasMoreElements(); )
               {
                  entity = (EntityObject)cursor.nextElement();
                  // connect the parent volume
                  if (entity.getAliases()[0].equals(getName4()))
                     if (!this.entities.contains(entity))
                     {
                        entity.onAttached(this);
                        this.addObject(entity);
                     }
               }
            }
            break;
         }       
      }
   } // end of load(BufferedReader) method

   /** Find a specific object contained in the master list
    */
   private final AssemblerObject findObject(byte inDataType, String inStrValue, Vector orig) {
      // Linear search that returns the first name match. An unsupported type gives null at once,
      // and any exception while casting or reading names is logged and gives null.
      AssemblerObject obj = null;
      try {
         for (int i = 0; i < orig.size(); ++i) {
            switch (inDataType) {
            case AssemblerObject.TYPE_ENTITY:
               if (((EntityObject)orig.elementAt(i)).getName4().equals(inStrValue)) {
                  obj = (EntityObject)orig.elementAt(i);
                  return obj;
               }
               break; // move along data switch

            case AssemblerObject.TYPE_ENTRY_INFO:
               if (((EntryInfo)orig.elementAt(i)).getName4().equals(inStrValue)) {
                  obj = (EntryInfo)orig.elementAt(i);
                  return obj;
               }
               break; // move along data switch

            case AssemblerObject.TYPE_PORTAL:
               if (((Portal)orig.elementAt(i)).getName4().equals(inStrValue)) {
                  obj = (Portal)orig.elementAt(i);
                  return obj;
               }
               break; // move along data switch

            case AssemblerObject.TYPE_WAYPOINT:
               if (((WaypointInfo)orig.elementAt(i)).getName4().equals(inStrValue)) {
                  obj = (WaypointInfo)orig.elementAt(i);
                  return obj;
               }
               break; // move along data switch

            default:
               return obj; // bail
            }
         }
      }
      catch (Exception e) {
            DebugLog.warnWithException("findMasterObject: Exception - " + inStrValue + " type: " + inDataType, e);
      }
      return obj;
   } // end of findObject(byte, String, Vector) method

   /** Set the draw state of this volume to allow selection
    */
   public final void setSelected(boolean inState) {
      selected = inState;
   }

   /** Check if this object is selected
    */
   public final boolean isSelected() {
      return selected;
   }

   /** Hide this volume from drawing
    */
   public final void setHiddenRecursive(Object inCaller, boolean inState) {

      // Each child gets this volume as the caller. inCaller is not used here.
      hidden = inState;
      int i = 0;

      for (i = 0; i < portals.size(); ++i) {
         ((AssemblerObject)portals.elementAt(i)).setHiddenRecursive(this, inState);
      }
      for (i = 0; i < triGroups.size(); ++i) {
         ((AssemblerObject)triGroups.elementAt(i)).setHiddenRecursive(this, inState);
      }
      for (i = 0; i < entryInfos.size(); ++i) {
         ((AssemblerObject)entryInfos.elementAt(i)).setHiddenRecursive(this, inState);
      }
      for (i = 0; i < entities.size(); ++i) {
         ((AssemblerObject)entities.elementAt(i)).setHiddenRecursive(this, inState);
      }
      for (i = 0; i < waypoints.size(); ++i) {
         ((AssemblerObject)waypoints.elementAt(i)).setHiddenRecursive(this, inState);
      }
   }

   /** Get string representation
    */
   public String toString() {
      return name;
   }

   /** Clone method
    */
   public Object clone () throws CloneNotSupportedException {
      // Shallow copy: the clone shares this volume's lists, map and arrays, so a change made
      // through either one shows in both.
      Volume clone = (Volume) super.clone();
      DebugLog.warnWithException("Volume.clone: Currently only 'shallow' cloning is implemented.", new Throwable());
      return clone;
   }

   /** Compare against another object
    */
   public int compareTo (Object o)  throws ClassCastException {
      // Orders by name ignoring case, using toString on both sides.
      return toString().compareToIgnoreCase(o.toString());
   }

   /** Get type of object
    */
   public byte getType() {
      return AssemblerObject.TYPE_VOLUME;
   }

   /** Get attached objects
    */
   public Vector getAttachments() {
      return attachments;
   }

   /** Check is hidden
    */
   public final boolean isHidden2() {
      return hidden;
   }

   /** Set owner
    */
   public void onAttached(AssemblerObject inOwner) {
      // There is no owner for a volume.
   }

   /** Set owner
    */
   public void onDetached(AssemblerObject inOwner) {
      // There is no owner for a volume.
   }

   /** Get aliases
    */
   public String[] getAliases() {
      return aliases;
   }

   /** Get average of all the child TriGroup centroids
    */
   public float[] getCentroid() {

      if (null == centroidCache) {
         int cntr = 0;
         centroidSum[0] = 0.0f;
         centroidSum[1] = 0.0f;
         centroidSum[2] = 0.0f;
         float[] src;

         // With no tri groups the zero vector is returned without being cached, so the next call
         // checks again. The returned array is the working buffer and is overwritten on later
         // recomputes.
         if (triGroups.size() == 0) {
            return centroidSum; // (0,0,0)
         }
         // average all of the tgroup centroids together
         for(int i = 0; i < triGroups.size(); ++i)
         {
            src = ((TriGroup)triGroups.elementAt(i)).getCentroid();
            centroidSum[0] += src[0];
            centroidSum[1] += src[1];
            centroidSum[2] += src[2];
            ++cntr;
         }

         // Plain mean of the group centroids. Example: (0,0,0) and (2,4,6) give (1,2,3).
         if (cntr > 0) {
            centroidSum[0]/= cntr;
            centroidSum[1]/= cntr;
            centroidSum[2]/= cntr;
         }

         // cache (will be cleared when triGrups change)
         centroidCache = new float[3];
         // The cache is a fresh array, so arrays returned by earlier calls keep their values after
         // a recompute.
         centroidCache[0] = centroidSum[0];
         centroidCache[1] = centroidSum[1];
         centroidCache[2] = centroidSum[2];
      }

      return centroidCache;

   } // end of getCentroid() method

   /** Check if we contain a target object
    * */
   public final boolean containsObject(AssemblerObject inTarget) {
      // Waypoints and any other type give false here.
      switch (inTarget.getType()) {
      case AssemblerObject.TYPE_PORTAL:
         if (portals.contains((Portal)inTarget)) {
            return true;
         }
         break;

      case AssemblerObject.TYPE_ENTRY_INFO:
         if (entryInfos.contains((EntryInfo)inTarget)) {
            return true;
         }
         break;

      case AssemblerObject.TYPE_ENTITY:
         if (entities.contains((EntityObject)inTarget)) {
            return true;
         }
         break;

      case AssemblerObject.TYPE_TRI_GROUP:
         if (triGroups.contains((TriGroup)inTarget)) {
            return true;
         }
         break;
      }
      return false;
   }

} // end of Volume class
//----- END --------------------------------------------------------------------
