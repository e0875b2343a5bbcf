/*
 * Runs the inherited property setup, then overrides the icon and focusInfo defaults with machine
 * gun values.
 */
package muse.game.entity.weapon;

import muse.entity.InvalidPropertyValueException;
import muse.entity.WeaponMind;
import muse.util.DebugLog;

public final class MachineGunMind extends WeaponMind
{
    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        try
        {
            getPropertyInfo( "icon" ).setDefault( "alias/gui/hud/machinegun_icon.png" );
            getPropertyInfo( "focusInfo" ).setDefault( "FI_MACHINEGUN" );

        }
        catch ( InvalidPropertyValueException e )
        {
            // Failure is logged with the entity name and not rethrown; an icon failure also skips
            // focusInfo.
            DebugLog.warnWithException( "Invalid property information specified for entity " + getEntityName(), e );
        }
    }
}
