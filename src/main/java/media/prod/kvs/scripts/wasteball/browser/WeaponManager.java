package media.prod.kvs.scripts.wasteball.browser;

import media.prod.kvs.scripts.generic.browser.AbstractWeaponManager;

import muse.client.panel.WidgetLoader;
import muse.util.dmgl.DmglFrame;

/**
 * This class controls the display and functionality of the weapons inside inventory.
 *
 */
public class WeaponManager extends AbstractWeaponManager
{
	private static final String PELLET_WEAPON = "wpn_pellet";
	private static final String GRENADE_WEAPON = "wpn_grenade";
	private static final String LAUNCHER_WEAPON = "wpn_launcher";
	private static final String RIFLE_WEAPON = "wpn_rifle";
	private static final String VIAL_WEAPON = "wpn_vial";

	   /**
     * This class constructor.
     *
     * @param mainFrame The frame that the images of the class should be added to.
     * @param widgetLoader The Widgetloader containing the XML descriptions of the items
     */
    WeaponManager(DmglFrame mainFrame, WidgetLoader widgetLoader)
    {
    	super(mainFrame, widgetLoader);
    }

    /** 
     * Wasteball has five types of weapons
     * @see media.prod.kvs.scripts.generic.browser.AbstractWeaponManager#getWeaponCount()
     */
    protected int getWeaponCount()
    {
    	// This must agree with the five indices handled by getWeaponIndex and getWeaponName.
    	return (5);
    }

    /**
     * Return the weapon number of the weapon with name, or -1 if unknown.
     * @see media.prod.kvs.scripts.generic.browser.AbstractWeaponManager#getWeaponIndex(java.lang.String)
     */
    protected int getWeaponIndex(String weaponName)
    {
        // Matching is by prefix, so a name such as "wpn_rifle_2" still gives 4. Indices 1 to 5 are
        // also what the '1' to '5' keys in SetHud select. A null name throws NullPointerException.
        int weaponIndex = -1;

        // Pick the weapon index by name prefix
        if (weaponName.startsWith(PELLET_WEAPON))
        {
        	weaponIndex = 1;
        }
        else if (weaponName.startsWith(GRENADE_WEAPON))
        {
        	weaponIndex = 2;
        }else if (weaponName.startsWith(LAUNCHER_WEAPON))
        {
        	weaponIndex = 3;
        }else if (weaponName.startsWith(RIFLE_WEAPON))
        {
        	weaponIndex = 4;
        }else if (weaponName.startsWith(VIAL_WEAPON))
        {
        	weaponIndex = 5;
        }

        return (weaponIndex);

    }
    
    /**
     * Returns the entity name of a weapon.
     * @see media.prod.kvs.scripts.generic.browser.AbstractWeaponManager#getWeaponName(int)
     */
    protected String getWeaponName(int weaponIndex)
    {
        String name = null;

        // This is the inverse of getWeaponIndex. Any index outside 1 to 5 returns null.
        switch (weaponIndex)
        {
        case 1:
        	name = PELLET_WEAPON;
            break;
            
        case 2:
        	name = GRENADE_WEAPON;
        	break;
        	
        case 3:
        	name = LAUNCHER_WEAPON;
        	break;

        case 4:
        	name = RIFLE_WEAPON;
        	break;

        case 5:
        	name = VIAL_WEAPON;
        	break;
        }
        
        return (name);
    }
    

}
