/*
 * Carries one physics change for an entity and moves it between machines as a compact binary
 * record. The physicsType byte, chosen by setType or read, decides which of the many public fields
 * mean anything. write and read first handle a shared header of type, sequence, entity id, event
 * time and ack time, then a tail that depends on the type, and getType reports the matching byte
 * count. copyFrom and copyTo duplicate the same type-dependent subset between two events, and
 * toString prints it. Set the type and the entity before writing, because the tail depends on the
 * type and entityId only comes from setEntity or read.
 */
package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.entity.Entity;
import muse.entity.PhysicsParams;

/**
 * A <code>PhysicsEvent</code> carries a physics change for an entity, such as
 * a force, a rotation or an animation.
 */
public class PhysicsEvent extends Event {

    // PHYSICS TYPE EVENTS
    public static final byte ROTATION = 1;

    public static final byte FORCE = 2;

    /**
     * RELEASE_X, RELEASE_Y, RELEASE_Z and STOP_ROTATION have no case in write, read or getType, so
     * they travel as the header alone (28 bytes) and differ only in their type byte.
     */
    public static final byte RELEASE_X = 4;

    public static final byte RELEASE_Y = 5;

    public static final byte RELEASE_Z = 6;

    public static final byte FIXED_ROTATION = 8;

    public static final byte STOP_MOVEMENT = 9;

    public static final byte UPDATE = 10;

    public static final byte ANIM_STATE = 11;

    public static final byte ANIM_SEQ = 12;

    public static final byte ANIM_RESET = 14;

    public static final byte STOP_ROTATION = 13;

    /**
     * TYPE_15 and TYPE_99 through TYPE_103 match no case anywhere in this class, so they also
     * carry only the header, and toString reports them through its default branch.
     */
    public static final byte TYPE_15 = 15;

    public static final byte IMPULSE_FORCE = 20;

    public static final byte IMPULSE_CONTINUOUS = 21;

    public static final byte SLERP_ROTATION = 22;

    public static final byte TURN = 23;

    public static final byte PHYSICS_PARAMS = 42;

    public static final byte TYPE_99 = 99;

    public static final byte TYPE_100 = 100;

    public static final byte TYPE_101 = 101;

    public static final byte TYPE_102 = 102;

    public static final byte TYPE_103 = 103;

    // FLAG bits

    public static final long FLAG_ONE = 0x01L;

    // Fields
    private byte physicsType;

    /**
     * read adds one right after reading this byte, so a value of 3 written on one side arrives as
     * 4. At 127 the byte wraps round to -128.
     */
    public byte sequence; // incremented when read

    /**
     * Kept only as a local reference: write sends entityId instead, so after read this still holds
     * whatever was last set or copied.
     */
    private Entity entity;

    /**
     * Holds a rotation, force or direction, depending on the type. FORCE pairs it with velocity,
     * while TURN sends rotSpeed and leaves this unsent.
     */
    public float[] vector = new float[3]; // rotation, force

    public float[] velocity = new float[3]; // velocity vector

    public long eventTime; // when the event happened

    /**
     * Only STOP_MOVEMENT writes and reads this flag.
     */
    public boolean stopped;

    public boolean enabled;

    /**
     * Owned by this event and never handed out. setParams and getParams go through copyInto, so a
     * caller cannot change it by holding a reference.
     */
    private PhysicsParams params = new PhysicsParams();

    // Speed of rotation, used with the TURN event
    public float rotSpeed;

    // acknowledgement time; cleared whenever the type is set
    public long ackTime;

    // the name of the animation to be played
    public String animName;

    // whether the animation sequence loops
    public boolean loop;

    /**
     * Filled by setEntity. Sent only for UPDATE, FIXED_ROTATION and SLERP_ROTATION.
     */
    public int cellId;

    public float[] position = new float[3];

    public int slerpSpeed;

    /**
     * Sent in every header. It is set only by setEntity, read or a copy.
     */
    private int entityId;

    // Method of motion when continuous movement in a direction
    public byte moveType;

    /**
     * Creates an empty <code>PhysicsEvent</code> object.
     * 
     * @param reliable
     *            Defines if this update event needs to be sent reliably or
     *            not.
     */
    public PhysicsEvent(boolean reliable) {
        super((short) 2, reliable);
    }

    public final byte getPhysicsType() {
        return physicsType;
    }

    /**
     * A new type clears the acknowledgement time, so a reused event does not keep the ack time
     * that belonged to its previous type.
     */
    public final void setType(byte type) {
        ackTime = 0;
        physicsType = type;
    }

