/*
 * Holds one entity_product row as EcommerceDatabase reads it: entity, product code, container and
 * quantity, plus the product name when joined with products. The quantity stays as raw text until
 * parsed.
 */
package muse.server.catalog;

public class EntityProduct {
	private String entityName;

	private String productCode;

	private String containerName;

	private String quantity;

	private String productName;

	protected EntityProduct() {
	}

	protected String getEntityName() {
		return entityName;
	}

	protected void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	protected String getProductName() {
		return productName;
	}

	protected void setProductName(String productName) {
		this.productName = productName;
	}

	protected String getProductCode() {
		return productCode;
	}

	protected void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	protected String getContainerName() {
		return containerName;
	}

	protected void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	protected String getQuantityText() {
		return quantity;
	}

	// -1 if the quantity is not a number
	protected int getQuantity() {
		int q;
		try {
			// A null quantity also throws NumberFormatException here and so yields -1, as does
			// text with spaces such as " 5"; "12" gives 12.
			q = Integer.parseInt(quantity);
		} catch (NumberFormatException e) {
			q = -1;
		}
		return q;
	}

	protected void setQuantity(String quantity) {
		this.quantity = quantity;
	}
}
