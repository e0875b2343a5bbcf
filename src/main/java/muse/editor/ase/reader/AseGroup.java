/*
 * Holds a named tree of groups, each with its own brush list; both Vectors are created on first
 * add, so either stays null until then.
 */
package muse.editor.ase.reader;

import java.util.Vector;

public class AseGroup {
    public String name;
    public Vector children;
    public Vector brushes;

    public AseGroup(String name) {
        this.name = name;
    }

    public void addChild(AseGroup child) {
        if (children==null) children = new Vector();
        children.add(child);
    }
    public void addBrush(BrushData brush) {
        if (brushes==null) brushes = new Vector();
        brushes.add(brush);
    }
}