    /**
     * Copies in three tiers that follow write. The header fields are copied for every type. The
     * animation name and loop flag are copied only for the animation types. Every other type gets
     * the vectors and flags, plus extras per type. Fields outside the chosen tier keep their old
     * values, and the entity is shared by reference, not duplicated.
     */
    public final void copyFrom(PhysicsEvent e) {

        physicsType = e.physicsType;
        sequence = e.sequence;
        eventTime = e.eventTime;
        entity = e.entity;
        entityId = e.entityId;
        moveType = e.moveType;
        rotSpeed = e.rotSpeed;
        ackTime = e.ackTime;

        // ANIM_RESET has no payload, so the header fields are all it needs.
        if (physicsType == PhysicsEvent.ANIM_RESET)
            return;

        if (physicsType == PhysicsEvent.ANIM_STATE || physicsType == PhysicsEvent.ANIM_SEQ) {
            animName = e.animName;
            loop = e.loop;
            return;
        }

        vector[0] = e.vector[0]; // speed, rotation, etc
        vector[1] = e.vector[1];
        vector[2] = e.vector[2];
        velocity[0] = e.velocity[0]; // velocity vector
        velocity[1] = e.velocity[1];
        velocity[2] = e.velocity[2];

        stopped = e.stopped;
        enabled = e.enabled;

        // Position and cellId are copied only for the types whose tail carries them. IMPULSE_FORCE
        // and PHYSICS_PARAMS copy the parameter values into this event's own params instead of
        // sharing the source object.
        switch (physicsType) {
        case PhysicsEvent.FIXED_ROTATION:
            position[0] = e.position[0];
            position[1] = e.position[1];
            position[2] = e.position[2];
            cellId = e.cellId;
            break;
        case PhysicsEvent.UPDATE:
            position[0] = e.position[0];
            position[1] = e.position[1];
            position[2] = e.position[2];
            cellId = e.cellId;
            break;
        case PhysicsEvent.SLERP_ROTATION:
            position[0] = e.position[0];
            position[1] = e.position[1];
            position[2] = e.position[2];
            cellId = e.cellId;
            slerpSpeed = e.slerpSpeed;
            break;
        case PhysicsEvent.IMPULSE_FORCE:
        case PhysicsEvent.PHYSICS_PARAMS:
            e.params.copyInto(params);
            break;
        }
    }

    /**
     * Copies the current <code>PhysicsEvent</code> to the given
     * <code>PhysicsEvent</code> object.
     * 
     * @param to
     *            The <code>PhysicsEvent</code> object to copy the data to.
     */
    public final void copyTo(PhysicsEvent to) {

        // Mirrors copyFrom with the roles swapped. When a type gains fields, both methods must
        // change in step or copies in one direction will lose data.
        to.physicsType = physicsType;
        to.sequence = sequence;
        to.eventTime = eventTime;
        to.entityId = entityId;
        to.entity = entity;
        to.moveType = moveType;
        to.rotSpeed = rotSpeed;
        to.ackTime = ackTime;

        if (physicsType == PhysicsEvent.ANIM_RESET)
            return;

        if (physicsType == PhysicsEvent.ANIM_STATE || physicsType == PhysicsEvent.ANIM_SEQ) {
            to.animName = animName;
            to.loop = loop;
            return;
        }

        to.vector[0] = vector[0]; // speed, rotation, etc
        to.vector[1] = vector[1];
        to.vector[2] = vector[2];
        to.velocity[0] = velocity[0]; // velocity vector
        to.velocity[1] = velocity[1];
        to.velocity[2] = velocity[2];

        to.stopped = stopped;
        to.enabled = enabled;

        switch (physicsType) {
        case PhysicsEvent.FIXED_ROTATION:
            to.position[0] = position[0];
            to.position[1] = position[1];
            to.position[2] = position[2];
            to.cellId = cellId;
            break;
        case PhysicsEvent.UPDATE:
            to.position[0] = position[0];
            to.position[1] = position[1];
            to.position[2] = position[2];
            to.cellId = cellId;
            break;
        case PhysicsEvent.SLERP_ROTATION:
            to.position[0] = position[0];
            to.position[1] = position[1];
            to.position[2] = position[2];
            to.cellId = cellId;
            to.slerpSpeed = slerpSpeed;
            break;
        case PhysicsEvent.IMPULSE_FORCE:
        case PhysicsEvent.PHYSICS_PARAMS:
            params.copyInto(to.params);
            break;
        }
    }

    /**
     * Sets the PhysicsParams
     * 
     * @param p
     *            The <code>PhysicsParams</code> parameters to use in the
     *            physics engine.
     */
    public final void setParams(PhysicsParams p) {
        // Copies p's values, so later changes to p do not reach this event. p must not be null.
        p.copyInto(params);
    }

