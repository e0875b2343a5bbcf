package muse.entity;

import muse.entity.event.Event;
import muse.renderer.ParticleManager;
import muse.util.Log;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

/**
 * This class handles the entity body for the minigolf capture trap. When its "doFx"
 * property is set it plays its animation, smoke effect and sound, and may hide its
 * target entity.
 *
 */
public final class MinigolfCaptureBody extends AnimatedBody {

    private int soundId = -7;  /* Note: it is valid to assign -7 to a sound id that it is not used if it
                                        it kept untouched an then passed to removeSound or playSound */
    private ParticleManager particleManager;
    private int smokeId = -7;
    private ParticleSystem smokeSystem;
    private AnimationEngine animationEngine;
    private float[] targetPosition = new float[3];


    /**
     * Registers the callback for the "doFx" property.
     *
     */
    public final void coreInitialize(Locale locale) {
        super.coreInitialize(locale);
        // The callback is registered here but never forced, so it fires only on real changes and
        // never at start-up.
        getProperty("doFx").setCallback(this);
    }

    /**
     * Sets up the minigolf capture trap.
     *
     */
    public final void initialize() {
        super.initialize();

        // This must come before the forced "smoke" callback below, which uses particleManager.
        particleManager = ((LocaleBody)this.theLocale).getParticleManager();

        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();

        getProperty("smoke").setCallback(this);
        getProperty("smoke").forceCallback();
    }

    /**
     * The method called by the <CODE>render</CODE> thread to signal that the skin has successfully been bound
     * to the Body. Allows engine's logic work using skin information.
     *
     * @param skin The bound skin itself.
     */
    public void skinBound(Skin skin) {
        super.skinBound(skin);

        // The listener is attached only once a skin exists and the body is still in a locale.
        if ((skin != null) && (theLocale != null)) {

            animationEngine = getAnimationEngine();
            if (animationEngine != null) {
                animationEngine.setListener(this);
            }
        }
    }

    /**
     * Starts the capture animation, the smoke effect and the sound, and hides the target if requested.
     */
    private void startAnimation() {

        Log.logInfo("MinigolfCapture is going to start its animation...");
        // Plays "animation" once, then "closedAnim".
        setAnimation(getPropertyString("animation"), true,
                     currentTime, getPropertyString("closedAnim"));

        // Smoke plays only after a system has been opened for the "smoke" property.
        if (smokeSystem != null) {
            updateSmokePosition();
            particleManager.playSystem(smokeId);
        }

        if (getPropertyBool("hidetarget")) {
            LocaleCore locale = (LocaleCore) theLocale;
            // The entity named by "target" must exist, because its result is used without a null
            // check.
            Entity targetEntity = locale.getEntityByName(getPropertyString("target"));
            targetEntity.setProperty("hidden", true);
        }

        theLocale.playSound(soundId);

    }

    /**
     * Returns to the neutral animation.
     */
    private void stopAnimation() {
        setAnimation("NEUTRAL", false, currentTime);
    }

    /**
     * Processes changes of the "doFx", "soundname" and "smoke" properties.
     */
    protected void processPropertyChange(Property property, String value) {
        String pName = property.getName();

        if (pName.equals("doFx")) {
            if (property.getBoolean(this)) {
                startAnimation();
            } else {
                stopAnimation();
            }
        } else if (pName.equals("soundname")) {
            removeSound(soundId);
            soundId = addSound(property.getString(this).trim());
        } else if (pName.equals("smoke")) {
            // The old system is closed before a new one is opened. The first call closes the
            // initial -7.
            particleManager.closeSystem(smokeId);
            smokeId = particleManager.openSystem(getPropertyString("smoke"));
            smokeSystem = particleManager.getSystem(smokeId);
        }


        super.processPropertyChange(property, value);
    }

    /**
     * Moves the smoke system to the position of the target entity.
     */
    private final void updateSmokePosition() {
        // A negative id means no smoke system. The position comes from the target, while the cell
        // comes from this body.
        if (smokeId >= 0) {
            ((LocaleCore) theLocale).getEntityByName(getPropertyString("target")).getPosition(targetPosition);
            smokeSystem.setAbsolutePosition(targetPosition, getCellID());
        }
    }

    /**
     * Updates the body.
     *
     * @param time The current time in ms.
     */
    public final void update(long time) {
        super.update(time);
    }

    /**
     * Passes events on to the superclass.
     *
     * @param event The Event to process
     */
    public void processEntityEvent(Event event) {
        super.processEntityEvent(event);
    }

    /**
     * destroyed should be implemented if any entity specific destruction needs to take place.
     */
    public final void destroyed() {
        // particleManager is set only after initialize() has run.
        if (particleManager != null) {
            particleManager.closeSystem(smokeId);
        }
        particleManager = null;
        smokeSystem = null;
        animationEngine = null;
        super.destroyed();
    }
}
