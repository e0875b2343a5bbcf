package muse.editor.block;

import java.io.IOException;
import java.util.Vector;

/**
 * Interface definition for types of objects that may be contained in a MUSE scene file.
 */
public interface SceneObject
{
    /**
     * Returns the name of this scene object.
     * 
     * @return The name of this scene object.
     */
    public abstract String getName();

    /**
     * Returns the integer enumeration describing the type of this scene object.
     * @return The integer enumeration describing the type of this scene object.
     */
    public abstract int getTypeCode();

    /**
     * Returns the node of this scene object.
     * 
     * @return The node of this scene object.
     */
    public abstract SceneNode getNode();

    /**
     * Returns sub-items for this object.
     * 
     * @return Sub-items for this object.
     */
    public abstract Vector getPolygons();

    /**
     * Returns lights from the scene file.
     * 
     * @return Lights contained in this scene object.
     */
    public abstract Vector getLights();

    /**
     * Returns the materials of this scene object.
     * 
     * @return Materials of this scene object.
     */
    public abstract Vector getMaterials();

    /**
     * Returns the bounds of this scene object.
     * 
     * @return The bounds of this scene object.
     */
    public abstract LocaleInfo getBounds();

    /**
     * Returns a list of the TriGroups.
     * 
     * @return The TriGroups.
     */
    public abstract Vector getTriGroups();

    /**
     * Sets the material index to the specified value.
     * 
     * @param value - The material index to set.
     */
    public abstract void setMaterialIndex(int value);

    /**
     * Writes this node to its originating file.
     * 
     * @exception IOException - Passed along from the underlying stream.
     */
    public abstract void write() throws IOException;
}
