/*
 * Runs the server side of a shooter match. start picks either a frag limit or a time limit in
 * minutes, kills come in through handlePlayerDeath, and respawns and game endings run as timers
 * that notifyMeIn feeds back into processScheduledEvent. A death marks the victim dead, may award
 * the killer a frag and 500 points, may play a voice over, and schedules respawnPlayer. Game end
 * chains timers 105, 106 and 108 to show the leader, tear down and restart. Subclasses decide when
 * a score sheet means death and what health to show, and may attach a puddle to a respawn.
 */
package media.prod.kvs.scripts.generic.world;

import java.util.List;
import java.util.Random;

import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.WorldEvent;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.TimeKeeper;
import muse.util.script.ServerMission;

public abstract class AbstractShooterMission extends ServerMission
{
	/**
	 * Delays passed to notifyMeIn, in milliseconds like the timed limit: respawn wait, leader
	 * camera before the winner voice over, and game end before teardown.
	 */
	private static final long respawnDelay = 3500;
	private static final long leaderCameraDelay = 1500;
	private static final long gameEndDelay = 6000;
	private final long voiceOverCooldown = 2500;
	
	private ScoreManager scoreManager = null;
	private boolean pointsAwarded;
	/**
	 * -1 means unused; start leaves exactly one of fragLimit and timeLimit set to the configured
	 * limit.
	 */
	private int fragLimit = -1;
	private int timeLimit = -1;
	/**
	 * Shared across all kills, so killer voice overs play at most once per voiceOverCooldown.
	 */
	private long lastVoiceOverTime = 0;
	/**
	 * Reset by start and by the restart timer; endGame measures elapsed time for frag games from
	 * it.
	 */
	private long gameStartTime = 0;
	private Random random = new Random();
    private float[] puddlePosition = new float[3];
    private float[] puddleRotation = new float[3];

	public void start()
	{
		scoreManager = (ScoreManager)sc.getScript("ScoreManager");
		pointsAwarded = false;
		gameStartTime = TimeKeeper.getGameTime();
		
		// Any game type other than FRAG is treated as timed, and _gameTypeLimit then means
		// minutes, e.g. 5 gives a 300000 ms end timer.
		if(PropertiesManager.getStringProperty("kvs_game_properties", "_gameType").equalsIgnoreCase("FRAG"))
		{
			fragLimit = PropertiesManager.getIntProperty("kvs_game_properties", "_gameTypeLimit");
			timeLimit = -1;
		}
		else
		{
			timeLimit = PropertiesManager.getIntProperty("kvs_game_properties", "_gameTypeLimit");
			fragLimit = -1;
			notifyMeIn(timeLimit*60000L, 103, null);
		}
	}
	
	protected ScoreManager getScoreManager()
	{
		return scoreManager;
	}
	
	public void processWorldEvent(WorldEvent event)
	{	
		switch(event.getType())
		{
			case 25:
				processScriptEvent(event);
		}
	}
	

	/**
	 * The HUD cases send only to entities of type 1, addressed by the name in paramH; the leader
	 * case broadcasts and is skipped when the leader has no character profile.
	 */
	public void processScriptEvent(WorldEvent event)
	{	
		switch ( event.getSubType() )
		{
			case 1:
				Log.logInfo("ShooterMission:  SCRIPT EVENT - SCRIPT_NEW_AMMO");
				if (sc.getEntityByName(event.paramH).isType(1))
				{
					sc.runRemoteScript("SetHud", 7);
					sc.writeInt(9);
					sc.writeInt(event.paramA);
					sc.controlClientScriptByName(event.paramH);
				}
				break;
			case 5:
				Log.logInfo("ShooterMission:  SCRIPT EVENT - SCRIPT_NEW_WEAPON");
				if (sc.getEntityByName(event.paramH).isType(1))
				{
					sc.runRemoteScript("SetHud", 7);
					sc.writeInt(9);
					sc.writeInt(event.producerEID);
					sc.controlClientScriptByName(event.paramH);
				}
				break;
			case 9:
				{
					Log.logInfo("ShooterMission:  SCRIPT EVENT - SCRIPT_NEW_LEADER");
					String leaderName = event.paramG;
					KVSGame game = (KVSGame)sc.getScript("KVSGame");
					String characterName = game.getCharacterNameProfile(leaderName);
					if (characterName != null)
					{
						int voiceProfile = game.getVoiceOverProfile(leaderName);
						sc.runRemoteScript("ControlVoiceOver", 8);
						sc.writeInt(3);
						sc.writeString(characterName);
						sc.writeInt(voiceProfile);
						sc.sendOutputCDU();
					}
					break;
				}
			case 11:
				Log.logInfo("ShooterMission:  SCRIPT EVENT - SCRIPT_AMMO_FULL");
				if (sc.getEntityByName(event.paramH).isType(1))
				{
					sc.runRemoteScript("SetHud", 7);
					sc.writeInt(11);
					sc.writeString("FULL_AMMO");
					sc.writeBoolean(true);
					sc.controlClientScriptByName(event.paramH);		
				}
				break;
		
		}
	}
	
