package muse.server.catalog;

/**
 * Unchecked exception for e-commerce errors.
 */
public class EcommerceException extends RuntimeException
{
	/** Default Constructor */
	public EcommerceException()
	{
		super();
	}
	
	/** Constructor accepting the Detailed Error Message as a parameter */
	public EcommerceException(String message)
	{
		// The message becomes the detail text returned by getMessage.
		super(message);
	}
}
