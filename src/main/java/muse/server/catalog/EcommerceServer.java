package muse.server.catalog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.ProductMind;
import muse.entity.Purchasable;
import muse.entity.SystemInterface;
import muse.server.MuseServer;
import muse.server.LocaleListener;
import muse.server.CoreCommands;
import muse.util.PropertiesManager;
import muse.util.Log;

/**
 * Manages the e-commerce table retrieval: loads <em>entity-products</em> and
 * <em>products</em> tables into memory and synchronizes them with the 3D world.
 */
public class EcommerceServer implements LocaleListener {
	private CoreCommands coreCommands;

	private SystemInterface systemInterface;

	private LocaleMind localeMind;

	private MuseServer server;

	private EcommerceStore database;

	private PropertiesManager properties;

	private final String configFile = "Trimorph/server/ecommerce.cfg";

	protected final String namespace = "ecommServer";

	public ProfileLogger profileLogger;

	/**
	 * Only a dbType of "csv" clears this flag. While it is false, logging, record deletion and the
	 * database close at shutdown are all skipped.
	 */
	private boolean useSql = true;

	private boolean profilingEnabled;

	private boolean liveHelpEnabled;


	/**
	 * Class Constructor
	 */
	public EcommerceServer(MuseServer server, SystemInterface systemInterface) {
		this.systemInterface = systemInterface;
		this.server = server;
		this.coreCommands = server.getCoreCommands();

		// Register this class as a locale changed listener now
		server.addLocaleChangedListener(this);

		// Attempt to open & set up the database type to use
		String[] defaults = { "enableCustomerProfiling", "false", "dbType",
				"sql", "dbDriverClass", "org.postgresql.Driver", "dbConnect",
				"jdbc:postgresql", "dbHostname", "localhost", "dbUser",
				"postgres", "dbPassword", "postgres", "dbDatabase", "musedb",
				"csvDirectory", "commerce", "enableLiveHelp", "false" };
		// The defaults array lists key/value pairs in turn. With nothing configured, dbType is
		// "sql" and both profiling and live help are off.
		properties = PropertiesManager.addNamespace(namespace, configFile,
				defaults);

		profilingEnabled = properties.getBooleanProperty(namespace, "enableCustomerProfiling");
		Log.logInfo("Customer Profiling is set to " + profilingEnabled);
		
		liveHelpEnabled = properties.getBooleanProperty(namespace, "enableLiveHelp");
		Log.logInfo("Live Help is set to " + liveHelpEnabled);

		String setting = properties.getStringProperty(namespace, "dbType",
				"sql");
		if (setting.equals("sql")) {
			useSql = true;
			database = new EcommerceDatabase(namespace);
			Log.logInfo("Ecommerce database is set to SQL.");
			// The profiler kind follows the store kind. It is created and opened only when
			// profiling is enabled, and shutdown closes it under the same flag.
			if (profilingEnabled) {
				profileLogger = new SqlProfiler(namespace);
				profileLogger.open();
			}
		} else if (setting.equals("csv")) {
			useSql = false;
			database = new CsvProductStore(namespace);
			Log.logInfo("Ecommerce database is set to CSV.");
			if (profilingEnabled) {
				profileLogger = new CsvProfileLogger();
				profileLogger.open();
			}
		}
	}


	/**
	 * LocaleListener callback. The cast requires a LocaleMind, and every reload path looks
	 * entities up through it.
	 */
	public void setLocale2(Locale locale) {
		// Just remember it
		this.localeMind = (LocaleMind) locale;
	}


	/**
	 * Returns whether the system should store shopping-list data.
	 * 
	 * @return Flag indicating whether shopping-list data is stored.
	 */
	public boolean isProfilingEnabled() {
		return profilingEnabled;
	}


	public boolean isLiveHelpEnabled() {
		return liveHelpEnabled;
	}
	
	
	/** Retrieves the product info for a given product code, if it exists. */
	public ProductInfo findProduct(String productCode) {
		
		// If we were not given a non-null code, then return null product immediately
		if (productCode == null) return null;
		
		// Voila
		return database.findProduct(productCode);
	}


	/** Get the operations from the database */
	public Vector getBasketOperations(String userName) {
		return database.getBasketOperations(userName);
	}


	/** Logs the user's shopping list. */
	public void logQuery(String userName, String productCode, short queryType) {
		// Query, basket, operation logging and record deletion reach the store only in SQL mode.
		// With CSV storage these calls do nothing.
		if (useSql) {
			database.logQuery(userName, productCode, queryType);
		}
	}


