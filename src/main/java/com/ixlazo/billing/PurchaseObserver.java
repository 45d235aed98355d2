/*
 * Abstract receiver of billing results, tied to one activity and one handler. The checkout intent
 * is started from that activity. Purchase-state changes are posted to the handler, so
 * onPurchaseStateChange runs on the handler's thread, not inside the broadcast that carried them.
 * ResponseHandler calls the other callbacks directly.
 */
package com.ixlazo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.ixlazo.billing.BillingService.RequestPurchase;
import com.ixlazo.billing.BillingService.RestoreTransactions;
import com.ixlazo.billing.Consts.PurchaseState;
import com.ixlazo.billing.Consts.ResponseCode;

/**
 * Receives the store's answers, through {@link ResponseHandler}.
 */
public abstract class PurchaseObserver {

	private static final String TAG = "PurchaseObserver";

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload, String purchaseToken);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// The extra intent and the zero flags go to startIntentSender unchanged.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// A failed start is only logged, and no observer callback follows it.
			Log.e(TAG, "Cannot start the checkout", e);
		}
	}

	/**
	 * The parameters are final so that the posted Runnable can capture them.
	 */
	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload, final String purchaseToken) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, purchaseToken);
			}
		});
	}
}
