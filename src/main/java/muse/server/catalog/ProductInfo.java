/*
 * Carries one product's catalog data, which EcommerceDatabase.findProduct fills from the first
 * eleven columns of a products row. The to*String methods join chosen fields with "|" for output.
 * Only the category and image path are normalized on the way in, so the other text fields keep
 * whatever the row held, null included.
 */
package muse.server.catalog;

public class ProductInfo {
	private String code;

	private String name;

	private String imagePath;

	private float price;

	private float weight;

	private String category;

	private String brand;

	private String description;

	private String sku;

	private String color;

	private String size;

	protected ProductInfo() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	// backslashes become line breaks; null becomes an empty string
	public void setCategory(String category) {
		if (category != null) {
			// Each backslash is replaced one for one, so Home\Garden is stored as two lines, Home
			// and Garden.
			this.category = category.replace('\\', '\n');
		} else {
			this.category = "";
		}
	}

	public String getImagePath() {
		return imagePath;
	}

	// backslashes become line breaks; null becomes an empty string
	public void setImagePath(String imagePath) {
		if (imagePath != null) {
			this.imagePath = imagePath.replace('\\', '\n');
		} else {
			this.imagePath = "";
		}
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Gives name|category|price|weight, so Lamp, Home, 19.5f and 2.0f yield "Lamp|Home|19.5|2.0".
	 * The locale must not be null, since equals is called on it, and both branches build the same
	 * text.
	 */
	public String toShortString(String locale) {
		if (locale.equals("fr")) {
			return name + "|" + category + "|" + Float.toString(price) + "|" + Float.toString(weight);
		} else {
			return name + "|" + category + "|" + Float.toString(price) + "|" + Float.toString(weight);
		}
	}

	/**
	 * Adds the image path as the third field, so its backslash-to-newline form appears inside the
	 * output.
	 */
	public String toLongString(String locale) {
		if (locale.equals("fr")) {
			return name + "|" + category + "|" + imagePath + "|" + Float.toString(price) + "|" + Float.toString(weight);
		} else {
			return name + "|" + category + "|" + imagePath + "|" + Float.toString(price) + "|" + Float.toString(weight);
		}
	}

	/**
	 * Appends sku, brand and description after the weight. These are stored unchanged, so a null
	 * one is written as the text "null" by string concatenation.
	 */
	public String toFullString(String locale) {
		if (locale.equals("fr")) {
			return name + "|" + category + "|" + imagePath + "|" + Float.toString(price) + "|" + Float.toString(weight) + "|" + sku + "|" + brand + "|"
					+ description;
		} else {
			return name + "|" + category + "|" + imagePath + "|" + Float.toString(price) + "|" + Float.toString(weight) + "|" + sku + "|" + brand + "|"
					+ description;
		}
	}
}
