/*
 * Holds a list of named animation sequences, each with a frame range and optional speeds, eye
 * level and frame rate. The list can be built from sequences, from a built-in list of names or
 * from a comma-separated file. Entries are kept twice: in insertion order in a Vector for indexed
 * access and saving, and by name in a Hashtable for the lookup getters. A name that repeats
 * appears twice in the list, but only the last entry is kept for lookup. save writes the ordered
 * list back as comma-separated lines that load can read again.
 */
package muse.editor.skin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.character.AnimationSequence;
import muse.util.csv.CsvTextReader;

public class SequenceTable {
  private Hashtable entriesByName;
  private Vector entries;

  /**
   * Leaves both collections null, so resetDefaults or load must run before any accessor.
   */
  public SequenceTable() {
  }

  /**
   * Entries built here keep hasExtras false, even though all the extra values are copied.
   */
  public SequenceTable( AnimationSequence[] sequences ) {
    entriesByName = new Hashtable();
    entries = new Vector();

    for(int i=0; i<sequences.length; i++) {
      SequenceEntry anEntry = new SequenceEntry();
      anEntry.name = sequences[i].name;
      anEntry.fromFrame = sequences[i].fromFrame;
      anEntry.toFrame = sequences[i].toFrame;
      anEntry.frontSpeed = sequences[i].frontSpeed;
      anEntry.sideSpeed = sequences[i].sideSpeed;
      anEntry.eyeLevel = sequences[i].eyeLevel;
      anEntry.frameRate = sequences[i].frameRate;
      entries.addElement(anEntry);
      entriesByName.put(anEntry.name, anEntry);
    }
  }

  // Default sequence table content.
  private static String[][] defaultSequences = {
    {"NEUTRAL","0","0"},
    {"WLK","0","0"},
    {"RUN","0","0"},
    {"JMP","0","0"},
    {"JMPM","0","0"},
    {"CRCH","0","0"},
    {"CRCHWLK","0","0"},
    {"IDLE1","0","0"},
    {"IDLE2","0","0"},
    {"IDLE3","0","0"},
    {"DEAD","0","0"},
    {"STFL","0","0"},
    {"STFR","0","0"},
    {"WAVE","0","0"}
  };

  /**
   * Replaces the table with the built-in names, each with frames 0 to 0 as parsed from the strings
   * and with no extra data.
   */
  public void resetDefaults() {
    entriesByName = new Hashtable();
    entries = new Vector();

    for(int i=0; i<defaultSequences.length; i++) {
      SequenceEntry anEntry = new SequenceEntry(
        defaultSequences[i][0],
        defaultSequences[i][1],
        defaultSequences[i][2]
      );
      entries.addElement(anEntry);
      entriesByName.put(anEntry.name, anEntry);
    }
  }

  /**
   * The collections are replaced only after the reader has loaded. Each row needs at least three
   * columns, and a row that fails to parse stops the loop, leaving the new table partly filled.
   */
  public void load(File sequenceFile) {
    CsvTextReader csvReader = new CsvTextReader( sequenceFile, (byte) 0 );
    csvReader.load();

    entriesByName = new Hashtable();
    entries = new Vector();

    String rows[][] = csvReader.getRows();
    for(int i=0; i<rows.length; i++) {
      DebugLog.debugPrint( rows[i][0] + ":" + rows[i][1] + "," + rows[i][2] );

      SequenceEntry anEntry = new SequenceEntry( rows[i] );
      entries.addElement(anEntry);
      entriesByName.put(anEntry.name, anEntry);
    }
  }

  /**
   * When truncate is false, every entry gets all seven columns, zeros included, so reloading the
   * file marks each entry as having extra data. Any exception makes the method return false.
   */
  public boolean save( File sequenceFile, boolean truncate ) {
    try {
      PrintWriter writer = new PrintWriter(new FileOutputStream(sequenceFile));

      for(int i=0; i<entries.size(); i++) {
        SequenceEntry anEntry = (SequenceEntry)entries.elementAt(i);
        if( anEntry != null ) {
          writer.print(anEntry.name + "," + anEntry.fromFrame + "," + anEntry.toFrame);
          if( !truncate ) {
            writer.println(
              "," + anEntry.frontSpeed + "," + anEntry.sideSpeed +
              "," + anEntry.eyeLevel + "," + anEntry.frameRate
            );
            }
          else {
            writer.println();
          }
        }
      }
      writer.close();
      return true;
    }
    catch( Exception e ) {
      return false;
    }
  }

