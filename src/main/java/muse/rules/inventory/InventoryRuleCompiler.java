package muse.rules.inventory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import muse.util.Log;

/**
 *  InventoryRuleCompiler - reads in all of the specified InventoryRules (looking at 
 *  each rule file in the directory specified when the compiler instance 
 *  was created). The compiled InventoryRules (InventoryRule instances) 
 *  are inserted into two Hashtables. 
 */
public class InventoryRuleCompiler
{

  // base directory where the rule files reside
  private File ruleDir;
  private File currentFile;

  // file reader
  private BufferedReader reader;
  private int lineNumber = 0;

  // them vars are for parsing
  private String[][] keyValuePairs = new String[100][2];
  private String[] lines = new String[100];

  /**
   *  Create a InventoryRule compiler which will compile all
   *  the rules in the directory specified.
   */
  public InventoryRuleCompiler( String path )
  {
    ruleDir = new File( path );
  }

  /**
   *  Compile every ".rule" file in the rule directory and store 
   *  each rule in the Hashtable for its type. Files which fail 
   *  to compile are skipped. Returns false if the rule directory 
   *  does not exist or a file failed to compile.
   */
  public boolean compileAll( Hashtable classRules, Hashtable instanceRules )
  {
    boolean valid = true;
    if ( ruleDir.isDirectory() == false )
    {
      Log.logWarning( "InventoryRuleCompiler: There is NO rule directory called: "
                      + ruleDir );
      return false;
    }

    File[] list = ruleDir.listFiles();
    for ( int i = 0; i < list.length; i++ )
    {
      if ( list[i].isFile() && list[i].getName().endsWith( ".rule" ) )
      {
        currentFile = list[i];
        try
        {
          // A file that fails is skipped; the others are still compiled.
          if ( compileFile( currentFile, classRules, instanceRules ) == false )
            valid = false;
        }
        catch ( Exception e )
        {
          Log.logWarningException( "InventoryRuleCompiler: INVALID Inventory Rule file. Skipping: " +
                                   currentFile, e );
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
                               Hashtable classRules, Hashtable instanceRules )
  {
    Log.logInfo( "InventoryRuleCompiler: Reading inventory rules from : " + file );

    String name, line;
    boolean valid = true;
    lineNumber = 0;
    try
    {
      // open buffer reader on the file
      reader = new BufferedReader( new FileReader( file ) );

      // read in the Inventory rules 
      line = readNextLine();
      while ( line != null )
      {
        // File layout: name, "{", header lines, "{", then one or more sub-rules each ending in "}"
        // and joined by "{", then the rule's closing "}".
        name = line; // set this as the rule name
        line = readNextLine(); // this should be just an opening bracket
        if ( line.equals( "{" ) == false )
        {
          Log.logWarning( "InventoryRuleCompiler: Expecting \"{\", received \""  +
                          line + "\" instead" );
          return false;
        }

        InventoryRule rule = new InventoryRule( name );
        if ( parseHeader( rule ) )
        {
          // The loop body is empty. parseSubRule does the work and returns true while a "{"
          // follows, which starts another sub-rule. The line it reads to decide, normally the
          // rule's closing "}", is consumed.
          while ( parseSubRule( rule ) )
          {}
        }
        else
        {
          // The rule is dropped and the file reported as failed; the rules after it are still read.
          valid = false;
          line = readNextLine();
          continue; // can't build the rule??!?
        }

        // A rule without a "type" line keeps type 0 and is not stored.
        switch ( rule.getType() )
        {
          case InventoryRule.TYPE_CLASS:
            classRules.put( rule.getName(), rule );
            break;
          case InventoryRule.TYPE_INSTANCE:
            instanceRules.put( rule.getName(), rule );
            break;
        }

        line = readNextLine();
      }

      reader.close();
    }
    catch ( Exception e )
    {
      Log.logWarningException( "InventoryRuleCompiler: Unable to open inventory rule file: " + 
                               file, e );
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
      {}
    }

    return valid;
  }

  /**
   *  Parse just the header section of the rule. This 
   *  exits when it reads the following "{" line.
   */
  private boolean parseHeader( InventoryRule rule )
  {
    String val;
    String line = readNextLine();
    while ( line.equals( "{" ) == false )
    {
      if ( line.equals( "}" ) )
      {
        Log.logWarning( "InventoryRuleCompiler: Invalid inventory rule at line: " + 
                        lineNumber + " in file: " + currentFile );
        return false;
      }
      else
      {
        if ( line.startsWith( "type " ) )
        {
          val = line.substring( 5 ).trim(); // might only handle 1 blank
          if ( val.equals( "CLASS" ) )
            rule.setType( rule.TYPE_CLASS );
          else if ( val.equals( "INSTANCE" ) )
            rule.setType( rule.TYPE_INSTANCE );
          else
          {
            Log.logWarning( "InventoryRuleCompiler: Invalid inventory rule at line: " + 
                            lineNumber + " in file: " + currentFile );
            return false;
          }
        }
      }
      line = readNextLine();
    }
    return true;

  }

  /**
   *  Parse one sub-rule (NEW, ALWAYS or OPTIONS) of an Inventory rule 
   *  and store its data in the rule. Returns true if another sub-rule 
   *  follows.
   */
  private boolean parseSubRule( InventoryRule rule )
  {
    String token, type, stt;
    StringTokenizer st;
    int xIndex, ii, index;

    // read in the whole rule into our line holder!
    String line = readNextLine();
    int limit = 0;
    // All lines up to "}" are buffered first so the sub-rule's "type" line may appear anywhere
    // among them.
    while ( line.equals( "}" ) == false )
    {
      lines[ limit++ ] = line;
      line = readNextLine();
    }

    // we parsed it all in! The store it into the inventory....
    type = null;
    for ( index = 0; index < limit; index++ )
    {
      if ( lines[ index ].startsWith( "type " ) )
      {
        type = lines[ index ].substring( 5 ).trim(); // might only handle 1 blank
        break;
      }
    }
    if ( type == null  ) // whoops - you screwed up...
    {
      Log.logWarning( "InventoryRuleCompiler: Sub-rule has no type! File: " +
                      currentFile + "  line: ~" + lineNumber );
      // The exception escapes to compileFile's catch, which abandons the rest of the file. Rules
      // already stored from that file remain.
      throw new RuntimeException( "Bad rule!" );
    }

    if ( type.equals( "NEW" ) )
    {

      // need to parse the key/value pairs
      for ( index = 0; index < limit; index++ )
      {
        // The first token is lowercased, so "ITEM" also matches; "type" and other lines are
        // skipped.
        st = new StringTokenizer( lines[ index ] );
        stt = st.nextToken().toLowerCase();
        if ( stt.equals( "item" ) == false )
          continue;
        // countTokens counts what is left after "item". Quantity, class and default name are
        // required, as in "item 2 a.b.Key key [color=red]".
        if ( st.countTokens() < 3 ) // quantity class default-name [properties]
        {
          Log.logWarning( "InventoryRuleCompiler: Invalid \"item\" at line " +
                          lineNumber + " : " + lines[ index ] );
          continue;
        }

        // add the item
        int quant = Integer.parseInt ( st.nextToken() );
        String className = st.nextToken();
        String defName = st.nextToken();
        // Default names are limited to 13 characters; a longer one drops the item.
        if ( defName.length() > 13 )
        {
          Log.logWarning( "InventoryRuleCompiler: The default name for class \"" + className +
                          "\" is to long for the Inventory Rule. It must be less than 14 characters. " +
                          "Invalid name is: " + defName + "Invalid rule: " + lineNumber + " : " + lines[ index ] );
          continue;
        }
        // The item is added before its properties are read, so a missing "]" keeps the item but
        // without properties.
        InventoryItem itm = rule.addNewItem( className, defName, quant );

        // now for extra properties...
        if ( st.hasMoreTokens() )
        {
          // Properties are taken from the raw line after the first "[", not from the tokens, so
          // quoted values may contain blanks. "[a=1, b=\"x y\"]" gives tok "a=1, b=\"x y\"".
          xIndex = lines[ index ].indexOf ( "[" );
          String tok = lines[ index ].substring ( xIndex+1 );
          if ( tok.endsWith( "]" ) == false )
          {
            Log.logWarning( "InventoryRuleCompiler: Missing the closing ']'." +
                            lineNumber + " : " + lines[ index ] );
            continue;
          }
          tok = tok.substring ( 0, (tok.length()-1) ).trim();
          // now read all keys and values into a holder object
          ii = parseKeyValues( tok, keyValuePairs );
          for ( int h = 0; h < ii; h++ )
          {
            // addProperty puts each pair in front, so the item holds its properties in reverse
            // order.
            itm.addProperty( keyValuePairs[h][0],
              keyValuePairs[h][1] );
          }
        }

      }
    }
    else if ( type.equals( "ALWAYS" ) )
    {
      // Same parsing as the NEW case, but the items go to the always list.
      for ( index = 0; index < limit; index++ )
      {
        st = new StringTokenizer( lines[ index ] );
        stt = st.nextToken().toLowerCase();
        if ( stt.equals( "item" ) == false )
          continue;
        if ( st.countTokens() < 3 ) // quantity class default-name [properties]
        {
          Log.logWarning( "InventoryRuleCompiler: Invalid \"item\" at line " +
                          lineNumber + " : " + lines[ index ] );
          continue;
        }

        // add the item
        int quant = Integer.parseInt ( st.nextToken() );
        String className = st.nextToken();
        String defName = st.nextToken();
        if ( defName.length() > 13 )
        {
          Log.logWarning( "InventoryRuleCompiler: The default name for class \"" + className +
                          "\" is to long for the Inventory Rule. It must be less than 14 characters. " +
                          "Invalid name is: " + defName + "Invalid rule: " + lineNumber + " : " + lines[ index ] );
          continue;
        }
        InventoryItem itm = rule.addAlwaysItem( className, defName, quant );

        // now for extra properties...
        if ( st.hasMoreTokens() )
        {
          xIndex = lines[ index ].indexOf ( "[" );
          String tok = lines[ index ].substring ( xIndex+1 );
          if ( tok.endsWith( "]" ) == false )
          {
            Log.logWarning( "InventoryRuleCompiler: Missing the closing ']'." +
                            lineNumber + " : " + lines[ index ] );
            continue;
          }
          tok = tok.substring ( 0, (tok.length()-1) ).trim();
          // now read all keys and values into a holder object
          ii = parseKeyValues( tok, keyValuePairs );
          for ( int h = 0; h < ii; h++ )
          {
            itm.addProperty( keyValuePairs[h][0],
              keyValuePairs[h][1] );
          }
        }

      }

    }
    else if ( type.equals( "OPTIONS" ) )
    {
      for ( index = 0; index < limit; index++ )
      {
        st = new StringTokenizer( lines[ index ] );
        stt = st.nextToken().toLowerCase();
        System.out.println ( "rule:  " + stt );
        // Expected shape: never_exit true [ pos ( 1, 2, 3 ) rot = ( 0.5, 1, 2 ) cell = name ].
        if ( stt.equals( "never_exit" ) )
        {
          rule.neverExitSet = true;
          // Any value starting with "t" or "T" counts as true; everything else is false.
          rule.neverExit = st.nextToken().toLowerCase().startsWith ( "t" );

          if ( st.hasMoreTokens() )
          {
            token = st.nextToken();

            // A missing "[" is only logged, and parsing goes on with the next token.
            if ( token.equals( "[" ) == false )
            {
              Log.logWarning( "InventoryRuleCompiler: Invalid NEVER_EXIT option at " +
                              lineNumber + " : " + lines[ index ] );
            }

            boolean done = false;
            String dumb;
            while ( done == false )
            {
              // Tokens are skipped until one ends with "(", so the word before it is not checked.
              // If none does, nextToken throws NoSuchElementException and the file is abandoned.
              token = st.nextToken();

              if ( token.endsWith( "(" ) == true )
              {
                // parse out the position vector
                int[] vec = new int[3];
                token = st.nextToken();
                // Each number may carry a trailing comma, which is stripped. A comma standing
                // alone as a token fails Integer.parseInt.
                if ( token.endsWith( "," ) == true )
                  token = token.substring ( 0, (token.length() - 1) );
                vec[0] = Integer.parseInt ( token );
                token = st.nextToken();
                if ( token.endsWith( "," ) == true )
                  token = token.substring ( 0, (token.length() - 1) );
                vec[1] = Integer.parseInt ( token );
                token = st.nextToken();
                boolean skipToken = false;
                // The last number may carry the ")", or the ")" may follow as its own token.
                if ( token.endsWith( ")" ) == true )
                {
                  skipToken = true;
                  token = token.substring ( 0, (token.length() - 1) );
                }
                vec[2] = Integer.parseInt ( token );
                if ( skipToken == false )
                {
                  token = st.nextToken();
                  if ( token.equals( ")" ) == false )
                  {
                    Log.logWarning( "InventoryRuleCompiler: Missing the closing ')' for the 'pos' option." +
                                    lineNumber + " : " + lines[ index ] );
                    done = true;
                    continue;
                  }
                }
                // Stored before the rotation is parsed, so a later error leaves position set and
                // rotation null.
                rule.position = vec;

                // parse out the rotation vector
                float[] flov = new float[3];
                token = st.nextToken();
                if ( token.equals ( "rot" ) == false )
                {
                  Log.logWarning( "InventoryRuleCompiler: Invalid 'rot' specification in line " +
                                  lineNumber + " : " + lines[ index ] );
                  done = true;
                  continue;
                }
                // The two tokens after "rot" are skipped without being checked; "= (" fits.
                dumb = st.nextToken();
                dumb = st.nextToken();
                
                token = st.nextToken();
                if ( token.endsWith( "," ) == true )
                  token = token.substring ( 0, (token.length() - 1) );
                flov[0] = Float.parseFloat ( token );
                token = st.nextToken();
                if ( token.endsWith( "," ) == true )
                  token = token.substring ( 0, (token.length() - 1) );
                flov[1] = Float.parseFloat ( token );
                token = st.nextToken();
                skipToken = false;
                if ( token.endsWith( ")" ) == true )
                {
                  skipToken = true;
                  token = token.substring ( 0, (token.length() - 1) );
                }
                flov[2] = Float.parseFloat ( token );
                if ( skipToken == false )
                {
                  token = st.nextToken();
                  if ( token.equals( ")" ) == false )
                  {
                    Log.logWarning( "InventoryRuleCompiler: Missing the closing ')' for the 'rot' option." +
                                    lineNumber + " : " + lines[ index ] );
                    done = true;
                    continue;
                  }
                }
                rule.rotation = flov;

                // parse out the "cell" part
                token = st.nextToken();
                // Accepts "cell=x", "cell= x", "cell x" and "cell = x". If the token does not
                // start with "cell", it is dropped and the next one is checked for "]".
                if ( token.startsWith ( "cell" ) == true )
                {
                  if ( token.endsWith ( "=" ) == true )
                    token = st.nextToken();
                  else if ( token.indexOf ( "=" ) != -1 )
                    token = token.substring ( token.indexOf ( "=" ) + 1 );
                  else
                  {
                    token = st.nextToken();
                    if ( token.equals ( "=" ) == true )
                      token = st.nextToken();
                  }
                  rule.cell = token;
                }

                token = st.nextToken();
                // A missing "]" is only logged; position, rotation and cell stay set.
                if ( token.equals ( "]" ) == false )
                {
                  Log.logWarning( "InventoryRuleCompiler: Missing the closing ']'." +
                                  lineNumber + " : " + lines[ index ] );
                }

                done = true;
              }

            }  // END while not done

          }
        }

      }
    }

    // A "{" means another sub-rule follows. Anything else ends this rule, and that line is not
    // returned to the caller.
    line = readNextLine(); // this should be just an opening bracket
    if ( line.equals( "{" ) == true )
      return true;
    else
      return false;

  }

  /**
   *  Parse a comma separated list of key=value pairs (values may be 
   *  quoted) into the given array. Returns the number of pairs read.
   */
  private int parseKeyValues( String str, String[][] vals )
  {

    int ind;
    boolean quoted, charDone;
    String key, value;

    // 'a=1, b = "x, y" ,c=z' yields (a, 1), (b, x, y), (c, z). Quotes let a value hold commas,
    // text between the closing quote and the next comma is dropped, and only unquoted values are
    // trimmed.
    ind = 0;
    boolean done = false;
    while ( done == false )
    {

      charDone = false;
      quoted = false;

      // move to the index of the next comma into a "value"
      // grab the key off the front...
      int indO = str.indexOf ( "=" );
      if ( indO == -1 )
        return ind;
      int pos = indO + 1;
      key = str.substring ( 0, indO ).trim();
      value = "";

      // get value - need to adjust position
      while ( charDone == false )
      {
        // A pair with nothing after "=" at the end of the string, as in "a=", runs past the end
        // here and throws StringIndexOutOfBoundsException.
        if ( str.charAt ( pos ) == ' ' )
          pos++;
        else
          charDone = true;
      }
      if ( str.charAt ( pos ) == '"' )
      {
        quoted = true;
        pos++;
      }

      if ( quoted == true )
      {
        // An unclosed quote takes the rest of the string as the value.
        while ( str.length() > pos )
        {
          if ( str.charAt ( pos ) == '"' )
          {
            break;
          }
          else
          {
            value = value + str.charAt ( pos );
            pos++;
          }
        }
        while ( str.length() > pos )
        {
          if ( str.charAt ( pos ) == ',' )
            break;
          else
            pos++;
        }
      }
      else
      {
        while ( str.length() > pos )
        {
          if ( str.charAt ( pos ) == ',' )
            break;
          else
          {
            value = value + str.charAt ( pos );
            pos++;
          }
        }
        value = value.trim();
      }

      // After the last pair this moves pos beyond the end, which ends the loop below.
      pos++; // skip the ","

      // set into vals array!
      vals[ ind ][ 0 ] = key;
      vals[ ind ][ 1 ] = value;
      ind++;
      if ( str.length() > pos )
        str = str.substring ( pos );
      else
        return ind;

    }

    return ind;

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
      // Returns the trimmed line, or null at end of file or after logging a read error. Only
      // whole-line "//" comments are skipped.
      line = reader.readLine(); // this strips off line separators
      lineNumber++;
      while ( line != null )
      {
        line = line.trim(); // get rid of any starting and ending blanks
        if ( line.length() != 0 ) //blank line
        {
          if ( line.startsWith( "//" ) == false )
          {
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
      Log.logFatalException( "InventoryRuleCompiler: Error reading line " +
                             lineNumber + " in script: " + currentFile, e );
    }

    return null;
  }

  /**
   *  Validates the Inventory Rules in the directory given (appended to 
   *  the "user.dir" property) and exits with -1 on failure.
   */
  public static final void main( String[] args )
  {
    if ( args.length != 1 )
    {
      System.out.println( "Invalid use" );
      System.exit( -1 );
    }
    File t = new File( args[0] );

    // The argument is appended to "user.dir" without a separator, so it must start with one, e.g.
    // "/rules/inventory".
    InventoryRuleCompiler comp = new InventoryRuleCompiler( System.getProperty
                                                            ( "user.dir" ) + args[0] );
    if ( comp.compileAll( new Hashtable(), new Hashtable() ) == false )
    {
      System.out.println( "An error occured during compilation!" );
      System.exit( -1 );
    }

    System.out.println( "Inventory Rules are valid!" );

  }

}
