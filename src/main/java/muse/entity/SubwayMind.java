package muse.entity;

import java.util.StringTokenizer;
import java.util.Vector;

import muse.util.DebugLog;

/**
 * Mind side of the subway. It waits at a station for waitDuration seconds, then travels along x
 * until it reaches or passes the target station's x. Stations come from stationsCoord.
 */
public final class SubwayMind extends AnimatedMind {

    // Scale factor applied to the maxSpeed property
    private static final float SPEED_SCALE = 27.7778F;

    // States
    private static final byte STATE_IDLE = 0;

    private static final byte STATE_WAITING = 1;

    private static final byte STATE_MOVING = 2;

    // Directions
    private static final byte DIRECTION_FORWARD = 3;

    private static final byte DIRECTION_BACKWARD = 4;

    // Station coordinates, first index is station, second index is coordinate.
    private int[][] stationCoords = new int[10][3];

    // Time to wait at a station in milliseconds.
    private long waitDurationMillis;

    // Scaled maximum speed
    private int maxSpeedUnits;

    // Acceleration time in milliseconds
    private int accelerationMillis = 1;

    /**
     * Holds the entities found aboard at departure. The list shrinks as they leave the subway
     * during travel.
     */
    private transient Vector boardedEntities;

    /**
     * ID of the door entity associated with this elevator.
     */
    private int doorEntityId = 0;

    /** Cache pointer to LocaleCore to reduce casting. */
    private LocaleCore localeCore;

    // Acceleration rate
    private float accelerationRate = 0.0f;

    // The time at which we stopped the subway for current station.
    private long stopStartTime = 0;

    // The time that the last update call was processed.
    private long lastMoveTime = 0;

    // The stations that we are leaving from, and going towards
    private int currentStation;

    private int lastStationIndex;

    private int targetStation = 0;

    private String stationsString = "";

    // Direction to move in: forward toward larger x, backward toward smaller x.
    private byte travelDirection = DIRECTION_FORWARD;

    // Current state of movement.
    private byte movementState = STATE_MOVING;

    // Are we currently at a station
    private boolean isAtStation = true;

    private float[] velocityVector = new float[3];

    private float[] subwayPosition = new float[3];

    // Counts movement updates between debug outputs
    int count = 0;

    float[] stub = new float[3];

    /**
     * Sets up the boarded entity list and registers the custom property
     * callbacks. Subclasses should call this method before continuing.
     */
    public final void initialize() {

        super.initialize();
        localeCore = (LocaleCore)theLocale;
        boardedEntities = new Vector(5);
        currentStation = 0;

        // Initialize all the custom properties for the subway.
        getProperty("stationsCoord").setCallback(this);
        getProperty("stationsCoord").forceCallback();
        getProperty("waitDuration").setCallback(this);
        getProperty("waitDuration").forceCallback();
        getProperty("maxSpeed").setCallback(this);
        getProperty("maxSpeed").forceCallback();
        getProperty("accelerationTime").setCallback(this);
        getProperty("accelerationTime").forceCallback();
        getProperty("doorEID").setCallback(this);
        getProperty("doorEID").forceCallback();
    }

    /**
     * Clear all transient variables in likely order of significance.
     */
    public void destroyed() {
        super.destroyed();
        localeCore = null;
        // Relies on initialize having created the list.
        boardedEntities.clear();
    }

