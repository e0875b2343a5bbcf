package muse.game.entity;

import muse.entity.NPCBody;

/**
 * Body for Zombie.
 */
public class ZombieBody extends NPCBody {
}
