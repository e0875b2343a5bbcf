/*
 * Builds a ClientMission from an XML file under the media directory. The clientMission element
 * names the mission and the ClientMission class to instantiate reflectively. Each element child of
 * a missionProperties element becomes a name/value mission property. Objective elements are
 * indexed by objectiveName into nodesByName and walked child by child. The XmlLoader and the node
 * table are instance fields, so nodesByName is not cleared between loads and keeps entries from
 * earlier files.
 */
package muse.util.script;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.XmlLoader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScriptLoader
{
    private XmlLoader xmlReader = new XmlLoader();
    private Hashtable nodesByName = new Hashtable(80);
    private float[] floatBuffer = new float[4];
    private int[] intBuffer = new int[4];

    /**
     * Looks up an objective node indexed during parseMission. A missing name is reported through
     * logFatalException, and the lookup result is still returned.
     */
    private Node getLoadedNode(final String nodeName) {
        final Node returnedNode = (Node)this.nodesByName.get(nodeName);
        if (returnedNode == null) {
            Log.logFatalException(new StringBuffer().append("The node ").append(nodeName).append(" has not been loaded correctly from the XML.").toString(), new Throwable());
        }
        return returnedNode;
    }

    /**
     * The path is mediaDir + "/" + fileName; for example, "media" and "m1.xml" give
     * "media/m1.xml". A nonexistent file throws a RuntimeException before any parsing.
     */
    public ClientMission loadClientMission(final String fileName) {
        final String mediaFileName = MediaLocation.getMediaDir();
        final String dirAndFileName = new StringBuffer().append(mediaFileName).append("/").append(fileName).toString();
        final File cdfFile = new File(dirAndFileName);
        if (!cdfFile.exists()) {
            throw new RuntimeException(new StringBuffer().append("XML File does not exist. File location: ").append(cdfFile).toString());
        }
        return this.parseMission(cdfFile);
    }

    private ClientMission parseMission(final File cdfFile) {
        final Vector missionPropertyNodes = new Vector();
        final Vector objectiveNodes = new Vector();
        this.xmlReader.load(cdfFile);
        final String missionName = this.xmlReader.getAttribute2("clientMission", "missionName");
        final String missionClassName = this.xmlReader.getAttribute2("clientMission", "class");
        ClientMission clientMission = null;
        // Both attributes are required, and either being absent throws a RuntimeException. The
        // named class must be a ClientMission with an accessible no-argument constructor. Any
        // instantiation failure is logged as fatal and the method returns null.
        if (missionName != null && missionClassName != null) {
            try {
                final Class clientMissionClass = Class.forName(missionClassName);
                clientMission = (ClientMission) clientMissionClass.newInstance();
            }
            catch (Exception e) {
                Log.logFatalException(new StringBuffer().append("ScriptLoader.readClientMission: Could not instantiate class ").append(missionClassName).toString(), e);
                return null;
            }
        }
        else {
            throw new RuntimeException(new StringBuffer().append("XML file ").append(cdfFile).append(" does not contain a clientMission node with a correct attributes.").toString());
        }
        clientMission.setMissionName(missionName);
        DebugLog.debugPrint(new StringBuffer().append("ScriptLoader mission name=").append(missionName).toString());
        this.xmlReader.collectElements(missionPropertyNodes, "missionProperties");
        this.xmlReader.collectElements(objectiveNodes, "objective");
        // Indexes every objective element by its objectiveName attribute into nodesByName, which
        // getLoadedNode later reads.
        this.xmlReader.indexElements(this.nodesByName, "objective", "objectiveName");
        for (int i = 0; i < missionPropertyNodes.size(); ++i) {
            final Node missionPropertiesNode = (Node)missionPropertyNodes.elementAt(i);
            final NodeList propertiesList = missionPropertiesNode.getChildNodes();
            for (int n = 0; n < propertiesList.getLength(); ++n) {
                final Node node = propertiesList.item(n);
                Object theEntity = null;
                Object children = null;
                switch (node.getNodeType()) {
                    // The element name becomes the key and the value is its first child node's
                    // value; for example, <speed>3</speed> yields property speed = "3".
                    case Node.ELEMENT_NODE: {
                        final String propertyName = node.getNodeName();
                        final String propertyValue = node.getFirstChild().getNodeValue();
                        clientMission.setMissionProperty(propertyName, propertyValue);
                        break;
                    }
                    // Whitespace text and comments between elements are skipped. Any other node
                    // type, such as a CDATA section, is logged as fatal and the loop continues.
                    case Node.TEXT_NODE:
                    case Node.COMMENT_NODE: {
                        break;
                    }
                    default: {
                        DebugLog.fatalWithException(new StringBuffer().append("ScriptLoader illegal mission property node format : ").append(node).toString(), new Throwable());
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < objectiveNodes.size(); ++i) {
            final Node objectiveNode = (Node)objectiveNodes.elementAt(i);
            // A non-element objective node is logged as fatal and skipped; the remaining
            // objectives are still walked.
            if (objectiveNode.getNodeType() != Node.ELEMENT_NODE) {
                DebugLog.fatalWithException(new StringBuffer().append("ScriptLoader objective: node=").append(objectiveNode).append("\nnodeType: ").append(objectiveNode.getNodeType()).toString(), new Throwable());
            }
            else {
                final Element objectiveElement = (Element)objectiveNode;
                final String objectiveClassName = objectiveElement.getAttribute("class");
                final String objectiveName = objectiveElement.getAttribute("objectiveName");
                final NodeList propertiesList = objectiveNode.getChildNodes();
                for (int n = 0; n < propertiesList.getLength(); ++n) {
                    final Node objectivePropertyNode = propertiesList.item(n);
                    Object theEntity = null;
                    Object children = null;
                    // Children are classified with the same rules as mission properties: text and
                    // comments are skipped, elements are read as name and first-child value, and
                    // anything else is logged as fatal.
                    switch (objectivePropertyNode.getNodeType()) {
                        case Node.TEXT_NODE:
                        case Node.COMMENT_NODE: {
                            break;
                        }
                        case Node.ELEMENT_NODE: {
                            final String propertyName2 = objectivePropertyNode.getNodeName();
                            final String propertyValue2 = objectivePropertyNode.getFirstChild().getNodeValue();
                            break;
                        }
                        default: {
                            DebugLog.fatalWithException(new StringBuffer().append("ScriptLoader illegal objective property node format : ").append(objectivePropertyNode).toString(), new Throwable());
                            break;
                        }
                    }
                }
            }
        }
        return clientMission;
    }
}
