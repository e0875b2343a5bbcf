/*
 * Keeps one player's tallies: score, counters, health, award flags and lap times. ScoreManager
 * keeps one sheet per player id and compares score, then frag count, to pick the leader. It also
 * reads the score and total time for score panels and posting. reset() zeroes every tally and
 * flag, empties the laps and sets health back to 100.
 */
package media.prod.kvs.scripts.generic.world;

import java.util.ArrayList;
import java.util.List;

import muse.server.ServerScriptController;
import muse.util.Log;

public class ScoreSheet
{
    private int playerId;

    private ScoreManager manager;
    private ServerScriptController context;

    /**
     * The score may be seeded with a starting value and moved by any signed amount; it has no
     * bounds.
     */
    private int score = 0;
    private int deactivated = 0;
    private int pills = 0;
    private int caught = 0;
    private int hamper = 0;
    private int camera = 0;
    private int contamination = 0;
    private int bullet = 0;
    private int hit = 0;
    private int puddle = 0;
    private int puddleDeath = 0;
    private int taunt = 0;
    private int shower = 0;
    private int sabotage = 0;
    private int suicide = 0;
    private int headshot = 0;
    private int frag = 0;
    private int sniper = 0;
    private int shooter = 0;
    private int assistant = 0;
    /**
     * removeHealth has no floor: 100 minus 30 and then 80 gives -10 until resetHealth restores
     * 100.
     */
    private int health = 100;
    private int cerebellum = 0;
    private int noggin = 0;
    private int ectoplasm = 0;
    private int zombieLover = 0;
    private boolean mostPowerfulThrow = false;
    private boolean leastPowerfulThrow = false;

    /**
     * Holds the Long lap times; getTotalTime sums them.
     */
    private List laps = new ArrayList();

    private int activatedPoints = 0;
    private int activated = 0;
    private int triggered = 0;

    private boolean sundayDriver = false;

    /**
     * reset() runs first, so the seeded score below survives it: ScoreSheet(50, 7, ...) starts at
     * score 50, health 100 and no laps. reset() only touches tallies and laps, which are already
     * built when the constructor runs, so the unset manager and context fields don't affect it.
     */
    public ScoreSheet(int highestScore, int player, ScoreManager s, ServerScriptController sc)
    {
        Log.logInfo("ScoreSheet: Scoresheet created for player: " + sc.getEntityName(player));
        reset();

        this.context = sc;
        this.manager = s;
        this.score = highestScore;
        playerId = player;
    }

    public int getPlayerId()
    {
        return playerId;
    }

    /**
     * ScoreManager.addPointsToPlayer calls this and then compares the new total with the leader's.
     */
    public void addPoints(int points)
    {
        score += points;
    }

    public int getScore()
    {
        return score;
    }

    public int getDeactivated()
    {
        return deactivated;
    }

    public void addDeactivated()
    {
        deactivated++;
    }

    public int getPills()
    {
        return pills;
    }

    public void addPills()
    {
        pills++;
    }

    public int getCaught()
    {
        return caught;
    }

    public void addCaught()
    {
        caught++;
    }

    public int getHamper()
    {
        return hamper;
    }

    public void addHamper()
    {
        hamper++;
    }

    public int getCamera()
    {
        return camera;
    }

    public void addCamera()
    {
        camera++;
    }

    public int getContamination()
    {
        return contamination;
    }

    public void addContamination()
    {
        contamination++;
    }
    
    /**
     * Adds any amount at once, where the no-argument form adds one.
     */
    public void addContamination(int amount)
    {
        contamination += amount;
    }    

    public void resetContamination()
    {
        contamination = 0;
    }

    public int getShooter()
    {
        return shooter;
    }

    /**
     * Stores a given value, unlike the counters, which only count up.
     */
    public void setShooter(int s)
    {
        shooter = s;
    }

    public int getBullet()
    {
        return bullet;
    }

    public void addBullet()
    {
        bullet++;
    }

    public int getAssistant()
    {
        return assistant;
    }

    public void addAssistant()
    {
        assistant++;
    }

    public int getHit()
    {
        return hit;
    }

    public void addHit()
    {
        hit++;
    }

    public int getSniper()
    {
        return sniper;
    }

    public void addSniper()
    {
        sniper++;
    }

    public int getSabotage()
    {
        return sabotage;
    }

