package media.prod.kvs.scripts.wasteball.world;

import media.prod.kvs.scripts.generic.world.AbstractShooterMission;
import media.prod.kvs.scripts.generic.world.ScoreSheet;
import media.prod.kvs.scripts.generic.world.ServerScriptUtils;

import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.WorldEvent;
import muse.locale.WorldEntryInfo;
import muse.util.Log;
import muse.util.ObjectRing;

/**
 * An implementation of AbstractShooterMission specific to Wasteball. Receives user defined
 * events and awards points based on a combination of those events.
 *
 */
public class WasteballMission extends AbstractShooterMission
{
  private static final int HEADSHOT_HEIGHT = 70;
  
  public static final int CONTAMINATION_MAXIMUM = 12;

  private static final int PUDDLE_COUNT = 8;

  private ObjectRing puddlePool = null;

  private float[] position = new float[3];
  private float[] rotation = new float[3];

  /**
   * Adds contamination to the entity and reports it.  Returns
   * true if the entity died.  Also handles self inflicted deaths.
   *
   */
  private boolean applyContamination(int producer, int entityId, int amount, boolean affectsHealth, boolean criticalEvent)
  {
    Entity prodEntity = sc.getEntityById(producer);
    Entity victimEntity = sc.getEntityById(entityId);

    if(prodEntity == null || victimEntity == null)
    {
      Log.logWarning("WasteballMission - contaminationBottleneck - Damage could not be added, entity does not exist.");
      return false;
    }

    // Only type-5 entities carry score sheets and contamination, so any other receiver is ignored.
    if(!prodEntity.isType(5))
      return false;

    ScoreSheet scoreSheet = getScoreManager().getScoreSheet(producer);

    if(scoreSheet == null)
    {
      Log.logWarning("contaminationBottleneck - Player does not have a ScoreSheet! Verify PLAYER and NPC scoresheets...");
      return false;
    }

    // Once the sheet has reached the maximum, nothing more is added or reported and false is
    // returned.
    if(scoreSheet.getContamination() >= CONTAMINATION_MAXIMUM)
      return false;

    //an important event has occurred
    if(criticalEvent && victimEntity.isType(5))
      getScoreManager().getScoreSheet(entityId).addHit();

    //update the entity's health
    scoreSheet.addContamination(amount);

    boolean dead = handlePlayerDeath(producer, entityId, affectsHealth);

    //handle self inflicted deaths
    if(dead && producer == entityId)
      scoreSheet.addSuicide();

    //handle HUD events
    if(prodEntity.isType(1))
    {
      //tell the player about the contamination
      sc.runRemoteScript("SetHud",7);
      sc.writeInt(8);
      sc.writeInt(scoreSheet.getContamination());
      sc.controlClientScriptFor(producer);
    }
    else if(prodEntity.isType(4))
    {
      //broadcast the contamination as a world event
      LocaleMind locale = sc.getLocaleMind();

      // This stays 0 when the victim is not type 5.
      int victimContamination = 0;
      if (victimEntity.isType(5)) {
        ScoreSheet ss = getScoreManager().getScoreSheet(entityId);
        victimContamination = ss.getContamination();
      }
      
      WorldEvent event = locale.getEmptyWorldEvent(25,10); 
      event.producerEID = producer;
      event.paramA = entityId;
      event.paramB = scoreSheet.getContamination();
      event.paramC = amount;
      event.paramD = victimContamination;
      event.paramG = prodEntity.getEntityName();
      event.paramH = victimEntity.getEntityName();
      locale.disperseWorldEvent(event);
    }

    return dead;
  }

  /**
   * A trap (puddle, zombie, mutant or drip) has been activated.
   * Adds contamination to the affected entity.
   */
  private void onContaminatedScriptEvent(WorldEvent event)
  {
    int contamination = 1;
    boolean bAffectsHealth = true;

    // Trap kind is found by substring of the name. Any name matching no kind keeps contamination 1
    // and still affects health.
    boolean puddle = event.paramG.indexOf("puddle") != -1;

    if(puddle)
    {
      contamination = 1;
      bAffectsHealth = false;
      getScoreManager().getScoreSheet(event.paramA).addPuddle();
    }
    else
    {
      if(event.paramG.indexOf("zombie") != -1)
      {
        contamination = 2;
      }
      else if(event.paramG.indexOf("mutant") != -1)
      {
        contamination = 3;
      }
      else if(event.paramG.indexOf("drip") != -1)
      {
        contamination = 1;
      }
      bAffectsHealth = true;
    }

    if(applyContamination(event.paramA, event.producerEID, contamination, bAffectsHealth, false))
    {
      if(puddle)
      {
        getScoreManager().getScoreSheet(event.paramA).addPuddleDeath();
        // A death in a puddle costs that player 500 points.
        getScoreManager().addPointsToPlayer(event.paramA, -500);
      }
    }
  }

