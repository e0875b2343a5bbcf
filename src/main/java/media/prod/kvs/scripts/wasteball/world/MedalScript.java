/*
 * Decides which end-of-match medals one player earns and sends their names through sendMedalList.
 * It reads the player's counts from its score sheet and the fired-projectile total from the combat
 * manager. It then walks every score sheet and clears a medal when another sheet holds a strictly
 * higher nonzero value. Ties keep the medal, so several players can share one.
 */
package media.prod.kvs.scripts.wasteball.world;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import media.prod.kvs.combat.ServerCombatManager;
import media.prod.kvs.scripts.generic.world.AbstractMedalScript;
import media.prod.kvs.scripts.generic.world.ScoreManager;
import media.prod.kvs.scripts.generic.world.ScoreSheet;

import muse.util.Log;

public class MedalScript extends AbstractMedalScript {
	
  /**
   * The score sheet and entity lookups are dereferenced directly, so a playerId without either
   * throws a NullPointerException.
   */
  public void sendMedals(int playerId) {
    ScoreManager scm = (ScoreManager)sc.getScript("ScoreManager");
    int ourSabotage = scm.getScoreSheet(playerId).getSabotage();
    int ourTaunt = scm.getScoreSheet(playerId).getTaunt();
    int ourHeadshot = scm.getScoreSheet(playerId).getHeadshot();
    int ourShower = scm.getScoreSheet(playerId).getShower();
    int ourSuicide = scm.getScoreSheet(playerId).getSuicide();
    int ourPuddleDeath = scm.getScoreSheet(playerId).getPuddleDeath();
    int ourSniper = scm.getScoreSheet(playerId).getSniper();
    int firedCount = ((ServerCombatManager)sc.getLocaleMind().getServerCombatManager()).getFiredProjectileCount(sc.getEntityById(playerId).getEntityName());
    float ourHitRatio = (float)scm.getScoreSheet(playerId).getHit()/(float)firedCount;
    int ourAssist = scm.getScoreSheet(playerId).getAssistant();
    // A medal can only be won with a nonzero count: a zero here stays false even if every other
    // player also has zero.
    boolean bHasSabotage = ourSabotage!=0;
    boolean bHasTaunt = ourTaunt != 0;
    boolean bHasHeadshot = ourHeadshot != 0;
    boolean bHasShower = ourShower != 0;
    boolean bHasSuicide = ourSuicide != 0;
    boolean bHasPuddleDeath = ourPuddleDeath != 0;
    boolean bHasSniper = ourSniper != 0;
    // PartyPooper comes straight from the combat manager and is never compared against other
    // sheets.
    boolean bHasPartyPooper = ((ServerCombatManager)sc.getLocaleMind().getServerCombatManager()).hasPartyPooper(playerId);
    // The hit ratio is hits divided by fired projectiles, so 6 hits from 10 shots gives 0.6. The
    // Hitman medal then follows the same highest-wins rule as the counts; no shot fired (0/0) earns none.
    boolean bHasHitman = (ourHitRatio > 0); 
    boolean bHasAssist = ourAssist!=0;

    // Comparisons use strictly greater, so a sheet equal to ours, including our own if it is
    // listed, leaves the flag set. For example, with our sniper count at 3, another sheet with 3
    // keeps the medal and one with 4 clears it.
    Iterator it = scm.getScoreSheets().iterator();
    while (it.hasNext()) {
      ScoreSheet ss = (ScoreSheet)it.next();
      int assist = ss.getAssistant();
      Log.logInfo("ourassist="+ourAssist+" value="+ assist + " hasAssist=" + bHasAssist);
      // Once a flag is cleared it stays false, and later sheets are not compared for it.
      if (bHasAssist == true) {
        if (assist > ourAssist && assist != 0 ) {
          bHasAssist = false;
        }
      }
      // firedCount is reused here for the sheet being compared, so the entity for each sheet's
      // player id must exist.
      firedCount = ((ServerCombatManager)sc.getLocaleMind().getServerCombatManager()).getFiredProjectileCount(sc.getEntityById(ss.getPlayerId()).getEntityName());
      // With zero shots fired, zero hits gives NaN, which never clears Hitman, but any hits give
      // Infinity, which does.
      float hitRatio = (float)ss.getHit() / (float)firedCount;
      if (bHasHitman == true) {
        if (hitRatio > ourHitRatio && hitRatio != 0) {
          bHasHitman = false;
        }
      }
      if (bHasSniper == true) {
        int value = ss.getSniper();
        if (value > ourSniper && value != 0) {
          bHasSniper = false;
        }
      }
      if (bHasSuicide == true) {
        int value = ss.getSuicide();
        if (value > ourSuicide && value != 0) {
          bHasSuicide = false;
        }
      }
      if (bHasShower == true) {
        int value = ss.getShower();
        if (value > ourShower && value != 0) {
          bHasShower = false;
        }
      }
      if (bHasTaunt == true) {
        int value = ss.getTaunt();
        if (value > ourTaunt && value != 0) {
          bHasTaunt = false;
        }
      }
      if (bHasPuddleDeath == true) {
        int value = ss.getPuddleDeath();
        if (value > ourPuddleDeath && value != 0) {
          bHasPuddleDeath = false;
        }
      }
      if (bHasHeadshot == true) {
        int value = ss.getHeadshot();
        if (value > ourHeadshot && value != 0) {
          bHasHeadshot = false;
        }
      }
      if (bHasSabotage == true) {
        int value = ss.getSabotage();
        if (value > ourSabotage && value != 0) {
          bHasSabotage = false;
        }
      }
    }		
    // Each surviving flag maps to one fixed medal name, added in this order.
    List<String> inventList = new ArrayList();
    if (bHasSabotage == true) {
      inventList.add("Contaminator");
    }
    if (bHasTaunt == true) {
      inventList.add("Chatterbox");
    }
    if (bHasHeadshot == true) {
      inventList.add("PumpkinSmasher");
    }
    if (bHasShower == true) {
      inventList.add("NeatFreak");
    }
    if (bHasSuicide == true) {
      inventList.add("Lemming");
    }
    if (bHasPuddleDeath == true) {
      inventList.add("BedWetter");
    }
    if (bHasSniper == true) {
      inventList.add("Sniper");
    }
    if (bHasPartyPooper == true) {
      inventList.add("PartyPooper");
    }
    if (bHasHitman == true) {
      inventList.add("Hitman");
    }
    if (bHasAssist == true) {
      inventList.add("Assistant");
    }
    
    // The list is sent even when it is empty and no medal was earned.
    sendMedalList(playerId, inventList);
    
  }
}
