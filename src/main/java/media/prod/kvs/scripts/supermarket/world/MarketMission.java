/*
 * Runs a supermarket kart race on the server. start() registers for world event types and
 * teleports each signed-up player to a numbered start entry. Each custom() call counts as one
 * ready player, and once enough are ready a repeating scheduled event 4 counts down and releases
 * the racers. Collision events (type 45) with rings spend a racer's score to arm a linked trap. A
 * racer who then hits that trap gets the trap's effect, and its activator earns points. Sector
 * events (48) count and time laps and freeze finishers, and finishRace ends the game once every
 * signed-up player is done. Racing-order events (54) reschedule repeating position awards and pay
 * overtake points, all sharing racerStates, finishedPlayers and raceStarted.
 */
package media.prod.kvs.scripts.supermarket.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.world.KVSGame;
import media.prod.kvs.scripts.generic.world.ScoreManager;
import media.prod.kvs.scripts.generic.world.ScoreSheet;
import media.prod.kvs.scripts.generic.world.ServerScriptUtils;

import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.WorldEvent;
import muse.locale.WorldEntryInfo;
import muse.util.PropertiesManager;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.DebugLog;
import muse.util.script.ServerMission;

/**
 * Mission for the Supermarket level.
 */

public class MarketMission extends ServerMission {
	
	/**
	 * Case 5001 divides the player's current max velocity by this ratio, which doubles it; for
	 * example 10 / 0.5 = 20. activateTrap halves the speed with a literal 0.5f when the steak trap
	 * fires.
	 */
	private final static float HALF_RATIO = 0.5f; 
	
	/**
	 * These values serve as the scheduled event types of the repeating position awards and as the
	 * ids given to cancelNotification. processScheduledEvent pays 500, 400 and 200 points for
	 * them, so they must stay distinct from the other scheduled types (4, 105, 106, 108, 5000 to
	 * 5003).
	 */
	public final static int FIRST_POSITION = 400;
	public final static int SECOND_POSITION = 401;
	public final static int THIRD_POSITION = 402;

	/**
	 * Delay between finishRace and the winner's voice over (event 105).
	 */
	private final static long VOICE_OVER_DELAY_MS = 1500;
	/**
	 * finishRace schedules the quit (106) after this delay, and case 106 schedules the reset (108)
	 * twice this later, so the reset comes about 18 s after finishRace.
	 */
	private final static long QUIT_DELAY_MS = 6000;

	/**
	 * Number of countdown numbers shown. Ticks one to five display 5 down to 1, and the sixth
	 * tick, seeing countdownTicks == 5, starts the race.
	 */
	private final static int COUNTDOWN_STEPS = 5;

	// Sounds
	private static final String TRAP_ACTIVATED_SOUND = "supermarket/trap_activated.wav";
	/**
	 * Played on every countdown tick and once more when the race starts.
	 */
	private static final String STARTING_COUNT_SOUND = "supermarket/starting_count.wav";
	private static final String CURSE_LOOP_SOUND = "supermarket/cart_curse_loop.wav";
	private static final String EAT_STEAK_SOUND = "supermarket/eat_steak.wav";
	private static final String INACTIVE_TRAP_SOUND = "supermarket/inactive_trap_buzzer.wav";
	private static final String SIGN_CRASH_SOUND = "supermarket/sign_crashes.wav";
	private static final String OIL_SLIDE_SOUND = "supermarket/oil_slide.wav";
	private static final String TRAP_EXPLOSION_SOUND = "supermarket/trap_triggered_explosion.wav";

   /**
    * Keys are entity names. An entry is made either at race start for each signed-up player or on
    * the first sector event of a type-5 entity.
    */
   private Map racerStates = new HashMap();// Map<String entityName, PlayerRaceState state>
	/**
	 * Maps the paramG name of a collision event to the game time of its last accepted event, as a
	 * Long. Case 45 uses it to drop repeats within 500 ms.
	 */
	private Map lastEventTimes = new HashMap();

	/**
	 * Looked up in start(), and the handlers below dereference it without a null check, so start()
	 * must run before any event arrives.
	 */
	private ScoreManager scoreManager = null;

	/**
	 * Reset to 0 in custom() when the countdown begins, then advanced once per event-4 tick.
	 */
	private int countdownTicks = 0;

	// Pre game
	private int readyCount = 0;
	/**
	 * Game time when the countdown released the racers, used as every racer's first lapStartTime.
	 */
	private long raceStartTime = 0;

	// Used to restore player position
	private float[] startPosition = new float[3];
	/**
	 * Buffers passed to the WorldEntryInfo position and rotation getters for every teleport in
	 * start().
	 */
	private float[] startRotation = new float[3];

	/**
	 * Set only when the countdown ends. Until then crossedSector and updateRacingOrder return at
	 * once.
	 */
	private boolean raceStarted = false;

	/**
	 * Names of racers who reached the lap limit. Using a Set keeps repeated sector events from a
	 * finished racer from inflating the count that is compared with the signed-up players.
	 */
	private Set finishedPlayers = new HashSet();

	/**
	 * Id of the racer last seen completing a lap in last place, or -1 before any such lap.
	 */
	private int lastLeaderId = -1;
	
	
	/**
	 * Per-racer lap bookkeeping. lapsCompleted mirrors the entity's getLap() value at its last
	 * counted lap, and lapStartTime stays at -1 until the race starts.
	 */
	static class PlayerRaceState {
		int lastSector = -2;
		long lapStartTime = -1;
      int lapsCompleted = 0;
	}
	
	
	

	/**
	 * Initiates the mission. Assigns world events.
	 */