	/**
	 * Timer ids come from this class's own notifyMeIn calls: 101 from a death, 103 from the time
	 * limit, 105 and 106 from endGame, and 108 from 106.
	 */
	public void processScheduledEvent(int eventID, Object data)
	{
		switch (eventID)
		{
			case 101:
				Log.logInfo("ShooterMission - Timer event TIMER_PLAYER_RESPAWNED for " + ((RespawnRecord)data).entityName);
				respawnPlayer((RespawnRecord)data);
				break;
			case 103:
				Log.logInfo("ShooterMission - Timer event TIMER_GAME_ENDED.");
				endGame();
				break;
			case 105: 
			{
				Log.logInfo("ShooterMission - playing winner's voice over");
				KVSGame game = (KVSGame)sc.getScript("KVSGame");
				String characterName = game.getCharacterNameProfile((String)data);
				if (characterName != null)
				{
					int voiceProfile = game.getVoiceOverProfile((String)data);
					sc.runRemoteScript("ControlVoiceOver", 8);
					sc.writeInt(4);
					sc.writeString(characterName);
					sc.writeInt(voiceProfile);
					sc.sendOutputCDU();
				}			
				break;
			}
			// Turns the leader camera off and quits the game, then restarts 12 seconds later under
			// 108.
			case 106:
				KVSGame game = (KVSGame)sc.getScript("KVSGame");
				game.enableExternalCamera((String)data, false);
				ServerScriptUtils.quitGame();
				notifyMeIn(12000L, 108, null);
				break;
			case 108:
				ServerScriptUtils.resetGame();
				sc.runRemoteScript("SetHud", 7);
				sc.writeInt(19);
				sc.writeLong(TimeKeeper.getGameTime());
				sc.sendOutputCDU();	
				// Restarting the clock here keeps a later frag game's recorded lap measured from
				// the restart.
				gameStartTime = TimeKeeper.getGameTime();
				// A frag game keeps its previous fragLimit; only a timed game re-arms its end
				// timer.
				if(!PropertiesManager.getStringProperty("kvs_game_properties", "_gameType").equalsIgnoreCase("FRAG"))
				{
					timeLimit = PropertiesManager.getIntProperty("kvs_game_properties", "_gameTypeLimit");
					fragLimit = -1;
					notifyMeIn(timeLimit*60000L, 103, null);
				}
				break;
		}
	}
	