  /**
   * A shower has been activated.  A clean shower resets the
   * entity's contamination and moves it to a random entry; a
   * sabotaged one contaminates the entity and rewards the saboteur.
   */
  private void onDecontaminatedScriptEvent(WorldEvent event)
  {
    ScoreSheet scoreSheet = getScoreManager().getScoreSheet(event.paramA);

    if(scoreSheet == null)
    {
      Log.logWarning("decontaminatedScriptEvent - Player does not have a ScoreSheet! Verify PLAYER and NPC scoresheets...");
      return;
    }

    int saboteur = sc.getPropertyInt(event.paramG, "saboteurID");

    // A saboteurID of 0 means the shower is clean.
    if(saboteur == 0)
    {
      scoreSheet.addShower();
      scoreSheet.resetContamination();
      WorldEntryInfo wei = sc.getLocaleMind().getRandomWorldEntry(1);
      sc.teleportEntityById(event.paramA, wei.getPosition(position), wei.getRotation(rotation), wei.getCell(), 6);

      if(sc.getEntityByName(event.paramH).isType(1))
      {
        //tell the player about the contamination
        sc.runRemoteScript("SetHud",7);
        sc.writeInt(8);
        sc.writeInt(scoreSheet.getContamination());
        sc.controlClientScriptByName(event.paramH);
      }
    }
    else
    {
      ServerScriptUtils.bloodFX(event.paramH);

      //did we shower ourself?
      if(saboteur != event.paramA)
        getScoreManager().addPointsToPlayer(saboteur, 500);

      // Clearing the mark here makes each sabotage fire only once.
      sc.setPropertyInt(event.paramG, "saboteurID", 0);

      // A sabotaged shower adds 6, which is half of 12. The player is warped only if that did not
      // kill them.
      if(!applyContamination(event.paramA, event.producerEID, CONTAMINATION_MAXIMUM/2, false, false))
      {
        WorldEntryInfo wei = sc.getLocaleMind().getRandomWorldEntry(1);
        sc.teleportEntityById(event.paramA, wei.getPosition(position), wei.getRotation(rotation), wei.getCell(), 6);
      }
    }
  }

  /**
   * A projectile has hit another entity.
   */
  private void onProjectileHit(WorldEvent event)
  {
    //wizards are not affected
    if(sc.getPropertyBool(event.paramH, "wiz"))
      return;

    // A subtype-23 hit on a shower marks the shower as sabotaged by the shooter. The shower stays
    // armed until the next decontamination clears the mark.
    if(event.paramH.indexOf("shower") != -1 && event.subType == 23)
    {
      Log.logInfo("WasteballMission: A grenade from "+event.producerEID+" has contaminated "+event.paramH);
      sc.setPropertyInt(event.paramH, "saboteurID", event.producerEID);
      ScoreSheet ss = getScoreManager().getScoreSheet(event.producerEID);
      ss.addSabotage();
    }
   
    // Subtypes not listed below keep npcMob true and apply 0 contamination.
    boolean npcMob = true;
    int contamination = 0;

    if(event.subType == 22)
    {
      contamination = 6; // 2 hits to kill a player
      npcMob = true;
    }
    else if(event.subType == 20)
    {
      contamination = 2; // 6 hits to kill a player
      npcMob = true;
    }
    else if(event.subType == 21)
    {
      contamination = 4; // 3 hits to kill a player
      npcMob = true;
    }
    else if(event.subType == 19)
    {
      contamination = 1; // 12 hits to kill a player
      npcMob = true;
    }
    else if(event.subType == 5)
    {
      contamination = 1; // 12 hits to kill a player
      npcMob = false;
    }

    Entity entity = sc.getEntityByName(event.paramH);

    if(npcMob)
    {
      if(entity != null && entity.isType(5))
      {
        entity.getPosition(position);

        // Hits whose event height is at least 70 above the entity's position count as headshots
        // and double the contamination, so 2 becomes 4.
        if(event.pos[1] >= position[1] + HEADSHOT_HEIGHT)
        {
          //we hit the NPC in the head
          Log.logInfo("WasteballMission: Hit NPC at head level.");
          contamination *= 2;
          getScoreManager().getScoreSheet(event.producerEID).addHeadshot();
        }

        ScoreSheet victimSS = getScoreManager().getScoreSheet(entity.getEntityID());

        // The first hit on a clean victim records its source as the shooter. A later hit that
        // would push the total to the maximum earns an assist for anyone but that shooter. For
        // example, 8 already plus 4 gives 12, which credits an assist.
        if (victimSS.getContamination() == 0 ) {
          // This victim hasn't been contaminated. We will assume the person who contaminated
          // them is the "shooter".

          victimSS.setShooter(event.producerEID);
        } else {
          // Already contaminated, so check if we are going to make it dead.
          // If so we are the assist

          int possibleContamination = contamination + victimSS.getContamination();

          if (possibleContamination >= CONTAMINATION_MAXIMUM ) {
            // We've just made them dead
            int idShooter = victimSS.getShooter();
            if ( idShooter != event.producerEID ) {
              // This was an assist to the original shooter
              ScoreSheet ss = getScoreManager().getScoreSheet(event.producerEID);
              ss.addAssistant();
            }
          }


        }
        
      }
    }
    else
    {
      if(entity != null && entity.isType(1))
        ServerScriptUtils.bloodFX(entity.getEntityName());
    }


    if(applyContamination(event.paramB, event.producerEID, contamination, true, npcMob))
    {
      if (npcMob == true && entity != null && entity.isType(5)) {
        if(event.subType == 22)
        {
          //entity is dead
          ScoreSheet ss = getScoreManager().getScoreSheet(event.producerEID);
          // A Sniper credit requires a subtype-22 hit that kills a type-5 entity.
          ss.addSniper();	
        }
      }
    }
  }

