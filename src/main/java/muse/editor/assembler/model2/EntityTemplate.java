package muse.editor.assembler.model2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.editor.assembler.model.AssemblerObject;
import muse.entity.Entity;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.SystemInterface;
import muse.util.Log;
import muse.util.character.Skin;

/**-------------------------------------------------------------------------
 * Entity template class for the Assembler.
 *-------------------------------------------------------------------------
 */

public class EntityTemplate extends Entity implements Cloneable, AssemblerObject, Comparable {
	// the Entity class of the Entity that the EntityTemplate represents
	private Class entityClass;
	// the name
	private String name;
	private String className;
	private String baseEntityName;
	// all the PropertyInfos ( from Entity objects ) that we know of
	protected Vector propertyInfos;
	// PropertyInfos that should be shown in the mini list box
	protected Vector primaryPropertyInfos;
	private String logCategory;
	private boolean modified;
	private String[] propertyTypes = { "UNKNOWN" };
	private boolean readOnly;
	protected SystemInterface system = null;

	// attachments to the Entity
	private Vector extraList = new Vector( 2 );
	
	// holds data values for this current instance
	protected Hashtable propertyMap = new Hashtable();


	/**
	 * constructor used by class importer, where we have some details...
	 */
	public EntityTemplate( String name, String entityName, String logCategory, 
			boolean readOnly, SystemInterface system )
	{
		// initDefaults resets name, readOnly and logCategory, so it must run before they are
		// assigned; loadEntity2 runs last because it reads className, logCategory and system.
		initDefaults();
		this.name = name;
		this.className = entityName;
		this.logCategory = logCategory;
		this.readOnly = readOnly;
		this.system = system;
		loadEntity2();
	}
	
	/**
	 * constructor without a system
	 */
	public EntityTemplate() {
		initDefaults();
	}
	
	/**
	 * constructor that sets defaults and the system
	 */
	public EntityTemplate( SystemInterface system ) {
		initDefaults();
		this.system = system;
	}
	
	protected void initDefaults() {
		this.name = "UNKNOWN";
		this.entityClass = null;
		this.propertyInfos = new Vector( 20, 10 );
		this.primaryPropertyInfos = new Vector( 20, 10 );
		this.modified = false;
		this.readOnly = false;
		this.logCategory = "assembler";
		
		// override core for the Assembler!
		Property prop = new Property( "wiz", true, 0 );
		// Field initializers run before the constructor body, so propertyMap already exists when
		// this runs.
		propertyMap.put( "wiz", prop );
	}
	
	//-------------------------------------------------------------
	protected void setName( String name ) {
		this.name = name;
	}

	protected void setEntityClass( Class entityClass )
	{
		this.entityClass = entityClass;
	}

	protected void setLogCategory( String cat )
	{
		this.logCategory = cat;
	}

	public String getLogCategory()
	{
		return logCategory;
	}
	
	protected void setClassName( String className ) {
		this.className = className;
	}
	
	protected void setPropertyInfos( Vector pinf ) {
		this.propertyInfos = pinf;
	}

	protected void setPrimaryPropertyInfos( Vector pinf ) {
		this.primaryPropertyInfos = pinf;
	}

	//-------------------------------------------------------------

	public final String getName4() {
		return name;
	}
	
	public String getBaseEntityName() {
		return baseEntityName;
	}

	/**
	 * The template is the requester of the property changes it makes on its entities, and a
	 * property change reports its requester's name: a template has no body, so it answers with
	 * its own name.
	 */
	public String getEntityName() {
		return name;
	}
	
	public final String getClassName() {
		return className;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}
	
