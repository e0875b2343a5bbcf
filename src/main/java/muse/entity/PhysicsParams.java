/*
 * Holds one entity's physics and animation snapshot: pose, speed, velocity, acceleration, rotation
 * and slerp state, plus collision, sliding and event bookkeeping. useEntity loads identity, pose
 * and animation from an Entity. copyInto copies the motion subset to another instance. write and
 * read serialize that same subset in one fixed field order behind a version byte, and getByteSize
 * gives the matching length. clear drops per-motion state, and reset also zeroes the vectors and
 * the event list. The float arrays are allocated once in the constructor and then refilled element
 * by element.
 */
package muse.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.character.AnimationEngine;
import muse.util.serial.ReflectiveDataOutput;

public final class PhysicsParams {

    /**
     * Public so other code can read and write the components directly; every method here changes
     * the elements in place rather than replacing the array.
     */
    public float[] velocity;
    public float[] accelVector;
    int entityID;
    float currentSpeed;
    String animation;
    String animState;
    float[] pos;
    float[] rot;
    float maxVelocity;
    boolean enableGravity;
    boolean hasAcceleration;
    /**
     * Starts at -1 in the constructor and again after clear; it is the only timing field that
     * write and read carry.
     */
    long lastPEUpdateTime;
    boolean isMoving;
    boolean isRotating;
    float[] peRot;
    float[] fVelocity;
    float[] slerpRot;
    int slerpSpeed, slerpStepSize, slerpCurrentCount;
    float accelX, accelZ;
    int collisionCounter;
    float[] lastCollisionPoint;
    int isWallSliding;
    boolean isDriving;
    float rotDeviation;
    int prevSpeedChangeX, curSpeedChangeX;
    int prevSpeedChangeZ, curSpeedChangeZ;
    boolean activeCollisionEvent;
    int lastCollisionType;
    int lastCollisionFlags;
    Entity lastCollisionEntity;
    Vector physEngEventList;
    long physicsEventFlags;
    boolean isOilSliding;
    long oilSlideEnd;
    long lastInMotionEventTime;
    long lastFixedRotUpdate;
    float[] fixedRotDelta;
    /**
     * Written as the first byte of every serialized record; read compares the incoming first byte
     * against it before decoding the rest.
     */
    private static final byte dataVersion = 1;

    /**
     * Some defaults here differ from clear: slerpSpeed starts at 0 here but clear sets -1, and
     * lastCollisionPoint starts at zeros here but clear sets it to 2147483647. rotDeviation,
     * accelX and accelZ start at 1 and are touched by neither clear nor reset.
     */
    public PhysicsParams() {
        maxVelocity = 0;
        enableGravity = true;
        lastPEUpdateTime = -1;
        peRot = new float[3];
        velocity = new float[3];
        fVelocity = new float[3];
        accelVector = new float[3];
        slerpRot = new float[3];
        // Initial capacity 5, growing by 2 when full; read replaces it with a default Vector.
        physEngEventList = new Vector(5, 2);
        collisionCounter = 0;
        lastCollisionPoint = new float[3];
        rotDeviation = 1;
        slerpSpeed = 0;
        slerpStepSize = 0;
        slerpCurrentCount = 0;
        isWallSliding = 0;
        activeCollisionEvent = false;
        accelX = 1.0f;
        accelZ = 1.0f;
        curSpeedChangeX = prevSpeedChangeX = 0;
        curSpeedChangeZ = prevSpeedChangeZ = 0;
        lastCollisionType = -1;
        lastCollisionFlags = -1;
        lastCollisionEntity = null;
        isOilSliding = false;
        oilSlideEnd = 0;
        lastFixedRotUpdate = -1;
        fixedRotDelta = new float[3];

        // Starting as empty strings rather than null gives writeUTF in write and utfLength in
        // getByteSize a value on a fresh instance.
        animation = "";
        animState = "";

        pos = new float[3];
        rot = new float[3];
    }

    /**
     * Drops per-motion state: speed, the moving and rotating flags, fVelocity, wall sliding,
     * collision bookkeeping and the speed-change counters. velocity, accelVector, peRot and the
     * pose are left as they are; zeroing those is what reset adds.
     */
    final void clear() {
        currentSpeed = 0;
        isMoving = false;
        isRotating = false;
        lastPEUpdateTime = -1;
        fVelocity[0] = 0;
        fVelocity[1] = 0;
        fVelocity[2] = 0;
        isWallSliding = 0;
        collisionCounter = 0;
        // Each coordinate is set to the int 2147483647, which widens to the float 2.14748365E9.
        lastCollisionPoint[0] = 2147483647;
        lastCollisionPoint[1] = 2147483647;
        lastCollisionPoint[2] = 2147483647;
        curSpeedChangeX = prevSpeedChangeX = 0;
        curSpeedChangeZ = prevSpeedChangeZ = 0;
        slerpSpeed = -1;
        activeCollisionEvent = false;
    }

