/*
 * Stand-in (stubs/) for the store's billing service and checkout. It answers unpaid. Only a test's
 * own call changes that: setKey() and markPaid() make a product paid, its orders signed with that key;
 * setNextResponseCode() answers the next request with that code.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class StandInStore extends IMarketBillingService.Stub {

	private final Context context;
	private final LinkedHashMap<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private PrivateKey key;
	private int nextResponseCode;
	private long lastId;

	public StandInStore(Context context) {
		this.context = context;
	}

	public void setKey(PrivateKey key) {
		this.key = key;
	}

	/** @return the order's purchase token */
	public String markPaid(String productId) throws JSONException {
		long id = ++lastId;
		orders.put(productId, new JSONObject().put("notificationId", "n" + id).put("orderId", "order" + id)
				.put("packageName", context.getPackageName()).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token" + id));
		return "token" + id;
	}

	public void setNextResponseCode(int responseCode) {
		nextResponseCode = responseCode;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle answer = new Bundle();
		answer.putLong("REQUEST_ID", ++lastId);
		answer.putInt("RESPONSE_CODE", nextResponseCode);
		if (nextResponseCode != 0) {
			nextResponseCode = 0;
			return answer;
		}
		String method = request.getString("BILLING_REQUEST");
		boolean purchase = "REQUEST_PURCHASE".equals(method);
		JSONObject order = key == null ? null : orders.get(request.getString("ITEM_ID"));
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", lastId)
				.putExtra("response_code", purchase && order == null ? 1 : 0));
		if (purchase) {
			// This purchase intent only starts an activity for a bare action and completes
			// nothing, whereas the real store's intent opens its checkout screen.
			answer.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.CHECKOUT"), 0));
			if (order != null) {
				broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
						.putExtra("notification_id", order.optString("notificationId")));
			}
			return answer;
		}
		String[] notifyIds = request.getStringArray("NOTIFY_IDS");
		JSONArray owned = new JSONArray();
		for (JSONObject paid : orders.values()) {
			if ("RESTORE_TRANSACTIONS".equals(method) || "GET_PURCHASE_INFORMATION".equals(method)
					&& Arrays.asList(notifyIds).contains(paid.optString("notificationId"))) {
				owned.put(paid);
			}
		}
		// Signed orders go out only once a test has set a key. The real store always signs
		// purchase data with the key pair it holds for the app.
		if (key != null && owned.length() > 0) {
			sendOrders(request.getLong("NONCE"), owned);
		}
		return answer;
	}

	private void sendOrders(long nonce, JSONArray owned) {
		try {
			String signedData = new JSONObject().put("nonce", nonce).put("orders", owned).toString();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(signedData.getBytes("UTF-8"));
			broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
