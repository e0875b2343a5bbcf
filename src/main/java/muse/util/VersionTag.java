package muse.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* A class for managing software-defined Version data based on the MUSE patterns.
* Set Version identifier and the value of the Version set by the user.
*
*/
public class VersionTag {
  private String identifier;
  private String versionString;
  private String qualifier;

  /**
   * Each part holds -1 when the version string could not be split into three byte-sized numbers.
   * The no-argument constructor never parses, so there all three stay 0.
   */
  private byte major;
  private byte minor;
  private byte patch;

  /**
   * Create a new VersionTag with a specified version string.
   *
   * @param identifier the identifier of the VersionTag
   * @param versionString the version string of the VersionTag
   */
  public VersionTag(String identifier, String versionString) {

      this.identifier = identifier;
      this.versionString = versionString;
      qualifier = null; // default is no qualifier
      // Must run after the fields are set, because parsing reads versionString and fills major,
      // minor and patch.
      setVersionString(versionString);
  }
  
  /**
   * Create a new VersionTag with a specified version string and qualifier.
   */
  public VersionTag(String identifier, String versionString, String qualifier) {
      
      this.identifier = identifier;
      this.versionString = versionString;
      this.qualifier = qualifier;
      setVersionString(versionString);
  }

  /**
   * Create a new VersionTag with no version string.
   */
  public VersionTag() {
  }

  public final String getIdentifier() {
      return identifier;
  }

  /**
   * Keeps the three numeric parts in step with the string. readFrom does the same by calling
   * parseVersion directly.
   */
  private final void setVersionString(String ver) {
      versionString = ver;
      parseVersion();
  }

  public final String getVersionString() {
      return versionString;
  }

  // Returns the qualifier, or null if none was given.
  public final String getQualifier() { 
      return qualifier;
  }

  /**
   * Load attributes of an existing VersionTag from a DataInputStream.
   * The major, minor and patch numbers are parsed from the version string.
   */
  public final VersionTag readFrom(DataInputStream dis, byte version) throws IOException {
      // Fields are read in the order writeTo writes them: identifier, version string, an int
      // length, then the qualifier only if that length is positive.
      String identifier = dis.readUTF();
      String versionString = dis.readUTF();
      
      // The qualifier is only present when the written length is positive
      String qualifier;
          
      int stringLength = dis.readInt();
      if( stringLength > 0 ){
          qualifier = dis.readUTF();
      }else{
          qualifier = null;
      }
      
      this.identifier = identifier;
      this.versionString = versionString;
      this.qualifier = qualifier;
      // The numeric parts are not in the stream, so they are rebuilt here from the version string.
      parseVersion();
      
      return this;
  }

  /**
   * Write the attributes of a loaded VersionTag to a DataOutputStream.
   * The qualifier is preceded by its length, or 0 when there is none.
   */
  public final void writeTo(DataOutputStream dos, byte version) throws IOException {

      // Only the strings are written; major, minor and patch are derived again on reading. The int
      // before the qualifier is its char count, and the reader only checks whether it is positive.
      dos.writeUTF(this.identifier);
      dos.writeUTF(this.versionString);
      
      if( this.qualifier == null ){
          dos.writeInt(0);
      }else{
          dos.writeInt(qualifier.length() );
          dos.writeUTF(qualifier);
      }
      
      // Flushes so the record reaches the underlying stream before the caller continues.
      dos.flush();
  }

  /**
   * Compares an external VersionTag with a different release number to the current VersionTag.
   *
   *
     * @param vt the VersionTag to compare against
   * @return a boolean indicating the results of the comparison
   */
  public final boolean isEqual2(VersionTag vt) {

      // Different identifiers are simply unequal here, whereas the ordering methods throw for
      // them.
      if (identifier.compareTo(vt.getIdentifier()) != 0) {
          return false;
      }
      // Any unparsed part on either side gives false, even when both strings are identical.
      // Otherwise the strings are compared as text, so "1.09.1" and "1.9.1" differ although their
      // parts match.
      if (((major < 0) || (minor < 0) || (patch < 0)) ||
          ((vt.getMajor() < 0) || (vt.getMinor() < 0) || (vt.getPatch() < 0))) {
          return false;
      } else if (versionString.compareTo(vt.getVersionString()) == 0) {
          return true;
      } else {
          return false;
      }
  }

  /**
   * Compares an external VersionTag with a different revision to the current VersionTag.
   *
   * @param vt the VersionTag to compare against
   * @return a boolean indicating the results of the comparison
   */
  public final boolean isGreaterThan2(VersionTag vt) throws Exception {

      // Ordering is only defined between tags with the same identifier, and only when all six
      // parts parsed to non-negative values. Otherwise an Exception is thrown.
      if (identifier.compareTo(vt.getIdentifier()) != 0) {
          throw new Exception("VersionTag:isGreaterThan() undefined when identifier fields different.");
      }
      if (((major >= 0) && (minor >= 0) && (patch >= 0)) &&
          ((vt.getMajor() >= 0) && (vt.getMinor() >= 0) && (vt.getPatch() >= 0))) {
          // Parts are compared as numbers, major first, then minor, then patch. "1.9.10" is
          // greater than "1.9.9" because 10 > 9, although text comparison would say the opposite.
          // Equal versions give false.
          if (major > vt.getMajor()) {
              return true;
          } else if (major < vt.getMajor()) {
              return false;
          } else if (minor > vt.getMinor()) {
              return true;
          } else if (minor < vt.getMinor()) {
              return false;
          } else if (patch > vt.getPatch()) {
              return true;
          } else {
              return false;
          }
      } else {
          throw new Exception("VersionTag:isGreaterThan() At least one of the version fields is invalid (-1)");
      }
  }

