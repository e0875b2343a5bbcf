/*
 * Drives a HUD strip of up to four inventory slots, each a box image over a back image. refresh
 * rebuilds the strip from an entity's inventory and skips type-256 items. It highlights the slot
 * at selectedIndex with a wave effect and makes that item current, then calls layoutItems to
 * center the shown slots. nextItem, previousItem and unselect move selectedIndex and then refresh.
 * selectItem only sets the index, so its change shows on the next refresh.
 */
package media.prod.kvs.scripts.generic.browser;

import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.renderer.EffectRenderer;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;

public abstract class AbstractItemManager
{
    protected static final int SLOT_COUNT = 4;
    protected static final float ITEM_SPACING = 0.005f;
    
    /**
     * -1 means no slot is selected; otherwise this is an index into the shown slots, from 0 to
     * itemCount-1.
     */
    protected int selectedIndex = -1;
    protected int itemCount = 0;

    protected DmglImage[] itemBoxes = new DmglImage[SLOT_COUNT];
    protected DmglImage[] itemBacks = new DmglImage[SLOT_COUNT];

    /**
     * Holds the entity in each shown slot. Entries past itemCount may still hold items from an
     * earlier refresh.
     */
    private Entity[] inventoryItems = new Entity[SLOT_COUNT];
    
    /** protected constructor so as to allow inheritance **/
    protected AbstractItemManager(final DmglFrame frame,
                                  final WidgetLoader loader) {
        // The images are named itembox0..3 and itemback0..3. A loading failure is logged as fatal,
        // and the constructor still returns.
        for(int i = 0 ; i < SLOT_COUNT ; ++i)
        {
            itemBoxes[i] = new DmglImage("itembox" + i, frame);
            itemBacks[i] = new DmglImage("itemback" + i, frame);
        }

        try
        {
            for(int i = 0 ; i < SLOT_COUNT ; ++i)
            {
                loader.loadImage(itemBoxes[i]);
                loader.loadImage(itemBacks[i]);
            }
        }
        catch(Exception e)
        {
            Log.logFatalException("Error loading widget", e);
        }
    }

    
    /** used to loop through items in inventory **/
    public void nextItem(Entity me) {
        if(itemCount == 0)
            return;
        
        // Wraps forward: with 3 items, index 2 goes to 0, and from -1 (nothing selected) it goes
        // to 0.
        selectedIndex++;
        
        if( selectedIndex >= itemCount )
            selectedIndex = 0;
        
        refresh( me );
    }
    
    /** used to loop through items in inventory **/
    public void previousItem(Entity me) {
        if (itemCount == 0)
            return;

        // From -1 this gives -2 and wraps to the last item, so stepping back with nothing selected
        // picks itemCount-1.
        --selectedIndex;
        if (selectedIndex < 0)
            selectedIndex = itemCount - 1;

        refresh(me);
    }

    /** get rid of any showings of highlights **/
    public void unselect(Entity me) {
        selectedIndex = -1;
        refresh(me);
    }

    /** shows or hides the boxes of the current items **/
    public void setVisible( boolean value )
    {
        // Touches only the first itemCount slots, so spare slots stay hidden even when value is
        // true.
        for( int i=0; i< itemCount; i++ ) {
            itemBacks[i].setVisible( value );
            itemBoxes[i].setVisible( value );
        }
    }

    /** rebuilds the item boxes from the entity's inventory **/
    public void refresh(Entity me) {
        
        // itemCount is rebuilt from zero. The loop counter i runs over the whole inventory and
        // itemCount over shown slots, and the two drift apart once type-256 items are skipped.
        itemCount = 0;

        for(int i = 0 ; i < me.getInventoryCount() ; ++i)
        {
            Entity item = me.getInventoryItem(i);

            // items of type 256 are not shown
            if (item.isType(256))
            {
                continue;
            }
            
            // Once all four slots are filled, the remaining items are not shown.
            if (itemCount >= SLOT_COUNT)
            {
                break;
            }

            String texnameint = item.getIcon();
            itemBoxes[itemCount].changeActiveTexture(texnameint);
            Log.logInfo( "Item icon " + item.getIcon() + " now loaded." );
            
            inventoryItems[itemCount] = item;
            
            // selectedIndex counts shown slots, so it is compared with itemCount, not with i.
            if(itemCount == selectedIndex)
            {
                EffectRenderer.getInstance().addWave(itemBoxes[itemCount],
                                                     0.9f, 0.2f, 0.0f, 0.0f,
                                                     0.2f, 0.9f );
                /* Set the selected item as the current item */
                if(me._getCurrentItem() != item)
                    me.setCurrentItem(item);
            }
            else
            {
                EffectRenderer.getInstance().removeWave(itemBoxes[itemCount]);
            }

            ++itemCount;

            DebugLog.debugPrint("\t" + i + " - other - " + item.getEntityName() + " of type " +
                                item.getEntityType());
        }

       layoutItems();
    }


    /** place the boxes of the icons side by side **/
    void layoutItems() {
        // Every slot is spaced by the width of the first back image. With boxsize 0.1 and 3 items,
        // width = 0.3 + 2*0.005 = 0.31 and startx = 0.345, so the slots start at 0.345, 0.45 and
        // 0.555.
        float boxsize = itemBacks[0].relativeWidth;
        float width = (boxsize * itemCount) + (itemCount-1)*ITEM_SPACING;
        float startx = (1.0f - width)*0.5f;  // center

        for(int i=0; i< itemCount; i++)
        {
            itemBoxes[i].setLocation(startx + i*(boxsize+ITEM_SPACING),
                                     itemBacks[i].relativeBottomLeftY,
                                     (byte) 1);
            itemBacks[i].setLocation(startx + i*(boxsize+ITEM_SPACING),
                                     itemBacks[i].relativeBottomLeftY,
                                     (byte) 1);

            itemBacks[i].setVisible( true );
            itemBoxes[i].setVisible( true );
        }

        // remaining boxes
        for(int i=itemCount; i< SLOT_COUNT; i++)
        {
            itemBoxes[i].setVisible( false );
            itemBacks[i].setVisible( false );
        }
    }
    
    /**
     *     selects the inventory item with the given entity id,
     *     or nothing if the item is not found.
     **/
    public void selectItem(Entity me,int entityID)
    {
        // nsi counts only non-256 items, matching the slot numbering that refresh uses. Nothing is
        // refreshed here, and an id that isn't found leaves selectedIndex at -1.
        int nsi=0;
        for(int i= 0 ; i < me.getInventoryCount() ; ++i)
        {
            Entity item = me.getInventoryItem(i);

            // items of type 256 are not shown
            if(item.isType(256))
            {
                continue;
            }
            if (item.getEntityID() == entityID)
            {
               selectedIndex =nsi;
               return;
            }
            else
            {
               nsi++;
            }
        }
        selectedIndex = -1;
    }
}
