/*
 * Stand-in for the Play Store's in-app billing v3 service, working in the same process. It answers
 * the calls of IInAppBillingService from what it holds: the products it offers and the purchases
 * that are owned (not yet consumed).
 *
 * By default it answers unpaid: nothing is offered, nothing is owned, and a purchase flow that
 * getBuyIntent starts ends as cancelled by the user. Only a test's own call changes that:
 *   offerProduct(...)       adds a product to the catalogue;
 *   setPurchasable(true)    makes the next purchase flow complete;
 *   addOwnedPurchase(...)   adds an owned purchase, as if an earlier purchase was never consumed.
 * The state is static so that it can be set before the service is bound; reset() clears it.
 *
 * Under Robolectric the Binder is registered for the billing intent:
 *   Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
 *       new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), new BillingServiceStandIn(application));
 * A purchase flow started with getBuyIntent's BUY_INTENT returns its result through onActivityResult
 * (request code of the caller); purchaseResult() builds the Intent that the Play Store would return:
 *   shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, BillingServiceStandIn.purchaseResult());
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	/** 購入情報に付ける署名。署名は検証されないので固定値。*/
	private static final String SIGNATURE = "stand-in-signature";

	/** 提供中のアイテム：productId → SKU詳細のJSON。*/
	private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	/** 所有中（未消費）の購入：purchaseToken → 購入情報のJSON。*/
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	/** true の間だけ購入フローが完了する。*/
	private static boolean purchasable = false;
	/** getBuyIntent で購入フローに入ったアイテム。*/
	private static String buyingSku = null;
	/** 購入情報の packageName（このサービスを使うアプリ）。*/
	private static String appPackage = null;
	/** 注文IDと購入トークンを一意にするための通し番号。*/
	private static int orderCount = 0;

	/** BUY_INTENT の PendingIntent を作るためのコンテキスト。*/
	private final Context context;

	public BillingServiceStandIn(Context context) {
		this.context = context.getApplicationContext();
		appPackage = context.getPackageName();
	}

	/** アイテムをカタログに加える。price は表示用の価格（例："¥120"）。*/
	public static void offerProduct(String productId, String title, String price) {
		Map<String, Object> details = new LinkedHashMap<String, Object>();
		details.put("productId", productId);
		details.put("type", "inapp");
		details.put("price", price);
		details.put("title", title);
		details.put("description", title);
		details.put("price_currency_code", "JPY");
		catalogue.put(productId, new JSONObject(details).toString());
	}

	/** true にすると、以後の購入フローが完了する（false では利用者のキャンセルで終わる）。*/
	public static void setPurchasable(boolean enable) {
		purchasable = enable;
	}

	/**
	 * 所有中（未消費）の購入を加える。
	 * @return 購入情報のJSON（INAPP_PURCHASE_DATA）
	 */
	public static String addOwnedPurchase(String productId) {
		orderCount++;
		long now = System.currentTimeMillis();
		String token = "stand-in-token." + now + "." + orderCount;
		Map<String, Object> purchase = new LinkedHashMap<String, Object>();
		purchase.put("orderId", "GPA.stand-in." + now + "." + orderCount);
		purchase.put("packageName", appPackage);
		purchase.put("productId", productId);
		purchase.put("purchaseTime", now);
		purchase.put("purchaseState", 0);
		purchase.put("purchaseToken", token);
		String json = new JSONObject(purchase).toString();
		owned.put(token, json);
		return json;
	}

	/**
	 * 直前の購入フローについて、Play Store が onActivityResult に返す Intent を作る。
	 * setPurchasable(true) のときは RESPONSE_CODE 0 と購入情報・署名（その購入は所有中になる）、
	 * それ以外は RESPONSE_CODE 1（利用者のキャンセル）。
	 */
	public static Intent purchaseResult() {
		Intent data = new Intent();
		if (purchasable && buyingSku != null) {
			data.putExtra("RESPONSE_CODE", 0);
			data.putExtra("INAPP_PURCHASE_DATA", addOwnedPurchase(buyingSku));
			data.putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
		} else {
			data.putExtra("RESPONSE_CODE", 1);
		}
		buyingSku = null;
		return data;
	}

	/** カタログ・所有中の購入・購入可否を初期状態（未払い）に戻す。*/
	public static void reset() {
		catalogue.clear();
		owned.clear();
		purchasable = false;
		buyingSku = null;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> detailsList = new ArrayList<String>();
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids != null) {
			for (String id : ids) {
				if (catalogue.containsKey(id)) {
					detailsList.add(catalogue.get(id));
				}
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", detailsList);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> dataList = new ArrayList<String>(owned.values());
		ArrayList<String> signatureList = new ArrayList<String>();
		for (int i = 0; i < dataList.size(); i++) {
			signatureList.add(SIGNATURE);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		buyingSku = sku;
		// 購入画面は無いので、Play Store 宛ての Intent を起動するだけ（結果は purchaseResult() で作る）。
		Intent flow = new Intent().setPackage("com.android.vending");
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}
}
