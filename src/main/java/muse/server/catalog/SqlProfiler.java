package muse.server.catalog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import muse.entity.Entity;
import muse.util.DebugLog;
import muse.util.PropertiesManager;
import muse.util.TimeKeeper;

/**
 * Class used to log data to a database via jdbc
 * 
 */
public class SqlProfiler implements ProfileLogger {
	/**
	 * Set only by open(). The log methods and close() catch SQLException only, so calling them
	 * before open() throws NullPointerException.
	 */
	private Connection connection;

	// prepared statements used to log profiling data
	private PreparedStatement productQueryStatement;

	private PreparedStatement basketOperationStatement;

	private PreparedStatement adResultStatement;

	private PreparedStatement adResultUpdateStatement;

	private PropertiesManager propertiesManager;

	private String configName;

	/**
	 * Creates a new instance of SQLProfiler
	 */
	SqlProfiler(String configName) {
		// The constructor only records the configuration section; no database work happens until
		// open().
		this.configName = configName;
		propertiesManager = PropertiesManager.getPropertiesManager();
	}

	/**
	 * opens resources used by SqlProfiler
	 */
	public final void open() {
		// The connection must exist before the statements can be prepared on it, so this order is
		// required.
		connect();
		prepareStatements();
	}

	/**
	 * establishes a database connection
	 */
	private final void connect() {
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

			// Loading the driver class by name registers it with DriverManager before the
			// connection is requested.
			Class.forName(driverClass);
			connection = DriverManager.getConnection(url, dbUser, dbPassword);
		} catch (Exception e) {
			// Any failure here ends the process, including an unknown driver class, an unreachable
			// host or a rejected login.
			DebugLog.fatalWithException("Error loading jdbc driver for SQLProfiler", e);
			System.exit(-1);
		}
	}

	/**
	 * prepares the statements used to log profiling data
	 */
	private final void prepareStatements() {
		try {
			// These inserts list no columns, so each table's column order must match the parameter
			// order set in the log methods.
			productQueryStatement = connection.prepareStatement("INSERT INTO product_queries VALUES ( ?,?,?,?,? )");

			basketOperationStatement = connection.prepareStatement("INSERT INTO basket_operations VALUES ( ?,?,?,?,?,? )");

			adResultStatement = connection.prepareStatement("INSERT INTO ad_results VALUES ( ?,?,?,?,? )");

			adResultUpdateStatement = connection.prepareStatement("UPDATE ad_results SET duration = ? WHERE sessionID = ? AND entityName = ?");
		} catch (SQLException e) {
			DebugLog.fatalWithException("SQLException error preparing statement for SQLProfiler ", e);
			System.exit(-1);
		}
	}

	/**
	 * Logs a product query to a database table
	 * 
	 * @param sessionName
	 *            The session id of the client making the query
	 * @param entityName
	 *            The name of the entity presenting this product
	 * @param entityType
	 *            The type of the entity
	 * @param product
	 *            product presented by this entity
	 */
	public final void logQuery(String sessionName, String entityName, String entityType, String product) {
		try {
			productQueryStatement.setString(1, sessionName);
			productQueryStatement.setString(2, entityName);
			productQueryStatement.setString(3, entityType);
			productQueryStatement.setString(4, product);
			// TimeKeeper.getRawTime() is read as milliseconds since the epoch by the Timestamp
			// constructor.
			productQueryStatement.setTimestamp(5, new Timestamp(TimeKeeper.getRawTime()));
			productQueryStatement.executeUpdate();
		} catch (SQLException e) {
			// A failed insert is only logged, and the caller never learns of it.
			DebugLog.warn("SQLException inserting product query for user, " + sessionName + ", in product_queries table. " + e.toString());
		}
	}

	/**
	 * Logs a basket operation to a database table
	 * 
	 * @param sessionName
	 *            The session id of the client making the query
	 * @param product
	 *            product which operation is being performed upon
	 * @param entityName
	 *            The name of the entity presenting this product
	 * @param quantity
	 *            quantity of product added or removed from basket
	 * @param operation
	 *            The type of basket operation
	 */
	public final void logBasketOperation(String sessionName, String product, String entityName, short quantity, byte operation) {
		try {
			basketOperationStatement.setString(1, sessionName);
			basketOperationStatement.setString(2, product);
			basketOperationStatement.setString(3, entityName);
			// The short quantity and byte operation are widened to int for the driver.
			basketOperationStatement.setInt(4, quantity);
			basketOperationStatement.setInt(5, operation);
			basketOperationStatement.setTimestamp(6, new Timestamp(TimeKeeper.getRawTime()));
			basketOperationStatement.executeUpdate();
		} catch (SQLException e) {
			DebugLog.warn("SQLException inserting basket operation for user, " + sessionName + ", in basket_operations table. " + e.toString());
		}
	}

	/**
	 * Logs advertisement duration to a database table
	 * 
	 * @param sessionID
	 *            The session id of the client
	 * @param entity
	 *            The entity information to log
	 * @param duration
	 *            time that the advertisement has been displayed
	 */
	public final void logAdDuration(int sessionID, Entity entity, int duration) {
		try {
			adResultStatement.setInt(1, sessionID);
			adResultStatement.setString(2, entity.getEntityName());
			adResultStatement.setString(3, entity.getClass().getName());
			adResultStatement.setString(4, entity.getEntityName());
			adResultStatement.setInt(5, duration);
			adResultStatement.executeUpdate();
		} catch (SQLException e) {
			DebugLog.warn("SQLException inserting advertisement duration for entity, " + entity.getEntityName() + ", in ad_results table. " + e.toString());
		}
	}

	/**
	 * closes the database connection of the SqlProfiler profile logger
	 */
	public final void close() {
		closeConnection();
	}

	/**
	 * close database connection
	 */
	private final void closeConnection() {
		try {
			// A failure here is only logged, unlike failures in open(), which stop the process.
			connection.close();
		} catch (SQLException e) {
			DebugLog.fatalWithException("SQLException error closing SQLProfiler database connection ", e);
		}
	}
}