    /**
     * Gets the PhysicsParams
     * 
     * @return The <code>PhysicsParams</code> that has been set for the physics
     *         engine.
     */
    public final PhysicsParams getParams(PhysicsParams result) {
        // Fills and returns the caller's object, which lets a caller reuse one instance across
        // many events. result must not be null.
        params.copyInto(result);
        return result;
    }

    public final Entity getEntity() {
        return entity;
    }

    /**
     * Caches the entity's id and cell so write can send them without the entity. If the entity
     * later moves to another cell, this event keeps the old cellId until setEntity is called
     * again. e must not be null.
     */
    public final void setEntity(Entity e) {
        entity = e;
        entityId = e.getEntityID();
        cellId = e.getCellID();
    }

    /**
     * Gets the size in bytes of this event.
     * 
     * @return The <code>int</code> size of the event.
     */
    public final int getType() {
        // Each case adds the bytes write emits after a 28-byte header. For example, FORCE is 28 +
        // 24 for two float triples + 1 for the enabled flag = 53. FIXED_ROTATION is 28 + 4 for the
        // cell + 24 + 1 = 57. SLERP_ROTATION adds 4 more for slerpSpeed, giving 61.
        switch (physicsType) {
        case PhysicsEvent.IMPULSE_FORCE:
            // header, params (112 - 28), move type, vector and enabled flag
            return 28 + (112 - 28) + 1 + 12 + 1;
        case PhysicsEvent.ROTATION:
        case PhysicsEvent.IMPULSE_CONTINUOUS:
        case PhysicsEvent.TURN:
            return 41;
        case PhysicsEvent.FORCE:
            return 53;
        case PhysicsEvent.FIXED_ROTATION:
            return 57;
        case PhysicsEvent.STOP_MOVEMENT:
            return 29;
        case PhysicsEvent.UPDATE:
            // header, cell and position, params (112 - 28), move type, vector and enabled flag
            return 28 + 16 + (112 - 28) + 1 + 12 + 1;
        // animName must be set, or length() throws. The count is in characters: the name "walk"
        // gives 28 + 4 + 2 = 34.
        case PhysicsEvent.ANIM_STATE:
            // extra 2 because writeUTF writes extra 2 bytes for length
            return 28 + animName.length() + 2;
        case PhysicsEvent.ANIM_SEQ:
            // extra 2 because writeUTF writes extra 2 bytes for length, plus 1 for loop
            return 28 + animName.length() + 2 + 1;
        case PhysicsEvent.ANIM_RESET:
            return 28;
        case PhysicsEvent.SLERP_ROTATION:
            return 61;
        case PhysicsEvent.PHYSICS_PARAMS:
            return 112;
        }
        // Types without a case, such as the release and stop-rotation types, report the header
        // size alone.
        return 28;
    }

