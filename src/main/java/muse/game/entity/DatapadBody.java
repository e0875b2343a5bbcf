/*
 * Client body of a datapad. It copies the button flag and the text and background layout sizes
 * from properties into fields through callbacks, opens the datapad panel when triggered, and
 * supplies the media and background paths that panel asks for. The layout fields are public and
 * read directly, while the button flag is exposed through buttonsEnabled.
 */
package muse.game.entity;

import muse.client.panel.PanelManager;
import muse.entity.EntityBody;
import muse.entity.Property;

public class DatapadBody extends EntityBody {

    private boolean enableButtonsFlag;
    public float textWidth;
    public float textHeight;
    public float bckWidth;
    public float bckHeight;
    public int charsPerLine;

    /**
     * Every callback is forced right after being hooked, so all six fields hold the property
     * values as soon as initialize returns.
     */
    public final void initialize() {
        super.initialize();
        //Link to the property update functions
        getProperty("enableButtons").setCallback(this);
        getProperty("enableButtons").forceCallback();
        getProperty("textWidth").setCallback(this);
        getProperty("textWidth").forceCallback();
        getProperty("textHeight").setCallback(this);
        getProperty("textHeight").forceCallback();
        getProperty("bckWidth").setCallback(this);
        getProperty("bckWidth").forceCallback();
        getProperty("bckHeight").setCallback(this);
        getProperty("bckHeight").forceCallback();
        getProperty("charsPerLine").setCallback(this);
        getProperty("charsPerLine").forceCallback();
    } // initialize()

    /**
     * Properties callback.
     */
    protected void processPropertyChange(Property property,
            String oldValue) {
        // Names not listed here fall through untouched to the superclass handler.
        String name=property.getName();
        if (name.equals("enableButtons"))
        {
            enableButtonsFlag=property.getBoolean(this);
        }
        else if (name.equals("textWidth"))
        {
                textWidth=property.getFloat(this);
        }
        else if (name.equals("textHeight"))
        {
                textHeight=property.getFloat(this);
        }
        else if (name.equals("bckWidth"))
        {
                bckWidth=property.getFloat(this);
        }
        else if (name.equals("bckHeight"))
        {
                bckHeight=property.getFloat(this);
        }
        else if (name.equals("charsPerLine"))
        {
                charsPerLine=property.getInt(this);
        }

        super.processPropertyChange(property, oldValue);
    } // processPropertyChange()

    /**
     * Shows the panel first and then still runs the inherited trigger handling.
     */
    public void requestTrigger(int triggerId, int triggerArg) {
        PanelManager.getInstance().showDatapad(this);
        super.requestTrigger(triggerId, triggerArg);
    }

    public String getMediaURL()
    {
        String media=getPropertyString("mediaURL");
        // The mediaURL value is used as a key for a localized string. When getString finds nothing
        // and returns null, the raw value is used instead.
        String mediaCulture = getString(media);
        if(mediaCulture==null){
                return media;
        }else{
                return mediaCulture;
        }
    }//getMediaURL

    public String getDatapadBackground()
    {
       // Read from the property on each call rather than cached, unlike the layout fields.
       return getPropertyString("backgroundTexture");
    }//getDatapadBackground

   public boolean buttonsEnabled()
    {
        return this.enableButtonsFlag;
    }//buttonsEnabled

}
