package muse.util.character;

/**
 * AnimatedSkin is the baseclass that will provide animation
 * functionality for all types of animated Skins.
 *
 */
public abstract class AnimatedSkin extends Skin
{
    /**
     * A null engine is a valid state. The getters then fall back to core defaults or to the box
     * height.
     */
    private AnimationEngine engine;

    private boolean playing = false;
    private int levelInterpolationDuration = 200;
    /**
     * -1 means no sequence eye level has been recorded yet; see getCurrentEyeLevel.
     */
    private float eyeLevelCache = -1.0f;
    private boolean contactEnabled = false;

    /**
     * Returns the AnimationEngine for this AnimatedSkin
     *
     * @return the AnimationEngine for this AnimatedSkin, or null
     *         if none has been set.
     */
    public AnimationEngine getAnimationEngine()
    {
        return engine;
    }

    public void setAnimationEngine(AnimationEngine animationEngine)
    {
        engine = animationEngine;
    }

    /**
     * Gets the time to use for eyeLevel interpolation between
     * animation sequences
     *
     * @return The time in milliseconds to smoothly interpolate
     *         eye level between different skin animation sequences.
     */
    protected int getLevelInterpolationDuration()
    {
        return levelInterpolationDuration;
    }

    /**
     * Sets the time to use for eyeLevel interpolation between
     * animation sequences.  Defaults to 200 if never set.
     *
     * @param duration The time to interpolate in milliseconds.
     */
    public void setLevelInterpolationDuration(int duration)
    {
        levelInterpolationDuration = duration;
    }

    /**
     * Are we playing a character animation right now?
     *
     * @return the playing flag.
     */
    protected boolean isPlaying()
    {
        return playing;
    }

    protected void setPlaying(boolean value)
    {
        playing = value;
    }

    protected float getEyeLevelCache()
    {
        return eyeLevelCache;
    }

    protected void setEyeLevelCache(float value)
    {
        eyeLevelCache = value;
    }

    /**
     * Get the AnimatedSkinCore for this Skin.  The AnimatedSkinCore
     * holds the character-specific data for this animated character,
     * including the AnimationSequences useable by the player.
     *
     * @return the AnimatedSkinCore for this AnimatedSkin
     */
    public AnimatedSkinCore getAnimatedCore()
    {
        // Throws ClassCastException if the core is not an AnimatedSkinCore. A null core comes back
        // as null.
        return (AnimatedSkinCore) getCore();
    }

    /**
     * Returns the currently-playing sequence's FPS.
     *
     * @return the FPS of the currently-playing sequence.
     */
    public float getCurrentAnimFPS()
    {
        // Fallback order: the engine's rate, then the core's default FPS, then 10.
        if (engine == null)
        {
            if (getAnimatedCore() == null)
            {
                return 10;
            }
            else
            {
                return getAnimatedCore().getDefaultFPS();
            }
        }
        else
        {
            return engine.getCurrentAnimFPS();
        }
    }

    /**
     * Gets the FPS our current sequence is moving us at.
     *
     * @return the moveFPS of the currently-playing sequence.
     */
    public float getCurrentMoveFPS()
    {
        // Same fallback order as getCurrentAnimFPS.
        if (engine == null)
        {
            if (getAnimatedCore() == null)
            {
                return 10;
            }
            else
            {
                return getAnimatedCore().getDefaultFPS();
            }
        }
        else
        {
            return engine.getCurrentMoveFPS();
        }
    }

    /**
     * Gets the velocity of the currently-playing sequence.
     *
     * @return the velocity of the currently-playing sequence.
     */
    public short[] getCurrentVelocity()
    {
        if (engine == null)
        {
            // Null means no velocity is available, either because there is no engine or no current
            // sequence.
            return null;
        }

        AnimationSequence seq = engine.getCurrentSequence();
        if (seq == null)
        {
            return null;
        }

        return seq.velocity;
    }

