/*
 * Starts a ScoreSite once for the class on the port of the URL in the url.txt resource beside
 * KvsScorePost, so the class's posts reach it, and stops it after all tests. The test registers a
 * new player name twice, expecting the second to be refused, then posts one score for that name.
 */
package media.prod.kvs.scripts.generic.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kvsscoresite.ScoreSite;
import muse.server.ServerScriptController;
import muse.util.PropertiesManager;
import muse.util.script.ServerScript;

/** The score and player-name posts reach the score site (its stand-in) at the url.txt address. */
class KvsScorePostTest {
    private static HttpServer site;

    @BeforeAll
    static void startSite() throws Exception {
        Properties p = new Properties();
        // getResourceAsStream resolves url.txt relative to KvsScorePost's package; only the port
        // of its URL is used here.
        p.load(KvsScorePost.class.getResourceAsStream("url.txt"));
        site = new ScoreSite(System.out).start(new URL(p.getProperty("URL")).getPort());
    }

    @AfterAll
    static void stopSite() {
        site.stop(0);
    }

    @Test
    void registersANameOnceAndPostsScores() throws Exception {
        PropertiesManager.addNamespace("client");
        PropertiesManager.setProperty("client", "username", "Guest");
        // nanoTime makes the name differ from run to run, so the first registration is not refused
        // as a taken name.
        String name = "player" + System.nanoTime();
        assertTrue(KvsScorePost.getInstance().postPlayerId(name));
        assertFalse(KvsScorePost.getInstance().postPlayerId(name), "a taken name is refused");

        new ServerScript().setScriptController(new ServerScriptController());
        List scores = new ArrayList();
        PlayerScoreData data = new PlayerScoreData();
        data.name = name;
        data.score = 1200;
        data.time = 61000L;
        scores.add(data);
        assertTrue(KvsScorePost.getInstance().postScore(scores));
    }
}