	public void start() {
		super.start();
		// Other scripts are fetched by name through sc, and the cast assumes that name holds a
		// ScoreManager.
		scoreManager = (ScoreManager) sc.getScript("ScoreManager");
		// The same six types are unregistered in stop(). Type 12 has no case in processWorldEvent
		// and only reaches super.processWorldEvent.
		sc.registerForEventType(this, 16, 0);
		sc.registerForEventType(this, 48, 0);
		sc.registerForEventType(this, 25, 0);
		sc.registerForEventType(this, 12, 0);
		sc.registerForEventType(this, 45, 0);
		sc.registerForEventType(this, 54, 0);

		// Each start entry name is built from the list index: index 0 gives "StartPosition00" and
		// index 3 gives "StartPosition03".
		List signedUpPlayerIDs = scoreManager.getSignedUpPlayerIDs();
		for (int i = 0; i < signedUpPlayerIDs.size(); i++) {
			int id = ((Integer) signedUpPlayerIDs.get(i)).intValue();
			Entity player = sc.getEntityById(id);
			WorldEntryInfo wei = sc.getLocaleMind().getWorldEntry("StartPosition0" + i);
			sc.teleportEntityByName(player.getEntityName(), wei.getPosition(startPosition), wei.getRotation(startRotation), wei.getCell(), 2L);
		}
	}

	/**
	 * Stops the mission. Removes world events.
	 */
	public void stop() {
		// Mirrors the registrations made in start().
		sc.unregisterForEventType(this, 16);
		sc.unregisterForEventType(this, 48);
		sc.unregisterForEventType(this, 25);
		sc.unregisterForEventType(this, 12);
		sc.unregisterForEventType(this, 45);
		sc.unregisterForEventType(this, 54);
	}

	/**
	 * Processes the incoming game events.
	 * 
	 * @param base
	 *            the event
	 */
	public void processWorldEvent(WorldEvent base) {
		// The superclass sees every event before the mission-specific handling below.
		super.processWorldEvent(base);
		Entity ent = null;

		switch (base.getType()) {
		case 16: // picked up

			DebugLog.debugPrint("GOT PICKED UP WORLD EVENT - obj=" + base.paramA + " player=" + base.producerEID);
			ent = sc.getEntityById(base.paramA);
			DebugLog.debugPrint("picked=" + (ent == null ? null : ent.getEntityName()));
			// Only entities named kart_trap_steak... become the producer's current item. That is
			// the "kart_" + trap name convention used for steak entities in activateTrap.
			if (ent != null && ent.getEntityName().startsWith("kart_trap_steak")) {
				Entity player = sc.getEntityById(base.producerEID);
				DebugLog.debugPrint("player=" + player.getEntityName());
				sc.setCurrentItem(player.getEntityName(), ent.getEntityName());
			}
			break;
		case 25: // script event
			processScriptEvent(base);
			break;
		case 45:
			// Debounce per paramG name: if the last accepted event was at 10000 and this one is at
			// 10300, the 300 ms gap is under 500 and the event is dropped. One at 10600 is
			// accepted and stored.
			Object lastValue = lastEventTimes.get(base.paramG);
			if (lastValue != null) {
				Long l = (Long) lastValue;
				if ((TimeKeeper.getGameTime() - l.longValue()) < 500) {
					// Avoid double triggers
					return;
				}
			}

			lastEventTimes.put(base.paramG, new Long(TimeKeeper.getGameTime()));

			// activateRing and activateTrap both recheck paramG, so only a ring or trap prefix in
			// paramG leads to an effect.
			if (base.paramG.startsWith("ring") || base.paramH.startsWith("ring")) {
				activateRing(base);
			} else if (base.paramG.startsWith("trap") || base.paramH.startsWith("trap")) {
				activateTrap(base);
			}
			break;
		case 48: // sector changed
			Log.logInfo("MarketMission:  SECTOR_CHANGED event from " + base.paramG);
			crossedSector(base);
			break;
		case 54: // racing order changed
			updateRacingOrder(base);
			break;
		}
	}

