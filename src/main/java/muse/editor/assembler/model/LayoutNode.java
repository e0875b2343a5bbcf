package muse.editor.assembler.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import muse.util.DebugLog;

/**
 * A <code>LayoutNode</code> object is a node of the cell/portal visibility
 * tree that is read from and written to an assembler file.
 */
public class LayoutNode
{
   /**
    * An enumeration that is always empty.
    */
   public final static Enumeration EMPTY_ENUMERATION = new Enumeration()
   {
      public boolean hasMoreElements() { return false; }
      public Object nextElement() { throw new NoSuchElementException("No more elements"); }
   };

   /**
    * Creates a root node.
    */
   public LayoutNode()
   {
      super();
      initialize( "ROOT", null ); 
   }

   public LayoutNode( Volume userObject )
   {
      super();
      initialize( userObject.getName4(), userObject );
   }

   public LayoutNode( Portal userObject )
   {
      super();
      initialize( userObject.getName4(), userObject );
   }

   /**
    * Initializes the receiver.
    */
   private void initialize(String displayName, Object userObject)
   {
      // Every node starts out allowing children. The display name argument is not stored, because
      // getDisplayName derives the name from the user object on each call.
      allowsChildren = true;
      children = new Vector(4, 4);
      setUserObject( userObject );
   }

   /**
    * Sets the user object for this node.  Can be <code>null</code>.
    */
   public void setUserObject(Object userObject)
   {
       this.userObject = userObject;
   }

   public Object getUserObject()
   {
      return this.userObject;
   }

   /**
    * Returns the number of children nodes.
    */
   public int getChildCount()
   {
      return children.size();
   }
	
   /**
    * Returns 'true' if this node is a 'leaf' node, i.e. the receiver has no child nodes.
    */
   public boolean isLeaf()
   {
      if (children == null || getChildCount() == 0)
         return true;
      else
         return false;
   }

   /**
    * Returns if this node is allowed to have children.
    */
   public boolean getAllowsChildren()
   {
      if (isAllowsChildren())
         return true;
      else
         return false;
   }

   /**
    * Appends <code>child</code> to the receiver's children.
    * <code>child</code> will be messaged with <code>setParent2(this)</code>.
    */
   public void addChild(LayoutNode child)
   {
      children.add(child);
      // Only the parent link is set here. The child stays in any other node's list, so moving a
      // node needs removeChild on the old parent first.
      child.setParent2(this);
   }

   /**
    * Sets the parent of the receiver to <code>newParent</code>.
    */
   public void setParent2(LayoutNode newParent)
   {
      parent = newParent;
   }

   /**
    * Removes <code>child</code> from the receiver.
    * <code>child</code> will be messaged with <code>setParent2(null)</code>.
    */
   public void removeChild(LayoutNode child)
   {
      // Vector.remove(Object) matches by equals, which LayoutNode does not override, so only this
      // very instance is removed. The parent link is cleared even if the node was not a child.
      children.remove(child);
      child.setParent2(null);
   }
	
   /**
    * Removes the child at <code>index</code> from the receiver.
    */
   public void remove(int index)
   {
      // The child is fetched first, so a bad index throws before any parent link is touched.
      LayoutNode child = (LayoutNode)children.elementAt(index);
      child.setParent2(null);
      children.remove(index);
   }
  
   /**
    * Removes all children from the receiver.
    */
   public void removeAllChildren()
   {
      children.removeAllElements();
   }

   /**
    * Inserts <code>child</code> at element <code>index</code> in the receiver's
    * children <code>Vector</code>.
    * 
    * Reparents <code>child</code> ignoring <code>isAllowsChildren()</code>.
    */
   public void insertChild(LayoutNode child, int index)
   {
      // index may range from 0 to getChildCount(); outside that range Vector throws
      // ArrayIndexOutOfBoundsException.
      children.insertElementAt(child, index);	
      child.setParent2(this);
   }

