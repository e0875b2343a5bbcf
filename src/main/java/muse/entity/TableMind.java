package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Shows the products in the entity's inventory on a grid of rows and columns, placed relative to
 * the table's position and rotation. Each product's slot number picks its cell.
 */
public final class TableMind extends EntityMind
{
    private int rowCount = 3; // number of rows on the table
    private int columnCount = 3; // number of columns in the table
    private int rowHeight = 30; // spacing between rows
    private int columnWidth = 15; // spacing between columns
    private float [] offset = { 0f, 0f, 0f}; // offset for base of floating table local coordinates
    /**
     * Indexed [row][column]. Slot s sits at row s / columnCount, column s % columnCount; with 3
     * columns, slot 7 is row 2, column 1. Rebuilt whenever the grid dimensions change.
     */
    private Entity [][] slots;
    private float [] position = new float[3] ;
    private float [] rotation = new float[3] ;
    /**
     * Set only by the inventory reset event; until then position and rotation changes leave the
     * products where they are.
     */
    private boolean placed = false;
    private Vector3 transform = new Vector3();


    /**
     * Registers the callbacks for the table's layout properties.
     */
    public final void coreInitialize(Locale theLocale)
    {
        super.coreInitialize(theLocale);
        getProperty("rows").setCallback(this);
        getProperty("columns").setCallback(this);
        getProperty("row-height").setCallback(this);
        getProperty("column-width").setCallback(this);
        getProperty("offset").setCallback(this);
        getProperty("rotation").setCallback(this);
        getProperty("position").setCallback(this);
        getProperty("reposition").setCallback(this);
    }
    public final void initialize()
    {
        super.initialize();
        // Forcing the callbacks copies each property's current value into the fields above. rows
        // and columns come first because their callbacks build slots, which the later
        // placeProducts calls read.
        getProperty("rows").forceCallback();
        getProperty("columns").forceCallback();
        getProperty("row-height").forceCallback();
        getProperty("column-width").forceCallback();
        getProperty("offset").forceCallback();
        getProperty("rotation").forceCallback();
        getProperty("position").forceCallback();
    }

