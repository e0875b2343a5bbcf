/*
 * For each set, builds a fresh script manager, loads that set, then checks that every script named
 * in the set's worldScripts.xml, and each extra name given for the set, can be fetched by its
 * short name. A new manager per set keeps a script loaded for one set from satisfying another.
 */
package media.prod.kvs.scripts;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import muse.server.ServerScriptController;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.XmlLoader;
import muse.util.script.ScriptManager;

/** A world server loads the game's scripts from the script lists of each set in the media folder. */
class ScriptSetsTest {

    @Test
    void worldServerLoadsEveryListedScript() {
        PropertiesManager.addNamespace("kvsScriptSets");
        PropertiesManager.setProperty("kvsScriptSets", "metaworld", "kvs");
        // The first entry of each row is the set folder; the rest are scripts the set must hold
        // besides those its list names.
        String[][] sets = {
            {"generic", "Main", "KVSGame", "ScoreManager"},
            {"residence", "ResidenceMission", "MedalScript"},
            {"wasteball", "WasteballMission", "MedalScript"},
            {"cemetery", "CemeteryMission", "MedalScript"},
            {"supermarket_01", "MarketMission", "MedalScript"},
            {"supermarket_02", "MarketMission", "MedalScript"},
            {"supermarket_03", "MarketMission", "MedalScript"},
        };
        for (String[] set : sets) {
            ScriptManager manager = new ScriptManager();
            manager.initialize("kvsScriptSets", new ServerScriptController());
            manager.loadSet(set[0]);
            XmlLoader list = new XmlLoader();
            list.load(MediaLocation.getMediaDir() + "/scripts/" + set[0] + "/worldScripts.xml");
            for (String name : list.getAttribute2("scripts", "list").split(",")) {
                name = name.trim();
                // Only the part after the last dot is looked up: "a.b.Main" gives "Main", and a
                // name without a dot gives lastIndexOf -1, so the whole name.
                assertNotNull(manager.getScript(name.substring(name.lastIndexOf('.') + 1)), set[0] + ": " + name);
            }
            for (int i = 1; i < set.length; i++) {
                assertNotNull(manager.getScript(set[i]), set[0] + " has no " + set[i]);
            }
        }
    }
}
