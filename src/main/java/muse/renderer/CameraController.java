package muse.renderer;

import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.util.DebugLog;

/**
 * Camera that follows an entity from behind and moves closer when the view is blocked.
 */
public final class CameraController {
	/** Bounding box and eye position of the followed entity. */
	private int[] boundingBox = new int[3];
	private float[] entityPosition = new float[3];
	/** Entity rotation. */
	private float[] entityRotation = new float[3];

	/** Ray-cast endpoints used by collision detection. */
	private float[] rayFrom = new float[3];
	private float[] rayTo = new float[3];

	/** Call counter for the debug log helper. */
	private static int callCount = 0;

	private int eyeLevel = 190;
	private float distance = 200f;
	private boolean distanceOverridden = false;
	/** Horizontal offset added to the entity rotation. */
	private float horizontalOffset;
	private boolean collisionEnabled = true;
	private Entity fadedEntity = null;
	/** Opacity for faded objects. */
	private final float fadedOpacity = 0.4f;
	private final float baseScale = 1f;
	private float crossSize = 10f;
	private float[] cameraOffset = new float[3];
	private float[] lookAngles = new float[3];
	private float[] hitAngles = new float[3];
	private int cellId = -1;

	private static final int MODE_FREE = 0;
	private static final int MODE_FOLLOW = 1;
	private static final int MODE_LOCKED = 2;

	/** Current camera position. */
	float[] cameraPosition = new float[3];

	/** Collision state. */
	private Collision rayHit = new Collision();
	private float[] hitPoint = new float[3];
	private float[] hitPosition = new float[3];
	private float[] hitNormal = new float[3];
	private Vector3 cameraProbe = new Vector3();
	private Vector3 cameraTransform = new Vector3();
	private Vector3[] probes = new Vector3[7];
	private Vector3 sweeper = new Vector3();
	private Vector3 lineProbe = new Vector3();
	private boolean obstructed = false;

	public boolean keepWireframe = false;

	/**
	 * Constructs the camera controller.
	 */
	public CameraController(float offset) {
		setHorizontalOffset(offset);
		// Initialize probes/vectors.
		for (int i = 0; i < probes.length; i++) {
			probes[i] = new Vector3();
		}
		distanceOverridden = false;
	}

	/**
	 * Sets the horizontal offset (rotation) of the camera.
	 */
	public final void setHorizontalOffset(float rotation) {
		horizontalOffset = rotation;
	}

	/**
	 * Gets the horizontal offset (rotation) of the camera.
	 */
	public final float getHorizontalOffset() {
		return horizontalOffset;
	}

	/** Current follow distance. */
	public float getDistance() {
		return obstructed ? cameraOffset[2] : distance;
	}

	/** The follow distance when nothing blocks the view. */
	public float getMaxDistance() {
		return distance;
	}

