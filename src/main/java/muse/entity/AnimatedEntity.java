package muse.entity;

import muse.util.character.AnimationSequence;

/**
 * Methods that are invoked by the Animation Engine when various events occur.
 * This interface is implemented by Animation Entity client objects that represent
 * how the animation gets rendered.  These methods can be called from any thread
 * in the client.  They are called from the thread that is actively updating
 * the animation instance.
 */
public interface AnimatedEntity {
	/**
	 * These may be called on whichever client thread is updating the animation, not only the
	 * simulation main loop.
	 */
	public void sequenceStarted(AnimationSequence oldSequence, AnimationSequence newSequence);
	public void sequenceEnded(AnimationSequence endingSequence);
}
