/*
 * Reads and updates a per-player XML properties document held by the GameProperties base: the
 * chosen character name, voice pack number, kart texture, earned medals, a residence-finished flag
 * and two skin-unlock tags. Reads go through anXMLLoader.collectElements into the shared
 * nodeBuffer and use the first matching element. Writes either change an attribute on the existing
 * element or append a new child under gameDoc's root, and then call writeProperties. Every query
 * reuses nodeBuffer, so one lookup must finish with its results before the next lookup starts.
 * Only one instance exists, and it is built when the class loads.
 */
package media.prod.kvs.scripts.generic;

import java.util.List;
import java.util.Vector;

import muse.util.script.GameProperties;
import muse.util.script.Mission;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KvsGameProperties extends GameProperties {
    // singleton instance
    private static KvsGameProperties instance = new KvsGameProperties();

    /**
     * Shared scratch list. Every lookup clears it before collectElements, so one query never sees
     * nodes left from an earlier one.
     */
    Vector nodeBuffer = new Vector();

    /**
     * A medal is stored as one medal element per medal, with the medal's name in its name
     * attribute.
     */
    private static final String medalTagName = "medal";

    private static final String nameAttrName = "name";
    
    private static final String characterTagName = "character";
    /**
     * The two skin tags are only checked for presence; nothing in this class writes them.
     */
    private static final String kennySkinTagName = "hasKennySkin";
    private static final String spennySkinTagName = "hasSpennySkin";
    private static final String kartTextureTagName = "kartTexture";
    private static final String voicePackTagName = "voicePack";
    private static final String numberAttrName = "number";

    /**
     * The residence flag is also presence-based: any finished attribute counts, and
     * writeResidenceFinished stores "true".
     */
    private static final String residenceFinishedTagName = "residenceFinished";
    private static final String finishedAttrName = "finished";

    
    // mission identification strings
    public static final String CONTAMINATOR = "Contaminator";
    /**
     * These mission identifiers are public for other scripts; nothing in this class reads them.
     */
    public static final String HITMAN = "Hitman";
    public static final String CHATTERBOX = "Chatterbox";
    public static final String ASSISTANT = "Assistant";
    public static final String PUMPKIN = "PumpkinSmasher";
    public static final String POOPER = "PartyPooper";
    public static final String FREAK = "NeatFreak";
    public static final String SNIPER = "Sniper";
    public static final String RUNWAY = "RunwayModel";
    public static final String LEMMING = "Lemming";
    public static final String BED = "BedWetter";
    
    public static final String CEREBELLUM = "Cerebellum";
    public static final String ECTOPLASM = "EctoplasmExpert";
    public static final String NOGGIN = "NogginStuffer";
    public static final String HOWITZER = "HowitzerArm";
    public static final String CRYPT = "CryptCoward";
    public static final String LIMP = "LimpWrist";

    public static final String SHOPPING = "ShoppingSpree";
    public static final String EXPRESS = "ExpressCheckout";
    public static final String COMEBACK_KING = "ComebackKing";

    public static final String HONEST = "HonestRoller";
    public static final String GRANNY = "Granny";
    public static final String COUPON = "CouponCutter";
    public static final String SUNDAY_DRIVER = "SundayDriver";
    public static final String ELECTRICIAN = "Electrician";
    

    public static final String DENIS = "DenisMenace";
    public static final String EEL = "SlipperyEel";
    public static final String SHADOW = "SpeedyShadow";
    public static final String HAMPER = "HamperHampered";
    public static final String VANDAL = "Vandal";

    public static final String KEY = "Key";
    public static final String UNDERPANTS = "Underpants";

    /**
     * The constructor is private so the eagerly built instance is the only one, and initialize()
     * from the base class runs as part of class loading.
     */
    private KvsGameProperties() {
        initialize();
    }

    public static KvsGameProperties getInstance() {
        return instance;
    }
        

    /**
     * Changes the attribute on the first element named tagName. The tag must already exist,
     * because elementAt(0) on an empty buffer throws ArrayIndexOutOfBoundsException. Every caller
     * therefore checks the matching has...() method first and otherwise uses appendTag.
     */
    private void setTagAttribute(String tagName, String attrName, String value) {
        nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, tagName);
        org.w3c.dom.Element elem = (org.w3c.dom.Element) nodeBuffer.elementAt(0);
        elem.setAttribute(attrName, value);
    }


    /**
     * Adds a new element with the one attribute as the last child of the document's root element.
     * It does not look for an existing tag, so callers choose between this and setTagAttribute.
     */
    private void appendTag(String tag, String attr, String val) {
        org.w3c.dom.Element root = gameDoc.getDocumentElement();
        org.w3c.dom.Element elem = gameDoc.createElement(tag);
        elem.setAttribute(attr, val);
        root.appendChild(elem);
    }


    /**
     * Updates or adds both the character name and the voice pack number, then saves once. For
     * example, voicePack 3 ends up as a voicePack element whose number attribute is "3".
     */
    public void writeCharacterProperties(String characterName, int voicePack) {
        if (hasCharacterTag())
            setTagAttribute(characterTagName, nameAttrName, characterName);
        else
            appendTag(characterTagName, nameAttrName, characterName);
        
        if (hasVoicePackTag())
            setTagAttribute(voicePackTagName, numberAttrName, voicePack+"");
        else 
            appendTag(voicePackTagName, numberAttrName, voicePack+"");
        
        writeProperties();
    }
    
    /**
     * Returns the first kartTexture element's attribute as an int, or 1 when no such element
     * exists. A non-numeric attribute makes Integer.valueOf throw NumberFormatException.
     */
    public int getKartTexture() {
    	nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, kartTextureTagName);
        if (nodeBuffer.size() > 0)
        {
            Node node = (Node)nodeBuffer.elementAt(0);
            return Integer.valueOf(anXMLLoader.findAttribute(node, kartTextureTagName, nameAttrName)).intValue();
        }
        else 
        {
        	return 1;	//return default texture
        }
    }
    
    public boolean hasKartTexture() {
    	nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, kartTextureTagName);

        if (nodeBuffer.size() == 0)
            return false;

        return true;                        
    }
    
    /**
     * Stores the texture as a decimal string (7 becomes "7"), either replacing the first existing
     * kartTexture value or adding the tag, then saves.
     */
    public void writeKartTexture(int theTexture) {
        if (hasKartTexture())
            setTagAttribute(kartTextureTagName, nameAttrName, Integer.toString(theTexture));
        else
            appendTag(kartTextureTagName, nameAttrName, Integer.toString(theTexture));
        
        writeProperties();
    }


    public boolean hasVoicePackTag() {
        nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, voicePackTagName);

        if (nodeBuffer.size() == 0)
            return false;

        return true;            
    }
    

    public boolean hasCharacterTag() {
        nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, characterTagName);

        if (nodeBuffer.size() == 0)
            return false;

        return true;
    }


    /**
     * Returns the name attribute of the first character element, or the empty string when the tag
     * is absent.
     */
    public String getCharacterName() {
        nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, characterTagName);

        if (nodeBuffer.size() > 0)
        {
            Node node = (Node)nodeBuffer.elementAt(0);

            return anXMLLoader.findAttribute(node, characterTagName, nameAttrName);
        }

        return "";
    }


    /**
     * Like getKartTexture, this defaults to 1 when no voicePack tag exists, and it throws
     * NumberFormatException on a non-numeric value.
     */
    public int getVoicePackNumber() 
    {
        nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, voicePackTagName);

        if (nodeBuffer.size() > 0)
        {
            Node node = (Node)nodeBuffer.elementAt(0);

            return Integer.valueOf(anXMLLoader.findAttribute(node, voicePackTagName, numberAttrName)).intValue();
        }
        else 
        {
            return 1;
        }
    }

    
    /**
     * Appends one medal element for each name not already stored, then saves once even if nothing
     * was added. Medals are never removed here.
     */
    public void writeMedals(List medals) {
        for (int i=0;i<medals.size();i++)
        {
            // don't write duplicate medals
            if (!hasMedal((String)medals.get(i)))
                appendTag(medalTagName, nameAttrName, (String)medals.get(i));
        }
        
        writeProperties();
    }


    /**
     * Scans every medal element in turn, comparing names with equals, and returns false when no
     * medal elements exist. It clears nodeBuffer, so a caller cannot keep results from the buffer
     * across this call.
     */
    public boolean hasMedal(String medal) 
    {
        nodeBuffer.removeAllElements();
        anXMLLoader.collectElements(nodeBuffer, medalTagName);

        for (int i=0;i<nodeBuffer.size();i++)
        {
            Node node = (Node)nodeBuffer.elementAt(i); 
            if (medal.equals(anXMLLoader.findAttribute(node, medalTagName, nameAttrName)))
                return true;
        }
        return false;
    }
    

    // The following are a collection of methods to store data in the save games

    public void writeResidenceFinished() {
        // Appends only when getAttribute2 finds no value, so repeated calls add no extra
        // residenceFinished tags. It saves either way.
        if (anXMLLoader.getAttribute2(residenceFinishedTagName, finishedAttrName) == null)
            appendTag(residenceFinishedTagName, finishedAttrName, "true");

        writeProperties();                                   
    }

    
    public boolean isResidenceFinished() {
        if (anXMLLoader.getAttribute2(residenceFinishedTagName, finishedAttrName) != null)
            return true;
        else
            return false;                        
    }
    
    
    /**
     * Empty, so mission state changes store nothing here.
     */
    public void missionStateChanged(Mission mission) {    
    }
    
    /**
     * checks whether the Kenny skin is unlocked
     **/
    public boolean isKennySkinAvailable() {
    	nodeBuffer.removeAllElements();
    	anXMLLoader.collectElements(nodeBuffer, kennySkinTagName);
    	
    	if (nodeBuffer.size() == 0)
    		return false;
    	
    	return true;                        
    }
    
    /**
     * checks whether the Spenny skin is unlocked
     **/    
    public boolean isSpennySkinAvailable() {
    	nodeBuffer.removeAllElements();
    	anXMLLoader.collectElements(nodeBuffer, spennySkinTagName);
    	
    	if (nodeBuffer.size() == 0)
    		return false;
    	
    	return true;                        
    }
}
