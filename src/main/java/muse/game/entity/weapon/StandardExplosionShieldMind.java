/*
 * Declares nothing itself, so it behaves exactly as ShieldMind.
 */
package muse.game.entity.weapon;

import muse.entity.ShieldMind;

public final class StandardExplosionShieldMind extends ShieldMind
{

    // Nothing here currently. :(
}
