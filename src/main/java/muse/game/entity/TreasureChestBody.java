/*
 * Client body of a treasure chest that turns property changes into sound, texture and particle
 * effects. initialize fetches the locale's particle manager, then hooks and forces callbacks for
 * soundname, texture and emitter. doFx is hooked without forcing, so the opening runs only when it
 * changes later. A doFx change marks the chest opened, starts the OPENING animation, plays the
 * sound and moves the emitter to the chest; when OPENING ends, sequenceEnded starts the particles
 * and loops SPINNING. Texture swaps are deferred to update through the textureChanged flag.
 */
package muse.game.entity;

import muse.entity.AnimatedBody;
import muse.entity.LocaleBody;
import muse.entity.Property;
import muse.renderer.ParticleManager;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

/**
 * AnimatedBody for TreasureChest.
 */
public final class TreasureChestBody extends AnimatedBody {
    // System stuff
    private int        soundId        =  -7;

    // Rendering
    private boolean          textureChanged    = false;
    /**
     * Material name currently on the skin; swapMaterialTexture looks this name up to replace it.
     */
    private String           currentTexture    = "misc\\white.jpg";

    // Local references/cache
    protected ParticleManager particleManager;
    /**
     * Handle from the particle manager; updateParticlePosition acts only when it is zero or more.
     */
    protected int particleSystemBind  =-7;
    protected ParticleSystem particleSystem;

    // Scratch arrays for repetitive calcs
    protected float[] rotation = new float[3];
    protected float[] position = new float[3];

    private int emitterOffsetY  = 50;

  

    /**
     * Initialization of the particle manager and property callbacks.
     */
    public final void initialize() {
        super.initialize();

        // Must run before the emitter callback is forced below, since that branch uses the
        // manager.
        particleManager = ((LocaleBody)theLocale).getParticleManager();

        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();

        getProperty("texture").setCallback(this);
        getProperty("texture").forceCallback();

        getProperty("emitter").setCallback(this);
        getProperty("emitter").forceCallback();

        getProperty("doFx").setCallback(this);
    }

 
    protected void processPropertyChange(Property prop, String oldValue) {
        // Watch for doFx to fire off the animation and effect system.
        String propName = prop.getName();

        // Reacts to any change of doFx, whatever the new value.
        if (propName.equals("doFx")) 
        {
            setProperty("opened", true);
            setAnimation("OPENING", true, currentTime);

            // Fire sound
            theLocale.playSound(soundId);

            // Setup effects data
            updateParticlePosition();
        }
        else if (propName.equals("soundname")) 
        {
            removeSound(soundId);
            soundId = addSound(prop.getString(this).trim());
        } 
        else if (prop.getName().equals("texture")) 
        {
            textureChanged = true;
        }
        else if (propName.equals("emitter"))
        {
            // If old emitter exists, remove it
            particleManager.closeSystem(particleSystemBind);
            
            // Takes a new handle for the current emitter name after the old one is closed just
            // above; on the first forced callback the closed handle is the initial -7.
            bindParticleSystem();
        }
       

        super.processPropertyChange(prop, oldValue);
    }

    /**
     * Updates particle system position to the model position.
     */
    private final void updateParticlePosition() {
        if (particleSystemBind >= 0) {
            // rotation/position
            getPosition(position);
            // Raises the emitter 50 units above the model origin; a chest at y 10 emits at y 60.
            position[1] += emitterOffsetY;

            getRotation(rotation);
            
            particleSystem.setAbsolutePosition(position, getCellID());
            particleSystem.setRotation(rotation);
        }
    }
    
    private void bindParticleSystem()
    {
        particleSystemBind = particleManager.openSystem(getPropertyString("emitter"));
        particleSystem = particleManager.getSystem(particleSystemBind);
    }

 
    public void skinBound(Skin skin) {
        super.skinBound(skin);
        // A newly bound skin carries the default material again, so the tracked name is reset and
        // a swap to the property texture is queued for the next update.
        currentTexture = "misc\\white.jpg";
        textureChanged = true;
    }

    public final void update(long elapsed) {
        super.update(elapsed);

        // Once-per swap
        if (textureChanged) {
            String newTexture = getPropertyString("texture");
            Skin mySkin = getSkin();
            // The flag is cleared even when no skin is bound or the swap fails, so no retry
            // happens until texture changes or a skin is bound again.
            if (mySkin != null &&
                mySkin.swapMaterialTexture(currentTexture, newTexture)) {
                currentTexture = newTexture;
            }

            textureChanged = false;
        }
    }

  
    public void sequenceEnded(AnimationSequence seq) {
        // Fire up the effect at the end of opening
        if (seq.name.endsWith("OPENING")) {

            // Particles start only when the opening animation finishes, not when doFx arrives.
            particleManager.playSystem(particleSystemBind);
            setAnimation("SPINNING", false, currentTime);
        }

        super.sequenceEnded(seq);
    }

  
    public final void destroyed() {
        if (particleManager != null)
        {
        	particleManager.closeSystem(particleSystemBind);
        }
        particleManager = null;
        particleSystem = null;

        super.destroyed();
    }
}
