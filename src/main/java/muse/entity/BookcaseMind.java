/*
 * Keeps a grid of product entities taken from the container's inventory and teleports each one to
 * a shelf spot worked out from the grid layout and the container's own position and rotation.
 * Layout and transform properties get callbacks in coreInitialize, and initialize forces most of
 * them. Their changes arrive in processPropertyChange, which rebuilds the slot grid from
 * inventory, re-places products, or both. Inventory events fill or clear single slots, while
 * ALL_LOADED rebuilds everything and sets pendingReposition, which lets later position or rotation
 * changes move all products again. A product's stored slot number picks its cell as row = slot /
 * columns and column = slot % columns.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;

public final class BookcaseMind extends EntityMind
{
    /**
     * These four initial values match the defaults given in initPropertyInfo, so the fields agree
     * with the properties before the first callback runs.
     */
    private int rowCount = 3;
    private int columnCount = 3;
    private int rowHeight = 30;
    private int columnWidth = 15;
    // Must initialize to this item position  
    private float [] offset = { 0, 0, 0 };
    /**
     * Indexed [row][column]. It is null until rebuildSlots first runs and again after destroyed.
     * placeProducts and describeShelves check for null, while loadProduct, unloadProduct and
     * arrangeProduct index it directly, so they rely on rebuildSlots having run first.
     */
    private Entity [][] slots;
    /**
     * Scratch arrays refilled from getPosition and getRotation before each placement.
     */
    private float [] basePosition = new float[3];
    private float [] baseRotation = new float[3];
    /**
     * Set on ALL_LOADED and not cleared in this class; until then position and rotation changes do
     * not move the products.
     */
    private boolean pendingReposition = false;
    /**
     * Reused for every placement: it holds the local offset, is rotated by the container rotation,
     * then added onto the world position.
     */
    private Vector3 transform = new Vector3();

    
    /**
     * Initialize the bookcase container.
     */
    public final void coreInitialize(Locale locale)
    {
	super.coreInitialize(locale);
	// Registering this mind makes changes to these properties reach its property-change handlers.
	getProperty("rows").setCallback(this);
	getProperty("columns").setCallback(this);
	getProperty("row-height").setCallback(this);
	getProperty("column-width").setCallback(this);
	getProperty("offset").setCallback(this);
	getProperty("rotation").setCallback(this);
	getProperty("position").setCallback(this);
	getProperty("reposition").setCallback(this);
    }

    
    /**
     * Forces the callbacks of the layout properties so that contained
     * products are placed in their slots on start up.
     */
    public final void initialize()
    {
	super.initialize();
	// Forcing runs each handler once with the current value. Rows and columns each rebuild the
	// grid, and the rest re-place products; "reposition" is not forced here.
	getProperty("rows").forceCallback();
	getProperty("columns").forceCallback();
	getProperty("row-height").forceCallback();
	getProperty("column-width").forceCallback();
	getProperty("offset").forceCallback();
	getProperty("rotation").forceCallback();
	getProperty("position").forceCallback();
    }

    
    public void destroyed()
    {
	super.destroyed();
	slots = null;
    }

    
    public void initPropertyInfo()
    {
	super.initPropertyInfo();
	
	PropertyInfo pi;
	
	try
	{
	    pi = new PropertyInfo(
		"rows", 1, Integer.MAX_VALUE, 3);
	    addPropertyInfo(pi, 1, 1, 0);
	    
	    pi = new PropertyInfo(
		"columns", 1, Integer.MAX_VALUE, 3);
	    addPropertyInfo(pi, 1, 1, 0);
	    
	    pi = new PropertyInfo(
		"row-height", 1, Integer.MAX_VALUE, 30);
	    addPropertyInfo(pi, 1, 1, 0);

	    pi = new PropertyInfo(
		"column-width", 1, Integer.MAX_VALUE, 15);
	    addPropertyInfo(pi, 1, 1, 0);

	    float[] defaultVector = { 0.0f, 0.0f, 0.0f };
	    pi = new PropertyInfo(
		"offset", defaultVector);
	    addPropertyInfo(pi, 1, 1, 0);

	    pi = new PropertyInfo(
		"reposition", false);
	    // Only a change to this boolean matters: any change rebuilds and re-places, whatever its
	    // value.
	    addPropertyInfo(pi, 1, 256, 16);

	    // Give these bookcase specific defaults.
	    pi = getPropertyInfo("skin");
	    pi.setDefault("bookcase");

	    pi = getPropertyInfo("volume");
	    pi.setNotUsed();

	    pi = getPropertyInfo("range");
	    pi.setNotUsed();

	    pi = getPropertyInfo("soundtype");
	    pi.setNotUsed();
	    
	    pi = getPropertyInfo("collisionType");
	    pi.setDefault(new Integer(4));

	    pi = getPropertyInfo("immobile");
	    pi.setDefault(new Boolean(true));
	}
	catch (InvalidPropertyValueException e)
	{
	    
	    // The first invalid entry skips every registration after it in the try block; the
	    // exception is logged and not rethrown.
	    DebugLog.warnWithException("Invalid property information "
		    + "specified for entity "
		    + getEntityName(), e);
	}
    }

    
     protected void processPropertyChange(Property prop, String oldVal)
    {
	String name;
	 
	name = prop.getName();

	if (name.equals("rows"))
	{
	    // The grid size changes here, so the grid is rebuilt before placing. For example, 4 rows
	    // by 3 columns gives slots 0 to 11, and a product with slot 12 is skipped with a warning.
	    rowCount = prop.getInt(this);

	    if (rowCount >= 1)
	    {
		// Relocate all the current items to the new cabinet size.
		rebuildSlots();
		placeProducts();
	    }
	    else
	    {
		Log.logWarning("The number of rows specified, "
		    + rowCount + ", for the entity, " + getEntityName()
		    + ", is not valid. The number of rows must be greater "
		    + "or equal to 1. The number of rows has not been "
		    + "changed.");
	    }
	}
	else if (name.equals("columns"))
	{
	    columnCount = prop.getInt(this);

	    if (columnCount >= 1)
	    {
		// Relocate all the current items to the new cabinet size.
		rebuildSlots();
		placeProducts();
	    }
	    else
	    {
		Log.logWarning("The number of columns specified, "
		    + columnCount + ", for the entity, " + getEntityName()
		    + ", is not valid. The number of columns must be greater "
		    + "or equal to 1. The number of columns has not been "
		    + "changed.");
	    }
	}
	else if (name.startsWith("row-height"))
	{
	    rowHeight = prop.getInt(this);

	    if (rowHeight >= 1)
	    {
		// Relocate all the current items to the new cabinet size.
		placeProducts();
	    }
	    else
	    {
		Log.logWarning("The row height "
		    + " specified, " + rowHeight + ", for the entity, "
		    + getEntityName()
		    + ", is not valid. The row height must be greater "
		    + "or equal to 1. The row height has not been changed.");
	    }
	}
	else if (name.startsWith("column-width"))
	{
	    columnWidth = prop.getInt(this);

	    if (columnWidth >= 1)
	    {
		// Relocate all the current items to the new cabinet size.
		placeProducts();
	    }
	    else
	    {
		Log.logWarning("The column width "
		    + " specified, " + columnWidth + ", for the entity, "
		    + getEntityName()
		    + ", is not valid. The column width must be greater "
		    + "or equal to 1. The column width has not been changed.");
	    }
	}	
	else if (name.startsWith("offset"))
	{
	    // Offset shifts every product's local position, so all products are re-placed.
	    prop.getFloatArray(this, offset);
	    placeProducts();
	}
	else if (name.equals("reposition"))
	{
	    rebuildSlots();
	    placeProducts();
	}
	
	// Runs after the local handling for every property, including names this class ignores.
	super.processPropertyChange(prop, oldVal);
    }

    
     public void processEntityEvent(Event event)
    {
	int eventType = event.type;

	switch (eventType)
	{
	  case Event.INVENTORY:
		// Inventory event.
		InventoryEvent ev = (InventoryEvent) event;

		switch (ev.action)
		{
		    // loadProduct returns -1 on failure, which makes arrangeProduct return without moving
		    // anything.
		    case InventoryEvent.ADD:
			// Put the product where it belongs in the bookcase
			// VISUALLY.
			arrangeProduct(loadProduct(
			    ((InventoryEvent) event).itemEntityId));
			super.processEntityEvent(event);
			break;
		    case InventoryEvent.REMOVE:
			// Clean up any stored reference to the product.
			unloadProduct(
			    ((InventoryEvent) event).itemEntityId);
			super.processEntityEvent(event);
			break;
		    case InventoryEvent.ALL_LOADED:
			// Rebuilds from the full inventory, places every product, and only then allows later
			// moves of the container to re-place them.
			rebuildSlots();
			placeProducts();
			pendingReposition = true;
			super.processEntityEvent(event);
			break;
		    default:
			super.processEntityEvent(event);
			break;
		}
		break;
	  default:
		super.processEntityEvent(event);
		break;
	}
    }

    
    /**
     * Allocates a fresh grid, dropping earlier contents, then fills it from the inventory. Every
     * non-null item is cast to Purchasable, so any other type throws ClassCastException.
     */
    private void rebuildSlots()
    {
	int rows = rowCount;
	int columns = columnCount;
	int totalSlotNumber = 0;
	int row;
	int column;

	totalSlotNumber = rows * columns;
	slots = new Entity[rows][columns];
	
	Entity product = null;
	int slotNumber;

	// Get every product in the inventory for this bookcase.
	for (int i = 0; i < getInventoryCount(); i++)
	{
	    product = getInventoryItem(i);

	    if (product != null)
	    {
		slotNumber = ((Purchasable) product).getProductSlot();

		if (slotNumber < 0)
		{
		    Log.logWarning("The entity " + getEntityName()
			+ " contains a product, " + product.getEntityName()
			+ ", with a negative slot number "
			+ slotNumber + "\n"
			+ " This products has NOT been loaded.");
		}
		else if (slotNumber >= totalSlotNumber)
		{
		    Log.logWarning("The entity " + getEntityName()
			+ " contains a product, " + product.getEntityName()
			+ ", with a slot number which is too big "
			+ slotNumber
			+ ". The highest allowable slot number is "
			+ (totalSlotNumber - 1) + "\n"
			+ " This products has NOT been loaded.");
		}
		else
		{
		    // With 3 columns, slot 7 gives row 7 / 3 = 2 and column 7 % 3 = 1. When two products
		    // share a slot number, the later inventory item wins.
		    row = slotNumber / columns;
		    column = slotNumber % columns;
		    slots[row][column] = product;
		}
	    }
	}
    }

    
    /**
     * Recomputes the world position of every filled cell. For example, offset (0,0,0), column 2,
     * row 1, width 15, height 30 and half height 5 give the local point (30, -25, 0) before
     * rotation.
     */
    private void placeProducts()
    {
	if (slots != null)
	{
	    float [] itemPosition = new float[3];
	    Entity product = null;

	    getPosition(basePosition);
	    getRotation(baseRotation);

	    for (int row = 0; row < rowCount; row++)
	    {
		for (int column = 0; column < columnCount; column++)
		{
		    product = slots[row][column];

		    if (product != null)
		    {
			// Position it in the bookcase, rows growing
			// downward from the offset.
			itemPosition[0] = offset[0] + column * columnWidth;
			
			// All products are placed so that half 
			// their height is above 0 in the bookcase.
			itemPosition[1] = offset[1]
			    - (row * rowHeight)
			    + product.getHalfHeight();
			
			itemPosition[2] = offset[2];
			
			// Rotate to bookcase orientation.
			transform.set(itemPosition);
			// Rotating the local point before adding the base position keeps the shelves aligned
			// with the container however it is turned.
			transform.rotateByAngles(baseRotation);  
			
			// Add in the bookcases world position.
			itemPosition[0] = basePosition[0];
			itemPosition[1] = basePosition[1];
			itemPosition[2] = basePosition[2];
			transform.addTo(itemPosition);  
		
			// Adjust the position of the item.
			((LocaleMind) theLocale)._teleportEntity(
			    product,
			    itemPosition,
			    baseRotation,
			    theLocale.getCellName(this),
 			    4L); 
		    }
		}
	    }
	}
    }

    
    /**
     * Returns the product's slot number once it is stored, or -1 when the entity is unknown or its
     * slot is outside rows * columns. A product already in that slot is overwritten.
     */
    private int loadProduct(int entityId)
    {
	Entity product = ((LocaleMind) theLocale).getEntity(entityId);

	if (product == null)
	{
	    Log.logWarning("The bookcase inventory for "
		+ getEntityName()
		+ " contains an entity with an invalid ID "
		+ entityId + "\n"
		+ " This product has NOT been loaded in the bookcase.");

	    return (-1);
	}

	// Get the items stored slot number.
	int slotNumber = ((Purchasable) product).getProductSlot();
	int totalSlotNumber = rowCount * columnCount;

	if (slotNumber < 0)
	{
	    Log.logWarning("The entity " + getEntityName()
		+ " contains a product, " + product.getEntityName()
		+ ", with a negative slot number "
		+ slotNumber + "\n"
		+ " This product has NOT been loaded.");
	    
	    return (-1);
	}
	else if (slotNumber >= totalSlotNumber)
	{
	    Log.logWarning("The entity " + getEntityName()
		+ " contains a product, " + product.getEntityName()
		+ ", with a slot number which is too big "
		+ slotNumber + ". The highest allowable slot number is "
		+ (totalSlotNumber - 1) + "\n"
		+ " This product has NOT been loaded.");
	    
	    return (-1);
	}
	else
	{
	    // The slot number was good so add it to the repository.
	    int row = slotNumber / columnCount;
	    int column = slotNumber % columnCount;
	    slots[row][column] = product;
	    
	    Log.logInfo("Added product, " + product.getEntityName()
		+ " to bookcase "
		+ getEntityName() + " at row "
		+ row + " column " + column);
	}

	return (slotNumber);
    }
    
    /**
     * Clears the cell named by the product's stored slot number, whatever entity currently sits
     * there. Invalid IDs or slots are logged and ignored.
     */
    private void unloadProduct(int entityId)
    {
	Entity product = ((LocaleMind) theLocale).getEntity(entityId);

	if (product == null)
	{
	    Log.logWarning("Unable to unload product with entity ID of "
		+ entityId + " for bookcase "
		+ getEntityName());
	    
	    return;
	}

	// Get the items stored slot number.
	int slotNumber = ((Purchasable) product).getProductSlot();
	int totalSlotNumber = rowCount * columnCount;

	if (slotNumber < 0)
	{
	    Log.logWarning("The entity " + getEntityName()
		+ " contains a product, " + product.getEntityName()
		+ ", with a negative slot number "
		+ slotNumber + "\n"
		+ " This product has NOT been unloaded.");

	    return;
	}
	else if (slotNumber >= totalSlotNumber)
	{
	    Log.logWarning("The entity " + getEntityName()
		+ " contains a product, " + product.getEntityName()
		+ ", with a slot number which is too big "
		+ slotNumber + ". The highest allowable slot number is "
		+ (totalSlotNumber - 1) + "\n"
		+ " This product has NOT been unloaded.");

	    return;
	}
	else
	{
	    // Found it so remove it from the shelf.
	    int row = slotNumber / columnCount;
	    int column = slotNumber % columnCount;
	    slots[row][column] = null;

	    Log.logInfo("Unloaded product, " + product.getEntityName()
		+ " from bookcase "
		+ getEntityName() + " from row "
		+ row + " column " + column);
	}
    }

    
    /**
     * Places a single product with the same arithmetic as placeProducts, reading it back from the
     * cell that loadProduct has just filled.
     */
    private void arrangeProduct(int slotNumber)
    {
	if (slotNumber < 0)
	{
	    return;
	}
	
	float [] itemPosition = new float[3];
	Entity product = null;

	getPosition(basePosition);
	getRotation(baseRotation);
	
	int row = slotNumber / columnCount;
	int column = slotNumber % columnCount;

	product = slots[row][column];

	if (product != null)
	{
	    // Position it in the bookcase, rows growing
	    // downward from the offset.
	    itemPosition[0] = offset[0] + column * columnWidth;
	    
	    // All products are placed so that half 
	    // their height is above 0 in the bookcase.
	    itemPosition[1] = offset[1]
		- (row * rowHeight)
		+ product.getHalfHeight();
			
	    itemPosition[2] = offset[2];
	    
	    // Rotate to bookcase orientation.
	    transform.set(itemPosition);
	    transform.rotateByAngles(baseRotation);  
	    
	    // Add in the bookcases world position.
	    itemPosition[0] = basePosition[0];
	    itemPosition[1] = basePosition[1];
	    itemPosition[2] = basePosition[2];
	    transform.addTo(itemPosition);  
	    
	    // Adjust the position of the item.
	    ((LocaleMind) theLocale)._teleportEntity(
		product,
		itemPosition,
		baseRotation,
		theLocale.getCellName(this),
		4L); 
	}
    }
    

    /**
     * Moving or turning the container re-places its products only after the inventory has been
     * fully loaded.
     */
    void processCorePropertyChange(Property prop, String oldVal)
    {
	String name;
	 
	name = prop.getName();

	if (name.equals("position"))
	{
	    if (pendingReposition)
	    {
		placeProducts();
	    }
	}
	else if (name.equals("rotation"))
	{
	    if (pendingReposition)
	    {
		placeProducts();
	    }
	}
	    
	super.processCorePropertyChange(prop, oldVal);
    }


    /**
     * Lists cells row by row, left to right, with "<empty>" for unfilled cells.
     */
    private final String describeShelves()
    {
	Entity product = null;
	StringBuffer s = new StringBuffer("Shelf content: ");

	if (slots == null)
	{
	    return("No products on shelves.");
	}

	for (int row = 0; row < rowCount; row++)
	{
	    for (int column = 0; column < columnCount; column++)
	    {
		product = slots[row][column];
		
		if (product != null)
		{
		    s.append(product.getEntityName());
		    s.append(" ");
		}
		else
		{
		    s.append("<empty> ");
		}
	    }
	}

	return(s.toString());
    }
    

    /**
     * For debugging, describes the mind and its shelf contents.
     */
    public String toString()
    {
	// Appends the shelf listing on a new line after the superclass description.
	StringBuffer b = new StringBuffer(super.toString());
	b.append("\n");
	b.append(describeShelves());
	return(new String(b));
    }
}
