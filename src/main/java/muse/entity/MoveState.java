/*
 * Holds one movement request: destination, move type, flags, progress and rotation data, which
 * package code reads and writes directly. lock clears the free flag and reset sets it again. print
 * reports the flag and how long ago setRequestedTime was given.
 */
package muse.entity;

import muse.util.MotionListener;
import muse.util.TimeKeeper;

public class MoveState {
	private boolean free;
	private long requestedTime;
	
	float[] destPos = new float[3];
	float[] originalDest = new float[3];
	int moveType;
	int flags;
	boolean inProgress;
	int lastDistance;
	int lastSyncDistance;
	float startAngle;
	long cumulTime;
	int wpRadius;
	float[] angularRot = new float[3];
	long rotationStopTime;
	MotionListener mcl;
	
	int prevMoveType;
	
	MoveState() {
		reset();
	}
	
	void lock() { free = false; }
	
	boolean isFree() {
		return free;
	}
	
	public void reset() {
		free = true;
	}
	
	void setRequestedTime(long requestedTime) {
		this.requestedTime = requestedTime;
	}
	
	long getRequestedTime() {
		return requestedTime;
	}
	
	String print() {
		StringBuffer results = new StringBuffer();
		// Age is the current game time minus requestedTime, in milliseconds.
		results.append("MoveState id = " + this + " : isFree = " + free + " : Event Requested since " +
			(TimeKeeper.getGameTime() - requestedTime) + " millisecs");
		return results.toString();
	}
}