    /**
     * Get the Eye level of the currently-playing animation.
     * If interpolate is true, we will return a smooth blend
     * between the end level of the prev animation and the start level
     * of the current animation.  If we're switching sequences within a
     * render loop, always pass interpolate as false.
     *
     * @param interpolate whether to interpolate between the end level of the prev
     *        animation and the start level of the current animation.  Should
     *        be false for calls that happen within a render loop in which
     *        the sequence might have changed.
     *
     * @param now the system time for now, so we don't have to call
     *        System.currentTimeMillis() every time.
     *
     * @return the height of Skin eyes in model-space in the context
     *         of the currently-playing animation.
     */
    public float getCurrentEyeLevel(boolean interpolate, long now)
    {
        float target = 0.0f;

        if (engine == null)
        {
            // FIXME - .9 should not be hardcoded here.
            return getBoxHeight() * 0.9f;
        }

        AnimationSequence seq = engine.getCurrentSequence();
        // An eyeLevel of 0 is treated as unset and falls back to 90% of the box height.
        if (seq == null || seq.eyeLevel == 0)
        {
            // FIXME - .9 should not be hardcoded here.
            return getBoxHeight() * 0.9f;
        }
        target = seq.eyeLevel;

        // Float equality decides whether the sequence changed. With interpolate false the cache is
        // never touched, so a later interpolating call may blend from an older level.
        if (interpolate && target != eyeLevelCache)
        {
            // we've played a sequence before and we're switching sequences!
            // interpolate between the last sequence's end eye level
            // and this sequence's
            if (eyeLevelCache != -1)
            {
                // now must be on the same millisecond clock as engine.sequenceStartTime.
                long millisIntoSequence = now - engine.sequenceStartTime;
                // The blend runs from the old level to the new one along half a cosine. With an
                // old level of 1.6, a target of 1.2 and a duration of 200: at 0 ms it gives 1.6,
                // at 100 ms 1.4, and at 200 ms 1.2.
                if (millisIntoSequence < levelInterpolationDuration)
                {
                    // Smooth the stepping by cosine interpolation
                    target +=
                        (eyeLevelCache - target) / 2 *
                        (1 + Math.cos(Math.PI * (float) millisIntoSequence /
                        (float) levelInterpolationDuration));
                }
                else
                {
                    // The cache is only updated once the window has passed. During the blend it
                    // still holds the previous sequence's level.
                    eyeLevelCache = target;
                    return target;
                }
            }
            else
            {
                // we've never played a sequence before
                eyeLevelCache = target;
            }
        }
        return target;
    }

    public float getCurrentCameraLevel()
    {
        float target = 0.0f;

        if (engine == null)
        {
            // FIXME - .9 should not be hardcoded here.
            return getBoxHeight() * 0.9f;
        }

        AnimationSequence seq = engine.getCurrentSequence();
        // A cameraLevel of 0 is treated as unset. Unlike the eye level, this value is never
        // interpolated.
        if (seq == null || seq.cameraLevel == 0)
        {
            // FIXME - .9 should not be hardcoded here.
            return getBoxHeight() * 0.9f;
        }
        target = seq.cameraLevel;

        return target;
    }

    public AnimationSequence getRandomSequence(String prefixName)
    {
        // Requires an AnimatedSkinCore. Unlike the FPS getters, there is no null check here.
        return getAnimatedCore().getRandomSequence(prefixName);
    }

    /**
     * Drops this Skin's AnimationEngine so that it isn't shared
     * with another user of this Skin.
     */
    void resetEngine(boolean reset)
    {
        // The engine is dropped whatever the value of reset.
        engine = null;
    }

    /**
     * Compute our contact points.
     */
    public void computeContactPoints(long now, float[] fwdDirection, float[] upDirection,
            boolean isMoving, boolean enableCollision)
    {
        // Without an engine no contact point is updated.
        if (getAnimationEngine() == null)
        {
            return;
        }

        for (int i = 0; i < getContactPointCount(); i++)
        {
            ContactPoint point = contactPoints[i];
            // Contact is active only while moving and enabled. The collision detector is passed
            // only when collision is requested.
            if (enableCollision)
                point.compute(now, isMoving && contactEnabled, fwdDirection,
                        upDirection, collisionDetector);
            else
                point.compute(now, isMoving && contactEnabled, fwdDirection,
                        upDirection, null);
        }
    }

    protected void setContactEnabled(boolean enabled)
    {
        contactEnabled = enabled;
    }

    protected boolean isContactEnabled()
    {
        return contactEnabled;
    }
}
