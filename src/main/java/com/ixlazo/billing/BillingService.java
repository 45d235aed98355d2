/*
 * Carries in-app purchase requests to the store's billing service. Each request is a Bundle; while
 * the service is unbound it waits in sPendingRequests, and onServiceConnected sends it. A
 * RESULT_OK reply files the request under its REQUEST_ID, where a later RESPONSE_CODE broadcast
 * finds it and hands the final code to ResponseHandler. An IN_APP_NOTIFY broadcast triggers
 * GET_PURCHASE_INFORMATION with a fresh nonce. The signed PURCHASE_STATE_CHANGED answer is then
 * checked against the stored key and that nonce, each order is reported, and the notifications are
 * confirmed. All of this state is static, so every instance shares it, including those the system
 * creates to deliver broadcasts.
 */
package com.ixlazo.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.ixlazo.billing.Consts.PurchaseState;
import com.ixlazo.billing.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/** Sends requests to the store's billing service; as the manifest's receiver, takes its broadcasts. */
public class BillingService extends BroadcastReceiver implements ServiceConnection {

	private static final String TAG = "BillingService";

	/**
	 * Null until onServiceConnected, and null again after a disconnect or a RemoteException. run()
	 * checks it to decide between sending now and queuing.
	 */
	private static IMarketBillingService sService;
	private static final LinkedList<BillingRequest> sPendingRequests = new LinkedList<BillingRequest>();
	/** Sent requests by REQUEST_ID, waiting for their RESPONSE_CODE */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
	/** Nonces that the app sent; signed data is accepted once for each */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/**
	 * Must be set before any BillingRequest is built, because the constructor reads the package
	 * name from it. onReceive sets it to the application context.
	 */
	private Context mContext;

	class BillingRequest {
		final Bundle mParams = new Bundle();

		BillingRequest(String method) {
			mParams.putString(Consts.BILLING_REQUEST, method);
			mParams.putInt(Consts.API_VERSION, 2);
			mParams.putString(Consts.PACKAGE_NAME, mContext.getPackageName());
		}

		/**
		 * Returns true when the request is sent at once. Otherwise it returns bindService's
		 * result, and the request stays queued either way.
		 */
		boolean run() {
			if (sService != null) {
				send();
				return true;
			}
			sPendingRequests.add(this);
			return mContext.bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
					BillingService.this, Context.BIND_AUTO_CREATE);
		}

		void send() {
			try {
				Bundle response = sService.sendBillingRequest(mParams);
				// A synchronous code other than RESULT_OK ends the request here with no REQUEST_ID
				// filed. For example, 4 becomes RESULT_ITEM_UNAVAILABLE and goes straight to
				// responseCodeReceived.
				ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.RESPONSE_CODE));
				if (responseCode != ResponseCode.RESULT_OK) {
					responseCodeReceived(responseCode);
					return;
				}
				// Filed by id, so the matching RESPONSE_CODE broadcast can find this request
				// later.
				sSentRequests.put(response.getLong(Consts.REQUEST_ID), this);
				sent(response);
			} catch (RemoteException e) {
				Log.e(TAG, "The store is gone", e);
				// Clearing the service makes the next run() bind again; this request is not sent
				// again.
				sService = null;
			}
		}

		/**
		 * Hooks for subclasses. The base class ignores both, so GET_PURCHASE_INFORMATION and
		 * CONFIRM_NOTIFICATIONS report nothing through them.
		 */
		void sent(Bundle response) {
		}

		void responseCodeReceived(ResponseCode responseCode) {
		}

		BillingRequest withNotifyIds(String[] notifyIds) {
			mParams.putStringArray(Consts.NOTIFY_IDS, notifyIds);
			return this;
		}

		BillingRequest withNonce() {
			// The nonce stays in sKnownNonces until verify removes it on a match.
			long nonce = new SecureRandom().nextLong();
			sKnownNonces.add(nonce);
			mParams.putLong(Consts.NONCE, nonce);
			return this;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		RequestPurchase(String productId, String itemType, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mParams.putString(Consts.ITEM_ID, productId);
			mParams.putString(Consts.ITEM_TYPE, itemType);
			mParams.putString(Consts.DEVELOPER_PAYLOAD, developerPayload);
		}

		@Override
		void sent(Bundle response) {
			PendingIntent checkout = response.getParcelable(Consts.PURCHASE_INTENT);
			ResponseHandler.buyPageIntentResponse(checkout, new Intent());
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
			// The nonce lets verify accept the signed orders that this restore brings back.
			withNonce();
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return new RequestPurchase(productId, itemType, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		sService = IMarketBillingService.Stub.asInterface(service);
		// Queued requests are sent in the order they were added.
		while (!sPendingRequests.isEmpty()) {
			sPendingRequests.removeFirst().send();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		sService = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		setContext(context.getApplicationContext());
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// remove makes each REQUEST_ID answer only once. An unknown id, or -1 when the extra
			// is missing, is ignored.
			BillingRequest request = sSentRequests.remove(intent.getLongExtra("request_id", -1));
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
			}
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			// A notification carries no orders. They must be asked for with a nonce, and they
			// arrive as PURCHASE_STATE_CHANGED.
			new BillingRequest("GET_PURCHASE_INFORMATION").withNonce()
					.withNotifyIds(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).run();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// Refused data gives null, which the loop treats as no orders.
			JSONArray orders = verify(intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
			ArrayList<String> notifyIds = new ArrayList<String>();
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.optJSONObject(i);
				// A missing payload or token stays null. An unknown purchaseState reads as
				// CANCELED, and a missing one reads as 0, which is PURCHASED.
				ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.optInt("purchaseState")), order.optString("productId"),
						order.optLong("purchaseTime"), order.optString("developerPayload", null), order.optString("purchaseToken", null));
				if (order.has("notificationId")) {
					notifyIds.add(order.optString("notificationId"));
				}
			}
			if (!notifyIds.isEmpty()) {
				// All of the collected ids go out in one request.
				new BillingRequest("CONFIRM_NOTIFICATIONS").withNotifyIds(notifyIds.toArray(new String[0])).run();
			}
		}
	}

	/** The purchase check: the orders, if signed for the stored public key and a sent nonce; else null */
	private JSONArray verify(String signedData, String signature) {
		// This is the key that DevicePurchasesHandler saved. If it is null, Base64.decode throws,
		// the catch logs it, and the data is refused.
		String publicKey = mContext.getSharedPreferences(DevicePurchasesHandler.APP_SHARED_PREFS, 0)
				.getString(DevicePurchasesHandler.PARAM_PUBLIC_KEY, null);
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			check.update(signedData.getBytes("UTF-8"));
			JSONObject data = new JSONObject(signedData);
			// Both a valid signature and a known nonce are required. Removing the nonce means the
			// same signed data sent again is refused.
			if (check.verify(Base64.decode(signature, Base64.DEFAULT)) && sKnownNonces.remove(data.getLong("nonce"))) {
				return data.getJSONArray("orders");
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		Log.w(TAG, "Purchase data refused");
		return null;
	}
}
