/*
 * Routes world events to game scripts. Type 4 carries the player in paramA and type 18 in paramC.
 * On type 4 it starts the HUD, the player's client script and the KVSGame script, then passes the
 * player to that script. On type 18 it looks up KVSGame and tells it the player logged off.
 */
package media.prod.kvs.scripts.generic.world;

import muse.entity.WorldEvent;
import muse.util.Log;
import muse.util.script.ServerScript;

public class Main
    extends ServerScript
{
    public void initialize()
    {
        Log.logInfo("\nInitializing the main world script.\n");

        sc.registerForEventType(this, 4, 0);
        sc.registerForEventType(this, 18, 0);
    }

    public void processWorldEvent(WorldEvent worldEvent)
    {
        KVSGame game;

        switch(worldEvent.getType())
        {
            case 4:
                // Set up the hud
                sc.runRemoteScript("SetHud", 2);
                
                // The player's entity name is resolved from the id in paramA.
                sc.controlClientScriptByName(sc.getEntityName(worldEvent.paramA));
                
                // Start the KVSGame script.
                sc.controlScript("KVSGame", 2);
                // getScript comes after controlScript, so the cast finds the script just started.
                game = (KVSGame) sc.getScript("KVSGame");

                // Add the playerID to the game.
                game.playerLoggedIn(worldEvent.paramA);

                break;

            case 18:
                game = (KVSGame) sc.getScript("KVSGame");

                // Logoff reads paramC, not paramA as the login case does.
                game.playerLoggedOff(worldEvent.paramC);

                break;

            default:
                break;
        }
    }

}
