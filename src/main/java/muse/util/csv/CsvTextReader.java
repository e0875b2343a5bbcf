package muse.util.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This class encapsulates the reading of specially formatted 
 * comma-separated-value (CSV) text in a file.  
 * This class can also process any line-delimited text file by
 * treating each line as a row with a single value.
 * <pre>
 *   Record separator is the end of a line;
 *   Field separator is comma (',');
 *   Field enclosures are '"' characters (double quotes).
 *   If double-quotes are used to enclose fields, then a double-quote 
 *   appearing inside a field must be escaped by preceding it with another 
 *   double quote.  
 *   For example: "aaa","b""bb","ccc"
 * </pre>
 */
public class CsvTextReader {
  /**
   * Selects how load() splits lines: TYPE_CSV parses fields, and TYPE_TEXT keeps each line as a
   * one-element row.
   */
  public static final byte TYPE_CSV = 0;
  public static final byte TYPE_TEXT = 1;
  /**
   * Set by a failed open or read; getLines and getRows then return null instead of partial data.
   */
  private boolean failed = false;
  private byte type;
  // If a line starts with this string then it
  // will be skipped. Mostly used for comments.
  private String ignorePrefix;
  // String data
  private String[] lineArray;
  private String[][] rowArray;
  // Temp storage as lines and rows are read in.
  private Vector rows;
  private Vector lines;
  // Used to read in the data from a file.
  private BufferedReader reader = null;

  /** Create a CsvTextReader from a filename and type.
   * 
   * @param FileName The name of the text file.
   * @param type Type of text file, CSV or other text.
   */
  public CsvTextReader(String FileName, byte type) {
    this.type = type;
    this.ignorePrefix = null;
    // A missing or unreadable file is only printed and flags failure; reader stays null, so load()
    // returns false.
    openFile(FileName);
  }

  /** Create a CsvTextReader from an input File and type.
   * 
   * @param File The File to read.
   * @param type Type of text file, CSV or other text.
   */
  public CsvTextReader(File File, byte type) {
    this.type = type;
    this.ignorePrefix = null;
    openFile(File);
  }

  /** Create a CsvTextReader from a filename, type, and prefix String.<br>
   * Lines in the file starting with the prefix String
   * will be ignored.
   * 
   * @param FileName The name of the text file.
   * @param type Type of text file, CSV or other text.
   * @param ignorePrefix String to check line starts with.
   * If a line starts with it, then the
   * line will be skipped over in reading.
   * Mostly useful for comments.
   */
  public CsvTextReader(String FileName, byte type, String ignorePrefix) {
    this.type = type;
    this.ignorePrefix = ignorePrefix;
    openFile(FileName);
  }

  /** Create a CsvTextReader from an input File, type, and prefix String.
   * 
   * @param File The File to read.
   * @param type Type of text file, CSV or other text.
   * @param ignorePrefix String to check line starts with.
   * If a line starts with it, then the
   * line will be skipped over in reading.
   * Mostly useful for comments.
   */
  public CsvTextReader(File File, byte type, String ignorePrefix) {
    this.type = type;
    this.ignorePrefix = ignorePrefix;
    openFile(File);
  }
  
  /** Create a CsvTextReader from an InputStream, type, and prefix String.
   * 
   * @param in The InputStream to read.
   * @param type Type of text file, CSV or other text.
   * @param ignorePrefix String to check line starts with.
   * If a line starts with it, then the
   * line will be skipped over in reading.
   * Mostly useful for comments.
   */
  public CsvTextReader(InputStream in, byte type, String ignorePrefix) {
    this.type = type;
    this.ignorePrefix = ignorePrefix;
    // No charset is given, so the stream is decoded with the platform default. load() closes it
    // once every line has been read.
    openStream(in);
  }


  // Open the file that corresponds to the input File.
  private void openFile(File File) {
    try {
      // FileReader also decodes with the platform default charset.
      reader = new BufferedReader(
        new FileReader(File.getAbsolutePath()));
    } catch (FileNotFoundException e) {
      System.out.println("Can't find file "+
        File.getAbsolutePath()+"!\n"+e);
      failed = true;
    } catch (IOException e) {
      System.out.println("IOException when trying to load file " +
        File.getAbsolutePath()+"!\n"+e);
      failed = true;
    }
  }

