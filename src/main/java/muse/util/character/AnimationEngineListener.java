package muse.util.character;

/**
 * The AnimationEngineListener interface can be used to include code that should be run when an
 * AnimationSequence starts or stops.
 *
 */
public interface AnimationEngineListener {
    /**
     * New animation sequence is starting.
     */
    public void sequenceStarted(
        AnimationSequence newAnimationSequence,
        AnimationSequence oldAnimationSequence
    );

    /**
     * Animation sequence that is ending.
     */
    public void sequenceEnded( AnimationSequence animationSequence );
}