	/**
	 * Handles a racer (paramA) touching an armed trap (producerEID). The trap's "activator"
	 * property, written by activateRing, names who armed it. The racer must be a type 1 or type 4
	 * entity. When the racer is the activator, the effect still applies but no points, trigger
	 * count, voice over, scream or activator HUD follow.
	 */
	public void activateTrap(WorldEvent base) {

		if (!base.paramG.startsWith("trap")) {
			return;
		}

		Entity trap = sc.getEntityById(base.producerEID);
		Entity racer = sc.getEntityById(base.paramA);

		// Check if both entities are either cart or human players
		if ((racer == null) || (trap == null) || (!racer.isType(1) && !racer.isType(4))) {
			Log.logWarning("MarketMission - Something is wrong with this collision event!");
			return;
		}

		// Holds the id stored by activateRing. trapActivatorEntity may be null, and the code
		// checks for that before using it for the voice over and the HUD messages.
		int trapActivator = sc.getPropertyInt(trap.getEntityName(), "activator");
		Entity trapActivatorEntity = sc.getEntityById(trapActivator);
		Log.logWarning("MarketMission - Trap " + trap.getEntityName() + " has been triggered by " + racer.getEntityName() + "("
				+ racer.getEntityID() + ")" + " and was activated by "
				+ (trapActivatorEntity != null ? trapActivatorEntity.getEntityName() : String.valueOf(trapActivator)));

		boolean activatorHasTriggeredTrap = false;
		
		if(trapActivator == racer.getEntityID()) {
			activatorHasTriggeredTrap = true;
		} 
		
		
		// The amount credited to the activator and shown in the activator's HUD message. It stays
		// 0 and trapName stays null when the trap name matches none of the four kinds.
		int points = 0;
		// The name of the trap triggered by the player, for the message to him
		String trapName = null;
		// Oil slicks match anywhere in the name through indexOf, while the other kinds must be
		// prefixes.
		if (trap.getEntityName().indexOf("trap_oilslick") != -1) { // OIL SLICK
			points = 300;
			trapName = "MARKET_TRAP_NAME_OIL_SLICK";

			if (!activatorHasTriggeredTrap) {
            scoreManager.addPointsToPlayer(trapActivator, points);
			}
			sc.setPropertyInt(racer.getEntityName(), "slickTime", 7000);

			// Play sound at customer
			if (racer.isType(1)) {
				// The values written between runRemoteScript and controlClientScriptByName form
				// the message for this racer's client, so their order and types must stay as
				// written.
				sc.runRemoteScript("ControlSound", 2);
				sc.writeString(OIL_SLIDE_SOUND);
				sc.writeString("");
				sc.writeInt(1);
				sc.writeFloat(1.0f);
				sc.writeByte((byte) 1);
				sc.controlClientScriptByName(racer.getEntityName());
			}
		} else if (trap.getEntityName().startsWith("trap_sabotage")) { // SABOTAGE
		                                                               // SIGNS
			if (racer.isCrouched()) {
				return;
			}
			points = 450;
			trapName = "MARKET_TRAP_NAME_SABOTAGE_SIGN";

			// Add bonus points to player
			if (!activatorHasTriggeredTrap) {
				scoreManager.addPointsToPlayer(trapActivator, points);
			}

			// Play sound at customer
			if (racer.isType(1)) {
				sc.runRemoteScript("ControlSound", 2);
				sc.writeString(SIGN_CRASH_SOUND);
				sc.writeString("");
				sc.writeInt(1);
				sc.writeFloat(1.0f);
				sc.writeByte((byte) 1);
				sc.controlClientScriptByName(racer.getEntityName());
			}
		} else if (trap.getEntityName().startsWith("trap_curse")) { // MALIGN
		                                                            // CURSE
			if (racer.isCrouched()) {
				return;
			}
			points = 600;
			trapName = "MARKET_TRAP_NAME_CURSE";

			if (!activatorHasTriggeredTrap) {
            // Add bonus points to player
            scoreManager.addPointsToPlayer(trapActivator, points);
            // When someone else triggers it, every signed-up player except the activator is
            // cursed, including the racer. A self-triggered curse hits only the racer, and either
            // way case 5002 lifts it after 10 s.
            List signedUpPlayerIDs = scoreManager.getSignedUpPlayerIDs();
            for (int i = 0; i < signedUpPlayerIDs.size(); i++) {
               int id = ((Integer) signedUpPlayerIDs.get(i)).intValue();
               // Curse only the other players, not the one who activated it:
               if (id != trapActivator) {
                  String playerName = sc.getEntityName(id);
                  sc.setPropertyFloat(playerName, "steeringBroken", 0.5f);
                  sc.setPropertyString(playerName, "movingSound", CURSE_LOOP_SOUND);
               }
            }
			} else {
            // Self-trigger branch: the activator who hit their own curse is the one cursed.
            sc.setPropertyFloat(racer.getEntityName(), "steeringBroken", 0.5f);
            sc.setPropertyString(racer.getEntityName(), "movingSound", CURSE_LOOP_SOUND);
         }

			// Start 10-seconds timer for disabling the curse
			notifyMeIn(10000, 5002, new Integer(trapActivator));
		} else if (trap.getEntityName().startsWith("trap_steak")) { // STEAK FROM
		                                                             // HEAVEN
			// Powerup items do not activate traps.
			if (racer._getCurrentItem() != null) {
				return;
			}
			points = 750;
			trapName = "MARKET_TRAP_NAME_STEAK_SALE";

			// Add bonus points to player
			if (!activatorHasTriggeredTrap) {
				scoreManager.addPointsToPlayer(trapActivator, points);
			}

			// The steak entity is named after the trap; for example trap_steak1 pairs with
			// kart_trap_steak1, which case 16 also recognises on pickup.
			String kartSteakName = "kart_" + trap.getEntityName();
			Entity steak = sc.getEntityByName(kartSteakName);

			racer.getLocale().getInventoryItem(racer, steak.getEntityID(), 1);
			sc.setPropertyBoolean(steak.getEntityName(), "hidden", false);

			// Halves movement: a max velocity of 20 becomes a maxSpeed of 10. Case 5001 restores
			// both after 10 s using the name pair scheduled below.
			sc.setPropertyFloat(racer.getEntityName(), "moveratio", 0.5f);
			sc.setPropertyFloat(racer.getEntityName(), "maxSpeed", racer.getMaxVelocity() * 0.5f);

			// Context is {racerName, steakName}, read back as a tuple in case 5001.
			notifyMeIn(10000, 5001, new Object[] { racer.getEntityName(), steak.getEntityName() });

			// Play sound at customer
			if (racer.isType(1)) {
				sc.runRemoteScript("ControlSound", 2);
				sc.writeString(EAT_STEAK_SOUND);
				sc.writeString("");
				sc.writeInt(3);
				sc.writeFloat(1.0f);
				sc.writeByte((byte) 1);
				sc.controlClientScriptByName(racer.getEntityName());
			}

		}

		// Add point to trap activator.
		// Activator friendly collision events do not trigger trap:
		if (!activatorHasTriggeredTrap) {
			// Counts an accepted trigger on the activator's sheet; self-triggers are excluded.
			ScoreSheet activatorSheet = scoreManager.getScoreSheet(trapActivator);
			if (activatorSheet != null) {
				activatorSheet.addTriggered();
			}
			// Random failcomment played at the Customer:
			if (trapActivatorEntity != null) {
				// The voice over uses the activator's character profile. It is skipped when that
				// profile is null, and it is sent with sendOutputCDU rather than to one client.
				KVSGame kvsGame = (KVSGame) sc.getScript("KVSGame");
				String voiceOver = kvsGame.getCharacterNameProfile(trapActivatorEntity.getEntityName());
				if (voiceOver != null) {
					int voInstance = kvsGame.getVoiceOverProfile(trapActivatorEntity.getEntityName());
					int voiceOverEvent = kvsGame.getRandomVoice();
					sc.runRemoteScript("ControlVoiceOver", 8);
					sc.writeInt(5);
					sc.writeInt(voiceOverEvent);
					sc.writeString(voiceOver);
					sc.writeInt(voInstance);
					sc.writeInt(trapActivatorEntity.getEntityID());
					sc.sendOutputCDU();
				}
			}

			// Random scream played at the victim:
			if (racer.isType(1)) {
				sc.runRemoteScript("ControlSound", 2);
				sc.writeString(TRAP_EXPLOSION_SOUND);
				sc.writeString("");
				sc.writeInt(1);
				sc.writeFloat(1.0f);
				sc.writeByte((byte) 1);
				sc.controlClientScriptByName(racer.getEntityName());
			}
		}
		// Delete Trap
		String ringName = sc.getPropertyString(trap.getEntityName(), "ringname");
		// The trap is hidden on every trigger that gets this far. After 3000 ms event 5000 unhides
		// the ring named in the trap's "ringname" property, so the ring can arm the trap again.
		sc.setPropertyBoolean(trap.getEntityName(), "hidden", true);

		// Start delayed task to make the ring visible again
		notifyMeIn(3000, 5000, ringName);

		// Send HUD message to victim
		if (racer.isType(1) && trapActivatorEntity != null) {
			// HUD 23 tells a human victim who armed the trap and what it was.
			sc.runRemoteScript("SetHud", 7);
			sc.writeInt(23);
			sc.writeString(trapActivatorEntity.getEntityName());
			sc.writeString(trapName);
			sc.controlClientScriptByName(racer.getEntityName());
		}
		
		// Send HUD message to activator:
		if(trapActivatorEntity != null && trapActivatorEntity.isType(1) && !activatorHasTriggeredTrap)
		{
         // HUD 22 tells a human activator which trap hit whom and the points earned.
         sc.runRemoteScript("SetHud", 7);
         sc.writeInt(22);
         sc.writeString(trapName);
         sc.writeString(racer.getEntityName());
         sc.writeInt(points);
         sc.controlClientScriptByName(trapActivatorEntity.getEntityName());
		}
	}

