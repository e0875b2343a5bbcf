package muse.entity;

public class SpotLightBody extends EntityBody {

    private float[] ambientColor = new float[4];

    /**
     * Registers the color property callback. Subclasses should call this
     * method before continuing.
     */
    public final void coreInitialize(Locale _locale) {
        super.coreInitialize(_locale);

        getProperty("color").setCallback(this);
        getProperty("color").forceCallback();
    }

    /**
     * When a property change occurs this method directs processing to the correct functions
     * depending on the type of property that called parent class for further processing.
     * 
     * @param p
     *            The property that changed.
     * @param newValue
     *            The new value that the property assumed.
     */
    protected void processPropertyChange(Property p, String newValue) {
        if (p.getName().equals("color")) {
            // The color is read into the same four-element array every time, then passed to
            // setAmbientLight.
            p.getFloatArray(this, ambientColor);
            setAmbientLight(ambientColor);
        }
        super.processPropertyChange(p, newValue);
    }

    /**
     * Returns the internal array itself. Callers see later color changes, and writing to it
     * changes this body's stored color.
     */
    public float[] getColor() {
        return (ambientColor);
    }
}
