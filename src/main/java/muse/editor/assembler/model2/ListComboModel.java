package muse.editor.assembler.model2;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

import muse.editor.ui.SkinManager2;

public class ListComboModel implements ComboBoxModel {

	private SkinManager2 list;
	private int selectedIndex;
	
	public ListComboModel( SkinManager2 data )
	{
		this.list = data;
		this.selectedIndex = 0;
	}
	
	/**
	 * Listeners are not stored, so views are never told when the skin list changes.
	 */
	public void addListDataListener( ListDataListener listener ) {
	}

	public void removeListDataListener( ListDataListener listener ) {
	}

	// return the element at index
	public Object getElementAt( int index ) {
		try {
			Object ret = null;
			// An index equal to the size passes this check; elementAt then throws and null is
			// returned, as it is for an empty list.
			if ( index < 0 || index > getSize() ) {
				// default to index 0
				ret = list.getSkinNames().elementAt( 0 );
			}
			else {
				ret = list.getSkinNames().elementAt( index );
			}
			return ret;
		}
		catch ( ArrayIndexOutOfBoundsException aioob ) {
		}
		return null;
	}

	// return the length of the list
	public int getSize() {
		return list.getSkinNames().size();
	}

	// return the current selected object of the list
	public Object getSelectedItem() {
		return getElementAt( selectedIndex );
	}

	// set the current selected object of the list
	public void setSelectedItem( Object data ) {
		Vector vecData = list.getSkinNames();
		// An unknown item gives -1, which getSelectedItem maps to the first element.
		this.selectedIndex = vecData.indexOf( data );
	}
}
