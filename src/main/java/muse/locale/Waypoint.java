package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import muse.util.DebugLog;

/**
 * A waypoint is a navigation point on a path network. Each waypoint records
 * its position, its cell, its type flags and the indices of the waypoints it
 * links to in the network list.
 */
public class Waypoint {

  //
  // Waypoint type flags.
  //

  public static final long NEVER_LINK = 1;

  public static final long OBSTACLE = 2;

  public static final long GOAL = 4;

  public static final long FINISH = 8;

  public static final long DEPART = 16;

  public static final long DESTINATION = 32;

  public static final long DETOUR = 64;

  // Never compile this waypoint into a route list.
  public static final long NEVER_COMPILE = 128;

  /**
   * toString() prints no name for FLAG_256, FLAG_512 or FLAG_1024, so those bits show only in the
   * numeric typeFlags value.
   */
  public static final long FLAG_256 = 256;

  public static final long FLAG_512 = 512;

  public static final long FLAG_1024 = 1024;

  // Marks a sector node; enables the arc and offset fields in toString().
  public static final long SECTOR_NODE = 2048;

  // The centrepoint of the way point in locale space.
  protected float[] position = new float[3];

  // The ID of the building or cell it's contained in.
  protected int cellID;

  // The sequence number of the way point inside its building or cell.
  protected int sequence;

  // The nature of this way point as flagged by its typeFlags field.
  protected long typeFlags;

  // A fixed pre-computed list of waypoint index references to links.
  protected ArrayList linkIndices;

  // Set to the route group identifier.
  protected int groupID;

  // The leading arc ID of this waypoint.
  protected int leadingID;

  // The trailing arc ID of this waypoint.
  protected int trailingID;

  // Racing line offset factor.
  protected float racingOffset;

  // Overtaking offset factor.
  protected float overtakingOffset;

  // Don't persist the variables below.
  private transient ArrayList links;
  /**
   * The fields below are neither written by write() nor read by read(), so a loaded waypoint
   * starts with them at their defaults.
   */
  private transient Waypoint parent;
  /**
   * Stays -1 until buildLinks() or copyFrom() sets it.
   */
  private transient int listIndex;
  private transient float offsetX;
  private transient float offsetY;
  private transient float offsetZ;
  
  /**
   * Reused by isSamePosition() so a comparison does not allocate a new array.
   */
  private transient float[] scratch;

  /**
   * Set up the way point starting data appropriately.
   */
  public Waypoint() {
    links = new ArrayList();
    linkIndices = new ArrayList();
    listIndex = -1;
    scratch = new float[3];
  }

  /**
   * Set up the way point starting data with any values provided. The link
   * lists are not created by this constructor.
   *
   * @param x The first coordinate of the point.
   * @param y The second coordinate of the point.
   * @param z The third coordinate of the point.
   * @param cellID the ID of the cell the waypoint is in.
   * @param sequence The sequence position of the way point within its cell.
   * @param typeFlags The functional type flags for this waypoint.
   */
  public Waypoint(float x, float y, float z, int cellID, int sequence, long typeFlags) {
    // Neither link list is created here, so addLink() records nothing and getLinkCount() returns 0
    // until a list is assigned; read() creates linkIndices only for versions above 800.
    position[0] = x;
    position[1] = y;
    position[2] = z;
    this.cellID = cellID;
    this.sequence = sequence;
    this.typeFlags = typeFlags;
    // -1 marks a waypoint not yet placed in a list, as getListIndex() reports.
    listIndex = -1;
    scratch = new float[3];
  }

  /**
   * Copy the current position coordinates into the given array. This saves
   * allocation of a new array object every time a position copy is performed.
   *
   * @return The array containing the new position coordinates.
   */
  public float[] getPosition(float[] pos) {
    // The caller supplies an array of at least three elements; the same array is returned so the
    // call can be used inline.
    pos[0] = position[0];
    pos[1] = position[1];
    pos[2] = position[2];

    return pos;
  }

  /**
   * Changes the current position to the new location provided.
   *
   * @param pos The new position of the waypoint.
   */
  public void setPosition(float[] pos) {
    // The values are copied, so later changes to pos do not move the waypoint.
    position[0] = pos[0];
    position[1] = pos[1];
    position[2] = pos[2];
  }

  /**
   * Gets the ID of the cell this waypoint is in.
   *
   * @return The cell ID for this waypoint.
   */
  public int getCellID() {
    return cellID;
  }

