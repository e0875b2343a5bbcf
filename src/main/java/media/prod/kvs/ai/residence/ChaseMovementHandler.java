package media.prod.kvs.ai.residence;

import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AbstractMoveBehaviour;

/**
 * Movement handler used while chasing the player.
 *
 */
public class ChaseMovementHandler extends AbstractMoveBehaviour {
	/**
	 * Constructor.
	 * 
	 * @param behav - behav executing this object
	 * @param npc - Entity executing this object
	 * @param locale - locale of the npc that is executing this object
	 * @param animations - array of 'animation' ids.
	 * @param interruptWords - steering commands that will be skipped over if
	 *            encountered.
	 * @param loopPath - name used as the path name.
	 */
	public ChaseMovementHandler(Behavior behav, Entity npc, LocaleCore locale,
			int[] animations, List interruptWords, String loopPath) {
		// loopPath is stored as the path name. GoalChase passes its movement mode string here.
		this.behaviour = behav;
		this.skipWords = interruptWords;
		this.pathName = loopPath;
		
		super.attach(npc, locale, animations);

	} // ChaseMovementHandler()


	/**
	 * planPath is called with false on a set-path event and with true on a stop, so both events
	 * re-plan when flagged.
	 */
	protected void onSetPath(WorldEvent event) {
		// when flagged, plan the path again
		if (flag) {
			planPath(false);
		} else {
			super.onSetPath(event);
		}
	} // onSetPath()
	
	
	/**
	 * While the NPC heads for the player, a flagged move with paramB 0 is swallowed so the chase
	 * continues. paramH must then name an entity in the locale, because the lookup result is used
	 * without a null check.
	 */
	protected void onMoveToFlagged(WorldEvent event) {
		// keep moving when the flagged entity is the player (type 1)
		if (event.paramB == 0 && locale.getEntityByName(event.paramH).isType(1)) {
			return;
		}
		super.onMoveToFlagged(event);
	} // onMoveToFlagged()
	

	protected void onStopMoving(WorldEvent event) {
		// when flagged, plan the path again
		if (flag) {
			planPath(true);
		} else {
			super.onStopMoving(event);
		}
	} // onStopMoving()
	

	/**
	 * get name of class
	 * 
	 * @return String - the name of class
	 */
	public String getName() {
		return "ChaseMovementHandler";
	} // getName()

	

} // ChaseMovementHandler
