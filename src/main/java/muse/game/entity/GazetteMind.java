/*
 * Registers the gazette's properties with defaults: focus info, background and header textures, a
 * page-turn sound and mediaURL, which GazetteBody reads. It also gives the inherited icon, mass,
 * skin and immobile properties gazette-specific defaults, and marks volume, range and soundtype as
 * unused.
 */
package muse.game.entity;

import muse.entity.EntityMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
 * Class definition and logic for implementing a Gazette.
 */
public class GazetteMind extends EntityMind {

    public void initPropertyInfo() {

        // Inherited properties must exist before the getPropertyInfo lookups further down.
        super.initPropertyInfo();

        PropertyInfo propertyInfo = null;

        try {

            propertyInfo = new PropertyInfo("focusInfo", "FI_GAZETTE");
            addPropertyInfo(propertyInfo, 1,
                    1, 0);

            propertyInfo = new PropertyInfo("backgroundTexture", 0,
                    Integer.MAX_VALUE, "interface/entity/newspaper_background.png");
            addPropertyInfo(propertyInfo, 1,
                    1, 0);

            // GazetteBody opens this sound through its forced soundname callback as soon as it
            // initializes.
            propertyInfo = new PropertyInfo("soundname", 0, Integer.MAX_VALUE,
            "dream/pageturn.wav");
            addPropertyInfo(propertyInfo, 1,
                    1, 0);   
            
             propertyInfo = new PropertyInfo("headerTexture", 0,
                    Integer.MAX_VALUE, "interface/entity/newspaper_header.png");
            addPropertyInfo(propertyInfo, 1,
                    1, 0);

            // Empty by default; GazetteBody then returns either a localized string for the empty
            // key or the empty value itself.
            propertyInfo = new PropertyInfo("mediaURL", 0, Integer.MAX_VALUE,
            "");
            addPropertyInfo(propertyInfo, 1,
                    1, 0);

            propertyInfo = getPropertyInfo("icon");
            propertyInfo.setDefault("interface/entity/icons/i_gazette.png");

            propertyInfo = getPropertyInfo("mass");
            propertyInfo.setDefault("3");

            propertyInfo = getPropertyInfo("skin");
            propertyInfo.setDefault("gazette");

            // Unlike the card and binoculars, the gazette defaults to immobile and does not set
            // inventoriable.
            propertyInfo = getPropertyInfo("immobile");
            propertyInfo.setDefault(new Boolean(true));

            getPropertyInfo("volume").setNotUsed();
            getPropertyInfo("range").setNotUsed();
            getPropertyInfo("soundtype").setNotUsed();
             

        } catch (InvalidPropertyValueException ipve) {
            // Only a warning is logged, and steps after the failing one in this block do not run.
            DebugLog
                    .warnWithException(
                    "Invalid property information specified for entity "
                    + getEntityName(), ipve);
        }

    } // initPropertyInfo()

}
