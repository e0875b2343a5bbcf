/*
 * Reads a Softimage XSI text file: the constructor takes the first non-comment line as the header,
 * and parse reads top-level objects until end of input. Each object starts with a type and a name;
 * readObject picks a reader class for the type, registers definitions by name in a shared
 * ObjectTable and turns "{name}" headers into references to earlier definitions. readNextObject
 * lets the object's readFrom pull values through readInt, readFloat and readString, which share
 * one tokenizer and its lastChar and atEnd state, then skips what remains up to the matching '}'.
 * Container readers loop on readNextObject until it returns null at their closing brace.
 */
package muse.util.xsi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import muse.util.DebugLog;

/**
 * Softimage Xsi Ascii format loader and parser.
 *
 * Object types are instantiated by class name; concrete objects
 * derive from {@link XsiObject} and read their own bodies.
 */
public class XsiFile
{
	// Data members
	private BufferedReader reader = null;
	private StringBuffer buffer = new StringBuffer();
	/**
	 * Maps object names to their definitions; every created object gets it as owner, and reference
	 * headers are resolved against it.
	 */
	private ObjectTable registry;

	private String header;
	/**
	 * The character that ended the last token, a delimiter or whitespace, or -1 at end of input;
	 * callers test it right after each read.
	 */
	private int lastChar;
	private boolean atEnd = false;
	/**
	 * Set by reportError, including errors reported by object readers, and never cleared; parse
	 * returns its negation.
	 */
	private boolean failed = false;
	
	// Objects
	private Vector objects;
	
	protected XsiFile()
	{
	}
	
	/**
	 * When the file can't be opened, reader stays null, the error goes through reportError and
	 * parse later returns false at once.
	 */
	public XsiFile(String filePath)
	{
		try
		{
			reader = new BufferedReader( new InputStreamReader( new FileInputStream(filePath)));
			readHeader();
		}
		catch(FileNotFoundException ex)
		{
			reportError( "Can't find file " + filePath + "!\n" + ex);
		}
		catch(IOException ex)
		{
			reportError( "IOException when trying to load xsi file!\n" + ex);
			closeReader();
		}		
			
		registry = new ObjectTable();
	}
	
	public XsiFile( InputStream fileInput )
	{
		reader = new BufferedReader( new InputStreamReader( fileInput ) );
		try
		{
			readHeader();
		}
		catch(IOException ex)
		{
			reportError( "IOException when trying to load xsi file!\n" + ex);
		}		
			
		registry = new ObjectTable();
	}

	
	public String getHeader()
	{
		return header;
	}

