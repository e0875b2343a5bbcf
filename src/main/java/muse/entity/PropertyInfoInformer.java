/*
 * Supplies the entity name and id lists that PropertyInfo checks mutable-list values against.
 */
package muse.entity;

import java.util.Vector;

public interface PropertyInfoInformer
{

	public Vector getSkinIDList( String skin );
	public Vector getEntityNameList( int entityID );
	public int[] getEntityIDList( int entityID );

}
