package muse.entity;

/**
 * Client side of the remote trigger: loads the trigger sound and plays it
 * when the doFx property changes.
 */
public class RemoteTriggerBody extends EntityBody {
    private int soundId;

    public RemoteTriggerBody() {
        super();
        // Placeholder until the forced soundname callback registers a real sound.
        soundId = -7; // -7 index is set so as not to resolve to an index
    }

    public final void initialize() {
        super.initialize();
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
        // doFx is not forced, so nothing plays at initialization.
        getProperty("doFx").setCallback(this);
    }

    protected void processPropertyChange(Property property, String previousValue) {
        String name = property.getName();

        if (name.equals("soundname")) {
            // The old sound is removed before the new one is added, so renaming does not leave the
            // previous sound registered.
            removeSound(soundId);
            soundId = addSound(property.getString(this).trim(), (byte) 4);
        }
        else if (name.equals("doFx")) {
            theLocale.playSound(soundId);
        }
        super.processPropertyChange(property, previousValue);
    }
    
    public int getFirstPersonViewType() {
       return 1;
    }
}