    /**
     * Initializes all common properties used by the mind.
     */
    public void initPropertyInfo() {
        super.initPropertyInfo();

        PropertyInfo p = null;
        try {
            // waitDuration and accelerationTime are in seconds and are converted to milliseconds
            // in processPropertyChange.
            p = new PropertyInfo("waitDuration", 0, Integer.MAX_VALUE, 30);
            addPropertyInfo(p, 1, 1, 0);
            p = new PropertyInfo("maxSpeed", 0, Integer.MAX_VALUE, 50);
            addPropertyInfo(p, 1, 1, 0);
            p = new PropertyInfo("accelerationTime", 0, Integer.MAX_VALUE, 10);
            addPropertyInfo(p, 1, 1, 0);
            p = new PropertyInfo("stationsCoord", 0, Integer.MAX_VALUE, "0,0,0");
            addPropertyInfo(p, 1, 1, 0);
            // arrivalSounds and soundname are declared here but read by SubwayBody. This mind
            // registers no callback for them.
            p = new PropertyInfo("arrivalSounds", 0, Integer.MAX_VALUE, "elevator_loop2.wav");
            addPropertyInfo(p, 1, 1, 0);
            p = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "");
            addPropertyInfo(p, 1, 1, 0);
            p = new PropertyInfo("doorEID", 0, Integer.MAX_VALUE, 0);
            addPropertyInfo(p, 1, 1, 0);

            // Subways default to collision type 4 instead of the EntityMind default.
            getPropertyInfo("collisionType").setDefault(
                new Integer(4));
            // maxSpeed is already registered by EntityMind (a float, default 0), so the
            // registration above is ignored; its default of 50 is given here.
            getPropertyInfo("maxSpeed").setDefault(new Float(50));
        } catch (InvalidPropertyValueException ipve) {
            DebugLog.warnWithException(
                "Invalid property information specified for entity "
                + getEntityName(), ipve);
        }

    }

    /**
     * The update thread for the subway. This method updates the subway's movement. This
     * method should control the state of movement for the subway.
     */

    public void update(long wt) {
        super.update(wt);
        if (isAtStation) {
            // A zero stopStartTime marks the first update at a station. The wait is timed from
            // that update, not from the arrival.
            if (stopStartTime == 0) {
                stopStartTime = wt;
            }

            // The comparison is strict. A stop starting at 10000 with a 30 second wait departs on
            // the first update after 40000.
            if (wt - stopStartTime > waitDurationMillis) {
                departFromStation();
                // This is cleared after departFromStation, so the next update takes the movement
                // branch.
                isAtStation = false;
            }
        }
        else {
            updateMovement(wt);
        }
    }

    /**
     * Updates movement and checks whether the target station has been reached.
     */
    private void updateMovement(long wt) {

        if (!isAtStation) {
            // A zero lastMoveTime marks the first update after departure, which then uses a dt of
            // 0.
            if (lastMoveTime == 0) {
                lastMoveTime = wt;
            }
            long dt = wt - lastMoveTime;
            lastMoveTime = wt;

            float uDeltaTime = dt / 1000f;

            // Speed is in units per second. maxSpeed 50 scales to 1389, so a 40 ms update gives
            // about 55.6 units.
            float deltaDistance = uDeltaTime * maxSpeedUnits;
            if (travelDirection == DIRECTION_FORWARD) {
                velocityVector[0] = deltaDistance;
            } else {
                velocityVector[0] = -deltaDistance;
            }

            removeEntitiesOutside(velocityVector);

            getPosition(subwayPosition);
            subwayPosition[0] += velocityVector[0];
            setPosition(subwayPosition);

            float distanceToStation = (float) Math.sqrt((subwayPosition[0] -
                stationCoords[targetStation][0]) *
                (subwayPosition[0] - stationCoords[targetStation][0]) +
                (subwayPosition[1] - stationCoords[targetStation][1]) *
                (subwayPosition[1] - stationCoords[targetStation][1]) +
                (subwayPosition[2] - stationCoords[targetStation][2]) *
                (subwayPosition[2] - stationCoords[targetStation][2]));
            if (count == 4) {
                DebugLog.debugPrint("Distance to station is: " +
                                    distanceToStation);

                DebugLog.debugPrint("Delta: " + velocityVector[0] + " x pos: " +
                                    subwayPosition[0] +
                                    " next station coord: " +
                                    stationCoords[targetStation][0]);
                count = 0;
            }
            count++;

            // If I've reached my target station then arrive
            if (travelDirection == DIRECTION_FORWARD) {
                if (subwayPosition[0] >= stationCoords[targetStation][0]) {
                    arriveAtStation();
                }
            } else {
                if (subwayPosition[0] <= stationCoords[targetStation][0]) {
                    arriveAtStation();
                }
            }
        }
    }

    /**
     * Removes on board entities that are no longer inside the subway from the
     * boarded list.
     * @param velVec time compensated velocity vector (not used)
     */
    private void removeEntitiesOutside(float[] velVec) {

        // Walks backward so that removing an element does not skip the next one.
        for (int i = boardedEntities.size() - 1; i >= 0; i--) {
            Entity tempEnt = (Entity) boardedEntities.elementAt(i);
            // Remove the entity from the list if it left the subway
            // boundaries.
            boolean isEntity = theLocale.isEntityInEntity(this, tempEnt);

            if (!isEntity) {
                boardedEntities.removeElementAt(i);
            }
        }
    }

    /**
     * Handles property changes.
     *
     * @param p
     *            The property that changed.
     * @param newValue
     *            The new value that the property assumed
     */
    protected void processPropertyChange(Property p, String newValue) {

        String name = p.getName();

        if (name.equals("stationsCoord")) {

            parseStations();

        } else if (name.equals("waitDuration")) {

            // Converts seconds to milliseconds: 30 becomes 30000.
            waitDurationMillis = p.getInt(this) * 1000;

        } else if (name.equals("maxSpeed")) {

            // Stores the rounded product: 50 * 27.7778 = 1388.89, stored as 1389.
            maxSpeedUnits = Math.round(p.getInt(this) * SPEED_SCALE);

        } else if (name.equals("accelerationTime")) {
            accelerationMillis = p.getInt(this) * 1000;

        } else if (name.equals("doorEID")) {
            doorEntityId = p.getInt(this);

        }
        super.processPropertyChange(p, newValue);
    }

    /**
     * Parses stations property and loads non-null station coordinates for
     * use in updates.
     */
    private final void parseStations() {

        String token;
        int decIndex = 0;
        int stationIndex = 0;

        stationsString = getPropertyString("stationsCoord");
        // Tokens are split on whitespace or commas and read in groups of three integers, one
        // station per group. "0 0 0 500 0 0" gives stations 0 and 1.
        StringTokenizer st = new StringTokenizer(stationsString, " \t\n\r\f,");
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            stationCoords[stationIndex][decIndex] = Integer.parseInt(token);
            decIndex++;
            if (decIndex == 3) {
                decIndex = 0;
                stationIndex++;
                // Parsing stops after 10 complete stations, and any further tokens are ignored.
                if (stationIndex == 10) {
                    if (st.hasMoreTokens()) {
                        DebugLog.warn(
                            "You have exceeded the allowable number of stations for " +
                            getEntityName() +
                            "\n The maximum is 10.");
                    }
                    break;
                }
            }
        }
        // This is the index of the last complete station. A trailing partial group is not counted.
        lastStationIndex = stationIndex - 1;
        DebugLog.debugPrint("last station id is " + lastStationIndex);
        for (int i = 0; i < 10; i++) {
            DebugLog.debugPrint("Stations coord for id: " + i + " " +
                                stationCoords[i][0] + " " +
                                stationCoords[i][1] + " " +
                                stationCoords[i][2]);
        }
    }

    /**
     * Depart subway from the current station and determine which direction
     * we need to travel in and which station is the target.
     */
    private final void departFromStation() {
        collectBoardedEntities();
        ( (LocaleCore) theLocale).getEntity(doorEntityId);
        // Direction changes only at the end stations, and a middle station keeps the previous
        // direction and targets the next station in it. With a single station both checks match
        // and the forward one wins.
        if (currentStation != 0 && currentStation != lastStationIndex) {
            targetStation = (travelDirection == DIRECTION_FORWARD)
                ? (currentStation + 1) : (currentStation - 1);
        }

        if (currentStation == lastStationIndex) {
            travelDirection = DIRECTION_BACKWARD;
            targetStation = (currentStation - 1);
        }

        if (currentStation == 0) {
            travelDirection = DIRECTION_FORWARD;
            targetStation = (currentStation + 1);

        }
        movementState = STATE_IDLE;

        // maxSpeed is the entity's core float property, whose changes go to
        // processCorePropertyChange and never reach processPropertyChange, so it is read here.
        maxSpeedUnits = Math.round(getPropertyFloat("maxSpeed") * SPEED_SCALE);

        // Restart the movement timer.
        lastMoveTime = 0;
        DebugLog.debugPrint("Leaving for station : " + targetStation);
    }

    /**
     * When we have arrive at a station this method is called to facilitate operations
     * tied to stopping at a station.
     */
    private final void arriveAtStation() {

        DebugLog.debugPrint("Arrived at station : " + targetStation);

        // Set first so the next update starts the station wait instead of moving.
        isAtStation = true;

        float[] delta = new float[3];
        getPosition(subwayPosition);

        delta[0] = -(subwayPosition[0] - stationCoords[targetStation][0]);
        delta[1] = 0;
        delta[2] = 0;
        removeEntitiesOutside(delta);
        ( (LocaleCore) theLocale).getEntity(doorEntityId);
        // Update what station we just hit.
        currentStation = targetStation;
        // Cleared so the next update records a fresh stop start time.
        stopStartTime = 0;
    }

    /**
     * Determine on board entities from the entities contained within the
     * subway. Called when departing a station.
     */
    private final void collectBoardedEntities() {

        // Remove entities of type 5 from the list.
        for (int i = 0; i < boardedEntities.size(); i++) {
            // i is decremented after a removal so the element shifted into slot i is checked too.
            if ( ( (Entity) boardedEntities.elementAt(i)).isType(5)) {
                boardedEntities.removeElementAt(i);
                i--;
            }
        }

        // Get all the entities currently aboard us
        localeCore.entitysContainedWithin(this, boardedEntities);

        for (int i = 0; i < boardedEntities.size(); i++) {
            Entity tempEnt = (Entity) boardedEntities.elementAt(i);

            DebugLog.debugPrint("Entity " + tempEnt.getEntityName() +
                                " is on board the subway.");

        }
    }
}
