package media.prod.kvs.ai.cemetery;

import media.prod.kvs.ai.wasteball.BehavWasteball;

import muse.server.a.behavior.Behavior;

/**
 * Bot state machine of the cemetery deathmatch. It switches between the same three goals as the
 * wasteball bots (attack, acquire a weapon, get health) and attacks with the cemetery GoalAttack,
 * whose "ACQUIRE_WEAPON" and "GET_HEALTH" results pick the other two goals.
 */
public class BehavCemetery extends BehavWasteball
{
    protected Behavior createAttackGoal() {
        return new GoalAttack(this.entity, this.locale, this);
    }

    public String getName() {
        return "BehavCemetery";
    }
}