	/**
	 * Handles a racer (paramA) touching a ring (producerEID). The racer pays the ring's "cost"
	 * from their score to arm the trap named in its "trapname" property. For example, a score of
	 * 500 against a cost of 300 leaves 200 and arms the trap, while a score of 200 gets the
	 * no-points message and sound.
	 */
	public void activateRing(WorldEvent base) {

		Entity trap = null;
      Entity ring = null;

		if (!base.paramG.startsWith("ring")) {
			return;
		}

      ring = sc.getEntityById(base.producerEID);

      Entity racer = sc.getEntityById(base.paramA);

      // Crouched racers are ignored before the validity check, and nothing is spent.
      if (racer != null && racer.isCrouched()) {
         return;
      }

      // Check if both entities are either cart or human players
      if ((racer == null) || (ring == null) || (!racer.isType(1) && !racer.isType(4))) {
         Log.logWarning("MarketMission - Something is wrong with this collision event!");
         return;
      }

      int cost = sc.getPropertyInt(ring.getEntityName(), "cost");
      
      // Check if the player has enough points to activate the trap.
      if (scoreManager.getScore(racer.getEntityID()) >= cost) {

         scoreManager.addPointsToPlayer(racer.getEntityID(), -cost);
         // The score sheet is assumed to exist for any racer who can pay.
         scoreManager.getScoreSheet(racer.getEntityID()).addActivated(cost);

         String trapName = sc.getPropertyString(ring.getEntityName(), "trapname");
			// This is the id that activateTrap reads back to credit the activator.
			sc.setPropertyInt(trapName, "activator", racer.getEntityID());

			// Delete Ring
			sc.setPropertyBoolean(ring.getEntityName(), "hidden", true);

			// Start delayed task to make the trap visible again
			notifyMeIn(3000, 5000, trapName);

			if (racer.isType(1)) {
				// The label stays null for a trap name with none of the four prefixes.
				String trapLabel = null;
				if (trapName.startsWith("trap_steak")) {
					trapLabel = "MARKET_TRAP_NAME_STEAK_SALE";
				} else if (trapName.startsWith("trap_oilslick")) {
					trapLabel = "MARKET_TRAP_NAME_OIL_SLICK";
				} else if (trapName.startsWith("trap_sabotage")) {
					trapLabel = "MARKET_TRAP_NAME_SABOTAGE_SIGN";
				} else if (trapName.startsWith("trap_curse")) {
					trapLabel = "MARKET_TRAP_NAME_CURSE";
				}
				// Show message "trap activated"
				sc.runRemoteScript("SetHud", 7);
				sc.writeInt(21);
				sc.writeString(trapLabel);

				// Sent as a negative amount, so a cost of 300 shows as -300.
				sc.writeInt(-1 * cost);
				sc.controlClientScriptByName(racer.getEntityName());

				// Play activated sound at customer
				sc.runRemoteScript("ControlSound", 2);
				sc.writeString(TRAP_ACTIVATED_SOUND);
				sc.writeString("");
				sc.writeInt(1);
				sc.writeFloat(1.0f);
				sc.writeByte((byte) 1);
				sc.controlClientScriptByName(racer.getEntityName());
			}
		} else if (racer.isType(1)) {
			// Show message "not enough points to activate trap"
			sc.runRemoteScript("SetHud", 7);
			// HUD 11 carries a message key and a flag. The same form is used for the wrong-way
			// alert and the countdown numbers.
			sc.writeInt(11);
			sc.writeString("MARKET_NO_POINTS");
			sc.writeBoolean(true);
			sc.controlClientScriptByName(racer.getEntityName());

			sc.runRemoteScript("ControlSound", 2);
			sc.writeString(INACTIVE_TRAP_SOUND);
			sc.writeString("");
			sc.writeInt(1);
			sc.writeFloat(1.0f);
			sc.writeByte((byte) 1);
			sc.controlClientScriptByName(racer.getEntityName());
		}
	}