	/**
	 * factory method to create a wizard Entity of the type represented by this
	 * EntityTemplate.
	 */
	public final Object createEntity() {
		// Returns null without an entity class. Needs system to be set, which the no-argument
		// constructor leaves null. On any exception the failure is logged and the entity, possibly
		// half set up, is still returned.
		Entity entity = null;
		int defaultValue;
		int[] intValues;
		float[] floatValues;
		PropertyInfo pi = null;
		Object value = null;

		if ( entityClass == null ) {
			return null;
		}
		
		try {
			// create a new instance of the entityClass
			entity = (Entity)entityClass.newInstance();
			
			if ( entity != null ) {
				// Broadcast is switched off before setup and is not switched back on here.
				// Defaults are written only after coreInitialize, so they are the last values set.
				system.setBroadcast( entity, false );
				
				// initialize the property infos
				entity.initPropertyInfo();
	
				// create the properties
				entity.createProperties();
	
				// let the entity initialize with null universe
				entity.coreInitialize( null );
				
				// loop through all propertyinfos in this entity template
				Enumeration pis = propertyInfos.elements();
				while ( pis.hasMoreElements() ) {
					pi = (PropertyInfo)pis.nextElement();
					String out = pi.getName();
					// check for array-types
					if ( pi.getType() == 4 ) {
						// copy the array!
						int[] arr = pi.getDefaultAsArrayInt();
						// The copy means the entity never holds the array returned by
						// getDefaultAsArrayInt.
						intValues = new int[arr.length];
						System.arraycopy( arr, 0, intValues, 0, arr.length );
						// set property
						system.setProperty( this, entity, pi.getName(), intValues );
					}
					else if ( pi.getType() == 5 ) {
						// copy the array!
						float[] arr = pi.getDefaultAsArrayFloat();
						floatValues = new float[arr.length];
						System.arraycopy( arr, 0, floatValues, 0, arr.length );
						// set property
						system.setProperty( this, entity, pi.getName(), floatValues );
					}
					else if ( pi.getType() == 2 ) {
						// set the default/starting value of the property
						defaultValue = pi.getDefaultAsInt();
						system.setProperty( this, entity, pi.getName(), defaultValue );
					}
					else {
						// Every type other than 4, 5 and 2 is passed as a String built from
						// getDefaultAsString.
						String valValue = new String( pi.getDefaultAsString() );
						// set property
						system.setProperty( this, entity, pi.getName(), valValue );
					}
				}
			}
		}
		catch ( Exception e ) {
			// pi is the last PropertyInfo reached, so the log names the property being applied
			// when setup failed; both values are null if it failed earlier.
			String pName = pi != null ? pi.getName() : null;
			String pDef = pi != null ? pi.getDefaultAsString() : null;
			Log.logWarningTaggedException( logCategory, "Could not create a new Entity ( " +
				className + " )\npi.name=" + pName + "\npi.default=" + pDef, e );
		}
		return entity;
	}
	
	/**
	 * always returns true!
	 */
	public final boolean hasProperty( String name, Object entity ) {
		return true;
	}

	public final java.util.Enumeration getPropertyInfoList() {
		return propertyInfos.elements();
	}

	public final int getPropertyInfoCount() {
		return propertyInfos.size();
	}
	
	//-------------------------------------------------------------
	/**
	 * this method finds a matching Entity subclass for our className,
	 * constructs a new instance of that Entity, asks it for its
	 * PropertyInfo's and fills in our list.
	 * note: some classes might have trouble if you supply null as
	 * the Universe when the Entity is initialized.
	 */
	protected void loadEntity2()
	{
		String origEntityName;
		String tail = "Mind";
		String className = null;
		Entity entity = null;
		Class cl = null;
		String modifiedClassName;

		// clear the entityClass we have first of all. = )
		this.entityClass = null;
		
		// A null or empty className leaves entityClass null and both lists untouched.
		if ( ( this.className != null ) && ( this.className.length() != 0 ) ) {
			// strip a trailing .class from the name
			int tailIdx = this.className.indexOf( ".class" );
			if ( tailIdx > -1 ) {
				modifiedClassName = this.className.substring( 0, tailIdx );
			}
			else {
				modifiedClassName = this.className;
			}
			
			// The "Mind" check runs on the unstripped name; a name without it empties both lists
			// and leaves entityClass null.
			int classIdx = this.className.lastIndexOf( tail );
			if ( classIdx == -1 ) {
				// clear our lists so we don't cause damage
				this.propertyInfos.clear();
				this.primaryPropertyInfos.clear();
				Log.logWarningTagged( logCategory, "EntityTemplate:loadEntity(): " +
					this.className + " is not a valid Entity name. Nothing loaded!" );
				return;
			}
			
			try {
				// entityClass is set before instantiation, so it stays set even when a later step
				// throws and the lists are left as they were.
				this.entityClass = cl = Class.forName( modifiedClassName );
				
				// create an Entity to read its PropertyInfos
				entity = (Entity)cl.newInstance();

				this.baseEntityName = entity.getBaseEntityName();
				
				system.setBroadcast( entity, false );

				// initialize the property infos
				entity.initPropertyInfo();
	
				// create the properties
				entity.createProperties();

				// let the entity initialize with null universe
				entity.coreInitialize( null );
				buildPropertyInfoList2( entity );
			}
			catch ( ClassNotFoundException cnfx ) {
				Log.logWarningTagged( logCategory, "loadEntity(): could not find class " +
					modifiedClassName );
			}
			catch ( Exception ex ) {
				Log.logWarningTaggedException( logCategory,
					"loadEntity(): could not find the right Constructor for " +
					modifiedClassName, ex );
				// skipped is propertyInfos -- so stays the same as when called.
			}
			finally {
				entity = null;
			}
		}
	}
	