    /**
     * Sends the <code>PhysicsEvent</code> onto another machine using the given
     * <code>DataOutputStream</code>.
     * 
     * @param outputStream
     *            The <code>DataOutputStream</code> to send the event via.
     * @throws IOException
     *             Thrown if there are any problems writing out the data.
     */
    public final void write(DataOutputStream outputStream) throws IOException {

        super.write(outputStream);

        // write(int) emits only the low 8 bits of its argument, so the type and the sequence take
        // one byte each.
        outputStream.write(physicsType);
        outputStream.write(sequence);
        outputStream.writeInt(entityId);
        outputStream.writeLong(eventTime);
        outputStream.writeLong(ackTime);

        // The cases fall through on purpose. UPDATE writes the cell and position, then the params,
        // then the moveType, vector and enabled tail. IMPULSE_FORCE enters at the params. ROTATION
        // and IMPULSE_CONTINUOUS write only the tail. read follows the same order field by field,
        // so any change here must be repeated there.
        switch (physicsType) {
        case PhysicsEvent.UPDATE:
            outputStream.writeInt(cellId);
            outputStream.writeFloat(position[0]);
            outputStream.writeFloat(position[1]);
            outputStream.writeFloat(position[2]);
            // do not break; the params and vector follow
        case PhysicsEvent.IMPULSE_FORCE:
            params.write(outputStream);
            // do not break; this vector needs to written out too
        case PhysicsEvent.ROTATION:
        case PhysicsEvent.IMPULSE_CONTINUOUS:
            outputStream.write(moveType);
            outputStream.writeFloat(vector[0]);
            outputStream.writeFloat(vector[1]);
            outputStream.writeFloat(vector[2]);
            outputStream.writeBoolean(enabled);
            break;
        case PhysicsEvent.FORCE:
            // this is the force vector
            outputStream.writeFloat(vector[0]);
            outputStream.writeFloat(vector[1]);
            outputStream.writeFloat(vector[2]);
            // this is the velocity vector
            outputStream.writeFloat(velocity[0]);
            outputStream.writeFloat(velocity[1]);
            outputStream.writeFloat(velocity[2]);
            outputStream.writeBoolean(enabled);
            break;
        case PhysicsEvent.FIXED_ROTATION:
            outputStream.writeInt(cellId);
            outputStream.writeFloat(vector[0]);
            outputStream.writeFloat(vector[1]);
            outputStream.writeFloat(vector[2]);
            outputStream.writeFloat(position[0]);
            outputStream.writeFloat(position[1]);
            outputStream.writeFloat(position[2]);
            outputStream.writeBoolean(enabled);
            break;
        case PhysicsEvent.STOP_MOVEMENT:
            outputStream.writeBoolean(stopped);
            break;
        case PhysicsEvent.ANIM_STATE:
            // writeUTF throws NullPointerException if animName is null, and it writes a 2-byte
            // length before the encoded name.
            outputStream.writeUTF(animName);
            break;
        case PhysicsEvent.ANIM_SEQ:
            outputStream.writeUTF(animName);
            outputStream.writeBoolean(loop);
            break;
        case PhysicsEvent.SLERP_ROTATION:
            outputStream.writeInt(cellId);
            outputStream.writeInt(slerpSpeed);
            outputStream.writeFloat(vector[0]);
            outputStream.writeFloat(vector[1]);
            outputStream.writeFloat(vector[2]);
            outputStream.writeFloat(position[0]);
            outputStream.writeFloat(position[1]);
            outputStream.writeFloat(position[2]);
            outputStream.writeBoolean(enabled);
            break;
        case PhysicsEvent.TURN:
            outputStream.write(moveType);
            outputStream.writeFloat(rotSpeed);
            outputStream.writeBoolean(enabled);
            break;
        case PhysicsEvent.PHYSICS_PARAMS:
            params.write(outputStream);
            break;
        // Types with no case send the header and nothing more.
        default: /* ignore */
            break;
        }
    }

    /**
     * Reads in and the detail of this <code>PhysicsEvent</code> from the given
     * <code>DataInputStream</code>
     * 
     * @param inputStream
     *            The <code>DataInputStream</code> to read the event from.
     * @throws IOException
     *             Thrown if there is a problem reading the data.
     */
    public final void read(DataInputStream inputStream) throws IOException {

        super.read(inputStream);

        // read() returns an int, and the cast keeps the low 8 bits that write produced. At end of
        // stream it returns -1, which becomes type -1 and matches no case below.
        physicsType = (byte) inputStream.read();
        sequence = (byte) inputStream.read();
        sequence++; // bump sequence number
        entityId = inputStream.readInt();
        eventTime = inputStream.readLong();
        ackTime = inputStream.readLong();

        // The order here must match write exactly, including the fall-through from UPDATE into the
        // params and then the shared tail.
        switch (physicsType) {
        case PhysicsEvent.UPDATE:
            cellId = inputStream.readInt();
            position[0] = inputStream.readFloat();
            position[1] = inputStream.readFloat();
            position[2] = inputStream.readFloat();
            // do not break;
        case PhysicsEvent.IMPULSE_FORCE:
            params.read(inputStream);
            // do not break;
        case PhysicsEvent.ROTATION:
        case PhysicsEvent.IMPULSE_CONTINUOUS:
            moveType = (byte) inputStream.read();
            vector[0] = inputStream.readFloat();
            vector[1] = inputStream.readFloat();
            vector[2] = inputStream.readFloat();
            enabled = inputStream.readBoolean();
            break;
        case PhysicsEvent.FORCE:
            // read in the force vector
            vector[0] = inputStream.readFloat();
            vector[1] = inputStream.readFloat();
            vector[2] = inputStream.readFloat();
            // read the velocity vector
            velocity[0] = inputStream.readFloat();
            velocity[1] = inputStream.readFloat();
            velocity[2] = inputStream.readFloat();
            enabled = inputStream.readBoolean();
            break;
        case PhysicsEvent.FIXED_ROTATION:
            cellId = inputStream.readInt();
            vector[0] = inputStream.readFloat();
            vector[1] = inputStream.readFloat();
            vector[2] = inputStream.readFloat();
            position[0] = inputStream.readFloat();
            position[1] = inputStream.readFloat();
            position[2] = inputStream.readFloat();
            enabled = inputStream.readBoolean();
            break;
        case PhysicsEvent.STOP_MOVEMENT:
            stopped = inputStream.readBoolean();
            break;
        case PhysicsEvent.ANIM_STATE:
            animName = inputStream.readUTF();
            break;
        case PhysicsEvent.ANIM_SEQ:
            animName = inputStream.readUTF();
            loop = inputStream.readBoolean();
            break;
        case PhysicsEvent.SLERP_ROTATION:
            cellId = inputStream.readInt();
            slerpSpeed = inputStream.readInt();
            vector[0] = inputStream.readFloat();
            vector[1] = inputStream.readFloat();
            vector[2] = inputStream.readFloat();
            position[0] = inputStream.readFloat();
            position[1] = inputStream.readFloat();
            position[2] = inputStream.readFloat();
            enabled = inputStream.readBoolean();
            break;
        case PhysicsEvent.TURN:
            moveType = (byte) inputStream.read();
            rotSpeed = inputStream.readFloat();
            enabled = inputStream.readBoolean();
            break;
        case PhysicsEvent.PHYSICS_PARAMS:
            params.read(inputStream);
            break;
        // Fields outside this type's tail are not touched, so a reused event can still hold
        // vectors or positions from an earlier message.
        default:
            break;
        }
    }