    public void addSabotage()
    {
        sabotage++;
    }

    public int getHeadshot()
    {
        return headshot;
    }

    public void addHeadshot()
    {
        headshot++;
    }

    /**
     * ScoreManager uses this to break ties for the lead and to find the highest frag count.
     */
    public int getFrag()
    {
        return frag;
    }

    public void addFrag()
    {
        frag++;
    }

    public int getPuddle()
    {
        return puddle;
    }

    public void addPuddle()
    {
        puddle++;
    }

    public int getPuddleDeath()
    {
        return puddleDeath;
    }

    public void addPuddleDeath()
    {
        puddleDeath++;
    }


    public int getTaunt()
    {
        return taunt;
    }

    public void addTaunt()
    {
        taunt++;
    }

    public int getShower()
    {
        return shower;
    }

    public void addShower()
    {
        shower++;
    }

    public int getSuicide()
    {
        return suicide;
    }

    public void addSuicide()
    {
        suicide++;
    }

    /**
     * Both throw flags can be set either way; reset() clears them.
     */
    public void setMostPowerfulThrow(boolean t)
    {
        mostPowerfulThrow = t;
    }

    public boolean isMostPowerfulThrowDone()
    {
        return mostPowerfulThrow;
    }

    public void setLeastPowerfulThrow(boolean t)
    {
        leastPowerfulThrow = t;
    }

    public boolean isLeastPowerfulThrowDone()
    {
        return leastPowerfulThrow;
    }

    public int getHealth()
    {
        return health;
    }

    public void removeHealth(int h)
    {
        health -= h;
    }

    public void resetHealth()
    {
        health = 100;
    }

    public int getCerebellum()
    {
        return cerebellum;
    }

    public void addCerebellum()
    {
        cerebellum++;
    }

    public int getZombieLover()
    {
        return zombieLover;
    }

    public void addZombieLover()
    {
        zombieLover++;
    }

    public int getNoggin()
    {
        return noggin;
    }

    public void addNoggin()
    {
        noggin++;
    }

    public int getEctoplasm()
    {
        return ectoplasm;
    }

    public void addEctoplasm()
    {
        ectoplasm++;
    }

    public void addLap(long time)
    {
        laps.add(new Long(time));
    }

    /**
     * Returns the live list, so a caller's changes alter this sheet's total time.
     */
    public List getLaps()
    {
        return laps;
    }

    /**
     * An empty lap list gives 0; laps of 1200 and 900 give 2100.
     */
    public long getTotalTime()
    {
        long time = 0;

        for (int i = 0; i < laps.size(); i++)
        {
            time += ((Long) laps.get(i)).longValue();
        }

        return time;
    }

    public boolean hasSundayDriver()
    {
        return sundayDriver;
    }

    /**
     * Stays set until reset().
     */
    public void giveSundayDriver()
    {
        sundayDriver = true;
    }

    public int getActivatedPoints()
    {
        return activatedPoints;
    }

    public int getActivated()
    {
        return activated;
    }

    /**
     * Adds to the total and counts the event: calls with 5 and then 3 leave activatedPoints at 8
     * and activated at 2.
     */
    public void addActivated(int points)
    {
        activatedPoints += points;
        activated++;
    }

    public int getTriggered()
    {
        return triggered;
    }

    public void addTriggered()
    {
        triggered++;
    }

    /**
     * Also drops any seeded starting score to 0, so ScoreManager.resetScores starts every player
     * from zero. playerId and the manager and context references are not touched.
     */
    public void reset()
    {
        score = 0;
        laps.clear();
        resetHealth();
        resetContamination();
        bullet = 0;
        hit = 0;
        puddle = 0;
        puddleDeath = 0;
        taunt = 0;
        shower = 0;
        sabotage = 0;
        suicide = 0;
        headshot = 0;
        frag = 0;
        sniper = 0;
        deactivated = 0;
        pills = 0;
        caught = 0;
        hamper = 0;
        camera = 0;
        assistant = 0;
        shooter = 0;

        cerebellum = 0;
        ectoplasm = 0;
        noggin = 0;

        zombieLover = 0;

        activatedPoints = 0;
        activated = 0;
        triggered = 0;
        sundayDriver = false;
        mostPowerfulThrow = false;
        leastPowerfulThrow = false;
    }
}
