package muse.util.particle;

import java.util.Random;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.renderer.ParticleManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.pool.RingBuffer;
import muse.util.pool.SpatialState;

/**
	 A pooling mechanism for particles.  Manages rendering of particles.

	 @see Particle
	 @see ParticleSystem
	 @see Emitter
	 @see ParticleManager
	 */
public class ParticlePool {
    private static final int SOURCE_POINT = 0;
    private static final int SOURCE_LINE = 1;
    private static final int SOURCE_CIRCLE = 2;
    private static final int MODE_POINT = 0;
    private static final int MODE_LINE = 1;
    private static final int MODE_STREAK = 2;
    private static final int NO_INDEX = -1;
    private final float twoPi = (float) (2f * Math.PI);
    private Vector splashes;
    private float angle;                            // computed angle
    private float radius;                                   // computed random radius
    private float[] unitDirection = new float[3];                   // direction of particle
    private ParticleManager renderer;
    private LocaleBody localeBody;
    private RingBuffer impactPool;
    private ParticleSystem system;
    private Emitter emitter;
    private int sourceType;			// emitter source type
    private float sourceSize;		// emitter source size
    private Random random;                          // Used to create random numbers
    private long currentTime;			// current time in milliseconds
    private float emitAccumulator;          // used to track an extra emmission
    private Collision rayHit = new Collision();             // holder of ray hit data
    private float[] hitPoint = new float[3];		// holds point of intersection
    private float[] hitNormal = new float[3];		// holds face normal of intersection
    private Vector3 impactRotation = new Vector3();         // converts the hit normal into splash angles
    private float[] scratchPos = new float[3];
    private boolean impactAnimation;
    private boolean collisionDetection;	// true if collision detection is enabled
    private float percentImpact;
    private float[] position = new float[3];
    private float[] rotation = new float[3];
    public Particle[] particleArray;		// array of particles
    public float[] vertexArray;			// array of vertices
    public float[] colorArray;			// array of colors
    private int vertexIndex; // index into vertex array
    private int colorIndex;  // index into color array
    private float[] startColor = new float[3];
    private float[] startColorVar = new float[3];
    private float[] endColor = new float[3];
    private Vector3 rotator = new Vector3();		// used to rotate relative positions
    private float[] endColorVar = new float[3];
    private float[] rotatedForce = new float[3];
    private float[] totalForce = new float[3];
    private float[] externalForces = new float[3];

    /**
      Construct a ParticlePool.

      @param emitter the type of emitter to manage
     */
    public ParticlePool(Emitter emitter, ParticleManager renderer, LocaleBody localeBody, ParticleSystem system, int poolSize) {
        splashes = new Vector(20);
        this.emitter = emitter;
        this.localeBody = localeBody;
        this.system = system;
        this.renderer = renderer;
        random = new Random();
        emitter.getExternalForces(externalForces);
        setExternalForces(externalForces);
        createParticleArrays(poolSize);
    }