  /**
   * Changes the cell ID of this waypoint.
   *
   * @param cellID The new cell ID for the waypoint.
   */
  public void setCellID(int cellID) {
    this.cellID = cellID;
  }

  /**
   * Get the sequence of this way point within its cell.
   *
   * @return The sequence number for this way point.
   */
  public int getSequence() {
    return sequence;
  }

  /**
   * Changes the sequence number for this way point.
   *
   * @param sequence The new sequence number.
   */
  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  /**
   * Set or clear the given type flag bits on this way point.
   *
   * @param type The flag bits to change.
   * @param set True to set the bits, false to clear them.
   */
  public void setTypeFlag(long type, boolean set) {
    if (set) {
      typeFlags |= type;
    } else {
      // AND with the complement clears only the given bits; for example, flags 10 with type 2
      // cleared gives 8.
      typeFlags &= ~type;
    }
  }

  /**
   * Reset all the type flags on this way point back to starting values.
   */
  public void clearTypeFlags() {
    typeFlags = 0;
  }

  /**
   * Get the flagged state of this way point the given type.
   *
   * @param type The type to check for existence of.
   * @return The current value.
   */
  public boolean hasTypeFlag(long type) {
    // With several flags ORed into type this is true when any one of them is set.
    return ((typeFlags & type) > 0);
  }

  /**
   * Get all the type flags of this way point.
   *
   * @return The type flags.
   */
  public long getTypeFlags() {
    return typeFlags;
  }

  /**
   * Get the number of places this way point connects to.
   *
   * @return The number of whole links from this waypoint.
   */
  public int getLinkCount() {
    if (links != null) {
      return links.size();
    } else {
      return 0;
    }
  }

  /**
   * Add another way point reference into this waypoint's list of links.
   *
   * @param waypoint The reference to the waypoint to add to the list.
   */
  public void addLink(Waypoint waypoint, int listIndex) {
    // When links was never created, neither the reference nor the index is recorded.
    if (links != null) {
      if (!links.contains(waypoint)) {
        links.add(waypoint);
        linkIndices.add(new Integer(listIndex));
      }
    }
  }

  /**
   * Provides the waypoint reference for the given index.
   *
   * @param index The index in the route table to get a waypoint reference for.
   * @return The waypoint found, or null if not found.
   */
  public Waypoint getLink(int index) {
    if (links != null) {
      // Any index at or past the link count gives null.
      if (index < links.size()) {
        return (Waypoint) links.get(index);
      }
    }

    return null;
  }

  /**
   * Remove the given way point from the list of known links.
   *
   * @param waypoint The reference to the way point to be erased.
   */
  public void removeLink(Waypoint waypoint) {
    // links and linkIndices hold matching entries at the same position, so the index entry is
    // removed at the same position as the reference.
    int exists = links.indexOf(waypoint);

    if (exists > -1) {
      links.remove(exists);
      linkIndices.remove(exists);
    }
  }

  /**
   * Rebuild the list of linked waypoint references from the stored link
   * indices, looking each one up in the given list.
   *
   * @param waypoints The list of all waypoints.
   * @param listIndex This waypoint's index in the list.
   */
  public void buildLinks(List waypoints, int listIndex) {
    // Recorded before the links are rebuilt, so getListIndex() reports this position afterwards.
    this.listIndex = listIndex;

    if (linkIndices == null) {
      DebugLog.warn("Waypoint.buildLists: link indices is NULL for waypoint " + listIndex);
      linkIndices = new ArrayList();
    }

    if (links != null) {
      links.clear();
    }

    // Links are looked up by position, so the waypoints list must be in the same order as when the
    // indices were stored.
    links = new ArrayList();
    int final_index = 0;
    int size = linkIndices.size();

    for (int i = 0; i < size; i++) {
      final_index = ((Integer) linkIndices.get(i)).intValue();
      // Every stored index must lie within waypoints; List.get throws IndexOutOfBoundsException
      // otherwise.
      Waypoint waypoint = (Waypoint) waypoints.get(final_index);
      links.add(waypoint);
    }
  }

  /**
   * Set the parent way point reference for this waypoint in a build tree.
   *
   * @param parent The waypoint to set as the parent.
   */
  public void setParent(Waypoint parent) {
    this.parent = parent;
  }

  /**
   * Get the parent waypoint reference for this waypoint in a build tree
   *
   * @return The parent waypoint, or null if none.
   */
  public Waypoint getParent() {
    return parent;
  }

