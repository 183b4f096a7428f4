// Stand-in for Amazon's in-app purchasing v1 API: proof that one SKU was bought.
// The stand-in service only issues receipts for SKUs a test has marked bought
// (PurchasingManager.markBoughtForTest).
package com.amazon.inapp.purchasing;

/**
 * The real receipt also carries a purchase token and item type.
 */
public final class Receipt {

	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Receipt && ((Receipt)o).sku.equals(sku);
	}

	@Override
	public int hashCode() {
		return sku.hashCode();
	}

	@Override
	public String toString() {
		return "Receipt(" + sku + ")";
	}
}
