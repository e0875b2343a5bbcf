package muse.server.catalog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;

/**
 * Class used to get product information from a database via jdbc.
 */
class EcommerceDatabase implements EcommerceStore {

	/**
	 * Opened in the constructor and shared by every prepared statement until close().
	 */
	private Connection connection;

	// prepared statements used to get ecommerce data
	private PreparedStatement productByCodeStatement;

	private PreparedStatement userBasketStatement;

	private PreparedStatement updateBasketQuantityStatement;

	private PreparedStatement deleteUserBasketStatement;

	private PreparedStatement insertBasketItemStatement;

	private PreparedStatement deleteBasketItemStatement;

	private PreparedStatement productExistsStatement;

	private PreparedStatement deleteProductBasketItemsStatement;

	private PreparedStatement containerNamesStatement;

	private PreparedStatement containerProductLocationsStatement;

	private PreparedStatement containerProductNamesStatement;

	private PreparedStatement entityProductListStatement;

	private PreparedStatement searchProductsStatement;

	private PropertiesManager propertiesManager;

	private String configName;

	/**
	 * Creates a new instance of EcommerceDatabase
	 */
	EcommerceDatabase(String configName) {
		this.configName = configName;
		this.propertiesManager = PropertiesManager.getPropertiesManager();
		// Statements are prepared on the connection, so opening it must come first.
		openConnection();
		prepareStatements();
	}

	/**
	 * connects to the product database
	 */
	private final void openConnection() {
		try {
			String driverClass = propertiesManager.getStringProperty(configName, "dbDriverClass");
			String connectString = propertiesManager.getStringProperty(configName, "dbConnect");
			String dbHostname = propertiesManager.getStringProperty(configName, "dbHostname");
			String dbUser = propertiesManager.getStringProperty(configName, "dbUser");
			String dbPassword = propertiesManager.getStringProperty(configName, "dbPassword");
			String database = propertiesManager.getStringProperty(configName, "dbDatabase");

			String url = connectString;
			if (!url.endsWith(":")) {
				url = url + ":";
			}
			url += "//" + dbHostname + "/" + database;

			Class.forName(driverClass);
			connection = DriverManager.getConnection(url, dbUser, dbPassword);
		} catch (Exception e) {
			// Without a connection no statement can be prepared, so any failure ends the process.
			Log.logFatalException("Error while attempting to initialize connection to ecommerce database: " + propertiesManager.getStringProperty(configName, "dbDatabase") +
			                      ". Verify that the database properties specified in the ecommerce.cfg file are correct and that the database is accessible.\n", e);
			System.exit(-1);
		}
	}

	/**
	 * prepares to run the jdbc queries used to get product information
	 */
	private final void prepareStatements() {
		try {
			// findProduct reads this SELECT * by position, so the products table must keep the
			// eleven columns in the order it expects.
			productByCodeStatement = connection.prepareStatement("SELECT * from products where productCode = ?");
			userBasketStatement = connection.prepareStatement("SELECT productCode,quantity,type from baskets where userName = ?");
			updateBasketQuantityStatement = connection.prepareStatement("UPDATE baskets SET quantity = ? WHERE userName = ? AND productCode = ?");
			deleteUserBasketStatement = connection.prepareStatement("DELETE FROM baskets WHERE userName = ?");
			// No column list is given, so baskets must hold user name, product code, quantity and
			// type in that order.
			insertBasketItemStatement = connection.prepareStatement("INSERT INTO baskets VALUES ( ?,?,?,? )");
			deleteBasketItemStatement = connection.prepareStatement("DELETE FROM baskets WHERE userName = ? AND productCode = ?");
			productExistsStatement = connection.prepareStatement("SELECT productCode from products where productCode = ?");
			deleteProductBasketItemsStatement = connection.prepareStatement("DELETE FROM baskets WHERE productCode = ?");
			containerNamesStatement = connection.prepareStatement("SELECT DISTINCT parent_name FROM entity_product");
			// Read by position: column 1 is the entity name, 2 the product code, 3 the container
			// name and 4 the quantity.
			containerProductLocationsStatement = connection.prepareStatement("SELECT DISTINCT * FROM entity_product where parent_name = ?");
			containerProductNamesStatement = connection.prepareStatement("SELECT DISTINCT entityName, productCode FROM entity_product where parent_name = ?");

			// Joins entity_product with products where productcode is the same
			// to add the product name column
			entityProductListStatement = connection.prepareStatement("SELECT entity_product.*, products.name FROM entity_product, products WHERE products.productcode = entity_product.productcode");

			// Finds distinct product codes where the search text can be found
			// in the product name or short description
			searchProductsStatement = connection.prepareStatement("SELECT DISTINCT productCode FROM products WHERE name LIKE ? OR shortdesc LIKE ?");

		} catch (SQLException e) {
			// Without these statements no method can run, so any failure ends the process.
			DebugLog.fatalWithException("SQLException error preparing JDBC statements ", e);
			System.exit(-1);
		}
	}

