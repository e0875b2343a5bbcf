/*
 * Serializes a DOM document as indented XML through a JAXP Transformer. An instance holds one
 * document, given to the constructor or to setDocument. save opens a file stream and passes it to
 * write, which hands off to the static writeDocument, so the document should be set before saving.
 * A transform failure reaches save as an IOException and is reported through Log.
 */
package muse.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as XML.
 * 
 */
public class XmlWriter {

   /**
    * Null after the no-argument constructor until setDocument is called; write passes it to
    * writeDocument as it is.
    */
   private Document document;
   private static final int DEFAULT_SIZE = 200;

   public XmlWriter() {
   }

  public XmlWriter(Document doc) {
     this.document = doc;
   }

  public void save(String filename) {
     File file = new File(filename);
     save(file);
  }


  public void save(File file) {
     try {
        // Creates the file, or truncates it if it already exists.
        FileOutputStream output = new FileOutputStream(file);
        write(output);
        output.close();
     }
     catch (IOException e) {
        // Both a failure to open the file and a transform error wrapped by writeDocument arrive
        // here.
        Log.logFatalAndExit(
           "Error with XML Loading. \nFile: " + file +
           ". \nException: " + e);
     }
  }

    public void write(OutputStream output) throws IOException {
        writeDocument(document, output);
    }

    /**
     * A TransformerException is logged and rethrown as an IOException. The stream may hold
     * partial output.
     */
    public static void writeDocument(Document document, OutputStream output) throws IOException {
        try {
            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = new StreamResult(output);

            TransformerFactory tf = TransformerFactory.newInstance();
            // A new identity transformer is made on each call and copies the DOM unchanged to the
            // stream.
            Transformer serializer = tf.newTransformer();
        
            serializer.setOutputProperty(OutputKeys.METHOD, "xml");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // With the declaration omitted, output begins at the root element, so the UTF-8
            // encoding set below is not stated in the file.
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); 
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Sets each nesting level's indent to five spaces on transformers that honor this
            // namespaced key.
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "5");

            serializer.transform(domSource, streamResult);
        } catch (TransformerException e) {
            DebugLog.debugPrint("Exception in writeXML : " + e);
            throw new IOException("Exception in writeXML : " + e, e);
        }
    }

   public Document getDocument() {
      return document;
   }


   public void setDocument(Document document1) {
      this.document = document1;
   }

}
