package media.prod.kvs.scripts.generic.browser;

import java.util.HashMap;
import java.util.Map;

import muse.util.Log;

/**
 * 
 * this is the map that contains all the key to voice over mappings for one
 * character.
 * 
 * 
 */
public class VoiceOverMapping {

    //each key is mapped to a voice name
    private Map voiceMap = new HashMap();

    //this appends the sub key to the key to give it a specific mapping, so multiple voices can be put in as one key
    private String buildKey(String key, String voice) {
    	// For example, key "taunt0" and sub key "s1" become "taunt0_s1". getVoice must build keys
    	// the same way.
    	return key+"_"+voice;
    }
    
    /**
     * Add a voice over mapping to this object.
     * @param key - the key that will be looked up when trying to load the voice over
     * @param keyValue - the key we use to actually map the sound to
     * @param subKey - if more than one value is associated with this key, use this subkey to differentiate.
     */
    public void setVoiceMapping(String key, String keyValue, String subKey) {
    	key = buildKey(key, subKey);
        // A later mapping for the same key and sub key replaces the earlier value.
        voiceMap.put(key, keyValue);
    }
    
    /**
     * Retrieve a voice over mapping.
     * @param key - the key of the voice over
     * @param appendKey - the sub key the mapping was stored with
     * @return the mapped voice name, or null if there is none
     */
    public String getVoice(String key, String appendKey) {
    	key = buildKey(key, appendKey);
        try {
            // A key that was never set returns null without logging. Callers must handle null.
            return (String) voiceMap.get(key);
        } catch (Exception e) {
            Log.logWarning("VoiceOverMapping.getVoice - no value found for key=" + key);
            return null;
        }
    }
}
