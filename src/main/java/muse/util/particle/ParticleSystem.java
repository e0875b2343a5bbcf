/*
 * Wraps one named emitter and the particle pool built from it, and holds the per-system state that
 * the particle manager reads and writes between frames. openParticleSystem asks an EmitterIO to
 * fill a one-slot emitter array. It then copies the burst, sound and size settings from the loaded
 * emitter and builds a ParticlePool sized by the manager's particle density. Position, rotation,
 * collision and impact calls reach that pool only while the loaded flag is set, so before a
 * successful open or after reset they do nothing. stop and close pass the bind index back to the
 * manager.
 */
package muse.util.particle;

import muse.entity.LocaleBody;
import muse.entity.ParticleBody;
import muse.entity.VisibleObject;
import muse.renderer.ParticleManager;
import muse.util.KeyCodes;
import muse.util.character.Skin;
import muse.util.character.Skinable;

public class ParticleSystem implements KeyCodes, Skinable, VisibleObject
{
    private static final int STATUS_READY=0;
    private static final int STATUS_PLAYING=1;
    private static final int STATUS_STOPPED=2;

    private ParticleManager renderer;

    private String emitterName;
    private boolean shouldBePlaying=false;
    private Emitter emitter;
    /**
     * Single slot that loadEmitter fills; on success slot 0 becomes the active emitter.
     */
    private Emitter[] emitters=new Emitter[1];
    private ParticlePool particlePool;
    private int cellID;
    private boolean visible;
    private long lastTime;
    private float rate;
    private int visibleCount;
    private int activeCount;
    private boolean particleBurst;
    /**
     * Stays -1 until setBindIndex stores a value.
     */
    private int bindIndex=-1;
    private Skin skin;
    private ParticleBody particleBody;
    private long lastAnimRefresh;
    private float distanceToPlayer;
    private boolean loaded;
    /**
     * Starts negative so soundSource is false until setSoundBindIndex receives a value of zero or
     * more.
     */
    private int soundBindIndex=-7;
    private boolean soundSource;
    private float soundRange;
    private byte soundType;
    /**
     * Index handed to the manager's stopSystem and closeSystem; it stays -7 until
     * setParticleSystemBindIndex is called.
     */
    private int particleSystemBindIndex=-7;
    private float sourceSize;
    private int sphereRadius;
    private boolean autoClose;

    /**
     * Constructor that creates a particle system for the specified emitter.
     * @param emitterName the ident of the emitter that holds the particle information
     * @param renderer the particle manager that owns this system
     */
    public ParticleSystem(String emitterName, ParticleManager renderer)
    {
        this.emitterName=emitterName;
        this.renderer=renderer;
    }

    /**
     * Drops every reference and clears the loaded flag. Afterwards the pool-forwarding methods do
     * nothing, and stop and close skip their calls because the renderer is null.
     */
    public void reset()
    {
        loaded=false;
        particleBody=null;
        particlePool=null;
        renderer=null;
        emitter=null;
        emitters=null;
    }

    /**
     * Loads the emitter and allocates the particle pool.
     * @return the result code of the emitter loader
     */
    public int openParticleSystem(EmitterIO emitterIO, LocaleBody body)
    {
        // Any code other than -10 leaves emitter and pool as they were and clears the loaded flag;
        // the code is returned to the caller unchanged.
        int result=emitterIO.loadEmitter(emitters, emitterName);

        // -10: emitter loaded
        if (result==-10)
        {
            // The int cast truncates the density product. A density of 0.5 with 3 particles gives
            // a pool of 1 (from 1.5), and 0.5 with 100 particles gives 50.
            emitter=emitters[0];
            setParticleBurst(emitter.getBurstMode());
            setSoundRange(emitter.getSoundRange());
            setSoundType(emitter.getSoundType());
            setSourceSize(emitter.getSourceSize());
            setSphereRadius(emitter.getSphereRadius());

            // More than one particle: size the pool by the particle density,
            // otherwise use a pool of one
            if(emitter.getNbrParticles() > 1)
                particlePool = new ParticlePool(emitter, renderer, body , this,
                                                (int)(renderer.getParticleDensity() * emitter.getNbrParticles()));
            else
                particlePool = new ParticlePool(emitter, renderer, body , this, 1);

            // Set only after the pool exists, because every guarded method dereferences
            // particlePool once isLoaded is true.
            setLoaded(true);
        }
        else
            setLoaded(false);

        return result;
    }

