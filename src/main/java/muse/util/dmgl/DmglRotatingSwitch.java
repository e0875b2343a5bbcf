/*
 * Animates a textured quad that swings about a pivot between two angles, acting as a two-position
 * switch. The setup calls run in order: setImageUV and a size before setImage binds the texture,
 * setRotationCenter fixes the pivot, and setAngles precomputes the sweep for each direction. A
 * press or activate() records a start time and moves state into a rotating code. Each draw()
 * advances the angle from elapsed time, sets the resting state when the sweep completes, and fires
 * IN_POSITION1 or IN_POSITION2 to the action handler.
 */
package muse.util.dmgl;

import muse.jni.dmgl.GL;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;

public class DmglRotatingSwitch extends DmglSwitch {



	/**
	 * Direction multipliers applied to the animated angle in drawRotation; setAngles also compares
	 * against CLOCK_WISE to choose each sweep.
	 */
	public  static final int COUNTER_CLOCK_WISE = 1;
	public static final int CLOCK_WISE = -1;

	/**
	 * State codes for the moving phases, kept in the inherited state field next to IN_POSITION1
	 * (1) and IN_POSITION2 (2).
	 */
	public static final int ROTATING_FROM_2_TO_1 = 0;
	public static final int ROTATING_FROM_1_TO_2 = -1;


	private int textureId = -1;
	private int centerX;
	private int centerY;

	private float startAngle;
	private int startDirection;


	private float endAngle;
	private int endDirection;


	/**
	 * Degrees travelled going from position 1 to 2 (firstSweep) and from 2 to 1 (secondSweep),
	 * both in 0..360 after setAngles.
	 */
	private float firstSweep;
	private float secondSweep;
	private float currentAngle;
	private long rotationDuration;
	private long startTime;
	private long currentTime2;

	private float imageU = -1;
	private float imageV = -1;
	private float imageWidth = -1;
	private float imageHeight = -1;

	private boolean rotating;


	public DmglRotatingSwitch(DmglFrame dmglFrame, String name)
	{
		super(dmglFrame, name);
	}

	public void setImageUV(
		float nU,
		float nV) {

		imageU = nU;
		imageV = nV;
	}

	public void setImageSize (
		float nWidth,
		float nHeight) {

		imageWidth = nWidth;
		imageHeight = nHeight;
	}

	public void setImage(String nImageName) {

		// The texture is looked up only when the widget size and the UV origin are already set;
		// otherwise a warning is logged and textureId stays -1.
		if(width != -1 && height != -1 && imageU != -1 && imageV != -1) {
			textureId =	frame.textureManager.lookupInt(nImageName, 32);
		}
		else {
			Log.logWarning("DmglRotatingSwitch: the texture size and location must be specified before binding the image. Image name: " + nImageName);
		}

	}

	public void setRotationDuration(long rotationDuration){
		this.rotationDuration = rotationDuration;
	}


	/**
	 * x and y are fractions of the canvas; a 640-pixel-wide canvas with x = 0.5 puts the pivot at
	 * pixel 320.
	 */
	public void setRotationCenter(float x , float y) {

		int screenWidth = frame.window.getCanvasWidth();
		int screenHeight = frame.window.getCanvasHeight();

		centerX = (int) (screenWidth * x);
		centerY = (int) (screenHeight * y);

		if(name.equals("Switch D")) {

			DebugLog.debugPrint("Relative Bottom Left Coordinate: " + relativeBottomLeftX + "," + relativeBottomLeftY);
			DebugLog.debugPrint("Relative Size: " + relativeWidth + "," + relativeHeight);
			DebugLog.debugPrint("Relative rotation center: " + pixelWidth + "," + pixelHeight);
			DebugLog.debugPrint("Window size:" + screenWidth + "," + screenHeight);
			DebugLog.debugPrint("Rotation center for switch D: " + centerX + "," + centerY);
		}
	}


	public void setAngles(float startAngle, int startDirection, float endAngle, int endDirection) {

		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.startDirection = startDirection;
		this.endDirection = endDirection;

		// A negative angle gets 360 added once, so -30 becomes 330.
		if(this.startAngle < 0) {
			this.startAngle = 360 + this.startAngle;
		}
		if(this.endAngle < 0) {
			this.endAngle = 360 + this.endAngle;
		}

		//setup first rotation, rotation from 1 to 2
		if(this.startAngle > this.endAngle) {

			if(this.startDirection == CLOCK_WISE)
				this.firstSweep = this.startAngle - this.endAngle;
			else
				this.firstSweep = 360.0f - (this.startAngle - this.endAngle);

			if(this.endDirection == CLOCK_WISE)
				this.secondSweep = 360.0f - (this.startAngle - this.endAngle);
			else
				this.secondSweep = this.startAngle - this.endAngle;
		}
		else {

			if(this.startDirection == CLOCK_WISE)
				this.firstSweep = 360.0f - (this.endAngle - this.startAngle);
			else
				this.firstSweep = this.endAngle - this.startAngle;

			if(this.endDirection == CLOCK_WISE)
				this.secondSweep = this.endAngle - this.startAngle;
			else
				this.secondSweep = 360.0f - (this.endAngle - this.startAngle);

		}
	}


