/*
 * Parses a text XSI file into a list of top-level objects. The constructor reads the first
 * non-comment line as the header. parse then calls readNextObject again and again: it reads a type
 * and a name, creates an instance of the class for that type (falling back to DataObject), lets
 * that instance read its own fields through readFloat, readInt and readString, and skips what is
 * left of its block. Defined objects go into a shared name table, so later references written in
 * braces can be resolved. Every read uses one BufferedReader, so the order in which objects
 * request fields must match the file exactly.
 */
package muse.util.xsi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import muse.util.DebugLog;

public class XsiReader extends XsiFile
{

   private BufferedReader reader = null;
   /**
    * The character that ended the latest token, or -1 at end of input. Callers test it to learn
    * whether a token stopped at a brace, a comma or a space.
    */
   private int lastChar;
   /**
    * Set once any read reaches end of input and never cleared, so every loop that checks isAtEnd
    * stops for good after that.
    */
   private boolean endOfFile = false;
   /**
    * Set by reportError. parse returns its negation, so an error raised at any earlier point makes
    * parse return false.
    */
   private boolean hasError = false;

   private StringBuffer buffer;
   private String header;

   /**
    * Holds every non-reference object by name, and each created object receives it through
    * setOwner.
    */
   private ObjectTable objectTable;

   private List objects;

   /**
    * Reads the header at once. If the file is missing, reader stays null and parse later returns
    * false. An IOException while reading the header is reported and closeReader is called.
    */
   public XsiReader( String filename )
   {
      buffer = new StringBuffer();
      try {
         reader = new BufferedReader( new InputStreamReader (
            new FileInputStream( filename ) ) );

         readHeader();
      } catch (FileNotFoundException fnfe) {
         reportError( "Can't find file " + filename + "!\n" + fnfe );
      } catch (IOException ioe) {
         reportError( "IOException when trying to load xsi file!\n" + ioe );
         closeReader();
      }
      objectTable = new ObjectTable();
   }

   /**
    * A header read failure is reported, but here the reader is not closed.
    */
   public XsiReader( InputStream stream )
   {
      buffer = new StringBuffer();
      reader = new BufferedReader( new InputStreamReader (
         stream ) );

      try {
         readHeader();
      } catch (IOException ioe) {
         reportError( "IOException when trying to load xsi file!\n" + ioe );
      }
      objectTable = new ObjectTable();
   }

   public String getHeader()
   {
      return header;
   }

