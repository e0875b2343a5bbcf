package muse.entity;

import java.util.Hashtable;

/**
 * MediaControllerBody class handles the client side of a media controller. Activating
 * one of its contact points sends the matching control request (play, pause, next,
 * previous) to the mind.
 *
 */
public final class MediaControllerBody extends EntityBody {
    /**
     * Minimum world-time gap between accepted triggers. Clicks closer together than this are
     * ignored.
     */
    public final static long MINIMUM_DELAY = 1000;

    private int soundId = -7;
    /**
     * Both tables are keyed by lower-case contact point names. commandNames gives the request sent
     * to the mind, and commandLabels gives the focus text.
     */
    private Hashtable commandNames = new Hashtable(4);
    private Hashtable commandLabels = new Hashtable(4);
    private long lastTriggerTime = 0;
    private TargetFinder target = null;

    /**
     * initialize - Tell the engine about the custom callbacks from this segment
     * as well as necessary entity properties.
     */
    public final void initialize() {
        super.initialize();
        commandNames.put("c_play", "play");
        commandNames.put("c_pause", "pause");
        commandNames.put("c_next", "next");
        commandNames.put("c_previous", "previous");

        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();

        commandLabels.put("c_play", getString("FI_MEDIA_CONTROLLER_PLAY"));
        commandLabels.put("c_pause", getString("FI_MEDIA_CONTROLLER_PAUSE"));
        commandLabels.put("c_next", getString("FI_MEDIA_CONTROLLER_NEXT"));
        commandLabels.put("c_previous", getString("FI_MEDIA_CONTROLLER_PREVIOUS"));

        // Cached for getFocusInfo and requestTrigger, and cleared in destroyed().
        target = ((LocaleBody) theLocale).getTarget();
    }

    /**
     * destroyed should be implemented if any entity specific destruction needs to take place.
     */
    public void destroyed() {
        super.destroyed();
        this.target = null;
    }

    public String getFocusInfo() {
    	String focusInfo = null;

        // Returns null unless the pointer is over one of the labelled contact points.
        String subentityName = target.getContactPointName();
        if (subentityName != null &&
            commandLabels.containsKey(subentityName.toLowerCase())) {
                focusInfo = (String)commandLabels.get(subentityName.toLowerCase());
        }
        return focusInfo;
    }

    /**
     * Processes any property changes specific to the media controller. All properties
     * shared by all bodies are handled in Entity.
     *
     * @param property The property to process
     * @param value The string value of the property
     */
    protected void processPropertyChange(Property property, String value) {
        String pName = property.getName();

        if (pName.equals("soundname")) {
            // The previous sound is released before the replacement is added. The first call
            // passes the initial -7.
            removeSound(soundId);
            soundId = addSound(property.getString(this).trim());
        }

        super.processPropertyChange(property, value);
    }

    /**
     * requestTrigger - called when the user clicks or otherwise activates this entity.
     *
     */
    public void requestTrigger(int mouseX, int mouseY) {
        String subentityName;

        // The comparison is strict, and lastTriggerTime starts at 0, so nothing triggers until
        // world time passes MINIMUM_DELAY.
        if (((theLocale.getWorldTime() - lastTriggerTime) > MINIMUM_DELAY) &&
             (target.getContactPointName() != null)) {
            // The timestamp updates on any contact point, so a click on a non-command part also
            // restarts the delay.
            lastTriggerTime = theLocale.getWorldTime();
            subentityName = target.getContactPointName().toLowerCase();
            if (commandNames.containsKey(subentityName)) {
                queryMind((String) commandNames.get(subentityName));
            }
            // The sound plays for every accepted click, including ones that send no command.
            theLocale.playSound(soundId);
        }
    }
}
