package muse.rules.sound;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import muse.util.Log;

/**
 *  SoundRuleCompiler - reads in all of the specified sound rules (looking at 
 *  each rule file in the directory specified when the compiler instance 
 *  was created). The compiled sound rules (SoundRule instances) are 
 *  inserted into one of three Hashtables, depending on the rule type: 
 *  class, skin or instance.
 */
public class SoundRuleCompiler
{

  // base directory where the rule files reside
  private File ruleDir;
  /**
   * The file being compiled, used only in log messages.
   */
  private File currentFile;

  // file reader
  private BufferedReader reader;
  /**
   * Counts physical lines read, including skipped blank and comment lines. It is not reset per
   * file, so it keeps counting across files.
   */
  private int lineNumber = 0;

  /**
   *  Create a sound rule compiler which will compile all 
   *  the rules in the directory specified.
   */
  public SoundRuleCompiler( String path )
  {
    ruleDir = new File( path );
  }

  /**
   *  Compile every ".rule" file in the rule directory and store 
   *  each rule in the Hashtable for its type. Files which fail 
   *  to compile are skipped. Returns false if the rule directory 
   *  is invalid or a file failed to compile.
   */
  public boolean compileAll( Hashtable classRules, Hashtable skinRules, Hashtable instanceRules )
  {
    boolean valid = true;
    if ( ruleDir.isDirectory() == false )
    {
      Log.logWarning( "SoundRuleCompiler: The sound rule directory specified is "
                      + "invalid or does not exist: " + ruleDir );
      return false;
    }

    // listFiles gives no guaranteed order. If two files define a rule with the same name and type,
    // whichever is compiled later replaces the other in the table.
    File[] list = ruleDir.listFiles();
    for ( int i = 0; i < list.length; i++ )
    {
      if ( list[i].isFile() && list[i].getName().endsWith( ".rule" ) )
      {
        currentFile = list[i];
        try
        {
          // A file that fails is skipped; the others are still compiled.
          if ( compileFile( currentFile, classRules,
                                    skinRules, instanceRules ) == false )
            valid = false;
        }
        catch ( Exception e )
        {
          Log.logWarningException( "SoundRuleCompiler: Invalid sound rule file. Skipping: "
                                   + currentFile, e );
          valid = false;
        }
      }
    }

    return valid;
  }

  /**
   *  Compile all rules in the specified file. Any sub-rules are 
   *  compiled as well. 
   */
  private boolean compileFile( File file,
                               Hashtable classRules,
                               Hashtable skinRules,
                               Hashtable instanceRules )
  {
    Log.logInfo( "SoundRuleCompiler: Reading sound rules from : " + file );

    String name, line;
    boolean valid = true;
    lineNumber = 0;
    try
    {

      // open buffer reader on the file
      reader = new BufferedReader( new FileReader( file ) );

      // read in the sound rules 
      line = readNextLine();
      while ( line != null )
      {
        // A rule in the file is: name line, "{", header lines, "{", body lines, "}", "}". The name
        // is the whole trimmed line.
        name = line; // set this as the rule name
        line = readNextLine(); // this should be just an opening bracket
        // At end of file readNextLine returns null and equals throws. The catch below logs it and
        // the file is abandoned.
        if ( line.equals( "{" ) == false )
        {
          Log.logWarning( "SoundRuleCompiler: Expecting \"{\", received \""
                          + line + "\" instead while reading file " + file );
          return false;
        }

        // try to parse the rule!
        SoundRule rule = new SoundRule( name );
        // When the header fails, the rule is dropped, the file is reported as failed and the next
        // line read is taken as the next rule's name.
        if ( parseHeader( rule ) )
        {
          parseRuleBody( rule );
        }
        else
        {
          valid = false;
          line = readNextLine();
          continue; // can't build the rule??!?
        }

        // normalize the values into arrays
        rule.buildValueArrays();

        // insert these into the appropriate hashtables
        switch ( rule.getType() )
        {
          case SoundRule.TYPE_CLASS:
            classRules.put( rule.getRuleName(), rule );
            break;
          case SoundRule.TYPE_INSTANCE:
            instanceRules.put( rule.getRuleName(), rule );
            break;
          case SoundRule.TYPE_SKIN:
            skinRules.put( rule.getRuleName(), rule );
            break;
        }

        line = readNextLine();
      }

      reader.close();
    }
    catch ( Exception e )
    {
      Log.logWarningException( "SoundRuleCompiler: Unable to open sound rule file: " + file, e );
      return false;
    }
    finally
    {
      try
      {
        if ( reader != null )
          reader.close();
      }
      catch ( Exception e )
      {
        // already closed or unable to close; nothing more to do
      }
    }

    return valid;
  }