	/**
	 * SECTOR_CHANGED Type: <src> Param A: Sector Index Param B: Event Sub Type
	 * Param D: Direction
	 * 
	 * @param base
	 */
	public void crossedSector(WorldEvent base) {

		// Sector events before the countdown ends are ignored, so no laps are counted during the
		// freeze.
		if (!raceStarted) {
			return;
		}

		Entity entityEntered = sc.getEntityByName(base.paramG);
		if (entityEntered == null) {
			return;
		}
		Log.logInfo(entityEntered.getEntityName() + " distance travelled: " + entityEntered.getDistanceTravelled() + " lap: "
				+ entityEntered.getLap());

		// Send HUD alert of wrong way
		if (base.paramD < 0 && entityEntered.isType(1)) {
			sc.runRemoteScript("SetHud", 7);
			sc.writeInt(11);
			sc.writeString("MARKET_WRONG_WAY");
			sc.writeBoolean(true);
			sc.controlClientScriptByName(base.paramG);
		}

		// The first sector event for a name without state only creates the state, and only for
		// type-5 entities. Signed-up players already get their state at race start.
		PlayerRaceState rs = (PlayerRaceState) racerStates.get(base.paramG);

		if (rs != null) {

			int lapCompletedNow = entityEntered.getLap();
			
			// Increase player score by 200 for each lap the player completes:	
			if (lapCompletedNow > rs.lapsCompleted) {
				
				// If the player has completed a lap as a last place player,
				// give him the Sunday road driver (last leader) award:
				List racingOrderList = sc.getLocaleMind().getRacingOrderList();
				// The last-place check needs at least two entries in the racing order.
				if(racingOrderList.size() >= 2) {
				
					Entity firstPositionPlayer = (Entity)racingOrderList.get(0);
					Entity lastPositionPlayer = (Entity)racingOrderList.get(racingOrderList.size() - 1);
					// The award goes only when the same racer completes consecutive counted laps
					// in last place. Racer 7's first such lap sets lastLeaderId to 7 with no
					// award, and a second such lap pays it.
					if(entityEntered.getEntityID() == lastPositionPlayer.getEntityID()) {
					   
					   // Give recurrent award if player remains the last leader:
					   if (lastLeaderId == entityEntered.getEntityID())
					   {
					      scoreManager.getScoreSheet(entityEntered.getEntityID()).giveSundayDriver();
					   }
					   
					   lastLeaderId = entityEntered.getEntityID();
					}

				}
				
				// Every counted lap adds 200 points. Laps are counted whenever getLap() exceeds
				// the stored value.
				rs.lapsCompleted = lapCompletedNow;
			   scoreManager.addPointsToPlayer(entityEntered.getEntityID(), 200);

				int sector = base.paramA;
				int sectorSubType = base.paramB;
				// lastSector is updated only on a lap change.
				rs.lastSector = sector;

				long now = TimeKeeper.getGameTime();
				// Lap time runs from the previous lap mark. The first lap starts at raceStartTime,
				// so a start at 10000 and a crossing at 70000 give 60000 ms.
				long thisLap = now - rs.lapStartTime;
				// The score sheet is looked up by producerEID, while the counters above use the
				// entity named by paramG.
				Entity ent = sc.getEntityById(base.producerEID);
				DebugLog.debugPrint("ADDING LAP FOR PLAYER " + base.producerEID + " name=" + ent.getEntityName() + " thislap="
						+ thisLap);
				scoreManager.getScoreSheet(base.producerEID).addLap(thisLap);

				rs.lapStartTime = now;

				if (entityEntered.isType(1)) {

					// Show the lap time
					sc.runRemoteScript("SetHud", 7);
					sc.writeInt(15);
					sc.writeLong(now);
					sc.writeLong(thisLap);

					// Tell the client if this is the last lap
					int lapsLimit = PropertiesManager.getIntProperty("kvs_game_properties", "_gameTypeLimit");
					boolean laplimit = (lapCompletedNow >= lapsLimit);
					sc.writeBoolean(laplimit);
					sc.controlClientScriptByName(base.paramG);

				}
			}
			// Check if player has completed the last lap
			int lapsLimit = PropertiesManager.getIntProperty("kvs_game_properties", "_gameTypeLimit");
			boolean laplimit = (lapCompletedNow >= lapsLimit);
			if (laplimit) {
				// If race is over, freeze player
				finishedPlayers.add(base.paramG);

				// All position awards stop once anyone finishes, and updateRacePositions no longer
				// reschedules them while finishedPlayers is non-empty.
				cancelNotification(FIRST_POSITION);
				cancelNotification(SECOND_POSITION);
				cancelNotification(THIRD_POSITION);

				DebugLog.debugPrint("RACE OVER FOR PLAYER " + base.paramG);
				// A finished racer is frozen, stops colliding, goes silent and is hidden until
				// finishRace shows the leader.
				sc.setPropertyBoolean(base.paramG, "frozen", true);
				sc.setPropertyInt(base.paramG, "collisionType", 0);
				sc.setPropertyString(base.paramG, "movingSound", "");
				sc.setPropertyBoolean(base.paramG, "hidden", true);

				// Check if race is over
				if (finishedPlayers.size() >= scoreManager.getSignedUpPlayerIDs().size()) {

					// Show full score panel
					scoreManager.sendFullScorePanelToAll();
					// Make very important announcements at the end of the game:
					finishRace();
					// Send high score to player:
					scoreManager.sendHighScore();

				}

				// Show race finished message
				else if (entityEntered.isType(1)) {
					// HUD 24 marks a human finisher's race as done while others still drive.
					sc.runRemoteScript("SetHud", 7);
					sc.writeInt(24);
					sc.controlClientScriptByName(entityEntered.getEntityName());
				}

			}
		} else {

			// Variable 'base.paramG' is the entityName, not the entityID
			Log.logInfo("MarketMission - Creating player data");

			// Only type-5 entities are stored; for any other entity the new state is discarded.
			rs = new PlayerRaceState();
			Entity ent = sc.getEntityByName(base.paramG);
			if (ent != null && ent.isType(5)) {
				racerStates.put(base.paramG, rs);
				rs.lastSector = -2;
			}
		}

	}
	