   /**
    * Is this a Cell?
    */
   public boolean isCell()
   {
      Object theUserObject = getUserObject();
      if ((theUserObject != null) && (theUserObject instanceof Volume))
         return true;
      return false;
   }

   /**
    * Is this a Portal?
    */
   public boolean isPortal()
   {
      Object theUserObject = getUserObject();
      if ((theUserObject != null) && (theUserObject instanceof Portal))
         return true;
      return false;
   }

   /**
    * Gets the <code>Cell</code> that this is associated with.
    * 
    * @return The <code>Cell</code> that is associated with the receiver.
    *         If Cell was not found return null.
    */
   public Volume getCell()
   {
      Volume result = null;
      
      Object theUserObject = getUserObject();
      if ((theUserObject != null) && (theUserObject instanceof Volume))
      {
         result = (Volume) theUserObject;
      }

     return result;
   }
   
   /**
    * Gets the <code>Portal</code> that this is associated with.
    * 
    * @return The <code>Portal</code> that is associated with the receiver.
    *         If Portal was not found return null.
    */
   public Portal getPortal()
   {
      Portal result = null;
      Object theUserObject = getUserObject();
      if (theUserObject != null && (theUserObject instanceof Portal))
      {
         result = (Portal) theUserObject;
      }
      return result;
   }

   /**
    * Returns the string that should be displayed, e.g. when the
    * JTree is using this object.
    */
   public String toString()
   {
      return getDisplayName();
   }

   /**
    * Returns the name used to display this object.
    */
   public String getDisplayName()
   {
      Object theUserObject = getUserObject();
      // A null user object, as on the root, shows as ROOT.
      if (theUserObject == null)
         return "ROOT";
      // Any user object that is not an AssemblerObject throws ClassCastException here. Codes 1 and
      // 2 are the ones findMaster reads as Volume and Portal; any other code shows as UNKNOWN.
      AssemblerObject aObject = (AssemblerObject) theUserObject;
      switch (aObject.getType())
      {
         case AssemblerObject.TYPE_VOLUME:
         case AssemblerObject.TYPE_PORTAL:
            return aObject.getName4();
      }
      return "UNKNOWN";
   }

   /**
    * Read in cell info from the passed-in file.  Return the text read
    * from the file.
    */
   public String read( BufferedReader in, Vector portals, Vector cells ) throws java.io.IOException
   {
      LayoutNode childNode = null;
      AssemblerObject theAObject = null;
      String node = new String("");

      // if cells is null then it is a portal list
      if (cells == null)
      {
         // In portal-list mode there is one portal name per line until a lone closing bracket.
         // Each line read, the closing bracket included, is appended to the returned text.
         String nextLine = in.readLine().trim();
         node += (nextLine + "\n");
         while (!nextLine.equals("}"))
         {
            if (nextLine.equals("{"))
            {
               // A nested bracket block belongs to the portal named on the line before it and is
               // read into that node recursively.
               node += (childNode.read( in, portals, null  ));
            }
            else if (nextLine == "}")
            {
               continue;
            }
            else
           {
               // looking for existing portal
               theAObject = findMaster( AssemblerObject.TYPE_PORTAL, nextLine, portals );
               // The name must equal a portal's getName4 exactly after trimming. An unknown name
               // aborts the whole read.
               if (theAObject == null)
               {
                  theAObject = null;
                  throw 
                     new java.io.IOException( "WACellNode.read(): could not link to any Portal: " +
                        nextLine );
               }

               childNode = new LayoutNode( (Portal) theAObject );
               addChild( childNode );
            }
            nextLine = in.readLine().trim();
            node += (nextLine + "\n");
         }
      }
      else
      {
         // begin processing for BSP cell
         String nextLine = in.readLine().trim();
         // The stream is expected at the name line, after the block's opening bracket and
         // blockType line. The text after the last ": " is kept, e.g. "name: cellA" gives "cellA";
         // a line without ": " is used whole.
         String blockTypeName = nextLine.substring(nextLine.lastIndexOf(": ") + 1).trim();

         // The returned text records this line as "cell: name", whatever label it had.
         node += ("cell: " + blockTypeName + "\n");

         // looking for a bsp Cell
         theAObject = findMaster( AssemblerObject.TYPE_VOLUME,
                                  blockTypeName, cells );
         if (theAObject == null)
         {
            theAObject = null;
            throw 
               new java.io.IOException( "WACellNode.read(): could not link to Cell: " +
                  blockTypeName );
         }
	
         childNode = new LayoutNode( (Volume) theAObject );
         addChild( childNode );
	
         nextLine = in.readLine().trim();
         // an optional "visibleCells:" line precedes the opening bracket
         if (nextLine.indexOf("visibleCells:") > -1)
            nextLine = in.readLine().trim();
         
         // A skipped visibleCells line is not added to the returned text.
         node += (nextLine + "\n");

         if (!nextLine.equals("{"))
         {
            theAObject = null;
            throw new java.io.IOException( "WACellNode.read(): No open bracket for blockType: " + blockTypeName );
         }
	
         // Reads the cell's portal list up to and including its closing bracket.
         node += (childNode.read( in, portals, null ));

         // The first bracket is used to end the visible cells enumeration above.
         // The second closing bracket is used to end the blockType section.
         nextLine = in.readLine().trim();
         if (!nextLine.equals("}"))
         {
            theAObject = null;
            throw 
               new java.io.IOException( "WACellNode.read(): No close bracket for blockType: " +
                                        blockTypeName + "\n" + nextLine );
         }
      }

      return node;
   }

