package muse.entity;

/**
*	This exception is thrown when a property is requested to be set, but
* does not match up to the information about that property.  For example,
* the type may be an int, but the value trying to be set may not be an int.
*/
public class InvalidPropertyValueException extends Exception
{
	/**
	 * This is checked, unlike the other property exception, so callers must catch or declare it.
	 */
	public InvalidPropertyValueException( String s )
	{
		super(s);
	}	
}
