/*
 * Server-side script for the residence level. On start it registers for three world event types,
 * caches the ScoreManager, starts the level music, sends a SetHud remote message and records the
 * start time. processWorldEvent routes trigger events (the vault opening ends the game),
 * trap-trigger events (points and a blood effect) and script events. processScriptEvent splits
 * script events into hamper destruction, trap destruction, pill pickups and being caught. Scores
 * build up on per-player score sheets and are pushed out with sendScore. Game end schedules class
 * 100, which processScheduledEvent turns into a quit.
 */
package media.prod.kvs.scripts.residence.world;

import media.prod.kvs.entity.KVSTrap;
import media.prod.kvs.entity.KvsEntityUtil;
import media.prod.kvs.scripts.generic.world.ScoreManager;
import media.prod.kvs.scripts.generic.world.ScoreSheet;
import media.prod.kvs.scripts.generic.world.ServerScriptUtils;

import muse.entity.WorldEvent;
import muse.locale.WorldEntryInfo;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.script.ServerMission;

public class ResidenceMission extends ServerMission
{

  /**
   * Index 3 holds the mission start time as a float and is read back when the vault opens to
   * compute the finishing time. The same array is also passed to getPosition when a caught player
   * is teleported.
   */
  private float[] positionBuffer = new float[4];
  private float[] rotationBuffer = new float[3];

  private static final String levelMusic = "residence/music/residence_level_music.mp3";

  /**
   * Stays null until start() runs, and every event handler dereferences it, so events must not be
   * processed before start.
   */
  private ScoreManager scoreManager = null;

  public ResidenceMission()
  {
  }

  public void start()
  {
    Log.logInfo("ResidenceMission: Script Started");
    sc.registerForEventType(this, 5, 0);
    sc.registerForEventType(this, 25, 0);
    sc.registerForEventType(this, 3, 0);

    scoreManager = (ScoreManager)sc.getScript ("ScoreManager");

    // Start playing the music
    ServerScriptUtils.startBackgroundMusic (levelMusic, "ResidenceMission");

    // Each remote SetHud call is followed by its payload writes, and the payload goes out with
    // sendOutputCDU.
    sc.runRemoteScript("SetHud", 7);
    sc.writeInt(6);
    sc.writeBoolean(true);
    sc.sendOutputCDU();

    // This game time is the reference from which the player's time is measured when the vault
    // opens.
    positionBuffer[3] = TimeKeeper.getGameTime();
  }

  public void processWorldEvent (final WorldEvent event)
  {
    switch (event. getType ())
    {
    case 3:
      DebugLog.debugPrint ("received trigger event " + event);
      // paramB is the entity that hit the trigger. Only a key holder ends the game; every other
      // trigger event is just logged.
      if (KvsEntityUtil.hasVaultKey(sc.getEntityById(event.paramB)))
      {
        DebugLog.debugPrint("GAME OVER");

        sc.runRemoteScript("SetHud", 7);
        sc.writeInt (11);
        sc.writeString ("RESIDENCE_VAULT_OPENED");
        sc.writeBoolean (false);
        sc.sendOutputCDU();

        sc.runRemoteScript("SetHud", 7);
        sc.writeInt (101);
        sc.sendOutputCDU();

        // Add time to players score sheet
        ScoreSheet playerScoreSheet = scoreManager.getScoreSheet(event.paramB);
        // Elapsed time since start: for example, a start value of 10000 and a current game time of
        // 250000 give a lap of 240000.
        playerScoreSheet.addLap (TimeKeeper.getGameTime() - (long)positionBuffer[3]);

        // Send high score
        scoreManager.sendHighScore();

        // Finish game in 3 seconds
        notifyMeIn (3000, 100, null);
      }
      break;
    case 5:
      // For trap triggers, paramA is the player and producerEID is the trap. The trap's
      // triggeredPoints value is added to the player's score, and the new score is sent out.
      ScoreSheet playerScores = scoreManager.getScoreSheet(event.paramA);
      KVSTrap trap = (KVSTrap) sc.getEntityByName(sc.getEntityName (event. producerEID));

      playerScores.addPoints(trap.triggeredPoints());
      scoreManager.sendScore(event.paramA);
      // The blood effect is shown only for traps whose name starts with the bear trap or dart
      // trigger prefix, and it uses paramH.
      if ((event.paramG. startsWith("hs_trap_beartrap")) || (event.paramG. startsWith("hs_trap_darttrigger")))
      {
        Log.logInfo("Blood FX");
        ServerScriptUtils.bloodFX (event.paramH);
      }
      break;
    case 25:
        Log.logInfo("ResidenceMission:  SCRIPT EVENT");
        processScriptEvent (event);
        break;
    }
  }