  /**
   *  Parse just the header section of the rule. This 
   *  exits when it reads the following "{" line.
   */
  private boolean parseHeader( SoundRule rule )
  {
    String val;
    String line = readNextLine();
    while ( line.equals( "{" ) == false )
    {
      if ( line.equals( "}" ) )
      {
        Log.logWarning( "SoundRuleCompiler: Invalid sound rule at line: "
                        + lineNumber + " in file: " + currentFile );
        return false;
      }
      else
      {
        // Only lines starting with lowercase "type " count; other header lines are ignored. The
        // value is case-sensitive, and a later type line overrides an earlier one.
        if ( line.startsWith( "type " ) )
        {
          // trim drops any further blanks, so "type   SKIN" also works.
          val = line.substring( 5 ).trim(); // might only handle 1 blank
          if ( val.equals( "CLASS" ) )
            rule.setType( rule.TYPE_CLASS );
          else if ( val.equals( "INSTANCE" ) )
            rule.setType( rule.TYPE_INSTANCE );
          else if ( val.equals( "SKIN" ) )
            rule.setType( rule.TYPE_SKIN );
          else
          {
            Log.logWarning( "SoundRuleCompiler: Invalid sound rule type at line: "
                            + lineNumber + " in file: " + currentFile );
            Log.logWarning( "SoundRuleCompiler: valid values are: CLASS, INSTANCE or SKIN." );
            return false;
          }
        }
      }
      line = readNextLine();
    }
    return true;
  }

  /**
   *  Parse the rule body and store all of the property values in a 
   *  sound rule. Properties are either single "name value" lines 
   *  or a named block of "key value" lines.
   */
  private void parseRuleBody( SoundRule rule )
  {
    String property;
    StringTokenizer st;

    String line = readNextLine();
    while ( line.equals( "}" ) == false )
    {
      if ( line == null )
        continue;

      st = new StringTokenizer( line );
      // Two or more tokens mean "name value". Only the first two are used: the name is lowercased
      // and the value is stored under "default". A single token opens a keyed block of "key value"
      // lines.
      if ( st.countTokens() != 1 )
      {
        st = new StringTokenizer( line );
        rule.putProperty( st.nextToken().toLowerCase(), st.nextToken() );
      }
      else
      {
        property = line.toLowerCase();
        line = readNextLine(); // this should be just an opening bracket
        if ( line.equals( "{" ) == false )
        {
          Log.logWarning( "SoundRuleCompiler: Expecting \"{\", received \""
                          + line + "\" instead at line " + lineNumber );
          break;
        }
        // read in the keyed values (one per line)
        line = readNextLine();
        while ( line.equals( "}" ) == false )
        {
          if ( line == null )
            continue;
          st = new StringTokenizer( line );
          // Block keys are lowercased; values are kept as written.
          rule.putProperty( property, st.nextToken().toLowerCase(), st.nextToken() );
          line = readNextLine();
        }
      }
      line = readNextLine();
    }
    // Consumes the rule's own closing "}", which follows the body's "}".
    line = readNextLine(); // move on to next current line...

  }

  /**
   *  Read the next line of text from the file, skipping all blank lines 
   *  and comments.
   *  <p>
   *  Also - this automatically converts any tabs to spaces (one 
   *         space per tab).
   */
  private String readNextLine()
  {
    String line;
    try
    {
      // Only whole-line comments are skipped: a "//" after other text stays part of the line.
      // Returns null at end of file, or after logging a read error.
      line = reader.readLine(); // this strips off line separators
      lineNumber++;
      while ( line != null )
      {
        line = line.trim(); // get rid of any starting and ending blanks
        if ( line.length() != 0 ) //blank line
        {
          if ( line.startsWith( "//" ) == false )
          {
            // Tabs are replaced after trimming, so only inner tabs become spaces.
            line = line.replace( '\t', ' ' ); //one space per tab
            return line;
          }
        }
        line = reader.readLine(); // this strips off line separators
        lineNumber++;
      }
    }
    catch ( Exception e )
    {
      Log.logFatalException( "Error reading line " + lineNumber
                             + " in script: " + currentFile, e );
    }

    return null;
  }

  /**
   *  Validates the Sound Rules in the directory given (appended to 
   *  the "user.dir" property) and exits with -1 on failure.
   */
  public static final void main( String[] args )
  {
    if ( args.length != 1 )
    {
      System.out.println( "Invalid use - you need to specify the sound rule directory" );
      System.exit( -1 );
    }
    File t = new File( args[0] );

    // The argument is appended to "user.dir" without a separator, so it must start with one. With
    // user.dir "/app", "/rules/sound" gives "/app/rules/sound".
    SoundRuleCompiler comp = new SoundRuleCompiler( System.getProperty( "user.dir" ) + args[0] );
    // This is false for a missing or invalid directory or a rule file that failed to compile.
    if ( comp.compileAll( new Hashtable(), new Hashtable(), new Hashtable() ) == false )
    {
      System.out.println( "An error occured during compilation!" );
      System.exit( -1 );
    }

    System.out.println( "Sound Rules are valid!" );

  }

}