   /**
    * Only this exact header passes, compared after readHeaderLine has trimmed the line. A
    * different string, or a null header from an input with only comment lines, fails.
    */
   public boolean isValidHeader()
   {
      if ("xsi 0300txt 0032".equals( getHeader() )) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns false at once when no file was opened, with objects already set to an empty list.
    * Otherwise it reads top-level objects until end of input. The finally block closes the reader
    * whether reading succeeded or failed, so parse works only once per instance.
    */
   public boolean parse()
   {
      String token;

      log( "Start parsing file ..." );

      objects = new ArrayList();
      if (reader == null) {
         return false;
      }

      try {
         log( "Header: " + getHeader() );
         XsiObject currentObject;

         while (!isAtEnd()) {
            currentObject = readNextObject();
            if (currentObject != null) {
               objects.add( currentObject );
            } else if (!isAtEnd()) {
               // A closing brace with no open block at top level is consumed and logged.
               readTokenUntil( "}" );
               log( "Unmatched '}' outside any object." );
            }
         }

         String delimiters = " {";
         while (true) {
            token = readTokenUntil( delimiters );
            if (!isAtEnd()) {
               if (getLastChar() == '{') {
                  delimiters = ",;}";
                  continue;
               }
               if (getLastChar() == '}') {
                  delimiters = " {";
                  continue;
               }
               log( "[" + token + "]" );
            } else {
               break;
            }
         }

      } catch (IOException ioe) {
         reportError( "IOException when trying to load xsi file!\n" + ioe );
      } finally {
         try {
            reader.close();
         } catch (IOException ioe) {
            reportError( "IOException when trying to load xsi file!\n" + ioe );
         }
      }
      log( "End parsing..." );

      // Any reportError, whether in a constructor, in parse or in an object's readFrom, makes the
      // result false.
      return hasError == false;
   }

   /**
    * Writes each top-level object at indent zero through its own write. parse must run first,
    * because objects is null until then.
    */
   public void dump()
   {
      Iterator it = objects.iterator();
      while (it.hasNext()) {
         XsiObject object = (XsiObject)it.next();
         object.write( this, 0 );
      }
   }

   /**
    * Returns null if parse has not run yet.
    */
   public Iterator getObjectIterator()
   {
      if (objects != null) {
         return objects.iterator();
      } else {
         return null;
      }
   }

   /**
    * Logs the message and marks the parse as failed. Reading goes on, so later objects are still
    * collected.
    */
   protected void reportError( String msg )
   {
      DebugLog.printLine( "ERROR: " + msg );
      hasError = true;
   }

   protected void log( String msg )
   {
      DebugLog.printLine( msg );
   }

   protected boolean isAtEnd()
   {
      return endOfFile;
   }

   protected int getLastChar()
   {
      return lastChar;
   }

   /**
    * Fetches a line from the file that is not a comment, and trims it.
    */
   private String readHeaderLine() throws IOException
   {
      String line = null;
      boolean hasResult = false;
      while (!hasResult) {
         line = reader.readLine();
         if (line == null) {
            endOfFile = true;
            return null;
         }
         // A line is skipped if it contains '#' or "//" anywhere in it, not only at its start.
         if (line.indexOf( '#' ) == -1 &&
             line.indexOf( "//" ) == -1) {
            hasResult = true;
         }
      }
      return line.trim();
   }

   private void skipLine() throws IOException
   {
      reader.readLine();
   }

   /**
    * The depth starts at zero, so text before the first opening brace is discarded and reading
    * stops at that brace's match. For example, "a { b { } }" is read up to and including the final
    * '}'.
    */
   protected void skipBlock() throws IOException
   {
      int nestingLevel = 0;

      while (!isAtEnd()) {
         readTokenUntil( "{}" );

         if (getLastChar() == '{') {
            nestingLevel++;
         }

         if (getLastChar() == '}') {
            nestingLevel--;

            if (nestingLevel == 0) {
               break;
            }
         }
      }
   }

   /**
    * The depth starts at one because the opening brace has already been consumed. For input "x { y
    * } }" the depth goes 2, 1, 0, and reading stops just after the last '}'.
    */
   protected void skipBlockBody() throws IOException
   {
      int nestingLevel = 1;

      while (!isAtEnd()) {
         readTokenUntil( "{}" );

         if (getLastChar() == '{') {
            nestingLevel++;
         }

         if (getLastChar() == '}') {
            nestingLevel--;

            if (nestingLevel == 0) {
               break;
            }
         }
      }
   }

   /**
    * Skips leading whitespace, then collects characters up to the next whitespace character, which
    * is consumed and kept in lastChar. A token starting with '#' or "//" is treated as a comment:
    * the rest of its line is dropped and the next token is returned in its place. Returns null
    * only when end of input arrives before any character is collected.
    */
   protected String readToken() throws IOException
   {
      StringBuffer tokenBuffer = new StringBuffer();

      int ch = reader.read();
      while (ch != -1 && Character.isWhitespace( (char)ch )) {
         ch = reader.read();
      }
      while (ch != -1 && !Character.isWhitespace( (char)ch )) {
         tokenBuffer.append( (char)ch );
         ch = reader.read();

         // ignore xsi comments: either "#" to line end or "//" to line end
         if ((tokenBuffer.charAt( 0 ) == '#') ||
             (tokenBuffer.charAt( 0 ) == '/' && 
             tokenBuffer.length() > 1 &&
             tokenBuffer.charAt( 1 ) == '/')) {
            // If the character just read is already a line break, the comment has ended, and
            // skipping a line here would drop the following real line.
            if (ch != '\n' && ch != '\r') {
               skipLine();
            }
            return readToken();
         }
      }

      lastChar = ch;
      if (ch == -1) {
         endOfFile = true;
      }
      if (ch == -1 && tokenBuffer.length() == 0) {
         return null;
      } else {
         return tokenBuffer.toString();
      }
   }


   /**
    * Works like readToken, but the token ends only at one of the given delimiters, so it may
    * contain spaces, and the result is trimmed. The delimiter is consumed and kept in lastChar.
    * For example, input ' "abc" , 5;' with ",;" returns "abc" still in its quotes, with lastChar
    * set to ','. A null delimiter set falls back to readToken.
    */
   protected String readTokenUntil( String intStoppingDelimiters ) throws IOException
   {
      if (intStoppingDelimiters == null) {
         return readToken();
      }

      StringBuffer tokenBuffer = new StringBuffer();

      int ch = reader.read();
      while (ch != -1 && Character.isWhitespace( (char)ch )) {
         ch = reader.read();
      }
      while (ch != -1 && intStoppingDelimiters.indexOf( (char)ch ) == -1) {
         tokenBuffer.append( (char)ch );
         ch = reader.read();

         // ignore xsi comments: either "#" to line end or "//" to line end
         if ((tokenBuffer.charAt( 0 ) == '#') ||
             (tokenBuffer.charAt( 0 ) == '/' &&
             tokenBuffer.length() > 1 &&
             tokenBuffer.charAt( 1 ) == '/')) {
            if (ch != '\n' && ch != '\r') {
               skipLine();
            }
            return readTokenUntil( intStoppingDelimiters );
         }
      }

      lastChar = ch;
      if (ch == -1) {
         endOfFile = true;
      }
      if (ch == -1 && tokenBuffer.length() == 0) {
         return null;
      } else {
         return tokenBuffer.toString().trim();
      }

   }

   /**
    * Each element must already exist. The elements are filled in array order, each through its own
    * readFrom.
    */
   protected void readObjects( XsiObject[] objects ) throws IOException
   {
      for (int x = 0; x < objects.length; x++) {
         readObjectBody( objects[ x ] );
      }
   }

   /**
    * Reads up to the next comma or semicolon. End of input, or text that is not a number, yields 0
    * instead of an error, so a field such as "abc," reads as 0.0.
    */
   protected float readFloat() throws IOException
   {
      String currentToken;
      float result;
      currentToken = readTokenUntil( ",;" );
      if (currentToken == null) {
         result = 0f;
      } else {
         try {
            result = Float.parseFloat( currentToken );
         } catch (NumberFormatException nfe) {
            result = 0f;
         }
      }
      return result;
   }

   protected void readFloats( float[] intValues ) throws IOException
   {
      for (int x = 0; x < intValues.length; x++) {
         intValues[ x ] = readFloat();
      }
   }


   /**
    * Uses the same delimiters and the same fallback to 0 as readFloat. A decimal such as "1.5,"
    * also gives 0, because Integer.parseInt rejects it.
    */
   protected int readInt() throws IOException
   {
      String currentToken;
      int result;
      currentToken = readTokenUntil( ",;" );
      if (currentToken == null) {
         result = 0;
      } else {
         try {
            result = Integer.parseInt( currentToken );
         } catch (NumberFormatException nfe) {
            result = 0;
         }
      }
      return result;

   }

   protected void readInts( int[] intValues ) throws IOException
   {
      for (int x = 0; x < intValues.length; x++) {
         intValues[ x ] = readInt();
      }
   }

   /**
    * Drops the first and last characters of the token, which removes the surrounding quotes:
    * "\"LINEAR\"" becomes LINEAR. The code does not check that those characters are quotes. A
    * token shorter than two characters, or end of input, gives null.
    */
   protected String readString() throws IOException
   {
      String currentToken;
      String result;
      currentToken = readTokenUntil( ",;" );
      if (currentToken != null && currentToken.length() >= 2) {
         result = currentToken.substring( 1, currentToken.length() - 1 );
      } else {
         result = null;
      }
      return result;
   }

   protected void readHeader() throws IOException
   {
      header = readHeaderLine();
   }

   /**
    * The class is loaded by reflection and its public no-argument constructor is called. Any
    * exception, including one thrown inside that constructor, leads to the DataObject fallback.
    * The recursion stops after one retry, because the DataObject branch does not recurse.
    */
   private XsiObject createObject( String intObjectName )
   {
      XsiObject result = null;

      // The object type gives the class name. A type with no loadable class falls back to
      // DataObject.
      String className = getClassName( intObjectName );

      try {
         Constructor constructor =
            Class.forName( className ).getConstructor( new Class[ 0 ] );

         result = ((XsiObject)constructor.newInstance( new Object[ 0 ] ));
      } catch (Exception e) {
         if (intObjectName.equals( "DataObject" )) {
            DebugLog.fatalWithException( "Cannot load DataObject class", e );
         } else {
            result = createObject( "DataObject" );
         }
      }

      return result;
   }

   protected XsiObject readObject( ObjectHeader header )
   {
      XsiObject result = null;

      // A reference gets a new empty object of the stored object's type, with the same name and
      // the reference flag set. Its body is never read, and it is not added to the table. A name
      // not yet defined goes to DebugLog.fatal.
      if (header.isReference()) {
         XsiObject temp = objectTable.getObject( header.getName() );
         if (temp != null) {
            result = createObject( temp.getType() );
            if (result != null) {
               result.setOwner( objectTable );
               result.setType( temp.getType() );
               result.setName( temp.getName() );
               result.setReference( true );
            }
         } else {
            DebugLog.fatal( "Reference to an object not defined: " + header.getName() );
         }
      } else {
         result = createObject( header.getType() );
         if (result != null) {
            result.setOwner( objectTable );
            result.setType( header.getType() );
            result.setName( header.getName() );
            result.setReference( false );
         }
      }
      // Objects that are not references are registered in the table, replacing any earlier entry
      // under the same key.
      if (result != null && result.isReference() == false) {
         objectTable.putObject( result.getName(), result );
      }
      return result;
   }

   /**
    * Returns null when the next token is a closing brace or end of input, which is how container
    * loops such as MeshContainer's know to stop.
    */
   protected XsiObject readNextObject() throws IOException
   {
      XsiObject result = null;
      ObjectHeader objectHeader = readObjectHeader();
      if (objectHeader != null) {
         result = readObject( objectHeader );
         if (result != null) {
            if (!result.isReference()) {
               readObjectBody( result );
               // readFrom stops after the fields the class knows. Skipping to the matching brace
               // consumes any remaining fields and the closing '}', which keeps the stream lined
               // up for the next sibling.
               skipUnknownObject();
            }
         } else {
            log( "Unknown object: " + objectHeader.getType() );
            skipBlockBody();
         }
      }
      return result;
   }

   protected ObjectHeader readObjectHeader() throws IOException
   {
      String objectType = null;
      String objectName = null;
      boolean reference = false;

      // The mark lets a parent's closing brace be pushed back. It holds for 1024 characters, so
      // the whitespace and comments before that brace must fit within that span for reset to
      // succeed.
      reader.mark( 1024 );

      // The type ends at a space or a brace. Ending at '{' means no name came before the brace,
      // which is the reference form "Type { Name }".
      objectType = readTokenUntil( " {}" );

      if (isAtEnd()) {
         return null;
      }

      if (getLastChar() == '}') {
         /* Don't eat up the ending bracket, as it belongs to the parent container */
         reader.reset();
         return null;
      }

      // For a definition such as "SI_Mesh cube {", the name runs to the opening brace and is
      // trimmed to "cube". For a reference, the name runs to the closing brace, which consumes the
      // whole reference.
      if (getLastChar() != '{') {
         objectName = readTokenUntil( "{" );
         reference = false;
      } else if (getLastChar() == '{') {
         objectName = readTokenUntil( "}" );
         reference = true;
      } else {
         objectName = null;
      }

      ObjectHeader objectHeader = new ObjectHeader();
      objectHeader.setType( objectType );
      objectHeader.setName( objectName );
      objectHeader.setReference( reference );

      log( "Header of object: " + objectType );

      return objectHeader;
   }

   /**
    * Reads the object's fields, then consumes everything up to and including the next semicolon.
    */
   protected void finishObject( XsiObject object ) throws IOException
   {
      object.readFrom( this );
      readTokenUntil( ";" );
   }

   protected void readObjectBody( XsiObject result ) throws IOException
   {
      result.readFrom( this );
   }

   protected void skipUnknownObject() throws IOException
   {
      skipBlockBody();
   }

   /**
    * Exits the process with status -1 after printing.
    */
   private static final void printUsage()
   {
      System.out.println( "Usage:  XSIFile [-v] < file>" );
      System.out.println( "-v print objects" );
      System.exit( -1 );
   }

   /**
    * Just a basic test to test that things are working.
    */
   public static final void main( String[] args )
   {
      // Accepts either a file name alone, or "-v" followed by a file name. Two arguments whose
      // first is not "-v" print the usage and exit. An unsupported header exits before parsing,
      // and with -v the parsed objects are written out through dump.
      boolean verboseFlag = false;
      XsiReader reader;

      if (args.length < 1) {
         printUsage();
      }

      if (args.length == 1) {
         reader = new XsiReader( args[ 0 ] );
      } else {
         if (args[ 0 ].equals( "-v" )) {
            verboseFlag = true;
         } else {
            printUsage();
         }
         reader = new XsiReader( args[ 1 ] );
      }
      if (!reader.isValidHeader()) {
         System.out.println( "Unsupported file format." );
         System.exit( -1 );
      }
      reader.parse();
      if (verboseFlag) {
         reader.dump();
      }

   }

}