	public void activate()
	{
		startRotation();
	}

	public void draw() {

		drawRotation();
	}

	public void pressed(int x, int y, int which)
	{
		// Presses during a rotation are ignored, because only the two resting states start a new
		// move.
		if(state == IN_POSITION1) {
			fireAction(PRESSED,  this);
			startRotation();
		}
		else if (state == IN_POSITION2) {
			fireAction(PRESSED,  this);
			startRotation();
		}

	}

	/**
	 * The state changes only from a resting state, so calling this mid-rotation just restarts the
	 * timer.
	 */
	private void startRotation() {

		rotating = true;
		if(state == IN_POSITION1)
			state = ROTATING_FROM_1_TO_2;
		else if(state == IN_POSITION2)
			state = ROTATING_FROM_2_TO_1;

		startTime = TimeKeeper.getRawTime();
	}

	private void drawRotation() {

		// GL_MODELVIEW
		frame.window.matrixMode(GL.GL_MODELVIEW);
		frame.window.pushMatrix();

		// Translating to the pivot, rotating, and translating back turns the quad about the pivot
		// instead of the origin.
		frame.window.translate(centerX, centerY, 0.0f);

		currentTime2 = TimeKeeper.getRawTime();

		if(state == ROTATING_FROM_1_TO_2) {

			// The angle grows linearly with time; for a duration of 1000 ms, 250 ms elapsed and a
			// sweep of 60, it is 15 degrees. On the frame that reaches the sweep, the state
			// switches to resting and the action fires, but that frame still draws the computed
			// angle.
			currentAngle = (float)(currentTime2 - startTime)/rotationDuration * firstSweep;
			if(currentAngle >= firstSweep) {
				state = IN_POSITION2;
				fireAction(IN_POSITION2, this);
			}
			frame.window.rotate(startDirection * currentAngle, 0.0f,0.0f, 1);
			frame.window.rotate(startAngle , 0.0f,0.0f, 1);

		}
		else if(state == ROTATING_FROM_2_TO_1) {

			currentAngle = (float)(currentTime2 - startTime)/rotationDuration * secondSweep;
			if(currentAngle >= secondSweep) {
				state = IN_POSITION1;
				fireAction(IN_POSITION1, this);
			}
			frame.window.rotate(endDirection * currentAngle, 0.0f,0.0f,1);
			frame.window.rotate(endAngle, 0.0f,0.0f, 1);

		}
		else if(state == IN_POSITION1)
			frame.window.rotate(startAngle, 0.0f,0.0f, 1);
		else if(state == IN_POSITION2)
			frame.window.rotate(endAngle, 0.0f,0.0f, 1);


		frame.window.translate(-centerX, -centerY, 0.0f);


		// GL_TEXTURE_2D
		frame.window.bindTexture(GL.GL_TEXTURE_2D, textureId);

		// GL_TRIANGLES
		frame.window.begin(GL.GL_TRIANGLES);

		// Two triangles cover the quad, from bottom-left through bottom-right to top-right and
		// back via top-left, with UVs spanning imageU..imageU+imageWidth.
		frame.window.texCoord(imageU, imageV);
		frame.window.vertex((float) locationX, (float) locationY, 0.0);

		frame.window.texCoord((imageU + imageWidth), imageV);
		frame.window.vertex((float) locationX + scaledWidth, (float) locationY, 0.0);

		frame.window.texCoord((imageU + imageWidth), (imageV + imageHeight));
		frame.window.vertex((float) locationX + scaledWidth, (float) locationY + scaledHeight, 0.0);

		frame.window.texCoord((imageU + imageWidth), (imageV + imageHeight));
		frame.window.vertex((float) locationX + scaledWidth, (float) locationY + scaledHeight, 0.0);

		frame.window.texCoord(imageU, (imageV + imageHeight));
		frame.window.vertex((float) locationX, (float) locationY + scaledHeight, 0.0);

		frame.window.texCoord(imageU, imageV);
		frame.window.vertex((float) locationX, (float) locationY, 0.0);

		frame.window.end();

		// The pop undoes the model-view changes; afterwards the matrix mode is left as projection.
		frame.window.popMatrix();
		// GL_PROJECTION
		frame.window.matrixMode(GL.GL_PROJECTION);
	}


}
