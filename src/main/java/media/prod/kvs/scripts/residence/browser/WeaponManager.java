package media.prod.kvs.scripts.residence.browser;

import media.prod.kvs.scripts.generic.browser.AbstractWeaponManager;

import muse.client.panel.WidgetLoader;
import muse.util.dmgl.DmglFrame;

/**
 * See parent class documentation for more information.
 * <p>
 * Weapon slots of the residence mission: underwear, bat, blue and brown.
 * </p>
 */
public class WeaponManager extends AbstractWeaponManager {

    /** Weapon. */
    private static final String UNDERWEAR_WEAPON = "wpn_underwear";
    /** Weapon. */
    private static final String BAT_WEAPON = "hs_wpn_bat";
    /** Weapon. */
    private static final String BLUE_WEAPON = "wpn_blue";
    /** Weapon. */
    private static final String BROWN_WEAPON = "wpn_brown";

    /**
     * Constructor.
     * 
     * @param frame The HUD frame.
     * @param loader Widget loader.
     */
    WeaponManager(DmglFrame frame, WidgetLoader loader) {
        super(frame, loader);
    }

    /**
     * Returns the total number of weapons.
     * 
     * @return Weapon count.
     */
    protected int getWeaponCount() {
        // There are four slots, numbered 1 to 4. They must agree with getWeaponIndex,
        // getWeaponName and the 1 to 4 keys handled in SetHud.
        return 4;
    }

    /**
     * Returns the weapon index for a given name.
     * 
     * @param weaponName The weapon name.
     * @return The slot the weapon belongs to, or -1 if none.
     */
    protected int getWeaponIndex(String weaponName) {
        int index = -1;
        // This is a prefix match, so suffixed entity names map to the same slot, and the first
        // matching prefix wins. A null name throws NullPointerException.
        if (weaponName.startsWith(UNDERWEAR_WEAPON)) {
            index = 1;
        } else if (weaponName.startsWith(BAT_WEAPON)) {
            index = 2;
        } else if (weaponName.startsWith(BLUE_WEAPON)) {
            index = 3;
        } else if (weaponName.startsWith(BROWN_WEAPON)) {
            index = 4;
        }
        return index;
    }

    /**
     * Returns the weapon name for a slot.
     * 
     * @param code The weapon index
     * @return The weapon name, or null if none.
     */
    protected String getWeaponName(int code) {
        String weaponName = null;
        // Returns the base name for codes 1 to 4, so getWeaponIndex of the result gives back the
        // same code. Any other code yields null.
        switch (code) {
        case 1:
            weaponName = UNDERWEAR_WEAPON;
            break;
        case 2:
            weaponName = BAT_WEAPON;
            break;
        case 3:
            weaponName = BLUE_WEAPON;
            break;
        case 4:
            weaponName = BROWN_WEAPON;
            break;
        }
        return weaponName;
    }
}
