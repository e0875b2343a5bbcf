/*
 * Decides which end-of-game medals a player has earned by comparing counters on that player's
 * ScoreManager score sheet against fixed limits. Each static check looks up the ScoreManager
 * script by name and reads one counter. sendMedals runs every check, collects the names of the
 * medals that pass, and hands the list to the inherited sendMedalList.
 */
package media.prod.kvs.scripts.residence.world;

import java.util.ArrayList;
import java.util.List;

import media.prod.kvs.scripts.generic.world.AbstractMedalScript;
import media.prod.kvs.scripts.generic.world.ScoreManager;

public class MedalScript extends AbstractMedalScript
{

  /**
   * Counts are compared with >=, so exactly 15 deactivated traps earns the Electrician medal and
   * 14 does not.
   */
  private static final int electricianThreshold = 15;
  private static final int hamperThreshold      = 15;
  private static final int pillsThreshold       = 15;
  private static final int cameraThreshold      = 7;
  private static final int scoreThreshold       = 6000;

  public static boolean hasElectricianMedal(int playerEID)
  {
    return (((ScoreManager)sc.getScript ("ScoreManager")).getScoreSheet(playerEID).getDeactivated() >= electricianThreshold);
  }

  public static boolean hasHampererMedal(int playerEID)
  {
    return (((ScoreManager)sc.getScript ("ScoreManager")).getScoreSheet(playerEID).getHamper() >= hamperThreshold);
  }

  public static boolean hasVandalMedal(int playerEID)
  {
    return (((ScoreManager)sc.getScript ("ScoreManager")).getScoreSheet(playerEID).getCamera() >= cameraThreshold);
  }

  public static boolean hasMasterMedal(int playerEID)
  {
    return (((ScoreManager)sc.getScript("ScoreManager")).getScoreSheet(playerEID).getScore() >= scoreThreshold);
  }

  public static boolean hasSlipperyEelMedal(int playerEID)
  {
    // This is the only check that needs a count below a limit: a player qualifies only when the
    // caught counter is below 1, i.e. never caught.
    return (((ScoreManager)sc.getScript ("ScoreManager")).getScoreSheet(playerEID).getCaught() < 1);
  }

  public static boolean hasDenisMenaceMedal(int playerEID)
  {
    return (((ScoreManager)sc.getScript ("ScoreManager")).getScoreSheet(playerEID).getPills() >= pillsThreshold);
  }

  public void sendMedals(int playerEID)
  {
    // Names are added in check order, and sendMedalList is called even when no medal qualifies, in
    // which case the list is empty.
    List medalNames = new ArrayList();

    if (hasElectricianMedal(playerEID))
      medalNames.add("Electrician");

    if (hasHampererMedal(playerEID))
      medalNames.add("HamperHampered");

    if (hasVandalMedal(playerEID))
      medalNames.add("Vandal");

    // The names sent do not always match the check names: the Master check reports "SpeedyShadow"
    // and the Hamperer check reports "HamperHampered".
    if (hasMasterMedal(playerEID))
      medalNames.add("SpeedyShadow");

    if (hasSlipperyEelMedal(playerEID))
      medalNames.add("SlipperyEel");

    if (hasDenisMenaceMedal(playerEID))
      medalNames.add("DenisMenace");

    sendMedalList(playerEID, medalNames);
  }
}