  // Open the file that corresponds to the file name.
  private void openFile(String FileName) {
    try {
      reader = new BufferedReader(
        new FileReader(FileName));
    } catch (FileNotFoundException e) {
      System.out.println("Can't find file "+FileName+"!\n"+e);
      failed = true;
    } catch (IOException e) {
      System.out.println("IOException when trying to load file " +
        FileName+"!\n"+e);
      failed = true;
    }
  }
  
  // Open the file that corresponds to the input InputStream.
  private void openStream(InputStream in) {
    reader = new BufferedReader(
      new InputStreamReader(in));
  }


  /** Read the file.  This is necessary before getting the data.
   * @return Whether the file reading was successful.
   */
  public boolean load() {
    rows = new Vector(10,25);
    lines = new Vector(10,25);
    // Read in a CSV file and put each row into a list of string arrays.
    if (reader == null) {
      System.out.println("Error in readFile(): " +
        "reader has not been properly initialized.");
      return false;
    } 
    try {
      String line;
      // A type other than TYPE_CSV or TYPE_TEXT reads nothing, yet still closes the reader and
      // returns true.
      if (type == TYPE_CSV) {
        // CSV file parse
        line = reader.readLine();
        while (line != null) {
          // Only truly empty lines are skipped; a line of spaces is kept and parsed.
          if (!line.equals("")) {
            if (ignorePrefix == null) {
              lines.addElement(line);
              parseLine(line);
            }
            else {
              // A prefixed line goes into neither lines nor rows, so the two lists stay
              // index-aligned.
              if (!line.startsWith(ignorePrefix)) {
                lines.addElement(line);
                parseLine(line);
              }
            }
          }
          line = reader.readLine();
        }
      }
      // Text file parse
      else if (type == TYPE_TEXT) {
        line = reader.readLine();
        // Each line will be a row of one String array element.
        while (line != null) {
          if (!line.equals("")) {
            if (ignorePrefix == null) {
              lines.addElement(line);
              String[] row = new String[1];
              row[0] = line;
              rows.addElement(row);
            }
            else {
              if (!line.startsWith(ignorePrefix)) {
                lines.addElement(line);
                String[] row = new String[1];
                row[0] = line;
                rows.addElement(row);
              }
            }
          }
          line = reader.readLine();
        }
      }
      reader.close();
      return true;
    }
    catch (Exception e) {
      // Any read error, including a runtime exception from parsing, marks the whole load as
      // failed.
      System.out.println("Exception occurred trying to " +
        "read BufferedReader.!\n" + e);
      failed = true;
      try {
        reader.close();
      } catch (IOException ioe) {
      }
      return false;
    }
  }

  /**
   * Splits one line into fields and appends them as one row. A quoted field ends at the first
   * comma after its closing quote, so commas inside quotes stay in the field. For example,
   * aaa,"b,""c",d gives aaa, b,"c and d. Text after the last split point always becomes the final
   * field.
   */
  private void parseLine(String line) {
    Vector fields = new Vector(20,10);
    String s;
    int i = 0, i1, i2, oldi;
    boolean done = false;
    while ((line.indexOf(",",i) >= 0)&&(!done)) { 
      s = new String(line.substring(i, line.indexOf(",",i)));
      // Any quote inside the piece, not only a leading one, switches to quoted handling.
      if (s.indexOf("\"") == -1) { 
        // Then there are no quotes in this s.
        // So just add the entire thing as a string. 
        fields.addElement(s);
        i = line.indexOf(",",i) + 1; 
      } 
      else { 
        // There is a quoted section.
        oldi = line.indexOf("\"", i); 
        i1 = line.indexOf("\"", oldi+1); 
        while ((i1 != -1)&&(line.startsWith("\"\"", i1))) { 
          // Skip escaped (doubled) quotes to find the closing quote.
          oldi = i1+1; 
          i1 = line.indexOf("\"",oldi+1); 
        } 
        if (i1 == -1) { 
          // If there is no closing quote, 
          // just add this piece as a field. 
          fields.addElement(s); 
          // Move i up one for the comma and 
          // starting index of next field. 
          i = line.indexOf(",",i) + 1; 
        } 
        else { 
          // Look for a seperator after the ending quote.
          i2 = line.indexOf(",",i1); 
          if (i2 > 0) { 
            // If there is a seperator after the ending quote, 
            // then add this piece as a field. 
            fields.addElement(line.substring(i, i2)); 
            // Move i up one for the comma and 
            // starting index of next field. 
            i = line.indexOf(",",i2) + 1; 
          } 
          // If there are no more seperators after the last quote then 
          // there is nothing more to process. 
          else done = true;
        } 
      } 
    } 
    // Add final segment of line as a field.
    fields.addElement(line.substring(i, line.length())); 
    // A line without commas becomes a one-field row, and every field is unquoted.
    String[] row = new String[fields.size()];
    for (int i3=0; i3 < row.length; i3++) {
      row[i3] = unquote((String)fields.elementAt(i3));
    }
    rows.addElement(row);
  }


