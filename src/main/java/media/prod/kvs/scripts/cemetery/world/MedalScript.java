/*
 * Decides which end-of-match medals one player earns from the score sheets held by the
 * ScoreManager script, and hands the list to the base class's sendMedalList. The four count medals
 * need a nonzero count that no other sheet beats outright, so tied leaders all receive them. The
 * two throw medals depend only on the player's own flags.
 */
package media.prod.kvs.scripts.cemetery.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import media.prod.kvs.scripts.generic.world.AbstractMedalScript;
import media.prod.kvs.scripts.generic.world.ScoreManager;
import media.prod.kvs.scripts.generic.world.ScoreSheet;

/**
 * Medal names are added in a fixed order, so the list order does not depend on the counts.
 */
public class MedalScript extends AbstractMedalScript {

    public void sendMedals(int playerId) {
        // The player's own sheet is looked up once for each of the six values read.
        ScoreManager scoreManager = (ScoreManager) sc.getScript("ScoreManager");
        int playerCerebellumCount = scoreManager.getScoreSheet(playerId).getCerebellum();
        int playerNogginCount = scoreManager.getScoreSheet(playerId).getNoggin();
        int playerEctoplasmCount = scoreManager.getScoreSheet(playerId).getEctoplasm();
        int playerZombieLoverCount = scoreManager.getScoreSheet(playerId).getZombieLover();

        boolean playerMostPowerfulDone = scoreManager.getScoreSheet(playerId).isMostPowerfulThrowDone();
        boolean playerLeastPowerfulDone = scoreManager.getScoreSheet(playerId).isLeastPowerfulThrowDone();


        // a count medal goes to the player unless another sheet has a higher count
        boolean playerAwardCerebellum = playerCerebellumCount != 0;
        // A count of zero never earns a medal, even if every sheet has zero.
        boolean playerAwardNoggin = playerNogginCount != 0;
        boolean playerAwardEctoplasm = playerEctoplasmCount != 0;
        boolean playerAwardZombieLover = playerZombieLoverCount != 0;

        // The loop also passes the player's own sheet, which can never beat its own count.
        Iterator scoreSheets = ((Collection) scoreManager.getScoreSheets()).iterator();
        while (scoreSheets.hasNext()) {
            ScoreSheet scoreSheet = (ScoreSheet) scoreSheets.next();

            int scoreSheetCerebellumCount = scoreSheet.getCerebellum();
            // Only a strictly higher count takes the medal away, so with the player on 3 and
            // another sheet on 3 both players keep it.
            if (playerAwardCerebellum && scoreSheetCerebellumCount > playerCerebellumCount && scoreSheetCerebellumCount != 0) {
                playerAwardCerebellum = false;
            }

            int scoreSheetZombieLoverCount = scoreSheet.getZombieLover();
            if (playerAwardZombieLover && scoreSheetZombieLoverCount > playerZombieLoverCount && scoreSheetZombieLoverCount != 0) {
                playerAwardZombieLover = false;
            }

            int scoreSheetEctoplasmCount = scoreSheet.getEctoplasm();
            if (playerAwardEctoplasm && scoreSheetEctoplasmCount > playerEctoplasmCount && scoreSheetEctoplasmCount != 0) {
                playerAwardEctoplasm = false;
            }

            int scoreSheetNogginCount = scoreSheet.getNoggin();
            if (playerAwardNoggin && scoreSheetNogginCount > playerNogginCount && scoreSheetNogginCount != 0) {
                playerAwardNoggin = false;
            }
        }

        List medals = new ArrayList();
        if (playerAwardZombieLover)
            medals.add("CryptCoward");
        if (playerAwardCerebellum)
            medals.add("Cerebellum");
        if (playerAwardNoggin)
            medals.add("NogginStuffer");
        if (playerAwardEctoplasm)
            medals.add("EctoplasmExpert");
        // The throw medals skip the comparison and go to any player whose flag recordThrowPower
        // has set.
        if (playerMostPowerfulDone)
            medals.add("HowitzerArm");
        if (playerLeastPowerfulDone)
            medals.add("LimpWrist");

        sendMedalList(playerId, medals);
    }
}