    /**
     * Called when the instance is destroyed; drops the references to the displayed products.
     */
    public void destroyed()
    {
        super.destroyed();
        slots = null;
    }
    /**
     * this method initializes minds properties, their default values, and whether they can be set public or not.
     */
    public void initPropertyInfo()
    {
        super.initPropertyInfo();
        Exception exception = null;
        try {
            // Each size and spacing accepts 1 to Integer.MAX_VALUE; the defaults match the field
            // initializers.
            addPropertyInfo(new PropertyInfo("rows", 1 , Integer.MAX_VALUE , 3), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("columns", 1 , Integer.MAX_VALUE , 3), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("row-height", 1 , Integer.MAX_VALUE , 30), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("column-width", 1 , Integer.MAX_VALUE , 15), 1, 1, 0);
            float [] defOffset = new float[] { 0f, 0f, 0f};
            addPropertyInfo(new PropertyInfo("offset", defOffset), 1, 1, 0);
            // Setting reposition rebuilds the slot grid from the inventory and places every
            // product again.
            addPropertyInfo(new PropertyInfo("reposition", false), 1, 256, 16);

            // set some default overrides on the properties,
            getPropertyInfo("skin").setDefault("table");
            getPropertyInfo("volume").setNotUsed();
            getPropertyInfo("range").setNotUsed();
            getPropertyInfo("soundtype").setNotUsed();
         }
        catch (InvalidPropertyValueException e) {
            exception = e;
        }
        // An exception stops registration at the failing entry, so the properties and overrides
        // after it in the block are skipped; the exception is logged once here.
        if (exception != null) DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), exception);
    }

    /**
     * This method is called when a property we have established as callback is changed externally.
     * Layout changes cause the inventory of products to be redisplayed.
     * property a reference to the property that has changed.
     * old property string value before the value changed.
     */
    protected void processPropertyChange(Property property, String old)
    {
        String name = property.getName();

        if (name.equals("rows")) {
            // assignSlots must run before placeProducts, which walks the grid using the new row
            // and column counts.
            rowCount = property.getInt(this);
            if (rowCount >= 1){
                assignSlots();
                placeProducts();
            } else Log.logWarning("The number of rows specified, " + rowCount +
                    ", for the entity, " + getEntityName() +
                    ", is not valid. The number of rows must be greater or equal to 1." +
                    " The number of rows has not been changed." );
        }
        else if (name.equals("columns")) {
            columnCount = property.getInt(this);
            if (columnCount >= 1){
                assignSlots();
                placeProducts();
            } else Log.logWarning("The number of columns specified, " + columnCount +
                    ", for the entity, " + getEntityName() +
                    ", is not valid. The number of columns must be greater or equal to 1." +
                    " The number of columns has not been changed." );

        }
        else if (name.startsWith("row-height")) {
            // Spacing changes only move the products; slot assignment stays as it is.
            rowHeight = property.getInt(this);
            if (rowHeight >= 1 ){
                placeProducts();
            } else Log.logWarning("The row height  specified, " + rowHeight +
                    ", for the entity, " + getEntityName() +
                    ", is not valid. The row height must be greater or equal to 1." +
                    " The row height has not been changed." );
        }
        else if (name.startsWith("column-width")) {
            columnWidth = property.getInt(this);
            if (columnWidth >= 1 ){
                placeProducts();
            } else Log.logWarning("The column width  specified, " + columnWidth +
                    ", for the entity, " + getEntityName() +
                    ", is not valid. The column width must be greater or equal to 1." +
                    " The column width has not been changed." );
        }
        else if (name.startsWith("offset")) {
            // Read into the existing offset array.
            property.getFloatArray(this, offset);
            placeProducts();
        }
        else if (name.equals("reposition")){
            assignSlots();
            placeProducts();
        }
        // The base class sees every property change after the table's own handling.
        super.processPropertyChange(property, old);
    }

    /**
     * Handles inventory events: products added to or removed from the table's inventory are
     * placed on or taken off the table, and a reset lays out all products again.
     */
    public void processEntityEvent(Event event)
    {
        // Type 9 is handled as an inventory event; every branch still passes the event on to the
        // base class.
        switch (event.type) {
            case Event.INVENTORY: {
                switch(((InventoryEvent)event).action){
                    case 1:
                        // loadProduct returns -1 for a product it could not store, and
                        // placeProductAt ignores -1, so only a stored product is moved.
                        placeProductAt(loadProduct(((InventoryEvent)event).itemEntityId));
                         super.processEntityEvent(event);
                        return;
                    case 2:
                        // Clears the product's cell without moving the other products.
                        unloadProduct(((InventoryEvent)event).itemEntityId);
                        super.processEntityEvent(event);
                        return;
                    case 4:
                        // A reset rebuilds the grid from the whole inventory and, from then on,
                        // lets position and rotation changes carry the products along.
                        assignSlots();
                        placeProducts();
                        placed = true;
                        super.processEntityEvent(event);
                        return;
                    default:
                        super.processEntityEvent(event);
                        return;
                }
            }
            default:
                super.processEntityEvent(event);
        }
    }

    /**
     * Rebuilds slots from the current inventory. The fresh array drops earlier assignments. Items
     * with a negative or too large slot are logged and left out, and when two items share a slot
     * the later inventory index wins. Every inventory item must be Purchasable.
     */
    private void assignSlots(){
        int entitySlot;
        int row;
        int column;
        int totalSlots = rowCount * columnCount;

        // create a new two dimensional array.
        slots = new Entity[rowCount][columnCount];

        Entity product = null;
        for (int i = 0; i<  getInventoryCount();i++){
            product = getInventoryItem(i);
            if (product != null){
                // figure out what row to render this product in.
                entitySlot = ((Purchasable)product).getProductSlot();
                if (entitySlot < 0 ){
                    Log.logWarning("The entity " + getEntityName() +
                            " contains a product, " + product.getEntityName() +
                            ", with a negative slot number " + entitySlot +
                            "\n This products has NOT been loaded.");
                } else if (entitySlot >= totalSlots) {
                    Log.logWarning("The entity " + getEntityName() +
                            " contains a product, " + product.getEntityName() +
                            ", with a slot number which is too big " + entitySlot +
                            ". The highest allowable slot number is " + (rowCount * columnCount - 1)  +
                            "\n This products has NOT been loaded.");
                } else {
                    // With 3 columns and 9 slots, slot 5 goes to row 1, column 2.
                    row = entitySlot / columnCount;
                    column = entitySlot % columnCount;
                    slots[row][column] = product;
                }
            }
        }
    }
    /**
     * This method places the products the table is holding at their proper locations.
     */
    private void placeProducts() {
        // Rereads the table's position and rotation each time so products follow the table's
        // current pose. Requires slots to be built for the current rowCount and columnCount.
        Entity product;
        getPosition(position);
        getRotation(rotation);
        float [] target = new float[3];

        product = null;
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {

                product = slots[row][column];
                if (product != null){
                    // set target.  some where for entity ot go to in the table.  this is relative to the table.
                    target[0] = offset[0] + column * columnWidth;
                    target[1] = offset[1] + product.getHalfHeight();
                    target[2] = offset[2] + row * rowHeight;

                    //transform the target offset by the table's rotation
                    transform.set(target);
                    // Rotating before adding the table position turns the layout about the table's
                    // own origin; the reverse order would swing the products around the world
                    // origin.
                    transform.rotateByAngles(rotation);
                    //add the table position
                    target[0] = position[0];
                    target[1] = position[1];
                    target[2] = position[2];
                    transform.addTo(target);

                    //  now we are at the right table location.
                    ((LocaleMind)theLocale)._teleportEntity(product, target, rotation, theLocale.getCellName(this), 4L);
                }
            }
        }
    }

    /**
     * This method is called when someone puts product in our inventory. It stores the product in its slot.
     * @return the product's slot, or -1 if it could not be loaded.
     */
   private int loadProduct(int entityId) {
        // The id is resolved through the locale. An unknown id, or a slot outside 0 to
        // rows*columns-1, is logged and yields -1 with the grid unchanged.
        Entity product = ((LocaleMind) theLocale).getEntity(entityId);
        if (product == null) {
            Log.logWarning("The table inventory for " + getEntityName() +
                    " contains an entity with an invalid ID " + entityId +
                    "\n This product has NOT been loaded to the table.");
            return -1;
        }
        int entitySlot = ((Purchasable) product).getProductSlot();
        int totalSlots = rowCount * columnCount;
        int row;
        int column;
        if (entitySlot < 0) {
            Log.logWarning("The entity " + getEntityName() +
                    " contains a product, " + product.getEntityName() +
                    ", with a negative slot number " + entitySlot +
                    "\n This product has NOT been loaded.");
            return -1;
        } else if (entitySlot >= totalSlots) {
            Log.logWarning("The entity " + getEntityName() +
                    " contains a product, " + product.getEntityName() +
                    ", with a slot number which is too big " + entitySlot +
                    ". The highest allowable slot number is " + (rowCount * columnCount - 1) +
                    "\n This product has NOT been loaded.");
            return -1;
        }
        row = entitySlot / columnCount;
        column = entitySlot % columnCount;
        // A product already in this cell is replaced.
        slots[row][column] = product;
        Log.logInfo("Added product, " + product.getEntityName() + " to table " +
                getEntityName() + " at row " + row + " column " + column);
        return entitySlot;
   }

    private void unloadProduct(int entityId){
        // Clears the cell for the product's slot as it reads now; a slot outside the grid is
        // logged and nothing changes.
        Entity product = ((LocaleMind)theLocale).getEntity(entityId);
        if (product != null){
                int entitySlot = ((Purchasable)product).getProductSlot();
                int totalSlots = rowCount * columnCount;
                int row;
                int column;
                if (entitySlot < 0 ){
                    Log.logWarning("The entity " + getEntityName() +
                            " contains a product, " + product.getEntityName() +
                            ", with a negative slot number " + entitySlot +
                            "\n This product has NOT been unloaded.");
                    return;
                } else if (entitySlot >= totalSlots) {
                    Log.logWarning("The entity " + getEntityName() +
                            " contains a product, " + product.getEntityName() +
                            ", with a slot number which is too big " + entitySlot +
                            ". The highest allowable slot number is " + (rowCount * columnCount - 1)  +
                            "\n This product has NOT been unloaded.");
                    return;
                }
                row = entitySlot / columnCount;
                column = entitySlot % columnCount;
                slots[row][column] = null;
                Log.logInfo("Unloaded product, " + product.getEntityName() + " from table " +
                    getEntityName() + " from row " + row + " column " + column);

        } else Log.logWarning("Unable to unload product with entity ID of " + entityId +
                " for table " + getEntityName() );
     }

    /**
     *  This method places the product held in one slot at its location on the table.
     *  @param slot - the slot number of the product to place; negative values are ignored.
     */
    private void placeProductAt(int slot){

       // A -1 from loadProduct lands here and is skipped.
       if (slot < 0) return;
       getPosition(position);
       getRotation(rotation) ;
       float [] target = new float[3];
       int row = slot / columnCount;
       int column = slot % columnCount;
       Entity product = slots[row][column];
       // set target.  some where for entity to go to in the table.  this is relative to the table.
       if (product != null){
           // Same layout as placeProducts, with the local offsets kept unrounded before
           // rotation, so offset 0.6 with column 2 and width 15 gives 30.6.
           target[0] = offset[0] + column * columnWidth;
           target[1] = offset[1] + product.getHalfHeight();
           target[2] = offset[2] + row * rowHeight;
           //transform the target offset by the table's rotation and add the table position
           transform.set(target);
           transform.rotateByAngles(rotation);
           target[0] = position[0];
           target[1] = position[1];
           target[2] = position[2];
           transform.addTo(target);

           //  now we are at the right table location.
           ((LocaleMind)theLocale)._teleportEntity(product, target, rotation, theLocale.getCellName(this), 4L);
       }
    }

    /**
     * Called when a core property changes. Once the products have been placed, a change of
     * position or rotation moves them along with the table.
     * property intrinsic property that has changed.
     * old is types old value.
     */
    void processCorePropertyChange(Property property, String old)
    {
        // Before the first inventory reset, moving or rotating the table leaves the products in
        // place.
        if (property.getName().equals("position")) {
            if (placed) placeProducts();
        }
        else if (property.getName().equals("rotation")) {
            if (placed) placeProducts();
        }
        super.processCorePropertyChange(property, old);
    }
    private final String describeContents(){
        StringBuffer sb = new StringBuffer();
        Entity product;
        sb.append("Table content: ");
        // slots is null after destroyed.
        if (slots == null) return "No products on display";
        // Listed row by row, with <empty> for unfilled cells; for a 2 by 2 grid holding only slot
        // 1, the text ends "<empty> A <empty> <empty> " where A is that product's name.
        for (int row = 0; row < rowCount; row++){
            for (int column = 0; column < columnCount; column++){
                product = slots[row][column];
                if (product != null) {
                    sb.append(product.getEntityName());
                    sb.append(" ");
                }
                else sb.append("<empty> ");
            }
        }
        return sb.toString();
    }
    public String toString(){
        return new String(super.toString() + "\n" + describeContents());
    }
}
