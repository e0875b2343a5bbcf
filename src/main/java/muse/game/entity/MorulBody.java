package muse.game.entity;

import muse.entity.EntityConstants;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;

/**
* This class describes the client side of a Morul character.
*
* @extends ZombieBody
* @see ZombieBody
*/

public final class MorulBody
    extends ZombieBody
    implements EntityConstants
{
    /** the sound made when we howl */
    private int howlSound = -7;

    /**
    * If called with an "IDLE2" sequence, start the howling sound.
    * @param completed the sequence that is checked for "IDLE2"
    * @param current the other sequence passed along to the super class
    */
    public void sequenceStarted(AnimationSequence completed, AnimationSequence current)
    {
        super.sequenceStarted(completed, current);

        // The howl is keyed to the sequence that has just finished, not to the one starting.
        if (completed.name.equals("IDLE2"))
            theLocale.playSound(howlSound);
    }

    /** Attach the howl sound on our new skin */
    public void skinBound(Skin skin)
    {
        super.skinBound(skin);

        // Without a locale no sound is bound and howlSound keeps -7. Each new skin binds the howl
        // again.
        if (theLocale != null)
            howlSound = bindSound("howl", (byte) 4);
    }
}