    /**
      Initialize the specified Particle.  Initialized to a random position and direction.

      @param index the array position of the particle to initialize.
      @param particle the Particle object to initialize.
     */
    private void initParticle(int index, Particle particle) {
        // Source type and size are read on every spawn, so emitter changes apply to newly spawned
        // particles only.
        particle.cellID = system.getCellID();
        sourceType = emitter.getSourceType();
        sourceSize = system.getSourceSize();
// set the particles initial location
        switch (sourceType) {
        case SOURCE_POINT:
            particle.setPos(position[0], position[1], position[2]);
            break;
        case SOURCE_LINE:
            // A line source spreads particles along the local x axis, from -sourceSize to
            // +sourceSize around the pool position.
            setRotatedVector(sourceSize * randomNum(), 0, 0, particle.pos);
            particle.setPos(particle.pos[0] + position[0], particle.pos[1] + position[1], particle.pos[2] + position[2]);
            break;
        case SOURCE_CIRCLE: // randomly places the particle on the circular boundry
            angle = random.nextFloat() * twoPi;
            // Circle sources lie in the local x-z plane.
            setRotatedVector(sourceSize * (float) Math.cos(angle), 0, sourceSize * (float) Math.sin(angle), particle.pos);
            particle.setPos(particle.pos[0] + position[0], particle.pos[1] + position[1], particle.pos[2] + position[2]);
            break;
        case Emitter.DISK_SOURCE: // place particle randomly within circle
            // Drawing the radius uniformly puts more particles per unit area near the centre than
            // near the edge.
            radius = sourceSize * random.nextFloat();
            angle = random.nextFloat() * twoPi;
            setRotatedVector(radius * (float) Math.cos(angle), 0, radius * (float) Math.sin(angle), particle.pos);
            particle.setPos(particle.pos[0] + position[0], particle.pos[1] + position[1], particle.pos[2] + position[2]);
            break;
        case Emitter.SQUARE_SOURCE: 		// place particle randomly on source plane
            setRotatedVector(sourceSize * randomNum(), 0, sourceSize * randomNum(), particle.pos);
            particle.setPos(particle.pos[0] + position[0], particle.pos[1] + position[1], particle.pos[2] + position[2]);
            break;
        default:
            DebugLog.warn("Emitter source type: " + sourceType + " is not a valid value.");
            break;
        }
        // prevPos equals pos at spawn, so a new particle in line mode draws as a zero-length
        // segment.
        particle.setPrevPos(particle.pos[0], particle.pos[1], particle.pos[2]);
// -------------------------------------------------------------------------------------------
// compute the initial direction of the particle
        unitDirection = computeDirection(emitter.getYaw() + emitter.getYawVar() * randomNum(), emitter.getPitch() + emitter.getPitchVar() * randomNum());
// now scale the direction by the emitter's speed
        float move = emitter.getSpeed() + emitter.getSpeedVar() * randomNum();
        unitDirection[0] *= move;
        unitDirection[1] *= move;
        unitDirection[2] *= move;
        particle.setDirection(unitDirection[0], unitDirection[1], unitDirection[2]);
// -------------------------------------------------------------------------------------------
// set how long the particle will live and its starting time
        int particleLife = emitter.getLife() + (int) (emitter.getLifeVar() * randomNum());
        // A life of at least 1 keeps age / life finite in updateParticle and means the particle
        // always reaches the end of its life.
        if (particleLife <= 0) {
            particleLife = 1;
        }
        particle.setLife(particleLife);
        // All particles spawned in one update share the time read at the start of updateParticles.
        particle.launchTime = currentTime;
        particle.age = 0;
// turn the particle on or off
        particle.sparkleDuration = (int) (emitter.getSparkleDuration() + emitter.getSparkleDurationVar() * random.nextFloat());
        // The sparkle variance above uses nextFloat, so it can only lengthen the duration, unlike
        // the symmetric variances elsewhere. The first flip comes after one duration.
        particle.toggleTime = particle.sparkleDuration;
// -------------------------------------------------------------------------------------------
// initialize particle color and put the particle into vertex and color arrays
        switch (emitter.getMode()) {
        case MODE_POINT:
            initColor(particle);
            if (index != NO_INDEX) {
                vertexIndex = index * 3;		// index into vertex array
                colorIndex = index * 4;


// set current position into vertex array
                vertexArray[vertexIndex] = particle.pos[0];
                vertexArray[vertexIndex + 1] = particle.pos[1];
                vertexArray[vertexIndex + 2] = particle.pos[2];
// set start color into color array
                colorArray[colorIndex] = particle.color[0];
                colorArray[colorIndex + 1] = particle.color[1];
                colorArray[colorIndex + 2] = particle.color[2];
                // Every particle uses the emitter's transparency as its alpha.
                colorArray[colorIndex + 3] = emitter.getTransparency();

            }
            break;
        case MODE_LINE:
            initColor(particle);
            if (index != NO_INDEX) {
                vertexIndex = index * 6;		// index into vertex array
                colorIndex = index * 8;		// index into color array
                vertexArray[vertexIndex] = particle.prevPos[0];
                vertexArray[vertexIndex + 1] = particle.prevPos[1];
                vertexArray[vertexIndex + 2] = particle.prevPos[2];
                vertexArray[vertexIndex + 3] = particle.pos[0];
                vertexArray[vertexIndex + 4] = particle.pos[1];
                vertexArray[vertexIndex + 5] = particle.pos[2];
// set current color into color array
                colorArray[colorIndex] = particle.prevColor[0];
                colorArray[colorIndex + 1] = particle.prevColor[1];
                colorArray[colorIndex + 2] = particle.prevColor[2];
                colorArray[colorIndex + 3] = emitter.getTransparency();
                colorArray[colorIndex + 4] = particle.color[0];
                colorArray[colorIndex + 5] = particle.color[1];
                colorArray[colorIndex + 6] = particle.color[2];
                colorArray[colorIndex + 7] = emitter.getTransparency();

            }
            break;
        default:
            break;
        }
    }

