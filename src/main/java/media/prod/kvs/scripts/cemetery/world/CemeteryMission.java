/*
 * Runs the server side of the cemetery shooter match by subscribing to five world event types and
 * turning them into damage, score-sheet counts, freezes and effects. Hits arrive in
 * processWorldEvent and go to handleHitEvent, which picks a damage amount per projectile subtype
 * and passes it to applyDamage. applyDamage updates the target's ScoreSheet, asks the base class
 * about death, and reports the new health to the target's client or to the locale. Timed
 * follow-ups are scheduled with notifyMeIn and come back through processScheduledEvent under IDs
 * 4000 (freeze ends), 6000 (bounding box), 6001 (zombies walk) or the game type (timer ends).
 */
package media.prod.kvs.scripts.cemetery.world;

import media.prod.kvs.scripts.generic.world.AbstractShooterMission;
import media.prod.kvs.scripts.generic.world.ScoreSheet;
import media.prod.kvs.scripts.generic.world.ServerScriptUtils;

import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.WorldEvent;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Master Mission script for KvS.
 */
public class CemeteryMission extends AbstractShooterMission {

    public static final int HEALTH_MAXIMUM = 100;
    public static final int HEALTH_MINIMUM = 0;
    /**
     * Milliseconds a player stays frozen after an ectoplasm hit, before event 4000 clears the
     * flag.
     */
    public static final long FROZEN_DURATION = 6000;

    /**
     * Three edge lengths written to a dummy entity's bounding box by event 6000.
     */
    private static final int[] boundingBoxSize = {35, 35, 35};
    private static final int[] smallBoxSize = {8, 8, 8};
    /**
     * A hit counts as a top-region hit when its height is at least this far above the player's
     * position.
     */
    private static final int heightThreshold = 70;

    /**
     * Shared scratch buffer that getPosition fills on each hit, overwriting the previous hit's
     * values.
     */
    private float[] playerPosition = new float[3];

    /**
     * Only types 1 to 3 start a game timer, so with the default of 6 no timer runs and the match
     * never quits on time; setGameType has to be called before start to change this.
     */
    private int gameType = 6;

    /**
     * Called when the <code>LocaleMind</code> the script is attached to wakes up.
     * Subscribes to the world events this mission handles, sets up the zombies
     * and starts the game timer.
     */
    public void start() {
        // The base class starts first, then this script subscribes to event types 25, 12, 15, 45
        // and 1.
        super.start();

        // subscribe this script to the world event types it handles...
        sc.registerForEventType(this, 25, 0);
        sc.registerForEventType(this, 12, 0);
        sc.registerForEventType(this, 15, 0);
        sc.registerForEventType(this, 45, 0);
        sc.registerForEventType(this, 1, 0);

        // The five zombies, ExplodingZombie00 to ExplodingZombie04, are given their behaviour here
        // and start walking two seconds later through event 6001.
        sc.setPropertyString("ExplodingZombie00", "behaviour", "media.prod.kvs.ai.cemetery.BehavZombie");
        sc.setPropertyString("ExplodingZombie01", "behaviour", "media.prod.kvs.ai.cemetery.BehavZombie");
        sc.setPropertyString("ExplodingZombie02", "behaviour", "media.prod.kvs.ai.cemetery.BehavZombie");
        sc.setPropertyString("ExplodingZombie03", "behaviour", "media.prod.kvs.ai.cemetery.BehavZombie");
        sc.setPropertyString("ExplodingZombie04", "behaviour", "media.prod.kvs.ai.cemetery.BehavZombie");

        notifyMeIn(2000, 6001, null);
        scheduleGameTimer();
    }