    public String getEmitterName()
    {
        return emitterName;
    }

    public ParticlePool getParticlePool()
    {
        return particlePool;
    }

    public Emitter getEmitter()
    {
        return emitter;
    }

    public void setShouldBePlaying(boolean playing)
    {
        shouldBePlaying=playing;
    }

    public boolean getShouldBePlaying()
    {
        return shouldBePlaying;
    }

    /**
     * Nothing happens when the renderer is null, as after reset.
     */
    public void stop()
    {
        if (renderer!=null)
            renderer.stopSystem(particleSystemBindIndex);
    }

    /**
     * Same null guard as stop, but asks the manager to close the system rather than stop it.
     */
    public void close()
    {
        if (renderer!=null)
            renderer.closeSystem(particleSystemBindIndex);
    }

    public void setLoaded(boolean bool)
    {
        loaded=bool;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public final void setAutoClose(boolean autoClose)
    {
        this.autoClose=autoClose;
    }

    public final boolean isAutoClose()
    {
        return autoClose;
    }

    /**
     * Sets the position of this system.
     * @param vector float[3]
     */
    public void setPosition(float[] vector, int cellID)
    {
        // cellID is updated only when loaded, unlike setCellID, which always stores it.
        if (isLoaded())
        {
            this.cellID=cellID;
            particlePool.setPosition(vector);
        }
    }

    /**
     * Same guard as setPosition; the pool receives the vector through setAbsolutePosition instead.
     */
    public void setAbsolutePosition(float[] absVector, int cellID)
    {
        if (isLoaded())
        {
            this.cellID=cellID;
            particlePool.setAbsolutePosition(absVector);
        }
    }

    public void setRotation(float[] eulerVec)
    {
        if (isLoaded())
        {
            //eulerVec are angles
            particlePool.setRotation(eulerVec);
        }
    }

    /**
     * When loaded, fills and returns the caller's array; otherwise returns null, so callers must
     * check before reading it.
     */
    public float[] getRotation(float[] eulerVec)
    {
        if (isLoaded())
        {
            //eulerVec are angles
            particlePool.getRotation(eulerVec);
            return eulerVec;
        }

        return null;
    }

    public void setCellID(int cellID)
    {
        this.cellID=cellID;
    }

    public final int getCellID()
    {
        return cellID;
    }

    public final void setVisibility(boolean bool)
    {
        visible=bool;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public void setParticleBody(ParticleBody particleBody)
    {
        this.particleBody=particleBody;
    }

    public final ParticleBody getParticleBody()
    {
        return particleBody;
    }

    public final void setRate(float rate)
    {
        this.rate=rate;
    }

    public final float getRate()
    {
        return rate;
    }

    public final void setLastTime(long lastTime)
    {
        this.lastTime=lastTime;
    }

    public final long getLastTime()
    {
        return lastTime;
    }

    public final void setLastAnimRefresh(long lastAnimRefresh)
    {
        this.lastAnimRefresh=lastAnimRefresh;
    }

    public final long getLastAnimRefresh()
    {
        return lastAnimRefresh;
    }

    public final void setParticleBurst(boolean particleBurst)
    {
        this.particleBurst=particleBurst;
    }

    public final boolean isParticleBurst()
    {
        return particleBurst;
    }

    public final void setVisibleCount(int visibleCount)
    {
        this.visibleCount=visibleCount;
    }

    public final int getVisibleCount()
    {
        return visibleCount;
    }

    public final void setActiveCount(int activeCount)
    {
        this.activeCount=activeCount;
    }

    public final int getActiveCount()
    {
        return activeCount;
    }

    /**
     * Adds one to the stored count; setActiveCount replaces it outright.
     */
    public final void incActiveCount()
    {
        activeCount++;
    }

    public final float getSourceSize()
    {
        return sourceSize;
    }

    public final void setSourceSize(float sourceSize)
    {
        this.sourceSize=sourceSize;
    }

    public void flushAnimationVector()
    {
        if (isLoaded())
            particlePool.flushAnimationVector();
    }

    public void setCollisionDetection(boolean collisionDetection)
    {
        if (isLoaded())
            particlePool.setCollisionDetection(collisionDetection);
    }

    public void setImpactAnimation(boolean enable)
    {
        if(isLoaded())
            particlePool.setImpactAnimation(enable);
    }

    public final void setPercentImpact(float percentImpact)
    {
        if(isLoaded())
            particlePool.setPercentImpact(percentImpact);
    }

    public final int getParticleSystemBindIndex()
    {
        return particleSystemBindIndex;
    }

    public final void setParticleSystemBindIndex(int particleSystemBindIndex)
    {
        this.particleSystemBindIndex=particleSystemBindIndex;
    }

    public final int getBindIndex()
    {
        return bindIndex;
    }

    public final void setBindIndex(int bindIndex)
    {
        this.bindIndex=bindIndex;
    }

    public final int getSoundBindIndex()
    {
        return soundBindIndex;
    }

    /**
     * The sound-source flag follows the index: -7 or any other negative value gives false, and 0
     * or more gives true.
     */
    public final void setSoundBindIndex(int soundBindIndex)
    {
        this.soundBindIndex=soundBindIndex;

        if (this.soundBindIndex >= 0)
            setSoundSource(true);
        else
            setSoundSource(false);
    }

    /**
     * Private, so the flag changes only through setSoundBindIndex and stays in step with the
     * index.
     */
    private final void setSoundSource(boolean bool)
    {
        soundSource=bool;
    }

    public final boolean isSoundSource()
    {
        return soundSource;
    }

    public final float getSoundRange()
    {
        return soundRange;
    }

    public final void setSoundRange(float soundRange)
    {
        this.soundRange=soundRange;
    }

    public final byte getSoundType()
    {
        return soundType;
    }

    public final void setSoundType(byte soundType)
    {
        this.soundType=soundType;
    }

    public final String toString()
    {
        // A new float[3] starts as zeros, and getPosition leaves it untouched when not loaded, so
        // an unloaded system prints position 0.0 0.0 0.0.
        float[] vec=new float[3];
        getPosition(vec);
        return "Particle System: "+emitterName+" Loaded: "+isLoaded()
            +" Visible: "+isVisible()+" Should be playing: "+getShouldBePlaying()
            +" Position: "+vec[0]+" "+vec[1]+" "+vec[2]+" cellID "+getCellID();
    }

    /**
     * Only the skin is kept; the revision argument is not stored.
     */
    public void setSkin(Skin skin, String revision)
    {
        this.skin=skin;
    }

    public final Skin getSkin()
    {
        return skin;
    }

    public final byte getVisibleObjectType()
    {
        return 2;
    }

    public final float getDistanceToPlayer()
    {
        return distanceToPlayer;
    }

    public final void setDistanceToPlayer(float distanceToPlayer)
    {
        this.distanceToPlayer=distanceToPlayer;
    }

    /**
     * Returns the pool's result when loaded, otherwise the same array that was passed in,
     * unchanged.
     */
    public float[] getPosition(float[] vector)
    {
        if (isLoaded())
            return particlePool.getPosition(vector);

        return vector;
    }

    public final int getSphereRadius()
    {
        return sphereRadius;
    }

    public final void setSphereRadius(int sphereRadius)
    {
        this.sphereRadius=sphereRadius;
    }

    /**
     * Built from the emitter name alone, so two systems using the same emitter report the same
     * name.
     */
    public final String getVisibleObjectName()
    {
        return "ParticleSystem: "+emitterName;
    }
}