	public void deleteRecord(String userName) {
		if (useSql) {
			database.deleteRecord(userName);
		}
	}


	/** Logs the user's basket operation. */
	public void logBasketOperation(String userName, String productCode,
			short quantityChange, byte type) {
		if (useSql) {
			database.logBasketOperation(userName, productCode, quantityChange,
					type);
		}
	}


	public void logOperation(String userName, String productCode) {
		if (useSql) {
			database.logOperation(userName, productCode);
		}
	}


	// Table accessor methods

	/**
	 * Get a table of the specified name
	 */
	public Hashtable loadTable(String tableName) {
		return database.loadTable(tableName);
	}


	/**
	 * Refreshes the specified Ecommerce table file or database.
	 * 
	 * @param tableName
	 *            The name of the table to be refreshed.
	 * 
	 * @return The failure event code depending on the outcome of the
	 *         operation.
	 */
	public String reloadTable(String tableName) {
		String failureEvent = new String();
		// Matching ignores case and surrounding blanks, so " Products " is accepted. Any other
		// name returns "WS_114" without touching the world.
		String table = tableName.toLowerCase().trim();

		// Make sure the table is either "products" or "entity-product"
		if (!table.equals("products") && !table.equals("entity-product")) {
			return "WS_114";
		}

		// Sync the database with the 3D world.
		if (useSql) {
			Log.logInfo("Ecommerce table " + table + " of "
					+ getStorageLocation(table) + " is being reloaded.");
			failureEvent = reloadFromDatabase(table);
		} else { // The CSV files will be used for reloading the products
			Log.logInfo("Ecommerce file " + getStorageLocation(table)
					+ " is being reloaded.");
			failureEvent = reloadFromFile(table);
		}

		return failureEvent;
	}


	/**
	 * Refreshes the specified csv table by re-reading the file, removing bad
	 * data from the entity in the 3D world, and refreshing fields with the new
	 * ones.
	 * 
	 * @param table
	 *            The name of the table to be refreshed.
	 * 
	 * @return The failure event code depending on the outcome of the
	 *         operation.
	 */
	private final String reloadFromFile(String table) {
		String failureEvent = new String("");

		// Load the specified table.
		if (table.equals("products")) {
			// Entity links are checked only when loadProducts returns the success code "WS_111".
			// Any other code is returned unchanged, but entities are still unloaded afterwards.
			failureEvent = database.loadProducts();
			Hashtable productCodes = database.getProductCodes();
			// No error encountered while reading products.csv file.
			if (failureEvent.equals("WS_111")) {
				Hashtable entityProducts = database.getEntityProductMap();
				// Iterate over all the entities and their product information
				Enumeration nameIter = entityProducts.keys();
				// Keys and elements are walked side by side. This relies on both enumerations of
				// the same Hashtable visiting entries in the same order, so each name pairs with
				// its own product.
				Enumeration valueIter = entityProducts.elements();
				while (nameIter.hasMoreElements()) {
					String entityName = (String) nameIter.nextElement();
					EntityProduct product = (EntityProduct) valueIter
							.nextElement();
					String productCode = product.getProductCode();
	
					Entity entity = localeMind.getEntityByName(entityName);
					// Check if this entity no longer exists in the 3D world
					if (entity != null) {
						// The entity exists in the 3D world, but is being
						// assigned a product code that does not exist.
						if (!productCodes.containsKey(productCode)) {
							// Remove the entity from the locale because it is no
							// longer being represented in the 3D world.
							entityProducts.remove(entityName);
							coreCommands.deleteEntity(entityName);
							Log.logWarning(entityName
									+ " refers to a non-existing product code,"
									+ productCode + ", and has been deleted.");
						} else {
							Log.logInfo(entityName
									+ "'s product data has been refreshed.");
							systemInterface.setProperty(server, entity,
									"productCode",
									productCode);
							systemInterface.setProperty(server, entity,
									"productName", product
											.getProductName());
						}
					} else { // Encountered a null entity. Print log
						Log
								.logWarning("Encountered a null entity while reloading the products table. This entity was associated to product code: "
										+ productCode);
					}
				}
			}
		} else if (table.equals("entity-product")) {
			// The entity-product table contains the products that the 3D
			// objects will be representing.
			failureEvent = importEntityProducts();
		}
		// Unload all the entities that are currently in memory because they
		// could cause problems.
		coreCommands.unloadEntities(null);

		return failureEvent;
	}


