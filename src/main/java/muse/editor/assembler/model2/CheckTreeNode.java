/*
 * Wraps a LayoutNode as a mutable Swing tree node whose allows-children flag is held by a
 * JCheckBox, so ticking the box and the flag are the same state. The node keeps its own children
 * vector and its own parent link (parent2), and the insert, remove, path, root and enumeration
 * code all walk those links rather than the wrapped node's. setAllowsChildren pushes the flag to
 * the checkbox, the superclass and the wrapped node together. countNodes drains the depth-first
 * enumeration to size this node's subtree.
 */
package muse.editor.assembler.model2;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.LayoutNode;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.util.DebugLog;

public class CheckTreeNode extends LayoutNode implements MutableTreeNode, TreeNode
{
	
	JCheckBox checkBox;
	private MutableTreeNode parent2;

	private LayoutNode wrapped;

	public CheckTreeNode( LayoutNode wrappedNode )
	{
		init( wrappedNode );
	}

	private void init( LayoutNode wrappedNode )
	{
		this.wrapped = wrappedNode;

		// Starts with an empty child list of capacity 4 that grows by 4; the wrapped node's
		// children are not copied.
		children = new Vector<>( 4, 4 );
		setUserObject(wrappedNode.getUserObject());
		// The checkbox must exist before setAllowsChildren runs below, because that call selects
		// it.
		checkBox = new JCheckBox( wrappedNode.getDisplayName() );

		// Copies the wrapped flag into the checkbox and also writes it back to the wrapped node.
		this.setAllowsChildren(wrappedNode.isAllowsChildren());
		// A node whose wrapped node disallows children gets a disabled box, so the user cannot
		// tick it on.
		if (wrappedNode.isAllowsChildren())
		{
			checkBox.setEnabled( true );
		}
		else
		{
			checkBox.setEnabled( false );
		}
		checkBox.setOpaque( false ); // Else checkbox background would be white
		                                 // everywhere.
	}

	/**
	 * Appends at the end and points the child's parent2 here; the child is not taken out of any
	 * earlier parent's list.
	 */
	public void addChild2(CheckTreeNode node)
	{
		children.add(node);
		node.setParent(this);
	}

	/**
	 * Clears the child's parent link as well, so removeFromParent followed by getParent gives
	 * null.
	 */
	public void remove(MutableTreeNode aChild)
	{
		children.remove(aChild);
		aChild.setParent(null);
	}

	public void removeChild(CheckTreeNode node)
	{
		this.remove(node);
	}

	
	
	
	
    /**
     * Only records the link; neither parent's children list is changed here.
     */
    public void setParent(MutableTreeNode newParent) {
        this.parent2 = newParent;
    }

    /**
     * Delegates to the parent's remove, which both drops this node from its list and nulls
     * parent2.
     */
    public void removeFromParent()
    {
        if (parent2 != null) {
            parent2.remove(this);
        }
    }

    public void insert(MutableTreeNode newChild, int childIndex) {
        // childIndex must lie in 0..size, otherwise Vector throws ArrayIndexOutOfBoundsException.
        children.insertElementAt(newChild, childIndex);
        newChild.setParent(this);
    }


	public Enumeration children()
	{
		return children.elements();
	}
	
	public int getIndex(TreeNode child)
	{
		return -1;
	
	}

	public CheckTreeNode findChild( String nodeName )
    {
        return null;
    }

	public String toString()
	{
		return getDisplayName();
	}

	public String getDisplayName()
	{
		// A null user object marks the root and shows "ROOT"; volumes and portals show getName4,
		// other types "UNKNOWN", and a user object that is not an AssemblerObject throws
		// ClassCastException.
		Object userObject = getUserObject();

		if (userObject == null)
			return "ROOT";
		else
		{
			AssemblerObject aobj = (AssemblerObject)userObject;
			switch (aobj.getType())
			{
				case AssemblerObject.TYPE_VOLUME:
					return aobj.getName4();
				case AssemblerObject.TYPE_PORTAL:
					return aobj.getName4();
				default:
					return "UNKNOWN";
			}
		}			
	}

	public String getToolTip()
	{
		return null;
	}

	public JCheckBox getCheckBox()
	{
		return checkBox;
	}

	/**
	 * Reads the checkbox directly, so a user toggle takes effect here at once, while the
	 * superclass and wrapped flags change only through setAllowsChildren.
	 */
	public boolean isAllowsChildren()
	{
		return checkBox.isSelected();
	}