  /**
   * Only the references are dropped; linkIndices is kept, so buildLinks() can restore them.
   */
  public void clearLinks() {
    if (links != null) {
      links.clear();
    }
  }

  /**
   * Set the offset values of this waypoint.
   * @param x
   * @param y
   * @param z 
   */
  public void setOffset(float x, float y, float z) {
    offsetX = x;
    offsetY = y;
    offsetZ = z;
  }

  public float getOffsetX() {
    return offsetX;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public float getOffsetZ() {
    return offsetZ;
  }

  /**
   * Access this way point's group identifier.
   *
   * @return The group ID.
   */
  public int getGroupID() {
    return groupID;
  }

  /**
   * Set the group ID for this waypoint.
   *
   * @param groupID
   */
  public void setGroupID(int groupID) {
    this.groupID = groupID;
  }

  /**
   * Get the leading arc ID for this waypoint.
   *
   * @return
   */
  public int getLeadingID() {
    return leadingID;
  }

  /**
   * Set the leading arc ID for this waypoint.
   *
   * @param leadingID
   */
  public void setLeadingID(int leadingID) {
    this.leadingID = leadingID;
  }

  /**
   * Get the trailing arc ID for this waypoint
   *
   * @return
   */
  public int getTrailingID() {
    return trailingID;
  }

  /**
   * Set the trailing arc ID for this waypoint.
   *
   * @param trailingID
   */
  public void setTrailingID(int trailingID) {
    this.trailingID = trailingID;
  }

  /**
   * Get the racing line offset factor for this waypoint.
   *
   * @return
   */
  public float getRacingOffset() {
    return racingOffset;
  }

  /**
   * Set the racing line offset factor for this waypoint.
   *
   * @param racingOffset
   */
  public void setRacingOffset(float racingOffset) {
    this.racingOffset = racingOffset;
  }

  /**
   * Get the overtaking offset factor for this waypoint.
   *
   * @return
   */
  public float getOvertakingOffset() {
    return overtakingOffset;
  }

  /**
   * Set the overtaking offset factor for this waypoint.
   *
   * @param overtakingOffset
   */
  public void setOvertakingOffset(float overtakingOffset) {
    this.overtakingOffset = overtakingOffset;
  }

  /**
   * Gets this waypoint's index identifier in its list.
   *
   * @return The index or -1 if not set.
   */
  public int getListIndex() {
    return listIndex;
  }

  /**
   * Reads a way point out of the given stream: its position, cell, link
   * indices and other data, depending on the file version.
   *
   * @param dis The stream to read values from.
   * @param version The version of the file being read, so we can survive
   * changes.
   */
  public void read(DataInputStream dis, short version) throws IOException {
    // Fields must be read in exactly the order write() uses for the same version. Fields added
    // after an older version keep their current values when that version is read; version 801, for
    // example, reads position, cell, sequence and links, then typeFlags, and leaves groupID alone.
    position = new float[3];
    position[0] = dis.readFloat();
    position[1] = dis.readFloat();
    position[2] = dis.readFloat();
    cellID = dis.readInt();

    // The checks use greater-than, so 794 is the first version that carries a sequence number.
    if (version > 793) {
      sequence = dis.readInt();
    }

    if (version > 800) {
      int num_links = dis.readInt();
      linkIndices = new ArrayList();

      for (int i = 0; i < num_links; i++) {
        Integer link_index = new Integer(dis.readInt());
        linkIndices.add(link_index);
      }
    }

    if (version > 802) {
      groupID = dis.readInt();
    }

    if (version > 804) {
      leadingID = dis.readInt();
      trailingID = dis.readInt();
      racingOffset = dis.readFloat();
      overtakingOffset = dis.readFloat();
    }

    // typeFlags always comes last, whatever the version.
    typeFlags = dis.readLong();
  }

  /**
   * Writes a way point out to the given stream in the layout that read()
   * expects for the given version.
   *
   * @param dos The stream to write values to.
   * @param version The version of the file being written.
   */
  public void write(DataOutputStream dos, short version) throws IOException {
    // Mirrors read() field for field; a change to the order or the version thresholds here needs
    // the same change there.
    dos.writeFloat(position[0]);
    dos.writeFloat(position[1]);
    dos.writeFloat(position[2]);
    dos.writeInt(cellID);

    if (version > 793) {
      dos.writeInt(sequence);
    }

    if (version > 800) {
      dos.writeInt(linkIndices.size());

      for (int i = 0; i < linkIndices.size(); i++) {
        int link_index = ((Integer) linkIndices.get(i)).intValue();
        dos.writeInt(link_index);
      }
    }

    if (version > 802) {
      dos.writeInt(groupID);
    }

    if (version > 804) {
      dos.writeInt(leadingID);
      dos.writeInt(trailingID);
      dos.writeFloat(racingOffset);
      dos.writeFloat(overtakingOffset);
    }

    dos.writeLong(typeFlags);
  }

  /**
   * Copy the contents of the given waypoint into this one: position, cell,
   * sequence, group, list index, type flags and links.
   *
   * @param w The way point to copy contents out of.
   */
  public void copyFrom(Waypoint w) {
    if (w != null) {
      // The coordinates are copied into this waypoint's own array, so the two never share position
      // storage.
      w.getPosition(position);
      cellID = w.getCellID();
      sequence = w.getSequence();
      groupID = w.getGroupID();
      listIndex = w.getListIndex();
      // The arc IDs and offset factors are left as they were.
      typeFlags = w.getTypeFlags();

      // Both lists must already exist here; clearing them before re-adding keeps no earlier links.
      links.clear();
      linkIndices.clear();

      for (int i = 0; i < w.getLinkCount(); i++) {
        this.addLink(w.getLink(i), ((Integer) w.linkIndices.get(i)).intValue());
      }
    }
  }

  /**
   * Establish whether or not the position of this node matches the position of
   * the one given. The cell ID and sequence values are not used in the compare.
   *
   * @param w The waypoint to compare to this one.
   * @return True if the locations are identical, false otherwise.
   */
  public boolean isSamePosition(Waypoint w) {
    boolean result = false;

    if (w != null) {
      w.getPosition(scratch);

      // Exact float equality with no tolerance: 0.0 matches -0.0, and a NaN coordinate never
      // matches.
      if ((position[0] == scratch[0])
              && (position[1] == scratch[1])
              && (position[2] == scratch[2])) {
        result = true;
      }
    }

    return result;
  }

  public String toString() {
    String message = "listIndex: " + listIndex + 
        " position: [" + position[0] + 
        ", " + position[1] + ", " + 
        position[2] + "] cellID: " + 
        cellID + 
        " sequence: " + sequence + 
        " groupID: " + groupID ;
    // The arc and offset fields are printed only for sector nodes.
    if (hasTypeFlag(SECTOR_NODE)) {
        message += " leadingID: " + leadingID +
                " trailingID: " + trailingID +
                " racingOffset: " + racingOffset +
                " overtakingOffset: " + overtakingOffset;
    }
    message += " typeFlags: " +
        typeFlags + " [ ";
    // Becomes true once any name is written, so each later name is prefixed with " | ".
    boolean first = false;

    if (hasTypeFlag(NEVER_LINK)) {
      first = true;
      message += "NEVER_LINK";
    }

    if (hasTypeFlag(OBSTACLE)) {
      if (first) {
        message += " | OBSTACLE";
      } else {
        message += "OBSTACLE";
      }

      first = true;
    }

    if (hasTypeFlag(GOAL)) {
      if (first) {
        message += " | GOAL";
      } else {
        message += "GOAL";
      }

      first = true;
    }

    if (hasTypeFlag(FINISH)) {
      if (first) {
        message += " | FINISH";
      } else {
        message += "FINISH";
      }

      first = true;
    }

    if (hasTypeFlag(DEPART)) {
      if (first) {
        message += " | DEPART";
      } else {
        message += "DEPART";
      }

      first = true;
    }

    if (hasTypeFlag(DESTINATION)) {
      if (first) {
        message += " | DESTINATION";
      } else {
        message += "DESTINATION";
      }

      first = true;
    }

    if (hasTypeFlag(DETOUR)) {
      if (first) {
        message += " | DETOUR";
      } else {
        message += "DETOUR";
      }

      first = true;
    }

    if (hasTypeFlag(NEVER_COMPILE)) {
      if (first) {
        message += " | NEVER_COMPILE";
      } else {
        message += "NEVER_COMPILE";
      }

      first = true;
    }
    
    if (hasTypeFlag(SECTOR_NODE)) {
      if (first) {
        message += " | SECTOR_NODE";
      } else {
        message += "SECTOR_NODE";
      }

      first = true;
    }

    // Printed when none of the named flags are set, even if other bits are.
    if (!first) {
      message += "<none>";
    }

    message += " ] hasParent: " + (parent != null);

    return message;
  }
}
