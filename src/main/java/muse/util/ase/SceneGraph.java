/*
 * Keeps top-level Bone2 nodes in insertion order and offers iteration, a name lookup through each
 * node's findChild, and a recursive node count.
 */
package muse.util.ase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SceneGraph {
  private final List children = new ArrayList();

  public SceneGraph() {}

  public void add( Bone2 node ) {
    children.add( node );
  }

  public Iterator iterator() {
    return children.iterator();
  }

  /**
   * Returns the first non-null findChild result in insertion order, or null if none.
   */
  public Bone2 find( final String name ) {
    for ( int i = 0; i < children.size(); i++ ) {
      Bone2 child = ( (Bone2) children.get( i ) ).
          findChild( name );

      if ( child != null ) {
        return child;
      }
    }
    return null;
  }

  /**
   * Roots plus all descendants: one root with two children, one having a child, gives 1 + 2 + 1 =
   * 4.
   */
  public int countAll() {
    int total = children.size();

    for ( int i = 0; i < children.size(); i++ ) {
      total += countNode( (Bone2) children.get( i ) );
    }
    return total;
  }

  private int countNode( Bone2 node ) {
    int count = node.children.size();

    for ( int i = 0; i < node.children.size(); i++ ) {
      count += countNode( (Bone2) node.children.get( i ) );
    }
    return count;
  }
}
