/*
 * Stand-in for Google Play In-app Billing v3's AIDL interface (IInAppBillingService.aidl), which no
 * package registry serves. It holds only the members the project calls. The real interface is a
 * generated Binder proxy that talks to the Play Store; this one has no proxy, so asInterface only
 * answers a Binder that lives in the same process, such as BillingServiceStandIn.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/** 0: 課金が使える、3: 使えない（BILLING_UNAVAILABLE）など。*/
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle の ITEM_ID_LIST に対し、RESPONSE_CODE と DETAILS_LIST（JSONの一覧）を返す。*/
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** RESPONSE_CODE と、未消費の購入 INAPP_PURCHASE_DATA_LIST・INAPP_DATA_SIGNATURE_LIST を返す。*/
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** 購入トークンで購入を消費する。0: OK、8: 所有していない。*/
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** RESPONSE_CODE と、購入フローを始める PendingIntent（BUY_INTENT）を返す。*/
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** 同じプロセスのサービスの Binder からインタフェースを取り出す。それ以外は null。*/
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService)iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
