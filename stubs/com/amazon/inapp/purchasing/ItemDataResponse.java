// Stand-in for Amazon's in-app purchasing v1 API: the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Map;

/**
 * The real response also reports unavailable SKUs, but this stub does not.
 */
public final class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final ItemDataRequestStatus status;
	private final Map<String, Item> itemData;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
		this.status = status;
		this.itemData = Collections.unmodifiableMap(itemData);
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	/** The items asked for, by SKU. */
	public Map<String, Item> getItemData() {
		return itemData;
	}
}
