/*
 * Maps either a numeric index or a material name to an integer attenuation offset, and unknown
 * names fall back to the "default" entry.
 */
package muse.util.audio;

import java.util.Hashtable;

import muse.entity.EntityConstants;

public class MaterialAttenuation implements EntityConstants {
    private static final int[] ATTENUATION_OFFSETS = new int[11];
    private static final Hashtable MATERIAL_ATTENUATION = new Hashtable();

    /**
     * Fills the shared static tables, so lookups made before any instance exists see zeros and an
     * empty map.
     */
    public MaterialAttenuation() {
	ATTENUATION_OFFSETS[0] =  0;
	ATTENUATION_OFFSETS[1] = -30;
	ATTENUATION_OFFSETS[2] =  10;
	ATTENUATION_OFFSETS[3] =  5;
	ATTENUATION_OFFSETS[4] =  10;
	ATTENUATION_OFFSETS[5] =  5;
	ATTENUATION_OFFSETS[6] =  5;

	MATERIAL_ATTENUATION.put("default", new Integer(0));
	MATERIAL_ATTENUATION.put("metal", new Integer(20));
	MATERIAL_ATTENUATION.put("wood", new Integer(0));
	MATERIAL_ATTENUATION.put("cement", new Integer(0));
	MATERIAL_ATTENUATION.put("carpet", new Integer(-30));
	MATERIAL_ATTENUATION.put("grass", new Integer(-30));
	MATERIAL_ATTENUATION.put("gravel", new Integer(5));
    }

    /**
     * The index must be 0 to 10, and slots 7 to 10 stay 0.
     */
    public int getAttenuation(int type) {
	return ATTENUATION_OFFSETS[type];
    }

    public int getMaterialAttenuation(String type) {
	// For example, "carpet" returns -30, while an unlisted "marble" falls back to default and
	// returns 0.
	if (MATERIAL_ATTENUATION.containsKey(type))
	    return ((Integer) MATERIAL_ATTENUATION.get(type)).intValue();
	else
	    return ((Integer) MATERIAL_ATTENUATION.get("default")).intValue();
    }

}