   //=========================
   // Export code.
   //=========================   
   
   /**
    * Write out cell portal connections.
    */
   public void write( BufferedWriter out, int level ) throws IOException
   {
      // Level 0 is the root. Its children are written as cells, so each must hold a Volume.
      if (level ==0 )
      {
         for (int i=0; i< getChildCount(); i++)
         {
            LayoutNode cellNode = (LayoutNode)(children.elementAt(i));
            // A cell with no portal children produces no block at all.
            if ( cellNode.getChildCount() == 0)
                  continue;
            out.write("{");
            out.newLine();
            out.write("    blockType: CELL_VISIBILITY");
            out.newLine();
            out.write("    name: " + 
	                  cellNode.getCell().getName4() );
            out.newLine();
            out.write("    visibleCells:");
            out.newLine();
            // Level 1 writes the cell's bracketed portal list. The cell node prints no name of its
            // own because it is not a portal.
            cellNode.write(out, 1);
            out.write("}");
            out.newLine();
         }
      }
      else
      {
         // A node that disallows children writes nothing, not even its own name, and its parent's
         // loop below skips it as well.
         if (!isAllowsChildren())
            return;
         String spacer =  "    ";
         String indent = new String("");
         // Four spaces per level, e.g. level 2 indents by 8.
         for (int i=0; i<level; i++)
            indent+=spacer;

            if (isPortal())
            {
               out.write(indent + getPortal().getName4() );
               out.newLine();
            }

            boolean writeOpenBracket = false;
            int num = getChildCount();
            if (num > 0)
            {
               for (int i=0; i<num; i++)
               {
                  LayoutNode childNodeSet = (LayoutNode)(children.elementAt(i));
                  if (!childNodeSet.isAllowsChildren())
                     continue;

                  // The bracket opens only before the first writable child, so a node with no
                  // writable children emits no empty brackets.
                  if (!writeOpenBracket)
                  {
                     out.write(indent + "{");
                     out.newLine();
                     writeOpenBracket = true;
                  }
                  childNodeSet.write(out, level+1);
                  
               }

               // if we have written anything within this node
               if (writeOpenBracket)
               {
                  out.write(indent + "}");
                  out.newLine();
               } 
            } // end - if num > 0
      } // end - else for level processing
   }   // end write method

