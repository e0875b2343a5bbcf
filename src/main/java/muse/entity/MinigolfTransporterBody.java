package muse.entity;

import muse.renderer.ParticleManager;
import muse.util.DebugLog;
import muse.util.particle.ParticleSystem;

/**
* Body part of the MG
* Transporter.
*
* @see muse.entity.AnimatedObjectBody
*
*/
public class MinigolfTransporterBody extends AnimatedObjectBody
{
    /** Particle system manager */
    private ParticleManager particleManager;

    /** Handle for particle system selected in the editor */
    private int emitterId = -7;

    /** Particle system provided for sparkle */
    private ParticleSystem particleSystem;

    /** Temp array to hold position */
    private float[] pos = new float[3];

    public MinigolfTransporterBody()
    {
        super();
    }

    /**
     * See base class for details
     */
    public final void coreInitialize(Locale locale)
    {
        super.coreInitialize(locale);

        // we need to know when the doFx property is modified
        getProperty("doFx").setCallback(this);
    }

    /**
     * See base class for details
     */
    public final void initialize()
    {
        // The particle manager must be fetched before the emitter callback is forced.
        // processPropertyChange uses it as soon as that callback fires.
        super.initialize();

        // get the particle manager from the locale
        particleManager = ((LocaleBody)theLocale).getParticleManager();

        // we need to set up the particle system when the property is changed
        getProperty("emitter").setCallback(this);
        // load the default emitter if any is set
        getProperty("emitter").forceCallback();
    }

    /**
     * Bursts the sparkle when doFx is set and reopens the
     * particle system when the emitter changes
     */
    protected void processPropertyChange(Property property, String hint)
    {
        String pname = property.getName();
        if (pname.equals("doFx"))
        {
            // Only a change to true bursts the sparkle. Setting doFx back to false does nothing
            // here.
            boolean f = property.getBoolean(this);
            if (f)
            {
                burstParticles();
            }
        }
        else if (pname.equals("emitter"))
        {
            // close the old system, if any
            particleManager.closeSystem(emitterId);
            // open the new system
            emitterId = particleManager.openSystem(getPropertyString("emitter"));
            // The emitter branch closes the previous handle first, so only one system is held at a
            // time. On the first change emitterId is still -7. particleSystem is null-checked
            // before each burst.
            particleSystem = particleManager.getSystem(emitterId);
        }

        // The base class sees every property change, including doFx and emitter, after this class
        // has handled it.
        super.processPropertyChange(property, hint);
    }

    void burstParticles()
    {
        DebugLog.debugPrint("\n\n BURSTING PARTICLES\n\n");

        if (particleSystem != null)
        {
            // set source size to sphere radius
            particleSystem.setSourceSize(getRadius());
            // set position to entity's center
            getPosition(pos);
            // The burst is placed at the entity's current centre and cell each time, so a moved
            // transporter fires where it now stands.
            particleSystem.setAbsolutePosition(pos, getCellID());
            // fire it
            particleManager.playSystem(emitterId);
        }
    }

    public final void destroyed()
    {
        super.destroyed();

        if (particleManager != null)
        {
            particleManager.closeSystem(emitterId);
        }
        particleManager = null;
        particleSystem = null;
    }
}