  /**
   * Compares an external VersionTag with a different revision to the current VersionTag.
   *
   * @param vt the VersionTag to compare against
   * @return a boolean indicating the results of the comparison
   */
  public final boolean isLessThan2(VersionTag vt) throws Exception {
   
      if (identifier.compareTo(vt.getIdentifier()) != 0) {
          throw new Exception("VersionTag:isLessThan() undefined when identifier fields different.");
      }
      if (((major >= 0) && (minor >= 0) && (patch >= 0)) &&
          ((vt.getMajor() >= 0) && (vt.getMinor() >= 0) && (vt.getPatch() >= 0))) {
          // Mirror of isGreaterThan2. Equal versions give false here too, so for two valid tags at
          // most one of the two methods returns true.
          if (major < vt.getMajor()) {
              return true;
          } else if (major > vt.getMajor()) {
              return false;
          } else if (minor < vt.getMinor()) {
              return true;
          } else if (minor > vt.getMinor()) {
              return false;
          } else if (patch < vt.getPatch()) {
              return true;
          } else {
              return false;
          }
      } else {
          throw new Exception("VersionTag:isLessThan() At least one of the version fields is invalid (-1)");
      }
  }

    /**
     * gets the major version #
     * @return The major version #
     */
  public final byte getMajor() {
      return major;
  }

    /**
     * gets the minor version #
     * @return The minor version #
     */
  public final byte getMinor() {
      return minor;
  }

    /**
     * gets the patch #
     * @return the patch #
     */
  public final byte getPatch() {
      return patch;
  }

    /**
     * Parse the version string into the three indivdual parts
     * of the version: major, minor, patch.
     */
  private final void parseVersion() {
      // Start from -1 so a missing part is marked invalid. "1.2" sets major to 1 but leaves minor
      // and patch at -1, and a string with no dot leaves all three at -1.
      byte ma = -1;
      byte mi = -1;
      byte pa = -1;

      try {
          int index = versionString.indexOf('.');
          if (index > -1) {
              // Byte.parseByte limits each part to -128..127, so "10.9.128" fails on the patch. A
              // negative part such as "1.-2.3" parses, but the comparisons then treat it as
              // invalid.
              ma = Byte.parseByte(versionString.substring(0, index));
              int nextIndex = versionString.indexOf('.', index + 1);
              if (nextIndex > 0) {
                  mi = Byte.parseByte(versionString.substring((index + 1), nextIndex));
                  pa = Byte.parseByte(versionString.substring(nextIndex + 1));
              }
          }
      } catch (Exception e) {
          /* Probably versionString wasn't valid.  We're justgoing to return, leaving	*
           * the version numbers each set to -1.						*/
          ma = mi = pa = -1;
          // Any failure, including a null version string, resets all three parts, so a valid major
          // is not kept when a later part fails. The finally block still copies the values into
          // the fields before returning.
          return;
      } finally {
          major = ma;
          minor = mi;
          patch = pa;
      }
  }

  /**
   * Testing main method.
   */
  public static void main(String[] args) {

        VersionTag vt1 = new VersionTag("Test", "1.9.10");
        VersionTag vt2 = new VersionTag("Test", "1.9.9");
        try {
            System.out.println(vt1.getVersionString() + " isGreaterThan( " + vt2.getVersionString() + " ): " + vt1.isGreaterThan2(vt2));
            System.out.println(vt1.getVersionString() + " isLessThan( " + vt2.getVersionString() + " ): " + vt1.isLessThan2(vt2));
            System.out.println(vt1.getVersionString() + " isEqual( " + vt2.getVersionString() + " ): " + vt1.isEqual2(vt2));
            vt2 = new VersionTag("Test", "1.10.1");
            System.out.println(vt1.getVersionString() + " isGreaterThan( " + vt2.getVersionString() + " ): " + vt1.isGreaterThan2(vt2));
            System.out.println(vt1.getVersionString() + " isLessThan( " + vt2.getVersionString() + " ): " + vt1.isLessThan2(vt2));
            System.out.println(vt1.getVersionString() + " isEqual( " + vt2.getVersionString() + " ): " + vt1.isEqual2(vt2));
            vt2 = new VersionTag("Test", "10.9.1");
            System.out.println(vt1.getVersionString() + " isGreaterThan( " + vt2.getVersionString() + " ): " + vt1.isGreaterThan2(vt2));
            System.out.println(vt1.getVersionString() + " isLessThan( " + vt2.getVersionString() + " ): " + vt1.isLessThan2(vt2));
            System.out.println(vt1.getVersionString() + " isEqual( " + vt2.getVersionString() + " ): " + vt1.isEqual2(vt2));
            vt2 = new VersionTag("Test", "1.9.10");
            System.out.println(vt1.getVersionString() + " isGreaterThan( " + vt2.getVersionString() + " ): " + vt1.isGreaterThan2(vt2));
            System.out.println(vt1.getVersionString() + " isLessThan( " + vt2.getVersionString() + " ): " + vt1.isLessThan2(vt2));
            System.out.println(vt1.getVersionString() + " isEqual( " + vt2.getVersionString() + " ): " + vt1.isEqual2(vt2));
            // The patch 128 overflows a byte, so this comparison throws and the stack trace is
            // printed.
            vt2 = new VersionTag("Test", "10.9.128");
            System.out.println(vt1.getVersionString() + " isGreaterThan( " + vt2.getVersionString() + " ): " + vt1.isGreaterThan2(vt2));
        } catch (Exception e) { e.printStackTrace(); }

    }

}