	/**
	 * extracts all PropertyInfo values from the Entity and adds them to our PropertyInfoList
	 */
	protected void buildPropertyInfoList2( Entity entity )
	{
		if ( entity == null ) {
			return;
		}
		
		PropertyInfo pi;
		Property p = null;
		
		try {
			Enumeration piList = entity.getPropertyInfoList();
			if ( piList != null ) {
				while ( piList.hasMoreElements() ) {
					pi = (PropertyInfo)piList.nextElement();
					p = system.getProperty( entity, pi.getName() );
					if ( p != null ) {
						// Entries flagged 16 or 64 are left out of both lists; flag 4 also puts an
						// entry in the primary list, which stays a subset of propertyInfos.
						if ( !p.hasFlag( 16 ) && !p.hasFlag( 64 ) ) {
							addUnique( propertyInfos, pi );
							if ( p.hasFlag( 4 ) ) {
								addUnique( primaryPropertyInfos, pi );
							}
						}
					}
					else {
						// no Property known to the system;
						// we still add the PropertyInfo to the EntityTemplate
						addUnique( propertyInfos, pi );
					}
				}
				// sort the PropertyInfo lists
				Collections.sort( propertyInfos );
				// Sorting relies on PropertyInfo's natural order. Any exception in this method is
				// logged and the entries added so far are kept.
				Collections.sort( primaryPropertyInfos );
			}
		}
		catch ( Exception ex ) {
			Log.logWarningTaggedException( logCategory, "buildPropertyInfoList(): exception occurred", ex );
		}
	}
	
	public void readProperties( BufferedReader brdr )
		throws IOException
	{
		// intentionally empty
	}
	
	public void writeProperties( BufferedWriter bw )
		throws IOException
	{
		// intentionally empty
	}
	
	public String toString() {
		// Needs entityClass; compareTo builds on this, so every template sorted together must have
		// one. Ordering is by name, then package, ignoring case.
		return ( name + "   {" + entityClass.getPackage().getName() + "}" );
	}

	/**
	 * override clone to create a new EntityTemplate object
	 * with the same information as the called object...
	 */
	public Object clone() throws CloneNotSupportedException {
		// Both PropertyInfo lists are rebuilt from clones, so edits through the copy leave this
		// template's entries alone. Each primary entry in the copy is a separate object from its
		// match in the copy's full list.
		EntityTemplate et = (EntityTemplate)super.clone();
		et.propertyMap = (Hashtable)propertyMap.clone();
		et.extraList = (Vector)extraList.clone();
		if ( name != null ) {
			et.setName( new String( name ) );
		}
		if ( className != null ) {
			et.setClassName( new String( className ) );
		}
		if ( logCategory != null ) {
			et.setLogCategory( logCategory );
		}

		et.setEntityClass( entityClass );
		
		Vector piv = new Vector( 10, 10 );
		Enumeration infos = propertyInfos.elements();
		Object obj;
		String out;
		while ( infos.hasMoreElements() ) {
			PropertyInfo info = (PropertyInfo)infos.nextElement();
			PropertyInfo infoCopy = (PropertyInfo)info.clone();
			out = infoCopy.getName();
			piv.add( infoCopy );
		}
		et.setPropertyInfos( piv );

		piv = new Vector( 10, 10 );
		infos = primaryPropertyInfos.elements();
		while ( infos.hasMoreElements() ) {
			PropertyInfo info = (PropertyInfo)infos.nextElement();
			PropertyInfo infoCopy = (PropertyInfo)info.clone();
			out = infoCopy.getName();
			piv.add( infoCopy );
		}
		et.setPrimaryPropertyInfos( piv );
		return et;
	}

	public int compareTo( Object o ) throws java.lang.ClassCastException {
		return toString().compareToIgnoreCase( o.toString() );
	}
	//-------------------------------------------------------------
	public byte getType() {
		return AssemblerObject.TYPE_ENTITY_TEMPLATE;
	}
	
	public Vector getAttachments() {
		return extraList;
	}

	/**
	* when attached to a parent ( another CompositeEntity/Cluster/Entity)...
	*/
	public void onAttached( AssemblerObject parent ) {
	}
	
	/**
	* when detached from a parent ( another CompositeEntity/Cluster/Entity)...
	*/
	public void onDetached( AssemblerObject parent ) {
	}
	
	/**
	* methods provided by the AssemblerObject interface.
	*/
	public final void setSelected( boolean flag ) {
		// Selection state is kept in the modified field.
		modified = flag;
	}
	
	/**
	* toggle read only mode for the EntityTemplate.
	*/
	public final void setReadOnly( boolean flag ) {
		readOnly = flag;
	}
	
	public final boolean isSelected() {
		return modified;
	}
	
	public final void setHiddenRecursive( Object parent, boolean flag ) {
	}
	
	public final boolean isHidden2() {
		return false;
	}
	
	public String[] getAliases() {
		return propertyTypes;
	}
	
	/**
	 * A fresh zeroed array on each call, so callers may change it.
	 */
	public float[] getCentroid() {
		// always the origin
		return new float[3];
	}
	
