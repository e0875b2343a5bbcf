/*
 * Shows the mission result screen: a frame loaded from an XML layout, holding an OK button and two
 * animated characters drawn between the end and restart of the frame's overlay. initialize must
 * run first to load the layout and find the OK button. When the frame is displayed, loadCharacters
 * asks the skin manager for both skins. The listener stores each skin as it initializes, gives it
 * an animation engine set to idle, and sets charactersReady once both have arrived. Until then
 * repaint only draws the frame; afterwards it also updates and draws each character at its fixed
 * position, and pressing OK returns to the main menu.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.jni.utility.Utility;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.SkinManagerListener;
import muse.util.character.Skinable;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.script.ClientScript;

public class MissionResult extends ClientScript
{
    /**
     * Each character's translation in x, y, z order, applied from an identity matrix in drawSkin;
     * the two positions differ only in x (140 and -240).
     */
    final float[] kennyPosition = {  140, -160, -375};
    final float[] spennyPosition = {-240, -160, -375};

    /**
     * Uniform scale of 1.5 on every axis, with a rotation of 10 about both the X and the Y axis,
     * shared by both characters.
     */
    private final float scale = 1.5f;
    private final float rotation = 10f;

    /**
     * Set by the listener once both skins have arrived; it gates the character drawing in repaint
     * and skips further skin requests in loadCharacters.
     */
    boolean charactersReady = false;
    private boolean kennyLoaded = false;
    private boolean spennyLoaded = false;

    private static final String KENNY_SKIN_ID = "ks_char_ai_kennyjeans_01";
    private static final String SPENNY_SKIN_ID  = "ks_char_ai_spennyjeans_01";

    Skin kennySkin = null;
    Skin spennySkin = null;

	DmglButton okButton = null;

    private SkinManagerListener skinListener = new SkinManagerListener()
    {
        public void skinInitialized(final Skin skin,
                                    final Skinable parent )
        {
muse.util.Log.logInfo("MissionResult - ENTERING skinInitialized()");

            // The ID comparison ignores case, and any skin whose ID is not Kenny's is stored as
            // Spenny's.
            if ( skin.getID().equalsIgnoreCase(KENNY_SKIN_ID) )
            {
                kennySkin = skin;
                kennyLoaded = true;
            }
            else
            {
                spennySkin = skin;
                spennyLoaded = true;
            }

            // Each skin gets its own engine, which starts the IDLE1 sequence with auto idle
            // enabled.
            AnimationEngine animationEngine = new AnimationEngine();
            animationEngine.setSkin(skin);
            skin.setAnimationEngine(animationEngine);
            ( skin.getAnimationEngine() ).setCurrentSequence( "IDLE1" , false, 0 );
            skin.getAnimationEngine().enableAutoIdle( true );

            if (kennyLoaded && spennyLoaded)
            {
                charactersReady = true;
            }
        }
    };

    @SuppressWarnings("serial")
    DmglFrame frame = new DmglFrame()
    {
        private final short frameRate = 60;
        private final float cameraDistance = 15f;
        private final int cameraHeight = 190;

        public void displayed()
        {
            loadCharacters();

            sc.setEngineKey(frameRate);
            sc.setMasterVolume( cameraDistance );
            sc.setRenderQuality( cameraHeight );
            sc.resetEngine();
        }

        public void repaint()
        {
            // Called before the readiness check, so the frame itself still draws while the skins
            // are loading.
            draw();

            if(! charactersReady ) 
            {
                muse.util.Log.logWarning("MissionResult.repaint(): Skins not loaded!  Panel will not render.");
                // Returning here skips both overlay calls, so endOverlay and beginOverlay stay
                // paired.
                return;
            }

            // The characters are drawn between endOverlay and the beginOverlay call below.
            super.endOverlay();

            // --------------------------------------------
            // Kenny

            AnimatedSkin skin = (AnimatedSkin) kennySkin;
            // Advances the animation to the current time before drawSkin computes vertices.
            skin.getAnimationEngine().update(Utility.getTime());

            drawSkin(skin, kennyPosition);

            // --------------------------------------------
            // Spenny

            AnimatedSkin skin1 = (AnimatedSkin) spennySkin;
            skin1.getAnimationEngine().update(Utility.getTime());

            drawSkin(skin1, spennyPosition);

            super.beginOverlay();

        }

        private void drawSkin(AnimatedSkin skin, float[] charPos)
        {
            if(skin == null)
            {
                return;
            }

            // The vertices are computed for the current time before any matrix change is made.
            skin.computeVertices(window, Utility.getTime(), true, false);

            window.pushMatrix();
                // Loading the identity makes charPos an absolute position rather than one relative
                // to the caller's matrix; the outer push and pop restore the caller's matrix
                // afterwards.
                window.loadIdentity();

                window.translate(charPos[0], charPos[1], charPos[2]);

                window.pushMatrix();
                    window.rotate(rotation, 1, 0, 0);
                    window.rotate(rotation, 0, 1, 0);
                    window.scale(scale, scale, scale);
                    // Applied after the scale, so the upward shift is the box height times 1.5.
                    window.translate(0, skin.getBoxHeight(), 0);
                    skin.draw(window);
                window.popMatrix();

            window.popMatrix();

        }

        public void processAction(int type, Object obj)
        {
            if(obj instanceof DmglButton)
            {
                DmglButton button = (DmglButton) obj;

    			// okButton is compared by identity and is null until initialize has run, so before
    			// that no button matches.
    			if (button == okButton)
    			{
    				// Only action type 0 on the OK button closes the screen; other types are
    				// ignored.
    				if (type == 0)
    				{
    					PanelManager manager = PanelManager.getInstance();
    					// The frame is closed before the main menu is shown.
    					manager.closePanel(frame);
    					manager.showPanel( "main menu" );
    				}
    			}
            }
        }
    };

    public void initialize()
    {
	    WidgetLoader widgetLoader = new WidgetLoader();
	    // Fills the anonymous frame from the layout file; the getWidget lookup below depends on
	    // this having run first.
	    widgetLoader.loadFrame(frame, "/scripts/gui/browser/MissionResult.xml");

	    okButton = (DmglButton) frame.getWidget("button_ok");
    }

    public void loadCharacters()
    {
        // Once both skins are ready, later displays do not request them again; until then, every
        // display requests both skins.
        if (! charactersReady)
        {
muse.util.Log.logInfo("MissionResult - ENTERING loadCharacters()");
            SkinManager skinMgr = sc.getIsoController().getSkinManager();

            if (! skinMgr.initializeSkin( skinListener, null, KENNY_SKIN_ID, null, true ) )
            {
                muse.util.Log.logWarning("MissionResult - Kenny skin could not load.  Skins will not render.");
            }

            if (! skinMgr.initializeSkin( skinListener, null, SPENNY_SKIN_ID, null, true ) )
            {
                muse.util.Log.logWarning("MissionResult - Spenny skin could not load.  Skins will not render.");
            }
        }
    }
}
