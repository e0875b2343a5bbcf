package muse.game.entity.weapon;

import muse.entity.WeaponMind;

/**
 * Mind for melee; adds nothing to WeaponMind.
 */
@SuppressWarnings( "serial" )
public class MeleeMind extends WeaponMind
{
    // Nothing here currently.
}
