package muse.entity;

import muse.util.DebugLog;

/**
* Brain of a MG Spinning
*
* @see muse.entity.EntityMind
*
*/
public final class MinigolfSpinningMind extends EntityMind
{
    private float[] spinRotation; 
    private boolean rotationApplied;

    public MinigolfSpinningMind()
    {
        super();
        // Rotation handed to the core once, on the first update after the base update has run. It
        // is never applied again, even if the entity is later updated many times.
        spinRotation = new float[] {0,0,90};
        rotationApplied = false;
    }


    /**
     * See base class for details
     */
    public void initialize()
    {
        super.initialize();

        enableSound();
    }

    /**
     * See base class for details
     */
    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        PropertyInfo pinfo = null;

        try
        {
            // soundname accepts any length from zero up to Integer.MAX_VALUE, with an empty
            // default.
            pinfo = new PropertyInfo("soundname", 0, Integer.MAX_VALUE,"");
            addPropertyInfo(pinfo, 1, 1, 16);

            pinfo = new PropertyInfo("focusInfo", "");
            addPropertyInfo(pinfo, 1, 258, 0);

            getPropertyInfo("skin").setDefault("mg_windmill_wheel");
            getPropertyInfo("collisionType").setDefault(new Integer(4));
            getPropertyInfo("immobile").setDefault(new Boolean(false));

        }
        catch (InvalidPropertyValueException e)
        {
            DebugLog.warnWithException("Invalid property information specified for entity " + 
                                        getEntityName(), e);
        }
    }

    /**
     * See base class for details. The rotation is applied once, through the
     * core, on the first update
     */
    public void update(long td)
    {
        super.update(td);

        // The flag limits the core call to the first update of this instance.
        if (!rotationApplied)
        {
            localeCore.applyRotation(this, spinRotation, theLocale.getWorldTime());
            rotationApplied = true;
        }
    }
}
