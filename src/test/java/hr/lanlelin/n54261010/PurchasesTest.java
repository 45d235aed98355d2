package hr.lanlelin.n54261010;

import static hr.lanlelin.n54261010.HomeActivityTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInStore;
import com.ixlazo.billing.BillingService;
import com.ixlazo.billing.DevicePurchasesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/** device://purchases/request and /restore, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	private final HomeActivity activity = start().get();
	private final StandInStore store = new StandInStore(activity.getApplication());
	private final KeyPair storeKey = newKeyPair();

	public PurchasesTest() throws Exception {
		// The host's part: a fresh stand-in store as the billing service
		new BillingService().onServiceDisconnected(null);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), store);
		pageCalls(activity);
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private void send(String method, String productId, KeyPair pageKey) {
		request(activity, "purchases/" + method, "{\"params\":{\"productId\":\"" + productId + "\",\"publicKey\":\""
				+ Base64.encodeToString(pageKey.getPublic().getEncoded(), Base64.NO_WRAP)
				+ "\"},\"callback\":\"bought\",\"errorCallback\":\"failed\",\"cancelCallback\":\"cancelled\"}");
	}

	private static String bought(String token, String productId) {
		return "javascript:bought(\"" + token + "\",\"PURCHASED\",\"" + productId + "\")";
	}

	@Test
	public void unpaidPurchaseIsCancelledAfterTheCheckout() {
		send("request", "radio.monthly", storeKey);
		// The store answers an unpaid purchase with code 1, which is RESULT_USER_CANCELED and
		// reaches the cancel callback. The checkout intent is still started.
		assertEquals(asList("javascript:cancelled(\"RESULT_USER_CANCELED\")"), pageCalls(activity));
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void paidProductReachesTheCallback() throws Exception {
		store.setKey(storeKey.getPrivate());
		String productToken = store.markPaid("android.test.purchased");
		send("request", "android.test.purchased", storeKey);
		// The paid product passes through IN_APP_NOTIFY, GET_PURCHASE_INFORMATION and the signed
		// orders before reaching the success callback with the store's token.
		assertEquals(asList(bought(productToken, "android.test.purchased")), pageCalls(activity));
	}

	@Test
	public void restoreReportsEachOwnedProduct() throws Exception {
		store.setKey(storeKey.getPrivate());
		String first = store.markPaid("radio.yearly");
		String second = store.markPaid("radio.archive");
		send("restore", null, storeKey);
		// Owned products come back in the order they were marked paid.
		assertEquals(asList(bought(first, "radio.yearly"), bought(second, "radio.archive")), pageCalls(activity));
	}

	@Test
	public void errorsFailOrRestoreAndBadDataIsRefused() throws Exception {
		store.setNextResponseCode(4);
		send("request", "radio.monthly", storeKey);
		assertEquals(asList("javascript:failed(\"RESULT_ITEM_UNAVAILABLE\")"), pageCalls(activity));

		store.setKey(storeKey.getPrivate());
		String token = store.markPaid("radio.yearly");
		// A page key that does not match the signing key makes verify refuse the orders, so
		// nothing is reported.
		send("request", "radio.yearly", newKeyPair());
		assertEquals(asList(), pageCalls(activity));

		store.setNextResponseCode(5);
		send("request", "radio.monthly", storeKey);
		// Code 5 is RESULT_DEVELOPER_ERROR. Here the expected result is the earlier paid product,
		// as a restore reports it, rather than the failure callback.
		assertEquals(asList(bought(token, "radio.yearly")), pageCalls(activity));

		// The last PURCHASE_STATE_CHANGED among the application's sent broadcasts is the one the
		// restore just accepted.
		Intent signedOrders = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> intent.getAction().endsWith("PURCHASE_STATE_CHANGED")).reduce((first, last) -> last).get();
		activity.sendBroadcast(signedOrders); // its nonce is used up
		assertEquals(asList(), pageCalls(activity));
	}

	@Test
	public void requestWithoutProductIdChangesNothing() {
		// Without a productId, the handler is expected to store nothing, not even the key it was
		// given.
		request(activity, "purchases/request", "{\"params\":{\"publicKey\":\"key\"},\"callback\":\"bought\"}");
		assertEquals(asList(), pageCalls(activity));
		assertFalse(activity.getSharedPreferences(DevicePurchasesHandler.APP_SHARED_PREFS, 0)
				.contains(DevicePurchasesHandler.PARAM_PUBLIC_KEY));
	}
}
