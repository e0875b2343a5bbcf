/*
 * Static helpers a server script uses to run a round: resetGame restores every signed-up entity to
 * a playable state, freezeGame locks them, and quitGame freezes them, sends medals and then tells
 * clients to show the end screen. bloodFX, frozenFX, stopFrozenFX and the two sound methods build
 * remote-script messages. Each one starts with runRemoteScript, adds a fixed series of write calls
 * that make up the payload, and ends with sendOutputCDU or controlClientScriptByName, so the
 * writes must stay in that order. Entities are found through the Integer IDs held by the
 * ScoreManager script.
 */
package media.prod.kvs.scripts.generic.world;

import java.util.List;

import muse.entity.Entity;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.script.ServerScript;

public class ServerScriptUtils extends ServerScript 
{
// The interfaces of the script
  
  public static void resetGame()
  {
      Log.logInfo("**********NEW GAME STARTING!!!");

      // The locale name picks the behaviour class given to AI entities. Residence, wasteball and
      // cemetery must match in full, ignoring case, while any name starting with "supermarket"
      // matches case-sensitively. Any other name leaves defaultAI null.
      String locationName = sc.getLocaleName();

      String defaultAI = null;

      Log.logInfo("ServerScriptUtils: Loading AI scripts for " + locationName);

      if (locationName.equalsIgnoreCase("residence"))
          defaultAI = "media.prod.kvs.ai.residence.BehavResidence";
      else if (locationName.equalsIgnoreCase("wasteball"))
          defaultAI = "media.prod.kvs.ai.wasteball.BehavWasteball";
      else if (locationName.equalsIgnoreCase("cemetery"))
          defaultAI = "media.prod.kvs.ai.cemetery.BehavCemetery";
      else if (locationName.startsWith("supermarket"))
          defaultAI = "media.prod.kvs.ai.supermarket.BehavSupermarket";

      ScoreManager scoreManager = (ScoreManager) sc.getScript("ScoreManager");

      // Scores are reset first, and the loop then works on the IDs the ScoreManager reports
      // afterwards.
      scoreManager.resetScores();

      List players = scoreManager.getSignedUpPlayerIDs();

      for (int i = 0; i < players.size(); i++)
      {
          // The raw list holds Integer entity IDs, which are unboxed before the lookup.
          Entity entity = sc.getEntityById(((Integer) players.get(i)).intValue());

          String entityName = entity.getEntityName();

          // non-player entities get the location's AI behaviour
          if (entity.isType(4))
          {
              sc.setPropertyString(entityName, "behaviour", defaultAI);
          }

          sc.setPropertyBoolean(entityName, "damageable", true);
          // resetAmmo also changes the entity's current item, not just ammo counts.
          resetAmmo(entity);
          // Both the engine-level frozen state and the "frozen" property are cleared, mirroring
          // freezeGame, which sets both.
          sc.setFrozen(entityName, false);
          DebugLog.debugPrint("ServerScriptUtils: SETTING FROZEN FROM resetGame FALSE");
          sc.setPropertyBoolean(entityName, "frozen", false);
      }
  }

  public static void freezeGame()
  {
      ScoreManager scoreManager = (ScoreManager) sc.getScript("ScoreManager");
      List players = scoreManager.getSignedUpPlayerIDs();

      for (int i = 0; i < players.size(); i++)
      {
          Entity entity = sc.getEntityById(((Integer) players.get(i)).intValue());

          if (entity.isType(4))
          {
              // An empty behaviour string replaces the AI class assigned in resetGame, and damage
              // is switched off further down.
              sc.setPropertyString(entity.getEntityName(), "behaviour", "");
          }

          DebugLog.debugPrint("ServerScriptUtils: SETTING FROZEN FROM freezeGane TRUE");
          sc.setFrozen(entity.getEntityName(), true);
          sc.setPropertyBoolean(entity.getEntityName(), "frozen", true);
          sc.setPropertyBoolean(entity.getEntityName(), "damageable", false);
      }
  }

  public static void quitGame()
  {
      // Entities are frozen first, then medals go out, and the end-screen message is sent last.
      freezeGame();

      sendMedals();

      // send the game end screen  
      sc.runRemoteScript("SetHud", 7);
      sc.writeInt(7);
      sc.sendOutputCDU();
  }
  