  public int getCount() {
    return entries.size();
  }

  public String getName( int i ) {
    return ((SequenceEntry)entries.elementAt(i)).name;
  }

  public boolean contains( String sequence ) {
    return entriesByName.containsKey( sequence );
  }

  /**
   * Unknown names give 0 from this and every other lookup getter. Frame values outside the short
   * range wrap on the cast; for example, 40000 becomes -25536.
   */
  public short getFromFrame( String sequence ) {
    SequenceEntry entry = (SequenceEntry)entriesByName.get(sequence);
    if( entry != null ) {
      return (short)entry.fromFrame;
    }
    else {
      return 0;
    }
  }

  public short getToFrame( String sequence ) {
    SequenceEntry entry = (SequenceEntry)entriesByName.get(sequence);
    if( entry != null ) {
      return (short)entry.toFrame;
    }
    else {
      return 0;
    }
  }

  public float getFrontSpeed( String sequence ) {
    SequenceEntry entry = (SequenceEntry)entriesByName.get(sequence);
    if( entry != null ) {
      return entry.frontSpeed;
    }
    else {
      return 0f;
    }
  }

  public float getSideSpeed( String sequence ) {
    SequenceEntry entry = (SequenceEntry)entriesByName.get(sequence);
    if( entry != null ) {
      return entry.sideSpeed;
    }
    else {
      return 0f;
    }
  }

  public short getEyeLevel( String sequence ) {
    SequenceEntry entry = (SequenceEntry)entriesByName.get(sequence);
    if( entry != null ) {
      return (short)entry.eyeLevel;
    }
    else {
      return 0;
    }
  }

  public short getFrameRate( String sequence ) {
    SequenceEntry entry = (SequenceEntry)entriesByName.get(sequence);
    if( entry != null ) {
      return (short)entry.frameRate;
    }
    else {
      return 0;
    }
  }

  /**
   * Tells whether the loaded row had more than three columns, as only the String[] constructor
   * sets this flag.
   */
  public boolean hasExtraData( String sequence ) {
    SequenceEntry entry = (SequenceEntry)entriesByName.get(sequence);
    if( entry != null ) {
      return (boolean)entry.hasExtras;
    }
    else {
      return false;
    }
  }

  class SequenceEntry {
    public String name;
    public int fromFrame, toFrame;
    public float frontSpeed, sideSpeed;
    public short eyeLevel, frameRate;
    public boolean hasExtras;

    public SequenceEntry() {
      hasExtras = false;
    }

    /**
     * Adds one to both frame numbers, so a range of 0 to 9 is stored as 1 to 10. hasExtras keeps
     * its default of false.
     */
    public SequenceEntry( String name, int fromFrame, int toFrame ) {
      this.name = name;
      this.fromFrame = fromFrame;
      this.toFrame = toFrame;
      frameRate = 0;
      eyeLevel = 0;
      frontSpeed = sideSpeed = 0;
      this.fromFrame ++;
      this.toFrame ++;
    }

    /**
     * Stores the parsed frame numbers unchanged, with no offset, unlike the int constructor.
     */
    public SequenceEntry( String name, String fromFrame, String toFrame ) {
      this.name = name;
      this.fromFrame = Integer.parseInt(fromFrame);
      this.toFrame = Integer.parseInt(toFrame);
      frameRate = 0;
      eyeLevel = 0;
      frontSpeed = sideSpeed = 0;
    }

    public SequenceEntry( String[] data ) {
      name = data[0];
      fromFrame = Integer.parseInt(data[1]);
      toFrame = Integer.parseInt(data[2]);
      hasExtras = false;

      // Optional columns are read left to right. A five-column row sets the front and side speeds
      // and leaves eye level and frame rate at 0, and any one optional column sets hasExtras.
      if( data.length > 3 ) {
        frontSpeed = Float.parseFloat(data[3]);
        hasExtras = true;
      }
      if( data.length > 4 ) {
        sideSpeed = Float.parseFloat(data[4]);
        hasExtras = true;
      }
      if( data.length > 5 ) {
        eyeLevel = Short.parseShort(data[5]);
        hasExtras = true;
      }
      if( data.length > 6 ) {
        frameRate = Short.parseShort(data[6]);
        hasExtras = true;
      }
    }
  }
}