  public void processScheduledEvent (int eventClass, Object eventData)
  {
    switch (eventClass)
    {
    case 100: // Quit game
      Log.logInfo("ResidenceMission exiting...");
      ServerScriptUtils.quitGame();
      // After quitGame, the handler schedules class 100 again in 1000 ms, so the quit repeats
      // every second for as long as the script keeps receiving it.
      notifyMeIn (1000, 100, null);
      break;
    }
  }

  public void processScriptEvent (final WorldEvent event)
  {
    switch (event. getSubType ())
      {
      // Only objects named with the hamper prefix count toward the hamper total. The HUD message
      // with paramA is sent for every subtype-1 event, to the entity named by paramB, through
      // controlClientScriptByName.
      case 1:
          // A hamper was destroyed, so add it to score sheet.
          if (event.paramG.startsWith("hs_obj_hamper"))
          {
            ScoreSheet playerScoreSheet = scoreManager.getScoreSheet(event.paramB);
            playerScoreSheet.addHamper();
          }

          Log.logInfo ("ResidenceMission: Refreshing HUD since autoSwitchWeapon is ON");
          sc.runRemoteScript("SetHud", 7);
          sc.writeInt (9);
          sc.writeInt (event.paramA);
          sc.controlClientScriptByName(sc.getEntityName (event.paramB));
        break;
      case 2:
        // Here producerEID is the player and paramA is the trap, the reverse of the trap-trigger
        // case. Every destroyed trap counts as deactivated, and cameras are counted a second time
        // in the camera counter.
        scoreManager.getScoreSheet(event.producerEID).addDeactivated();

        //Check to see if they destroyed a camera...
        if (event.paramG.startsWith("hs_trap_camera"))
        {
            scoreManager.getScoreSheet(event.producerEID).addCamera();
        }

        Log.logInfo("ResidenceMission: Trap has been destroyed...  Adding points.");
        KVSTrap trap = (KVSTrap) sc.getEntityByName(sc.getEntityName (event. paramA));
        scoreManager.getScoreSheet(event.producerEID).addPoints(trap.deactivatePoints());
        scoreManager.sendScore(event.producerEID);

        break;
      case 13:
          scoreManager.getScoreSheet(event.paramA).addPills();
          break;
      case 12:
        // Being caught increments the caught counter and subtracts 1000 points, so a score of 2500
        // becomes 1500. The player is then moved to a random entry of type 1, and both NPCs are
        // sent to fixed entries with the residence behaviour set.
        ScoreSheet playerScores = scoreManager.getScoreSheet(event. paramA);
        playerScores.addCaught();

        // Deduct points for being caught.
        playerScores.addPoints(-1000);
        scoreManager.sendScore(event.paramA);

        sc.runRemoteScript("SetHud", 7);
        sc.writeInt (100);
        sc.sendOutputCDU();

        // Move player to a new location.
        WorldEntryInfo entry = sc.getLocaleMind().getRandomWorldEntry(1);
        sc.teleportEntityById(event. paramA, entry.getPosition(positionBuffer),
                entry.getRotation(rotationBuffer), entry.getCell(), 2);

        // Send out the NPCs..
        sc.teleportEntityToEntry("npc01", "tport_npc01_ffhall2");
        sc.setPropertyString("npc01", "behaviour", "media.prod.kvs.ai.residence.BehavResidence");

        sc.teleportEntityToEntry("npc02", "tport_npc02_ffhall2");
        sc.setPropertyString("npc02", "behaviour", "media.prod.kvs.ai.residence.BehavResidence");

        break;
      }
  }
}