  /** Get all of the lines from the file. 
   * Each line is a single Java String object.
   * The load() method must be called before getting the lines.
   * 
   * @return String array representing all lines in the file.
   * Null if a failure occurred while loading the file.
   */
  public String[] getLines() {
    // Returns null once any failure was recorded, even if some lines were read first.
    if (failed) return null;
    // Built on the first call and cached, so later calls return the same array.
    if (lineArray == null) {
      // lines stays null until load() runs, so calling this earlier throws NullPointerException.
      lineArray = new String[lines.size()];
      for (int i=0; i < lines.size(); i++)
        lineArray[i] = (String)lines.elementAt(i);
    }
    return lineArray;
  }


  /** Get the rows from comma-separated-value lines in the file. 
   * Each row has one Java String object for each comma-separated-value.
   * The load() method must be called before getting the rows and lines.
   * 
   * @return String array representing all rows of csv column values.
   * Null if a failure occurred while loading the file.
   */
  public String[][] getRows() {
    if (failed) return null;
    // Cached the same way, and each row is the same array load() stored, not a copy.
    if (rowArray == null) {
      rowArray = new String[rows.size()][];
      for (int i=0; i < rowArray.length; i++)
        rowArray[i] = (String[])rows.elementAt(i);
    }
    return rowArray;
  }


  // Print out each line in the lines array. 
  private void printLines() {
    // Only called from main after load() returned true, which means failed is false, so this is
    // not null.
    String[] s = getLines();
    for (int i=0; i < s.length; i++) {
      System.out.println(""+i+" : " + s[i]);
    }
  }


  // Print out each column value of each row.
  private void printRows() {
    String[][] s = getRows();
    for (int i=0; i < s.length; i++) {
      for (int j=0; j < (s[i]).length; j++) {
        System.out.println(""+i+", "+j+" : " + s[i][j]);
      }
    }
  }


  // Get rid of escaped quotes in the input String line.
  // First get rid of quotes around the line if present.
  // Then, get rid of any quotes that are inside the 
  // string by dropping any two quotes in a row ("")
  // down to one (").
  private String unquote(String line) {
    String temp = line;
    if (temp.length() >= 2 && temp.startsWith("\"") && temp.endsWith("\"")) {
      temp = temp.substring(1, temp.length()-1);
    }
    // Now get rid of any quotes that are inside the string.
    int i = temp.indexOf("\"\"");
    // Each pass drops the first quote of a pair, so b""c becomes b"c.
    while (i >= 0) {
      temp = temp.substring(0, i) + temp.substring(i+1);
      i = temp.indexOf("\"\"", i+1);
    }
    return temp;
  }


  /////// For testing //////////
  public static void main(String[] args) {
    if (args.length < 3) {
      System.out.println("Usage: TextFile filename type ignoreString");
      System.out.println("Type: 1 for text, 0 for csv");
      System.exit(-1);
    }
    // Byte.valueOf throws NumberFormatException if the type argument is not a number.
    CsvTextReader test = new CsvTextReader(new File(args[0]), 
				(Byte.valueOf(args[1])).byteValue(), 
				args[2]);
    if (!test.load()) {
      System.out.println("Error reading the file.");
    }
    else {
      test.printLines();
      test.printRows();
    }
  }
}
