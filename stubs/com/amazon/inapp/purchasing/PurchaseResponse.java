// Stand-in for Amazon's in-app purchasing v1 API: the answer to a purchase request.
// The stand-in service answers FAILED (no receipt) unless a test marked the SKU bought.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

	/**
	 * The real enum also has INVALID_SKU, which this stub never gives.
	 */
	public enum PurchaseRequestStatus {
		SUCCESSFUL,
		FAILED,
		ALREADY_ENTITLED
	}

	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
		this.status = status;
		this.receipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	/** The receipt of a SUCCESSFUL purchase; null otherwise. */
	public Receipt getReceipt() {
		return receipt;
	}
}
