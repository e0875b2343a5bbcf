package muse.server.catalog;

import muse.util.DebugLog;

/**
 * This class represents the operation that is performed to a basket.
 */
public class BasketOperation {
	
	// Constant representing the different identifiers of the operations
	public final static byte TYPE_ADD = 0;
	/**
	 * The constructor and setType accept any byte; neither checks it against these two codes.
	 */
	public final static byte TYPE_REMOVE = 1; 

	// Member variables
	private String userName;
	private String productCode;
	/**
	 * A short holds -32768 to 32767. Quantity changes are passed as short through the logging
	 * paths as well.
	 */
	private short quantity;
	private byte type;


	/** Empty constructor. */
	public BasketOperation() {
	}


	/**
	 * Constructor.
	 * 
	 * @param userName
	 *            The name of the user doing the shopping.
	 * @param productCode
	 *            The product code of the product involed in the operation.
	 * @param quantity
	 *            The quantity of the product selected.
	 * @param type
	 *            The type of the operation performed, the choices are:
	 *            TYPE_ADD or TYPE_REMOVE.
	 */

	public BasketOperation(final String userName, final String productCode,
			final short quantity, final byte type) {
		this.userName = userName;
		this.productCode = productCode;
		this.quantity = quantity;
		this.type = type;
	}


	/**
	 * Returns the user name
	 * 
	 * @return The user name
	 */
	public final String getUserName() {
		return userName;
	}


	/**
	 * Sets the user name.
	 * 
	 * @param userName
	 *            The user name.
	 */
	public final void setUserName(final String userName) {
		this.userName = userName;
	}


	/**
	 * Returns the product code that this operation is called upon
	 * 
	 * @return The product code
	 */
	public final String getProductCode() {
		return productCode;
	}


	/**
	 * Sets the product code.
	 * 
	 * @param productCode
	 *            The string indicating the product code
	 */
	public final void setProductCode(final String productCode) {
		this.productCode = productCode;
	}


	/**
	 * Returns the quantity selected.
	 * 
	 * @return The quantity
	 */
	public final short getQuantity() {
		return quantity;
	}


	/**
	 * Sets the quantity
	 * 
	 * @param quantity
	 *            The quantity
	 */
	public final void setQuantity(final short quantity) {
		this.quantity = quantity;
	}


	/**
	 * Returns the type of the operation being performed. The choices are: add
	 * or remove.
	 * 
	 * @return The byte standing for the type of the operation.
	 */
	public final byte getType() {
		return type;
	}


	/**
	 * Sets the type of the operation performed.
	 * 
	 * @param type
	 *            The operation type
	 */
	public final void setType(final byte type) {
		this.type = type;
	}
	
	
	/**
	 * Print all the details to debugging
	 * 
	 */
	public void printDetails() {
		// Each field is printed on its own line, and null fields print as "null".
		DebugLog.printLine("User Name " + userName);
		DebugLog.printLine("Product Code " + productCode);
		DebugLog.printLine("Qty " + quantity);
		DebugLog.printLine("Type " + type);
	}
}
