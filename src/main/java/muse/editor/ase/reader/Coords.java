/*
 * Plain holder pairing a name with flat float positions.
 */
package muse.editor.ase.reader;

public class Coords {
    public String name;
    public float[] positions;
}