   /**
    * Returns the assembler object with the given name from the Vector.
    */
   private final AssemblerObject findMaster(
      byte type, String name, Vector objects )
   {
      int i = 0;
      try
      {
         for (i = 0; i < objects.size(); i++)
         {
            // Code 1 reads the list as Volume and code 2 as Portal. Any other code returns null at
            // the first element, and the first name match wins when names repeat.
            switch (type)
            {
               case AssemblerObject.TYPE_VOLUME:
                  if (((Volume) objects.elementAt(i)).getName4().equals(name))
                     return ((Volume) objects.elementAt(i));
                  break;
               case AssemblerObject.TYPE_PORTAL:
                  if (((Portal) objects.elementAt(i)).getName4().equals(name))
                     return ((Portal) objects.elementAt(i));
                  break;
               default:
                  return null;
            }
         }
      }
      catch (Exception e)
      {
         // A wrong element type, or a null element or element name, is logged and treated as not
         // found, which read then reports as an IOException.
         DebugLog.warnWithException( "findMasterObject: Exception - " + name +
                                   " type: " + type, e );
      }
      return null;
   }

   /**
    * Sets whether or not children are allowed.
    */
   public void setAllowsChildren( boolean allows )
   {
      allowsChildren = allows;
   }
   
   /**
    * Returns whether or not children are allowed.
    */
   public boolean isAllowsChildren()
   {
      return allowsChildren;
   }   
   
   protected Object userObject;
   private LayoutNode parent;
   protected Vector children;		/* Vector of our children */
   private boolean allowsChildren;

   /**
    * Returns an enumeration of the subtree rooted at the receiver,
    * each node coming after its children.
    */
   public Enumeration preorderEnumeration()
   {
      // Children come before their parent and the receiver comes last. For example, root R with
      // child C holding portal P yields P, C, R.
      return new ChildIterator(this);
   }
   
   /**
    * Returns the child at <code>index</code>.
    */
   public Object getChild( int index )
   {
      return children.elementAt(index);
   }

   /**
    * Compares toString values, that is display names. Returns the first match, or null when none
    * matches; childName must not be null.
    */
   public Object findChildByName(Object childName)
   {
      Object aChild = null;

      // Loop over all children.
      for (int i = 0; i < children.size(); i++)
      {
         // Get the child.
         aChild = getChild(i);

         // Compare names of object.
         if (aChild.toString().equals(childName.toString()))
            return aChild;
      }
      return null;
   }

   /**
    * Returns the parent of the receiver.
    */
   public final Object getParent2(LayoutNode node)
   {
      // The argument is not read. A null result means a root or a detached node.
      return parent;
   }

   /**
    * An Enumeration of a node and all of its descendants. 
    */
   class ChildIterator implements Enumeration
   {
      protected LayoutNode node;
      protected Enumeration childEnumeration;
      protected Enumeration currentEnumeration;
	
      /*
       * Call this constructor with the parent Node
       */
      protected ChildIterator(LayoutNode node)
      {
         super();
         this.node = node;
         childEnumeration = node.children.elements();
         // Starting empty makes the first call move straight on to the first child.
         currentEnumeration = EMPTY_ENUMERATION;
      }
	
      public boolean hasMoreElements()
      {
         // True until the receiver itself has been returned, which always happens last.
         return node != null;
      }
	
      public Object nextElement()
      {
         Object tempObject;
	
         if (currentEnumeration.hasMoreElements())
            tempObject = currentEnumeration.nextElement();
         else if (childEnumeration.hasMoreElements()) {
            // A fresh iterator always yields at least its own node, so this nextElement cannot run
            // dry.
            currentEnumeration = new ChildIterator((LayoutNode) childEnumeration.nextElement());
            tempObject = currentEnumeration.nextElement();
         } else {
            tempObject = node;
            // Once the receiver is returned, further calls return null instead of throwing.
            node = null;
         }
         return tempObject;
      }
   }  // end Class ChildIterator
}
