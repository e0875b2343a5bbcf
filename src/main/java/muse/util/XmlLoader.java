package muse.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides various routines related to the Java XML parser.
*/
public class XmlLoader {

  /**
   * Null until a load succeeds; collectElements, getAttribute2 and indexElements read from it
   * without a check.
   */
  private Document document;          // XML file

  public XmlLoader() {}
  /** Create a loader and read the given file **/ 
  public XmlLoader(String fileName) {    
	load(fileName);
  }
  
  /** The file that will be parsed as an XML document */
  public void load(String fileName) {
	File file = new File(fileName);
	load(file);
  }

  /** 
    * The file that will be parsed using the java XML package
    */
  public void load(File file) {
	// An IOException opening or closing the file goes to logFatalException, which exits the
	// process with code -20. A parse failure is not caught here and propagates as
	// IllegalStateException.
	try (FileInputStream is = new FileInputStream (file)) {
		load(is);
	} catch (IOException e) {
		Log.logFatalException("XML File " + file + " could not be loaded", e);
	}
  }
  /** 
    * read input from an InputStream
    */
  public void load(InputStream is) {
	try {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setNamespaceAware(true);
		// Do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// setFeature throws if the parser does not support a feature. That lands in the catch
		// below and surfaces as IllegalStateException.
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder builder = dbf.newDocumentBuilder();
		document = builder.parse(is);
	} catch (Exception e) {
		Log.logWarningException(
			"Error with XML Loading", e);
		// The cause is only logged as a warning. Callers see an unchecked exception, and document
		// keeps its previous value.
		throw new IllegalStateException("the XML file is corrupted");
	}
  }

  /** getter method */
  public Document getDocument() {
	return document;
  }


  /**
   * Find all XML child elements of a given Element matching a specific
   * XML index name and store each such element in a Hashtable, using the
   * contents of the indexed attribut as the key for each element.
   * 
   * @param parent Element
   * @param index indexed name
   */
  public void indexChildren(
      Hashtable h, Node parent, String index, String attName) {
	NodeList children = parent.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
		Node child = children.item(i);
		short type = child.getNodeType(); String name = child.getNodeName();
		if ((type == Node.ELEMENT_NODE) && name.equals(index)) {
			Element ce = (Element) child;
			// getAttribute returns an empty string for a missing attribute, so such elements all
			// share the key "". For any repeated key, the last element found wins.
			h.put(ce.getAttribute(attName), child);
		}
	}
  }
  /**
   * Find all XML child elements of given name 
   * @param l vector for nodes
   * @param index indexed name
  */
  public void collectElements(Vector l, String index) {
	collectChildren(l, document.getDocumentElement(), index);
  }
  /**
   * Only direct children are examined, not deeper descendants. Matches are appended in document
   * order.
   */
  public void collectChildren(Vector l, Node parent, String index) {
	NodeList children = parent.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
		Node child = children.item(i);
		short type = child.getNodeType(); String name = child.getNodeName();
		if ((type == Node.ELEMENT_NODE) && name.equals(index)) {
			l.add(child);
		}
	}
  }


  public String getAttribute2(String elementName, String attributeName) {
	Node node = document.getDocumentElement();
	return findAttribute(node, elementName, attributeName);
  }
  /**
   * Checks the node itself, then only its direct children, and returns the attribute of the first
   * match. Returns null when no such element is found, and an empty string when it lacks the
   * attribute.
   */
  public String findAttribute(Node node, String elementName, String attributeName) {
	String elmt = node.getNodeName();
	if (elmt.equals(elementName)) {
		Element ce = (Element) node;
		return ce.getAttribute(attributeName);
	} else {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			short type = child.getNodeType(); String name = child.getNodeName();
			if ((type == Node.ELEMENT_NODE) && name.equals(elementName)) {
				Element ce = (Element) child;
				return ce.getAttribute(attributeName);
			}
		}
	} 
	return null;
  }


  /**
   * Find all elements of a given name at top level and store them in a Hashtable, 
   * using the contents of the indexed attribute as the key
   * 
   * @param index element name
   * @param attName key attribute name
   */
  public void indexElements(Hashtable h, String index, String attName) {
	indexChildren(h, document.getDocumentElement(), index, attName);
  }


  /**
    * Parse a string composed of comma separated floats into an array,
    * in a specific order.
	*/
  public static void parseFloats(String id, int nCoords, float[] f) 
	throws Exception {	  
	// StringTokenizer skips empty fields, so "1,,2" counts as two values. f must hold at least
	// nCoords entries.
	StringTokenizer st = new StringTokenizer(id, ",");
	if (st.countTokens() != nCoords) 
		throw new Exception(
			"Incorrect XML! Wrong number of fields. Having " + 
			st.countTokens() + ", expecting " + nCoords);
	for (int i = 0; i < nCoords; i++) {
		f[i] = Float.parseFloat(st.nextToken());
	}
  }
  public static void parseInts(String id, int nCoords, int[] f) 
	throws Exception {	  
	// Integer.parseInt does not accept spaces, so "1, 2" fails here, unlike Float.parseFloat
	// above, which trims them.
	StringTokenizer st = new StringTokenizer(id, ",");
	if (st.countTokens() != nCoords) 
		throw new Exception(
			"Incorrect XML! Wrong number of fields. Having " + 
			st.countTokens() + ", expecting " + nCoords);
	for (int i = 0; i < nCoords; i++) {
		f[i] = Integer.parseInt(st.nextToken());
	}
  }

}
