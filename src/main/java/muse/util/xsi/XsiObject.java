package muse.util.xsi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All concrete objects in a xsi file should be derived from this one.
 * Override 'readFrom' if you want to handle the object reading by yourself.
 */
public class XsiObject
{
	private ObjectTable owner;
	private String type;

	private boolean reference = false;
	private String name;

	private final List children = new ArrayList();

	private int depth;
	private XsiObject parent = null;
	
	public XsiObject()
	{
	}
	
	public void setReference( boolean isRef )
	{
		this.reference = isRef;
	}
	
	public void setOwner( ObjectTable owner )
	{
		this.owner = owner;
	}
	
	/**
	 * A blank name becomes "object" plus the owner's count, e.g. "object3" with three registered.
	 * The owner must therefore be set first.
	 */
	public void setName( String name )
	{
		if( name.trim().length()==0 )
		{
			this.name = "object" + owner.getCount(); 
		}
		else
		{
			this.name = name;
		}
	}
	
	public void setType( String type )
	{
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public String getName()
	{
		return name;
	}

	public boolean isReference()
	{
		return reference;
	}

	public List getChildren()
	{
		return children;
	}

	/**
	 * Also sets the back-link, so getParent() on any child returns this.
	 */
	void addChild( XsiObject child )
	{
		children.add( child );
		child.setParent( this );
	}

	void setParent( XsiObject parent )
	{
		this.parent = parent;
	}

	public XsiObject getParent()
	{
		return parent;
	}

	/**
	 * Reads the object from file.
	 * The default implementation does nothing.
	 * Only some of the objects that need to be represented in memory
	 * fully or partially should implement this method.
	 */
	public void readFrom(XsiFile file) throws IOException
	{
	}
	
	public String toString()
	{
		return type + ":" + name;
	}

	public void writeBody( XsiFile stream, int depth )
	{
	}

	public void writeLine( XsiFile stream, int depth, String str )
	{
		String prefix = "";
		for( int i=0; i<depth; i++ )
		{
			prefix += '|';
		}
		
		stream.log( prefix + str );
	}
	
	/**
	 * Prints one '|' per depth level, so depth 2 gives "||SI_Mesh:cube". Body and children go one
	 * level deeper. Reference children print as "{ name }" and are not expanded again.
	 */
	public void write( XsiFile stream, int depth )
	{
		this.depth = depth;
		
		if( type!=null )
		{
			writeLine( stream, this.depth, toString() );
		}
		this.depth++;
		
		writeBody( stream, this.depth );
		
		if( children!=null )
		{
			for(Iterator it = children.iterator(); it.hasNext();)
			{
				XsiObject child = (XsiObject) it.next();
				if( child.isReference() )
				{
					writeLine( stream, this.depth, "{ " + child.getName() + " }" );
				}
				else
				{
					child.write( stream, this.depth );
				}
			}
		}
	}

}
