/*
 * Names the actions, extras and Bundle keys exchanged with the store's billing service. It maps
 * the store's integer codes onto enums by position, so the declared order is the value on the
 * wire: ResponseCode 0 is RESULT_OK and 4 is RESULT_ITEM_UNAVAILABLE. Reordering or inserting
 * constants changes what each number means.
 */
package com.ixlazo.billing;

/**
 * Codes and names of the store's in-app billing protocol (API version 2).
 */
public class Consts {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Codes outside 0 to 6 become RESULT_ERROR. This includes the -1 that onReceive uses for a
		 * missing extra.
		 */
		public static ResponseCode valueOf(int index) {
			return index >= 0 && index < values().length ? values()[index] : RESULT_ERROR;
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED, EXPIRED;

		/**
		 * Any state outside 0 to 3, negative ones included, is read as CANCELED rather than
		 * PURCHASED.
		 */
		public static PurchaseState valueOf(int index) {
			return index >= 0 && index < values().length ? values()[index] : CANCELED;
		}
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	/**
	 * Broadcast actions delivered to the app's receiver; the extras named below are read from
	 * them.
	 */
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";

	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String API_VERSION = "API_VERSION";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String ITEM_TYPE = "ITEM_TYPE";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String NONCE = "NONCE";
	public static final String NOTIFY_IDS = "NOTIFY_IDS";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String PURCHASE_INTENT = "PURCHASE_INTENT";
}