	/**
	 * Called with null by the countdown when the race starts, and with the event on each type 54.
	 * The null path schedules the first repeating awards for the top three and shows every human
	 * their position. Both paths then pay overtake points.
	 */
	private void updateRacingOrder(WorldEvent base) {
		
		if(!raceStarted) {
			return;
		}
		
		Log.logInfo("MarketMission: racingOrderChanged");
		
		LocaleMind localeMind = sc.getLocaleMind();
		List racingOrderList = localeMind.getRacingOrderList();
		List racingPositions = localeMind.getOpponentList();
		
		// Very first position being set:
		if(base == null) {
			DebugLog.debugPrint("***** FIRST POS NULL WORLD EVENT");
			// Each of the top three positions gets its own repeating notification every 5000 ms,
			// with that position's Entity as the context.
			for(int i = 0; i < racingOrderList.size(); i++) {
				
				int positionAwardDelay = 5000;
				Entity playerInCurrentPosition = (Entity)racingOrderList.get(i); 
				if(i == 0) {
					notifyEvery(positionAwardDelay, positionAwardDelay, FIRST_POSITION, playerInCurrentPosition);
				}

				if(i == 1) {
					notifyEvery(positionAwardDelay, positionAwardDelay, SECOND_POSITION, playerInCurrentPosition);
				}

				if(i == 2) {
					notifyEvery(positionAwardDelay, positionAwardDelay, THIRD_POSITION, playerInCurrentPosition);
				}

				if (playerInCurrentPosition.isType(1)) {

					// Show the player's position
					sc.runRemoteScript("SetHud", 7);
					// HUD 200 shows the 1-based position, so index 0 displays as 1.
					sc.writeInt(200);
					sc.writeInt(i+1);
					sc.controlClientScriptFor(playerInCurrentPosition.getEntityID());
				}
			}

		} else {
			// Use the position list to update positions:
			updateRacePositions(racingOrderList, racingPositions); 
		}

		// Award points for overtaking:
		awardOvertakePoints(racingOrderList, racingPositions);
	}
	
	/**
	 * Compares each index of racingOrderList with the same index of racingPositions. When they
	 * differ, it looks for the racer now at i further down racingPositions and pays (j - i) * 200.
	 * A racer now at index 0 who appears at index 2 there earns 400. The final index is skipped
	 * because nobody can be behind it.
	 */
	private void awardOvertakePoints(List racingOrderList, List racingPositions) {
		
		for(int i = 0; i < racingOrderList.size() - 1; i++) {
			
			Entity positionListEntity = (Entity)racingOrderList.get(i);
			Entity racingOrderEntity = (Entity)racingPositions.get(i);
			if(positionListEntity.getEntityID() == racingOrderEntity.getEntityID()) {
				// Nobody has taken over, skip this position
				continue;
			}
			
			for(int j = i + 1; j < racingOrderList.size(); j++) {
				Entity opposingRacer = (Entity)racingPositions.get(j);
				if(positionListEntity.getEntityID() == opposingRacer.getEntityID()) {
					scoreManager.addPointsToPlayer(positionListEntity.getEntityID(), (j - i) * 200);
				}
			}
		}
	}
	
	/**
	 * For each position, a racer who has finished is skipped. While nobody has finished, a new
	 * occupant of positions one to three has that award cancelled and rescheduled for them, which
	 * restarts its 5-second timer. Every unfinished human is shown their position.
	 */
	private void updateRacePositions(List racingOrderList, List racingPositions) {
		
		if(!raceStarted) {
			return;
		}
		
		DebugLog.debugPrint("***** FIRST POS CHECK POSITIONS " + racingOrderList.size());
		
		int positionAwardDelay = 5000;
		for(int i = 0; i < racingOrderList.size(); i++) {
			
			Entity racingOrderEntity = (Entity)racingOrderList.get(i);
			Entity positionListEntity = (Entity)racingPositions.get(i);
			
			// Players only get points for position while they are racing
			if(finishedPlayers.contains(racingOrderEntity.getEntityName())) {
				continue;
			}
			
			if(finishedPlayers.size() == 0) {
				if(i == 0) {
					
					if(racingOrderEntity.getEntityID() != positionListEntity.getEntityID()) {
						cancelNotification(FIRST_POSITION);
						notifyEvery(positionAwardDelay, positionAwardDelay, FIRST_POSITION, racingOrderEntity);
					}
				}
				if(i == 1) {
					
					if(racingOrderEntity.getEntityID() != positionListEntity.getEntityID()) {
						cancelNotification(SECOND_POSITION);
						notifyEvery(positionAwardDelay, positionAwardDelay, SECOND_POSITION, racingOrderEntity);
					}
				}
				if(i == 2) {
					
					if(racingOrderEntity.getEntityID() != positionListEntity.getEntityID()) {
						cancelNotification(THIRD_POSITION);
						notifyEvery(positionAwardDelay, positionAwardDelay, THIRD_POSITION, racingOrderEntity);
					}
				}
			}
			
			Log.logInfo(racingOrderEntity.getEntityName() + " distance travelled: " + racingOrderEntity.getDistanceTravelled() + " lap: "
					+ racingOrderEntity.getLap());
			
			// Show the player's position
			if (racingOrderEntity.isType(1)) {
				
				sc.runRemoteScript("SetHud", 7);
				sc.writeInt(200);
				sc.writeInt(i+1);
				sc.controlClientScriptFor(racingOrderEntity.getEntityID());
			}
		}
		
	}

