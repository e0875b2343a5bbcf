/*
 * Holds one skeleton bone: its id, name, rest transform, per-frame animation channels, skin
 * weights and child bones, with a depth-first search by name.
 */
package muse.util.ase;

import java.util.ArrayList;
import java.util.List;

import muse.math.SrtTransform;

public class Bone2 {
    public int id;
    public String name;
    public SrtTransform transform;

    /**
     * Each channel is indexed by frame, then by axis 0 to 2 for X, Y and Z.
     */
    public float[][] scales;
    public float[][] rotations;
    public float[][] translations;

    public int[] scaleKeys;
    public int[] rotationKeys;
    public int[] translationKeys;

    /**
     * Parallel arrays: weights[j] applies to vertex vertexIndices[j].
     */
    public int[] vertexIndices;
    public float[] weights;
    
    public final List children = new ArrayList();
    
    public String getName() {
        return name;
    }

    /**
     * Checks this bone first, then each child subtree in order, so the first pre-order match wins;
     * null when none matches.
     */
    public Bone2 findChild(String name) {
        if (this.name.equals(name))
            return this;

        for (int i = 0; i < children.size(); i++) {
            Bone2 child = ((Bone2) children.get(i)).findChild(name);
            if (child != null)
                return child;
        }
        return null;
    }

    public String toString() {
        return "id=" + id + " name=" + name + " rotations=" + rotations + " scales=" + scales + " translations=" + translations
            + " vertices=" + vertexIndices + " weights=" + weights;
    }
}
