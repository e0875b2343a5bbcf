package muse.server.catalog;

/**
 * Module responsible for opening, writing to, and closing the
 * files used for store customer profiling.
 */
public interface ProfileLogger {
	
	/** Called at server start up */
	public void open();


	/** Called at server shutdown */
	public void close();


	/** Writes a query to the profile store. */
	public void logQuery(String userName, String details, String operation, String value);


	/** Logs a shopping basket operation. */
	public void logBasketOperation(String userName, String details,
			String operation, short quantityChange, byte type);
}