	/**
	 * The switch has only a default case, so script events have no effect here beyond the
	 * superclass call.
	 */
	public void processScriptEvent(WorldEvent base) {
		int event = base.getSubType();
		switch (event) {
		default:
			break;
		}
	}

	/**
	 * Each call counts one ready player against the humans (type 1) in KVSGame's player queue.
	 * With two humans the second call starts the countdown, and with no humans the first call
	 * does. readyCount is not reset here.
	 */
	public void custom() {
		KVSGame kvsGame = (KVSGame) sc.getScript("KVSGame");
		List playerQueue = kvsGame.getPlayerQueue();
		int humanPlayers = 0;
		Iterator it = playerQueue.iterator();
		while (it.hasNext()) {
			int idx = ((Integer) it.next()).intValue();
			Entity en = sc.getEntityById(idx);
			if (en.isType(1)) {
				humanPlayers++;
			}
		}
		readyCount++;
		if (readyCount >= humanPlayers) {
			// All queued players are frozen and marked as driving before the countdown. Each name
			// is announced with HUD 20, then HUD 16 is sent once.
			countdownTicks = 0;
			// Freeze players
			for (int i = 0; i < playerQueue.size(); i++) {
				int eid = ((Integer) playerQueue.get(i)).intValue();
				String entName = sc.getEntityName(eid);
				sc.setPropertyBoolean(entName, "frozen", true);
				sc.setPropertyBoolean(entName, "isDriving", true);

				sc.runRemoteScript("SetHud", 7);
				sc.writeInt(20);
				sc.writeString(entName);
				sc.sendOutputCDU();

			}
			sc.runRemoteScript("SetHud", 7);
			sc.writeInt(16);
			sc.sendOutputCDU();
			// Start recurrent alarm to count down before the start
			notifyEvery(1000, 1000, 4, null);
		}
	}

	public void custom2() {
		// The incoming int is read and not used. The clients then receive the lap limit through
		// HUD 25.
		sc.readInt();
		int laps = PropertiesManager.getIntProperty("kvs_game_properties", "_gameTypeLimit");
		// Send the number of laps before race starts
		sc.runRemoteScript("SetHud", 7);
		sc.writeInt(25);
		sc.writeInt(laps);
		sc.sendOutputCDU();
	}

