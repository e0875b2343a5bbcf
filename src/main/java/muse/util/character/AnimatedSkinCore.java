package muse.util.character;

import java.util.HashMap;
import java.util.Vector;

/**
 * AnimatedSkinCore acts as the core data definition for any 
 * animated skin
 *
 */
public abstract class AnimatedSkinCore extends SkinCore
{
    /**
     * Our sequenceList is the lookup table we use in order
     * to find the AnimationSequence for any available
     * AnimationSequence.
     */
    protected AnimationSequence[] sequences;

    /**
     * What FPS should we play this guy at if its animset doesn't have 
     * an indicated FPS.
     */
    private int defaultFPS;


    /**
     * RandomSequence Hash&lt;String, RandomSequence&gt;
     */
    private HashMap randomSequenceCache = null;

    /**
     * Check if a frame is empty.  No polygons necessary to render it.
     */
    public abstract boolean isFrameEmpty(int frame);

    /** Release frame data that isn't needed */
    public abstract void compactFrames();

    /** Number of frames */
    public abstract int getFrameCount();

    /** Frame to use when no usable NEUTRAL frame is available */
    protected abstract int getFallbackFrame();

    /**
     * Sets the AnimationSequence array for this AnimatedSkinCore.
     *
     * @param newSequences the new list of AnimationSequences that can
     *                     be used to play this skin.
     */
    public void setAnimationSequences(AnimationSequence[] newSequences)
    {
        // The array is stored as given, so later changes to the caller's array show through.
        this.sequences = newSequences;
    }

    public void setAnimationSequences(Vector seqVector)
    {
        // Every element must be an AnimationSequence, or the cast throws ClassCastException.
        sequences = new AnimationSequence[seqVector.size()];
        for (int i = 0; i < seqVector.size(); i++)
        {
            sequences[i] = (AnimationSequence) seqVector.elementAt(i);
        }
    }

    /**
     * Get the AnimationSequence with the specified index.  This looks
     * up an AnimationSequence in our table.
     *
     * @param index what index of AnimationSequence do you want?
     *
     * @return the AnimationSequence whose index matches index.
     */
    public AnimationSequence getAnimationSequence(int index)
    {
        if (sequences == null)
        {
            return null;
        }

        // The index is not range-checked. Out-of-range values throw
        // ArrayIndexOutOfBoundsException.
        return sequences[index];
    }

    /**
     * Get the AnimationSequence with the specified name.  This looks
     * up an AnimationSequence in our table, and matches on the string
     *
     * @param name the name of the AnimationSequence we're looking for.
     *
     * @return the first AnimationSequence whose name matches name.
     */
    public AnimationSequence getAnimationSequence(String name)
    {
        int i;

        if (sequences == null)
        {
            return null;
        }

        for (i = 0; i < sequences.length; i++ )
        {
            // Every entry needs a non-null name. A null argument never matches, and among
            // duplicate names the first one wins.
            if (sequences[i].name.equals(name) )
            {
                return sequences[i];
            }
        }

        return null;
    }

    /**
     * Get the AnimationSequence with the specified name.  This looks
     * up an AnimationSequence in our table, and matches on the string
     *
     * @param name the name of the AnimationSequence we're looking for.
     * @param fallback the name of the AnimationSequence to return if
     *        name is not available.
     *
     * @return the first AnimationSequence whose name matches name,
     *         else the one matching fallback, else the first sequence.
     */
    public AnimationSequence getAnimationSequence(String name, String fallback)
    {
        AnimationSequence seq = getAnimationSequence(name);

        if (null == seq)
        {
            seq = getAnimationSequence(fallback);
        }
        // neither name matched, use the first sequence
        if (null == seq)
        {
            // Returns null when no sequences are set. With an empty array this throws
            // ArrayIndexOutOfBoundsException.
            seq = getAnimationSequence(0);
        }

        return seq;
    }

    /**
     * Get the index of the AnimationSequence with the specified name.
     * This looks up an AnimationSequence in our table, and matches
     * on the string
     *
     * @param name the name of the AnimationSequence we're looking for.
     *
     * @return the first index whose name matches name, or 0 if it couldn't
     * find anything.
     */
    public int getAnimationSequenceIndex(String name)
    {
        if (sequences == null)
        {
            return 0;
        }

        for (int i = 0; i< sequences.length; i++)
        {
            if (sequences[i].name.equals(name))
            {
                return i;
            }
        }

        // 0 is returned both for a miss and for a match at index 0, so callers cannot tell them
        // apart.
        return 0;
    }

