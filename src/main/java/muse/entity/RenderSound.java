package muse.entity;

import java.util.Vector;

import muse.renderer.MediaManager;
import muse.renderer.Renderer3;
import muse.util.audio.MaterialAttenuation;
import muse.util.particle.ParticleSystem;

/**
 * Update the local environment to account for certain constraints like
 * direction and materials.
 *
 * Also added automatic sound adjusts (toggleable)
 */
public class RenderSound implements EntityConstants
{
    private MediaManager soundRenderer;
    private Renderer3 listener;
    private MaterialAttenuation volumeModel = new MaterialAttenuation();

    // enable/disable sound adjustment
    private boolean soundAdjustEnabled = false;
    
    
    // multiplier to global sound range 
    private float soundRangeMultiplier = 1.0f;
    
    public RenderSound(MediaManager r, Renderer3 l)
    {
        soundRenderer = r;
        listener = l;
    }
    
    /**
     * Compute local attenuation by constraints like material. cnt is
     * the number of materials crossed. ap is the attenuation percent.
     * The result never drops below 0.
     * @param ap
     * @param cnt
     */
    public float soundAttenuation(float ap, int cnt)
    {
        // Each material crossed removes 0.03906. For example ap 0.5 and cnt 4 gives 0.5 - 0.15624
        // = 0.34376. The result is clamped at 0.
        float val = ap-(.03906f*cnt);
    
        if (val >= 0f) return val;
        else return 0f;
    }

    // Compute amplitude (volume) from the sound range.
    private float computeVolume(float distance, float rangeMultiplier)
    {
        float volume = 0.0f;

        // adjusted range
        float soundRange = rangeMultiplier * soundRangeMultiplier;

        // Full volume within 100 units, then linear down to 0 at the range. With range 500,
        // distance 300 gives 200/400 = 0.5. The gradient branch is reached only when the range
        // exceeds 100, so its divisor is positive.
        if (distance > soundRange)
        {
            // Don't hear me, I'm out of range...
            volume = 0.0f;
        }
        else if (distance <= 100.0f)
        {
            // We're inside the max volume threshold
            volume = 1.0f;
        }
        else
        {
            // Gradient between threshold and sound range
            volume = (soundRange-distance)/
                (soundRange-100.0f);
        }

        return volume;
    }

    public float calcSoundVolume(String type, int cnt, Entity s, float mr)
    {
        // Compute/set local volume
        float ds = listener.getCurrentCamera().distanceTo(s);
        int sa = volumeModel.getMaterialAttenuation(type);
        // The distance volume is scaled by (70 + crossing attenuation + material attenuation)/100.
        // For example 0.5 with a sum of 90 gives 0.45. The result is clamped to 0..1.
        float vl = computeVolume(ds, mr)*
             (70f+volumeModel.getAttenuation(cnt)+sa)/100f;

        if (vl >= 0f && vl <= 1f) return vl;
        else if (vl < 0f) return 0f;
        else return 1f;
    }

    /**
     * adjust a Vector of Entity sounds
     */
    public void adjustEntitySound(Vector entityList) {
    	// All adjustment is skipped unless enabled, and it is off by default. Each entity's held
    	// item and transportation are adjusted along with its own body.
    	if (soundAdjustEnabled && entityList.size() > 0) {
            for (int i = 0; i < entityList.size(); i++) {
                Entity e = (Entity) entityList.elementAt(i);
                this.adjustBodySound(e.getBody());
                Entity ec = e._getCurrentItem();
                if (ec != null) {
                    this.adjustBodySound(ec.getBody());
                }
                if (e.getTransportation() != null) {
                    this.adjustBodySound(e.getTransportation().getBody());
                }
            }
        }    	
    }
    
    /**
     * Adjust a Vector of ParticleSound sounds
     */
    public void adjustParticleSystemSound(Vector particleSoundsList) {    	
    	if (soundAdjustEnabled && particleSoundsList.size() > 0) {
            for (int i = 0; i < particleSoundsList.size(); i++) {
               this.adjustSoundVolume((ParticleSystem) particleSoundsList.elementAt(i));               
            }
        }
    }
    
    /**
     * Adjust the sound of a body, its current item and its transportation
     * @param body
     */
    void adjustSound(EntityBody body) {
    	if (soundAdjustEnabled) {
    		adjustBodySound(body);
            Entity b = body._getCurrentItem();
            
            if (b != null) adjustBodySound(b.getBody());
            if (body.getTransportation() != null)
            	adjustBodySound(body.getTransportation().getBody());
    	}
    }
    
