/*
 * Routes purchase and restore requests that arrive as device URLs into the billing service, and
 * reports results by loading callback URLs. handle dispatches on the URL method. purchaseRequest
 * and restoreRequest each read callback names from the JSON params, build a fresh observer and
 * BillingService, store the public key in shared preferences, register the observer with
 * ResponseHandler, and then start the billing call. The inner observer reads the callback fields
 * set by the most recent request. A later request therefore overwrites the targets that earlier
 * pending results report to.
 */
package com.ixlazo.billing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ixlazo.DeviceUrl;
import com.ixlazo.billing.BillingService.RequestPurchase;
import com.ixlazo.billing.BillingService.RestoreTransactions;
import com.ixlazo.billing.Consts.PurchaseState;
import com.ixlazo.billing.Consts.ResponseCode;

import hr.lanlelin.n54261010.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePurchasesHandler {

	private static final String TAG = "DevicePurchasesHandler";

	public static final String APP_SHARED_PREFS = "com.ixlazo.shared.preferences";
	public static final String PARAM_PUBLIC_KEY = "publicKey";
	
	private String mPrefix;

    private BillingService	mBillingService;
    private IxlazoPurchaseObserver mIxlazoPurchaseObserver;
    private Handler mHandler;

    /**
     * Callback names from the latest request's JSON, read by the observer when results arrive and
     * shared by every outstanding request. Only purchase requests set cancelCallback, so a restore
     * leaves its previous value in place.
     */
    String callback;
	String errorCallback;
	String cancelCallback;

	public DevicePurchasesHandler() {
		super();
		mPrefix = "device://purchases/";
	}
	
	/**
	 * Method matching ignores case, so REQUEST also works. Any method other than request or
	 * restore is dropped without loading a callback.
	 */
	public void handle(DeviceUrl url) {
		String method = url.getMethod();
		
		if ("request".equalsIgnoreCase(method)) {
			JSONObject params = url.getParamsJson();
			purchaseRequest(params);
		} else if ("restore".equalsIgnoreCase(method)) {
			JSONObject params = url.getParamsJson();
			restoreRequest(params);
		}
	}

	private void restoreRequest(JSONObject params) {
        try {
			Log.d(TAG, "Restore subscriptions");

			// If the params object, public key or a callback field is missing, a JSONException is
			// thrown and only printed. No billing call is made and no callback URL is loaded.
			String publicKey = params.getJSONObject("params").getString(PARAM_PUBLIC_KEY);
			callback			= params.getString("callback");
			errorCallback		= params.getString("errorCallback");

			// Create purchase observer
			mHandler = new Handler();
			mIxlazoPurchaseObserver = new IxlazoPurchaseObserver(mHandler);

			// Create billing service
			mBillingService = new BillingService();

			// Update public key in settings
			SharedPreferences sharedPrefs = HomeActivity.mApp.getSharedPreferences(DevicePurchasesHandler.APP_SHARED_PREFS, 0);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(PARAM_PUBLIC_KEY, publicKey);
			editor.commit();

			// Set billing service context and link ResponseHandler
			mBillingService.setContext(HomeActivity.mApp);
			// The observer is registered before the restore call so that ResponseHandler can
			// deliver results to this instance.
			ResponseHandler.register(mIxlazoPurchaseObserver);
			mBillingService.restoreTransactions();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void purchaseRequest(JSONObject params) {
        try {
			// productId and publicKey come from the nested params object, while the three callback
			// names sit at the top level of the request JSON; developerPayload is always null.
			String productId	= params.getJSONObject("params").getString("productId");
	        String publicKey	= params.getJSONObject("params").getString(PARAM_PUBLIC_KEY);
	        String developerPayload = null;
	        callback			= params.getString("callback");
	        errorCallback		= params.getString("errorCallback");
	        cancelCallback		= params.getString("cancelCallback");
	        
			// Create purchase observer
			mHandler = new Handler();
			mIxlazoPurchaseObserver = new IxlazoPurchaseObserver(mHandler);
	
			// Create billing service
			mBillingService = new BillingService();
			
			// Update public key in settings
			SharedPreferences sharedPrefs = HomeActivity.mApp.getSharedPreferences(APP_SHARED_PREFS, 0);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(PARAM_PUBLIC_KEY, publicKey);
			editor.commit();
			
			// Set billing service context and link ResponseHandler
	        mBillingService.setContext(HomeActivity.mApp);
	        ResponseHandler.register(mIxlazoPurchaseObserver);
	
	        // Request purchase
	        Log.d(TAG, "Will request purchase for "+productId);
	        // The product id prefix picks the call. Ids starting with android.test are bought as
	        // inapp items, restore.transactions starts a restore instead of a purchase, and every
	        // other id is requested as subs. For example, android.test.purchased takes the inapp
	        // branch.
	        if (productId.startsWith("android.test")) {
	        	mBillingService.requestPurchase(productId, "inapp", developerPayload);
	        } else if (productId.startsWith("restore.transactions")) {
	        	mBillingService.restoreTransactions();
	        } else {
	        	mBillingService.requestPurchase(productId, "subs", developerPayload);
	        }	        
        } catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
    /**
     * A {@link PurchaseObserver} that forwards billing results to the registered
     * callback URLs.
     */
    private class IxlazoPurchaseObserver extends PurchaseObserver {
        public IxlazoPurchaseObserver(Handler handler) {
            super(HomeActivity.mApp, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.d(TAG, "onBillingSupported");
            if (type.equals("subs")) {
            }
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload, String purchaseToken) {
            Log.d(TAG, "onPurchaseStateChange " + purchaseState);
            
            // Send call to callback
            String callbackUrl = DeviceUrl.callbackUrl(callback, purchaseToken, purchaseState, itemId);
            HomeActivity.mApp.goUrl(callbackUrl);
        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            // RESULT_OK loads no URL, because success is reported only through
            // onPurchaseStateChange. A user cancel goes to cancelCallback, a developer error
            // starts a restore instead of reporting, and any other code goes to errorCallback.
            if (responseCode == ResponseCode.RESULT_OK) {
            }  else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
            	String callbackUrl = DeviceUrl.callbackUrl(cancelCallback, responseCode);
            	HomeActivity.mApp.goUrl(callbackUrl);
            } else if (responseCode == ResponseCode.RESULT_DEVELOPER_ERROR) {
            	// Try to recover from developer error by restoring the transactions
            	mBillingService.restoreTransactions();
            } else {
            	String callbackUrl = DeviceUrl.callbackUrl(errorCallback, responseCode);
            	HomeActivity.mApp.goUrl(callbackUrl);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
            Log.d(TAG, "onRestoreTransactionsResponse");
            
            // No URL is loaded for any restore response code; restored purchases reach the page
            // only if onPurchaseStateChange fires for them.
            if (responseCode == ResponseCode.RESULT_OK) { 
            }
        }
    }
}
