/*
 * Sells and restores a single one-year premium subscription through the in-app purchasing library,
 * then unlocks premium sheet templates. Construction registers this observer and asks for every
 * past receipt, so an earlier purchase unlocks templates at startup without any callback to the
 * caller. A purchase runs in two hops: purchaseItem asks for the product's data, and
 * onItemDataResponse starts the purchase once that data arrives. Unlocking changes the names in
 * the shared static TemplateManager.sheetTemplates list, and purchase results are reported by
 * posting runPaid or runFail to the caller's handler.
 */
package com.misatix.android.inappstuff;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.misatix.android.bothermenotesadfree.TemplateManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InAppAmazon extends BasePurchasingObserver {

    private static final String TAG = "InAppAmazon";

    /**
     * The purchase outcome is reported by posting one of the two runnables to this handler, not by
     * calling them directly.
     */
    Handler callbackHandler;
    Runnable runPaid;
    Runnable runFail;

    /**
     * Only requests item data for the single premium SKU; the purchase itself starts later in
     * onItemDataResponse.
     */
    public void purchaseItem(long sheetId) {

        Set<String> productSkus = new HashSet<String>();
        productSkus.add("com.misatix.bothermenotesadfree.premium.1year");
        PurchasingManager.initiateItemDataRequest(productSkus);
    }

    public InAppAmazon(Context context, Handler callbackHandler, Runnable runPaid, Runnable runFail) {
        super(context);
        this.callbackHandler = callbackHandler;
        this.runPaid = runPaid;
        this.runFail = runFail;
        PurchasingManager.registerObserver(this);
        // Starting at Offset.BEGINNING returns all earlier receipts, so a previous purchase is
        // found again after a reinstall or restart.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        Log.d(TAG, "onItemDataResponse(): " + itemDataResponse.getItemDataRequestStatus().toString());
        if (itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL) {
            Map<String, Item> items = itemDataResponse.getItemData();
            // Takes the first value because only one SKU was requested, so a successful response
            // is expected to hold just that item.
            Item thisItem = (Item) items.values().toArray()[0];
            Log.d(TAG, thisItem.getTitle() + ":" + thisItem.getDescription() + ":" + thisItem.getPrice());
            PurchasingManager.initiatePurchaseRequest(thisItem.getSku());
        }
    }

    /**
     * Changes a leading "+" on each template name to "!", so "+Weekly" becomes "!Weekly"; names
     * already unlocked no longer start with "+", so calling this again changes nothing.
     */
    public void templateDownloadAllowed() {
        for (int i=0; i < TemplateManager.sheetTemplates.size(); i++) {
            String oldname = TemplateManager.sheetTemplates.get(i).name;
            if (oldname.startsWith("+")) {
                // The "+" is escaped because replaceFirst takes a regular expression.
                TemplateManager.sheetTemplates.get(i).name = oldname.replaceFirst("\\+", "!");
            }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.d(TAG, "onPurchaseResponse(): " + purchaseResponse.getPurchaseRequestStatus().toString());
        // An ALREADY_ENTITLED status counts as paid, so buying again still unlocks templates and
        // runs runPaid.
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL ||
                purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
            if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                Receipt purchased =  purchaseResponse.getReceipt();
                Log.d("InAppAmazon", "SKU:" + purchased.getSku());
            }
            templateDownloadAllowed();
            callbackHandler.post(runPaid);
        } else {
            callbackHandler.post(runFail);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Only unlocks templates for a matching receipt; neither runnable is posted from here.
        Log.d(TAG, "onPurchaseUpdatesResponse(): " + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus().toString());
        if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            Set<Receipt> purchased =  purchaseUpdatesResponse.getReceipts();
            Iterator<Receipt> purchasedItr = purchased.iterator();
            while (purchasedItr.hasNext()) {
                Receipt thisPurchase = purchasedItr.next();
                Log.d(TAG, "SKU: " + thisPurchase.getSku());
                if (thisPurchase.getSku().equals("com.misatix.bothermenotesadfree.premium.1year")) {
                    templateDownloadAllowed();
                }
            }
        }
    }
}
