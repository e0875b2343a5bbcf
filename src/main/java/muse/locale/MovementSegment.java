/*
 * Holds a start position plus the horizontal forward direction, right direction and length of a
 * move from a start point to an end point. setSegment computes them, at construction or again
 * later, and the getters copy them out.
 */
package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.math.Vector3;

public class MovementSegment {
    private float[] startPos = new float[3];
    private float length;
    private Vector3 forwardDir = new Vector3();
    private Vector3 rightDir = new Vector3();
    private float[] tmpVector = new float[3];

    public MovementSegment(float[] start, float[] end) {
        this.setSegment(start, end);
    }

    /**
     * Heights are passed as 0, so only the X and Z offsets count. length is read before
     * normalizing, and rightDir is turned -90 degrees about Y after copyTo, so both directions end
     * up normalized.
     */
    public void setSegment(float[] start, float[] end) {
        this.startPos[0] = start[0];
        this.startPos[1] = start[1];
        this.startPos[2] = start[2];
        this.forwardDir.setBetween(start[0], 0.0F, start[2], end[0], 0.0F, end[2]);
        this.length = this.forwardDir.length();
        this.rightDir.copyTo(this.forwardDir);
        this.rightDir.rotateY(-90.0F);
        this.forwardDir.normalize();
        this.rightDir.normalize();
    }

    /**
     * Getters copy into caller arrays of at least three elements.
     */
    public void getStartPos(float[] result) {
        result[0] = this.startPos[0];
        result[1] = this.startPos[1];
        result[2] = this.startPos[2];
    }

    public float getLength() {
        return this.length;
    }

    public void getForward(float[] result) {
        this.forwardDir.toFloats(result);
    }

    public void getRight(float[] result) {
        this.rightDir.toFloats(result);
    }

    public void readFrom(DataInputStream stream, short s) throws IOException {
    }

    public void writeTo(DataOutputStream stream, short s) throws IOException {
    }

    /**
     * Reuses tmpVector as scratch for both directions.
     */
    public String toString() {
        String text = "startPos: " + this.startPos[0] + ", " + this.startPos[1] + ", " + this.startPos[2] + " length: " + this.length;
        this.forwardDir.toFloats(this.tmpVector);
        text = text + " forwardVector: " + this.tmpVector[0] + ", " + this.tmpVector[1] + ", " + this.tmpVector[2];
        this.rightDir.toFloats(this.tmpVector);
        text = text + " rightVector: " + this.tmpVector[0] + ", " + this.tmpVector[1] + ", " + this.tmpVector[2];
        return text;
    }
}
