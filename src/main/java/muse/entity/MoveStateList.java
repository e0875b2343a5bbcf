/*
 * Keeps MoveState objects in order in an array, inserting and removing at any index by shifting
 * the rest along. Slots 0 to count - 1 hold states and later slots are null. When full, the array
 * grows by half its length. clear resets every held state to free before dropping it.
 */
package muse.entity;

public class MoveStateList {
	private MoveState[] states;
	private int count = 0;
	
	MoveStateList(int maxstates) {
		// At least two slots, because growing one slot by half rounds to zero and would add
		// nothing.
		if (maxstates < 2)
			maxstates = 2;
		states = new MoveState[maxstates];
	}
	
	final void clear() {
		for (int i = 0; i < states.length; i++)
			if (states[i] != null) {
				states[i].reset();
				states[i] = null;
			}
		count = 0;
	}
	
	public final int size() { return count; }
	final MoveState getFirstState() { return states[0]; }
	/**
	 * Needs a non-empty list; getFirstState just returns null when empty.
	 */
	final MoveState getLastState() { return states[count - 1]; }
	final MoveState getStateAt(int index) { return (index >= 0 && index	< count) ? states[index] : null; }
	final boolean append(MoveState state) { return insertAt(state, count); }
	final boolean addOnTop(MoveState state) { return insertAt(state, 0); }
	
	final boolean insertAt(MoveState state, int position) {
		if (state == null || position < 0 || position > count)
			return false;
		if (count >= states.length)
			growArray();
		return shiftInsert(state, position);
	}
	
	/**
	 * Each displaced state is pushed one slot right until an empty slot is met; insertAt has
	 * ensured one exists at index count.
	 */
	private final boolean shiftInsert(MoveState state, int position) {
		if (states[position] == null) {
			states[position] = state;
			count++;
			return true;
		}
		
		MoveState temp = states[position];
		states[position] = state;
		return shiftInsert(temp, position + 1);
	}
	
	final MoveState deleteLast() { return deleteAt(count - 1); }
	public final MoveState deleteFirst() { return deleteAt(0); }
	final MoveState deleteAt(int position) {
		if (position < 0 || position >= count)
			return null;
		MoveState temp = states[position];
		shiftRemove(position);
		return temp;
	}
	
	private final void shiftRemove(int position) {
		// Pulls each later state one slot left until a null or the array end, then empties the
		// last slot and lowers count.
		if (position + 1 < states.length && states[position + 1] != null) {
			states[position] = states[position + 1];
			shiftRemove(position + 1);
			return;
		}
		
		states[position] = null;
		count--;
	}
	
	/**
	 * Copies into the caller's array and returns it, or returns null for an index out of range.
	 */
	public final float[] getDestPosForStateAt(int index, float[] dest) {
		if (index < 0 || index >= count)
			return null;
		
		MoveState temp = states[index];
		dest[0] = temp.destPos[0]; 
		dest[1] = temp.destPos[1]; 
		dest[2] = temp.destPos[2];
		return dest;
	}

	private final void growArray() {
		// Example: 4 slots grow to 6, and 3 grow to 5, since rint rounds 1.5 to 2.
		final MoveState[] newAry = new MoveState[states.length + (int)Math.rint(states.length / 2f)];
		System.arraycopy(states, 0, newAry, 0, states.length);
		states = newAry;
	}
}
