// Stand-in for Amazon's in-app purchasing v1 API: the billing service itself.
// It answers as for a customer who has paid for nothing: no receipts, and every purchase FAILED.
// Item data is answered from the SKUs asked for (see Item). Only a test may mark a SKU bought
// (markBoughtForTest); after that, purchases of it succeed with a Receipt and purchase updates list
// it. Like the real service, answers arrive later, posted to the main looper, and go to the
// observer registered last.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {

	private static BasePurchasingObserver observer;
	private static final Set<String> boughtSkus = new LinkedHashSet<String>();

	private PurchasingManager() {
	}

	/** Answers go to this observer from now on (it replaces any earlier one). */
	public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	/** Asks for the catalogue data of the given SKUs; answered with one Item per SKU. */
	public static void initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		if (skus != null) {
			for (String sku : skus) {
				if (sku != null)
					items.put(sku, Item.forSku(sku));
			}
		}
		// This stub answers FAILED to a null or empty set, or one holding only nulls.
		final ItemDataResponse.ItemDataRequestStatus status = items.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.FAILED
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
		deliver(new Delivery() {
			@Override
			public void to(BasePurchasingObserver o) {
				o.onItemDataResponse(new ItemDataResponse(status, items));
			}
		});
	}

	/** Tries to buy one SKU: FAILED unless a test marked it bought, then SUCCESSFUL with a receipt. */
	public static void initiatePurchaseRequest(String sku) {
		final PurchaseResponse response;
		synchronized (PurchasingManager.class) {
			if (sku != null && boughtSkus.contains(sku))
				response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku));
			else
				response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		}
		deliver(new Delivery() {
			@Override
			public void to(BasePurchasingObserver o) {
				o.onPurchaseResponse(response);
			}
		});
	}

	/** Asks for the receipts of everything bought; the stand-in always sends all of them at once. */
	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		final Set<Receipt> receipts = new HashSet<Receipt>();
		synchronized (PurchasingManager.class) {
			for (String sku : boughtSkus)
				receipts.add(new Receipt(sku));
		}
		deliver(new Delivery() {
			@Override
			public void to(BasePurchasingObserver o) {
				o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts));
			}
		});
	}

	/** Test hook: from now on the SKU counts as bought. */
	public static synchronized void markBoughtForTest(String sku) {
		boughtSkus.add(sku);
	}

	/** Test hook: nothing is bought any more and no observer is registered. */
	public static synchronized void resetForTest() {
		boughtSkus.clear();
		observer = null;
	}

	private interface Delivery {
		void to(BasePurchasingObserver o);
	}

	/** Posts the answer to the main looper; it goes to whichever observer is registered then. */
	private static void deliver(final Delivery delivery) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				BasePurchasingObserver o;
				synchronized (PurchasingManager.class) {
					o = observer;
				}
				if (o != null)
					delivery.to(o);
			}
		});
	}
}
