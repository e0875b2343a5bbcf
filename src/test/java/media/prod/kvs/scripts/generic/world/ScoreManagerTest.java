package media.prod.kvs.scripts.generic.world;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The end of a timed game whose players have all left finds no leader instead of failing. */
class ScoreManagerTest {

    @Test
    void hasNoLeaderWithoutPlayers() {
        assertNull(new ScoreManager().getLeader());
    }
}
