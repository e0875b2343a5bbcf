package muse.game.entity;

import muse.entity.EntityMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
* The HyperlinkMind class handles the properties of the hyperlink: the focus info, the URL
* of the webpage, the texture and the sound to play.
* <p>
* The HyperlinkMind class inherits from the EntityMind class in muse.entity.
*
* @see muse.entity.EntityMind
*/
public class HyperlinkMind
    extends EntityMind
{
    /**
    * This is the first method to be called from the Entity Manager that manages objects derived
    * from Entity. The call sequence is such that coreInitialize is called first, followed by
    * initPropertyInfo, before finally calling initialize.
    * @param locale The instance of the Locale (physical model)
    *        representing the world in which this entity is
    *        operating.
    */
    public final void coreInitialize(Locale locale)
    {
        // Sound is enabled in the first initialisation step, before property info is set up and
        // before initialize runs.
        super.coreInitialize(locale);
        // this entity plays sounds
        enableSound();
    }

    /**
    * This method is responsible for initialising the properties of this entity: the focus info,
    * the url, the texture and the sound name, as well as the default skin.
    */
    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        PropertyInfo pi = null;
        try
        {
            // All properties share one try block. If one throws, the properties after it and the
            // skin default are skipped, and only a warning is logged.
            pi = new PropertyInfo("focusInfo", "FI_HYPERLINK");
            addPropertyInfo(pi, 1, 1, 0);

            // An empty url default means a trigger plays its sound but opens nothing.
            pi = new PropertyInfo("url", 0, Integer.MAX_VALUE, "");
            addPropertyInfo(pi, 1, 1, 0);

            pi = new PropertyInfo("texture", 0, Integer.MAX_VALUE, "misc/white.jpg");
            addPropertyInfo(pi, 1, 1, 0);

            pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "");
            addPropertyInfo(pi, 1, 1, 0);

            // skin is registered by the superclass, so only its default is changed here.
            PropertyInfo skinInfo = getPropertyInfo("skin");
            skinInfo.setDefault("Hyperlink");
        }
        catch (InvalidPropertyValueException ipve)
        {
            // this could be disastrous! someone's property handling may be duff!
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
        }
    }
}
