package muse.entity;

import java.util.StringTokenizer;
import java.util.Vector;

import muse.util.DebugLog;

/**
 * Body side of the subway. It parses stations, speed, wait and sound properties, tracks entities
 * on board, and plays movement and arrival sounds.
 */
public final class SubwayBody extends AnimatedBody {

    // Maximum number of stations
    private static final short MAX_STATIONS = 10;

    // Scale factor applied to the maxSpeed property
    private static final float SPEED_SCALE = 27.7778F;

    // States
    private static final byte STATE_IDLE = 0;

    private static final byte STATE_WAITING = 1;

    private static final byte STATE_MOVING = 2;

    // Station coordinates, first index is station, second index is coordinate.
    private int[][] stationCoords = new int[MAX_STATIONS][3];

    // Time to wait at a station in milliseconds.
    private long waitDurationMillis;

    // Scaled maximum speed
    private int maxSpeedUnits;

    private String pendingText = new String();

    // Acceleration time in milliseconds
    private int accelerationMillis = 1;

    private int[] arrivalSoundIds = new int[MAX_STATIONS];

    // Number of arrival sounds currently registered
    private int arrivalSoundCount = 0;

    // List of entities on board.
    private transient Vector boardedEntities;

    /** Cache pointer to LocaleCore to reduce casting. */
    private LocaleCore localeCore;

    // Acceleration rate
    private float accelerationRate = 0.0f;

    // The time that the last update call was processed.
    private long lastUpdateTime = 0;

    // The stations that we are leaving from, and going towards
    private int currentStation;

    private int lastStationIndex;

    private int targetStation = 0;

    // Sound stuff
    private String arrivalSoundsProp = "";

    private String stationsCoordString = "";

    // Direction to move in: 3 moves toward larger x, -3 toward smaller x.
    private int travelDirection = 3;

    // Current state of movement.
    private byte movementState = STATE_MOVING;

    // Are we currently at a station
    private boolean isAtStation = true;

    private float[] velocityVector = new float[3];

    private float[] subwayPosition = new float[3];

    // Movement sound id
    private int loopSoundId = -7;

    // Counts movement updates between debug outputs
    int count = 0;

    /**
     * Sets up the boarded entity list and registers the custom property
     * callbacks. Subclasses should call this method before continuing.
     */
    public final void initialize() {

        super.initialize();
        localeCore = (LocaleCore) theLocale;
        boardedEntities = new Vector(5);
        currentStation = 0;

        // Initialize all the custom properties for the subway.
        getProperty("stationsCoord").setCallback(this);
        getProperty("stationsCoord").forceCallback();
        getProperty("waitDuration").setCallback(this);
        getProperty("waitDuration").forceCallback();
        getProperty("maxSpeed").setCallback(this);
        getProperty("maxSpeed").forceCallback();
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
        getProperty("arrivalSounds").setCallback(this);
        getProperty("arrivalSounds").forceCallback();
        getProperty("accelerationTime").setCallback(this);
        getProperty("accelerationTime").forceCallback();

    }

    /**
     * Waits at a station for waitDuration, timed from the arrival (or the first update), then
     * departs and moves until the target station is reached.
     */
    public void update(long wt) {
        super.update(wt);
        if (isAtStation) {
            if (lastUpdateTime == 0) {
                lastUpdateTime = wt;
            }
            if (wt - lastUpdateTime > waitDurationMillis) {
                departFromStation();
                isAtStation = false;
            }
        } else {
            updateMovement(wt);
        }
    }

    /**
     * Moves the subway by the movement delta, drops entities that have left the subway, and
     * arrives on reaching or passing the target station's x.
     */
    private void updateMovement(long wt) {

        if (!isAtStation) {
            // A zero lastUpdateTime marks the first update after departure. That update moves by
            // dt 0 instead of by all the time since the last trip.
            if (lastUpdateTime == 0) {
                lastUpdateTime = wt;
            }
            long dt = wt - lastUpdateTime;
            lastUpdateTime = wt;

            // Speed is in units per second. maxSpeed 50 scales to 1389, so a 40 ms update gives
            // about 55.6 units.
            float uDeltaTime = dt / 1000f;

            float deltaDistance = uDeltaTime * maxSpeedUnits;
            // Only the sign is used: 3 moves toward larger x and any other value toward smaller x.
            // The y and z of the velocity stay 0.
            if (travelDirection == 3) {
                velocityVector[0] = deltaDistance;
            } else {
                velocityVector[0] = -deltaDistance;
            }

            removeEntitiesOutside(velocityVector);

            getPosition(subwayPosition);
            subwayPosition[0] += velocityVector[0];
            setPosition(subwayPosition);

            float distanceToStation = (float) Math.sqrt((subwayPosition[0] -
                    stationCoords[targetStation][0])
                    * (subwayPosition[0] - stationCoords[targetStation][0])
                    + (subwayPosition[1] - stationCoords[targetStation][1])
                    * (subwayPosition[1] - stationCoords[targetStation][1])
                    + (subwayPosition[2] - stationCoords[targetStation][2])
                    * (subwayPosition[2] - stationCoords[targetStation][2]));
            // Logs on every fourth movement update.
            if (count == 4) {
                DebugLog.printLine("Distance to station is: "
                        + distanceToStation);

                DebugLog
                        .printLine("Delta: " + velocityVector[0] + " x pos: "
                                + subwayPosition[0] + " next station coord: "
                                + stationCoords[targetStation][0]);
                count = 0;
            }
            count++;

            if ((travelDirection == 3) ? subwayPosition[0] >= stationCoords[targetStation][0]
                    : subwayPosition[0] <= stationCoords[targetStation][0]) {
                isAtStation = true;
                arriveAtStation();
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

        } else if (name.equals("soundname")) {
            removeSound(loopSoundId);
            // The old loop sound is removed before the new one is added, so only one movement loop
            // is registered.
            loopSoundId = addSound(p.getString(this).trim());

        } else if (name.equals("arrivalSounds")) {

            loadArrivalSounds();

        } else if (name.equals("accelerationTime")) {
            accelerationMillis = p.getInt(this) * 1000;

        }
        super.processPropertyChange(p, newValue);
    }

    /**
     * Parses stations property and loads non-null station coordinates for use in updates.
     */
    private final void parseStations() {

        String token;
        int decIndex = 0;
        int stationIndex = 0;

        stationsCoordString = getPropertyString("stationsCoord");
        // Tokens are split on whitespace or commas and read in groups of three integers, one
        // station per group. "0 0 0 500 0 0" gives stations 0 and 1 and a lastStationIndex of 1.
        // Slots that are not written keep their earlier values.
        StringTokenizer st = new StringTokenizer(stationsCoordString, " \t\n\r\f,");
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            stationCoords[stationIndex][decIndex] = Integer.parseInt(token);
            decIndex++;
            if (decIndex == 3) {
                decIndex = 0;
                stationIndex++;
                // Parsing stops after MAX_STATIONS complete stations, and any further tokens are
                // ignored.
                if (stationIndex == MAX_STATIONS) {
                    if (st.hasMoreTokens()) {
                        DebugLog
                                .warn("You have exceeded the allowable number of stations for "
                                        + getEntityName()
                                        + "\n The maximum is "
                                        + MAX_STATIONS);
                    }
                    break;
                }
            }
        }
        // This is the index of the last complete station. A trailing partial group is written into
        // the next slot but not counted.
        lastStationIndex = stationIndex - 1;
        DebugLog.printLine("last station id is " + lastStationIndex);
        for (int i = 0; i < MAX_STATIONS; i++) {
            DebugLog.printLine("Stations coord for id: " + i + " "
                    + stationCoords[i][0] + " " + stationCoords[i][1] + " "
                    + stationCoords[i][2]);
        }
    }

