/*
 * Teleports an entity after a fixed delay once this object is triggered. Whenever the destination
 * property changes, it is parsed into a position, a rotation and a cell name, and this also
 * happens once at initialization through a forced callback. requestTrigger records the entity to
 * move, turns on the doFx effect and stamps the world time. update then polls that timestamp and
 * calls teleport once the delay has passed, handing the parsed destination to the locale.
 */
package muse.entity;

import java.util.StringTokenizer;

import muse.util.DebugLog;
import muse.util.Log;

public class AnimatedTeleporterMind extends AnimatedObjectMind
{
    /**
     * The entity resolved from the trigger's ID; teleport reads it and destroyed drops it.
     */
    private Entity teleportTarget;
    /**
     * World time of the latest accepted trigger, which update compares against TELEPORT_DELAY_MS.
     */
    private long  triggerTime;
    private static final long TELEPORT_DELAY_MS = 1000;
    private boolean teleportPending;
    private String cellName2;
    /**
     * Both arrays stay at zero until a destination string with exactly seven fields is parsed.
     */
    private float[] destinationPosition = new float[3];
    private float[] destinationRotation = new float[3];

    public void coreInitialize(Locale theLocale)
    {
        super.coreInitialize(theLocale);

        // Enable sound
        enableSound();
    }

    public void initialize()
    {
        super.initialize();

        getProperty("destination").setCallback(this);
        // Forcing the callback runs parseDestination now, so the default or stored destination is
        // loaded before any trigger can arrive.
        getProperty("destination").forceCallback();
    }

    public void destroyed()
    {
        super.destroyed();
        teleportTarget = null;
    }

    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        try
        {
            addPropertyInfo(new PropertyInfo(
                    "doFx",
                    false),
                    1,
                    1,
                    16);

            // The default value shows the expected format: three position floats, three rotation
            // floats, then the cell name, separated by bars.
            addPropertyInfo(new PropertyInfo(
                    "destination",
                    0,
                    Integer.MAX_VALUE,
                    "0|0|0|0|0|0|cell name"),
                    1,
                    1,
                    0);

             addPropertyInfo(new PropertyInfo(
                    "soundname",
                    0,
                    Integer.MAX_VALUE,
                    "ding.wav"),
                    1,
                    1,
                    0);

            // Change some of the defaults
            getPropertyInfo("immobile").setDefault(new Boolean(true));
            getPropertyInfo("focusInfo").setDefault("FI_TELEPORTER");
            getPropertyInfo("skin").setDefault("AnimatedTeleporter");
            getPropertyInfo("h2hmode").setNotUsed();
        }
        catch (InvalidPropertyValueException ipve)
        {
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
        }
    }

    protected void processPropertyChange(Property prop, String changeFlags)
    {
        if (prop.getName().equals("destination"))
            parseDestination();

        super.processPropertyChange(prop, changeFlags);
    }

    public void update(long ems)
    {
        // The comparison is strictly greater than, so a trigger at world time 5000 teleports on
        // the first update at 6001 or later, not at 6000. The flag is cleared before teleport so
        // each trigger fires only once.
        if (teleportPending && (ems - triggerTime > TELEPORT_DELAY_MS))
        {
            teleportPending = false;
            teleport();
        }
    }

    public void requestTrigger(int triggerType, int triggerEntityID)
    {
        // When the new entity is found, a trigger arriving before the delay ends replaces the
        // target and restarts the timer.
        teleportTarget = ((LocaleMind)theLocale).getEntity(triggerEntityID);

        if (teleportTarget != null) {
            // Execute FX
            setProperty("doFx", true);

            // Teleport after a delay, handled in update()
            teleportPending = true;
            triggerTime = theLocale.getWorldTime();
        }
        else
            Log.logWarning("The entity to teleport with the ID, " + triggerEntityID +
                ", specified in the " + getEntityName() +
                " TeleporterObject, does not exist.");
    }

    private void parseDestination()
    {
        // Get the destination specified in the property
        String destinationStr = getPropertyString("destination");

        // StringTokenizer skips empty fields, so "1||2" counts as two tokens, not three. For
        // example, "10|0|-5|0|90|0|lobby" gives position (10,0,-5), rotation (0,90,0) and cell
        // "lobby".
        StringTokenizer st = new StringTokenizer(destinationStr, "|");
        // On a wrong count no field is changed, so the previously parsed destination stays in
        // effect.
        if (st.countTokens() != 7)
            Log.logWarning("You have the wrong number of arguments in the destination property of " +
                getEntityName() +
                "\n You should have exactly 7 arguments:  3 positions (x,y,z), 3 rotations (x,y,z) and the cell name.");
        else {
            // Get destination position
            for (int p = 0; p < 3; p++)
            {
                try {
                    // Positions are read as floats, so a value like 1.5 is accepted. A rejected
                    // value keeps its previous component, and the loop still
                    // consumes the token so later fields stay aligned.
                    destinationPosition[p] = Float.parseFloat(st.nextToken().trim());
                }
                catch (NumberFormatException nfe)
                {
                    Log.logWarning("One of the position values specified in, " + getProperty("destination") +
                        ", for the entity, " + getEntityName() + ", is not a number. The destination may be corrupt.");
                }
            }

            // Get destination rotation
            for (int r = 0; r < 3; r++)
            {
                try {
                    destinationRotation[r] = Float.parseFloat(st.nextToken().trim());
                }
                catch (NumberFormatException nfe) {
                    Log.logWarning("One of the rotation values specified in, " + getProperty("destination") +
                        ", for the entity, " + getEntityName() + ", is not a number. The destination may be corrupt.");
                }
            }

            // Get cell name for destination
            cellName2 = st.nextToken().trim();
        }
    }

    private void teleport()
    {
        // Runs only from update after the delay, using whatever destination was parsed last.
        DebugLog.debugPrint("\tTeleporterObjectMind - teleporting " + " " + teleportTarget.getEntityName());
        ((LocaleCore)theLocale)._teleportEntity(
            teleportTarget,
            destinationPosition,
            destinationRotation,
            cellName2,
            2L);
    }
}