	/**
	 * Refreshes the specified table by synchronizing it with the 3D world.
	 * 
	 * @param table
	 *            The table to be synchronized.
	 * 
	 * @return The failure event code depending on the outcome of the
	 *         operation.
	 */
	private final String reloadFromDatabase(String table) {
		// Starts as the success code. The products branch never changes it, so only the
		// entity-product sync can return a failure here.
		String failureEvent = "WS_111";

		// Table being refreshed is products
		if (table.equals("products")) {
			// Each entity-product row is checked against the products table. An entity whose code
			// is gone is deleted, and otherwise its code and name are rewritten.
			Vector rows = database.getProductRows();
			// Iterate over the rows in the entity-product table
			for (int i = 0; i < rows.size(); i++) {
				EntityProduct row = (EntityProduct) rows.elementAt(i);
				// Check that the row's product code exists in the product table
				String entityName = row.getEntityName();
				String productCode = row.getProductCode();
				if (!database.hasProduct(productCode)) {
					// Remove the entity from the 3D world
					coreCommands.deleteEntity(entityName);
					Log.logWarning(entityName
							+ " refers to a non-existing product code,"
							+ productCode + ", and has been deleted.");
					database.removeProduct(productCode);
				} else {
					// Its product fields need to be refreshed
					Entity entity = localeMind.getEntityByName(entityName);
					systemInterface.setProperty(server, entity,
							"productCode", productCode);
					systemInterface.setProperty(server, entity,
							"productName", row
									.getProductName());
				}
			}
			rows.clear();
		} else if (table.equals("entity-product")) {
			// Refresh the entity product table by synchronizing it with the 3D
			// world
			failureEvent = syncProductEntities();
		}
		// Unload all the entities that are currently in memory because they
		// could cause problems.
		coreCommands.unloadEntities(null);

		return failureEvent;
	}