	/**
	 * Compares the trimmed first non-comment line with the one accepted header text; a null header
	 * fails the check.
	 */
	public boolean isValidHeader()
	{
		if( !"xsi 0101txt 0032".equals( getHeader() ) )
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Must run before dump or elements, since it creates the object list; returns false when there
	 * is no reader or any error was reported while reading.
	 */
	public boolean parse()
	{
		log("Start parsing file ...");
		
		objects = new Vector();
		if( reader==null )
		{
			return false;
		}

		String delimiter = " {";
		
		try
		{
			log( "Header: " + getHeader() );
			
			while( !isAtEnd() )
			{
				// Null comes back at end of input, or when the next token is a '}' that
				// readObjectHeader pushed back unread.
				XsiObject object = readNextObject();
				if( object != null )
				{
					objects.addElement(  object );
				}
				else if( !isAtEnd() && getLastChar() == '}' )
				{
					// Without consuming it here, readObjectHeader would rewind to the same '}' on
					// every pass and this loop would never advance.
					readTokenUntil("}"); // drop a '}' with no open block
				}
			}
			
			while(true)
			{
				String token = readTokenUntil(delimiter);
				if( isAtEnd() )
				{
					reader.close();
					break;
				}
				
				if( getLastChar() == '{' )
				{
					delimiter = ",;}";
				}
				else if( getLastChar() == '}' )
				{
					delimiter = " {";
				}
				else
				{
					log( "[" + token + "]" );
				}
			}
		}
		catch(IOException ex)
		{
			reportError( "IOException when trying to load xsi file!\n" + ex);
			closeReader();
		}
		
		log("End parsing...");
		
		return !failed;
	}
	
	/**
	 * Logs each top-level object and, through XsiObject.write, its children with one '|' per
	 * nesting level; parse must have run first.
	 */
	public void dump()
	{
		for( Enumeration e = objects.elements(); e.hasMoreElements(); )
		{
			XsiObject object = (XsiObject) e.nextElement();
			object.write( this, 0 );
		}
	}
	
	/**
	 * Null until parse has run.
	 */
	public Enumeration elements()
	{
		if( objects!=null )
		{
			return objects.elements();
		}
		
		return null;
	}
	
	/**
	 * Reading goes on after an error, so several errors can be logged before parse returns false.
	 */
	protected void reportError( String error )
	{
		DebugLog.printLine( "ERROR: " + error );
		
		failed = true;
	}
	
	protected void log( String message )
	{
		DebugLog.printLine( message );
	}
	
	protected boolean isAtEnd()
	{
		return atEnd;
	}
	
	protected int getLastChar()
	{
		return lastChar;
	}
	
	/**
	 * Returns the next line that contains neither '#' nor '//' anywhere, trimmed; a line with
	 * either marker in the middle is dropped whole. At end of input it sets atEnd and returns
	 * null.
	 */
	private String readContentLine() throws IOException
	{
		String line = null;
		
		boolean isToken = false;
		while( isToken==false )
		{
			// read content line
			line = reader.readLine();
			if( line==null )
			{
				atEnd = true;
				return null;
			}

			// skip comment line
			if( line.indexOf("#")!=-1 || line.indexOf("//")!=-1 ) 
			{
				continue;
			}
			
			isToken = true;
		}
		
		return line.trim();
	}

	/**
	 * Errors on close are ignored, so it can be called on a reader that failed or is already
	 * closed.
	 */
	protected void closeReader()
	{
		try
		{
			if( reader!=null )
			{
				reader.close();
			}
		}
		catch(IOException ex)
		{
		}
	}

	private void skipLine() throws IOException
	{
		reader.readLine();
	}
	
	/**
	 * Starts at depth 0, so it expects to read the opening '{' itself and returns after the
	 * matching '}'. Example: "a { b { } } c" counts 1, 2, 1, 0 and stops after the last brace,
	 * leaving " c".
	 */
	protected void skipBlock() throws IOException
	{
		int depth = 0;
		while( !isAtEnd() )
		{
			readTokenUntil( "{}");
			
			if( getLastChar() == '{' )
			{
				depth++;
			}
			
			if( getLastChar() == '}' )
			{
				if( --depth == 0 )
				{
					return;
				}
			}
		}
	}
	
	/**
	 * Same as skipBlock but starts at depth 1, for a block whose '{' readObjectHeader already
	 * read; with " x { y } }" it returns after the second '}'.
	 */
	protected void skipBlockBody() throws IOException
	{
		int depth = 1;
		while( !isAtEnd() )
		{
			readTokenUntil( "{}");
			
			if( getLastChar() == '{' )
			{
				depth++;
			}
			
			if( getLastChar() == '}' )
			{
				if( --depth == 0 )
				{
					return;
				}
			}
		}
	}
	
	/**
	 * Skips leading whitespace and collects characters up to the next whitespace or end of input.
	 * A token starting with '#' or '//' is a comment, checked after each character: the rest of
	 * its line is dropped and the next token read instead. Returns null only at end of input with
	 * nothing collected; a last token with no trailing whitespace is still returned, with atEnd
	 * set.
	 */
	protected String readToken() throws IOException
	{
		int nextChar;
		StringBuffer token = new StringBuffer();

		nextChar = reader.read();
		
		while( nextChar!=-1 && Character.isWhitespace( (char)nextChar ) )
		{
			nextChar = reader.read();
		}

		while(  nextChar!=-1 && !Character.isWhitespace((char)nextChar)	)
		{
			token.append( (char)nextChar );

			nextChar = reader.read();

			if( token.charAt(0)=='#' || ( token.charAt(0)=='/' && token.length()>1 && token.charAt(1)=='/' )  )
			{
				// If the character just read is already the line break, the comment ended there
				// and skipping a line would drop the next real line.
				if( nextChar!='\n' && nextChar!='\r' )
				{
					skipLine();
				}
				return readToken();
			}
		}
		
		lastChar = nextChar;
		if( nextChar==-1 )
		{
 			atEnd = true;
		}
		
		if( (nextChar==-1) && (token.length()==0) )
		{
			return null;
		}

		return token.toString();
	}

	/**
	 * Like readToken, but a token ends only at one of the delimiter characters, so inner spaces
	 * are kept and the result is trimmed; lastChar holds the delimiter, which is consumed.
	 * Example: with ",;" the input "  1.5 , 2" returns "1.5" and sets lastChar to ','.
	 */
	protected String readTokenUntil( String delimiters) throws IOException
	{
		if( delimiters==null ) 
		{
			return readToken();
		}
			
		int nextChar;
		StringBuffer token = new StringBuffer();

		nextChar = reader.read();
		
		while( nextChar!=-1 && Character.isWhitespace((char)nextChar) )
		{
			nextChar = reader.read();
		}

		while(  nextChar!=-1 && (delimiters.indexOf( (char)nextChar )==-1 ) 
		)
		{
			token.append( (char)nextChar );

			nextChar = reader.read();

			if( token.charAt(0)=='#' || ( token.charAt(0)=='/' && token.length()>1 && token.charAt(1)=='/' )  )
			{
				if( nextChar!='\n' && nextChar!='\r' )
				{
					skipLine();
				}

				return readTokenUntil(delimiters);
			}
		}
			
		lastChar = nextChar;
		if( nextChar==-1 )
		{
 			atEnd = true;
		}
		
		if( (nextChar==-1) && (token.length()==0) )
		{
			return null;
		}
	
		return token.toString().trim();
	}
	
	//
	// Primitives
	//

	protected void readObjects( XsiObject[] object_s ) throws IOException
	{
		for( int i=0; i<object_s.length; i++)
		{
			readObjectBody( object_s[i] );
			readTokenUntil(",;"); // read ending ',;'
		}
	}
	
	/**
	 * Reads one value ended by ',' or ';'; end of input or text that isn't a float gives 0.0f,
	 * e.g. "abc" reads as 0.0f.
	 */
	protected float readFloat() throws IOException
	{
		String token = readTokenUntil(",;");
		
		if( token==null )
		{
			return 0.0f;
		}

		float value = 0.0f;
		
		try
		{	value = Float.parseFloat(token);
		}
		catch(NumberFormatException ex)
		{
			value = 0.0f;
		}

		return value;
	}

	protected void readFloats( float[] float_s ) throws IOException
	{
		for( int i=0; i<float_s.length; i++)
		{
			float_s[i] = readFloat();
		}
	}
	
	/**
	 * Same rules as readFloat; a value such as "2.0" isn't an integer and reads as 0.
	 */
	protected int readInt() throws IOException
	{
		String token = readTokenUntil(",;");
		
		if( token==null )
		{
			return 0;
		}

		int value = 0;
		
		try
		{	value = Integer.parseInt(token);
		}
		catch(NumberFormatException ex)
		{
			value = 0;
		}

		return value;
	}

	protected void readInts( int[] int_s ) throws IOException
	{
		for( int i=0; i<int_s.length; i++)
		{
			int_s[i] = readInt();
		}
	}
	
	/**
	 * Drops the first and last characters of the token, so the quoted token "abc" gives abc. A
	 * token shorter than two characters, or end of input, gives null.
	 */
	protected String readString() throws IOException
	{
		String str = readTokenUntil(",;");

		String value = null;
		
		if( str!=null && str.length()>=2 )
		{
			value = str.substring( 1, str.length()-1 );
		}
		
		return value;
	}

	/**
	 * Called from the constructors before any object is read, so the header is the file's first
	 * non-comment line.
	 */
	protected void readHeader() throws IOException
	{
		header = readContentLine();
	}
	
	/**
	 * The object types that have a reader class. Any other type, and DataObject, is read as a
	 * plain XsiObject, whose body is skipped.
	 */
	private static final String[][] OBJECT_CLASSES = {
		{ "SI_Model", "XsiModel" },
		{ "SI_MaterialLibrary", "XsiMaterialList" },
		{ "SI_Material", "Material2" },
		{ "SI_Texture2D", "Texture2D" },
		{ "SI_Mesh", "MeshContainer" },
		{ "SI_Shape", "XsiMesh" },
		{ "SI_TriangleList", "XsiTriangleList" },
		{ "SI_Transform", "XsiContainer" },
		{ "SI_FCurve", "FCurve" },
		{ "SI_EnvelopeList", "XsiEnvelopeList" },
		{ "SI_Envelope", "WeightEnvelope" },
	};

	/**
	 * The class name that reads objects of the given type.
	 */
	static String getClassName( String type )
	{
		// Linear scan with a case-sensitive match; the first matching entry wins.
		for( int i=0; i<OBJECT_CLASSES.length; i++ )
		{
			if( OBJECT_CLASSES[i][0].equals( type ) )
			{
				return "muse.util.xsi." + OBJECT_CLASSES[i][1];
			}
		}
		return "muse.util.xsi.XsiObject";
	}

	/**
	 * Instantiates the class that getClassName gives for the type through its no-arg constructor.
	 * Any failure falls back to DataObject. Failing to load DataObject itself is fatal, which ends
	 * the recursion.
	 */
	private XsiObject createObject( String type )
	{
		XsiObject object = null;

		String className = getClassName( type );
		try
		{
			// Passing null to getConstructor and newInstance means no parameters, so each reader
			// class needs a public no-arg constructor.
			object = (XsiObject) Class.forName( className ).getConstructor(null).newInstance(null);
		}		
		catch (Exception ex)
		{
			if( type.equals("DataObject") == true )
			{
				DebugLog.fatalWithException("Cannot load DataObject class", ex);
			}
			else
			{
				// readObject later sets the type from the header, so the fallback object still
				// carries the type name the file gave.
				object = createObject("DataObject");
			}
		}
		
		return object;
	}	
	
	/**
	 * A reference header gets a fresh instance of the defined object's class with that object's
	 * type and name, marked as a reference and not registered. A definition is registered under
	 * its name, and a blank name becomes "object" followed by the registry count. setOwner must
	 * come before setName, because setName reads that count from the owner.
	 */
	protected XsiObject readObject( ObjectHeader header )
	{
		XsiObject object = null;

		if( header.isReference() )
		{
			XsiObject object_ = registry.getObject( header.getName() );
			if( object_!=null )
			{
				object = createObject( object_.getType() );
				if( object != null )
				{
					object.setOwner(  registry );
					object.setType( object_.getType() );
					object.setName( object_.getName() );
					object.setReference( true );
				}
			}
			else
			{
				// A reference must name an object defined earlier in the file.
				DebugLog.fatal( "Reference to an object not defined: " + header.getName() );
			}
		}
		else
		{
			object = createObject( header.getType() );
			if( object!=null )
			{
				object.setOwner( registry );
				object.setType( header.getType() );
				object.setName( header.getName() );
				object.setReference( false );
			}
		}	
		
		if( (object!=null) && !object.isReference() )
		{
			registry.putObject( object.getName(), object );
		}

		return object;
	}	
	
	/**
	 * Returns null at end of input or at a closing '}', which container readers use to end their
	 * child loops. For a definition, readFrom reads what it knows and skipUnknownObject drops the
	 * rest up to the matching '}', so a reader that stops early still leaves the stream after its
	 * block. A reference has no body, since its header already consumed "{name}".
	 */
	protected XsiObject readNextObject() throws IOException
	{
		XsiObject object = null;
		
		ObjectHeader objHeader = readObjectHeader();

		if( objHeader!=null )
		{
			object = readObject( objHeader );

			if( object != null )
			{
				if( !object.isReference() )
				{
					readObjectBody( object );
					skipUnknownObject(); // skip the rest of the object's block
				}
			}
			else
			{
				log( "Unknown object: " + objHeader.getType() );
				skipBlockBody();
			}
		}
		

		return object;
	}
	
	/**
	 * Examples: "SI_Mesh cube {" gives type SI_Mesh and name cube; "SI_Mesh {" gives an empty
	 * name; "SI_Material{mat}" gives a reference to mat.
	 */
	protected ObjectHeader readObjectHeader() throws IOException
	{	
		String str1 = null;
		String str2 = null;
		boolean isRef = false;
		
		// Marks the position so a '}' can be pushed back; the reset may fail if more than 1024
		// characters are read before it.
		reader.mark(1024);
		str2 = readTokenUntil(" {}");
		
		// end of file
		if( isAtEnd() )
		{
 			return null;
		}
		
		// possible end of block
		if( getLastChar() == '}' )
		{
			// Leaves the '}' unread, so the enclosing readNextObject's skipBlockBody finds it and
			// closes the parent block at depth 1.
			reader.reset();
			return null;
		}
		
		// the name runs up to '{'; a '{' right after the type encloses a reference
		if( getLastChar()!='{' )
		{
			str1 = readTokenUntil("{");
		}
		else if( getLastChar()=='{' )
		{
			str1 = readTokenUntil("}");
			isRef = true;
		}

		ObjectHeader objHeader = new ObjectHeader();
		objHeader.setType( str2 );
		objHeader.setName( str1 );
		objHeader.setReference( isRef );
		
		return objHeader;
	}

	/**
	 * Like readObjectBody, but also consumes the text up to the next ';' after the body.
	 */
	protected void finishObject( XsiObject object ) throws IOException
	{
		object.readFrom( this );
		readTokenUntil(";"); // read ending ';'	
	}
	
	/**
	 * Nothing after the body is read here, so a trailing separator is left for the caller.
	 */
	protected void readObjectBody( XsiObject object ) throws IOException
	{
		object.readFrom( this );
	}

	protected void skipUnknownObject() throws IOException
	{
		skipBlockBody();
	}
	
	/**
	 * Prints command-line usage and ends the process with status -1.
	 */
	private static final void printUsage()
	{
		System.out.println("Usage:  XSIFile [-v] < file>");
		System.out.println("-v print objects");
		
		System.exit(-1);
	}
}
