/*
 * Holds one product's code, quantity, type, name, short description and two prices, with a getter
 * and setter for each and no checks on any value. The no-argument constructor leaves the strings
 * null and the numbers zero, and the other constructor stores every argument as given.
 */
package muse.client.shop;

import muse.util.DebugLog;

/**
 * Product
 *
 * Basic data carrying structure for a purchasable product.
 * 
 */
public class Product{
	/**
	 * Values meant for the type field, though setType and the constructor accept any byte.
	 */
	public static final byte TYPE_BASIC   = 0;
	public static final byte TYPE_PREMIUM = 1;

	private String productCode;
	/**
	 * Stored as a short, so callers that add to it cast the result back, and counts above 32767
	 * cannot be held.
	 */
	private short quantity;
	private byte type;
	private String name;
	private String shortDescription;
	private float retailPrice;
	/**
	 * The price that the basket panel multiplies by quantity for line costs and totals.
	 * retailPrice is not used there.
	 */
	private float currentPrice;
	
	public Product() {
	}

	public Product(String productCode, short quantity, byte type, String name, String shortDescription, float retailPrice, float currentPrice) {
		this.productCode = productCode;
		this.quantity = quantity;
		this.type = type;
		this.name = name;
		this.shortDescription = shortDescription;
		this.retailPrice = retailPrice;
		this.currentPrice = currentPrice;
	}
	
	public final String getProductCode() {
		return productCode;
	}
	
	public final void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	
	public final short getQuantity() {
		return quantity;
	}
	
	public final void setQuantity(short quantity) {
		this.quantity = quantity;
	}
	
	public final byte getType() {
		return type;
	}
	
	public final void setType(byte type) {
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getShortDescription() {
		return shortDescription;
	}
	
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
	public float getRetailPrice() {
		return retailPrice;
	}
	
	public void setRetailPrice(float retailPrice) {
		this.retailPrice = retailPrice;
	}
	
	public float getCurrentPrice() {
		return currentPrice;
	}
	
	public void setCurrentPrice(float currentPrice) {
		this.currentPrice = currentPrice;
	}
	
	/**
	 * Logs each field on its own line.
	 */
	public void printDetails() {
		DebugLog.printLine("Product Code " + productCode);
		DebugLog.printLine("Qty " + quantity);
		DebugLog.printLine("Type " + type);
		DebugLog.printLine("Name " + name);
		DebugLog.printLine("Short Description " + shortDescription);
		DebugLog.printLine("Retail Price " + retailPrice);
		DebugLog.printLine("Current Price " + currentPrice);
	}
	
	/**
	 * Leaves out type, short description and current price.
	 */
	public String toString() {
		return "Name " + name + " Product Code " + productCode + " Qty " + quantity + " Retail Price " + retailPrice;
	}
}