    /**
     * Parses the arrival sounds property and load the sound files for use in arrival
     * messages.
     */
    private void loadArrivalSounds() {

        String token;
        int stationIndex = 0;

        arrivalSoundsProp = getPropertyString("arrivalSounds");
        for (int i = 0; i < arrivalSoundCount; i++) {
            removeSound(arrivalSoundIds[i]);
        }
        arrivalSoundCount = 0;
        // The n-th token is the sound played on arrival at station n.
        StringTokenizer st = new StringTokenizer(arrivalSoundsProp);
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            arrivalSoundIds[stationIndex] = addSound(token.trim());
            stationIndex++;
            arrivalSoundCount = stationIndex;
            if (stationIndex == MAX_STATIONS) {
                DebugLog
                        .warn("You have exceeded the allowable number of arrival sounds for "
                                + getEntityName()
                                + "\n The maximum is "
                                + MAX_STATIONS);
                return;
            }
        }
    }

    /**
     * Depart subway from the current station and determine which direction
     * we need to travel in and which station is the target.
     */
    private final void departFromStation() {
        collectBoardedEntities();
        // Direction changes only at the end stations. At a middle station the previous direction
        // is kept and the next station in that direction becomes the target. With a single station
        // both checks match and the second one wins, so the subway moves forward.
        targetStation = (travelDirection == 3) ? currentStation + 1 : currentStation - 1;
        if (currentStation == lastStationIndex) {
            travelDirection = -3;
            targetStation = (currentStation - 1);
        }

        if (currentStation == 0) {
            travelDirection = 3;
            targetStation = (currentStation + 1);

        }
        movementState = STATE_IDLE;

        // Start movement sound.
        theLocale.playSoundLoop(loopSoundId, true);

        // maxSpeed is the entity's core float property, whose changes go to
        // processCorePropertyChange and never reach processPropertyChange, so it is read here.
        maxSpeedUnits = Math.round(getPropertyFloat("maxSpeed") * SPEED_SCALE);

        // Restart the movement timer.
        lastUpdateTime = 0;
        DebugLog.printLine("Leaving for station : " + targetStation
                + " and moving " + travelDirection);
    }

    /**
     * When we have arrive at a station this method is called to facilitate
     * operations tied to stopping at a station.
     */
    private final void arriveAtStation() {

        DebugLog.printLine("Arrived at station : " + targetStation);

        theLocale.playSoundLoop(loopSoundId, false);

        theLocale.playSound(arrivalSoundIds[targetStation]);

        float[] delta = new float[3];
        getPosition(subwayPosition);

        // Only the x offset to the station is computed. y and z are 0.
        delta[0] = -(subwayPosition[0] - stationCoords[targetStation][0]);
        delta[1] = 0;
        delta[2] = 0;
        removeEntitiesOutside(delta);
        // Update what station we just hit.
        currentStation = targetStation;

    }

    /**
     * Determine on board entities from the entities contained within the
     * subway. Called when departing a station.
     */
    private final void collectBoardedEntities() {

        // Remove entities of type 5 from the list.
        for (int i = 0; i < boardedEntities.size(); i++) {
            // i is decremented after a removal so the element shifted into slot i is checked too.
            if (((Entity)boardedEntities.elementAt(i)).isType(5)) {
                boardedEntities.removeElementAt(i);
                i--;
            }
        }

        // Get all the entities currently aboard us
        localeCore.entitysContainedWithin(this, boardedEntities);

        for (int i = 0; i < boardedEntities.size(); i++) {
            Entity tempEnt = (Entity) boardedEntities.elementAt(i);

            DebugLog.printLine("Entity " + tempEnt.getEntityName()
                    + " is on board the subway.");

        }
    }
}
