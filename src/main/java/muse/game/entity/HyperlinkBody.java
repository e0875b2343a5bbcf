package muse.game.entity;

import muse.entity.EntityBody;
import muse.entity.Property;
import muse.util.character.Skin;

/**
* The HyperlinkBody class provides the hyperlink behaviour to the hyperlink entity. While the core
* behaviour of this class is defined by EntityBody, this class defines the texture to use, as well as
* the url and sound as properties and opens the url once the object is triggered.
* <p>
* The HyperlinkBody class inherits from the EntityBody class in muse.entity.
*
*
* @extends EntityBody
* @see muse.entity.EntityBody
*/
public class HyperlinkBody
    extends EntityBody
{
    /** Flags whether a change of texture is required.*/
    private boolean textureDirty = false;

    /** Stores the name of the current texture.*/
    private String currentTexture = "misc\\white.jpg";

    /** The description to be displayed when the entity is in focus.*/
    private String focusText = new String();

    /** The sound Id of the sound to play (-7 when no sound is bound).*/
    private int soundId = -7;

    /**
    * this method performs initialisation tasks.  Prior to performing tasks specific to
    * this entity, the super classes initialisation method will be called.
    */
    public final void initialize()
    {
        super.initialize();
        // Setting the callback and then forcing it runs processPropertyChange once with the
        // current value. That marks the texture dirty, so the first update applies the configured
        // texture.
        getProperty("texture").setCallback(this);
        getProperty("texture").forceCallback();

        // ensure we set the focus text here...
        focusText = getString("FI_HYPERLINK");

        // The forced callback binds the configured sound now, so it is in place before the first
        // trigger.
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
    }

    /**
    * The requestTrigger method handles the actions to be performed when another entity requests
    * this one to trigger.  Initially the hyperlink audio sound is played, before opening
    * the specified URL.
    * @param source The Entity Id that requested this entity to trigger.
    * @param duration The maximum lifetime of the trigger
    *        action in milliseconds.
    */
    public void requestTrigger(int source, int duration)
    {
        // The sound plays even when no URL is set, and the method returns only after it.
        if (soundId != -7)
            theLocale.playSound(soundId);

        String url = getUrl();
        if (url.equals(""))
            return;

        theLocale.getUI().setStatusLine(getUrl(), false);
    }

    /**
    * The processPropertyChange() method - performs actions as a result
    * of this entity changing property information.
    * @param property The Property object containing details of the
    *        property that has changed for this entity.
    * @param oldValue The old client value for that property.
    */
    protected void processPropertyChange(Property property, String oldValue)
    {
        if (property.getName().equals("texture"))
            textureDirty = true;
        else if (property.getName().equals("soundname"))
        {
            // The previous sound is released before the new name is bound, so the entity holds one
            // bound sound at a time.
            removeSound(soundId);
            soundId = addSound(property.getString(this).trim());
        }

        super.processPropertyChange(property, oldValue);
    }

    /**
    * The skinBound() method resets the current texture name so that the
    * configured texture is applied to the new skin.
    * @param skin The new instance of the entity's skin.
    */
    public void skinBound(Skin skin)
    {
        // A freshly bound skin carries the default texture again. The name to swap from is reset
        // to match, and the configured texture is reapplied on the next update.
        super.skinBound(skin);

        // reset the texture on the new skin...
        currentTexture = "misc\\white.jpg";
        textureDirty = true;
    }

    /**
    * The update() method performs updates to the object that are specific
    * to the entity as a whole, such as swapping in a changed texture.
    * @param currentTime The current time in milliseconds.
    */
    public final void update(long currentTime)
    {
        super.update(currentTime);

        if (textureDirty)
        {
            // make sure we have the right texture...
            String texture = getPropertyString("texture");
            Skin skin = getSkin();

            if (skin != null)
            {
                // currentTexture only advances when the swap succeeds. It must name the texture
                // actually on the skin, or the next swap will not find it.
                if (skin.swapMaterialTexture(currentTexture, texture))
                    currentTexture = texture;
            }

            // The flag is cleared even without a skin or after a failed swap. Only a texture
            // change or a new skin sets it again.
            textureDirty = false;
        }

    }

    /**
    * Returns the URL set for this entity.
    * @return The url set for this entity.
    */
    private String getUrl()
    {
        return getPropertyString("url");
    }
}