    /**
      Initialize the particle's color and delta color parameters.

      @param particle the particle to update
     */
    private void initColor(Particle particle) {

// LET D = particle life duration (in ms)
// LET ATTRIB_END = END value of an attribute (e.g. R)
// LET ATTRIB_START = START value of an attribute
// LET ATTRIB_CURR = CURRENT value of an attribute
// LET t = CURRENT age of particle (in ms)
// GIVEN BY THE EQUATION:
// ATTRIB_CURR = t * (ATTRIB_END - ATTRIB_START) / D + ATTRIB_START
// THEREFORE:
// DELTA_ATTRIB = (ATTRIB_END - ATTRIB_START) / D
//
// ATTRIB_CURR = (t * DELTA_ATTRIB) + ATTRIB_START
// -------------------------------------------------------------------------------------------
// compute the color and deltaColor values at the current time
// get starting/ending colors
        emitter.getStartColor(startColor);
        emitter.getStartRVar(startColorVar);
        emitter.getEndColor(endColor);
        emitter.getEndRVar(endColorVar);
// recompute start color as a function of the color and color variance
        startColor[0] = startColor[0] + startColorVar[0] * randomNum();
        startColor[1] = startColor[1] + startColorVar[1] * randomNum();
        startColor[2] = startColor[2] + startColorVar[2] * randomNum();
// recompute end color as a function of the end color and color variance
        endColor[0] = endColor[0] + endColorVar[0] * randomNum();
        endColor[1] = endColor[1] + endColorVar[1] * randomNum();
        endColor[2] = endColor[2] + endColorVar[2] * randomNum();
// compute color/deltaColor
        particle.setColor(startColor[0], startColor[1], startColor[2]);
        particle.setStartColor(startColor[0], startColor[1], startColor[2]);
        // deltaColor holds the whole change over the particle's life, not a per-millisecond rate,
        // and updateParticle scales it by age / life. Example: a start of 1.0 and an end of 0.2
        // give -0.8, so at half life the component is 0.6.
        particle.setDeltaColor(endColor[0] - startColor[0], endColor[1] - startColor[1], endColor[2] - startColor[2]);
    }

