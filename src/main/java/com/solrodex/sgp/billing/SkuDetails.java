package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlay（In-app Billing v3）のアイテム詳細情報。
 * getSkuDetails が返す DETAILS_LIST の1件（JSON文字列）を読み込んで保持する。
 */
public class SkuDetails {

	/** プロダクトID（productId）。*/
	private String sku;
	/** 表示用の価格（price）。例："¥120" */
	private String price;
	/** アイテム名（title）。GooglePlayでは "アイテム名 (アプリ名)" の形になる。*/
	private String title;
	/** 通貨コード（price_currency_code）。例："JPY" */
	private String currencyUnit;

	/**
	 * @param itemType アイテム種別（"inapp"）。呼び出し元の形に合わせて受け取るのみ
	 * @param json DETAILS_LIST の1件
	 * @throws JSONException JSONとして読めない場合
	 */
	public SkuDetails(String itemType, String json) throws JSONException {
		// Only unreadable JSON throws; any missing field becomes "", as when a detail carries just
		// productId and title.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		price = o.optString("price");
		title = o.optString("title");
		currencyUnit = o.optString("price_currency_code");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getCurrencyUnit() {
		return currencyUnit;
	}
}
