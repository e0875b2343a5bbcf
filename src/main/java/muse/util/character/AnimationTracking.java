/*
 * Tracks the playback frame within an animation sequence: nextFrame and previousFrame step one
 * frame, then wrap or clamp at the sequence bounds depending on looping, and setCurrentFrame keeps
 * the frame left behind in previousFrame. currentSequence must be set before stepping.
 */
package muse.util.character;

public class AnimationTracking {
	// The following members are transient
	public transient long rendererTime;
	// The frame the animator is currently on
	public transient short currentFrame;
	public transient short previousFrame;
	public transient long currentFrameTime;
	public transient long currentFPS;
	public transient AnimationSequence currentSequence;
	public transient boolean looping;
	
	/**
	 * currentSequence is shared by reference with c, not duplicated.
	 */
	public void clone(AnimationTracking c){
		this.rendererTime=c.rendererTime;
		this.currentFrame=c.currentFrame;
		this.previousFrame=c.previousFrame;
		this.currentFrameTime=c.currentFrameTime;
		this.currentFPS=c.currentFPS;
		this.currentSequence=c.currentSequence;
		this.looping=c.looping;
	}
	
	public void setCurrentSequence(AnimationSequence currentSequence, int currentframe) {
		this.currentSequence=currentSequence;
		// The offset counts from fromFrame: fromFrame 10 plus offset 3 gives frame 13.
		this.currentFrame=(short)(currentSequence.fromFrame+currentframe);
	}

	public void setLooping(boolean looping) {
		this.looping=looping;
	}

	public void nextFrame() {
		int n=currentFrame;
		n++;
		// Range 10..20 at frame 20: looping wraps to 10, otherwise stays at 20.
		if(n > currentSequence.toFrame){
			if(looping){
				n=(int)currentSequence.fromFrame;
			}else{
				n=currentSequence.toFrame;
			}
		}else if(n < currentSequence.fromFrame){
				n=currentSequence.fromFrame;
		}
		setCurrentFrame(n);
	}

	public void previousFrame() {
		int n=currentFrame;
		n--;
		// Stepping back from frame 0 lands on fromFrame whether or not looping is set.
		if(n==-1){
			n=currentSequence.fromFrame;
		}else if(n < currentSequence.fromFrame){
			if(looping){
				n=(int)currentSequence.toFrame;
			} else {
				n=(int)currentSequence.fromFrame;
			}
		}else if(n > currentSequence.toFrame){
			n=(int)currentSequence.toFrame;
		}
		setCurrentFrame(n);
	}

	public void goToEnd() {
		currentFrame = currentSequence.toFrame;
	}

	public void goToStart() {
		currentFrame = currentSequence.fromFrame;
	}

	public void setCurrentFrame(int frame) {
		setCurrentFrame((short)frame);
	}

	public void setCurrentFrame(short frame) {
		// Repeating the current frame leaves previousFrame unchanged.
		if(frame == currentFrame) return;
		previousFrame = currentFrame;
		currentFrame = frame;
		return;
	}
}
