package muse.server.catalog;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.csv.CsvTextReader;

/**
 * Ecommerce data kept in comma-separated files, the CSV mode of EcommerceServer. The files live
 * in the csvDirectory folder (default "commerce") of the media directory:
 * <em>products.csv</em> holds the eleven columns of the products table in the same order (code,
 * name, category, image path, price, weight, description, brand, sku, color, size) and
 * <em>entity-product.csv</em> holds entity name, product code, container name and slot. Lines
 * starting with '#' are comments. Baskets and logs are only kept in SQL mode.
 */
class CsvProductStore implements EcommerceStore {

	private static final String PRODUCTS_FILE = "products.csv";

	private static final String ENTITY_PRODUCT_FILE = "entity-product.csv";

	private String directory;

	/** product code to ProductInfo */
	private Hashtable products = new Hashtable();

	/** entity name to EntityProduct, in file order in entityProductRows */
	private Hashtable entityProducts = new Hashtable();

	private Vector entityProductRows = new Vector();

	CsvProductStore(String configName) {
		String folder = PropertiesManager.getPropertiesManager().getStringProperty(configName,
				"csvDirectory");
		directory = MediaLocation.getMediaDir() + File.separator + folder + File.separator;
		loadProducts();
		readFile(ENTITY_PRODUCT_FILE);
	}

	private String[][] readRows(String fileName) {
		CsvTextReader reader = new CsvTextReader(new File(directory + fileName),
				CsvTextReader.TYPE_CSV, "#");
		if (!reader.load()) {
			return null;
		}
		return reader.getRows();
	}

	private static float parseFloat(String text) {
		try {
			return Float.parseFloat(text.trim());
		} catch (Exception e) {
			return 0f;
		}
	}

	private static String column(String[] row, int index) {
		return index < row.length ? row[index].trim() : "";
	}

	/** Reads products.csv; "WS_111" on success, "WS_119" if the file can't be read. */
	public String loadProducts() {
		String[][] rows = readRows(PRODUCTS_FILE);
		if (rows == null) {
			Log.logWarning("Ecommerce: unable to read " + directory + PRODUCTS_FILE);
			return "WS_119";
		}
		Hashtable table = new Hashtable();
		for (int i = 0; i < rows.length; i++) {
			String[] row = rows[i];
			if (row.length < 2 || column(row, 0).length() == 0) {
				Log.logWarning("Ecommerce: skipping short row " + (i + 1) + " of " + PRODUCTS_FILE);
				continue;
			}
			ProductInfo product = new ProductInfo();
			product.setCode(column(row, 0));
			product.setName(column(row, 1));
			product.setCategory(column(row, 2));
			product.setImagePath(column(row, 3));
			product.setPrice(parseFloat(column(row, 4)));
			product.setWeight(parseFloat(column(row, 5)));
			product.setDescription(column(row, 6));
			product.setBrand(column(row, 7));
			product.setSku(column(row, 8));
			product.setColor(column(row, 9));
			product.setSize(column(row, 10));
			table.put(product.getCode(), product);
		}
		products = table;
		// product names of the entity rows follow the products just read
		for (int i = 0; i < entityProductRows.size(); i++) {
			EntityProduct row = (EntityProduct) entityProductRows.elementAt(i);
			ProductInfo product = (ProductInfo) products.get(row.getProductCode());
			row.setProductName(product == null ? null : product.getName());
		}
		return "WS_111";
	}

