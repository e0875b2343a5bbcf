/*
 * Client body of a gazette. It opens the gazette panel when triggered, keeps a sound handle for
 * the soundname property, and supplies the localized media URL and the background and header
 * textures to the panel.
 */
package muse.game.entity;

import muse.client.panel.PanelManager;
import muse.entity.EntityBody;
import muse.entity.Property;

/**
 * Class definition and logic for implementing a Gazette.
 */
public class GazetteBody extends EntityBody {

            /**
             * -7 until the forced soundname callback in initialize replaces it with a handle from
             * initSound.
             */
            private int soundId = -7;
           
        public final void initialize(){
            super.initialize();
            getProperty("soundname").setCallback(this);
            getProperty("soundname").forceCallback();
           
        }

        public void requestTrigger(int triggerId, int triggerArg)
	{
		PanelManager.getInstance().showGazette(this);
	}
	public String getMediaURL()
	{
		String media=getPropertyString("mediaURL");
		// A localized string keyed by the mediaURL value takes priority; if getString returns
		// null, the raw value is returned.
		String mediaCulture = getString(media);
		if(mediaCulture==null)
		{
			return media;
		}
		else
		{
			return mediaCulture;
		}
	}
	
   /**
     * Properties callback.
     */
    protected void processPropertyChange(Property property,
            String oldValue) {
       // Matches any property whose name starts with soundname. The previous handle is closed
       // before the trimmed new name is opened.
       if (property.getName().startsWith("soundname"))
       {
           theLocale.closeSound(soundId);
           soundId=theLocale.initSound(property.getString(this).trim(), (byte) 1, true);
       }

        super.processPropertyChange(property, oldValue);
    } // processPropertyChange()

    public int getGazetteSoundBindNumber()
    {
       return this.soundId;
    }

    public String getGazetteBackground()
    {
       // Read from the property on every call, like the header texture below.
       return getPropertyString("backgroundTexture");
    }

     
    public String getGazetteHeader()
    {
       return getPropertyString("headerTexture");
    }
}
