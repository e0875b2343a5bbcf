/*
 * Table model that stores one key/value pair per row in a flat Vector, so row r sits at indices 2r
 * and 2r+1. Rows are appended as String or CellData pairs. Whether a cell is editable depends on a
 * model-wide switch, the column, each CellData's own flag and a list of read-only row numbers.
 * Every change fires a table event so attached views refresh.
 */
package muse.editor.assembler.model2;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import muse.util.Log;

/**
* Extends the DefaultTableModel Object and passes our CellData Objects
* to the JTables. The cells are kept as consecutive pairs in a single Vector.
*/
public class CellTableModel extends DefaultTableModel {

	private String logCategory;
	private MostPropsProvider saveManager;
	private Vector cells;
	private boolean editable;
	private String[] columnNames;
	private Vector readOnlyRows;

	public CellTableModel( String logCat, MostPropsProvider saveManager, String[] columnNames ) {
		this.logCategory = logCat; 
		this.saveManager = saveManager;
		this.columnNames = columnNames;
		this. editable = true;
		this.cells = new Vector( 20, 5 );
		this.readOnlyRows = new Vector();
	}

	public void addStringPair( String key, String val ) {
		addStringPair( key, val, true );
	}

	public void addStringPair( String key, String val, boolean ed ) {
		if ( !ed )
			readOnlyRows.addElement( new Integer( getRowCount() ) );
		cells.addElement( key );
		cells.addElement( val );
		fireTableDataChanged();
	}

	public void addCellPair( CellData key, CellData val ) {
		cells.addElement( key );
		cells.addElement( val );
		fireTableDataChanged();
	}

	public void clearRows() {
		cells.removeAllElements();
		readOnlyRows.removeAllElements();
		fireTableDataChanged();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		if ( cells == null )
			return 0;
		return cells.size() / 2;
	}

	public Object getValueAt( int row, int col ) {
		// Row 2, column 1 reads element 2*2+1 = 5.
		int elem = row * 2 + col;
		try {
			return cells.elementAt ( elem );
		}
		catch ( Exception ex ) {
			// A read outside the Vector's range is logged and returns null instead of throwing.
			Log.logWarningTaggedException( logCategory,
				"getValueAt Exception - row: " + row + " col: " + col +
				" size: " + cells.size(), ex );
		}
		return null;
	}

	public String getColumnName( int index ) {
		return columnNames[index];
	}

	public boolean isCellEditable( int row, int column ) {
		if ( !editable ) {
			return false;
		}
		// Keys in column 0 never edit. A value that is not a CellData, such as a String from
		// addStringPair, fails the cast and counts as editable unless its row was added read-only.
		if ( column == 0 ) {
			return false;
		}
		else {
			try {
				CellData c = (CellData)getValueAt( row, column );
				return c.isEditable();
			}
			catch ( Exception e ) {
				return !readOnlyRows.contains( new Integer( row ) );
			}
		}
	}

	public void setValueAt( Object cellData, int row, int col ) {
		int x = row * 2 + col;
		cells.set( x, cellData );
		fireTableCellUpdated( row, col );
	}

	public void setEditable( boolean flag ) {
		this.editable = flag;
	}

	public void setRowCount( int rows ) {
		int diff = rows - getRowCount();
		// One shared CellData fills both cells of every padding row. Rows are only ever added:
		// when rows is not larger than the current count, nothing changes.
		CellData cd = new CellData( null, false );
		if ( diff > 0 ) {
			int pairs = diff;
			for ( int i = 0; i < pairs; i ++ ) {
				addCellPair( cd, cd );
			}
		}
	}

    public int getPropertyCount() {
        return this.saveManager.getMostProps();
    }
}