  public void start()
  {
    super.start();

    // The ring holds deathpuddle0 through deathpuddle7, and playerDied draws the next name from
    // it.
    puddlePool = new ObjectRing(PUDDLE_COUNT);
    for(int i = 0; i < PUDDLE_COUNT; i++)
    {  
      puddlePool.add("deathpuddle"+i);
    }

    rotation[0] = 0.0f;
    rotation[1] = 0.0f;
    rotation[2] = 0.0f;

    // stop must remove exactly these three event types.
    sc.registerForEventType(this,25,0);
    sc.registerForEventType(this,12,0);
    sc.registerForEventType(this,45,0);
  }

  public void stop()
  {
    sc.unregisterForEventType(this,25);
    sc.unregisterForEventType(this,12);
    sc.unregisterForEventType(this,45);
  }

  public void processWorldEvent(WorldEvent event)
  {
    super.processWorldEvent(event);

    switch(event.getType())
    {
      case 12:
        onProjectileHit(event);
    }
  }

  public void processScriptEvent(WorldEvent event)
  {
    super.processScriptEvent(event);

    switch(event.getSubType())
    {
      default:
        break;
      case 3:
        Log.logInfo("WasteballMission:  SCRIPT EVENT - SCRIPT_CONTAMINATED");
        onContaminatedScriptEvent(event);
        break;

      case 4:
        Log.logInfo("WasteballMission:  SCRIPT EVENT - SCRIPT_DECONTAMINATED");
        onDecontaminatedScriptEvent(event);
        break;

      case 6:
        Log.logInfo("WasteballMission:  SCRIPT EVENT - SCRIPT_SHOWER");
        if(sc.getPropertyInt(event.paramG, "saboteurID") != 0 )
        {
          String sex = sc.getPropertyString(event.paramH, "sex");
          // Any value other than "MALE" gets the female scream.
          if(sex.equals("MALE"))
            ServerScriptUtils.playSFXSound("wasteball/male_scream_shower.wav", event.paramH);
          else
            ServerScriptUtils.playSFXSound("wasteball/female_scream_shower.wav", event.paramH);

        }
        break;
    }
  }

  /**
   * Picks the next death puddle for the player to respawn at.
   */
  public void playerDied(RespawnRecord rec, boolean puddle)
  {
    if(puddle)
      rec.puddleName = (String)puddlePool.next();
  }
  
  public boolean isPlayerDead(ScoreSheet ss)
  {
  	// Contamination works as inverted health, rising from 0, and a player is dead at 12 or more.
  	return (ss.getContamination() >= CONTAMINATION_MAXIMUM);
  }
  
  public int getCurrentHealth (ScoreSheet ss)
  {
  	return ss.getContamination();
  }
  
  protected String formatPlayerName(String playerName)
  {
  	// The first match wins, so a name containing both "puddle" and "shower" maps to PUDDLE_TRAP.
  	// Zombies share the MUTANT_TRAP label.
  	if(playerName.indexOf("puddle") != -1)
      return "PUDDLE_TRAP";
    else if(playerName.indexOf("zombie") != -1)
      return "MUTANT_TRAP";
    else if(playerName.indexOf("mutant") != -1)
      return "MUTANT_TRAP";
    else if(playerName.indexOf("drip") != -1)
      return "DRIP_TRAP";
    else if(playerName.indexOf("shower") != -1)
      return "SHOWER_TRAP";
    
    return playerName;
  }
  
}