	/**
	 * Updates the 3D world based on the update in the entity-product table.
	 * Entities being removed from this table are also removed from the 3D
	 * world. New entities get added to the 3D world.
	 * 
	 * @return The failure event code depending on the outcome of the
	 *         operation.
	 */
	private final String syncProductEntities() {
		// Failure event code
		String failureEvent = "WS_111";

		// Retrieve the entity product rows
		Vector rows = database.getProductRows();

		// Copy the entity names to a new vector for searching purposes
		Vector entityProductNames = new Vector(rows.size());

		// entityProductNames holds the entity names the table wants and is used in the final loop
		// to find entities to delete.
		int i;
		for (i = 0; i < rows.size(); i++) {
			entityProductNames.addElement((((EntityProduct) rows.elementAt(i))
					.getEntityName()));
		}

		// Iterate over rows in the new table
		Entity entity;
		EntityProduct row;
		// Snapshot of ProductMind entities taken before any change. Rows found here are updated,
		// rows missing here are created, and names found only here are deleted at the end.
		Vector productEntityNames = getProductEntityNames();

		// Compare the rows in the new table with those in the current locale.
		for (i = 0; i < rows.size(); i++) {
			row = (EntityProduct) rows.elementAt(i);
			// The current row is representing an entity in the current locale
			if (productEntityNames.contains(row.getEntityName())) {
				entity = localeMind.getEntityByName(row.getEntityName());
				// The old parent is read before any move, so the container comparison and the drop
				// below use the entity's current container.
				Entity oldParent = localeMind.getEntity(systemInterface
						.getPropertyInt(entity, "parentEID"));
				// If the entity's product code does not match the product
				// being represented in the row, then update the entity.
				if (!((Purchasable) entity).getProductCode().equals(
						row.getProductCode())) {
					systemInterface.setProperty(server, entity,
							"productCode", row
									.getProductCode());
				}
				// Update the product name if it has changed.
				if (!((Purchasable) entity).getProductName().equals(
						row.getProductName())) {
					systemInterface.setProperty(server, entity,
							"productName", row
									.getProductName());
				}
				// Set the number of times the product slot number was modified
				int productSlotModified = 0;
				// Update the product slot number if it has changed.
				if (((Purchasable) entity).getProductSlot() != row
						.getQuantity()) {
					// A slot change asks the container to reposition only when the entity stays in
					// the same container. A moved entity gets no reposition request.
					systemInterface.setProperty(server, entity,
							"productSlot", row
									.getQuantityText());
					productSlotModified = 1;
				}
				// The row indicates that the product needs to be relocated if
				// the containers differ.
				if (!row.getContainerName().equals(oldParent.getEntityName())) {
					// The drop from the old container happens before the new container name is
					// resolved, and it is done even if that name is not found.
					localeMind.dropInventoryItem(oldParent, entity
							.getEntityID(), 1);
					Entity newParent = localeMind.getEntityByName(row
							.getContainerName());
					if (newParent != null) {
						localeMind.getInventoryItem(newParent, entity
								.getEntityID(), 1);
						Log
								.logInfo(row.getEntityName()
										+ " was moved from container "
										+ oldParent.getEntityName() + " to "
										+ row.getContainerName());
					}
				} else {// Need to reorganize the contents of the container
					if (productSlotModified != 0) { // Incorporate new product
						// slot number
						systemInterface
								.setProperty(server, oldParent,
										"reposition", true);
					}
				}
			} else { // Product being examined is a new one.
				// Each row that cannot be added sets "WS_119", but the loop carries on, so one bad
				// row does not stop the rest of the sync.
				Entity parent = localeMind.getEntityByName(row
						.getContainerName());
				if (parent != null) {
					// Zero counts as a valid slot; only negative values reject the row.
					if (row.getQuantity() >= 0) {
						Entity existingEntity = localeMind
								.getEntityByName(row.getEntityName());
						// A same-named entity that is not a ProductMind was absent from the
						// snapshot. It blocks creation here and is left as it is.
						if (existingEntity == null) {
							// Add the entity to the 3D world
							coreCommands.createEntity(row.getEntityName(),
									"Product", parent, null, null);
							// Properties and container placement follow only if the lookup after
							// create and load finds the entity.
							coreCommands.loadEntity(row.getEntityName(),
									localeMind.getEntityID(), true);
							Entity newProduct = localeMind
									.getEntityByName(row.getEntityName());
							// Make sure that the product was added to the 3D
							// world
							if (newProduct != null) {
								systemInterface
										.setProperty(server, newProduct,
												"productCode",
												row.getProductCode());
								systemInterface
										.setProperty(server, newProduct,
												"productName",
												row.getProductName());
								systemInterface.setProperty(server, newProduct,
										"productSlot", row
												.getQuantityText());
								localeMind.getInventoryItem(parent, newProduct
										.getEntityID(), 1);
								Log
										.logInfo(row.getEntityName()
												+ " got added and its product code updated.");
							} else {
								Log
										.logWarning("Unable to create new product entity with the name "
												+ row.getEntityName()
												+ ". The product was not added.");
								failureEvent = "WS_119";
							}
						} else {
							Log
									.logWarning("An entity with the name "
											+ row.getEntityName()
											+ " already exists in the 3D world. Since the product has the same name, it was not added.");
							failureEvent = "WS_119";
						}
					} else {
						Log
								.logWarning(row.getEntityName()
										+ " has a negative slot number "
										+ row.getQuantityText()
										+ ". The slot number must be positive. The product was not added.");
						failureEvent = "WS_119";
					}
				} else {
					Log
							.logWarning("The container, "
									+ row.getContainerName()
									+ ", specified in the ecommerce database does not exist. "
									+ row.getEntityName()
									+ " was not added.");
					failureEvent = "WS_119";
				}
			}
		}

		// Detect any products that were removed from the product table
		for (i = 0; i < productEntityNames.size(); i++) {
			if (!entityProductNames.contains((String) productEntityNames
					.elementAt(i))) {
				// Get the object
				Entity product = localeMind
						.getEntityByName((String) productEntityNames
								.elementAt(i));
				// An entity held directly by the locale root is deleted without an inventory drop.
				// One inside a nested container is first dropped from that container.
				int parentEID = systemInterface.getPropertyInt(product,
						"parentEID");
				// Check whether the product is located in the root container
				if (parentEID != localeMind.getEntityID()) {
					Entity parent = localeMind.getEntity(parentEID);
					localeMind.dropInventoryItem(parent, product.getEntityID(),
							1);
				}
				// Delete the entity from the locale
				coreCommands.deleteEntity(product.getEntityName());
				Log
						.logInfo("The product "
								+ (String) productEntityNames.elementAt(i)
								+ " got deleted from the locale"
								+ " since it is no longer in the Ecommerce database.");
			}
		}

		return failureEvent;
	}


	/**
	 * Retrieves the names of the entities that are ProductMinds in the current
	 * locale.
	 * 
	 * @return A vector of these entity names.
	 */
	private final Vector getProductEntityNames() {
		Vector entities = new Vector();
		Vector productEntityNames = new Vector();

		// Get the entities in the locale
		localeMind.getEntitys(entities);
		// Iterate over the objects
		for (int i = 0; i < entities.size(); i++) {
			Entity entity = (Entity) entities.elementAt(i);
			// Only ProductMind instances are collected, so entities of other classes are never
			// deleted by the sync.
			if (entity instanceof ProductMind) {
				productEntityNames.addElement(entity.getEntityName());
			}
		}

		return productEntityNames;
	}


