package muse.entity;

/**
*	This is exception is for when property type is set but the
*	type that is passed in to the set did not match the property
*	type.
*
*/
public class InvalidPropertyTypeException extends RuntimeException
{
	public InvalidPropertyTypeException()
	{
		super();
	}

	public InvalidPropertyTypeException(String s)
	{
		// The no-argument form carries no message, and this form prefixes one.
		super("Property is not of the requested set type: " + s);
	}
}
