/*
 * Static relay from BillingService to the single PurchaseObserver set by register; a later
 * register replaces the earlier observer. Purchase states are passed on with a quantity of 1, and
 * only while an observer is set.
 */
package com.ixlazo.billing;

import android.app.PendingIntent;
import android.content.Intent;

import com.ixlazo.billing.BillingService.RequestPurchase;
import com.ixlazo.billing.BillingService.RestoreTransactions;
import com.ixlazo.billing.Consts.PurchaseState;
import com.ixlazo.billing.Consts.ResponseCode;

/**
 * Hands the store's answers to the registered {@link PurchaseObserver}.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		// There is no null check here, so register must be called before any purchase reaches
		// checkout.
		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	static void purchaseResponse(PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload, String purchaseToken) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload, purchaseToken);
		}
	}

	/**
	 * Like the checkout call, these two dereference the observer without a check.
	 */
	static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
	}

	static void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
		sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
	}
}
