package media.prod.kvs.scripts.generic.world;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import media.prod.kvs.scripts.GameUtil;

import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.WorldEvent;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.script.ServerMission;

public class ScoreManager
    extends ServerMission
{
    /**
     * This contains a map of integer playerIDs to scoresheets.
     */
    private Map scoreSheets = new HashMap();

    /**
     * This keeps a reference to the current leader's scoresheet.
     */
    private ScoreSheet leader = null;

    public void initialize()
    {
        Log.logInfo("\nInitializing the score manager script.\n");
    }

    /**
     * This adds a playerID and creates a scoresheet for it.
     *
     * @param player the playerID to add
     * @param highestScore to set the new scoresheet to this
     * @return true or false, depending on whether the player was added or not. If player was already
     * in the list, then return false, otherwise true.
     */
    public boolean addPlayer(int player, int highestScore)
    {
        DebugLog.debugPrint("add player " + player);
        Integer playerID = new Integer(player);

        if (scoreSheets.containsKey(playerID))
        {
            return false;
        }

        scoreSheets.put(playerID, new ScoreSheet(highestScore, player, this, sc));

        // Now that this has been added, send the full update to all.
        sendFullScorePanelToAll();

        return true;
    }

    /**
     * This removes the player from the list and the hud.
     *
     * @param player the playerID to remove.
     */
    public void removePlayer(int player)
    {
        Integer playerID = new Integer(player);

        if (scoreSheets.containsKey(playerID))
        {
            scoreSheets.remove(playerID);
        }
        if (leader != null && leader.getPlayerId() == player)
        {
            leader = null;
        }
        sendFullScorePanelToAll();
    }

    /**
     * This pushes the given player's total score onto the client.
     *
     * @param player the playerID to send the total score of.
     */
    public void sendScore(int player)
    {
        sendScore(player, getScore(player), getTotalTime(player));
    }

    public void sendScore(int playerID, int score, long time)
    {
        sc.runRemoteScript("Scores", 8);
        sc.writeString(sc.getEntityName(playerID));
        sc.writeInt(score);
        sc.writeLong(time);
        sc.sendOutputCDU();
    }

    /**
     * This adds points to the given playerID and sends the new score to the player.
     *
     * @param player the playerID to add points to.
     * @param points the number of points to add.
     * @return true if this player just took the lead.
     */
    public boolean addPointsToPlayer(int player, int points)
    {
        ScoreSheet ss = (ScoreSheet) scoreSheets.get(new Integer(player));

        if (ss != null)
        {
            ss.addPoints(points);
            sendScore(player, ss.getScore(), ss.getTotalTime());

            if(leader == null)
            {
                leader = ss;
                return true;
            }

            //They already have the lead, no need to check.
            if(ss.getPlayerId() == leader.getPlayerId())
            {
                return false;
            }

            if(ss.getScore() > leader.getScore() || (ss.getScore() == leader.getScore() && ss.getFrag() > leader.getFrag()))
            {
                leader = ss;

                // Tell the locale that this player has taken the lead.
                LocaleMind mind = sc.getLocaleMind();
                WorldEvent we = mind.getEmptyWorldEvent(25, 9);
                we.producerEID = player;
                we.paramG = sc.getEntityName(player);

                mind.disperseWorldEvent(we);

                return true;
            }
        }
        else
        {
           Log.logWarning("Trying to manipulate a player without a scoresheet!  Points are lost.");
        }

        return false;
    }

 	public String getLeader()
 	{
 		if (leader == null)
 		{
			// with every player gone there is no leader (a timed game's end finds none)
			if (scoreSheets.isEmpty())
				return null;
			leader = (ScoreSheet) scoreSheets.values().iterator().next();
 		}
 		return sc.getEntityName(leader.getPlayerId());
 	}


    public int getScore(int playerID)
    {
        return ((ScoreSheet) scoreSheets.get(new Integer(playerID))).getScore();
    }

    public long getTotalTime(int playerID)
    {
        return ((ScoreSheet) scoreSheets.get(new Integer(playerID))).getTotalTime();
    }

    public int getMaxFrags()
    {
        int f = -1;

        Iterator<ScoreSheet> it = scoreSheets.values().iterator();
        while(it.hasNext())
        {
            ScoreSheet cur = it.next();

            if(cur.getFrag() > f)
            {
                f = cur.getFrag();
            }
        }

        return f;
    }

    public ScoreSheet getScoreSheet(int player)
    {
        return (ScoreSheet) scoreSheets.get(new Integer(player));
    }

    public Collection getScoreSheets()
    {
        return scoreSheets.values();
    }

    /**
     * This takes all the scores and figures out the positions, then sends them to the appropriate
     * clients. Note that we get a count of all playerIDs in the game and not just the humans, so we check to make sure the dude
     * is in the game first.
     */
    private void sendPositions()
    {
        Iterator it = scoreSheets.keySet().iterator();

        while (it.hasNext())
        {
            int pos = 1;

            Integer p = (Integer) it.next();
            int mScore = getScore(p.intValue());
            Entity e = sc.getEntityByName(sc.getEntityName(p.intValue()));

            if(e != null && e.isType(1))
            {
                Iterator it2 = scoreSheets.values().iterator();

                while (it2.hasNext())
                {
                    ScoreSheet sheet = (ScoreSheet) it2.next();

                    if (sheet.getScore() > mScore)
                    {
                        // This person has a higher score
                        pos++;
                    }
                }

                sc.runRemoteScript("SetHud", 7);
                sc.writeInt(5);
                sc.writeInt(pos);

                DebugLog.debugPrint("send positions to " + sc.getEntityName(p.intValue()));

                sc.controlClientScriptFor(p.intValue());
            }
        }
    }

    /**
     * This builds a full score panel and sends it to ALL clients with scoresheets. This is
     * only called when data has been changed, as opposed to updated.
     */
    public void sendFullScorePanelToAll()
    {
        sc.runRemoteScript("Scores", 7);
        sc.writeInt(scoreSheets.size());

        Iterator it = scoreSheets.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            sc.writeString(sc.getEntityName(((Integer)e.getKey()).intValue()));
            sc.writeInt(((ScoreSheet)e.getValue()).getScore());
            sc.writeLong(((ScoreSheet)e.getValue()).getTotalTime());
        }

        sc.sendOutputCDU();
    }

    /**
     * Get a list of all PlayerID's currently signed up.
     * @return a list of playerID, as Integers
     */
    public List getSignedUpPlayerIDs()
    {
        List retList = new ArrayList();

        Iterator<Integer> it = scoreSheets.keySet().iterator();
        while(it.hasNext())
        {
            retList.add(it.next());
        }

        return retList;
    }

    public List getSignedUpPlayerNames()
    {
        List retList = new ArrayList();

        Iterator<Integer> it = scoreSheets.keySet().iterator();
        while(it.hasNext())
        {
            retList.add(sc.getEntityName(it.next().intValue()));
        }

        return retList;
    }

    /**
     * Reset all scores to 0.
     */
    public void resetScores()
    {
        Iterator<ScoreSheet> it = scoreSheets.values().iterator();

        while(it.hasNext())
        {
            ScoreSheet sheet = it.next();
            sheet.reset();
        }
        sendFullScorePanelToAll();
    }

    public void sendHighScore()
    {
    	if ( GameUtil.isConnectedToDatabase() )
    	{
    		List idList = getSignedUpPlayerIDs();
			
			// Get the list of players.
			List scoreData = new ArrayList();
			
			for(int i=0;i<idList.size();i++)
			{
				int cur = ((Integer)idList.get(i)).intValue();
				Entity player = sc.getEntityById(cur);
				
				if(player.isType(1))
				{
					String playerName = player.getEntityName();
					int score = getScore(cur);
					long time = getTotalTime(cur);
					
					PlayerScoreData data = new PlayerScoreData();
					data.name = playerName;
					data.score = score;
					data.time = time/1;
					
					scoreData.add(data);
				}
			}
			
			try 
			{
				KvsScorePost.getInstance().postScore( scoreData );
			} 
			catch (IOException e) 
			{
				Log.logWarningException("Error posting score", e);
			}
    	}
    }    
}
