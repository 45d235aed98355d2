/*
 * Stand-in (stubs/) for the store's billing interface, in-process: asInterface returns the local object.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		public Stub() {
			attachInterface(this, "IMarketBillingService");
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			// Gives null for a binder from another process, unlike a generated AIDL stub, which
			// wraps it in a proxy.
			return (IMarketBillingService) binder.queryLocalInterface("IMarketBillingService");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
