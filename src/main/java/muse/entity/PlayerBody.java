package muse.entity;

import muse.renderer.Shader;
import muse.util.DebugLog;
import muse.util.character.AnimatedSkin;
import muse.util.character.Skin;

/**
 * This entity represents a locale's player character body.
 * 
 */
public final class PlayerBody extends AnimatedBody {

    /**
     * Set when the look changes or a skin is bound. update applies the look on its next tick and
     * then clears the flag.
     */
    boolean doSwap = false;

    private int clientEID;
    private boolean coreInitialized;

    public PlayerBody() {
    }

    /**
     * The chat listener is added only when there is a locale. The look callback is registered
     * either way.
     */
    public final void coreInitialize(Locale locale) {
        super.coreInitialize(locale);
        coreInitialized = true;
        if (locale != null) {
            locale.addChatListener(this);
        }

        getProperty("look").setCallback(this);

        // only for the body of the locale's own player
        if ( 
  localeCore != null && 
  localeCore.getPlayer() != null
        ) {
            // Only the body whose entity ID matches the locale's own player clears currentItem.
            if (
  localeCore.getPlayer().getEntityID() ==
  getEntityID()
            ) {
                // reset the body's current item
                getProperty("currentItem").setValue(this, "");
            }
        }
    }

    /**
     * Every inventory entry whose name equals the loaded entity's name triggers setCurrentItem.
     * Duplicate names cause repeated calls with the same entity.
     */
    public void entityIsLoaded(Entity entity) {
        int it, count = getInventoryCount();
        String entityName = entity.getEntityName();
        for (it = 0; it < count; it++) {
            if (getInventoryItem(it).getEntityName().equals(entityName)) {
                DebugLog.debugPrint(
                    "PlayerBody - entityIsLoaded: "
                    + getEntityName()
                    + " is informed that "
                    + entityName
                    + " is now available and in its inventory.");

                setCurrentItem(entity);
            }
        }
    }

    protected void processPropertyChange(Property property, String oldPropertyValue) {
        String propName = property.getName();
        if (propName.equals("look")) {
            doSwap = true;
        }
        super.processPropertyChange(property, oldPropertyValue);
    }

    protected void processCorePropertyChange(Property property, String oldPropertyValue) {
        super.processCorePropertyChange(property, oldPropertyValue);

        String propName = property.getName();
        if (propName.equals("frozen") && property.getBoolean(this)) {
            // reset the physics engine for a frozen body
            getLocale().entityPhysicsEngineReset(this);
        }
    }

    public void skinBound(Skin skin) {
        super.skinBound(skin);
        if (skin != null) {
            if (skin.isAnimated()) {
                // lower the level interpolation time
                ((AnimatedSkin) skin).setLevelInterpolationDuration(200);
            }
            doSwap = true;
        }
    }

    public void update(long tick) {
        super.update(tick);
        if (doSwap) {
            // swap the skin texture maps if the look number was changed
            String look = getPropertyString("look");
            // An empty look leaves the skin unchanged, but the flag is still cleared.
            if (look.length() > 0) {
                Skin skin = getSkin();
                if (skin != null) {
                    skin.setLook(look);
                }
            }
            doSwap = false;
        }
        // Sector checks run only when the locale core has a mind.
        if (localeCore.hasMind()) {
            checkSector(tick);
        }
    }

    /**
     * Shows the body's general info while it is alive, otherwise does the
     * default trigger request.
     * @param flags trigger flags
     * @param targetEID the eid that the player is looking at
     */
    public void requestTrigger(int flags, int targetEID) {
        if (isAlive()) {
            if (getGeneralInfo().length() > 0) {
                theLocale.getUI().showMessage(getEntityName(), getGeneralInfo());
            }
        } else {
            super.requestTrigger(flags, targetEID);
        }

    }

    public String getFocusInfo() {
        return null;
    }

    /**
    * Set the shader currently used for the body's bottom area.
    * 
    * @param shader The shader to use for the floor layer.
    */
    protected void setFloorShader(Shader shader) {
        // Step sound changes only when the floor shader changes to a non-null one. The parent call
        // always runs.
        if (shader != getFloorShader()) {
            // Adjust the step sound to the floor surface.
            if (shader != null) {
                ((AnimatedBody) getBody()).
                    adjustMouvementSound(shader.getSurfaceParam((short) 3));
            }
        }
        // Call the parent for the rest.
        super.setFloorShader(shader);
    }

    public void setClientEID(int id) {

        // The first nonzero id sticks and later calls are ignored. Passing 0 leaves the slot open.
        if (clientEID == 0) {
            clientEID = id;
        }
    }

    public int getClientEID() {
        return clientEID;
    }

    public String toString() {
        String lookId;
        Skin skin = getSkin();
        if (skin != null) {
            lookId = getSkin().getLook();
        } else {
            lookId = "n/a";
        }
        return super.toString() + " Look number: " + lookId;
    }

}
