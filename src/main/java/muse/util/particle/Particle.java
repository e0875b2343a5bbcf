package muse.util.particle;

/**
 * Per-particle state. The arrays are allocated once and the setters overwrite them in place, so
 * any reference to an array sees the new values.
 */
public class Particle {

	// current world position
	public float[] pos       = new float[3];

	// previous position in world coordinate system
	public float[] prevPos   = new float[3];

	//direction the particle has been launched
	public float[] direction = new float[3];

	//current particle color
	public float[] color     = new float[3];

	// particle also needs to store initial color
	public float[] startColor = new float[3];

	// particle starting color
	public float[] prevColor  = new float[3];

	// particle color change over time
	public float[] deltaColor = new float[3];

	public int cellID            = 0;


	public long launchTime	= 0L;
	
	// particle age
	public long age	= 0L;	    
	
	// particle life in ms
	public int life;	                
	
	public boolean active;
	
	public boolean visible; 

	public long toggleTime;
	
	// duration of particle complete fade
	public int sparkleDuration;	
	
	/**
	 * The constructor argument becomes cellID.
	 */
	public Particle (int number) {
		this.cellID = number;
	}
	
	
	/** set particle position vector
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setPos(float x, float y, float z) {
		pos[0] = x;
		pos[1] = y;
		pos[2] = z;
	}

	/** store particle old position vector
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setPrevPos(float x, float y, float z) {
		prevPos[0] = x;
		prevPos[1] = y;
		prevPos[2] = z;
	}

	/** set particle direction vector
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setDirection(float x, float y, float z) {
		direction[0] = x;
		direction[1] = y;
		direction[2] = z;
	}

	/** set particle color vector
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setColor(float x, float y, float z) {
		color[0] = x;
		color[1] = y;
		color[2] = z;
	}

	/** set particle startColor vector
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setStartColor(float x, float y, float z) {
		startColor[0] = x;
		startColor[1] = y;
		startColor[2] = z;
	}

	public void setLife(int life) {
		this.life = life;
	}

	/** resulting color = prevColor + deltacolor * t
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setDeltaColor(float x, float y, float z) {
		// Per-channel change over time, used as prevColor + deltaColor * t. For example, prevColor
		// 0.6 with delta 0.1 gives 0.8 at t = 2.
		deltaColor[0] = x;
		deltaColor[1] = y;
		deltaColor[2] = z;
	}

} // end particle class
