/*
 * Backs a Swing combo box with a plain object array and tracks the selection as an index into it;
 * listener registration is accepted but nothing is stored, so replacing items or changing the
 * selection notifies no view.
 */
package muse.editor.assembler.model2;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

public class ArrayComboBoxModel implements ComboBoxModel
{
	private Object[] items = new Object[0];
	private int selectedIndex;

	public ArrayComboBoxModel()
	{
		selectedIndex = 0;
	}

	public void addListDataListener(ListDataListener l)
	{
	}

	public void removeListDataListener(ListDataListener l)
	{
	}

	public Object getElementAt(int index)
	{
		try
		{
		// An index outside the array yields null instead of an exception.
		return items[index];}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	public int getSize()
	{
		return items.length;
	}

	public Object getSelectedItem()
	{
		if (selectedIndex > -1 && selectedIndex < getSize())
		{
		return items[selectedIndex];
		}
		return null;
	}

	public void setSelectedItem(Object anItem)
	{
		selectedIndex = -1;
		for (int i = 0; i < items.length; i++)
		{
			// Matching compares toString values ignoring case and keeps the first hit; a null item
			// or no match leaves the index at -1, so getSelectedItem returns null.
			if (anItem != null && items[i].toString().equalsIgnoreCase(anItem.toString()))
			{
				selectedIndex = i;
				break;
			}
		}
		
	}
	
	/*
	 *  replaces old with new and returns true if they are different
	 */
	public boolean setItems(Object[] newItems)
	{
		// Only references are compared, so passing the same array again reports false even if its
		// contents were edited.
		boolean changed = newItems != items;
		items = newItems;
		return changed;
	}
}
