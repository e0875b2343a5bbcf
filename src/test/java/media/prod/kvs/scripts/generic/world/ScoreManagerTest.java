/*
 * Checks ScoreManager on its own: with no players there is no leader, removing the leading player
 * hands the lead to the one left, and resetScores clears a player's sheet. withPlayers installs a
 * script controller, through a ServerScript, whose send methods do nothing and which names entity
 * n "p" + n, so the leader can be compared as a string.
 */
package media.prod.kvs.scripts.generic.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import muse.server.ServerScriptController;
import muse.util.script.ServerScript;

/** The end of a timed game whose players have all left finds no leader instead of failing. */
class ScoreManagerTest {

    @Test
    void hasNoLeaderWithoutPlayers() {
        assertNull(new ScoreManager().getLeader());
    }

    /** A score manager whose messages to the players go nowhere; player n is named "pn". */
    private static ScoreManager withPlayers(int... ids) {
        new ServerScript().setScriptController(new ServerScriptController() {
            public String getEntityName(int id) { return "p" + id; }
            public void runRemoteScript(String script, int control) { }
            public void writeInt(int value) { }
            public void writeLong(long value) { }
            public void writeString(String value) { }
            public void sendOutputCDU() { }
        });
        ScoreManager scores = new ScoreManager();
        for (int id : ids) {
            scores.addPlayer(id, 0);
        }
        return scores;
    }

    @Test
    void aLeaderWhoLeavesIsNoLongerTheLeader() {
        ScoreManager scores = withPlayers(1, 2);
        scores.addPointsToPlayer(1, 500);
        scores.removePlayer(1);
        // Player 1 led with 500 points against 0; after the removal player 2 is the only one left,
        // named "p2".
        assertEquals("p2", scores.getLeader());
    }

    @Test
    void aNewGameStartsWithoutTheLastGamesAwards() {
        ScoreManager scores = withPlayers(1);
        ScoreSheet sheet = scores.getScoreSheet(1);
        sheet.addActivated(100);
        sheet.addZombieLover();
        sheet.giveSundayDriver();
        sheet.setMostPowerfulThrow(true);
        scores.resetScores();
        // The sheet was fetched before resetScores and is checked after it, so the reset must
        // clear that same object rather than hand out a new one.
        assertEquals(0, sheet.getActivatedPoints());
        assertEquals(0, sheet.getZombieLover());
        assertFalse(sheet.hasSundayDriver());
        assertFalse(sheet.isMostPowerfulThrowDone());
    }
}