	protected int[] getBoxDimensions( Skin skin ) {
		int[] d = new int[3];
		d[0] = skin.getBoxWidth();
		d[1] = skin.getBoxHeight();
		d[2] = skin.getBoxDepth();
		return d;
	}
	
	public SystemInterface getSystem() {
		return system;
	}

	protected void addUnique( Vector list, Object obj ) {
		PropertyInfo pi2 = (PropertyInfo)obj;
		
		// indexOf matches by equals, so an equal entry is replaced in place and keeps its
		// position; anything else is appended.
		int idx = list.indexOf( obj );
		if ( idx > -1 ) {
			list.set( idx, obj );
		}
		else {
			list.add( obj );
		}
	}
	
	public boolean hasEntityClass() {
		if ( entityClass != null ) {
			return true;
		}
		return false;
	}
	
	public String getSimpleClassName() {
		String ret = null;
		if ( hasEntityClass() ) {
			// Class.toString gives "class a.b.FooMind", which yields "a.b.Foo": the package is
			// kept and text from the last "Mind" on is dropped. The result is null without an
			// entity class or a "Mind".
			String fullString = entityClass.toString();
			int classPos = fullString.lastIndexOf( "class " );
			int simplePos = fullString.lastIndexOf( "Mind" );
			if ( simplePos > -1 ) {
				if ( classPos == -1 ) {
					ret = fullString.substring( 0, simplePos );
				}
				else {
					ret = fullString.substring( classPos + 6, simplePos );
				}
			}
		}
		return ret;
	}
	
	public String getClassString() {
		String ret = null;
		if ( hasEntityClass() ) {
			ret = entityClass.toString();
		}
		return ret;
	}
	
	public final boolean hasPrimaryProperty( String name ) {
		boolean out = false;
		PropertyInfo pi;
		
		if ( primaryPropertyInfos != null ) {
			for ( int i = 0; i < primaryPropertyInfos.size(); i++ ) {
				pi = (PropertyInfo)primaryPropertyInfos.elementAt( i );
				// Exact, case-sensitive match; false for an empty list.
				if ( pi.getName().equals( name ) ) {
					out = true;
					break;
				}
			}
		}
		return out;
	}
//-----------------------------------------------------------------------
//
// property-methods
//
//-----------------------------------------------------------------------
	
	// general-access to property -- can't be used before initialization
	protected final Property getProperty( String pname ) { 
		// Returns null for unknown names, and the typed getters below then throw
		// NullPointerException. After construction only "wiz" holds a Property.
		return (Property)propertyMap.get( pname );
	}
	
	// getPropertyBool -- convenience function to get bool values
	protected final boolean getPropertyBool( String pname ) {
		return getProperty( pname ).getBoolean( this );
	}
	
	// getPropertyInt -- get the int value of a property
	protected final int getPropertyInt( String pname ) {
		return getProperty( pname ).getInt( this );
	}
	
	
	// getPropertyFloat -- get the float value of a property
	protected final float getPropertyFloat( String pname ) {
		return getProperty( pname ).getFloat( this );
	}
	
	// getPropertyString -- get the string value of a property
	protected final String getPropertyString( String pname ) {
		// setPropertyValue stores Strings, whereas "wiz" maps to a Property, so this cast only
		// suits names set through it.
		return (String)propertyMap.get( pname );
	}
	
	// always returns null
	protected final Property getProperty( int i, String pname ) {
		return null;
	}
	
	// always returns null
	public final String[][] _getPropertyNames( Entity parent ) {
		return null;
	}
	
	protected final void setProperty( String name, String value ) {
		setPropertyValue( this, (byte)1, name, value, 0, false );
	}
	
	protected final void setProperty( String name, boolean value )  {
		setPropertyValue( this, (byte)1, name, String.valueOf( value ), 0, value );
	}
	
	protected final void setProperty( String name, int value ) {
		setPropertyValue( this, (byte)1, name, String.valueOf( value ), value, false );
	}
	
	protected final void setProperty( String name, float value ) {
		setPropertyValue( this, (byte)1, name, String.valueOf( value ), 0, false );
	}
	
	protected final void setProperty( int i, String name, String value ) {
	}
	
	/**
	 * stores the string value under the given name in the propertyMap
	 */
	final void setPropertyValue( Entity entity, byte type, String name, String sValue,
		int iValue, boolean bValue )
	{
		propertyMap.put( name, sValue );
	}
	
	public void initPropertyInfo() {
	}
	
	public void createProperties() {
	}
	
	protected void addPropertyInfo( PropertyInfo pi, int nameOffset, int groupOffset, int flags ) {
	}
	
	// always returns null
	protected PropertyInfo getPropertyInfo( String name ) {
		return null;
	}

}