    /**
     * Called when the <code>LocaleMind</code> script is attached to is shutdown.
     */
    public void stop() {
        super.stop();

        // Unsubscribes the same five event types that start registered.
        sc.unregisterForEventType(this, 25);
        sc.unregisterForEventType(this, 15);
        sc.unregisterForEventType(this, 12);
        sc.unregisterForEventType(this, 45);
        sc.unregisterForEventType(this, 1);
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    /**
     * Schedules the end of the match after 5, 10 or 15 minutes, using the game type itself as the
     * event ID.
     */
    private void scheduleGameTimer() {
        switch (gameType) {
            case 1:
                notifyMeIn(300000, 1, null);
                break;
            case 2:
                notifyMeIn(600000, 2, null);
                break;
            case 3:
                notifyMeIn(900000, 3, null);
        }
    }

    public void processScheduledEvent(int eventID, Object data) {
        // The base class sees every scheduled event first, including the IDs handled below.
        super.processScheduledEvent(eventID, data);

        switch (eventID) {
            case 4000: {
                // the freeze on this player has run out
                String playerName = (String)data;
                // The data is the player name passed by the freeze in handleHitEvent, six seconds
                // earlier.
                DebugLog.debugPrint("CemeteryMission: SETTING FROZEN FROM processcollisionevent " +
                        "PLAYER_PARALYZED FALSE");
                sc.setPropertyBoolean(playerName, "frozen", false);
                break;
            }
            case 6000: {
                // The data is the dummy entity's name, scheduled one second after its type 1
                // event, and the box takes all three sizes from boundingBoxSize.
                sc.getEntityByName((String)data).setProperty(sc.getEntityByName((String)data),
                        (byte)4,
                        "boundingBox", 3, boundingBoxSize, null);
                break;
            }
            case 6001:
                // start the zombies walking
                sc.setPropertyString("ExplodingZombie00", "animation", "WALK");
                sc.setPropertyString("ExplodingZombie01", "animation", "WALK");
                sc.setPropertyString("ExplodingZombie02", "animation", "WALK");
                sc.setPropertyString("ExplodingZombie03", "animation", "WALK");
                sc.setPropertyString("ExplodingZombie04", "animation", "WALK");
                break;
            default:
                // the game timer has run out
                switch (gameType) {
                    case 1:
                    case 2:
                    case 3:
                        ServerScriptUtils.quitGame();
                        break;
                }

        }
    }

    public boolean isPlayerDead(ScoreSheet scoreSheet) {
        // Health at or below zero counts as dead, matching HEALTH_MINIMUM.
        return scoreSheet.getHealth() <= 0;
    }

    public int getCurrentHealth(ScoreSheet scoreSheet) {
        return scoreSheet.getHealth();
    }

    /**
     * Called by the mind engine to notify of a world event occurrence.
     *
     * @param event The <code>WorldEvent</code> details.
     */
    public void processWorldEvent(WorldEvent event) {
        // Events of type 25 are subscribed but have no case here, so only the base class handles
        // them.
        super.processWorldEvent(event);

        switch (event.getType()) {
            case 12:
                handleHitEvent(event);
                break;
            case 1:
                // Only subtype 9 events whose name parameter contains "Dummy" schedule the
                // bounding-box change.
                if (event.subType == 9 && event.paramG.indexOf("Dummy") >= 0) {
                    notifyMeIn(1000, 6000, event.paramG);
                }
                break;
            case 45:
                handleZombieKill(event);
                break;
            case 15:
                enableFx(event);
                break;
        }
    }

    private void handleHitEvent(WorldEvent event) {
        // entities flagged as "wiz" are not hit.
        if (sc.getPropertyBool(event.paramH, "wiz")) {
            // Returns before any damage or score-sheet count is recorded.
            return;
        }

        int damage = 0;

        Entity entity = sc.getEntityByName(event.paramH);

        if (entity != null) {
            // if entity is other player, then apply damage...
            if (entity.isType(5)) {

                // Only type-5 entities take damage, and their position gives the base height for
                // the top-region test.
                entity.getPosition(playerPosition);

                if (event.subType == 25) {
                    damage = 40;
                    recordThrowPower(event);
                } else if (event.subType == 24) {
                    damage = 20;
                    recordThrowPower(event);

                    // did it hit the player in the top region?
                    if (event.pos[1] >= playerPosition[1] + heightThreshold) {
                        // For example, a player at height 10 hit at height 85 passes the test (85
                        // >= 10 + 70), so the damage becomes 40.
                        damage *= 2;
                        getScoreManager().getScoreSheet(event.producerEID).addNoggin();
                    }

                } else if (event.subType == 26) {
                    // Subtype 26 starts at 50 and rises to 100 on a top-region hit, which also
                    // counts a cerebellum for the thrower.
                    damage = 50;
                    recordThrowPower(event);
                    // if it hit the player in the top region, double the damage.
                    if (event.pos[1] >= playerPosition[1] + heightThreshold) {
                        damage *= 2;
                        getScoreManager().getScoreSheet(event.producerEID).addCerebellum();
                    }
                } else if (event.subType == 27) {
                    // Subtype 27 does no damage: it counts an ectoplasm hit and then either
                    // freezes a type-1 target or sends an effect event for a type-4 target.
                    getScoreManager().getScoreSheet(event.producerEID).addEctoplasm();
                    if (entity.isType(1)) {
                        // The frozen flag and idle animation last until event 4000 fires
                        // FROZEN_DURATION later and clears the flag.
                        DebugLog.debugPrint("CemeteryMission: SETTING FROZEN FROM processcollisionevent " +
                                "PLAYER_PARALYZED TRUE");
                        sc.setPropertyBoolean(entity.getEntityName(), "frozen", true);
                        sc.setPropertyString(entity.getEntityName(), "animation", "IDLE1" );
                        notifyMeIn(FROZEN_DURATION, 4000, entity.getEntityName());
                        ServerScriptUtils.frozenFX(entity.getEntityName());

                    } else if (entity.isType(4) && entity.getEntityName().indexOf("zombie") < 0) {

                        // send the FX event...
                        WorldEvent fxEvent = sc.getLocaleMind().getEmptyWorldEvent(
                                25,
                                15);

                        // The effect event carries the thrower's ID and name and the target's ID
                        // and name; type-4 targets whose names contain lowercase "zombie" get no
                        // event.
                        fxEvent.producerEID = event.producerEID;
                        fxEvent.paramA = entity.getEntityID();
                        fxEvent.paramG = sc.getEntityName(event.producerEID);
                        fxEvent.paramH = entity.getEntityName();
                        sc.getLocaleMind().disperseWorldEvent(fxEvent);

                    }
                } else if (event.subType == 5) {
                    // Subtype 5 does 10 damage, and any other subtype leaves damage at 0.
                    damage = 10;
                }
              // applyDamage runs for every subtype, even with zero damage; it takes the target ID
              // from paramB and the attacker ID from producerEID.
              applyDamage(event.paramB, event.producerEID, damage);
            }
        }
    }

    private void recordThrowPower(WorldEvent event) {
        // A charge below 20 marks a least-powerful throw and one above 34 a most-powerful throw;
        // charges from 20 to 34 mark neither, so 35 counts as most powerful and 34 counts as
        // neither.
        float charge = event.paramF;

        if (charge < 20) {
            getScoreManager().getScoreSheet(event.producerEID).setLeastPowerfulThrow(true);
        } else if (charge > 34) {
            getScoreManager().getScoreSheet(event.producerEID).setMostPowerfulThrow(true);
        }
    }

    /**
     * A message has been received telling us to remove health from the given player.
     *
     * @param maso         The player master entity id that is under attack.
     * @param sado         The player slave entity id that caused the damage to the player.
     * @param damageAmount The amount of health to remove from the player.
     */
    private boolean applyDamage(int maso, int sado, int damageAmount) {
        // Returns true only when handlePlayerDeath reports a death; missing entities, a non-player
        // target, a missing score sheet or a target already at zero health all return false
        // without changing health.
        Entity masoEntity = sc.getEntityById(maso);
        Entity sadoEntity = sc.getEntityById(sado);
        if (masoEntity != null && sadoEntity != null) {
            Log.logInfo("health bottleneck maso=" + masoEntity.getEntityName() + " sado=" + sadoEntity.getEntityName());
            if (masoEntity.isType(5)) {
                ScoreSheet scoreSheet = getScoreManager().getScoreSheet(maso);
                if (scoreSheet == null) {
                    Log.logWarning("CemeteryMission - healthBottleneck - Player " + masoEntity.getEntityName() + " does not have a ScoreSheet! Verify PLAYER and NPC scoresheets...");
                    return false;
                }
                if (scoreSheet.getHealth() <= HEALTH_MINIMUM) {
                    return false; // this player is dead, don't hurt him more.
                }

                // count the hit for the attacker, unless it is a zombie...
                if (sadoEntity.isType(5) && ! sadoEntity.getEntityName().startsWith("ExplodingZombie")) {
                    // A hit is counted only for type-5 attackers whose names do not start with
                    // "ExplodingZombie".
                    getScoreManager().getScoreSheet(sado).addHit();
                }

                // Health is removed before the death check so that handlePlayerDeath sees the new
                // value.
                scoreSheet.removeHealth(damageAmount);
                boolean died = handlePlayerDeath(maso, sado, false);

                // Check if this was a suicide...
                if( died && maso == sado )
                {
                    // When a player damages themselves and dies, the death also counts as a
                    // suicide.
                    scoreSheet.addSuicide();
                }

                // send the message...
                if (masoEntity.isType(1)) {
                    // The order matters: the remote call is opened, its two ints are written, and
                    // then it is directed at the target's client, with the new health as the
                    // second int.
                    sc.runRemoteScript( "SetHud", 7 );
                    sc.writeInt(8 );
                    sc.writeInt(scoreSheet.getHealth());
                    sc.controlClientScriptFor(maso);
                } else if (masoEntity.isType(4)) {
                    LocaleMind localeMind = sc.getLocaleMind();
                    WorldEvent hitEvent;

                    // sado's (the producer) health, or 0 if it is not a player...
                    int sadoHealth = 0;
                    // Attacker health is reported only for type-5 attackers that are not zombies;
                    // otherwise it is sent as 0.
                    if (sadoEntity.isType(5) && !sadoEntity.getEntityName().startsWith("ExplodingZombie")) {
                        sadoHealth = getScoreManager().getScoreSheet(sado).getHealth();
                    }

                    // Event type 25, subtype 10, carries both entity IDs and names, the target's
                    // remaining health, the damage and the attacker's health to the locale.
                    hitEvent = localeMind.getEmptyWorldEvent(
                            25,
                            10);

                    hitEvent.producerEID = maso;
                    hitEvent.paramA = sado;
                    hitEvent.paramB = scoreSheet.getHealth();   // maso health
                    hitEvent.paramC = damageAmount;
                    hitEvent.paramD = sadoHealth;
                    hitEvent.paramG = masoEntity.getEntityName();
                    hitEvent.paramH = sadoEntity.getEntityName();

                    localeMind.disperseWorldEvent(hitEvent);
                }
                return died;
            }
        } else {
            Log.logWarning("CemeteryMission - healthBottleneck - Damage could not be added, entity does not exist.");
        }
        return false;
    }

    private void handleZombieKill(WorldEvent event) {
        // paramG names the player who was hit and paramH names the killer; only kills by entities
        // whose names start with "ExplodingZombie" add a zombie-lover count and 50 damage.
        Entity masoEntity = sc.getEntityByName(event.paramG);
        if (masoEntity.isType(5)) {
            Entity sadoEntity = sc.getEntityByName(event.paramH);
            if (event.paramH.startsWith("ExplodingZombie")) {
                getScoreManager().getScoreSheet(masoEntity.getEntityID()).addZombieLover();
                applyDamage( masoEntity.getEntityID(), sadoEntity.getEntityID(),        // maso, sado
                        50 );   // damageAmount
            }
        }
    }
    
    private void enableFx(WorldEvent event) {
        // Sets the doFx flag on the entity that produced the type 15 event.
        Entity masoEntity = sc.getEntityById(event.producerEID);
        sc.setPropertyBoolean(masoEntity.getEntityName(), "doFx", true);
    }

    protected String formatPlayerName(String playerName) {
        // Zombie names are shown as "a Zombie" wherever the base class formats a player name.
        if (playerName.startsWith("ExplodingZombie"))
            playerName = "a Zombie";

        return playerName;
    }
}
