package muse.entity;

/**
 * Plays the sound named by soundname whenever doFx is set.
 */
public class TeleporterObjectBody extends EntityBody  {

    private int soundId = -7;
   
     public final void initialize()  {
        super.initialize();	
        getProperty("soundname").setCallback(this);
        // Forced so the sound is added at startup; doFx is not forced, so nothing plays then.
        getProperty("soundname").forceCallback();
        getProperty("doFx").setCallback(this);
    }

    /**
     * This method is called when a property we have established as callback is changed externally
     *  property a reference to the property that has changed.
     *  old string value before the value changed.
     */
    protected void processPropertyChange(Property property, String old){
		String name = property.getName();
		if (name.startsWith("soundname"))  { 
            // The previous sound is removed before the new one is added, so the body holds one
            // sound at a time.
            removeSound(soundId);
		    soundId = addSound(property.getString(this).trim());
        } else if (name.equals("doFx")) theLocale.playSound(soundId);
		super.processPropertyChange(property, old);

    }
}
