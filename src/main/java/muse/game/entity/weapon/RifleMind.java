/*
 * Calls the inherited property setup first, then replaces the icon and focusInfo defaults with
 * rifle values.
 */
package muse.game.entity.weapon;

import muse.entity.InvalidPropertyValueException;
import muse.entity.WeaponMind;
import muse.util.DebugLog;

public final class RifleMind extends WeaponMind
{
    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        try
        {
            getPropertyInfo( "icon" ).setDefault( "interface/entity/icons/i_rifle.png" );
            getPropertyInfo( "focusInfo" ).setDefault( "FI_RIFLE" );

        }
        catch ( InvalidPropertyValueException e )
        {
            // The exception is logged with the entity name and initialization carries on;
            // focusInfo is skipped if icon fails.
            DebugLog.warnWithException( "Invalid property information specified for entity " + getEntityName(), e );
        }
    }
}
