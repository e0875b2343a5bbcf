/*
 * Zombie NPC brain that maps chat keywords to animations and actions. Private and public messages
 * both go first to the superclass and then to handleChatCommand. Public speech counts only when it
 * starts with the entity's name. Keywords are matched as lowercase substrings in a fixed order and
 * the first match wins; unmatched text gets a reply from the shared NLP service.
 */
package muse.game.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.NPCMind;
import muse.server.MuseServer;
import muse.util.DebugLog;

public class ZombieMind extends NPCMind {

	public void initPropertyInfo() 
	{
		super.initPropertyInfo();
		try 
		{
			getPropertyInfo("skin").setDefault("henri");
			getPropertyInfo("damageable").setDefault(new Boolean(true));
		} 
		catch (InvalidPropertyValueException e) 
		{
			DebugLog.warnWithException(
					"Invalid property information specified for entity "
							+ getEntityName(), e);
			return;
		}
	}
	
	public void privateMessageReceived(String msg, String sender) 
	{
		super.privateMessageReceived(msg, sender);

		handleChatCommand(msg, sender, true);
	}
	
	public void publicMessageReceived(String msg, String sender) {
		super.publicMessageReceived(msg, sender);

		handleChatCommand(msg, sender, false);		

	}
	
	private void handleChatCommand(String msg, String sender, boolean privateMsg)
	{
		// Passed as both dialog contexts to the NLP lookup for unmatched text.
		int[] favoritesFrench = new int[] { 0 };

		// If 'private' skip the addressee check
		if (!privateMsg)
		{
			// If public speech, make sure it was aimed at us
			if (!msg.startsWith(getEntityName())) 
			{
				return;
			}
		}

		// Substring tests mean "stand up and fire" triggers stand, since stand is tested before
		// fire; the name check above is case-sensitive while these keyword tests are not.
		if (msg.toLowerCase().indexOf("die") != -1) 
		{
			setAnimationState("DEAD", theLocale.getWorldTime());
		} 
		else if (msg.toLowerCase().indexOf("reset") != -1)
		{
			resetAnimationEngine(theLocale.getWorldTime());
		}
		else if (msg.toLowerCase().indexOf("crouch") != -1)
		{
			setAnimationState("CROUCH", theLocale.getWorldTime());
		}
		else if (msg.toLowerCase().indexOf("run") != -1)
		{
			setAnimationState("RUN", theLocale.getWorldTime());
		}
		else if (msg.toLowerCase().indexOf("sit") != -1)
		{
			setAnimationModifier("SIT-", "SIT-IDLE1");
		}
		else if (msg.toLowerCase().indexOf("stand") != -1) 
		{
			setAnimationModifier(null, null);
		}
		else if (msg.toLowerCase().indexOf("jump") != -1)
		{
			doJump();
		}
		else if (msg.toLowerCase().indexOf("kick") != -1) 
		{
			doKick();
		}
		else if (msg.toLowerCase().indexOf("punch") != -1) 
		{
			doPunch();
		}
		else if (msg.toLowerCase().indexOf("special") != -1)
		{
			doSpecialMove();
		}
		else if (msg.toLowerCase().indexOf("wave") != -1) 
		{
			setAnimation("SALUTE", true, theLocale.getWorldTime());
		} 
		else if (msg.toLowerCase().indexOf("putaway gun") != -1)
		{
			setCurrentItem(null);
		}
		else if (msg.toLowerCase().indexOf("take gun") != -1)
		{
			// Takes the first inventory item, only when the inventory is not empty.
			if (getInventoryCount() > 0)
			{
				setCurrentItem(getInventoryItem(0));
			}
		}
		else if (msg.toLowerCase().indexOf("fire") != -1) 
		{
			Entity gun = _getCurrentItem();

			if (gun != null) 
			{
				// The zombie passes its own id as both trigger arguments.
				gun.requestTrigger(getEntityID(), getEntityID());
			}
		}
		else {
			// Only the first NLP response is sent, and privately even when the speech was public.
			sayPrivate(sender, MuseServer.theNLP.getResponses(this, msg, favoritesFrench,
					favoritesFrench, sender)[0]);
		}
	}
}
