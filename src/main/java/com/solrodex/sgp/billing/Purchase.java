/*
 * Holds one Google Play purchase. The constructor parses the purchase JSON once to read the order
 * id, product id and token, and it keeps the raw JSON and the signature exactly as they were
 * passed. The getters only return those values.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlay（In-app Billing v3）の購入情報。
 * INAPP_PURCHASE_DATA（JSON文字列）とその署名 INAPP_DATA_SIGNATURE を保持する。
 * 元のJSONと署名は、そのままレシートとしてサーバへ送信される。
 */
public class Purchase {

	/** 注文ID（orderId）。レシートの保存キーにもなる。*/
	private String orderId;
	/** プロダクトID（productId）。*/
	private String sku;
	/** 消費に用いる購入トークン（purchaseToken、古い形式では token）。*/
	private String token;
	private String originalJson;
	private String signature;

	/**
	 * @param itemType アイテム種別（"inapp"）。呼び出し元の形に合わせて受け取るのみ
	 * @param jsonPurchaseInfo INAPP_PURCHASE_DATA
	 * @param signature INAPP_DATA_SIGNATURE
	 * @throws JSONException JSONとして読めない場合
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		// When both keys are present, "token" wins. When neither is present, the token is the
		// empty string, because optString returns "" for a missing key; orderId and sku behave the
		// same way.
		token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
