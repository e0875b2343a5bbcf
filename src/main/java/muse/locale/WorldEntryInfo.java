/*
 * Describes one entity placed in the world: its name, position, rotation, cell name and type.
 * Package-private setters and a binary write/read pair support persistence. Getters copy the
 * vectors into caller arrays, and setters and the constructor copy three components from the given
 * arrays, so no vector array is shared with callers. read must see the fields in the exact order
 * write produced them.
 */
package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.util.DebugLog;

public class WorldEntryInfo {

    private String name;
    private float[] position = new float[3];
    private float[] rotation = new float[3];
    private String cell;
    private int type;

    public WorldEntryInfo() {}

    /**
     * Copies the first three elements of pos and rot, so both need at least three; later changes
     * to them do not reach this object.
     */
    public WorldEntryInfo(String eName, float[] pos, float[] rot, String cellName, int eType) {
        name = eName;

        position[0] = pos[0];
        position[1] = pos[1];
        position[2] = pos[2];

        rotation[0] = rot[0];
        rotation[1] = rot[1];
        rotation[2] = rot[2];

        cell = cellName;
        type = eType;
    }

    public final String getName() {
        return name;
    }

    final void setName(String name) {
        this.name = name;
    }

    /**
     * outPos must hold three elements; it is filled and returned so the call can be nested.
     */
    public final float[] getPosition(float[] outPos) {
        outPos[0] = position[0];
        outPos[1] = position[1];
        outPos[2] = position[2];

        return outPos;
    }

    /**
     * Copies three components, so the caller keeps its pos array.
     */
    final void setPosition(float[] pos) {
        position[0] = pos[0];
        position[1] = pos[1];
        position[2] = pos[2];
    }

    public final float[] getRotation(float[] outRot) {
        outRot[0] = rotation[0];
        outRot[1] = rotation[1];
        outRot[2] = rotation[2];

        return outRot;
    }

    final void setRotation(float[] rot) {
        rotation[0] = rot[0];
        rotation[1] = rot[1];
        rotation[2] = rot[2];
    }

    public final String getCell() {
        return cell;
    }

    final void setCell(String cell) {
        this.cell = cell;
    }

    public final int getType() {
        return type;
    }

    final void setType(int type) {
        this.type = type;
    }

    /**
     * Format: UTF name, 3 position floats, 3 rotation floats, UTF cell, int type. IOExceptions are
     * logged and rethrown. A null name or cell makes writeUTF throw NullPointerException, which
     * this catch does not handle.
     */
    final void write(DataOutputStream out) throws IOException {
        try {
            out.writeUTF(name);
            writeFloats(out, position);
            writeFloats(out, rotation);
            out.writeUTF(cell);
            out.writeInt(type);
        }
        catch (IOException e) {
            DebugLog.warn("WorldEntryInfo - write error: " + e);
            throw e;
        }
    }

    /**
     * Reads fields in write's order. An IOException inside the float reads is swallowed by
     * readFloats, so only failures on the name, cell or type reach this catch, which logs and
     * rethrows.
     */
    final void read(DataInputStream in) throws IOException {
        try {
            name = in.readUTF();
            readFloats(in, position);
            readFloats(in, rotation);
            cell = in.readUTF();
            type = in.readInt();
        }
        catch (IOException e) {
            DebugLog.warn("WorldEntryInfo - read error: " + e);
            throw e;
        }
    }

    /**
     * Passes IOExceptions on to the caller's catch. readFloats swallows them instead.
     */
    private void writeFloats(DataOutputStream out, float[] matrix) throws IOException {
        try {
            for (int i = 0; i < matrix.length; i++) {
                out.writeFloat(matrix[i]);
            }
        }
        catch (IOException e) {
            throw e;
        }
    }

    /**
     * On an IOException the loop stops silently, keeping the values read so far and leaving later
     * elements as they were.
     */
    private void readFloats(DataInputStream in, float[] matrix) {
        try {
            for (int i = 0; i < matrix.length; i++) {
                matrix[i] = in.readFloat();
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * Writes each int in index order; an IOException ends the loop and is not reported.
     */
    private void writeInts(DataOutputStream out, int[] matrix) {
        try {
            for (int i = 0; i < matrix.length; i++) {
                out.writeInt(matrix[i]);
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * Fills matrix in index order; an IOException stops the loop silently, as in readFloats.
     */
    private void readInts(DataInputStream in, int[] matrix) {
        try {
            for (int i = 0; i < matrix.length; i++) {
                matrix[i] = in.readInt();
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * A null name or cell prints as "null" through string concatenation.
     */
    public final String toString() {
        return "Name: " + name + " pos: " + position[0] + "," + position[1] + "," + position[2] +
        " rot: " + rotation[0] + "," + rotation[1] + "," + rotation[2] + " cell: " + cell +
        " type: " + type;
    }
}