    /**
     * Runs clear first, then zeroes peRot, slerpRot, velocity and accelVector, turns gravity back
     * on and empties the event list. Pose, animation, maxVelocity and hasAcceleration keep their
     * values.
     */
    final void reset() {
        clear();
        peRot[0] = 0;
        peRot[1] = 0;
        peRot[2] = 0;
        slerpRot[0] = 0;
        slerpRot[1] = 0;
        slerpRot[2] = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        velocity[2] = 0;
        accelVector[0] = 0;
        accelVector[1] = 0;
        accelVector[2] = 0;
        enableGravity = true;
        if (physEngEventList != null) {
            physEngEventList.clear();
        }
    }

    /**
     * Takes identity, position, rotation and animation from the entity, passing the existing pos
     * and rot arrays to its getters. With no AnimationEngine both strings become empty, so a
     * previous entity's animation does not linger.
     */
    public final void useEntity(Entity entity) {
        entityID = entity.getEntityID();
        entity.getPosition(pos);
        entity.getRotation(rot);

        AnimationEngine animEngine = entity.getAnimationEngine();
        if (animEngine != null) {
            animation = animEngine.getAnimation();
            animState = animEngine.getState();
        } else {
            animation = "";
            animState = "";
        }
    }

    /**
     * Writes into the target's existing arrays, so p needs arrays of length three, as the
     * constructor gives it. The fields copied are the ones write serializes except
     * lastPEUpdateTime; collision, slerp and sliding fields are not copied.
     */
    public final void copyInto(PhysicsParams p) {
        p.entityID = entityID;
        p.pos[0] = pos[0];
        p.pos[1] = pos[1];
        p.pos[2] = pos[2];
        p.rot[0] = rot[0];
        p.rot[1] = rot[1];
        p.rot[2] = rot[2];

        p.currentSpeed = currentSpeed;
        p.maxVelocity = maxVelocity;
        p.enableGravity = enableGravity;

        p.peRot[0] = peRot[0];
        p.peRot[1] = peRot[1];
        p.peRot[2] = peRot[2];
        p.velocity[0] = velocity[0];
        p.velocity[1] = velocity[1];
        p.velocity[2] = velocity[2];
        p.fVelocity[0] = fVelocity[0];
        p.fVelocity[1] = fVelocity[1];
        p.fVelocity[2] = fVelocity[2];

        p.hasAcceleration = hasAcceleration;
        p.accelVector[0] = accelVector[0];
        p.accelVector[1] = accelVector[1];
        p.accelVector[2] = accelVector[2];

        // new String gives the target its own String objects with the same text.
        p.animation = new String(animation);
        p.animState = new String(animState);
    }

    /**
     * The field order here must match read exactly and the byte counts in getByteSize. accelVector
     * is written only when hasAcceleration is true, so otherwise its three floats are absent from
     * the stream.
     */
    public final void write(DataOutputStream ostream) throws IOException {
        ostream.write(dataVersion);
        ostream.writeInt(entityID);
        ostream.writeFloat(pos[0]);
        ostream.writeFloat(pos[1]);
        ostream.writeFloat(pos[2]);
        ostream.writeFloat(rot[0]);
        ostream.writeFloat(rot[1]);
        ostream.writeFloat(rot[2]);
        ostream.writeFloat(currentSpeed);
        ostream.writeFloat(maxVelocity);
        ostream.writeBoolean(enableGravity);
        ostream.writeFloat(peRot[0]);
        ostream.writeFloat(peRot[1]);
        ostream.writeFloat(peRot[2]);
        ostream.writeFloat(velocity[0]);
        ostream.writeFloat(velocity[1]);
        ostream.writeFloat(velocity[2]);
        ostream.writeFloat(fVelocity[0]);
        ostream.writeFloat(fVelocity[1]);
        ostream.writeFloat(fVelocity[2]);
        ostream.writeBoolean(hasAcceleration);
        if (hasAcceleration) {
            ostream.writeFloat(accelVector[0]);
            ostream.writeFloat(accelVector[1]);
            ostream.writeFloat(accelVector[2]);
        }
        ostream.writeLong(lastPEUpdateTime);

        // writeUTF puts a two-byte length before each string's modified UTF-8 bytes.
        ostream.writeUTF(animation);
        ostream.writeUTF(animState);

    }

