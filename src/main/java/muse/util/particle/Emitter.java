/*
 * Holds the settings of one particle emitter as plain fields with defaults, read and changed
 * through final getters and setters. Scalar settings are stored directly. Each three-component
 * vector (forces, colors and their variations) lives in a fixed array that the accessors copy
 * element by element, so callers pass their own array of at least three floats and the emitter
 * never shares its arrays. EmitterIO fills an instance field by field when reading a file and
 * reads the fields back out in the same order when writing, and the version field records which
 * file layout the values came from.
 */
package muse.util.particle;

import muse.jni.dmgl.GL;

/**
 * There is no explicit constructor, so a new Emitter starts with the default written beside each
 * field.
 */
public class Emitter  {


	/**
	 * Codes for the mode field, which defaults to POINT; setMode stores any int as given.
	 */
	public static final int POINT = 0;
	public static final int LINE  = 1;
	public static final int POLY  = 2;
	public static final int SKIN   = 3;

	/**
	 * Codes for sourceType; they are declared short but widen to int when passed to setSourceType
	 * or compared with getSourceType.
	 */
	public static final short POINT_SOURCE  = 0;
	public static final short LINE_SOURCE   = 1;
	public static final short CIRCLE_SOURCE = 2;
	public static final short DISK_SOURCE   = 3;
	public static final short SQUARE_SOURCE = 4;

	public static final short STANDARD = 0;
	public static final short SPIRAL   = 1;
	
	/**
	 * Slots of every three-element vector array; the vector accessors copy exactly these three, so
	 * any extra elements in a caller's array are ignored.
	 */
	private static final int INDEX_FIRST  = 0;
	private static final int INDEX_SECOND = 1;
	private static final int INDEX_THIRD  = 2;

	/**
	 * 57.295776 is 180/π and 0.017453292 is π/180, so for example the default pitch of π/2 times
	 * RAD_TO_DEG gives about 90.
	 */
	private static final float RAD_TO_DEG = 57.295776f;
	private static final float DEG_TO_RAD = 0.017453292f;


	/**
	 * The default nbrParticles of 1500 lies below this ceiling; setNbrParticles stores whatever it
	 * is given.
	 */
	public static final int MAX_PARTICLES = 4000;


	// no burst mode
	private boolean burstMode    = false;


	// if using sphere source
	private int sphereRadius   = 100;

	// (INT) particle mode
	private int mode           = Emitter.POINT;

	// (STRING) billboard textures or animation files
	private String animation   = "";

	// (INT) billboard size or poly side length
	private int size           = 10;

	// (FLOAT) 0.0 means no change
	private float polygonGrowth = 0.0f;

	// (STRING) mesh resource to use for mesh/wire emitters
	private String resourceName  = "";

	// (INT) emitter source
	private int sourceType       = Emitter.POINT_SOURCE;

	// (FLOAT) emitter's source dimension
	private float sourceSize     = 100.0f;

	// (INT) number of particles
	private int nbrParticles    = 1500;

	// (FLOAT) angle directions
	private float yaw           = 0.0f;
	/**
	 * The yaw spread defaults to 2π, a full turn, around a yaw of 0.
	 */
	private float yawVar        = (float) Math.PI*2.0f;
	/**
	 * Pitch defaults to π/2. Its spread of 0.6981317 equals 40 × π/180, which is 40 degrees
	 * written in the same radian unit.
	 */
	private float pitch         = (float) Math.PI / 2.0f;;
	private float pitchVar      = 0.6981317f;

	// (FLOAT) initial speed of particles
	private float speed         = 40.0f;

	// (FLOAT) deviation from the mean speed
	private float speedVar      = 4.0f;

	// (INT) particle life (msec)
	private int life            = 6000;

	// (INT) deviation from the mean life
	private int lifeVar         = 4000;

	// (INT) rate of particles emission per second
	private int emitsPerSec     = 100;

	// (INT) deviation from the mean rate
	private int emitsPerSecVar  = 15;

	// (FLOAT) acceleration on particle in each axis
	private float[] forceXYZ    = {0.0f,0.0f,0.0f};
	// (FLOAT) external forces such as wind, gravity, drag...
	private float[] externalForces    = {0.0f,0.0f,0.0f};

	// (FLOAT) initial and final colors
	private float[] startColor  = {0.6f,0.6f,0.8f};
	/**
	 * startRVar pairs with startColor and endRVar with endColor, channel by channel in index order
	 * 0 to 2.
	 */
	private float[] startRVar   = {0.1f,0.1f,0.1f};
	private float[] endColor    = {0.0f,0.0f,0.8f};
	private float[] endRVar     = {0.1f,0.1f,0.2f};

	// (FLOAT) color alpha transparency
	private float transparency  = 1.0f;
	
	/**
	 * Both default to 0. EmitterIO stores them as two ints right after transparency.
	 */
	private int sparkleDuration = 0;
	private int sparkleDurationVar = 0;

	/**
	 * Empty by default. readEmitter also resets it to empty for files older than version 8, which
	 * have no slot for it.
	 */
	private String spawnedEmitter = "";