	/**
	 * Places the camera behind the entity, pulling it in when the view is blocked.
	 */
	public final void updateCamera(Entity entity, LocaleBody locale) {
		entity.getRotation(entityRotation);
		eyeLevel = entity.getEyeLevel(true);
		entity.getPosition(entityPosition);
		// Raised to eye height so the probes and the final camera sit at the eye, not at the feet.
		entityPosition[1] += eyeLevel;
		// Only auto-compute distance if not overridden.
		if (!distanceOverridden) {
			entity.getBoundingBox(boundingBox);
			distance = boundingBox[1];
			if (distance < 30f) distance = 30f;
		}
		// Camera-space vector (0,0,-distance)
		cameraTransform.set(0, 0, -distance);
		// Apply yaw/pitch
		cameraTransform.rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0);
		// Reset collision state
		obstructed = false;
		// Restores last frame's faded entity first, so only an entity the sweep hits this frame
		// stays faded.
		if (fadedEntity != null) {
			fadedEntity.setOpacity(1f);
			fadedEntity = null;
		}
		float hitDist = sweepCamera(locale, entity, entityPosition, entityRotation, distance, crossSize, hitPoint, cameraProbe, collisionEnabled);
		// The camera is never pushed past the follow distance; any shorter hit marks the view
		// obstructed.
		float finalDist = (hitDist > distance) ? distance : hitDist;
		if (finalDist != distance) {
			obstructed = true;
			// cameraProbe holds the normal of the closest hit, so hitAngles orient the debug
			// marker to the blocking surface.
			cameraProbe.toAngles(hitAngles);
		}
		cameraTransform.setLength(finalDist);
		// Final world position
		cameraPosition[0] = entityPosition[0];
		cameraPosition[1] = entityPosition[1];
		cameraPosition[2] = entityPosition[2];
		cameraTransform.addTo(cameraPosition);
		// Compute look angles back toward the entity
		cameraTransform.negate2();
		cameraTransform.toAngles(lookAngles);
		// Camera offset relative to the entity
		cameraOffset[0] = 0f;
		// Offset is eye height up and finalDist back, so it shrinks when the view is blocked.
		cameraOffset[1] = eyeLevel;
		cameraOffset[2] = finalDist;
	}

	/**
	 * Casts seven rays from around the entity toward the camera and returns the shortest
	 * distance to a blocking hit, or the given distance if nothing blocks.
	 */
	private float sweepCamera(LocaleBody locale, Entity entity, float[] entityPosition, float[] entityRotation, float distance, float crossSize, float[] outHitPoint, Vector3 outNormal,
			boolean collisionEnabled) {
		float hitDist = distance;
		probes[0].set(0, 0, 0);
		probes[1].set(-crossSize, crossSize, 0f);
		probes[1].rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0f);
		probes[2].set(crossSize, crossSize, 0f);
		probes[2].rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0f);
		probes[3].set(crossSize, -crossSize, 0f);
		probes[3].rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0f);
		probes[4].set(-crossSize, -crossSize, 0f);
		probes[4].rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0f);
		probes[5].set(-crossSize, 0f, 0f);
		probes[5].rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0f);
		probes[6].set(crossSize, 0f, 0f);
		probes[6].rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0f);
		lineProbe.set(0f, 0f, -distance);
		lineProbe.rotateByAngles(entityRotation[0] + horizontalOffset, entityRotation[1], 0f);
		for (int i = 0; i < probes.length; i++) {
			rayFrom[0] = this.entityPosition[0];
			rayFrom[1] = this.entityPosition[1];
			rayFrom[2] = this.entityPosition[2];
			probes[i].addTo(rayFrom);
			rayTo[0] = rayFrom[0];
			rayTo[1] = rayFrom[1];
			rayTo[2] = rayFrom[2];
			lineProbe.addTo(rayTo);
			// The followed entity is passed so its own body does not stop the rays.
			locale.checkEntityRay(rayHit, entity, rayFrom, rayTo, entity, 2);
			if (handleHit(locale, rayHit, collisionEnabled)) {
				rayHit.getIntersection(hitPosition);
				sweeper.setBetween(rayFrom, hitPosition);
				// Measured from the probe's own start point, not from the eye.
				float d = sweeper.length();
				if (d < hitDist) {
					hitDist = d;
					rayHit.getNormal(hitNormal);
					outHitPoint[0] = hitPosition[0];
					outHitPoint[1] = hitPosition[1];
					outHitPoint[2] = hitPosition[2];
					outNormal.set(hitNormal);
					// An entity of type bit 67108864 gives the followed entity's own cell
					if (rayHit.hasEntityName() && locale.getEntity(rayHit.getEid()).isType(67108864)) {
						cellId = entity.getCellID();
					} else {
						// Otherwise use the cell recorded by the raycast result
						cellId = rayHit.getCell();
					}
				}
			} else if (hitDist == distance) {
				// A miss updates cellId only while no blocking hit is recorded, from the raycast
				// cell if known and otherwise from the followed entity.
				if (rayHit.getCell() != -1) {
					cellId = rayHit.getCell();
				} else {
					cellId = entity.getCellID();
				}
			}
		}
		return hitDist;
	}

	/**
	 * Decide whether to keep a hit (collidable) or treat as transparent.
	 */
	private boolean handleHit(LocaleBody locale, Collision hit, boolean collisionEnabled) {
		Entity entity = null;
		if (hit.hasEntityName()) entity = hit.getHitEntity();
		// Skinned entities block only when collision is enabled; otherwise they are faded
		if (hit.hasEntityName() && entity.getSkin() != null
				&& !entity.isType(32)
		) {
			if (!collisionEnabled) {
				if (fadedEntity != null) fadedEntity.setOpacity(1f);
				fadedEntity = entity;
				fadedEntity.setOpacity(fadedOpacity);
				return false;
			}
			return true;
		}
		if (hit.isFlagged()) {
			return true;
		}
		return false;
	}

	public final int getCellId() {
		return cellId;
	}

	public final float getCameraOffsetX() {
		return cameraOffset[0];
	}

	public final float getCameraOffsetY() {
		return cameraOffset[1];
	}

	public final float getCameraOffsetZ() {
		return cameraOffset[2];
	}

	public final float[] getLookAngles() {
		return lookAngles;
	}

	public final float getPitch() {
		return lookAngles[0];
	}

	public final float getYaw() {
		return lookAngles[1];
	}

	/**
	 * Always 0.
	 */
	public final float getZeroOffset() {
		return 0f;
	}

	/** Debug wireframe and normal display. */
	public final void drawDebug(DmglWindow window) {
		window.bindTexture(GL.GL_TEXTURE_2D, TextureManager.getWhiteTextureId());
		window.polygonMode(GL.GL_FRONT, GL.GL_LINE);
		window.begin(GL.GL_LINES);
		window.color(1f, 1f, 1f);
		window.vertex(cameraPosition[0], cameraPosition[1], cameraPosition[2]);
		window.vertex(entityPosition[0], entityPosition[1], entityPosition[2]);
		window.end();
		window.pushMatrix();
		window.translate(cameraPosition[0], cameraPosition[1], cameraPosition[2]);
		window.rotate(getYaw(), 0f, 1f, 0f);
		window.rotate(getPitch(), 1f, 0f, 0f);
		drawCursor(window);
		window.popMatrix();
		window.pushMatrix();
		window.color(0.7f, 0.7f, 0.7f);
		window.translate(entityPosition[0], entityPosition[1], entityPosition[2]);
		window.rotate(getYaw(), 0f, 1f, 0f);
		window.rotate(getPitch(), 1f, 0f, 0f);
		window.begin(GL.GL_LINES);
		window.vertex(-crossSize, 0f, 0f);
		window.vertex(-crossSize, 0f, -distance);
		window.vertex(crossSize, 0f, 0f);
		window.vertex(crossSize, 0f, -distance);
		window.vertex(crossSize, crossSize, 0f);
		window.vertex(crossSize, crossSize, -distance);
		window.vertex(crossSize, -crossSize, 0f);
		window.vertex(crossSize, -crossSize, -distance);
		window.vertex(-crossSize, -crossSize, 0f);
		window.vertex(-crossSize, -crossSize, -distance);
		window.vertex(-crossSize, crossSize, 0f);
		window.vertex(-crossSize, crossSize, -distance);
		window.end();
		window.popMatrix();
		if (obstructed) {
			window.pushMatrix();
			window.translate(hitPoint[0], hitPoint[1], hitPoint[2]);
			window.rotate(hitAngles[1], 0f, 1f, 0f);
			window.rotate(hitAngles[0], 1f, 0f, 0f);
			window.translate(0f, 0f, 1f);
			drawMarker(window);
			window.popMatrix();
		}
		// Switches the polygon mode back after the debug lines unless keepWireframe is set.
		if (!keepWireframe) {
			window.polygonMode(GL.GL_FRONT, GL.GL_FILL);
		}
		window.color(1f, 1f, 1f, 1f);
	}

	/** Draws a square with an arrow, marking where the camera view was blocked. */
	private final void drawMarker(DmglWindow window) {
		// Doubles the marker, so the square spans 40 units and the arrow is 40 long.
		window.scale(2f, 2f, 2f);
		window.color(1f, 1f, 0f);
		window.begin(GL.GL_LINES);
		window.vertex(-10f, -10f, 0f);
		window.vertex(10f, -10f, 0f);
		window.vertex(10f, -10f, 0f);
		window.vertex(10f, 10f, 0f);
		window.vertex(10f, 10f, 0f);
		window.vertex(-10f, 10f, 0f);
		window.vertex(-10f, 10f, 0f);
		window.vertex(-10f, -10f, 0f);
		window.end();
		window.begin(GL.GL_LINES);
		window.vertex(0f, 0f, 20f);
		window.vertex(0f, 0f, 0f);
		window.vertex(0f, 0f, 20f);
		window.vertex(0f, 2f, 17f);
		window.vertex(0f, 0f, 20f);
		window.vertex(0f, -2f, 17f);
		window.end();
	}

	/**
	 * A truncated pyramid. Its front face has half-side crossSize at z 0, its back face half-side
	 * crossSize/2 at z -crossSize/2; with crossSize 10 that is 10 and 5, at z -5.
	 */
	private final void drawCursor(DmglWindow window) {
		window.color(1f, 1f, 1f);
		window.begin(GL.GL_QUADS);
		window.vertex(-crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(-crossSize, crossSize, 0f);
		window.vertex(-crossSize, -crossSize, 0f);
		window.vertex(-crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.vertex(-crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.vertex(-crossSize, -crossSize, 0f);
		window.vertex(-crossSize, crossSize, 0f);
		window.vertex(-crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(crossSize, crossSize, 0f);
		window.vertex(crossSize, -crossSize, 0f);
		window.vertex(crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.vertex(crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.vertex(crossSize, -crossSize, 0f);
		window.vertex(crossSize, crossSize, 0f);
		window.vertex(crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(-crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(-crossSize, crossSize, 0f);
		window.vertex(crossSize, crossSize, 0f);
		window.vertex(crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(crossSize, crossSize, 0f);
		window.vertex(-crossSize, crossSize, 0f);
		window.vertex(-crossSize / 2, crossSize / 2, -crossSize / 2);
		window.vertex(-crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.vertex(-crossSize, -crossSize, 0f);
		window.vertex(crossSize, -crossSize, 0f);
		window.vertex(crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.vertex(crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.vertex(crossSize, -crossSize, 0f);
		window.vertex(-crossSize, -crossSize, 0f);
		window.vertex(-crossSize / 2, -crossSize / 2, -crossSize / 2);
		window.end();
	}

	/**
	 * The counter is static and never reset, so once past 800 every call on any instance logs.
	 */
	private final void guardRecursion(String context) {
		callCount++;
		if (callCount > 800) DebugLog.printLine(context);
	}

	/**
	 * updateCamera reads the eye level from the entity each call, so this value lasts only until
	 * the next update.
	 */
	public final void setEyeLevel(int eyeLevel) {
		this.eyeLevel = eyeLevel;
	}

	public final void setFixedDistance(float d) {
		this.distanceOverridden = true;
		this.distance = d;
	}

	/**
	 * distance keeps the fixed value until the next updateCamera recomputes it.
	 */
	public void resetDistanceOverride() {
		this.distanceOverridden = false;
	}

	/** When disabled, skinned entities in the way are faded instead of blocking the camera. */
	public void setCollisionEnabled(boolean on) {
		this.collisionEnabled = on;
	}

	/** Copies the camera position into out. */
	void getCameraPosition(float[] out) {
		out[0] = cameraPosition[0];
		out[1] = cameraPosition[1];
		out[2] = cameraPosition[2];
	}
}
