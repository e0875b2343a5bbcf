package muse.game.entity;

import muse.entity.NPCBody;

/**
* This class describes the client side of the Timer facility.
*/
public final class NPCTimerBody
 extends NPCBody
{
}
