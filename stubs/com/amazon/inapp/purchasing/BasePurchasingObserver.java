// Stand-in for Amazon's in-app purchasing v1 API: the observer base class.
// PurchasingManager (the stand-in billing service) delivers its answers to these methods on the
// main looper; the defaults ignore them.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * The real class also has onSdkAvailable and onGetUserIdResponse; this stub never calls them.
 */
public abstract class BasePurchasingObserver {

	protected final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}
}
