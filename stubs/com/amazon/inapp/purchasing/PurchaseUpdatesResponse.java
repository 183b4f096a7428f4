// Stand-in for Amazon's in-app purchasing v1 API: the answer to a purchase updates request,
// listing the receipts of everything bought (in the stand-in, only SKUs a test marked bought).
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

/**
 * The real response also carries revoked SKUs, an offset and isMore, but this stub does not.
 */
public final class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
		this.status = status;
		this.receipts = Collections.unmodifiableSet(receipts);
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}
}
