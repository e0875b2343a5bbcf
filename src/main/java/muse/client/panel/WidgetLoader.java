/*
 * Reads XML widget descriptions and applies their settings to DMGL widget objects. The file-taking
 * constructors and loadFrameFile load a document into xmlParser and pass the widgetNodes and
 * soundNodes tables to XmlLoader.indexElements with the "widget" and "sound" element names and the
 * "name" attribute. Each load* method then finds the entry for its widget's name through
 * getWidgetNode and walks that element's children. Most loaders apply the common settings through
 * applyWidgetAttributes before their type-specific ones. loadFrame builds widgets from a panel
 * file by reflection, sends each one to its loader, adds it to the frame and registers the frame
 * with PanelManager. setRenderer and setRenderContext must run first, because frames are
 * initialized with those static fields.
 */
package muse.client.panel;

import static muse.util.XmlLoader.parseFloats;
import static muse.util.XmlLoader.parseInts;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.client.MuseClientServer;
import muse.renderer.MediaManager;
import muse.renderer.Renderer3;
import muse.util.Color2;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.XmlLoader;
import muse.util.dmgl.DmglAnimatedImage;
import muse.util.dmgl.DmglBackground;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglLevelIndicator;
import muse.util.dmgl.DmglPressingSwitch;
import muse.util.dmgl.DmglRotatingSwitch;
import muse.util.dmgl.DmglSimpleText;
import muse.util.dmgl.DmglSlider;
import muse.util.dmgl.DmglText;
import muse.util.dmgl.DmglWidget;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WidgetLoader {
    /**
     * Multiplies an explicit fontScale (or button fontSize) value when the most recent font seen
     * for that widget has a '.' in its name. For example, font "a.b" followed by fontScale 2 gives
     * a scale of 0.5.
     */
    private static final float dotFontScale = .25f; // the scale applied to fonts which contain a '.' anywhere inside
    /**
     * Multiplies whatever scale the widget already has at the moment a dot font is set. The text,
     * simple text and label loaders use it, but loadButton does not, so a button only scales its
     * explicit fontSize.
     */
    private static final float fontScaleFactor = .25f;  // applied to the current font scale when a dot font is set
    /**
     * Static, so every loader shares it. It stays null until setRenderer is called, and
     * loadFrameFile passes it to DmglFrame.initialize.
     */
    private static Renderer3 renderer;
    /**
     * Static and shared in the same way as renderer. setRenderContext sets it, and loadFrameFile
     * passes it to DmglFrame.initialize.
     */
    private static MediaManager renderContext;
    /**
     * The same parser is reused for every file loaded by this instance: the constructors call load
     * on it once, and loadFrameFile calls load again for each frame file before querying it.
     */
    private XmlLoader xmlParser = new XmlLoader();
    /**
     * Maps a widget name to its DOM element. getWidgetNode reads it, and every loader resolves
     * widget names through that lookup. 80 is only the initial capacity of the Hashtable.
     */
    private Hashtable widgetNodes = new Hashtable(80);
    /**
     * Maps a sound name to its DOM element. getSoundEffect reads the "sound" attribute from the
     * element it finds.
     */
    private Hashtable soundNodes = new Hashtable(12);
    /**
     * Scratch buffer shared by every parseFloats call. Each parse overwrites it, so the values
     * must be used before the next parse, and entries past the requested count keep values from
     * earlier calls.
     */
    private float floatValues[] = new float[4];
    /**
     * Scratch buffer for parseInts, with the same overwrite rule as floatValues. Its length of 4
     * limits each integer parse to four values.
     */
    private int intValues[] = new int[4];

    /**
     * Looks up the element for a widget name. A missing name means the XML had no widget element
     * with that name. The logger receives a new Exception so the log shows the call path, and if
     * the logging call returns, null is handed back to the caller.
     */
    private Node getWidgetNode(String widgetName) {
        Node node = (Node)widgetNodes.get(widgetName);
        if (node == null) {
            Log.logFatalException("The widget " + widgetName +
                                  " has not been loaded correctly from the XML.", new Exception());
        }
        return node;
    }
    
    /**
     * Applies the settings every widget type shares. Node types are not checked, so text and
     * whitespace children (named "#text") simply match no branch. There are two if-chains, but
     * since the names are distinct each child matches at most one branch. Every branch reads
     * getFirstChild, so each matched element must contain text, or the call is made on null.
     * Malformed values end in an Exception or NumberFormatException that propagates to the caller.
     */
    private void applyWidgetAttributes(NodeList childNodes, DmglWidget widget) throws Exception {
        for (int i=0; i<childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (name.equals("location")) {
                // node is replaced by its text child here. The second chain below tests the name
                // captured earlier, not this node, so the replacement does not change which branch
                // matches.
                node = node.getFirstChild();
                String data = node.getNodeValue();
                StringTokenizer tokenizer = new StringTokenizer(data, ",");
                // StringTokenizer does not return empty tokens, so "1,,CENTER" counts as two
                // tokens and is rejected here, not parsed with a blank value.
                if (tokenizer.countTokens() != 3) {
                    throw new Exception("Incorrect XML! Bad location description in \"" +
                                        widget.getName() + "\" definition.");
                }
                float theX = Float.parseFloat(tokenizer.nextToken().trim());
                float theY = Float.parseFloat(tokenizer.nextToken().trim());
                String corner = tokenizer.nextToken().trim();
                // Corner keywords map CENTER to 0 and BOTTOM_LEFT to 1, and any other keyword
                // throws. For example, "0.5, 0.25, CENTER" calls setLocation(0.5f, 0.25f, 0). The
                // sliding positions below use the same mapping.
                if (corner.equals("CENTER")) {
                    widget.setLocation(theX,
                                       theY,
                                       (byte) 0);
                } else if (corner.equals("BOTTOM_LEFT")) {
                    widget.setLocation(theX,
                                       theY,
                                       (byte) 1);
                } else {
                    throw new Exception("Incorrect XML! Bad location description in \"" +
                                        widget.getName() + "\" definition.\n" +
                                        "The keyword " + corner + " is unknown.");
                }
            } else if (name.equals("zlocation")) {
                node = node.getFirstChild();
                // Integer.parseInt does not trim, so whitespace around the number in a zlocation
                // element raises NumberFormatException.
                widget.setZLocation(Integer.parseInt(node.getNodeValue()));
            } else if (name.equals("size")) {
                node = node.getFirstChild();
                // Reads two floats into floatValues[0..1] for the size, for example "0.3,0.1"
                // gives setSize(0.3f, 0.1f).
                parseFloats(node.getNodeValue(), 2, floatValues);
                widget.setSize(floatValues[0], floatValues[1]);
            }
            
            // Same role as size, but the two values are parsed as integers and passed to setSize
            // as int arguments.
            if (name.equals("pixelSize")) {
                // Size given as integer values
                parseInts(node.getFirstChild().getNodeValue(), 2, intValues);
                widget.setSize(intValues[0], intValues[1]);
            } else if (name.equals("blending")) {
                // Boolean settings are true only when the trimmed text is exactly "true". "TRUE",
                // "yes" or "1" all give false.
                widget.setBlending(node.getFirstChild().getNodeValue().trim().equals("true"));
            } else if (name.equals("visible")) {
                widget.setVisible(node.getFirstChild().getNodeValue().trim().equals("true"));
            } else if (name.equals("active")) {
                widget.setActive(node.getFirstChild().getNodeValue().trim().equals("true"));
            } else if (name.equals("focusScale")) {
                // Float.parseFloat ignores surrounding whitespace, so the missing trim is harmless
                // here, unlike the Integer and Long parses in this file.
                widget.setFocusScale(Float.parseFloat(node.getFirstChild().getNodeValue()));
            } else if (name.equals("mouseMotion")) {
                widget.setMouseMotion(node.getFirstChild().getNodeValue().trim().equals("true"));
            } else if (name.equals("mouseSelection")) {
                widget.setMouseSelection(node.getFirstChild().getNodeValue().trim().equals("true"));
            } else if (name.equals("foregroundColor")) {
                // Colour elements need four components. The first four floats are passed to
                // setForeground in the order they appear.
                parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                widget.setForeground(floatValues[0], floatValues[1], floatValues[2], floatValues[3]);
            } else if (name.equals("backgroundColor")) {
                parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                widget.setBackground(floatValues[0], floatValues[1], floatValues[2], floatValues[3]);
            } else if (name.equals("animation")) {
                // The animation text has four comma-separated tokens: a name and three integers.
                // For example, "blink, 0, 3, 100" calls addAnimation("blink", 0, 3, 100). Several
                // animation elements each add their own entry.
                String data = node.getFirstChild().getNodeValue();
                StringTokenizer tokenizer = new StringTokenizer(data, ",");
                if (tokenizer.countTokens() != 4) {
                    throw new Exception("Incorrect XML! Bad animation description in \"" +
                                        widget.getName() + "\" definition.");
                }
                widget.addAnimation(tokenizer.nextToken().trim(),
                                    Integer.parseInt(tokenizer.nextToken().trim()),
                                    Integer.parseInt(tokenizer.nextToken().trim()),
                                    Integer.parseInt(tokenizer.nextToken().trim()));
            } else if (name.equals("slidingSource")) {
                // Same "x, y, CORNER" format and keyword mapping as location, but it sets the
                // start point for sliding.
                String data = node.getFirstChild().getNodeValue();
                StringTokenizer tokenizer = new StringTokenizer(data, ",");
                if (tokenizer.countTokens() != 3) {
                    throw new Exception("Incorrect XML! Bad slidingSource description in \"" +
                                        widget.getName() + "\" definition.");
                }
                float theX = Float.parseFloat(tokenizer.nextToken().trim());
                float theY = Float.parseFloat(tokenizer.nextToken().trim());
                String corner = tokenizer.nextToken().trim();
                if (corner.equals("CENTER")) {
                    widget.setSlidingSourcePos(theX, theY, (byte) 0);
                } else if (corner.equals("BOTTOM_LEFT")) {
                    widget.setSlidingSourcePos(theX, theY, (byte) 1);
                } else {
                    throw new Exception("Incorrect XML! Bad slidingSource description in \"" +
                                        widget.getName() + "\" definition.\n" +
                                        "The keyword " + corner + " is unknown.");
                }
            } else if (name.equals("slidingDest")) {
                // Same format as slidingSource, but it sets the end point for sliding.
                String data = node.getFirstChild().getNodeValue();
                StringTokenizer tokenizer = new StringTokenizer(data, ",");
                if (tokenizer.countTokens() != 3) {
                    throw new Exception("Incorrect XML! Bad slidingDest description in \"" +
                                        widget.getName() + "\" definition.");
                }
                float theX = Float.parseFloat(tokenizer.nextToken().trim());
                float theY = Float.parseFloat(tokenizer.nextToken().trim());
                String corner = tokenizer.nextToken().trim();
                if (corner.equals("CENTER")) {
                    widget.setSlidingDestPos(theX, theY, (byte) 0);
                } else if (corner.equals("BOTTOM_LEFT")) {
                    widget.setSlidingDestPos(theX, theY, (byte) 1);
                } else {
                    throw new Exception("Incorrect XML! Bad slidingDest description in \"" +
                                        widget.getName() + "\" definition.\n" +
                                        "The keyword " + corner + " is unknown.");
                }
            } else if (name.equals("slidingSpeed")) {
                // Long.parseLong does not trim, so the slidingSpeed text must be digits only.
                widget.setSlidingSpeed(Long.parseLong(node.getFirstChild().getNodeValue()));
            }
        }
    }
    
    /**
     * Applies only the common settings. loadFrameFile uses it for DmglAnimatedImage, which has no
     * dedicated loader.
     */
    public void loadWidget(DmglWidget theWidget) throws Exception {
        Node node = getWidgetNode(theWidget.getName());

        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theWidget);
    }

    /**
     * Applies the common settings first, then makes a second pass for the text-specific elements,
     * skipping non-element nodes. fontIsDot records the last font element seen, so a fontScale
     * element is scaled by dotFontScale only when it comes after a dot font. A fontScale that
     * comes earlier is instead multiplied by fontScaleFactor when that font is set.
     */
    public void loadText(DmglText theText) throws Exception {
        boolean fontIsDot = false;
        Node node = getWidgetNode(theText.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theText);
        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("font")) {
                    String fontName = node.getFirstChild().getNodeValue();
                    theText.setFontName(fontName);
                    // check if the font name contains a dot
                    if (fontName.indexOf(".") > -1) {
                        fontIsDot = true;
                        theText.setFontScaleWithCanvas(theText.getFontScale()*fontScaleFactor);
                    } else {
                        fontIsDot = false;
                    }
                } else if (name.equals("fontScale")) {
                    String scale = node.getFirstChild().getNodeValue();
                    if (fontIsDot) {
                        theText.setFontScaleWithCanvas(dotFontScale * Float.parseFloat(scale));
                    } else {
                        theText.setFontScaleWithCanvas(Float.parseFloat(scale));
                    }
                } else if (name.equals("alignment")) {
                    String align = node.getFirstChild().getNodeValue();
                    // Only CENTER is recognised, and it maps to 0. Any other alignment value
                    // leaves the alignment unchanged.
                    if (align.equals("CENTER")) {
                        theText.setAlignment(0);
                    }
                } else if (name.equals("fontColor")) {
                    // Text colour takes three components here, while loadLabel reads four.
                    parseFloats(node.getFirstChild().getNodeValue(), 3, floatValues);
                    theText.setTextColor(floatValues[0], floatValues[1], floatValues[2]);
                } else if (name.equals("backgroundColor")) {
                    // backgroundColor was already applied by applyWidgetAttributes, so
                    // setBackground is called a second time with the same four values.
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theText.setBackground(floatValues[0], floatValues[1], floatValues[2], floatValues[3]);
                } else if (name.equals("passwordMode")) {
                    theText.setPassword(node.getFirstChild().getNodeValue().trim().equals("true"));
                } else if (name.equals("editable")) {
                    theText.setEditable(node.getFirstChild().getNodeValue().trim().equals("true"));
                } else if (name.equals("margins")) {
                    // margins reads four integers and windowSize and viewSize read two each. Like
                    // every parseInts call here, they reuse intValues.
                    parseInts(node.getFirstChild().getNodeValue(), 4, intValues);
                    theText.setMargins(intValues[0], intValues[1], intValues[2], intValues[3]);
                } else if (name.equals("windowSize")) {
                    parseInts(node.getFirstChild().getNodeValue(), 2, intValues);
                    theText.setWindowSize(intValues[0], intValues[1]);
                } else if (name.equals("viewSize")) {
                    parseInts(node.getFirstChild().getNodeValue(), 2, intValues);
                    theText.setViewSize(intValues[0], intValues[1]);
                }
            }
        }
    }
    
    /**
     * Follows the same two-pass structure and font-dot rule as loadText, but calls setFontScale.
     * Canvas scaling is a separate boolean element here instead of the method that takes the
     * scale.
     */
    public void loadSimpleText(DmglSimpleText theText) throws Exception {
        boolean fontIsDot = false;
        Node node = getWidgetNode(theText.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theText);
        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("font")) {
                    String fontName = node.getFirstChild().getNodeValue();
                    theText.setFontName(fontName);
                    // check if the font name contains a dot
                    if (fontName.indexOf(".") > -1) {
                        fontIsDot = true;
                        theText.setFontScale(theText.getFontScale()*fontScaleFactor);
                    } else {
                        fontIsDot = false;
                    }
                } else if (name.equals("fontScale")) {
                    String scale = node.getFirstChild().getNodeValue();
                    if (fontIsDot) {
                        theText.setFontScale(dotFontScale * Float.parseFloat(scale));
                    } else {
                        theText.setFontScale(Float.parseFloat(scale));
                    }
                } else if (name.equals("fontScaleWithCanvas")) {
                    // fontScaleWithCanvas is true only when the trimmed text is exactly "true".
                    theText.setFontScaleWithCanvas(node.getFirstChild().getNodeValue().trim().equals("true"));
                } else if (name.equals("fontColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 3, floatValues);
                    theText.setTextColor(floatValues[0], floatValues[1], floatValues[2]);
                } else if (name.equals("backgroundColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theText.setBackground(floatValues[0], floatValues[1], floatValues[2], floatValues[3]);
                } else if (name.equals("maximumCharactersPerLine")) {
                    // Integer.parseInt without trim, so the maximumCharactersPerLine text must
                    // have no surrounding whitespace.
                    theText.setMaximumCharactersPerLine(Integer.parseInt(node.getFirstChild().getNodeValue()));
                } else if (name.equals("label")) {
                    // The label text is taken as is, with surrounding whitespace and line breaks
                    // from the XML kept.
                    theText.setText(node.getFirstChild().getNodeValue());
                }
            }
        }
    }
    
    /**
     * Unlike most loaders, it does not call applyWidgetAttributes on the indicator itself. It
     * first loads its four parts by their own names, so each part's name needs its own widget
     * element, and then reads the meter settings from the indicator's element.
     */
    public void loadLevelIndicator(DmglLevelIndicator theIndicator) throws Exception {
        Node node = getWidgetNode(theIndicator.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        loadImage(theIndicator.getProgressImage());
        loadImage(theIndicator.getFrameImage());
        loadLabel(theIndicator.getLabel());
        loadLabel(theIndicator.getNumber());
        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("meterColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theIndicator.setMeterColor(floatValues[0], floatValues[1], floatValues[2],
                                               floatValues[3]);
                } else if (name.equals("backgroundMeterColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theIndicator.setBackgroundMeterColor(floatValues[0], floatValues[1],
                                                         floatValues[2], floatValues[3]);
                } else if (name.equals("blinkColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theIndicator.setBlinkColor(floatValues[0], floatValues[1], floatValues[2],
                                               floatValues[3]);
                } else if (name.equals("blinkDuration")) {
                    // The blinkDuration element sets the fade duration.
                    theIndicator.setFadeDuration(Float.parseFloat(node.getFirstChild().getNodeValue()));
                } else if (name.equals("blinkOn")) {
                    // Lenient boolean: after lowercasing, any value starting with "t", such as
                    // "True" or "t", counts as true. There is no trim, so a leading space gives
                    // false.
                    theIndicator.setBlinkOn(node.getFirstChild().getNodeValue().toLowerCase().startsWith("t"));
                }
            }
        }
    }

    /**
     * Applies the common settings, then builds the switch's images. Each image element names
     * another widget entry. A new DmglImage with that name is attached to the switch's frame,
     * loaded recursively through loadImage, and then installed, so the named entries must exist in
     * widgetNodes.
     */
    public void loadPressingSwitch(DmglPressingSwitch thePressingSwitch) throws Exception {
        Node node = getWidgetNode(thePressingSwitch.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, thePressingSwitch);
        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("image")) {
                    String data = node.getFirstChild().getNodeValue();
                    DmglImage image = new DmglImage();
                    image.setName(data);
                    image.setFrame(thePressingSwitch.getFrame());
                    loadImage(image);
                    thePressingSwitch.setBackgroundImage(image);
                } else if (name.equals("handleImage")) {
                    String data = node.getFirstChild().getNodeValue();
                    DmglImage image = new DmglImage();
                    image.setName(data);
                    image.setFrame(thePressingSwitch.getFrame());
                    loadImage(image);
                    thePressingSwitch.setSwitchImage(image);
                } else if (name.equals("invertHandleImage")) {
                    String data = node.getFirstChild().getNodeValue();
                    DmglImage image = new DmglImage();
                    image.setName(data);
                    image.setFrame(thePressingSwitch.getFrame());
                    loadImage(image);
                    thePressingSwitch.setInvertSwitchImage(image);
                } else if (name.equals("hotspot")) {
                    // The pressing switch reads four floats from "hotspot", all lower case, while
                    // loadRotatingSwitch reads "hotSpot".
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    thePressingSwitch.setHotSpot(floatValues[0], floatValues[1],
                                                 floatValues[2], floatValues[3]);
                }
            }
        }
    }

    /**
     * Any button or image the slider already has is loaded by its own name before the child
     * elements are read. A "button" or "background" element then builds a new widget from the
     * named entry and installs it through setButton or setBackground.
     */
    public void loadSlider(DmglSlider theSlider) throws Exception {
        Node node = getWidgetNode(theSlider.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theSlider);
        DmglButton theButton = theSlider.getDmglButton();
        if (theButton != null) {
            loadButton(theButton);
        }
        DmglImage theSliderImage = theSlider.getDmglImage();
        if (theSliderImage != null) {
            loadImage(theSliderImage);
        }

        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("button")) {
                    String data = node.getFirstChild().getNodeValue();
                    DmglButton aButton = new DmglButton();
                    aButton.setName(data);
                    aButton.setFrame(theSlider.getFrame());
                    loadButton(aButton);
                    theSlider.setButton(aButton);
                } else if (name.equals("background")) {
                    String data = node.getFirstChild().getNodeValue();
                    DmglImage image = new DmglImage();
                    image.setName(data);
                    image.setFrame(theSlider.getFrame());
                    loadImage(image);
                    theSlider.setBackground(image);
                } else if (name.equals("action")) {
                    // Let's load the sound info associated...
                    String actionType = ((Element)node).getAttribute("type");
                    int AT = -1;
                    if (actionType.equals("ACTION_RELEASED")) {
                        AT = 0;
                    } else if (actionType.equals("ACTION_PRESSED")) {
                        AT = 1;
                    } else if (actionType.equals("ACTION_EXITED")) {
                        AT = 2;
                    } else if (actionType.equals("ACTION_ENTERED")) {
                        AT = 3;
                    } else {
                        throw new Exception("Incorrect XML! A slider action type is incorrect in \"" +
                                            theSlider.getName() + "\" definition.");
                    }
                    // Get sound effect if any and add it to the slider
                    String effectName = ((Element)node).getAttribute("sound");
                    // DOM getAttribute returns "" for an absent attribute, so an action without a
                    // sound attribute adds no sound effect.
                    if (!effectName.equals("")) {
                        theSlider.addSoundEffect(AT, effectName);
                    }
                }           
            }
        }       
    }

    /**
     * Same two-pass structure and font-dot rule as loadText, using setFontScale. A label element
     * sets the displayed text.
     */
    public void loadLabel(DmglLabel theLabel) throws Exception {
        boolean fontIsDot = false;
        Node node = getWidgetNode(theLabel.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theLabel);
        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("label")) {
                    theLabel.setText(node.getFirstChild().getNodeValue());
                } else if (name.equals("font")) {
                    String fontName = node.getFirstChild().getNodeValue();
                    theLabel.setFontName(fontName);
                    // check if the font name contains a dot
                    if (fontName.indexOf(".") > -1) {
                        fontIsDot = true;
                        theLabel.setFontScale(theLabel.getFontScale()*fontScaleFactor);
                    } else {
                        fontIsDot = false;
                    }
                } else if (name.equals("fontScale")) {
                    String scale = node.getFirstChild().getNodeValue();
                    if (fontIsDot) {
                        theLabel.setFontScale(dotFontScale * Float.parseFloat(scale));
                    } else {
                        theLabel.setFontScale(Float.parseFloat(scale));
                    }
                } else if (name.equals("fontColor")) {
                    // Label text colour takes four components, including alpha.
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theLabel.setTextColor(floatValues[0], floatValues[1], floatValues[2],
                                          floatValues[3]);
                }
            }
        }
    }
    
    /**
     * Applies the common settings, then collects the texture name, location and size across all
     * children and applies them once after the loop. The order of these elements therefore does
     * not matter, and a repeated element keeps its last value.
     */
    public void loadImage(DmglImage theImage) throws Exception {
        String textureName = null;
        // -1 marks a value that was not given. The check after the loop only sets texture
        // coordinates when all four values are non-negative.
        float textureWidth = -1f;
        float textureHeight = -1f;
        float textureUVu = -1f;
        float textureUVv = -1f;
        Node node = getWidgetNode(theImage.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theImage);
        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
                    
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("texture")) {
                    textureName = node.getFirstChild().getNodeValue();
                } else if (name.equals("textureLocation")) {
                    String data = node.getFirstChild().getNodeValue();
                    StringTokenizer tokenizer = new StringTokenizer(data, ",");
                    // Exactly two comma-separated values are required. Float.parseFloat ignores
                    // surrounding whitespace, so the tokens need no trim.
                    if (tokenizer.countTokens() != 2) {
                        throw new Exception("Incorrect XML! Bad UV description in \"" +
                                            theImage.getName() + "\" definition.");
                    }
                    textureUVu = Float.parseFloat(tokenizer.nextToken());
                    textureUVv = Float.parseFloat(tokenizer.nextToken());
                } else if (name.equals("textureSize")) {
                    String data = node.getFirstChild().getNodeValue();
                    StringTokenizer tokenizer = new StringTokenizer(data, ",");
                    if (tokenizer.countTokens() != 2) {
                        throw new Exception("Incorrect XML! Bad texture size description in \"" +
                                            theImage.getName() + "\" definition.");
                    }
                    textureWidth = Float.parseFloat(tokenizer.nextToken());
                    textureHeight = Float.parseFloat(tokenizer.nextToken());
                }
            }       
        }       
        // Without a texture element the image keeps whatever active texture it already had.
        if (textureName != null) {
            theImage.changeActiveTexture(textureName);
        }
        // Both textureLocation and textureSize must be present with non-negative values. For
        // example, location "0,0" with no size element leaves the coordinates unchanged.
        if ((textureUVu >= 0f) && (textureUVv >= 0f) && (textureWidth >= 0f) && (textureHeight >= 0f)) {
            theImage.setTextureCoordinates(textureUVu, textureUVv, textureWidth, textureHeight);
        }
    }

    /**
     * Gathers the mode, texture, row and column, then calls setModeAndTexture once after the loop.
     * Missing values default to mode 0, a null texture and 0 rows and columns.
     */
    public void loadBackground(DmglBackground theBG) throws Exception {
        byte type = 0;
        String texture = null;
        int row = 0;
        int column = 0;
        Node node = getWidgetNode(theBG.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theBG);

        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short anotherType = node.getNodeType();
            String name = node.getNodeName();
            
            if (anotherType == Node.ELEMENT_NODE) {
                if (name.equals("mode")) {
                    node = node.getFirstChild();
                    // Only the trimmed value MOSAIC gives mode 0. Any other text, misspellings
                    // included, gives mode 1.
                    if (node.getNodeValue().trim().equals("MOSAIC")) {
                        type = 0;
                    } else {
                        type = 1;
                    }
                }
                if (name.equals("texture")) {
                    node = node.getFirstChild();
                    texture = node.getNodeValue();
                }
                if (name.equals("row")) {
                    node = node.getFirstChild();
                    // Integer.parseInt without trim, so row and column text must be bare digits.
                    row = Integer.parseInt(node.getNodeValue());
                }
                if (name.equals("column")) {
                    node = node.getFirstChild();
                    column = Integer.parseInt(node.getNodeValue());
                }
            }
        }
        theBG.setModeAndTexture(type, texture, row, column);
    }

    /**
     * Applies the common settings, then applies each rotating-switch element at once as it is met.
     * Texture UV and size therefore reach the switch separately, without the all-values-present
     * check that loadImage uses.
     */
    public void loadRotatingSwitch(DmglRotatingSwitch theRotatingSwitch) throws Exception {
        String image = null;
        float textureWidth = -1f;
        float textureHeight = -1f;
        float textureUVu = -1f;
        float textureUVv = -1f;
        Node node = getWidgetNode(theRotatingSwitch.getName());

        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theRotatingSwitch);

        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("texture")) {
                    theRotatingSwitch.setImage(node.getFirstChild().getNodeValue());
                } else if (name.equals("textureLocation")) {
                    String data = node.getFirstChild().getNodeValue();
                    StringTokenizer tokenizer = new StringTokenizer(data, ",");
                    if (tokenizer.countTokens() != 2) {
                        throw new Exception("Incorrect XML! Bad UV description in \"" +
                                            theRotatingSwitch.getName() + "\" definition.");
                    }
                    // The two arguments are evaluated left to right, so the first token is u and
                    // the second is v.
                    theRotatingSwitch.setImageUV(Float.parseFloat(tokenizer.nextToken()),
                                                 Float.parseFloat(tokenizer.nextToken()));
                } else if (name.equals("textureSize")) {
                    String data = node.getFirstChild().getNodeValue();
                    StringTokenizer tokenizer = new StringTokenizer(data, ",");
                    if (tokenizer.countTokens() != 2) {
                        throw new Exception("Incorrect XML! Bad texture size description in \"" +
                                            theRotatingSwitch.getName() + "\" definition.");
                    }
                    theRotatingSwitch.setImageSize(Float.parseFloat(tokenizer.nextToken()),
                                                   Float.parseFloat(tokenizer.nextToken()));
                } else if (name.equals("rotationCenter")) {
                    String data = node.getFirstChild().getNodeValue();
                    StringTokenizer tokenizer = new StringTokenizer(data, ",");
                    if (tokenizer.countTokens() != 2) {
                        throw new Exception("Incorrect XML! Bad rotation center description in \"" +
                                            theRotatingSwitch.getName() + "\" definition.");
                    }
                    theRotatingSwitch.setRotationCenter(Float.parseFloat(tokenizer.nextToken()),
                                                        Float.parseFloat(tokenizer.nextToken()));
                } else if (name.equals("rotationDuration")) {
                    theRotatingSwitch.setRotationDuration(Long.parseLong(node.getFirstChild().getNodeValue()));
                } else if (name.equals("angles")) {
                    // Expects "angle, DIRECTION, angle, DIRECTION". COUNTER_CLOCK_WISE maps to 1,
                    // and anything else, misspellings included, maps to -1. For example, "0,
                    // COUNTER_CLOCK_WISE, 90, CLOCK_WISE" calls setAngles(0, 1, 90, -1).
                    String data = node.getFirstChild().getNodeValue();
                    StringTokenizer tokenizer = new StringTokenizer(data, ",");
                    if (tokenizer.countTokens() != 4) {
                        throw new Exception("Incorrect XML! Bad angles description in \"" +
                                            theRotatingSwitch.getName() + "\" definition.");
                    }
                    float angle1 = Float.parseFloat(tokenizer.nextToken());
                    int direction1;
                    if (tokenizer.nextToken().trim().equals("COUNTER_CLOCK_WISE")) {
                        direction1 = 1;
                    } else {
                        direction1 = -1;
                    }
                    float angle2 = Float.parseFloat(tokenizer.nextToken());
                    int direction2;
                    if (tokenizer.nextToken().trim().equals("COUNTER_CLOCK_WISE")) {
                        direction2 = 1;
                    } else {
                        direction2 = -1;
                    }
                    theRotatingSwitch.setAngles(angle1, direction1, angle2, direction2);
                } else if (name.equals("hotSpot")) {
                    // The hotspot here is four comma-separated floats under the element name
                    // "hotSpot". Their token count is checked before parsing, unlike the
                    // parseFloats path in loadPressingSwitch.
                    String data = node.getFirstChild().getNodeValue();
                    StringTokenizer tokenizer = new StringTokenizer(data, ",");
                    if (tokenizer.countTokens() != 4) {
                        throw new Exception("Incorrect XML! Bad hotSpot description in \"" +
                                            theRotatingSwitch.getName() + "\" definition.");
                    }
                    theRotatingSwitch.setHotSpot(Float.parseFloat(tokenizer.nextToken()),
                                                 Float.parseFloat(tokenizer.nextToken()),
                                                 Float.parseFloat(tokenizer.nextToken()),
                                                 Float.parseFloat(tokenizer.nextToken()));
                }
            }
        }       
    }

    /**
     * Applies the common settings, then the button-specific elements and per-state visual and
     * action attributes. Texture coordinates are set whenever both textureLocation and textureSize
     * have been seen with non-negative values, in either order. For example, size "32,32" then
     * location "0,64" triggers one call, made when the location arrives.
     */
    public void loadButton(DmglButton theButton) throws Exception {
        Color2 color = new Color2(1f, 1f, 1f, 1f);
        int i = 0;
        int tmp = 0;
        float textureWidth = -1f;
        float textureHeight = -1f;
        float textureUVu = -1f;
        float textureUVv = -1f;
        boolean fontIsDot = false;
        Node node = getWidgetNode(theButton.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();
        applyWidgetAttributes(childNodes, theButton);

        for (i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("label")) {
                    theButton.setLabel(node.getFirstChild().getNodeValue());
                } else if (name.equals("toolTipLabel")) {
                    theButton.setToolTip(node.getFirstChild().getNodeValue());
                } else if (name.equals("textureLocation")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 2, floatValues);
                    textureUVu = floatValues[0];
                    textureUVv = floatValues[1];
                    // Still -1 means the matching textureSize has not appeared yet, so the call
                    // waits until the second element completes the set.
                    if ((textureUVu >= 0f) && (textureUVv >= 0f) && (textureWidth >= 0f) && (textureHeight >= 0f)) {
                        theButton.setTextureCoordinates(textureUVu, textureUVv,
                                                        textureWidth, textureHeight);
                    }
                } else if (name.equals("textureSize")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 2, floatValues);
                    textureWidth = floatValues[0];
                    textureHeight = floatValues[1];
                    if ((textureUVu >= 0f) && (textureUVv >= 0f) && (textureWidth >= 0f) && (textureHeight >= 0f)) {
                        theButton.setTextureCoordinates(textureUVu, textureUVv,
                                                        textureWidth, textureHeight);
                    }
                } else if (name.equals("borderColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theButton.setBorder(floatValues[0], floatValues[1], floatValues[2], floatValues[3]);
                } else if (name.equals("URL")) {
                    theButton.setURL(node.getFirstChild().getNodeValue());
                } else if (name.equals("visual")) {
                    // Let's load the visual info associated...
                    String visualType = ((Element)node).getAttribute("type");
                    int VT = -1;
                    if (visualType.equals("BUTTON_ACTIVE")) {
                        VT = 0;
                    } else if (visualType.equals("BUTTON_INACTIVE")) {
                        VT = 1;
                    } else if (visualType.equals("BUTTON_RELEASED")) {
                        VT = 2;
                    } else if (visualType.equals("BUTTON_PRESSED")) {
                        VT = 3;
                    } else {
                        throw new Exception("Incorrect XML! A button visual type is incorrect in \"" +
                                            theButton.getName() + "\" definition.");
                    }
                    // Get the optional visual settings from the attributes
                    String textureName = ((Element)node).getAttribute("texture");
                    if (!textureName.equals("")) {
                        theButton.addTexture(VT, ((Element)node).getAttribute("texture"));
                    }
                    String textureCoordinates = ((Element)node).getAttribute("textureCoordinates");
                    if (!textureCoordinates.equals("")) {
                        // textureCoordinates holds four floats, which are applied only to this
                        // visual state.
                        parseFloats(textureCoordinates, 4, floatValues);
                        theButton.setTextureCoordinates(VT,
                                                        floatValues[0], floatValues[1],
                                                        floatValues[2], floatValues[3]);
                    }
                    // The "font" attribute takes priority. "fontName" is read only when "font" is
                    // absent or empty.
                    String fontName = ((Element)node).getAttribute("font");
                    if (fontName.equals("")) {
                        fontName = ((Element)node).getAttribute("fontName");
                    }
                    // fontIsDot persists across visual elements. A visual with a fontSize but no
                    // font attribute is scaled according to the font of an earlier visual element.
                    // For example, an active visual with font "a.b" followed by a pressed visual
                    // with only fontSize 2 gives 0.5 for the pressed state.
                    if (!fontName.equals("")) {
                        theButton.setFontName(VT, fontName);
                        // check if the font name contains a dot
                        if (fontName.indexOf(".") > -1) {
                            fontIsDot = true;
                        } else {
                            fontIsDot = false;
                        }
                    }
                    String fontScale = ((Element)node).getAttribute("fontSize");
                    if (!fontScale.equals("")) {
                        float font = Float.parseFloat(fontScale);
                        if (fontIsDot) {
                            // Only the explicit fontSize is scaled here. Setting a dot font on a
                            // button does not shrink an existing scale the way the label and text
                            // loaders do.
                            theButton.setFontScale(VT, dotFontScale * font);
                        } else {
                            theButton.setFontScale(VT, font);
                        }
                    }
                    String fontColor = ((Element)node).getAttribute("fontColor");
                    if (!fontColor.equals("")) {
                        // The font colour takes four floats and is wrapped in a new Color2 for the
                        // given state.
                        parseFloats(fontColor, 4, floatValues);
                        theButton.setFontColor(VT,
                                               new Color2(floatValues[0], floatValues[1],
                                                          floatValues[2], floatValues[3]));
                    }
                } else if (name.equals("action")) {
                    // Let's load the sound info associated...
                    String actionType = ((Element)node).getAttribute("type");
                    int AT = -1;
                    // Same action type mapping as loadSlider: RELEASED 0, PRESSED 1, EXITED 2,
                    // ENTERED 3. Unknown types throw.
                    if (actionType.equals("ACTION_RELEASED")) {
                        AT = 0;
                    } else if (actionType.equals("ACTION_PRESSED")) {
                        AT = 1;
                    } else if (actionType.equals("ACTION_EXITED")) {
                        AT = 2;
                    } else if (actionType.equals("ACTION_ENTERED")) {
                        AT = 3;
                    } else {
                        throw new Exception("Incorrect XML! A button action type is incorrect in \"" +
                                            theButton.getName() + "\" definition.");
                    }
                    // Get sound effect if any and add it to the button
                    String effectName = ((Element)node).getAttribute("sound");
                    if (!effectName.equals("")) {
                        theButton.addSoundEffect(AT, effectName);
                    }
                }           
            }
        }       
    }
    
    // Loads the layout settings of a progress dialog.
    public void loadProgressBar(PopupDialog theProgress) throws Exception {
        // Reads layout values straight from the element and does not call applyWidgetAttributes.
        // The widget name must still have an entry in widgetNodes.
        Node node = getWidgetNode(theProgress.getName());
        // Actually load the node...
        NodeList childNodes = node.getChildNodes();

        for (int i=0; i<childNodes.getLength(); i++) {
            node = childNodes.item(i);
            short type = node.getNodeType();
            String name = node.getNodeName();
            
            if (type == Node.ELEMENT_NODE) {
                if (name.equals("width")) {
                    node = node.getFirstChild();
                    String valString = node.getNodeValue();
                    // The width is given as a single float, with surrounding whitespace allowed by
                    // parseFloat.
                    float val = Float.parseFloat(node.getNodeValue());
                    theProgress.setWidthFraction(val);
                } else if (name.equals("margins")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theProgress.setMarginFractions(floatValues[0], floatValues[1],
                                                   floatValues[2], floatValues[3]);
                } else if (name.equals("spacing")) {
                    // spacing takes three floats, margins four and progressBarSize two, all read
                    // through the shared floatValues buffer.
                    parseFloats(node.getFirstChild().getNodeValue(), 3, floatValues);
                    theProgress.setSpacing(floatValues[0], floatValues[1], floatValues[2]);
                } else if (name.equals("progressBarSize")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 2, floatValues);
                    theProgress.setProgressBarSize(floatValues[0], floatValues[1]);
                } else if (name.equals("borderColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theProgress.setOutlineColor(new Color2(floatValues[0], floatValues[1],
                                                           floatValues[2], floatValues[3]));
                } else if (name.equals("backgroundColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theProgress.setBorderColor(new Color2(floatValues[0], floatValues[1],
                                                          floatValues[2], floatValues[3]));
                } else if (name.equals("progressColor")) {
                    parseFloats(node.getFirstChild().getNodeValue(), 4, floatValues);
                    theProgress.setBackgroundColor(new Color2(floatValues[0], floatValues[1],
                                                              floatValues[2], floatValues[3]));
                }
            }
        }       
    }

    /**
     * Returns null when no sound element has this name. When the element has no "sound" attribute,
     * DOM getAttribute gives "" instead.
     */
    public String getSoundEffect(String soundName) {
        Node node = (Node)soundNodes.get(soundName);
        if (node == null) {
            return null;
        }
        return ((Element)node).getAttribute("sound");
    }
    
    // Public constructor...
    public WidgetLoader() {
    }
	
    // Public constructor...
    public WidgetLoader(String fileName) {
        // The document must be loaded before indexing, because indexElements reads from the
        // parser's current document.
        xmlParser.load(fileName);
        xmlParser.indexElements(widgetNodes, "widget", "name");
        xmlParser.indexElements(soundNodes, "sound", "name");
    }

    // Public constructor... loads gui/gui.xml from the media directory.
    public WidgetLoader(MuseClientServer server) {
	// The path is the media directory followed by "/gui/gui.xml", so the media directory must not
	// end with a separator if doubled separators are a concern.
	String fileName = MediaLocation.getMediaDir() + "/gui/" + "gui.xml";
        xmlParser.load(fileName);
        xmlParser.indexElements(widgetNodes, "widget", "name");
        xmlParser.indexElements(soundNodes, "sound", "name");
    }
    
    /**
     * Load a single frame of a frame file.
     *
     * @param theFrame The frame to be loaded into.
     * @param fileLocation Path of the file, relative to the media directory.
     */
    public void loadFrame(DmglFrame theFrame, String fileLocation)
    {
        String mediaDir = MediaLocation.getMediaDir();
        // The media directory and fileLocation are joined without adding a separator. With media
        // directory "media", a fileLocation of "/panels/a.xml" gives "media/panels/a.xml", so
        // fileLocation needs a leading separator unless the directory already ends with one.
        File loadFile = new File(mediaDir + fileLocation);
        if(!loadFile.exists())
        {
            // A missing file is reported as an unchecked RuntimeException, and no frame is
            // initialized or registered.
            throw new RuntimeException("XML File does not exist. File location: " + loadFile);
        }
        loadFrameFile(theFrame, loadFile);
    }

    /**
     * The renderer is used for font lookups and is passed to frames
     * when they are initialized.  This must be set before the frames
     * are loaded.
     */
    public static void setRenderer(Renderer3 theRenderer) {
        // Static, so it affects every loader. Frames loaded before this call are initialized with
        // null.
        renderer = theRenderer;
    }

    /**
     * The renderContext is passed to frames when they are initialized.
     * This must be set before the frames are loaded.
     */
    public static void setRenderContext(MediaManager theRenderContext) {
        // Static like renderer. It must be set before loadFrame for frames to receive a context.
        renderContext = theRenderContext;
    }

    /**
     * Loads the panel described by the given XML file into the frame
     * and registers the frame with the PanelManager.
     */
    private void loadFrameFile(DmglFrame theFrame, File loadFile) {
      
        String widgetName = null;
        String widgetClass = null;
        String panelName = null;
        
        Vector widgetVector = new Vector();
        DmglWidget widget = null;
        // Initialization comes first so the frame has its renderer and context before any widget
        // is attached to it.
        theFrame.initialize(renderer, renderContext);
        // The panel file replaces the parser's document, so the lookups below and the later widget
        // lookups all read this file.
        xmlParser.load(loadFile);

        // Get the panel name from the node and assign it to the frame.
        panelName = xmlParser.getAttribute2("panel", "name");
        // A file without a named panel element is rejected before any widget is created.
        if (panelName == null) {
            throw new RuntimeException("XML file " + loadFile + " does not contain a panel node with a name attribute.");
        } 
        
        // Set the name of the new Frame
        theFrame.setName(panelName);
        
        // Collect the widget nodes.
        xmlParser.collectElements(widgetVector, "widget");

        // index the widget nodes by name
        xmlParser.indexElements(widgetNodes, "widget", "name"); 
        // index the sound nodes by name
        xmlParser.indexElements(soundNodes, "sound", "name");
        
        // Now we loop through creating each widget class
        // and loading its settings.
        for(int i = 0; i < widgetVector.size(); i++) {
            Node wn = (Node)widgetVector.elementAt(i);
            widgetName = xmlParser.findAttribute(wn, "widget", "name");
            widgetClass = xmlParser.findAttribute(wn, "widget", "class");
            // The class attribute names a class in muse.util.dmgl, so "DmglButton" becomes
            // "muse.util.dmgl.DmglButton".
            String className = "muse.util.dmgl." + widgetClass;
            // A widget without both attributes ends the program through logFatalAndExit.
            if((widgetClass == null) || (widgetName == null)) {
                Log.logFatalAndExit("WidgetLoader: widget does not have a name attribute OR a class attribute: widget name: ( " + widgetName + ")  class: ( " + widgetClass + " )");
            }
            // Create the Instance
            widget = null;
            try {
                // Class.newInstance needs a public no-argument constructor. A class that is not a
                // DmglWidget fails the cast, and the resulting exception is caught and logged
                // below.
                widget = (DmglWidget)Class.forName(className).newInstance();
                widget.setName(widgetName);
                widget.setFrame(theFrame);
            } catch(Exception e) {
                Log.logFatalException("WidgetLoader: Error loading the widgets: ", e);
            }
            
            try {
                // The first matching instanceof branch wins, so a class that matches several
                // listed types is handled by the earliest branch. A type with no branch reaches
                // the RuntimeException, which the catch below logs.
                if (widget instanceof DmglButton) {
                    loadButton((DmglButton) widget);
                } else if (widget instanceof DmglBackground) {
                    loadBackground((DmglBackground) widget);
                } else if (widget instanceof DmglImage) {
                    loadImage((DmglImage) widget);
                } else if (widget instanceof DmglLabel) {
                    loadLabel((DmglLabel) widget);
                } else if (widget instanceof DmglSimpleText) {
                    loadSimpleText((DmglSimpleText) widget);
                } else if (widget instanceof DmglSlider) {
                    loadSlider((DmglSlider) widget);
                } else if (widget instanceof DmglText) {
                    loadText((DmglText) widget);
                } else if (widget instanceof DmglAnimatedImage) {
                    loadWidget(widget);
                } else if (widget instanceof DmglPressingSwitch) {
                    loadPressingSwitch((DmglPressingSwitch) widget);
                } else if (widget instanceof DmglRotatingSwitch) {
                    loadRotatingSwitch((DmglRotatingSwitch) widget);
                } else if (widget instanceof DmglLevelIndicator) {
                    loadLevelIndicator((DmglLevelIndicator) widget);
                } else {
                    throw new RuntimeException("Widget type " + widgetClass + " has no method for loading.");
                }
                
            } catch(Exception e) {
                Log.logFatalException("WidgetLoader: Error loading the widgets: " + widgetName, e);
            }
            // Each widget is added to the frame after its loader runs, in document order.
            theFrame.add(widget);
        }
        // put the loaded Frame in the PanelManager
        PanelManager.getInstance().addPanel(theFrame);
    }
}
