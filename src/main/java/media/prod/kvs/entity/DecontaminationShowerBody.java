/*
 * Presents the decontamination shower: door sounds tied to the OPENING and CLOSING animations, a
 * shower sound, and three particle systems for water and vapour. The particle systems are opened
 * when a locale exists and closed in destroyed. The doFx property starts or stops the effects,
 * choosing the glowing vapour when saboteurID is non-zero. skinBound refreshes the stored effect
 * pose from the model's c_particle contact point.
 */
package media.prod.kvs.entity;

import muse.entity.AnimatedBody;
import muse.entity.LocaleBody;
import muse.entity.Property;
import muse.renderer.ParticleManager;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

public class DecontaminationShowerBody extends AnimatedBody {
	
	// Sounds 
	private static final String DOOR_OPEN_SOUND	= "wasteball/decontamination_door_opens.wav";
	private static final String DOOR_CLOSE_SOUND = "wasteball/decontamination_door_close 02.wav";
	private static final String SHOWER_SOUND = "wasteball/decontamination_shower.wav";

	
	// Effects
	private static final String VAPOUR_EFFECT = "vapour.dpe";	
	private static final String VAPOUR_GLOW_EFFECT = "vapourg.dpe";	
	private static final String WATER_EFFECT = "water.dpe";	

	// Graphics	
	private ParticleManager particleManager; 
	/**
	 * Holds -7 until initialization stores the id returned by the particle manager or addSound.
	 */
	private int vapourEffectId = -7;
	private int vapourGlowEffectId = -7;
	private int waterEffectId = -7;
	private ParticleSystem vapourSystem;
	private ParticleSystem vapourGlowSystem;
	private ParticleSystem waterSystem;

	/**
	 * Shared scratch for effect placement; initParticles overwrites it with the lowest position
	 * after placing the water system.
	 */
	private float[] effectPosition = new float[3];
	private float[] effectRotation = new float[3];

	// Audio
	private int doorOpenSoundId = -7;
	private int doorCloseSoundId = -7;
	private int showerSoundId = -7;
	
    public final void initialize()
    {
        super.initialize();
				
		// Queue sounds.
		doorOpenSoundId = addSound(DOOR_OPEN_SOUND);
		doorCloseSoundId = addSound(DOOR_CLOSE_SOUND);
		showerSoundId = addSound(SHOWER_SOUND);		

		// Without a locale, particleManager stays null, which destroyed checks before closing
		// systems.
		if ( theLocale != null ) 
		{
			initParticles();
		}

		this.getProperty( "doFx" ).setCallback(this);
    }

	public void skinBound( Skin s )
	{
		super.skinBound( s );
		
		ContactPoint cp = null;
        if (s != null && theLocale != null)
        {
            // A missing contact point leaves effectPosition and effectRotation at the entity's own
            // pose.
            cp = s.getContactPoint("c_particle");
            // Make sure that the contact point on the model gets updated.
            if (cp != null)
                cp.enableLocationComputing(true);

	        getPosition( effectPosition );
    	    getRotation( effectRotation );
	
			// Compute the skin's contact points and get the position of the
			// particle emitter
        	s.computeContactPoints(currentTime, effectPosition, effectRotation, false, false);
			if (cp != null)
			{
				// Read only after computeContactPoints, so the world pose reflects the current
				// time.
				cp.getWorldPos( effectPosition );
				cp.getWorldRot( effectRotation );
			}
		}
	}
	
	private final void initParticles()
	{
		// Get a reference to the particle manager so we can get
		// new particle systems and destroy them later.
		particleManager = ((LocaleBody)theLocale).getParticleManager();

	    // Each system is opened by file name to get an id, then fetched by that id. The ids are
	    // what playSystem, stopSystem and closeSystem take.
	    vapourEffectId = particleManager.openSystem( VAPOUR_EFFECT );
	    vapourGlowEffectId = particleManager.openSystem( VAPOUR_GLOW_EFFECT );
	    waterEffectId = particleManager.openSystem( WATER_EFFECT );

        vapourSystem = particleManager.getSystem( vapourEffectId );
        vapourGlowSystem = particleManager.getSystem( vapourGlowEffectId );
		waterSystem = particleManager.getSystem( waterEffectId );
		
		waterSystem.setAbsolutePosition( effectPosition, this.getCellID() );
		waterSystem.setRotation( effectRotation );
	
		// Vapour sits at the entity's lowest point, while water keeps the earlier effectPosition.
		getLowestPosition( effectPosition );
		vapourSystem.setAbsolutePosition( effectPosition, this.getCellID() );
		vapourGlowSystem.setAbsolutePosition( effectPosition, this.getCellID() );
	}

	public final void destroyed()
	{
		if ( particleManager != null ) 
		{
			particleManager.closeSystem( waterEffectId );
			particleManager.closeSystem( vapourEffectId );
			particleManager.closeSystem( vapourGlowEffectId );
		}
		vapourSystem = null;
		vapourGlowSystem = null;
		waterSystem = null;
		particleManager = null;

		// Parent teardown runs last, after the particle systems are closed and the references
		// dropped.
		super.destroyed();
	}

	protected void processPropertyChange(Property property, String value)
	{
		String name = property.getName();
		super.processPropertyChange(property, value);
		
		if (name.equals("animation"))
		{
			String animation = property.getString(this);

			// Specify sound triggers for delayed animations.
			if ( animation.equalsIgnoreCase( "OPENING" ))
			{
				theLocale.playSound(doorOpenSoundId);
				// Queues the looping door pose to follow the transition; DecontaminationShowerMind
				// also switches to it when the sequence ends.
				getAnimationEngine().setNextAnimation("OPEN");
			}
			else if ( animation.equalsIgnoreCase( "CLOSING" ))
			{
				theLocale.playSound(doorCloseSoundId);
				getAnimationEngine().setNextAnimation("CLOSE");
			}
		}
		else if ( name.equals("doFx"))
		{
			if ( property.getBoolean(this) == true )
			{
				theLocale.playSound(showerSoundId);

				// saboteurID 0 selects the plain vapour; any other value picks the glowing one.
				if ( getPropertyInt("saboteurID") == 0 )
				{
					// Decontaminated
					particleManager.playSystem( vapourEffectId );
				}
				else
				{
					// Contaminated
					particleManager.playSystem( vapourGlowEffectId );
				}
				
				particleManager.playSystem( waterEffectId );
			}
			else
			{
				// Stopping all three covers whichever vapour was chosen when the shower started.
				particleManager.stopSystem( vapourEffectId );
				particleManager.stopSystem( vapourGlowEffectId );
				particleManager.stopSystem( waterEffectId );
			}
		}
	}
} // class