  public static void sendMedals()
  {
      KVSGame gameScript = (KVSGame)sc.getScript("KVSGame");
      AbstractMedalScript medalScript = (AbstractMedalScript)sc.getScript("MedalScript");

      // If either script is missing, no medals are sent and no error is raised. Medals go to the
      // KVSGame player queue, not to the ScoreManager list.
      if (gameScript != null && medalScript != null)
      {
	  List list = gameScript.getPlayerQueue();

	  for (int i = 0; i < list.size(); i++)
	  {
		  int id = ((Integer) list.get(i)).intValue();
		  medalScript.sendMedals(id);
	  }
      }
  }

  public static void bloodFX(String entityName)
  {
      // bloodFX and frozenFX both write an int, two longs and four floats, and deliver the message
      // only to the named entity's client; frozenFX differs only in the values.
      sc.runRemoteScript("SpecialEffects", 2);
      sc.writeInt(3);
      sc.writeLong(600);
      sc.writeLong(200);
      sc.writeFloat(1.0f);
      sc.writeFloat(0.35f);
      sc.writeFloat(0.35f);
      sc.writeFloat(0.50f);
      sc.controlClientScriptByName(entityName);
  }
  
  public static void frozenFX(String entityName)
  {
      sc.runRemoteScript("SpecialEffects", 2);
      sc.writeInt(3);
      sc.writeLong(6000);
      sc.writeLong(1);
      sc.writeFloat(1.0f);
      sc.writeFloat(1.0f);
      sc.writeFloat(1.0f);
      sc.writeFloat(0.5f);
      sc.controlClientScriptByName(entityName);
  }
  
  public static void stopFrozenFX(String entityName)
  {
      sc.runRemoteScript("SpecialEffects", 2);
      // Only the int is written here, with no longs or floats after it.
      sc.writeInt(4);
      sc.controlClientScriptByName(entityName);
  }

  public static void startBackgroundMusic(String filename,String who)
  {
      // Music and SFX messages share one layout: file name, source name, priority, volume and a
      // type byte. Here the source is the caller's who argument, and the message goes out through
      // sendOutputCDU.
      int priority = 3;
      float volume = 1.0f;
      byte midi = 2;
      sc.runRemoteScript("ControlSound", 2);
      sc.writeString(filename);
      sc.writeString(who);
      sc.writeInt(priority);
      sc.writeFloat(volume);
      sc.writeByte(midi);
      sc.sendOutputCDU();
  }

  public static void playSFXSound(String filename,String entityName)
  {
      int priority = 1;
      float volume = 1.0f;
      byte sfx = 1;
      sc.runRemoteScript("ControlSound", 2);
      sc.writeString(filename);
      // The source name is fixed to this class rather than taken from the caller.
      sc.writeString("ServerScriptUtils");
      sc.writeInt(priority);
      sc.writeFloat(volume);
      sc.writeByte(sfx);

      // A null entity name sends the sound through sendOutputCDU; otherwise it goes only to that
      // entity's client.
      if ( entityName == null )
        sc.sendOutputCDU();
      else
        sc.controlClientScriptByName(entityName);
  }
  
  public static void resetAmmo( Entity player )
  {
		if ( player != null )
		{
			// Every inventory item first gets initialAmmo 0. Items whose names start with
			// wpn_pellet or wpn_flesh then get 2 and become the current item, so when both are
			// held, the one later in inventory order ends up current.
			for ( int i = 0; i < player.getInventoryCount(); ++i )
			{
				sc.setPropertyInt(player.getInventoryItem(i).getEntityName(), "initialAmmo", 0);

				if ( player.getInventoryItem(i).getEntityName().startsWith("wpn_pellet") )
				{
					sc.setPropertyInt(player.getInventoryItem(i).getEntityName(), "initialAmmo", 2);
					sc.setCurrentItem(player.getEntityName(), player.getInventoryItem(i).getEntityName());
				}
				else if ( player.getInventoryItem(i).getEntityName().startsWith("wpn_flesh") )
				{
					sc.setPropertyInt(player.getInventoryItem(i).getEntityName(), "initialAmmo", 2);
					sc.setCurrentItem(player.getEntityName(), player.getInventoryItem(i).getEntityName());
				}
			}
		}
		else
			Log.logWarning("WasteballMission - could not reset inventory, entity not found." );
  }

  /**
   * The private constructor limits the class to its static methods.
   */
  private ServerScriptUtils() // can't be instantiated
  {
  }
  
}