    /**
     * Get the number of animation sequences for this AnimatedSkinCore.
     *
     * @return how many AnimationSequences we have.
     */
    public int getAnimationSequenceCount()
    {
        if (sequences == null)
        {
            return 0;
        }
        else
        {
            return sequences.length;
        }
    }

    /**
     * Get the default FPS for this AnimatedSkinCore.  Each
     * individual animation sequence can have its own FPS, but if
     * we're not told what FPS to use, we will use this one.
     *
     * @return the default FPS for all AnimationSequences
     */
    public int getDefaultFPS()
    {
        return defaultFPS;
    }

    /**
     * Set the default FPS for this AnimatedSkinCore.  Each
     * individual animation sequence can have its own FPS, but if
     * we're not told what FPS to use, we will use this one.
     *
     * @param newDefaultFPS the new default FPS for all AnimationSequences
     *                      on this AnimatedSkinCore.
     */
    public void setDefaultFPS(int newDefaultFPS)
    {
        defaultFPS = newDefaultFPS;
    }

    /**
     * Get the "neutral" frame (the model's stand-around frame).
     * Check the NEUTRAL sequence first, if none available, go with
     * the fallback frame.
     *
     * @return the neutral frame
     */
    public int getNeutralFrame()
    {
        // Falls back when there is no NEUTRAL sequence or its first frame has no polygons.
        AnimationSequence neutral = getAnimationSequence("NEUTRAL");
        if (neutral == null)
            return getFallbackFrame();
        else if (isFrameEmpty(neutral.fromFrame))
            return getFallbackFrame();
        else
            return neutral.fromFrame;
    }

    /**
     * Check if a given frame gets used by an animation sequence.
     */
    public boolean isFrameUsed(int frame)
    {
        // Throws NullPointerException when no sequences are set. Ranges include both ends, so
        // fromFrame 10 and toFrame 20 cover 11 frames.
        for (int i = 0; i < sequences.length; i++)
        {
            if (frame >= sequences[i].fromFrame
                    && frame <= sequences[i].toFrame)
            {
                return true;
            }
        }
        return false;
    }

    private RandomSequence getOrCreateRandomSequence(String baseName)
    {
        if (randomSequenceCache == null)
        {
            randomSequenceCache = new HashMap();
        }

        RandomSequence ret = null;

        // containsKey is used rather than a null check on get. A cached null then counts as a hit
        // and returns null without rebuilding.
        if (randomSequenceCache.containsKey(baseName))
        {
            return (RandomSequence) randomSequenceCache.get(baseName);
        }
        else
        {
            // Built once per base name. Only unload clears the cache, so sequences set later are
            // not picked up by an already cached entry.
            ret = new RandomSequence(baseName, this);
            // if the count is 0, don't cache the sequence itself
            if (ret.getCount() > 0)
            {
                randomSequenceCache.put(baseName, ret);
            }
            else
            {
                // cache the fact that there is no random sequence
                // for this name so the search isn't repeated.
                randomSequenceCache.put(baseName, null);
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Get an AnimationSequence from this AnimatedSkinCore by base name,
     * using a RandomSequence for that base name where one exists.
     *
     * @param baseName the base name of the AnimationSequence we'd like in
     *                 order to find a random sequence.
     *
     * @return the next sequence of the RandomSequence for baseName, or,
     *         if there is none, the sequence found by
     *         getAnimationSequence(baseName, "NEUTRAL").
     *
     * @see RandomSequence
     */
    public AnimationSequence getRandomSequence(String baseName)
    {
        RandomSequence randSeq = getOrCreateRandomSequence(baseName);
        if (randSeq == null)
        {
            // With no random set for this name, falls back to the exact name, then NEUTRAL, then
            // the first sequence.
            return getAnimationSequence(baseName, "NEUTRAL");
        }

        return randSeq.getNextSequence();
    }

    public void unload()
    {
        // After unload the lookups return null or 0, and getRandomSequence rebuilds its cache
        // lazily.
        sequences = null;
        if (randomSequenceCache != null)
        {
            randomSequenceCache.clear();
            randomSequenceCache = null;
        }

        super.unload();
    }
}
