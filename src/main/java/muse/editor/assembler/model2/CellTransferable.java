/*
 * Transferable that carries one object under a single CellDataFlavor. A requested flavor is
 * supported only if it equals that flavor under CellDataFlavor's name-aware equality, and
 * getTransferData returns the stored object itself for any supported flavor.
 */
package muse.editor.assembler.model2;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class CellTransferable implements Transferable {
	private Object data;
	private CellDataFlavor[] flavors;
	
	public CellTransferable( Object data, CellDataFlavor cdf ) throws Exception {
		this.data = data;
		this.flavors = new CellDataFlavor[1];
		for ( int i = 0; i < flavors.length; i++ ) {
			flavors[i] = cdf;
		}
	}
	
	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}
	
	public boolean isDataFlavorSupported( DataFlavor flavor )
	{
		for ( int i = 0; i < flavors.length; i++ ) {
			if ( flavors[i].equals( flavor ) ) {
				return true;
			}
		}
		return false;
	}
	
	public Object getTransferData( DataFlavor flavor )
		throws UnsupportedFlavorException, IOException
	{
		if ( !isDataFlavorSupported( flavor ) ) {
			throw new UnsupportedFlavorException( flavor );
		}
		return data;
	}
	
	public CellDataFlavor getFlavor( int index )
	{
		// Index 0 is the only valid index here; any other index returns null.
		if ( index >= 0 && index < flavors.length ) {
			return flavors[index];
		}
		return null;	
	}
}
