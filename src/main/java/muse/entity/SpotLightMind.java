package muse.entity;

import muse.util.DebugLog;

public class SpotLightMind extends EntityMind {

    /**
     * Instantiates mind with SpotLight type.
     */
    public final void coreInitialize(Locale _locale) {
        super.coreInitialize(_locale);
        addEntityType(1073741824);
    }

    /**
     * Set up default properties that are specific to light entities. In
     * particular, override some defaults that were set up by EntityMind to
     * better match Light entities.
     */
    public void initPropertyInfo() {
        super.initPropertyInfo();

        PropertyInfo tempProp = null;
        try {

            // The default color has four components, all 1, matching the four-element array
            // SpotLightBody reads it into.
            float[] v = new float[4];
            v[0] = 1;
            v[1] = 1;
            v[2] = 1;
            v[3] = 1;
            tempProp = new PropertyInfo("color", v);
            addPropertyInfo(tempProp, 1, 1, 0);

            // Lights default to collision type 0 instead of the EntityMind default.
            getPropertyInfo("collisionType").setDefault(
                    new Integer(0));
        } catch (InvalidPropertyValueException ivpve) {
            DebugLog.warnWithException(
                    "Invalid property information specified for entity "
                            + this.getEntityName(), ivpve);
        }
    }
}
