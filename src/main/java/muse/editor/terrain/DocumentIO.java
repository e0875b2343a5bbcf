/*
 * Saves and loads a TerrainSettings object with Java serialization. saveDocument writes the
 * editor's terrain data as a single object, and loadDocument reads one back. Both close their
 * streams through close(), which logs any close failure.
 */
package muse.editor.terrain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import muse.util.DebugLog;

/** 
 * Reads and writes locale files 
 *
 */
public class DocumentIO {

    /**
     * Holds the last document saved or loaded.
     */
    private TerrainSettings document;

    /**
     * Saves the editor's terrain data to the given file
     * @return whether the file was written and closed without error
     */
    public boolean saveDocument(TerrainEditor editor, File file){
        document=editor.getTerrainData();
        String pathString = new String(file.getAbsolutePath());
        System.out.println("Saving to "+pathString);
        ObjectOutputStream oos=null;
        boolean saved=false;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(document);
            saved=true;
        } catch (IOException ioe){
            DebugLog.debugTrace(this,"writeLocale",ioe,"Error saving Locale");
        } finally {
            // close runs before the && so the stream is closed even when the write failed. The
            // result is true only when both the write and the close succeeded.
            saved=close(oos) && saved;
        }
        return saved;
    }
    
    public TerrainSettings loadDocument(File file){
        ObjectInputStream ois=null;
        FileInputStream fis=null;
        Object tmp=null;
        // Cleared first so that any caught read failure returns null.
        document=null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            tmp = ois.readObject();
            document=(TerrainSettings)tmp;
        } catch (ClassNotFoundException cnfe){
            DebugLog.debugTrace(this,"readLocale",cnfe,"Class not found");
        } catch (IOException ioe){
            DebugLog.debugTrace(this,"readLocale",ioe,"Error loading Locale");
        } finally {
            // Both streams are closed because if the ObjectInputStream constructor fails, ois
            // stays null while the file stream is already open.
            close(ois);
            close(fis);
        }
        return document;
    }

    // Closing writes out what the object stream still buffers and frees the file; false when that fails.
    private boolean close(java.io.Closeable stream){
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ioe){
                DebugLog.debugTrace(this,"close",ioe,"Error closing Locale");
                return false;
            }
        }
        return true;
    }
    
}