	/**
	 * Returns false without side effects when the victim has no score sheet or the subclass says
	 * it is not dead; otherwise it runs the whole death sequence and returns true.
	 */
	protected boolean handlePlayerDeath(int playerEID, int killerEID, boolean suicide)
	{
		//verify if the player is really dead
		ScoreSheet sheet = scoreManager.getScoreSheet(playerEID);
	
		if(sheet == null)
		{
			Log.logWarning("verifyPlayerDeath - Player does not have a ScoreSheet! Verify PLAYER and NPC scoresheets...");
			return false;
		}
		
		if(isPlayerDead(sheet))
		{
			Entity entity = sc.getEntityById(playerEID);
			entity.setIsAlive(false);
			boolean isSelfKill = (playerEID == killerEID);
			Entity killerEntity = sc.getEntityById(killerEID);
			// Cleared on every death so the voice-over check below sees only this kill's award.
			pointsAwarded = false;
			
			//a frag is only awarded when another entity of type 5, not an exploding zombie, made the kill
			if (killerEntity != null && killerEntity.isType(5) && 
			   (playerEID != killerEID) && (!killerEntity.getEntityName().startsWith("ExplodingZombie")))
			{
				scoreManager.getScoreSheet(killerEID).addFrag();
				pointsAwarded = scoreManager.addPointsToPlayer(killerEID, 500);
				// With a limit of 10, the kill that brings the top frag count to 10 ends the game,
				// and the rest of the death handling still runs.
				if(fragLimit!=-1 && fragLimit <= scoreManager.getMaxFrags())
					endGame();
			}
			String playerName = sc.getEntityName(playerEID);
			Entity player = sc.getEntityByName(playerName);
			LocaleMind localeMind = sc.getLocaleMind();
			// Dispersed as type 25, subtype 7, with the killer as producer and the victim's id and
			// name, so other listeners learn of the kill.
			WorldEvent snapshotEvt = localeMind.getEmptyWorldEvent(25, 7);
			snapshotEvt.producerEID = killerEID;
			snapshotEvt.paramA = playerEID;
			snapshotEvt.paramG = sc.getEntityName(killerEID);
			snapshotEvt.paramH = playerName;
			localeMind.disperseWorldEvent(snapshotEvt);
			if (player.isType(1))
			{
				sc.setPropertyBoolean(playerName, "frozen", true);
				sc.setPropertyBoolean(playerName, "loop", false);
				sc.setPropertyString(playerName, "animation", "DIEC");
	
				sc.runRemoteScript("SpecialEffects", 2);
				sc.writeInt(1);
				sc.controlClientScriptByName(playerName);
			}
			String killerName = localeMind.getEntityName(killerEID);
			if (!isSelfKill)
			{
				long now = TimeKeeper.getGameTime();
				// Only results 2, 3 or 4 pass the voice-over check below.
				int randomNum = Math.abs(random.nextInt()) % 5;
			
				//voice over management.  Player speaks the voice over if it didn't earn any points
				if (!pointsAwarded && ((now - lastVoiceOverTime) > voiceOverCooldown) && randomNum > 1)
				{
					lastVoiceOverTime = now;
					KVSGame game = (KVSGame)sc.getScript("KVSGame");
					String characterName = game.getCharacterNameProfile(killerName);
					if (characterName != null)
					{
						int voiceProfile = game.getVoiceOverProfile(killerName);
						int voiceID = game.getRandomVoice();
						sc.runRemoteScript("ControlVoiceOver", 8);
						sc.writeInt(2);
						sc.writeInt(voiceID);
						sc.writeString(characterName);
						sc.writeInt(voiceProfile);
						sc.writeInt(killerEID);
						sc.sendOutputCDU();
					}
				}
			}
			
			//turn off the players collision
			sc.setPropertyInt(playerName, "collisionType", 0);
			// playerDied runs before the timer is armed, so an override can set puddleName before
			// respawnPlayer reads it.
			RespawnRecord respawnInfo = new RespawnRecord();
			respawnInfo.entityName = playerName;
			playerDied(respawnInfo, suicide);

			notifyMeIn(respawnDelay, 101, respawnInfo);
			sc.runRemoteScript("SetHud", 7);
			sc.writeInt(12);
			// The HUD death message tells self-kills apart and names the killer through the
			// overridable formatPlayerName.
			sc.writeString((isSelfKill) ? "SELF_DEATH" : "PLAYER_DEATH");
			sc.writeString(playerName);
			sc.writeString(formatPlayerName(killerName));
			sc.writeBoolean(true);
			sc.sendOutputCDU();
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Hook for subclasses to change how the killer's name appears in the HUD death message; by
	 * default it is unchanged.
	 */
	protected String formatPlayerName(String playerName)
    {
		return playerName;
    }
    
	private void endGame()
	{
		//find the leader, show him with the external camera and play his voice over
		KVSGame game = (KVSGame)sc.getScript("KVSGame");
		String leaderName = scoreManager.getLeader();
		// The game is frozen before the end timers are scheduled; timer 106 is armed even when
		// there is no leader and gets a null name.
		ServerScriptUtils.freezeGame();
		if (leaderName != null)
		{
			game.enableExternalCamera(leaderName, true);
			notifyMeIn(leaderCameraDelay, 105, leaderName);
		}
		notifyMeIn(gameEndDelay, 106, leaderName);
		long gameTime;
		// A frag game records the time elapsed since its start or last restart; a timed game records
		// its full limit.
		if(timeLimit== -1)
			gameTime = TimeKeeper.getGameTime() - gameStartTime;
		else
			gameTime = timeLimit*60*1000;	//minutes*sec*millsec
			
		// Every signed-up player gets a lap of the same length before the high scores go out.
		List playerList = scoreManager.getSignedUpPlayerIDs();
		for(int i = 0; i<playerList.size(); i++)
		{
			int playerEID = ((Integer)playerList.get(i)).intValue();
			scoreManager.getScoreSheet(playerEID).addLap(gameTime);
		}
		scoreManager.sendHighScore();
	}
	
	public abstract boolean isPlayerDead(ScoreSheet sheet);
	public abstract int getCurrentHealth(ScoreSheet currentSheet);
	/**
	 * Empty by default.
	 */
	public void playerDied(RespawnRecord respawnInfo, boolean suicide)
	{
	}
	
	/**
	 * Runs from timer 101 and undoes the death: marks the player alive, resets health and
	 * contamination, restores collision type 3, unfreezes and resets the entity.
	 */
	protected void respawnPlayer(RespawnRecord respawn)
	{
        String playerName = respawn.entityName;
        int playerEID = sc.getEntityIdByName(playerName);

		Entity player = sc.getEntityByName(playerName);
		player.setIsAlive(true);
        String puddleContainer = null;
        Entity puddle = null;
        if(respawn.puddleName != null)
        {
            puddle = sc.getEntityByName(respawn.puddleName);
			if(puddle != null)
			{
				// The position is read before resetEntity runs, so it is the spot the player held
				// when the timer fired; the puddle is dropped if the player would not fit there.
				player.getPosition(puddlePosition);
				puddleContainer = sc.getLocaleMind().getCellName(player.getCellID());
				puddle.getRotation(puddleRotation);
				if(! sc.getLocaleMind().doesEntityFit(player, puddlePosition, false))
				{
					Log.logInfo("ShooterMission - puddle does not fit.");
					puddle =  null;
				}
				else
					Log.logInfo("ShooterMission - puddle fits.");
			}
        }

		//reset contamination and health
		ScoreSheet sheet = scoreManager.getScoreSheet(playerEID);
		sheet.resetContamination();
		sheet.resetHealth();
		
		sc.setPropertyInt(playerName, "collisionType", 3);
		sc.setFrozen(playerName, false);
		sc.resetEntity(playerName, null);
		// Type 4 entities get a type 25, subtype 8 world event naming themselves; type 1 entities
		// instead get HUD command 8 with their current health.
		if(player.isType(4))
		{
			LocaleMind localeMind = sc.getLocaleMind();
			WorldEvent snapshotEvt = localeMind.getEmptyWorldEvent(25, 8);
			snapshotEvt.producerEID = playerEID;
			snapshotEvt.paramG = playerName;
			snapshotEvt.paramH = playerName;
			localeMind.disperseWorldEvent(snapshotEvt);
		}
		else if(player.isType(1))
		{
			//set hud to show player health
			sc.runRemoteScript("SetHud", 7);
			sc.writeInt(8);
			sc.writeInt(getCurrentHealth(sheet));
			sc.controlClientScriptByName(playerName);
		}
       
        // The puddle moves to the saved position and the cell that held the player, is shown
        // again, and has its countdown set to 60000.
        if(puddle != null)
        {
			Log.logInfo("ShooterMission - Teleporting puddle.");
			sc.teleportEntityByName(puddle.getEntityName(), puddlePosition, puddleRotation, puddleContainer, 2L);
			//show the puddle
            sc.setPropertyBoolean(puddle.getEntityName(), "hidden", false);
            //reset countdown
            sc.setPropertyInt(puddle.getEntityName(), "countdown", 60000);
        }
		ServerScriptUtils.resetAmmo(player);
	}	
	
	/**
	 * Passed as timer data from the death to the respawn; entityName is always set, and puddleName
	 * only when a playerDied override sets it.
	 */
	public class RespawnRecord
	{
		public String  entityName = null;
		public String  puddleName = null;
	}
}
