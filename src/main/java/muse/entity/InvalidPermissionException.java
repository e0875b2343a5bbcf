package muse.entity;

/**
*	This is a generic invalid permission exception.  Some
*	method may have been called requiring specific permissions
*	and the caller does not have them.
*
*/
public class InvalidPermissionException extends RuntimeException
{
	public InvalidPermissionException()
	{
		super();
	}
	
	public InvalidPermissionException(String s)
	{
		super(s);
	}

	/**
	 * The entity's name is read, so e must not be null.
	 */
	public InvalidPermissionException(Entity e, String s)
	{
		super("The entity, \"" + e.getEntityName() + "\", does not have permission to access: " + s);
	}


}
