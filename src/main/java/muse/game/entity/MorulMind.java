package muse.game.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
* The MorulMind class defines the default properties and parameters of an instance of
* the Morul entity. It only specifies a default set of focus info for the entity
* along with setting the default skin name to "morul"
* <p>
* The MorulMind class inherits from the ZombieMind class.
*
*
* @extends ZombieMind
* @see ZombieMind
*/
public final class MorulMind
    extends ZombieMind
{
    /**
    * This method allows us to establish how we appear to other clients and provides us with a
    * method of establishing other attributes that are appropriate for other instances of this
    * EntityBody class to display.
    */
    public void initPropertyInfo()
    {
        // The superclass must run first. focusInfo and skin are registered there, and only their
        // defaults are replaced here.
        super.initPropertyInfo();

        try
        {
            // If a lookup or setDefault throws, the remaining default is left as the superclass
            // set it and a warning is logged.
            PropertyInfo pi = getPropertyInfo("focusInfo");
            pi.setDefault("GI_MORUL");

            PropertyInfo skinInfo = getPropertyInfo("skin");
            skinInfo.setDefault("morul");
        }
        catch (InvalidPropertyValueException ipve)
        {
            // this could be disastrous! someone's property handling may be duff!
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
        }
    }
}