    /**
      Update the particles.
      Test each particle to see if a particle is active.
      If the particle is still alive, update the particle.
      If the particle has died, create a new particle
      to take its place.

     */
    public void updateParticles() {
        currentTime = TimeKeeper.getRawTime();
        Particle particle;		// temporary particle
        int visibleCount = 0;		// total number of particles being rendered
        int activeCount = 0;		// total number of particles that are still alive
        int i;
// -------------------------------------------------------------------------------------------
// update current particles
        for (i = 0; i < particleArray.length; i++) {
            particle = particleArray[i];
            if (particle.active) {
                if (particle.visible) {
                    // Visible particles take consecutive vertex slots in array order, so the first
                    // visibleCount entries of vertexArray and colorArray are packed. Hidden
                    // particles get NO_INDEX and write nothing.
                    updateParticle(visibleCount, particle);
                    visibleCount++;
                } else {
                    updateParticle(NO_INDEX, particle);
                }
                activeCount++;
            }
        }
// set the number of currently visible particles
        system.setVisibleCount(visibleCount);
// -------------------------------------------------------------------------------------------
// see if we should stop the particle system
        if (system.isParticleBurst() && system.getActiveCount() == particleArray.length) {
// stop the system and close it if it is not playing anymore
            if (activeCount == 0) {
                if (system.isAutoClose()) {
                    system.close();
                } else {
                    system.stop();
                }
                return;
            }
        }
// -------------------------------------------------------------------------------------------
// compute emitter rate
        int particleCount;
        // The per-update emission is (emitsPerSec + variance * [0, 1)) / 10, scaled by the system
        // rate. For example, 25 per second with no variance and a rate of 1 gives 2.5, so updates
        // alternate between adding 2 and 3 particles.
        float rate = (emitter.getEmitsPerSec() + emitter.getEmitsPerSecVar() * random.nextFloat()) / 10.0f * system.getRate();
// compute number of particles to be emitted this frame
        emitAccumulator += rate - (int) rate;
        // Only the fractional part builds up. When it reaches 1, one extra particle is emitted and
        // 1 is taken off, so no fraction is lost across updates.
        if (emitAccumulator >= 1.0f) {
            // particleCount is the new target for the system's active count, not the number to
            // add. New particles fill the slots from the active count upward, and the loop also
            // stops at the array length, so a rate above the pool size just fills the pool.
            particleCount = ((int) rate + system.getActiveCount()) + 1;
            emitAccumulator = emitAccumulator - 1.0f;
        } else {
            particleCount = (int) rate + system.getActiveCount();
        }
// put in new particles for those that have died
        for (i = system.getActiveCount(); i < particleCount && system.getActiveCount() < particleArray.length; i++) {
            particle = particleArray[i];
            initParticle(i, particleArray[i]);
            particle.active = true;
            system.incActiveCount();
            particle.visible = true;
        }
    }

