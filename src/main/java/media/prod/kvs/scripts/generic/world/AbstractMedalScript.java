/*
 * Declares a per-player medal hook and a helper that sends one client a list of medal names
 * through the SetHud remote script, as command 14, then a count, then each name.
 */
package media.prod.kvs.scripts.generic.world;

import java.util.List;

import muse.util.Log;
import muse.util.script.ServerScript;

public abstract class AbstractMedalScript extends ServerScript
{ 
	public abstract void sendMedals(int playerID);

	protected void sendMedalList(int clientID, List medalList)
	{
		Log.logInfo("AbstractMedalScript - Sending " + medalList.size() + " to client " + clientID);
		sc.runRemoteScript("SetHud", 7);
		sc.writeInt(14);
		sc.writeInt(medalList.size());
		for (int i = 0; i < medalList.size(); i++)
			sc.writeString((String)medalList.get(i));
		sc.controlClientScriptFor(clientID);
	}

}