	/**
	 * Reads the entity-product.csv file and creates the entity-product objects
	 * based on the data read. If the entity is not already in the 3D world, the
	 * entity is displayed and is added to its assigned container.
	 * 
	 * @return The failure event depending on whether the reading was
	 *         successfully carried out.
	 */
	private final String importEntityProducts() {
		String failureEvent;

		// "WS_111" from readFile is required before any container is touched. Any other code is
		// returned unchanged.
		failureEvent = database.readFile("entity-product.csv");
		if (failureEvent.equals("WS_111")) {
			Vector entityProductNames = database.getEntityProductNames();
			// Iterate over the containers.
			for (int i = 0; i < entityProductNames.size(); i++) {
				// Each name is treated as a container name. A container that does not exist in the
				// world is skipped without logging.
				String parentName = (String) entityProductNames.elementAt(i);
				Vector entityProducts = database.getContainerProducts(parentName);
				Vector newEntityProductNames = database.getContainerNames(parentName);
				Entity container = localeMind.getEntityByName(parentName);
				// Ensure that the current container is indeed in the 3D world
				if (container != null) {
					// Snapshot of the container's contents taken before additions. The deletion
					// pass at the end therefore only considers entities that were already inside.
					Hashtable inventoryItems = new Hashtable();
					/* Retrieve the container's contents. */
					for (int j = 0; j < container.getInventoryCount(); j++) {
						inventoryItems.put(container.getInventoryItem(j)
								.getEntityName(), container.getInventoryItem(j));
					}
					// Update or add the entity-products in the current container.
					for (int j = 0; j < entityProducts.size(); j++) {
						EntityProduct entityProduct = (EntityProduct) entityProducts
								.elementAt(j);
						String entityName = entityProduct.getEntityName();
						String productCode = entityProduct.getProductCode();
						String productSlot = entityProduct.getQuantityText();
						// An entity is updated only if it already sits in this container.
						// Otherwise creation is attempted, even when the name exists elsewhere in
						// the world.
						if (inventoryItems.containsKey(entityName)) {
							// Update the entity-product if it is already in the 3D world
							Entity entity = localeMind.getEntityByName(entityName);
							systemInterface.setProperty(server, entity,
									"productCode",
									productCode);
							systemInterface.setProperty(server, entity,
									"productSlot",
									productSlot);
							systemInterface.setProperty(server, entity,
									"productName",
									entityProduct.getProductName());
							Log.logInfo(entityName
									+ "'s product data has been refreshed.");
						} else { // The entity-product is not in the 3D world
							coreCommands.createEntity(entityName, "Product",
									container, null, null);
							// Load the entity to make it visible
							coreCommands.loadEntity(entityName, localeMind
									.getEntityID(), true);
							Entity newEntity = localeMind
									.getEntityByName(entityName);
							// Check that the entity was successfully kept
							// before modifying its fields
							if (newEntity != null) {
								systemInterface.setProperty(server, newEntity,
										"productCode",
										productCode);
								systemInterface.setProperty(server, newEntity,
										"productSlot",
										productSlot);
								systemInterface.setProperty(server, newEntity,
										"productName",
										entityProduct.getProductName());

								// Add the product to its assigned container
								localeMind.getInventoryItem(container,
										newEntity.getEntityID(), 1);
								Log.logInfo(entityName
										+ " got added and its product code updated.");
							}
						}
					}
					// Now compare the objects in the container with the newly
					// added ones to delete any old entities.
					Enumeration iter = inventoryItems.keys();
					while (iter.hasMoreElements()) {
						String entityName = (String) iter.nextElement();
						// Entities are kept by comparing against getContainerNames for this
						// container, not against the rows just processed.
						if (!newEntityProductNames.contains(entityName)) {
							localeMind.getEntityByName(entityName);
							coreCommands.deleteEntity(entityName);
							Log.logInfo(entityName + " got deleted.");
						}
					}
				}
			}
		}

		return failureEvent;
	}


	/** Does the provided product exist in the product database. */
	public boolean hasProduct(String productName) {
		return database.hasProduct(productName);
	}


	/** Returns the storage location of the specified table name. */
	public final String getStorageLocation(String tableName) {
		return database.getStorageLocation(tableName);
	}


	/** Called at server shutdown to close the profiler and the database. */
	public void shutdown() {
		// Both checks mirror the constructor. The profiler exists only with profiling on, and only
		// the SQL store is closed.
		if (profilingEnabled) {
			profileLogger.close();
		}
		if (useSql) {
			database.close();
		}
	}
}