	/**
	 * Dispatches the types scheduled through notifyMeIn and notifyEvery, where context is whatever
	 * object was passed when scheduling.
	 */
	public void processScheduledEvent(int type, Object context) {
		switch (type) {
		case 106:
			KVSGame kvsGame = (KVSGame) sc.getScript("KVSGame");
			String cameoPlayerId = (String) context;
			// Turns off the winner photo camera, quits the game and schedules the reset 12000 ms
			// later.
			kvsGame.enableExternalCamera(cameoPlayerId, false);

			// Finish the game
			ServerScriptUtils.quitGame();
			notifyMeIn(QUIT_DELAY_MS * 2, 108, null);
			break;

		case 108:
			// After the reset, the score panel (HUD 19) and the lap times (HUD 18) are hidden,
			// each stamped with the current game time.
			ServerScriptUtils.resetGame();

			// Hide score panel.
			sc.runRemoteScript("SetHud", 7);
			sc.writeInt(19);
			sc.writeLong(TimeKeeper.getGameTime());
			sc.sendOutputCDU();

			// Hide lap times:
			sc.runRemoteScript("SetHud", 7);
			sc.writeInt(18);
			sc.writeLong(TimeKeeper.getGameTime());
			sc.sendOutputCDU();

			String gameName = PropertiesManager.getStringProperty("kvs_game_properties", "_gameType");
			break;

		case 105:// Play winner's voice over
			Log.logInfo("ShooterMission - playing winner's voice over");
			KVSGame kvsscript = (KVSGame) sc.getScript("KVSGame");
			// Context is the leader name passed by finishRace. A null profile skips the voice
			// over.
			String voPersonality = kvsscript.getCharacterNameProfile((String) context);
			if (voPersonality != null) {
				int voInstance = kvsscript.getVoiceOverProfile((String) context);

				int eventType = 4;
				sc.runRemoteScript("ControlVoiceOver", 8);
				sc.writeInt(eventType);
				sc.writeString(voPersonality);
				sc.writeInt(voInstance);
				sc.sendOutputCDU();

			}
			break;
		case 5003:
			int entityId = ((Integer) context).intValue();

			break;
		case 5002:
			// Disable curse: restore steering and engine sound
			List signedUpPlayerIDs = scoreManager.getSignedUpPlayerIDs();
			for (int i = 0; i < signedUpPlayerIDs.size(); i++) {
				int playerId = ((Integer) signedUpPlayerIDs.get(i)).intValue();
				Entity player = sc.getEntityById(playerId);
				sc.setPropertyFloat(player.getEntityName(), "steeringBroken", 1.0f);

				String engineSound = GameUtil.getEngineSound(player.getSkin());
				if (engineSound != null) {
					sc.setPropertyString(player.getEntityName(), "movingSound", engineSound);
				}
			}
			break;
		case 5001:
			// Disable steak from heaven effect. Remove item and revert player
			// movement ratio to 1.0
			Object[] tuple = (Object[]) context;
			// Tuple order is {playerName, steakName}, as scheduled by activateTrap.
			String playerName = (String) tuple[0];
			String steakName = (String) tuple[1];

			// Delete steak entity
			sc.setPropertyBoolean(steakName, "hidden", true);
			Entity player = sc.getEntityByName(playerName);
			Entity steak = sc.getEntityByName(steakName);
			player.getLocale().dropInventoryItem(player, steak.getEntityID(), 1);

			sc.setPropertyFloat(player.getEntityName(), "moveratio", 1.0f);

			// Doubles the current max velocity, which reverses the halving applied when the steak
			// trap fired.
			float expectedMaxspeed = player.getMaxVelocity() / HALF_RATIO;
			sc.setPropertyFloat(player.getEntityName(), "maxSpeed", expectedMaxspeed);

			// Play sound at customer
			if (player.isType(1)) {
				sc.runRemoteScript("ControlSound", 2);
				sc.writeString("supermarket/eat_steak.wav");
				sc.writeString("");
				sc.writeInt(2);
				sc.controlClientScriptByName(player.getEntityName());
			}

			// Clear the current item
			player.setCurrentItem(null);
			break;
		case 5000:
			// context=name of dropInformation entity.
			// Check that the Entity still exists and is valid.
			if (!(context instanceof String)) {
				// Both rings and traps are reshown through this case by entity name. A context
				// that is not a String logs its class and a stack trace, and nothing is unhidden.
				DebugLog.debugPrint("MARKET TRAP ACTIVATED CONTEXT="
						+ (context == null ? "" : context.getClass().getName()));
				Thread.dumpStack();
				break;
			}
			String dropInformationName = (String) context;
			sc.setPropertyBoolean(dropInformationName, "hidden", false);
			break;
		case 4:
			// The countdown is driven by a notifyEvery(1000) started in custom(), so each tick is
			// one second.
			if (countdownTicks >= COUNTDOWN_STEPS) {
				// GO! Release all players
				Log.logInfo("START RACING!");
				// raceStarted must be set before updateRacingOrder(null), because that method
				// returns early while it is false.
				raceStarted = true;
				raceStartTime = TimeKeeper.getGameTime();
				updateRacingOrder(null);
				// Stops the one-second ticks so the race start runs only once.
				cancelNotification(4);

				ServerScriptUtils.playSFXSound(STARTING_COUNT_SOUND, null);

				sc.runRemoteScript("SetHud", 7);
				sc.writeInt(11);
				sc.writeString("MARKET_START_RACE");
				sc.writeBoolean(true);
				sc.sendOutputCDU();

				List playersList = ((ScoreManager) sc.getScript("ScoreManager")).getSignedUpPlayerIDs();
				for (int i = 0; i < playersList.size(); i++) {
					Integer eid = (Integer) playersList.get(i);
					Entity pl = sc.getEntityById(eid.intValue());
					sc.setPropertyBoolean(pl.getEntityName(), "frozen", false);
					sc.setPropertyInt(pl.getEntityName(), "collisionType", 1);
					// A state is created here for any player who has not yet crossed a sector, and
					// every lapStartTime is set to the same start time.
					PlayerRaceState rs = (PlayerRaceState) racerStates.get(pl.getEntityName());
					if (rs == null) {
						rs = new PlayerRaceState();
						racerStates.put(pl.getEntityName(), rs);
					}
					
					rs.lapStartTime = raceStartTime;

					// Start playing the engine sound for carts:
					if (pl.isType(4)) {
						String engineSound = GameUtil.getEngineSound(pl.getSkin());
						if (engineSound != null) {
							sc.setPropertyString(pl.getEntityName(), "movingSound", engineSound);
							sc.setPropertyBoolean(pl.getEntityName(), "isDriving", true);
						}
					}
				}

				// Disperse a script event to the world
				WorldEvent wev = sc.getLocaleMind().getEmptyWorldEvent(25, 14);
				// Announces the race start to the world as a script event, type 25.
				sc.getLocaleMind().disperseWorldEvent(wev);

				sc.runRemoteScript("SetHud", 7);
				sc.writeInt(18);
            // HUD 18 is sent with the start time.
            sc.writeLong(raceStartTime);
				sc.sendOutputCDU();
			} else {
				countdownTicks++;
				// Print message in the screen of each player "5 - 4 - 3 - 2 - 1"
				sc.runRemoteScript("SetHud", 7);
				sc.writeInt(11);
				sc.writeString("" + (COUNTDOWN_STEPS + 1 - countdownTicks));
				sc.writeBoolean(true);
				sc.sendOutputCDU();
				ServerScriptUtils.playSFXSound(STARTING_COUNT_SOUND, null);
			}
			break;
		case FIRST_POSITION:
			// Only the first-position case checks the context type. The second and third cases
			// cast it directly.
			if(context instanceof Entity) {
				Entity firstPosPlayer = (Entity)context;
				scoreManager.addPointsToPlayer(firstPosPlayer.getEntityID(), 500);
			}
			else {
				DebugLog.debugPrint("FIRST POSITION _ ENTITY IS NOT AN ENTITY... " +
					context.getClass().getName());
			}
			break;
			
		case SECOND_POSITION:
			Entity secondPosPlayer = (Entity)context;
			scoreManager.addPointsToPlayer(secondPosPlayer.getEntityID(), 400);
			break;
			
		case THIRD_POSITION:
			Entity thirdPosPlayer = (Entity)context;
			scoreManager.addPointsToPlayer(thirdPosPlayer.getEntityID(), 200);
			break;
		}
	}

	/**
	 * The leader name comes from ScoreManager. The leader, hidden when they finished, is shown
	 * again before the game is frozen. If there is a leader, the camera and a voice over 1.5 s
	 * later follow. The quit is scheduled in any case at 6 s, which leads to the reset at 18 s.
	 */
	private void finishRace() {

		KVSGame kvsGame = (KVSGame) sc.getScript("KVSGame");
		String playerId = scoreManager.getLeader();

		// Leader became visible:
		sc.setPropertyBoolean(playerId, "hidden", false);

		// Freeze the game and take a picture of the winner!:
		ServerScriptUtils.freezeGame();

		if (playerId != null) {
			// Set the player that will be photographed
			kvsGame.enableExternalCamera(playerId, true);
			notifyMeIn(VOICE_OVER_DELAY_MS, 105, playerId); // Play Winner's Voice
		}

		notifyMeIn(QUIT_DELAY_MS, 106, playerId); // Quit game
	}

}