	/**
	 * closes the jdbc connection
	 */
	public final void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			DebugLog.fatalWithException("SQLException error closing connection ", e);
		}
	}

	/**
	 * queries the database for information about the single product
	 *
	 * @param productCode
	 *            The productCode may be used as the key in the db
	 */
	public final ProductInfo findProduct(String productCode) {
		try {
			productByCodeStatement.setString(1, productCode);
			ResultSet result = productByCodeStatement.executeQuery();
			// Returns null when no row matches. If several rows share the code, only the first is
			// used.
			if (!result.next()) {
				return null;
			}

			// Columns 1 to 11 map, in order, to code, name, category, image path, price, weight,
			// description, brand, sku, color and size.
			ProductInfo product = new ProductInfo();
			product.setCode(result.getString(1));
			product.setName(result.getString(2));
			product.setCategory(result.getString(3));
			product.setImagePath(result.getString(4));
			product.setPrice(result.getFloat(5));
			product.setWeight(result.getFloat(6));
			product.setDescription(result.getString(7));
			product.setBrand(result.getString(8));
			product.setSku(result.getString(9));
			product.setColor(result.getString(10));
			product.setSize(result.getString(11));

			result.close();
			return product;
		} catch (SQLException e) {
			DebugLog.warn("SQLException retrieving data for product code, " + productCode + ", in products table. " + e.toString());
		}
		// Also reached on SQLException, so a null result does not tell a missing product apart
		// from a query failure.
		return null;
	}

	/**
	 * queries the database for information about items in a shopping cart
	 * 
	 * @param sessionName
	 *            The session id of the client
	 * @return Hashtable of items in a shopping cart with each key is the product
	 *         code
	 */
	public final Hashtable loadTable(String sessionName) {
		// Keyed by product code, so a second basket row with the same code replaces the first. An
		// empty table means either no rows or a failed query.
		Hashtable table = new Hashtable();
		try {
			userBasketStatement.setString(1, sessionName);
			ResultSet result = userBasketStatement.executeQuery();

			while (result.next()) {
				BasketOperation basketItem = new BasketOperation();
				basketItem.setUserName(sessionName);
				basketItem.setProductCode(result.getString(1));
				// Quantity and type are narrowed to short and byte by the driver.
				basketItem.setQuantity(result.getShort(2));
				basketItem.setType(result.getByte(3));
				table.put(basketItem.getProductCode(), basketItem);
			}
			result.close();
		} catch (SQLException e) {
			DebugLog.warn("SQLException retrieving user basket for, " + sessionName + ", in baskets table. " + e.toString());
		}
		return table;
	}

	/**
	 * updates the quantity of an item in a shopping cart
	 * 
	 * @param sessionName
	 *            The session id of the client
	 * @param productCode
	 *            The product code may be used as the key in the db
	 * @param quantity
	 *            quantity of this item in the shopping cart
	 */
	public final void logQuery(String sessionName, String productCode, short quantity) {
		// Changes only an existing row. If no row matches the user and product, nothing is
		// inserted and no error is raised.
		try {
			updateBasketQuantityStatement.setInt(1, quantity);
			updateBasketQuantityStatement.setString(2, sessionName);
			updateBasketQuantityStatement.setString(3, productCode);
			updateBasketQuantityStatement.executeUpdate();
		} catch (SQLException e) {
			DebugLog.warn("SQLException updating quantity for product code, " + productCode + ", for user, " + sessionName + ", in baskets table. " + e.toString());
		}
	}

	/**
	 * removes all the products from the shopping cart for a particular session
	 * 
	 * @param sessionName
	 *            The session id of the client
	 */
	public final void deleteRecord(String sessionName) {
		try {
			deleteUserBasketStatement.setString(1, sessionName);
			deleteUserBasketStatement.executeUpdate();
		} catch (SQLException e) {
			DebugLog.warn("SQLException deleting basket for user, " + sessionName + ", in baskets table. " + e.toString());
		}
	}

	/**
	 * add a product with quantity to a shopping cart
	 * 
	 * @param sessionName
	 *            The session id of the client
	 * @param productCode
	 *            The product code may be used as the key in the db
	 * @param quantity
	 *            quantity of this item in the shopping cart
	 * @param operationType
	 *            The type of basket operation
	 */
	public final void logBasketOperation(String sessionName, String productCode, short quantity, byte operationType) {
		// Always inserts a new row. A repeat for the same user and product adds another row unless
		// the table forbids it, and loadTable keeps only one of them.
		try {
			insertBasketItemStatement.setString(1, sessionName);
			insertBasketItemStatement.setString(2, productCode);
			insertBasketItemStatement.setInt(3, quantity);
			insertBasketItemStatement.setInt(4, operationType);
			insertBasketItemStatement.executeUpdate();
		} catch (SQLException e) {
			DebugLog.warn("SQLException inserting basket item for user, " + sessionName + ", in baskets table. " + e.toString());
		}
	}

	/**
	 * removes an item from a shopping cart
	 * 
	 * @param sessionName the session id of the client
	 * @param productCode product code may be used as the key to db
	 */
	public final void logOperation(String sessionName, String productCode) {
		try {
			deleteBasketItemStatement.setString(1, sessionName);
			deleteBasketItemStatement.setString(2, productCode);
			deleteBasketItemStatement.executeUpdate();
		} catch (SQLException e) {
			DebugLog.warn("SQLException removing basket item for user, " + sessionName + ", in baskets table for product code: " + productCode + ". " + e.toString());
		}
	}

	/**
	 * helper method to decide whether the product exists in the db
	 * 
	 * @param productCode
	 *            product code to verify whether it exists in the products db
	 * @return return true if product exists in the db, false otherwise.
	 */
	public final boolean hasProduct(String productCode) {
		// False both when the code is absent and when the query fails.
		boolean foundCode = false;
		try {
			productExistsStatement.setString(1, productCode);
			ResultSet result = productExistsStatement.executeQuery();
			if (result.next()) {
				foundCode = true;
			}
			result.close();
		} catch (SQLException e) {
			DebugLog.warn("SQLException verifying whether the following product code, " + productCode + ", exists in the products table. " + e.toString());
		}
		return foundCode;
	}

	/**
	 * removes a product from the baskets table To use for error recovery in case
	 * a basket item product code does not exist in the products table
	 * 
	 * @param productCode The product code that has to be removed from the
	 *          baskets.
	 */
	public final void removeProduct(String productCode) {
		try {
			deleteProductBasketItemsStatement.setString(1, productCode);
			deleteProductBasketItemsStatement.executeUpdate();
		} catch (SQLException e) {
			DebugLog.warn("SQLException removing basket item(s) which refers to an invalid product code, " + productCode + ", in the baskets table. " + e.toString());
		}
	}

	/**
	 * Uses a SQL Select query to find all products in the database whose name
	 * or short description includes the keyword(s) provided by the user.
	 * 
	 * @param keyword
	 *            The keyword(s). There may be more than one word in the keyword
	 *            string.
	 * @return product codes that match this keyword.
	 */
	public Vector getBasketOperations(String keyword) {
		Vector nameVector = new Vector();

		// The whole keyword is one substring match, not separate words. For example, "red hat"
		// becomes "%red hat%" and does not match "hat, red". A '%' or '_' typed by the user acts
		// as a wildcard.
		keyword = "%" + keyword + "%";

		try {
			searchProductsStatement.setString(1, keyword);
			searchProductsStatement.setString(2, keyword);
			ResultSet result = searchProductsStatement.executeQuery();
			while (result.next()) {
				nameVector.addElement(result.getString(1));
			}
			result.close();
		} catch (SQLException e) {
			DebugLog.warn("SQLException finding products from products table. " + e.toString());
		}
		return nameVector;
	}

	/**
	 * returns a vector of container names in the entity-product table
	 * 
	 * @return entity-container names in the entity-product table
	 */
	public final Vector getEntityProductNames() {
		Vector containerNames = new Vector();
		try {
			ResultSet result = containerNamesStatement.executeQuery();
			while (result.next()) {
				containerNames.addElement(result.getString(1));
			}
			result.close();
		} catch (SQLException e) {
			DebugLog.warn("SQLException retrieving distinct container list from entity-product table. " + e.toString());
		}
		return containerNames;
	}

	/**
	 * returns a vector of of rows in the container table. each row is an entity
	 * product.
	 * 
	 * @param containerName
	 *            The container name may be used as the key in the database
	 * @return Vector of row items each of type EntityProduct
	 */
	public final Vector getContainerProducts(String containerName) {
		Vector containerProductItems = new Vector();
		try {
			containerProductLocationsStatement.setString(1, containerName);
			ResultSet result = containerProductLocationsStatement.executeQuery();
			while (result.next()) {
				// check to see if product code exists in the products table.
				if (hasProduct(result.getString(2))) {
					EntityProduct product = new EntityProduct();
					product.setEntityName(result.getString(1));
					product.setProductCode(result.getString(2));
					product.setContainerName(result.getString(3));
					// Kept as text here. EntityProduct.getQuantity parses it on demand.
					product.setQuantity(result.getString(4));
					containerProductItems.addElement(product);
				} else {
					Log.logWarning("Database: The entity-product table contains an entity," + result.getString(1) + ", which refers to a product code," + result.getString(2)
									+ ", which does not exist in the product table.");
				}
			}
			result.close();
		} catch (SQLException e) {
			DebugLog.warn("SQLException getting container product location list for container, " + containerName + ". " + e.toString());
		}
		return containerProductItems;
	}

	/**
	 * Gets the names of the entities in this container.
	 * 
	 * @param containerName
	 *            The container name may be used as the key in the db
	 * 
	 * @return vector of entity names whose product code exists.
	 */
	public final Vector getContainerNames(String containerName) {
		Vector nameVector = new Vector();
		try {
			containerProductNamesStatement.setString(1, containerName);
			ResultSet result = containerProductNamesStatement.executeQuery();
			while (result.next()) {
				// check to see if product code exists in the products table.
				if (hasProduct(result.getString(2))) {
					nameVector.addElement(result.getString(1));
				} else {
					Log.logWarning("Database: The entity-product table contains an entity," + result.getString(1) + ", which refers to a product code," + result.getString(2)
									+ ", which does not exist in the product table.");
				}
			}
			result.close();
		} catch (SQLException e) {
			DebugLog.warn("SQLException getting container product list names for container, " + containerName + ". " + e.toString());
		}
		return nameVector;
	}

	/**
	 * returns a vector of of rows in the entity_product table. Each row is an
	 * entity_product object.
	 * 
	 * @return row items in the entity_product table
	 */
	public final Vector getProductRows() {
		Vector entityProductItems = new Vector();
		try {
			ResultSet result = entityProductListStatement.executeQuery();
			while (result.next()) {
				// check to see if product code exists in the products table.
				if (hasProduct(result.getString(2))) {
					EntityProduct product = new EntityProduct();
					product.setEntityName(result.getString(1));
					product.setProductCode(result.getString(2));
					product.setContainerName(result.getString(3));
					product.setQuantity(result.getString(4));
					// Column 5 is products.name from the join.
					product.setProductName(result.getString(5));
					entityProductItems.addElement(product);
				} else {
					Log.logWarning("Database: The entity-product table contains an entity," + result.getString(1) + ", which refers to a product code,"
									+ result.getString(2) + ", which does not exist in the product table.");
				}
			}
			result.close();
		} catch (SQLException e) {
			DebugLog.warn("SQLException getting entity-product list. " + e.toString());
		}
		return entityProductItems;
	}

	public Hashtable getEntityProductMap() {
		return null;
	}

	public Hashtable getProductCodes() {
		return null;
	}

	/**
	 * sessionName plays no part, so every session gets the configured database name.
	 */
	public final String getStorageLocation(String sessionName) {
		return propertiesManager.getStringProperty(configName, "dbDatabase");
	}

	public String loadProducts() {
		return null;
	}

	public String readFile(String xmlPath) {
		return null;
	}
}
