package muse.entity;

import java.util.Vector;

import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * This class handles the entity mind server side for the media controller entity class.
 *
 */
public final class MediaControllerMind extends EntityMind {

    /**
     * These strings have to match the values the body sends through queryMind.
     */
    private Vector supportedCommands = new Vector(4);

    public final void coreInitialize(Locale theLocale) {
        super.coreInitialize(theLocale);
        // Sound is enabled during core initialisation, before initialize() runs.
        enableSound();
    }

    /** 
     * Initialisation method for the EntityMind
     */
    public final void initialize() {
        super.initialize();

        // the commands we support
        supportedCommands.addElement("play");
        supportedCommands.addElement("pause");
        supportedCommands.addElement("next");
        supportedCommands.addElement("previous");
    }

    /**
     * This method initializes the property information for media controllers.
     *
     */
    public void initPropertyInfo() {
        super.initPropertyInfo();

        PropertyInfo pi = null;
        try {
            pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "");
            addPropertyInfo(pi, 1,
                                1, 0);
            pi = new PropertyInfo("entityToControl", (byte) 10, this, "");
            addPropertyInfo(pi, 1,
                                1, 0);
            pi = new PropertyInfo("global", true);
            addPropertyInfo(pi, 1,
			    1, 0);	

            getPropertyInfo("immobile").setDefault(new Boolean(true));
        } catch (InvalidPropertyValueException ipve) {
            DebugLog.warnWithException("Invalid property information specified for entity " +
                                       getEntityName(), ipve);
        }
    }

    /**
     * The method that receives all events dispatched to this entity.
     *
     *@param event The Event to process
     */
    public final void processEntityEvent(Event event)  {
        MessageEvent msg;
        String command;

        // Type 8 events are treated as MessageEvents whose text is the command. Unknown commands
        // are logged and dropped.
        switch (event.type) {
            case Event.MESSAGE:
                msg = (MessageEvent) event;
                command = msg.text;
                if (supportedCommands.contains(command)) {
                    dispatchControl(command, msg);
                } else {
                    Log.logWarning(getEntityName() + " media controller issued an unsupported control request: " + command);
                }
                break;
        }

        // call the superclass's method to handle all other events
        super.processEntityEvent(event);

    }

    /**
     * Called whenever the user targets some part of the media controller that causes
     * it to generate an event. The type of control requested is passed in as a string,
     * the dispatchControl method needs to find the target of the control request as
     * well as all information from the MessageEvent that is required to convey the
     * control request to the target.
     */
    private final void dispatchControl(String command, MessageEvent msg) {
        Entity target;
        LocaleMind serverLocale = (LocaleMind)theLocale;

        // The target is looked up by name on every request, so a change to "entityToControl" takes
        // effect immediately.
        target = serverLocale.getEntityByName(getPropertyString("entityToControl"));

        if (target == null) {
            Log.logWarning("The entity to control, " +
                           getPropertyString("entityToControl") +
                           ", specified in the " +
                           getEntityName() + " media controller, does not exist.");
        } else if (!(target instanceof VideoMind) &&
                   !(target instanceof SpeakerMind) &&
                   !(target instanceof InteractiveMapMind)) {
            Log.logWarning("The entity to control, " +
                           getPropertyString("entityToControl") +
                           ", specified in the " +
                           getEntityName() + " media controller, is not a speaker, an interactive map or a video.");
        } else {
            // When global, the command-named property is set to "t" on the target itself.
            // Otherwise the event goes through dispatchEventToOneBody.
            if (getPropertyBool("global")) {
                target.setProperty(this, (byte) 1, command, "t",
                                   0, false, 0.0f);
            } else {
                // The incoming message is rewritten in place as a command/"t" pair and then
                // forwarded.
                msg.setTextPair(command, "t");
                ((EntityMind)target).dispatchEventToOneBody(msg);
            }
        }
    }
}
