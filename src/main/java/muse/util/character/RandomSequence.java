package muse.util.character;

import java.util.Random;
import java.util.Vector;

import muse.util.TimeKeeper;

/**
 * A random sequence manager. It can randomly pick sequences based on
 * a prefix.
 */
public class RandomSequence  {
	/** A prefix to the names of the animations. */
	private String			namePrefix;
	/** The number of animation to randomly choose from. */
	private int				count;
	/** The list of sequences matching the prefix. */
	private AnimationSequence[]	sequences;
	/** The random number generator. */
	private Random			random;
	/** The list of feasible names. */
	private Vector			matchingNames = new Vector();
/**
 * Constructor is given a prefix for animation names.
 * @param prefix The prefix is pre-pended to create the names of the
 * sequences used.
 */
public RandomSequence(String prefix, AnimatedSkinCore asc) {
	// A name matches if it equals the prefix or is the prefix followed by an integer. With prefix
	// "idle", "idle" and "idle2" match but "idleFast" does not.
	namePrefix = prefix;
	random = new Random(TimeKeeper.getRawTime());
	for (int i = 0; i < asc.getAnimationSequenceCount(); i++) {
		AnimationSequence seq = asc.getAnimationSequence(i);
		if (seq.name.equals(namePrefix)) {
			matchingNames.add(seq.name);
			continue;
		}
		if (seq.name.startsWith(namePrefix)) {
			try {
				Integer.parseInt(seq.name.substring(namePrefix.length()));
				matchingNames.add(seq.name);
			} catch (Exception e) {
				// Not integer suffix.
			}
		}
	}
	count = matchingNames.size();
	sequences = new AnimationSequence[count];
	for (int i = 0; i < count; i++)
		sequences[i] = asc.getAnimationSequence((String)matchingNames.elementAt(i),"NEUTRAL");
	// The names are needed only to build sequences.
	matchingNames = null;
}

/** Creates a copy of the given RandomSequence. */
public RandomSequence(RandomSequence other) {
	namePrefix = other.namePrefix;
	count = other.count;
	// The sequences array is shared; only the generator is new.
	sequences = other.sequences;
	random = new Random(TimeKeeper.getRawTime());
}

public AnimationSequence getNextSequence() {
	double r = random.nextDouble();
	// r is below 1, so index runs from 0 to count-1; count 3 and r 0.7 give 2. With no matches
	// count is 0 and sequences[0] is out of bounds.
	int index = (int)(count * r);
	return sequences[index];
}

int getCount() {
	return count;
}
}
