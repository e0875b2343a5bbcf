/*
 * Named tree node holding triangle groups and child nodes; both arrays start null.
 */
package muse.editor.block;

public class SceneNode
{
    public String name;
    public TriGroup[] groups;
    public SceneNode[] children;

    public SceneNode(String _name)
    {
        name = _name;
    }
}