	// optional sound the emitter should play
	private String soundFile = "";
	/**
	 * EmitterIO writes the range as an int and the type as one byte, so the type is limited to
	 * −128..127.
	 */
	private int soundRange = 1000;
	private byte soundType = 1;

	// blendFunc(sfactor,dfactor)
	private int blendSource = GL.GL_SRC_ALPHA;
	/**
	 * The default pair gives standard alpha blending: result = source × α + destination × (1 − α).
	 */
	private int blendDst = GL.GL_ONE_MINUS_SRC_ALPHA;

	// p.texEnvf
	private int texMode = GL.GL_MODULATE;
	
	// glEnable(GL_ALPHA_TEST)
	private boolean alphaFunc = false;
	
	// alphaFunc(id,ref)
	private int alphaMode = GL.GL_ALWAYS;
	/**
	 * Under GL_ALWAYS the alpha test passes every fragment, so the default reference of 0.0 only
	 * matters once alphaMode is changed.
	 */
	private float alphaRef = 0.0f;
	
	// file version
	private short version;

	public final boolean getBurstMode() { return burstMode; }
	
	public final void setBurstMode(boolean burstMode) { this.burstMode = burstMode; }

	public final int getSphereRadius() { return sphereRadius; }
	
	public final void setSphereRadius(int sphereRadius) { this.sphereRadius = sphereRadius; }

	public final int getMode() { return mode; }

	public final void setMode(int mode) { this.mode = mode; }

	public final String getAnimation() { return animation; }

	public final void setAnimation(String animation) { this.animation = animation; }

	public final int getSize() { return size; }

	public final void setSize(int size) { this.size = size; }

	public final float getPolygonGrowth() { return polygonGrowth; }

	public final void setPolygonGrowth(float polyGrowth) { this.polygonGrowth = polyGrowth; }

	public final String getResourceName() { return resourceName; }

	public final void setResourceName(String mesh) { this.resourceName = mesh; }

	public final int getSourceType() { return sourceType; }

	/**
	 * Takes an int, while the source constants are short; no range check is made.
	 */
	public final void setSourceType(int sourceType) { this.sourceType = sourceType; }

	public final float getSourceSize() { return sourceSize; }

	public final void setSourceSize(float srcSize) { this.sourceSize = srcSize;	}

	public final int getNbrParticles() { return nbrParticles; }

	public final void setNbrParticles(int nbrParticles) {	this.nbrParticles = nbrParticles; }

	public final float getYaw() { return yaw; }

	public final void setYaw(float yaw) { this.yaw = yaw; }

	public final float getYawVar() { return yawVar; }

	public final void setYawVar(float yawVar) { this.yawVar = yawVar; }

	public final float getPitch() { return pitch; }

	public final void setPitch(float pitch) { this.pitch = pitch; }

	public final float getPitchVar() { return pitchVar; }

	public final void setPitchVar(float pitchVar) { this.pitchVar = pitchVar; }

	public final float getSpeed() { return speed; }

	public final void setSpeed(float speed) { this.speed = speed; }

	public final float getSpeedVar() { return speedVar; }

	public final void setSpeedVar(float speedVar) { this.speedVar = speedVar; }

	public final int getLife() { return life; }

	public final void setLife(int life) { this.life = life; }

	public final int getLifeVar() { return lifeVar; }

	public final void setLifeVar(int lifeVar) { this.lifeVar = lifeVar; }

	public final int getEmitsPerSec() { return emitsPerSec; }

	public final void setEmitsPerSec(int emitsPerSec) { this.emitsPerSec = emitsPerSec; }

	public final int getEmitsPerSecVar() { return emitsPerSecVar; }

	public final void setEmitsPerSecVar(int emitsPerSecVar) { this.emitsPerSecVar = emitsPerSecVar;	}

	/**
	 * Copies into the caller's array instead of returning the internal one, so changing the result
	 * never alters this emitter. force needs length three or more, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public final void getForceXYZ(float[] force) {
		force[INDEX_FIRST]  = forceXYZ[INDEX_FIRST];
		force[INDEX_SECOND] = forceXYZ[INDEX_SECOND];
		force[INDEX_THIRD]  = forceXYZ[INDEX_THIRD];
	}

	/**
	 * Copies by value, which lets a caller such as EmitterIO reuse one scratch array for every
	 * vector it sets.
	 */
	public final void setForceXYZ(float[] force) {
		forceXYZ[INDEX_FIRST] =  force[INDEX_FIRST];
		forceXYZ[INDEX_SECOND] = force[INDEX_SECOND];
		forceXYZ[INDEX_THIRD] =  force[INDEX_THIRD];
	}
	
	public final void getExternalForces(float[] force) {
		force[INDEX_FIRST]  = externalForces[INDEX_FIRST];
		force[INDEX_SECOND] = externalForces[INDEX_SECOND];
		force[INDEX_THIRD]  = externalForces[INDEX_THIRD];
	}

