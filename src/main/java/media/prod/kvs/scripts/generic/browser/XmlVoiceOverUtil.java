package media.prod.kvs.scripts.generic.browser;

import java.util.Vector;

import muse.util.Log;
import muse.util.XmlLoader;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class reads in an xml file that contains information about voice over mappings
 * 
 * Each "character" element must start with a "skinID" element. Every other child
 * element maps its tag name (the key, such as "taunt0" or "frag1") to its text,
 * which is the file name of an mp3 sound, under that skin id.
 */
public class XmlVoiceOverUtil {

    private static final String CHARACTER_TAG = "character";
    private static final String SKIN_ID_TAG = "skinID";

    private XmlVoiceOverUtil() {
    }

    /**
     * This method is the only public method to load a voice over mapping file.
     * @param path - path to the xml file containing the voice over information
     * @return a mapping of all voice overs
     */
    public static VoiceOverMapping getVoiceOverMapping(String path) {

        XmlLoader xml = new XmlLoader();


        // a character can have lots of voices and a single skin id
        String currentSkinID = "";

        Vector characterNodes = new Vector();

        //load up the file
        xml.load(path);

        //load up all of the character data (ie: voices)
        xml.collectElements(characterNodes, CHARACTER_TAG);

        //prepare the data to be returned
        VoiceOverMapping mapping = new VoiceOverMapping();

        //this gets all of the character nodes, each one loaded
        for (int i = 0; i < characterNodes.size(); i++) {
            NodeList nl = ((Node) characterNodes.get(i)).getChildNodes();

            //loop through every element of certain character...
            boolean firstElement = true;
            for (int j = 0; j < nl.getLength(); j++) {

                Node currentNode = nl.item(j);

                // Only element children are read; text and comment nodes are skipped.
                if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

                    String key = currentNode.getNodeName();
                    // An empty element has no first child, so keyValueNode is null and reading its
                    // value throws.
                    Node keyValueNode = currentNode.getFirstChild();


                    /*
                     * every character data MUST have a skinID node first always!
                     */
                    if (firstElement && key != SKIN_ID_TAG) {
                        Log.logFatalAndExit("XmlVoiceOverUtil.getVoiceOverMapping (" + path + ") <skinID> tag not found!");
                    }
                    firstElement = false;

                    if (key == SKIN_ID_TAG) {
                        // The skin id carries over to later character elements until another
                        // skinID is read.
                        currentSkinID = keyValueNode.getNodeValue();
                    } else {
                        mapping.setVoiceMapping(key, keyValueNode.getNodeValue(), currentSkinID);
                    }

                }//end if node type

            }

        }//end for character nodes

        characterNodes.clear();
        //return the mapping
        return mapping;
    }//end mapping method

}
