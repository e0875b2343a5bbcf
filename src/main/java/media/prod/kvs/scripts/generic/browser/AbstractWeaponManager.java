package media.prod.kvs.scripts.generic.browser;

import media.prod.kvs.entity.UnderwearWeaponBody;

import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.entity.WeaponBody;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

/**
 * Shows the weapon panel (icon, backdrop, ammo label) and cycles weapons. The hierarchy positions
 * are 1-based, from 1 to getWeaponCount(), and subclasses supply them.
 */
public abstract class AbstractWeaponManager {
    /**
     * The image of the currently selected weapon.
     */
    private DmglImage weaponSprites = null;
    /**
     * The image behind the weapon.
     */
    private DmglImage weaponBox = null;
    /**
     * The text label that displays the current clips and ammo for the weapon.
     */
    private DmglLabel ammoLabel = null;
    /**
     * The image behind the ammo and clip display.
     */
    private DmglImage ammoBox = null;

    /**
     * Flag that indicates if the current weapon previously had ammo or not.
     */
    private boolean hadAmmo = false;
            
    /**
     * Creates a new instance of <code>AbstractWeaponManager</code>, which will manage
     * the display of weapon, along with ammunition.
     *
     * @param w The <code>DmglFrame</code> for which the weapon panel will be
     * drawn.
     */
    protected AbstractWeaponManager(DmglFrame w, WidgetLoader widgetLoader) {

        // The widgets are built before the try block, so the fields are never null even if loading
        // fails. A load failure is only logged, and the constructor still returns normally.
        ammoLabel = new DmglLabel(w, "ammolabel");
        weaponSprites = new DmglImage("weaponsprites", w);
        weaponBox = new DmglImage("weaponbox", w);
        ammoBox = new DmglImage("ammobox", w);

        try {
            widgetLoader.loadLabel(ammoLabel);
            widgetLoader.loadImage(weaponSprites);
            widgetLoader.loadImage(weaponBox);
            widgetLoader.loadImage(ammoBox);
        } catch (Exception e) {
            Log.logFatalException("Error loading widget", e);
        }
    }

    public void setVisible(boolean visible) {
        weaponSprites.setVisible(visible);
        ammoLabel.setVisible(visible);
        weaponBox.setVisible(visible);
        ammoBox.setVisible(visible);
    }

    /**
     * Method called to refresh the weapon panel information. It will call
     * the hasItem method of the entity that is passed as a parameter. If no
     * item is returned, or the item is not a weapon, the weapon panel
     * is removed from the frame. If a weapon item is returned, the weapon
     * panels displayed.
     *
     * @param entity The entity for which we want to display the current
     * weapon information.
     */
    public void refresh(Entity entity) {
        // The entity must not be null. When hasItem() is true, the current item is used without a
        // null check.
        if (entity.hasItem()) {
            Entity currentItem = entity._getCurrentItem();
            if (currentItem.isType(256)) {
                weaponSprites.changeActiveTexture(currentItem.getIcon());
                // Any item of type 256 must be a WeaponBody, or this cast throws
                // ClassCastException.
                WeaponBody wb = (WeaponBody) currentItem;
                // weapons of subtype 6 never count as out of ammo
                if (wb.getCurrentAmmo() != 0 || wb.getCurrentClipsForDisplay() != 0 || wb.getSubType() == 6) {
                    // hadAmmo holds the state from the previous refresh. The automatic switch
                    // below then runs once, when a weapon goes from having ammo to empty, and not
                    // on every later refresh while it stays empty.
                    hadAmmo = true;
                } else {
                    if (hadAmmo) {
                        // If no other weapon can be selected, only an UnderwearWeaponBody is
                        // dropped and the panel hidden. Other empty weapons stay selected. A
                        // successful switch calls refresh again for the new weapon before this
                        // call returns.
                        boolean switched = selectNextWeapon(entity);
                        if (switched && entity._getCurrentItem() != currentItem) {
                            return;
                        }
                        if (!switched && wb instanceof UnderwearWeaponBody) {
                            entity.setCurrentItem(null);
                            setVisible(false);
                            hadAmmo = false;
                            return;
                        }
                    }
                    hadAmmo = false;
                }
                
                // A clip count of -1 is shown as dashes. For example, 12 rounds and 3 clips reads
                // "12/3", and 12 rounds with -1 clips reads "12/--".
                if (wb.getCurrentClipsForDisplay() != -1) {
                    ammoLabel.setText("" + wb.getCurrentAmmo() + "/" + wb.getCurrentClipsForDisplay());
                } else {
                    ammoLabel.setText("" + wb.getCurrentAmmo() + "/--");
                }

                setVisible(true);
            } else {
                setVisible(false);
            }
        } else {
            setVisible(false);
        }
    }