	/** Reads the entity-product file; "WS_111" on success, "WS_119" if it can't be read. */
	public String readFile(String fileName) {
		String[][] rows = readRows(fileName);
		if (rows == null) {
			Log.logWarning("Ecommerce: unable to read " + directory + fileName);
			return "WS_119";
		}
		Hashtable table = new Hashtable();
		Vector list = new Vector();
		for (int i = 0; i < rows.length; i++) {
			String[] row = rows[i];
			if (row.length < 4) {
				Log.logWarning("Ecommerce: skipping short row " + (i + 1) + " of " + fileName);
				continue;
			}
			EntityProduct entityProduct = new EntityProduct();
			entityProduct.setEntityName(column(row, 0));
			entityProduct.setProductCode(column(row, 1));
			entityProduct.setContainerName(column(row, 2));
			entityProduct.setQuantity(column(row, 3));
			ProductInfo product = (ProductInfo) products.get(entityProduct.getProductCode());
			if (product != null) {
				entityProduct.setProductName(product.getName());
			}
			table.put(entityProduct.getEntityName(), entityProduct);
			list.addElement(entityProduct);
		}
		entityProducts = table;
		entityProductRows = list;
		return "WS_111";
	}

	public ProductInfo findProduct(String productCode) {
		return (ProductInfo) products.get(productCode);
	}

	public boolean hasProduct(String productCode) {
		return productCode != null && products.containsKey(productCode);
	}

	public Hashtable getProductCodes() {
		return products;
	}

	public Hashtable getEntityProductMap() {
		return entityProducts;
	}

	/** Baskets are not kept in CSV mode: every basket is empty. */
	public Hashtable loadTable(String tableName) {
		return new Hashtable();
	}

	public Vector getEntityProductNames() {
		Vector containerNames = new Vector();
		for (int i = 0; i < entityProductRows.size(); i++) {
			String name = ((EntityProduct) entityProductRows.elementAt(i)).getContainerName();
			if (!containerNames.contains(name)) {
				containerNames.addElement(name);
			}
		}
		return containerNames;
	}

	public Vector getContainerProducts(String containerName) {
		Vector items = new Vector();
		for (int i = 0; i < entityProductRows.size(); i++) {
			EntityProduct row = (EntityProduct) entityProductRows.elementAt(i);
			if (row.getContainerName().equals(containerName)) {
				if (hasProduct(row.getProductCode())) {
					items.addElement(row);
				} else {
					Log.logWarning("CSV: The entity-product file contains an entity," + row.getEntityName()
							+ ", which refers to a product code," + row.getProductCode()
							+ ", which does not exist in the product file.");
				}
			}
		}
		return items;
	}

	public Vector getContainerNames(String parentName) {
		Vector names = new Vector();
		Vector items = getContainerProducts(parentName);
		for (int i = 0; i < items.size(); i++) {
			names.addElement(((EntityProduct) items.elementAt(i)).getEntityName());
		}
		return names;
	}

	public Vector getProductRows() {
		Vector rows = new Vector();
		for (int i = 0; i < entityProductRows.size(); i++) {
			EntityProduct row = (EntityProduct) entityProductRows.elementAt(i);
			if (hasProduct(row.getProductCode())) {
				rows.addElement(row);
			}
		}
		return rows;
	}

	/** The file that holds the table. */
	public String getStorageLocation(String tableName) {
		if (tableName.equals("products")) {
			return directory + PRODUCTS_FILE;
		}
		return directory + ENTITY_PRODUCT_FILE;
	}

	/** Product codes whose name or description contains the keyword, ignoring case. */
	public Vector getBasketOperations(String keyword) {
		Vector codes = new Vector();
		keyword = keyword.toLowerCase();
		Enumeration iter = products.elements();
		while (iter.hasMoreElements()) {
			ProductInfo product = (ProductInfo) iter.nextElement();
			if (product.getName().toLowerCase().indexOf(keyword) >= 0
					|| product.getDescription().toLowerCase().indexOf(keyword) >= 0) {
				codes.addElement(product.getCode());
			}
		}
		return codes;
	}

	/** Products are removed from baskets only in SQL mode; CSV mode keeps no baskets. */
	public void removeProduct(String productCode) {
	}

	public void logQuery(String userName, String details, short quantityChange) {
	}

	public void deleteRecord(String userName) {
	}

	public void logBasketOperation(String userName, String details, short quantityChange, byte type) {
	}

	public void logOperation(String operation, String details) {
	}

	public void close() {
		products = new Hashtable();
		entityProducts = new Hashtable();
		entityProductRows = new Vector();
	}
}