    /**
      Update this particle.  Apply forces.  Update the particle's position.  Update the particle's color.
      Turn the particle on or off.
      
                   @param index the array position of the particle to initialize.
                   @param particle the Particle object to update.
     */
    private void updateParticle(int index, Particle particle) {

        float delta;			// percentage of the particle's life
        Emitter emitter = this.emitter;	// particle emitter

        // Age is wall time since launch, so a slow update does not stretch the particle's
        // lifetime.
        if (particle.age < particle.life) {

// update the age of the particle
            particle.age = currentTime - particle.launchTime;
// clamp the age to its life
            if (particle.age > particle.life) {
                // Clamping makes the last live update use exactly age / life = 1, so the colour
                // reaches its end value before the dead branch runs on the next update.
                particle.age = particle.life;
            }
// -------------------------------------------------------------------------------------------
// see if the particle is visible
            if (emitter.getSparkleDuration() > 0) {
                // Visibility flips every sparkleDuration ms of age. A hidden particle keeps moving
                // and ageing but is left out of the vertex arrays.
                if (particle.age > particle.toggleTime) {
                    particle.visible = !particle.visible;
                    particle.toggleTime = particle.age + particle.sparkleDuration;
                }
            }
// -------------------------------------------------------------------------------------------				
// save the current position
            particle.prevPos[0] = particle.pos[0];
            particle.prevPos[1] = particle.pos[1];
            particle.prevPos[2] = particle.pos[2];
// -------------------------------------------------------------------------------------------				
// Only perform collision detection on "percentImpact" testable particles
            if (collisionDetection && percentImpact > random.nextFloat()) {
// compute the next position
                scratchPos[0] = particle.pos[0] + particle.direction[0];
                scratchPos[1] = particle.pos[1] + particle.direction[1];
                scratchPos[2] = particle.pos[2] + particle.direction[2];
// test the path from the current to the next position
                if (system.isVisible()) {
                    // prevPos, saved above before the move, is the ray start here; in line mode it
                    // is also the tail vertex.
                    checkCollision(particle.prevPos, scratchPos, particle, system.getParticleBody());
                }
            }

// inc the forces that affect dX, dY and dZ of particle by the current force value
            particle.direction[0] += totalForce[0];
            particle.direction[1] += totalForce[1];
            particle.direction[2] += totalForce[2];
// inc the particles current position by the current force value
            particle.pos[0] += particle.direction[0] * system.getRate();
            particle.pos[1] += particle.direction[1] * system.getRate();
            particle.pos[2] += particle.direction[2] * system.getRate();
            switch (emitter.getMode()) {
            case MODE_POINT:
// get percentage life of particle
                delta = (float) particle.age / (float) particle.life;
// inc the particles current color by the deltaColor value * percentage of particle life
                particle.color[0] = particle.startColor[0] + delta * particle.deltaColor[0];
                particle.color[1] = particle.startColor[1] + delta * particle.deltaColor[1];
                particle.color[2] = particle.startColor[2] + delta * particle.deltaColor[2];
// -------------------------------------------------------------------------------------------					
// put the particles position into the vertex array
                if (index != NO_INDEX) {
                    vertexIndex = index * 3;
                    colorIndex = index * 4;
// set current position into vertex array
                    vertexArray[vertexIndex] = particle.pos[0];
                    vertexArray[vertexIndex + 1] = particle.pos[1];
                    vertexArray[vertexIndex + 2] = particle.pos[2];
// set current color into color array
                    colorArray[colorIndex] = particle.color[0];
                    colorArray[colorIndex + 1] = particle.color[1];
                    colorArray[colorIndex + 2] = particle.color[2];
                    colorArray[colorIndex + 3] = emitter.getTransparency();

                }
                break;
            case MODE_LINE:
// -------------------------------------------------------------------------------------------
// update particles previous color
                particle.prevColor[0] = particle.color[0];
                particle.prevColor[1] = particle.color[1];
                particle.prevColor[2] = particle.color[2];
// get percentage life of particle
                delta = (float) particle.age / (float) particle.life;
// inc the particles current color by the deltaColor value * percentage of particle life
                particle.color[0] = particle.startColor[0] + delta * particle.deltaColor[0];
                particle.color[1] = particle.startColor[1] + delta * particle.deltaColor[1];
                particle.color[2] = particle.startColor[2] + delta * particle.deltaColor[2];
// -------------------------------------------------------------------------------------------
// put the particles position and color into the vertex array

                if (index != NO_INDEX) {
                    vertexIndex = index * 6;
                    colorIndex = index * 8;


// set current position and previous position into vertex array
                    vertexArray[vertexIndex] = particle.prevPos[0];
                    vertexArray[vertexIndex + 1] = particle.prevPos[1];
                    vertexArray[vertexIndex + 2] = particle.prevPos[2];
                    vertexArray[vertexIndex + 3] = particle.pos[0];
                    vertexArray[vertexIndex + 4] = particle.pos[1];
                    vertexArray[vertexIndex + 5] = particle.pos[2];
// previous position color is set above in computing the current color
// set current color and previous color into color array
                    colorArray[colorIndex] = particle.prevColor[0];
                    colorArray[colorIndex + 1] = particle.prevColor[1];
                    colorArray[colorIndex + 2] = particle.prevColor[2];
                    colorArray[colorIndex + 3] = emitter.getTransparency();
                    colorArray[colorIndex + 4] = particle.color[0];
                    colorArray[colorIndex + 5] = particle.color[1];
                    colorArray[colorIndex + 6] = particle.color[2];
                    colorArray[colorIndex + 7] = emitter.getTransparency();

                }
                break;
            default:
                break;
            }
        } else {
            // In burst mode a dead particle is switched off rather than respawned, and the active
            // count is not lowered, so updateParticles never refills its slot. If the emitter
            // names a spawned system, that system is opened at the particle's last position and
            // cell, with this pool's rotation, and set to close itself. In continuous mode the
            // slot is instead respawned at once, at the packed visible index or NO_INDEX.
            if (emitter.getBurstMode()) {
                particle.active = false;
                particle.visible = false;
                String emitterName = emitter.getSpawnedEmitter();
                if (renderer != null && emitterName.length() > 0) {
                    int emitterID = renderer.openSystem(emitterName);
                    // Only an id above zero is treated as an opened system.
                    if (emitterID > 0) {
                        ParticleSystem newSystem = renderer.getSystem(emitterID);
                        if (newSystem.isLoaded()) {
                            newSystem.setAutoClose(true);
                            scratchPos[0] = particle.pos[0];
                            scratchPos[1] = particle.pos[1];
                            scratchPos[2] = particle.pos[2];
                            newSystem.setPosition(scratchPos, particle.cellID);
                            newSystem.setRotation(this.rotation);
                            renderer.playSystem(emitterID);
                        }
                    }
                }
            } else {
// the particle has died last frame 
// put a new particle in its place
                initParticle(index, particle);
            }
        }
    }

