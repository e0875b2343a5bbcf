package muse.server.catalog;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Ecommerce data retrieval interface. Loads <em>entity-products</em> and
 * <em>products</em> tables into memory.
 */
interface EcommerceStore {

	/** Retrieves the product info for a given product code, if it exists. */
	public ProductInfo findProduct(String productCode);
	
	/**
	 * Load a table of the specified name.
	 * 
	 * @return A table of the specified type.
	 */
	public Hashtable loadTable(String tableName);


	/**
	 * Returns a vector containing the names of all the containers mentioned
	 * within the entity-products table.
	 * 
	 * @return The vector of container names.
	 */
	public Vector getEntityProductNames();


	/**
	 * Returns the entity products belonging to a specified container.
	 * 
	 * @param containerName
	 *            The name of the container.
	 * 
	 * @return The entity products within the specified container.
	 */
	public Vector getContainerProducts(String containerName);


	/**
	 * Returns the names of all the products that have their parent set to the
	 * parentEID of the specifed container.
	 * 
	 * @param parentName
	 *            The name of the container holding the objects.
	 * 
	 * @return The vector containing the names of the products.
	 */
	public Vector getContainerNames(String parentName);


	/**
	 * Returns the storage location of the specified table name.
	 * 
	 * @param tableName
	 *            The name of the table whose storage location is being
	 *            retrieved.
	 * 
	 * @return The storage location of the table.
	 */
	public String getStorageLocation(String tableName);


	/**
	 * Checks whether the provided table has an entry for the specified product.
	 * 
	 * @param productCode
	 *            The item code of the product being examined.
	 * 
	 * @return Boolean indicating if the product table contains the specified
	 *         product.
	 */
	public boolean hasProduct(String productCode);


	/** Loads the products table and returns a failure event code. */
	public String loadProducts();


	/**
	 * Reads the file whose name is specified and sets each row in the file into
	 * the a row in the entity product table.
	 * 
	 * @param fileName
	 *            The name of the file to be imported.
	 * 
	 * @return Success (WS_111) or a failure code depending on the outcome of
	 *         the reading operation.
	 */
	public String readFile(String fileName);
	
	
	/**
	 * Returns the table containing the keys of the entities having data 
	 * in the products table. 
	 * 
	 * @return The products being mapped.
	 */
	public Hashtable getProductCodes();


	/**
	 * Returns the table containing the entities mapped to the data contained
	 * in the products table.
	 * 
	 * @return The entity-products being mapped.
	 */
	public Hashtable getEntityProductMap();


	/** Logs the user's LiveHelp activity. */
	public void logQuery(String userName, String details, short quantityChange);


	/** Removes this user's record. */
	public void deleteRecord(String userName);


	/** Logs a basket operation. */
	public void logBasketOperation(String userName, String details, short quantityChange, byte type);


	/** Logs an operation. */
	public void logOperation(String operation, String details);


	/** Closes the connection to the database. */
	public void close();
	
	
	/**
	 * Removes the product having the specified product code from
	 * a table containing products.
	 * 
	 * @param productCode The product code associated with the 
	 * 						product object being deleted.
	 */
	public void removeProduct(String productCode);


	/**
	 * Iterates over the rows in entity product table and converts
	 * them into objects save it in a vector.
	 * 
	 * @return The vector containing the objects.
	 */
	public Vector getProductRows();
	
	
	/**
	 * Retrieves the name, product code, type, and quantity change when the 
	 * basket operations were performed by the user from the basket 
	 * operations table. 
	 * 
	 * @param userName The name of the user doing the shopping.
	 * 
	 * @return The vector containing the product code in addition to the 
	 * type of operation performed and the quantity associated with 
	 * the item.
	 */
	public Vector getBasketOperations(String userName);
}