	/**
	 * Same copy-in rule as setForceXYZ; readEmitter calls it only for files of version 9 or later.
	 */
	public final void setExternalForces(float[] force) {
		externalForces[INDEX_FIRST] =  force[INDEX_FIRST];
		externalForces[INDEX_SECOND] = force[INDEX_SECOND];
		externalForces[INDEX_THIRD] =  force[INDEX_THIRD];
	}

	/**
	 * Like the other vector getters, fills slots 0 to 2 of the caller's array.
	 */
	public final void getStartColor(float[] color) {
		color[INDEX_FIRST]  = startColor[INDEX_FIRST];
		color[INDEX_SECOND] = startColor[INDEX_SECOND];
		color[INDEX_THIRD]  = startColor[INDEX_THIRD];
	}

	public final void setStartColor(float[] color) {
		startColor[INDEX_FIRST] =  color[INDEX_FIRST];
		startColor[INDEX_SECOND] = color[INDEX_SECOND];
		startColor[INDEX_THIRD] =  color[INDEX_THIRD];
	}

	public final void getStartRVar(float[] color) {
		color[INDEX_FIRST]  = startRVar[INDEX_FIRST];
		color[INDEX_SECOND] = startRVar[INDEX_SECOND];
		color[INDEX_THIRD]  = startRVar[INDEX_THIRD];
	}

	public final void setStartRVar(float[] color) {
		startRVar[INDEX_FIRST] =  color[INDEX_FIRST];
		startRVar[INDEX_SECOND] = color[INDEX_SECOND];
		startRVar[INDEX_THIRD] =  color[INDEX_THIRD];
	}

	public final void getEndColor(float[] color) {
		color[INDEX_FIRST]  = endColor[INDEX_FIRST];
		color[INDEX_SECOND] = endColor[INDEX_SECOND];
		color[INDEX_THIRD]  = endColor[INDEX_THIRD];
	}

	public final void setEndColor(float[] color) {
		endColor[INDEX_FIRST] =  color[INDEX_FIRST];
		endColor[INDEX_SECOND] = color[INDEX_SECOND];
		endColor[INDEX_THIRD] =  color[INDEX_THIRD];
	}

	public final void getEndRVar(float[] color) {
		color[INDEX_FIRST]  = endRVar[INDEX_FIRST];
		color[INDEX_SECOND] = endRVar[INDEX_SECOND];
		color[INDEX_THIRD]  = endRVar[INDEX_THIRD];
	}

	public final void setEndRVar(float[] color) {
		endRVar[INDEX_FIRST] =  color[INDEX_FIRST];
		endRVar[INDEX_SECOND] = color[INDEX_SECOND];
		endRVar[INDEX_THIRD] =  color[INDEX_THIRD];
	}

	/**
	 * Defaults to 1.0, a fully opaque alpha.
	 */
	public final float getTransparency() { return transparency; }

	public final void setTransparency(float transparency) {	this.transparency = transparency; }

	public final int getSparkleDuration() { return sparkleDuration; }
	
	public final void setSparkleDuration(int duration) { this.sparkleDuration = duration; }

	public final int getSparkleDurationVar() { return sparkleDurationVar; }
	
	public final void setSparkleDurationVar(int durationVar) { sparkleDurationVar = durationVar; }

	public final String getSpawnedEmitter() { return spawnedEmitter; }
	
	public final void setSpawnedEmitter(String emitterName) { this.spawnedEmitter = emitterName; }

	public final String getSoundFile() { return soundFile; }
	
	public final void setSoundFile(String soundFile) { this.soundFile = soundFile; }

	public final int getSoundRange() { return soundRange; }
	
	public final void setSoundRange(int soundRange) { this.soundRange = soundRange; }
	
	public final byte getSoundType() { return soundType; }
	
	public final void setSoundType(byte soundType) { this.soundType = soundType; }
	
	public final int getBlendSource() { return blendSource; }
	
	public final void setBlendSource(int blendSource) { this.blendSource = blendSource; }

	public final int getBlendDst() { return blendDst; }
	
	public final void setBlendDst(int blendDst) { this.blendDst = blendDst; }

	public final int getTexMode() { return texMode; }
	
	public final void setTexMode(int texMode) { this.texMode = texMode; }

	public final boolean getAlphaFunc() { return alphaFunc; }
	
	public final void setAlphaFunc(boolean alphaFuncEnabled) { this.alphaFunc = alphaFuncEnabled; }

	public final int getAlphaMode() { return alphaMode; }
	
	public final void setAlphaMode(int alphaMode) { this.alphaMode = alphaMode; }

	public final float getAlphaRef() { return alphaRef; }
	
	public final void setAlphaRef(float alphaRef) { this.alphaRef = alphaRef; }

	/**
	 * Returns the version readEmitter found in the file, or the default for an emitter built in
	 * code.
	 */
	public final short getVersion() { return version; }
	
	/**
	 * version starts at 0 and readEmitter rejects files below version 6. writeEmitter stores at
	 * least 9, the version of the layout it writes.
	 */
	public final void setVersion(short version) { this.version = version; }


} // end emitter class