    /**
     * Builds and returns a string representation of this
     * <code>PhysicsEvent</code>
     * 
     * @return A <code>String</code> representation of this
     *         <code>PhysicsEvent</code>
     */
    @Override
    public String toString() {
        // Prints only the fields that matter for the type, then appends eventTime for every type.
        String s = "PhysicsEvent:  type = ";

        switch (physicsType) {
        case PhysicsEvent.ANIM_RESET:
            s += "ANIM_RESET ";
            break;
        case PhysicsEvent.ANIM_SEQ:
            s += "ANIM_SEQ " + animName + "  " + loop;
            break;
        case PhysicsEvent.ANIM_STATE:
            s += "ANIM_STATE " + animName;
            break;
        case PhysicsEvent.FIXED_ROTATION:
            s = s + "FIXED_ROTATION " + " rot:" + vector[0] + "," + vector[1]
                    + "," + vector[2];
            break;
        case PhysicsEvent.STOP_ROTATION:
            s += "STOP_ROTATION";
            break;
        case PhysicsEvent.ROTATION:
            s = s + "ROTATION " + " rot:" + vector[0] + "," + vector[1] + ","
                    + vector[2];
            break;
        case PhysicsEvent.IMPULSE_CONTINUOUS:
            s = s + "IMPULSE_CONTINUOUS " + " moveType: " + moveType;
            break;
        case PhysicsEvent.RELEASE_X:
            s += "RELEASE_X";
            break;
        case PhysicsEvent.RELEASE_Y:
            s += "RELEASE_Y";
            break;
        case PhysicsEvent.RELEASE_Z:
            s += "RELEASE_Z";
            break;
        case PhysicsEvent.FORCE:
            s = s + "FORCE " + " force:" + vector[0] + "," + vector[1] + ","
                    + vector[2];
            s = s + " velocity:" + velocity[0] + "," + velocity[1] + ","
                    + velocity[2];
            break;
        case PhysicsEvent.TURN:
            s = s + "TURN " + " rotSpeed: " + rotSpeed;
            s = s + " moveType: " + moveType;
            break;
        case PhysicsEvent.IMPULSE_FORCE:
            s = s + "IMPULSE_FORCE" + " force:" + vector[0] + "," + vector[1]
                    + "," + vector[2];
            break;
        case PhysicsEvent.PHYSICS_PARAMS:
            s += "PHYSICS_PARAMS ";
            break;
        case PhysicsEvent.STOP_MOVEMENT:
            s += "STOP_MOVEMENT";
            break;
        case PhysicsEvent.UPDATE:
            s = s + "UPDATE " + "Cell:" + cellId;
            s = s + " pos:" + position[0] + "," + position[1] + ","
                    + position[2];
            break;
        case PhysicsEvent.SLERP_ROTATION:
            s = s + "SLERP_ROTATION " + " slerpSpeed: " + slerpSpeed;
            s = s + " rot:" + vector[0] + "," + vector[1] + "," + vector[2];
            break;
        // TYPE_15, TYPE_99 through TYPE_103 and any unexpected byte land here, and the raw type
        // value is printed.
        default:
            s = s + "** UNKOWN PhysicsEvent type = " + physicsType;
            break;
        }
        s = s + " eventTime=" + eventTime;
        return s;
    }
}