    /**
      Reset all particles.

     */
    public void resetParticles() {
        Particle particle;
        for (int i = 0; i < particleArray.length; i++) {
            particle = particleArray[i];
            particle.active = false;
            particle.visible = false;
        }
        system.setActiveCount(0);
        emitAccumulator = 0;
        system.setVisibleCount(0);
    }

    /**
       Generate a random floating point number between -1.0f and 1.0f.
      
                    @return a random number as a float
     */
    public float randomNum() {
        // The result lies in [-1, 1).
        return (random.nextFloat() - 0.5f) * 2;
    }

    /**
      Given a yaw and pitch angle, return a unit vector describing that direction,
      rotated by the pool's rotation.
      
                   @param xAng the yaw angle
                   @param yAng the pitch angle
                   @return the shared direction array
     */
    private float[] computeDirection(float xAng, float yAng) {
// get the velocity vector for a point emitter with no yaw/pitch
        unitDirection[0] = (float) -( Math.sin(xAng) * Math.cos(yAng));
        // With yaw and pitch both 0 the direction is (0, 0, 1), and a pitch of pi/2 gives (0, 1,
        // 0). The vector has unit length before the pool rotation. The shared unitDirection array
        // is returned, so the next call overwrites it.
        unitDirection[1] = (float)Math.sin(yAng);

        unitDirection[2] = (float)( Math.cos(yAng) * Math.cos(xAng));
        rotator.set(unitDirection);
        rotator.rotateByAngles(rotation);
        rotator.toFloats(unitDirection);
        return unitDirection;
    }

    /**
     * Turns an offset in the emitter's local frame into world axes using the pool rotation,
     * writing the result into vec.
     */
    private void setRotatedVector(float x, float y, float z, float[] vec) {
        rotator.set(x, y, z);
        rotator.rotateByAngles(rotation);
        rotator.toFloats(vec);
    }

    public Vector getSplashes() {
        return splashes;
    }

