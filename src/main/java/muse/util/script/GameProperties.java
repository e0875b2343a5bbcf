/*
 * Loads a per-user XML properties document from a fixed path under the user's home directory, and
 * writes the in-memory document back on request. The file is created when missing or unreadable.
 * After loading, it registers as a listener on every mission the client ScriptManager reports, and
 * subclasses decide what a state change writes. createDataFile ends by calling initialize again,
 * so a new file is read back and registration runs from that nested call.
 */
package muse.util.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import muse.util.Log;
import muse.util.XmlLoader;
import muse.util.XmlWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class GameProperties implements MissionListener
{
    private ScriptManager scriptManager;
    private Vector missions;
    private String filePath;
    private File file;
    protected XmlLoader anXMLLoader;
    private XmlWriter documentWriter;
    /**
     * The DOM that writeProperties saves; null until a file is loaded or created.
     */
    protected Document gameDoc;

    public GameProperties()
    {
        scriptManager = ScriptManager.getClientInstance();
        missions = new Vector();
        anXMLLoader = new XmlLoader();
        documentWriter = new XmlWriter();
    }

    public void initialize()
    {
        filePath = new String(System.getProperty("user.home") + "/Trimorph/client/gameProperties.xml");
        file = new File(filePath);

        if(!file.exists())
            createDataFile();
        else
        {
            try
            {
                // This stream is only opened and closed; XmlLoader reads the file by its path.
                FileInputStream fileInput = new FileInputStream(filePath);
                try
                {
                    anXMLLoader.load(filePath);
                    gameDoc = anXMLLoader.getDocument();
                }
                finally
                {
                    fileInput.close();
                }
            }
            catch(java.lang.Exception exc)
            {
                // On a read failure the file is rebuilt from any document already in memory, or an
                // empty one, and then read again.
                Log.logWarning("GameProperties: unable to read the GameProperties data file: " + filePath + "Creating a new one. Exception:" + exc);
                createDataFile();
            }

            //register with every mission so we know when missions change.
            scriptManager.getMissions(missions);
            // This can run twice when createDataFile re-enters initialize; ClientMission.register
            // ignores a listener it already holds, so notifications are not doubled.
            for(int i = 0; i < missions.size(); i++)
            {
                ((ClientMission)missions.elementAt(i)).register(this);
            }
        }
    }

    private void createDataFile()
    {
        Element element = null;
        DocumentBuilder builder = null;
        DocumentBuilderFactory factory;

        //make a new xml document to write to
        try
        {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
        }
        catch (java.lang.Exception exc)
        {
            Log.logWarning("GameProperties: unable to create the XML document - Exception :" + exc);
        }

        //create the data file on the hard drive using the new document
        if(file.exists())
            file.delete();
        try
        {
            file.getParentFile().mkdirs();
            file.createNewFile();

            // An existing in-memory document is kept and written out; only when none exists is a
            // blank one built.
            if(gameDoc == null)
                gameDoc = builder.newDocument();

            //create the root tag "properties" when the document has no root yet
            if(gameDoc.getDocumentElement() == null)
            {
                element = gameDoc.createElement("properties");
                gameDoc.appendChild(element);
            }

            //write the new file
            FileOutputStream out = new FileOutputStream(filePath);
            try
            {
                documentWriter.writeDocument(gameDoc, out);
            }
            finally
            {
                out.close();
            }

            //re initialize
            initialize();
        }
        catch(Exception exc)
        {
            Log.logWarning("GameProperties: unable to create the GameProperties data file: " +
                filePath + "\tException:" + exc);
        }
    }

    //define in sub class
    public abstract void missionStateChanged(Mission mission);

    public void objectiveAdded(Mission mission, Objective objective)
    {

    }

    public void objectiveRemoved(Mission mission, Objective objective)
    {

    }

    public void writeProperties()
    {
        // Recreates the file if it was removed since initialize, then overwrites it with the whole
        // current document.
        if(!file.exists())
            createDataFile();

        try
        {
            FileOutputStream out = new FileOutputStream(filePath);
            try
            {
                documentWriter.writeDocument(gameDoc, out);
            }
            finally
            {
                out.close();
            }
        }
        catch(java.lang.Exception exc)
        {
            Log.logWarning("GameProperties: unable to write properties to the file: " + filePath + "Exception: " + exc);
        }
    }
}
