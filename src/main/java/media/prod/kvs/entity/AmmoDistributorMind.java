package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.LocaleMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WeaponBody;
import muse.entity.WorldEvent;
import muse.util.DebugLog;

/**
 * Provides a base implementation for ammo distributor entities.
 */
public abstract class AmmoDistributorMind extends muse.entity.ObjectMind
{
    /**
     * Mirrors the "active" property; requestTrigger does nothing while this is false.
     */
    protected boolean   active = true;

    /**
     * Constructor.
     */
    public AmmoDistributorMind() { super(); }

    /**
     * Initialize all ammo distributor instances.
     */
    public void initialize()
    {
        super.initialize();

        getProperty("active").setCallback(this);
        // Forced once so the field takes the stored property value before any trigger arrives.
        getProperty("active").forceCallback();
    }

    /**
     * Define property information for ammo distributor components.
     */
    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        try
        {
            addPropertyInfo(new PropertyInfo("active", true) , 1, 1, 0);
            addPropertyInfo(new PropertyInfo("autoSwitch", Integer.MIN_VALUE, Integer.MAX_VALUE, 0), 1, 1, 16);
            addPropertyInfo(new PropertyInfo("autoSwitchWpn", Integer.MIN_VALUE, Integer.MAX_VALUE, 0), 1, 1, 16);
            // Matched against a weapon's projectile type; defaults to 16.
            addPropertyInfo(new PropertyInfo("contentDetail", 0, Integer.MAX_VALUE, 16), 1, 1, 0);
            // Sent as the charged weapon's "charge" value; defaults to 20.
            addPropertyInfo(new PropertyInfo("quantity", 0, Integer.MAX_VALUE, 20), 1, 1, 0);

            // Distributors default to immobile and cannot be put into an inventory.
            getPropertyInfo("immobile").setDefault(new Boolean(true));
            getPropertyInfo("inventoriable").setDefault(new Boolean(false));
            getPropertyInfo("mass").setDefault(new Integer(1));
            getPropertyInfo("icon").setDefault("misc/noicon.jpg");
        }
        catch (InvalidPropertyValueException ve)
        {
            DebugLog.warnWithException("Invalid property set for " + getClass().getName(), ve);
        }
    }

    /**
     * Process changes to ammo distributor properties.
     */
    protected void processPropertyChange(Property in_property, String in_value)
    {
        super.processPropertyChange(in_property, in_value);
        
        String mapPropName = in_property.getName();

        if (mapPropName.equals("active"))
        {
            active = in_property.getBoolean(this);
        }
    }

    /**
     * Process a trigger pull.
     */
    public void requestTrigger(int in_triggerID, int in_triggererEID)
    {
        if (active)
        {
            // onAmmoCharged runs only when a weapon was actually charged.
            if (chargeWeaponFromInventory(((LocaleMind)theLocale).getEntity(in_triggererEID)))
            {
                onAmmoCharged();
            }
        }
    }

    /**
     * Try to charge a weapon from an inventory.
     * @return  True if an item was actually charged, false if not.
     */
    private boolean chargeWeaponFromInventory(Entity in_triggerer)
    {
        // A triggerer id the locale cannot resolve yields null and charges nothing.
        if (in_triggerer != null)
        {
            int itemCount = in_triggerer.getInventoryCount();

            // Charges only the first matching weapon that is not full, then stops.
            for (int i = 0; i < itemCount; i++)
            {
                Entity item =  in_triggerer.getInventoryItem(i);
                WeaponBody body = null;
               
                // Type 256 is checked first because the WeaponBody cast below depends on it.
                if (item != null && item.isType(256))
                {
                    body = (WeaponBody)item.getBody();
                    
                    /* If the contentDetail property matches a weapon's projectileType, we're working with the same type of ammo. */

                    if (body.getProjectileType() == getPropertyInt("contentDetail") &&
                        body.getCurrentAmmo() < body.getMaxAmmo())
                    {
                        // The event goes out before the charge property is set on the weapon.
                        sendChargeEvent(in_triggerer, body);
                        setProperty(body.getEntityID(), "charge", Integer.toString(getPropertyInt("quantity")));

                        return true;
                    }
                }
            }
        }

        // No triggerer, or no matching weapon with room for ammo.
        return false;
    }

    /**
     * Helper function to broadcast an ammo consumption event.
     */
    private final void sendChargeEvent(Entity in_triggerer, Entity in_weapon)
    {
        WorldEvent we       = localeCore.getEmptyWorldEvent(25, 1);
        we.producerEID      = getEntityID();
        we.paramA           = in_weapon.getEntityID();     // The weapon being charged.
        we.paramB           = in_triggerer.getEntityID();  // The inventory that contained the weapon.
        we.paramG           = getBaseEntityName();         // The type of distributor used.
        we.paramH           = in_triggerer.getEntityName();// The name of the triggerer.
        // Zeroed position; this event carries no location.
        we.pos[0]           = 0.0f;
        we.pos[1]           = 0.0f;
        we.pos[2]           = 0.0f;

        localeCore.disperseWorldEvent(we);
    }

    /**
     * Subclasses must implement behavior triggered when ammo is charged.
     */
    protected abstract void onAmmoCharged();
}