    /**
      Cast a ray along the particle's path and kill the particle when it hits something,
      optionally queueing an impact animation.

                   @param startPoint the start of the path
                   @param endPoint the end of the path
     */
    private final void checkCollision(float[] startPoint, float[] endPoint, Particle particle, Entity ignore) {
        if (localeBody != null) {

// if the end points are the same there is no point in doing the collision detection
            if (startPoint[0] == endPoint[0] && startPoint[1] == endPoint[1] && startPoint[2] == endPoint[2]) {
                // A zero direction gives identical end points, and no ray is cast.
                return;
            }
            // The system's particle body is passed as the entity to ignore.
            if (localeBody.checkRay(rayHit, particle.cellID, startPoint, endPoint, ignore)) {

// get the collision data
                rayHit.getIntersection(hitPoint);
                rayHit.getNormal(hitNormal);
                if (rayHit.hasEntityName() == true) {
                    Entity entity = localeBody.getEntity(rayHit.getEid());

                    // An entity hit makes a splash only for collision type 4, but the particle is
                    // killed for any entity.
                    if (impactAnimation && entity.getCollisionType ()==4){
                        // impactPool exists only after setImpactAnimation(true), the same flag
                        // that guards this branch.
                        SpatialState splash = impactPool.next();
                        // The splash sits 2 units out along the face normal from the hit point.
                        // Splashes made in one update share an id, because the id is the
                        // timestamp.
                        splash.position[0] = hitPoint[0] + hitNormal[0] * 2.0f;
                        splash.position[1] = hitPoint[1] + hitNormal[1] * 2.0f;
                        splash.position[2] = hitPoint[2] + hitNormal[2] * 2.0f;
                        impactRotation.set(hitNormal);
                        impactRotation.toAngles(splash.orientation);
                        splash.timestamp = currentTime;
                        splash.id = splash.timestamp;
                        splash.flags = 0;
                        splashes.addElement(splash);
                    }
                    // Killing only sets age to life. The particle still moves this update and is
                    // deactivated or respawned on the next one.
                    particle.age = particle.life;
                } else {

// create the impact animation
                    if (impactAnimation) {
                        SpatialState splash = impactPool.next();
                        splash.position[0] = hitPoint[0] + hitNormal[0] * 2.0f;
                        splash.position[1] = hitPoint[1] + hitNormal[1] * 2.0f;
                        splash.position[2] = hitPoint[2] + hitNormal[2] * 2.0f;
                        impactRotation.set(hitNormal);
                        impactRotation.toAngles(splash.orientation);
                        splash.timestamp = currentTime;
                        splash.id = splash.timestamp;
                        splash.flags = 0;
                        splashes.addElement(splash);
                    }

// kill the particle
                    particle.age = particle.life;
                }
            } else {
                // With no hit, the ray may still have crossed into another cell. A value of -1
                // means no cell was reported, and the particle keeps its old one.
                if (rayHit.getCell() != -1) {
                    particle.cellID = rayHit.getCell();
                }
            }
        }
    }

    /**
     * Splashes build up across updates until this is called.
     */
    public void flushAnimationVector() {
        splashes.clear();
    }

    public void setCollisionDetection(boolean doWalls) {
        this.collisionDetection = doWalls;
    }

    public void setImpactAnimation(boolean impactAnimation) {
        this.impactAnimation = impactAnimation;
        if (this.impactAnimation) {
            // Each call with true creates a new 200-entry ring buffer.
            impactPool = new RingBuffer(200);
        } else {
            impactPool = null;
        }
    }

    public final void setPercentImpact(float percentImpact) {
        this.percentImpact = percentImpact;
    }

    //-------------------------------------------------------------------------------------------
    public final void createParticleArrays(int particleCount) {
        // In burst mode the active count starts at the pool size, so updateParticles adds no
        // particles to it.
        if (emitter.getBurstMode()) {
            system.setActiveCount(particleCount);		// start off with max number of particles
        } else {
            system.setActiveCount(0);		// start off with no particles
        }
        emitAccumulator = 0;
        system.setVisibleCount(0);			// clear visible particle count

        // Streak mode and mode 3 allocate no vertex or colour arrays. initParticle and
        // updateParticle write to those arrays only in point and line modes.
        switch (emitter.getMode()) {
        case MODE_POINT:
            // Point mode stores 3 position floats and 4 colour floats (r, g, b, alpha) per
            // particle. Line mode stores twice that: the previous and the current vertex and
            // colour.
            vertexArray = new float[particleCount * 3];
            colorArray = new float[particleCount * 4];
            break;
        case MODE_LINE:
            vertexArray = new float[particleCount * 6];
            colorArray = new float[particleCount * 8];
            break;
        case MODE_STREAK:
        case 3: // MODE_LINE_POINT = 3;
            break;
        default:
            DebugLog.warn("ParticlePool Error - Mode: " + emitter.getMode() + " is not a valid value.  Valid values are 0, 1, 2 and 3.");
            break;
        }
// create the particles
        particleArray = new Particle[particleCount];
        for (int i = 0; i < particleCount; i++) {
            particleArray[i] = new Particle(system.getCellID());
        }
    }

