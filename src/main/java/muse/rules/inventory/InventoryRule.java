package muse.rules.inventory;

import java.util.Vector;

/**
 *  InventoryRule is simply a data structure which contains all of the 
 *  properties specified in an individual InventoryRule.
 */
public class InventoryRule
{

  /**
   *  The next 2 constants are used to identify the various 
   *  types of InventoryRules.
   */
  public static final int TYPE_CLASS          = 1;
  public static final int TYPE_INSTANCE       = 2;

  // data for the rule
  private String name;
  private int type;

  /**
   * neverExitSet tells an explicit "never_exit false" apart from no never_exit option at all.
   */
  public boolean neverExitSet = false;
  public boolean neverExit = false;

  /**
   * position, rotation and cell stay null unless the never_exit option carries a bracketed part
   * that parses that far.
   */
  public int[] position;
  public float[] rotation;
  public String cell;

  private Vector newItems = new Vector( 3 );
  private Vector alwaysItems = new Vector( 3 );

  /**
   *  Create an InventoryRule using the specified name.
   */
  public InventoryRule( String name )
  {
    this.name = name;
  }

  /**
   *  Get the name of this rule
   */
  public String getName()
  {
    return name;
  }

  /**
   *  Vector of InventoryItem instances from "NEW" sub-rules.
   */
  public Vector getNewItems()
  {
    // The live Vector is returned, so changes made through it alter this rule.
    return newItems;
  }

  /**
   *  Vector of InventoryItem instances from "ALWAYS" sub-rules.
   */
  public Vector getAlwaysItems()
  {
    return alwaysItems;
  }

  /**
   *  Set the type of rule this is. Must be 
   *  one of the <code>TYPE_</code> constants 
   *  defined above.
   */
  public void setType( int val )
  {
    this.type = val;
  }

  /**
   *  Get the (internal) type mapping for 
   *  the type of InventoryRule this is. The 
   *  id returned will be matched to one of 
   *  the constants.
   */
  public int getType()
  {
    return type;
  }

  /**
   *  Add the data for a new item to this rule.
   */
  public InventoryItem addNewItem( String cls, String defaultName, int quant )
  {
    String cl = cls;
    // One trailing "Mind" is removed from the class name. "DoorMind" becomes "Door", and "Mind"
    // alone becomes an empty string.
    if ( cl.endsWith( "Mind" ) )
      cl = cl.substring( 0, (cl.length() - 4) );
    InventoryItem itm = new InventoryItem( cl, defaultName, quant );
    newItems.addElement( itm );
    return itm;
  }

  /**
   *  Add the data for an always item to this rule.
   */
  public InventoryItem addAlwaysItem( String cls, String defaultName, int quant )
  {
    String cl = cls;
    if ( cl.endsWith( "Mind" ) )
      cl = cl.substring( 0, (cl.length() - 4) );
    InventoryItem itm = new InventoryItem( cl, defaultName, quant );
    alwaysItems.addElement( itm );
    return itm;
  }

}
