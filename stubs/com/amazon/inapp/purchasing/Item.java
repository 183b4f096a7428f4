// Stand-in for Amazon's in-app purchasing v1 API: catalogue data of one SKU.
// The stand-in service has no catalogue, so the title is made from the SKU itself, the
// description says so, and no price is known (empty string).
package com.amazon.inapp.purchasing;

public final class Item {

	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	Item(String sku, String title, String description, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	/** The catalogue entry the stand-in service makes for an SKU it was asked about. */
	static Item forSku(String sku) {
		String lastPart = sku.substring(sku.lastIndexOf('.') + 1);
		return new Item(sku, lastPart, "Item " + sku + " (offline stand-in store)", "");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "Item(" + sku + ")";
	}
}
