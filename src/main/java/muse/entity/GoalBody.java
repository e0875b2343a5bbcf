/*
 * Client-side body of a goal. It binds the sound named by soundname and plays it whenever the doFx
 * property changes, which GoalMind sets each time it awards a score.
 */
package muse.entity;

public final class GoalBody extends EntityBody {
	/**
	 * -7 marks that no sound has been added yet. It is passed to removeSound the first time.
	 */
	private int soundId = -7;


    public final void initialize() {
        super.initialize();
        
        
        getProperty("soundname").setCallback(this);
        // soundname is bound before doFx so that soundId is set before any doFx callback tries to
        // play it.
        getProperty("soundname").forceCallback();

        
        getProperty("doFx").setCallback(this);
        getProperty("doFx").forceCallback();
   }
    protected void processPropertyChange(Property changedProperty, String modifier) {
        String propName = changedProperty.getName();
        
         if (propName.equals("doFx")) {
          	// Plays on any doFx notification, whatever the new value is.
          	theLocale.playSound(soundId);
       }else if (propName.equals("soundname")) {
            removeSound(soundId);
            String urlString = changedProperty.getString(this).trim();
            soundId = addSound(urlString);
        }
         super.processPropertyChange(changedProperty, modifier);
    }
}
