package media.prod.kvs.scripts.residence.browser;

import media.prod.kvs.entity.UnderwearWeaponBody;

import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;

/**
 * Manages the throwing meter widget for the thrown projectile weapon in Residence mission.
 */
public class ThrowingMeterManager {

    /** Duration of half a meter cycle in milliseconds. */
    private static final long HALF_CYCLE_MS = 1000;

    /** Throw state. */
    private ThrowState throwState = new ThrowState();
    /** GUI image. */
    private DmglImage meterBackground = null;
    /** GUI image. */
    private DmglImage meterFill = null;
    /** Texture coordinates. */
    private float[] textureCoords = new float[4];
    /** Meter width in pixels. */
    private int scaledWidth;
    /** Meter height in pixels. */
    private int scaledHeight;

    /**
     * Constructor.
     * 
     * @param frame GUI frame.
     * @param loader Widget loader.
     */
    ThrowingMeterManager(DmglFrame frame, WidgetLoader loader) {

        meterBackground = new DmglImage("throwingMeterBackground", frame);
        meterFill = new DmglImage("image_02", frame);
        try {
            loader.loadImage(meterBackground);
            loader.loadImage(meterFill);
        } catch (Exception e) {
            Log.logFatalException("Error loading widget", e);
        }

        // The full texture rectangle is saved once; updateMeter scales from it on every call.
        meterFill.getTextureCoordinates(textureCoords);
        scaledWidth = meterFill.getScaledWidth();
        scaledHeight = meterFill.getScaledHeight();
    }

    /**
     * Shows or hides widgets.
     * 
     * @param visible The visibility.
     */
    void setVisible(boolean visible) {
        meterFill.setVisible(visible);
        meterBackground.setVisible(visible);
    }

    /**
     * Starts the meter for the given weapon. The meter only moves while the weapon has ammo left.
     * 
     * @param startTime The start time in milliseconds.
     * @param weapon The weapon to be thrown
     */
    void startThrow(long startTime, UnderwearWeaponBody weapon) {
        throwState.setStartTime(startTime);
        throwState.setWeapon(weapon);
    }

    /**
     * Refreshes the widget.
     * 
     * @param now The current time in milliseconds.
     */
    public void updateMeter(long now) {
        long timeSinceMouseDown = 0;
        // With no weapon, or a weapon without ammo, the meter rests at 0.
        if (!throwState.hasAmmo()) {
            timeSinceMouseDown = 0;
        } else {
            // The meter has a 2000 ms triangle cycle. For example, 1300 ms elapsed falls in the
            // falling half: 1000 - 300 = 700, giving a fraction of 0.7.
            timeSinceMouseDown = (now - throwState.getStartTime()) % (2 * HALF_CYCLE_MS);
        }

        // The meter rises in the first half cycle and falls in the second
        long timeProgressInCurrentHalfCycle = timeSinceMouseDown % HALF_CYCLE_MS;
        long extra = 0;
        if (timeSinceMouseDown / HALF_CYCLE_MS == 0) {
            extra = timeProgressInCurrentHalfCycle;
        } else {
            extra = HALF_CYCLE_MS - timeProgressInCurrentHalfCycle;
        }

        // The fraction runs from 0 to 1 inclusive. 0.7 gives a projectile speed of 5 + 14 = 19,
        // within a range of 5 to 25.
        float fraction = extra / (float) HALF_CYCLE_MS;
        // The speed comes from the unclamped fraction; the clamp below only affects the widget. A
        // weapon without ammo gets the minimum speed of 5.
        if (throwState.getWeapon() != null) {
            throwState.getWeapon().setProjectileSpeed(5.0f + 20 * fraction);
        }

        // Check bounds
        if (fraction < 0.0f) {
            fraction = 0.0f;
        }
        if (fraction > 1.0f) {
            fraction = 1.0f;
        }

        // Update contents
        float coordWidth = fraction * textureCoords[2];
        meterFill.setTextureCoordinates(textureCoords[0], textureCoords[1], coordWidth, textureCoords[3]);
        int width = (int) (fraction * scaledWidth);
        meterFill.setSize(width, scaledHeight);
    }

    /**
     * Stops the meter by clearing the weapon.
     */
    void clearThrow() {
        // Clearing the weapon makes hasAmmo false, so the next update empties the meter. The start
        // time is kept.
        throwState.setWeapon(null);
    }

    /**
     * Returns whether a weapon is being tossed.
     * 
     * @return Whether weapon is being tossed.
     */
    boolean isThrowing() {
        return throwState.hasAmmo();
    }

    /**
     * Throwing state.
     */
    private static class ThrowState {

        /** Weapon being thrown. */
        private UnderwearWeaponBody weapon = null;
        /** Start time. */
        private long startTime = 0;

        /**
         * Returns true if there is an underwear with ammo.
         * 
         * @return Whether has ammo to throw.
         */
        boolean hasAmmo() {
            // A weapon alone is not enough; it must have more than zero ammo.
            return weapon != null && weapon.getCurrentAmmo() > 0;
        }

        /**
         * Sets the weapon being thrown.
         * 
         * @param weapon Weapon being thrown.
         */
        void setWeapon(UnderwearWeaponBody weapon) {
            this.weapon = weapon;
        }

        /**
         * Returns the weapon being thrown.
         * 
         * @return The weapon being thrown.
         */
        UnderwearWeaponBody getWeapon() {
            return weapon;
        }

        /**
         * Sets the start time.
         * 
         * @param startTime Start time.
         */
        void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        /**
         * Returns the start time.
         * 
         * @return Start time.
         */
        long getStartTime() {
            return startTime;
        }
    }
}