    /**
     * Should return a weapons name, based on a specific index, indicating
     * a position in the weapons hierarchy of a game.
     * 
     * @param i The index of the weapons hierarchy for which we want to
     * return the weapon name.
     */
    protected abstract String getWeaponName(int i);
    
    /**
     * Should return an index position in the weapon hierarchy based on the name
     * of an existing weapon.
     * 
     * @param objectName The name of the weapon to be used for the index
     * calculation.
     */
    protected abstract int getWeaponIndex(String objectName);
    
    /**
     * Should return the number of weapons in the weapon hierarchy
     */
    protected abstract int getWeaponCount();
    
    /**
     * Cycle through the list of weapon for the specified entity
     * and attempt to select the next weapon in the list
     * @param e - Entity of the player
     */
    public boolean selectNextWeapon (Entity e) {
        // With nothing held, the empty name is looked up. A result of -1 starts the search at slot
        // 1.
        String weaponDispName = "";
        Entity dispWeapon = e._getCurrentItem();
        if (dispWeapon != null) {
            weaponDispName = dispWeapon.getEntityName();
        }
        int index = getWeaponIndex(weaponDispName);
        
        // Start with the next weapon in the list
        if( index == -1) {
            index = 1;
        } else {
            // Step past the current slot and wrap from the last slot back to 1.
            index++;
            if (index > getWeaponCount()) {
                index = 1;
            }
        }
        int curWpn;
        // Tries each slot once, wrapping with the modulo. With 5 weapons and index 4 the order is
        // 4, 5, 1, 2, 3. With a count of 0 the loop never runs, so no division by zero happens and
        // false is returned.
        for(curWpn = index; curWpn < index + getWeaponCount(); curWpn++) {
            if( selectWeapon(e, ((curWpn-1) % getWeaponCount()) + 1) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Cycle through the list of weapons for the specified entity
     * and attempt to select the previous weapon in the list
     * @param e - Entity of the player
     */
    public boolean selectPreviousWeapon (Entity e) {
        String weaponDispName = "";
        Entity dispWeapon = e._getCurrentItem();
        if (dispWeapon != null) {
            weaponDispName = dispWeapon.getEntityName();
        }
        int index = getWeaponIndex(weaponDispName);
        
        // Start with the previous weapon in the list
        if( index == -1) {
            // With no current weapon, the backward search starts from the last slot.
            index = getWeaponCount();
        } else {
            index--;
            if (index < 1) {
                index = getWeaponCount();
            }
        }
        int curWpn;
        // Counts down from index + count so that curWpn - 1 stays positive for the modulo. With 5
        // weapons and index 2 the order is 2, 1, 5, 4, 3. A count of 0 skips the loop.
        for(curWpn = index + getWeaponCount(); curWpn > index; curWpn--) {
            if( selectWeapon(e, ((curWpn-1) % getWeaponCount()) + 1) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Method called to select a new weapon for the inputed entity. The
     * implementation will search the entity's inventory to find a weapon
     * whose name starts with the selected weapon's name and that is not out
     * of ammo. If one exists, it will be used as the entity's
     * new current weapon. 
     *
     * @param e The player entity that is having his weapon changed.
     * @param i The number of the weapon in the weapons hierachy
     * that is being selected.
     */
    public boolean selectWeapon(Entity e, int i) {
        // Weapons match by name prefix, not by exact name.
        String weaponName = getWeaponName(i);
        Entity dispWeapon = e._getCurrentItem();

        Log.logInfo("AbstractWeaponManager - Selecting weapon " + i + " current=" + ((dispWeapon == null) ? null : dispWeapon.getEntityName()) + " next=" + weaponName);
        // Returns true without changing anything when the held item already matches this slot,
        // whether or not it has ammo.
        if(dispWeapon == null || !dispWeapon.getEntityName().startsWith(weaponName)) {
            boolean found = false;
            for(int j = 0; j < e.getInventoryCount(); j++) {
                Entity nextItem = e.getInventoryItem(j);
                
                if(nextItem.getEntityName().startsWith(weaponName)) {
                    // Any inventory item whose name matches the prefix must have a WeaponBody
                    // body. The first one in inventory order with clips, ammo, or subtype 6 is
                    // chosen.
                    WeaponBody weapon = (WeaponBody)nextItem.getBody();
                    if( weapon.getCurrentClips() != 0 || weapon.getCurrentAmmo() != 0 || weapon.getSubType() == 6) {
                        Log.logInfo("AbstractWeaponManager - Weapon " + i + " selected.");
                        // The panel is refreshed right after the switch. This is how
                        // selectNextWeapon re-enters refresh.
                        e.setCurrentItem(nextItem);
                        refresh(e);
                        found = true;
                        break;
                    }
                }
            }
            
            if( !found) {
                Log.logInfo("AbstractWeaponManager - You don't have a " + weaponName + " or it is out of ammo!");
            }
            return found;
        }
        return true;
    }
}