    /**
     * Sums the bytes write produces: 1 version byte, 4 for entityID, 4 per float, 1 per boolean
     * and 8 for the long. That gives 83 fixed bytes without acceleration, or 95 with its 12 extra.
     * The two animation strings are added via utfLength, and a final 2 * 2 matches the two-byte
     * prefix writeUTF gives each of the two strings.
     */
    public final int getByteSize() {
        if (hasAcceleration) {
            return 1 + 4 + 4 * 3 + 4 * 3 + 4 + 4 + 1 + 4 * 3 + 4 * 3 + 4 * 3 + 1 + 4 * 3 + 8 + ReflectiveDataOutput.utfLength(animation) + ReflectiveDataOutput.utfLength(animState) + 2 * 2;
        } else {
            return 1 + 4 + 4 * 3 + 4 * 3 + 4 + 4 + 1 + 4 * 3 + 4 * 3 + 4 * 3 + 1 + 8 + ReflectiveDataOutput.utfLength(animation) + ReflectiveDataOutput.utfLength(animState) + 2 * 2;
        }
    }

    /**
     * Decodes a record produced by write, field by field in the same order.
     */
    public final void read(DataInputStream istream) throws IOException {
        byte newDataVersion;
        // istream.read returns -1 at end of stream, which the cast turns into byte -1, so it fails
        // the version check.
        newDataVersion = (byte) istream.read();

        if (newDataVersion != dataVersion) {
            DebugLog.fatal("PhysicsParams: "
                + "Invalid data version = "
                + newDataVersion
                + ".  Was expecting = "
                + dataVersion);
        }

        entityID = istream.readInt();
        pos[0] = istream.readFloat();
        pos[1] = istream.readFloat();
        pos[2] = istream.readFloat();
        rot[0] = istream.readFloat();
        rot[1] = istream.readFloat();
        rot[2] = istream.readFloat();
        currentSpeed = istream.readFloat();
        maxVelocity = istream.readFloat();
        enableGravity = istream.readBoolean();
        peRot[0] = istream.readFloat();
        peRot[1] = istream.readFloat();
        peRot[2] = istream.readFloat();
        velocity[0] = istream.readFloat();
        velocity[1] = istream.readFloat();
        velocity[2] = istream.readFloat();
        fVelocity[0] = istream.readFloat();
        fVelocity[1] = istream.readFloat();
        fVelocity[2] = istream.readFloat();

        hasAcceleration = istream.readBoolean();
        // Without acceleration, accelVector keeps whatever values it held before the read.
        if (hasAcceleration) {
            accelVector[0] = istream.readFloat();
            accelVector[1] = istream.readFloat();
            accelVector[2] = istream.readFloat();
        }
        lastPEUpdateTime = istream.readLong();
        animation = istream.readUTF();
        animState = istream.readUTF();

        // isMoving is always set after a read. isRotating stays true unless all three peRot
        // components are exactly zero; for example, peRot [0, 0.5, 0] keeps it true.
        isMoving = true;
        isRotating = true;
        if ((peRot[0] == 0) && (peRot[1] == 0) && (peRot[2] == 0)) {
            isRotating = false;
        }
        // Pending events and the collision event flag are not part of the record, so a fresh list
        // replaces the old one and the flag is cleared.
        physEngEventList = new Vector();
        activeCollisionEvent = false;

    }

    public String getAnimation() {
        return animation;
    }

    public String getAnimationState() {
        return animState;
    }

    /**
     * Copies velocity into the caller's array and returns that same array, so the call can feed
     * straight into an expression.
     */
    public final float[] getVelocity(float[] v) {
        v[0] = velocity[0];
        v[1] = velocity[1];
        v[2] = velocity[2];
        return v;
    }

    /**
     * Copies the three slerpRot components into r, which must hold at least three elements.
     */
    public final void getSlerpRotation(float[] r) {
        r[0] = slerpRot[0];
        r[1] = slerpRot[1];
        r[2] = slerpRot[2];
    }

    /**
     * Multi-line debug text; it includes fixedRotDelta, which is neither serialized nor copied.
     */
    public final String toString() {
        return
            "  isMoving: " + isMoving + "  isRotating: " + isRotating + "\n" +
            "Animation: " + animation + " animation state: " + animState + "\n" +
            "currentSpeed: " + currentSpeed + "  maxVelocity: " + maxVelocity + "  useGrav: " + enableGravity + "  hasAccel: " + hasAcceleration + "\n" +
            "isWallSliding: " + isWallSliding + "  lastPEUp: " + lastPEUpdateTime + "\n" +
            "vel: [ " + velocity[0] + ", " + velocity[1] + ", " + velocity[2] + " ]" +
                "  peRot: [ " + peRot[0] + ", " + peRot[1] + ", " + peRot[2] + " ]" + "\n" +
            "fVel: [ " + fVelocity[0] + ", " + fVelocity[1] + ", " + fVelocity[2] + " ]" + "\n" +
            "accelVector: [ " +
                accelVector[0] + ", " +
                accelVector[1] + ", " +
                accelVector[2] +
                " ] " +
            "\n" +
            "fixedRotDelta: [ " +
                fixedRotDelta[0] + ", " +
                fixedRotDelta[1] + ", " +
                fixedRotDelta[2] +
                " ] ";

    }

}