    /**
     * Enable or disable sound adjustment
     * @param tf
     */
    public final void adjustSound(boolean tf) {
    	soundAdjustEnabled = tf;
    }    
    
    public final boolean getAdjustSound() {
    	return soundAdjustEnabled;
    }
    
    /**
     * Set the sound range multiplier (mutiple of global sound range), used to 
     * adjust sound throughout a locale
     * @param srm.
     */
    public final void setSoundRangeMultiplier(float srm) {
    	soundRangeMultiplier = srm;
    }
    
    /**
     * @return the sound range multiplier
     */
    public final float getSoundRangeMultiplier() {
    	return soundRangeMultiplier;
    }    
    
    /**
     * Adjust a body's sound based on entity's position relative to listener
     * @param body
     */
    private final void adjustBodySound(EntityBody body) {
        float oldVolume, newVolume;
    	float distance;
    	float soundRange;
    	
    	// must be EntityBody and not muted
        if (body.isType(2048) && !body.getSoundMute()) {
            // Bodies whose sound type is 0 are left untouched.
            if (body.getSoundType() != 0) {
                distance = listener.getCurrentCamera().distanceTo(body);
                // This is the same falloff as computeVolume, using the body's own sound range
                // scaled by the locale multiplier.
                soundRange = body.getSoundRange() * soundRangeMultiplier;
                
                if (distance > soundRange) {
                	newVolume = 0.0f;
                }
                else if (distance <= 100.0f) {
                	newVolume = 1.0f;
                }
                else {
                	newVolume = (soundRange-distance)/
    				                   (soundRange-100.0f);
                }

                // Set new local sound volume
                body.setSoundVolume(newVolume);					
                // Set local balance				
                setBodyBalance(body);
            }
        }
    } 
    
    /**
     * adjust sound volume for an individual particle system
     * @param particleSystem
     */
    public final void adjustSoundVolume(ParticleSystem particleSystem) {
    	float oldVolume, newVolume;
    	float distance;
    	float soundRange;
    	
    	if (particleSystem.isSoundSource() && particleSystem.isVisible()) {
            distance = listener.getCurrentCamera().distanceTo(particleSystem);
            soundRange = particleSystem.getSoundRange() * soundRangeMultiplier;
            
            if (distance > soundRange) {
            	newVolume = 0.0f;
            }
            else if (distance <= 100.0f) {
            	newVolume = 1.0f;
            }
            else {
            	newVolume = (soundRange-distance)/
				                   (soundRange-100.0f);
            }
            
			// Set new local sound volume
            soundRenderer.setSoundGain(particleSystem.getSoundBindIndex(), newVolume);					
			// Set local balance				
			setSystemBalance(particleSystem);
    	}    	
    }
    
    /**
     * Set local sound balance
     * @param body
     */
    private final void setBodyBalance(EntityBody body) {
    	// Sound type 3 keeps its balance unchanged.
    	if (body.getSoundType() != 3) {
            body.setSoundBalance(computeBalance(body));
    	}
    }
    
    /**
     * Set local sound balance for particle system
     * @param particleSystem
     */
    private final void setSystemBalance(ParticleSystem particleSystem) {
    	if (particleSystem.getSoundType() != 3) {
            soundRenderer.setSoundBalance(particleSystem.getSoundBindIndex(), computeBalance(particleSystem));
    	}    	
    }
    
    /**
     * Compute sound balance, generic for any VisibleObject
     */
    private final float computeBalance(VisibleObject obj) {
    	float balance = 0.0f;    	
        float rotation = listener.getCurrentCamera().heightAbove(obj);

        float azumith = Math.abs(rotation);

        // Maps |angle| to balance in [-1, 1]: 0 gives 0, 90 gives -1, 180 gives 0, 270 gives 1,
        // and 360 gives 0. Angles beyond 360 leave 0.
        if (azumith >= 0.0f && azumith <= 90.0f)
        {
            // Quad 1
            balance = -(azumith/90.0f);
        }
        else if (azumith > 90.0f && azumith <= 270.0f)
        {
            // Quad 4 & 3
            balance = (azumith-180.0f)/90.0f;
        }
        else if (azumith > 270.0f && azumith <= 360.0f)
        {
            // Quad 2
            balance = -(azumith/90.0f)+4.0f;
        }

        // The sign of the angle picks the side. For example -45 gives -0.5 and 45 gives 0.5.
        if (rotation > 0.0f)
        {
            // Mirror
            balance = -balance;
        }
        
        return balance;
    }
}
