/*
 * Data-transfer flavor with an extra humanName field and stricter equality: two flavors match only
 * when the base DataFlavor comparison passes and their human-presentable names are also equal.
 */
package muse.editor.assembler.model2;

import java.awt.datatransfer.DataFlavor;

public class CellDataFlavor extends DataFlavor {
	
	private String humanName;

	public CellDataFlavor( String mime, String humanPresentableName, String humanName )
	{
		super( mime, humanPresentableName );
		this.humanName = humanName;
	}

	public boolean equals( DataFlavor df )
	{
		boolean ret = super.equals( df );
		if ( ret ) {
			// humanName plays no part in equality; only the presentable name passed to the
			// constructor is compared.
			ret = getHumanPresentableName().equals( df.getHumanPresentableName() );
		}
		return ret;
	}
	
	public boolean equals( Object obj )
	{
		if ( obj instanceof DataFlavor ) {
			return this.equals( (DataFlavor)obj );
		}
		return false;
	}

	public String getHumanName()
	{
		return this.humanName;
	}
	
	public void setHumanName( String str )
	{
		this.humanName = str;
	}
}
