package muse.rules.inventory;

/**
 *  InventoryItem is modeled as a data structure which contains 
 *  all of the component parts of a specific inventory item.
 */
public class InventoryItem
{

  // our stuff
  public String name;
  public String className;
  public int quantity;
  public String simpleName;

  // keep track of any property data
  public int propertyCount = 0;
  public String[] propertyKeys = new String[0];
  public String[] propertyValues = new String[0];

  /**
   *   The name is the default name of the item.
   */
  InventoryItem( String className, String defaultName, int quantity )
  {
      this.name = defaultName;
      this.className = className;
      this.quantity = quantity;

    // The text after the last "." is kept: "a.b.Door" gives "Door", and a name without a dot is
    // kept whole.
    simpleName = className.substring ( className.lastIndexOf(".")+1 );
  }

  /**
   *  Add a property key and value in front of the existing ones.
   */
  void addProperty ( String propName, String value )
  {

    // Both arrays are rebuilt with the new entry at index 0. They stay parallel with length equal
    // to propertyCount, and properties read back newest first.
    String[] vals = new String[ propertyCount+1 ];
    vals[0] = propName;
    System.arraycopy ( propertyKeys, 0, vals, 1, propertyCount );
    propertyKeys = vals;

    vals = new String[ propertyCount+1 ];
    vals[0] = value;
    System.arraycopy ( propertyValues, 0, vals, 1, propertyCount );
    propertyValues = vals;

    propertyCount++;
  }

  public String toString()
  {
      return "InventoryItem::  name: " + name + "  class: " +

        className + "  quantity: " + quantity;
  }

}