    /**
      Set the position of the pool.

      @param pos the new position of the pool
     */
    public void setPosition(float[] pos) {
        this.position[0] = pos[0];
        this.position[1] = pos[1];
        this.position[2] = pos[2];
    }

    /**
     * Unlike setPosition, this moves every active particle by the same offset as the pool, so they
     * travel with it. setPosition affects only particles spawned afterwards.
     */
    public void setAbsolutePosition(float[] pos) {
// find error between old position and new
        float dx = pos[0] - position[0];
        float dy = pos[1] - position[1];
        float dz = pos[2] - position[2];
        int i;
        Particle particle;

// update each particle by this error
        for (i = 0; i < particleArray.length; i++) {
            particle = particleArray[i];
            if (particle.active) {
                particleArray[i].setPos(particle.pos[0] + dx, particle.pos[1] + dy, particle.pos[2] + dz);
            }
        }
// set new position of pool
        position[0] = pos[0];
        position[1] = pos[1];
        position[2] = pos[2];
    }

    /**
      Get the position of the pool.
      
                   @return the position of the pool
     */
    public float[] getPosition(float[] v) {
        v[0] = position[0];
        v[1] = position[1];
        v[2] = position[2];
        return v;
    }

    /**
      Set the rotation of the pool.

      @param rot the rotation
     */
    public void setRotation(float[] rot) {
        rotation[0] = rot[0];
        rotation[1] = rot[1];
        rotation[2] = rot[2];
        // The emitter force is defined in the local frame, so it must be rotated again whenever
        // the rotation changes.
        updateForces();
    }

    /**
      Get the rotation of the pool.

      @param rot receives the rotation
     */
    public void getRotation(float[] rot) {
        rot[0] = rotation[0];
        rot[1] = rotation[1];
        rot[2] = rotation[2];
    }

    private void updateForces() {
        emitter.getForceXYZ(rotatedForce);
        rotator.set(rotatedForce);
        rotator.rotateByAngles(rotation);
        rotator.toFloats(rotatedForce);
        totalForce[0] = rotatedForce[0] + externalForces[0];
        totalForce[1] = rotatedForce[1] + externalForces[1];
        totalForce[2] = rotatedForce[2] + externalForces[2];
    }

    /**
     * Takes a force already in world axes. A later setRotation replaces it with the emitter's
     * rotated force.
     */
    public final void setRotatedForce(float[] force) {
        rotatedForce[0] = force[0];
        rotatedForce[1] = force[1];
        rotatedForce[2] = force[2];
        totalForce[0] = rotatedForce[0] + externalForces[0];
        totalForce[1] = rotatedForce[1] + externalForces[1];
        totalForce[2] = rotatedForce[2] + externalForces[2];
    }

    /**
     * External forces are added without rotation. When called from the constructor, rotatedForce
     * is still zero, so totalForce equals the external forces until setRotation runs.
     */
    public final void setExternalForces(float[] force) {
        externalForces[0] = force[0];
        externalForces[1] = force[1];
        externalForces[2] = force[2];
        totalForce[0] = rotatedForce[0] + externalForces[0];
        totalForce[1] = rotatedForce[1] + externalForces[1];
        totalForce[2] = rotatedForce[2] + externalForces[2];
    }
}