	public void setAllowsChildren( boolean allows )
	{
		checkBox.setSelected( allows );
		super.setAllowsChildren(allows);
		getWrapped().setAllowsChildren(allows);
	}

	private final AssemblerObject findMasterObject(byte type, final String filename, final Vector masterVector )
	{
		try
		{
        int i;
        for ( i=0; i<masterVector.size(); i++)
        {
			switch (type)
			{
				case AssemblerObject.TYPE_VOLUME:
                    if ( ((Volume)masterVector.elementAt(i)).getName4().equals( filename ) )
                        return ((Volume)masterVector.elementAt(i));
					break;
                case AssemblerObject.TYPE_PORTAL:
					if ( ((Portal)masterVector.elementAt(i)).getName4().equals( filename ) )
						return ((Portal)masterVector.elementAt(i));
					break;
                default:
                    return null;
            }
		}
		}
		catch (Exception e)
		{
			DebugLog.warnWithException( "findMasterObject: Exception - " + filename + " type: " + type, e  );
		}

    return null;    
	}

    public TreeNode getParent()
    {
        return parent2;
    }
    public TreeNode getChildAt(int childIndex)
    {
        return (TreeNode)children.elementAt(childIndex);
    }

    /**
     * Recurses up parent2; any parent that is not a CheckTreeNode throws ClassCastException.
     */
    public CheckTreeNode getRoot()
    {
        if (parent2 == null)
            return this;
        else
            return ((CheckTreeNode)parent2).getRoot();
    }

    /**
     * Returns the path from the root down to this CheckTreeNode, including
     * this node as the last element.
     */
    public TreeNode[] getPath() {
        return buildPath(this, 0);
    }

    /**
     * Depth grows by one per step up; at the null above the root an array of that depth is
     * allocated, and on the way back each node goes to length minus its depth. For root R, child
     * A, node N: calls reach depth 3, so R lands at 0, A at 1, N at 2.
     */
    protected TreeNode[] buildPath(TreeNode aNode, int depthToRoot)
    {
        TreeNode[]  path;

        if (aNode == null) {
            if (depthToRoot == 0) {
                return null;
            } else {
                path = new TreeNode[depthToRoot];
            }
        } else {
            path = buildPath(aNode.getParent(), ++depthToRoot);
            path[path.length - depthToRoot] = aNode;
        }
        return path;
    }

    /** A shared empty enumeration */
    public static final Enumeration	emptyEnumeration = new Enumeration() {
        public boolean hasMoreElements() { return false; }
        public Object nextElement() {
            throw new NoSuchElementException("No more elements");
        }
    };
    
    
    public Enumeration preorderEnumeration() {
        return new DepthFirstEnumeration(this);
    }
    
            
   /** An enumeration that traverses the tree in depth first order. */
    class DepthFirstEnumeration implements Enumeration {
        /** Current node being enumerated */
        protected TreeNode	node;
        /** Enumeration of the children of the current node */
        protected Enumeration	childEnumeration;
        /** Current enumeration of descendents of current node */ 
        protected Enumeration	currentEnumeration;
		/**
		 * Starting with the empty enumeration makes the first nextElement move straight on to the
		 * first child.
		 */
		protected DepthFirstEnumeration(TreeNode root) {
            this.node = root;
            this.childEnumeration = root.children();
            this.currentEnumeration = emptyEnumeration;
        }
        
		public boolean hasMoreElements() {
            return (node != null);
        }
        
        /**
         * Drains the current child's whole subtree, then builds a nested enumeration for the next
         * child, and returns the node itself last, nulling it to end iteration. For node N with
         * leaf children A and B the order is A, B, N.
         */
        public Object nextElement() {
            Object retval;

            if (currentEnumeration.hasMoreElements()) {
                retval = currentEnumeration.nextElement();
            } else if (childEnumeration.hasMoreElements()) {
                currentEnumeration = new DepthFirstEnumeration((TreeNode)childEnumeration.nextElement());
                retval = currentEnumeration.nextElement();
            } else {
                retval = node;
                node = null;
            }

            return retval;
        }
    }

    public LayoutNode getWrapped()
	{
		return wrapped;
	}

	/**
	 * Counts this node plus every descendant; a lone leaf gives 1.
	 */
	public int countNodes()
	{
		int count = 0;
		getRoot();
		Enumeration it = preorderEnumeration();
		while (it.hasMoreElements())
		{
			count++;
			it.nextElement();
		}
		return count;
	}

}
