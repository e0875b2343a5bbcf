/*
 * Declares the map's server-side properties and their defaults, which MapBody reads through its
 * property callbacks, and adjusts inherited ones: new defaults for icon, skin, inventoriable and
 * mass, while volume, range and soundtype are marked unused. All steps share one try block, so an
 * InvalidPropertyValueException logs a warning and skips every step after the failing one.
 */
package muse.entity;

import muse.util.DebugLog;

/**
 * This class handles the entity mind for the map entity class.
 *
 */
public class MapMind extends EntityMind {

    /**
     * This method initializes the property information for maps.
     *
     */
    public void initPropertyInfo() {
        super.initPropertyInfo();

        PropertyInfo pi = null;
        try {
            // Default true; MapBody copies it into its name-tag flag.
            pi = new PropertyInfo("hasNameTags", true);
            addPropertyInfo(pi, 1, 1, 0);
            pi = new PropertyInfo("focusInfo", "");
            addPropertyInfo(pi, 1, 1, 0);
            // The default "0|0" matches the two-token format that MapBody.parseOffset requires.
            pi = new PropertyInfo("offset", 3, Integer.MAX_VALUE, "0|0");
            addPropertyInfo(pi, 1, 1, 0);
            pi = new PropertyInfo("scale", 0f, Float.MAX_VALUE, 1.0f);
            addPropertyInfo(pi, 1, 1, 0);
            pi = new PropertyInfo("mapTexture", 0, Integer.MAX_VALUE, "entity/objects/map.png");
            addPropertyInfo(pi, 1, 1, 0);
            pi = new PropertyInfo("characterIcon", 0, Integer.MAX_VALUE, "interface/entity/circle.png");
            addPropertyInfo(pi, 1, 1, 0);
            // The empty default makes MapBody show every cell and size the map to the whole
            // locale.
            pi = new PropertyInfo("cellList", 0, Integer.MAX_VALUE, "");
            addPropertyInfo(pi, 1, 1, 0);
            getPropertyInfo("icon").setDefault("interface/entity/icons/i_map.png");
            getPropertyInfo("skin").setDefault("map");
            getPropertyInfo("inventoriable").setDefault(new Boolean(true));
            getPropertyInfo("mass").setDefault("20");
            getPropertyInfo("volume").setNotUsed();
            getPropertyInfo("range").setNotUsed();
            getPropertyInfo("soundtype").setNotUsed();
        } catch (InvalidPropertyValueException ipve) {
            DebugLog.warnWithException("Invalid property information specified for entity " +
                                       getEntityName(), ipve);
        }
    }
}
