/*
 * Extends the animated body with a looping movement sound chosen by the movingSound property,
 * whose playback frequency rises with speed. It also makes the inventory item named by currentItem
 * current once that entity has loaded. A floor shader change passes the new surface parameter to
 * the movement sound adjustment.
 */
package muse.entity;

import muse.renderer.Shader;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.audio.SoundPlayer;

public class NPCBody extends AnimatedBody implements KeyCodes {
	private String movingSoundName = null;
	private int movingSoundBind = -7;	
	
	public void initialize() {
		super.initialize();
		// entityIsLoaded is called back when the entity named by currentItem loads.
		localeCore.registerForNewlyLoadedEntities(this, getPropertyString("currentItem"));
	}
	
	public void entityIsLoaded(Entity entity) {
		final int count = getInventoryCount();
		final String entityName = entity.getEntityName();
		// setCurrentItem is called with the loaded entity once for each inventory entry that has
		// the same name.
		for (int i = 0; i < count; i++) {
			if (getInventoryItem(i).getEntityName().equals(entityName))
				setCurrentItem(entity);
		}
	}
	
	protected void setFloorShader(Shader newFloorShader) {
		// Only a change to a different, non-null shader adjusts the sound.
		if (newFloorShader != getFloorShader() && newFloorShader != null)
			((AnimatedBody)getBody()).adjustMouvementSound(newFloorShader.getSurfaceParam((short)3));
		super.setFloorShader(newFloorShader);
	}
	
	public boolean hasHealthMeter() {
		return getPropertyBool("hasHealthMeter");
	}
	
	protected void processPropertyChange(Property property, String propertyName) {
		super.processPropertyChange(property, propertyName);
		final String lowercasePropertyName = property.getName();
		// The old loop is stopped and removed first; a null or empty value then leaves no sound,
		// marked by -7.
		if (lowercasePropertyName.equals("movingSound")) {		
			Log.logInfo("NPCMind - Setting moving sound to " + property.getString(this));
			// delete previous sound
			if (movingSoundBind != -7) {
				theLocale.playSoundLoop(movingSoundBind, false);
				removeSound(movingSoundName);
			}
			String soundStr = property.getString(this);
			if ((soundStr != null) && !soundStr.equals("") )
			{
				// set new sound
				movingSoundName = soundStr;
				movingSoundBind = getBody().addSound(movingSoundName, (byte)3);
				if (movingSoundBind != -7)
					theLocale.playSoundLoop(movingSoundBind, true);
				else
					Log.logInfo("PROBLEM!!!");
			} else
			{
				movingSoundName = null;
				movingSoundBind = -7;
			}
		}
	}

	public void update(long l) {
		super.update(l);
		// handle going faster/slower
		if (movingSoundBind != -7)
		{
			// Frequency scales from 11025 at rest to 22050 at maximum velocity; half speed gives
			// 16537.5, cast to 16537.
			float fMaxRatio = getSpeed() / getMaxVelocity();
			float fFrequency = 11025 + 11025 * fMaxRatio;
			SoundPlayer sp = ((LocaleBody)localeCore.getBody()).getMediaManager().getSound(movingSoundBind);
			if (sp != null)
				sp.setFrequency((int) fFrequency);
		}
	}

}
