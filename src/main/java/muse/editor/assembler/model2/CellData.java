package muse.editor.assembler.model2;

import javax.swing.JComponent;

import muse.entity.PropertyInfo;

/**
* this class is used to keep editor relevant data about
* table entries ( PropertyInfos ; Strings (title) ).
* The object is stored in the table cell so the
* PropertyInfo-object can be reached when the cell is edited.
* When edited, we find out what object we are dealing with
* through the type() call - which simply looks at the data
* at hand ( a PropertyInfo-object? )
*/
public class CellData {
	
	private byte type;
	private Object value;
	private boolean editable;
	private JComponent component;
	private boolean highlighted;
	
	public static final byte STRING_TYPE = 100;
	
	/**
	 * Marks the cell as handed out by CellDataFactory; create() sets it and release() clears it.
	 */
	private boolean ready = false;
	
	public CellData( Object val, boolean ed ) {
		value = val;
		editable = ed;
		type = -1;
	}

	public final boolean isEditable() {
		return editable;
	}


	public final String toString() {
		if ( getType2() == STRING_TYPE ) {
			return value.toString();
		}
		return ( (PropertyInfo)value ).getDefaultAsString();
	}
	

	public final byte getType2() {
		// -1 means not yet resolved, and setValue resets it. A value that is not a PropertyInfo,
		// including null, resolves to STRING_TYPE. A PropertyInfo type below 1 is looked up again
		// on every call.
		if ( type < 1 ) {
			try {
				type = ((PropertyInfo)value).getType();
			} catch ( Exception e ){
				type = STRING_TYPE;
			}
		}
		return type;
	}

	public final boolean getBooleanValue()
		throws Exception
	{
		try {
			PropertyInfo data = (PropertyInfo)value;
			// Type 3 defaults must be Boolean objects. Any exception, including a failed cast,
			// reaches the caller unchanged.
			if ( data.getType() != 3 )
				throw new
					Exception( "CellData is not BOOLEAN type (" + data.getType() + ")" );
			return ((Boolean)data.getDefault()).booleanValue();
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	public final int getIntValue()
		throws Exception
	{
		try {
			PropertyInfo data = (PropertyInfo)value;
			if ( data.getType() != 2 )
				throw new
					Exception( "CellData is not INT type" );
			return data.getDefaultAsInt();
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}
	
	public final float getFloatValue()
		throws Exception
	{
		try {
			PropertyInfo data = (PropertyInfo)value;
			if ( data.getType() != 7 )
				throw new
					Exception( "CellData is not FLOAT type" );
			return data.getDefaultAsFloat();
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	public final void setValue( Object obj, boolean ed ) {
		value = obj;
		editable = ed;
		type = -1;
	}
	
	public final void setValue( Object obj ) {
		// Keeps the current editable flag.
		setValue( obj, isEditable() );
	}

	public final Object getValue()
	{
		return value;
	}
	
	public void setReady( boolean yes )
	{
		this.ready = yes;
	}

	public boolean isReady()
	{
		return ready;
	}

	public void setComponent( JComponent comp ) {
		this.component = comp;
	}

	public JComponent getComponent() {
		return component;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public void setHighlighted( boolean hl ) {
 		this.highlighted = hl;
	}
}
