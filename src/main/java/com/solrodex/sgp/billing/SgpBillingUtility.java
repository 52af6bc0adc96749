/*
 * Binds to the Google Play in-app billing service (API version 3), checks that in-app billing is
 * supported, and then fetches the product ID list from the app server. Once the init listener has
 * received 200, loadProductList asks Play for details of those IDs, builds an ordered list with an
 * index map, and registers and consumes any purchases still owned. buyItem starts a purchase with
 * request code 10001. The host activity must forward its onActivityResult here, which routes the
 * outcome to purchaseListener; that listener saves the receipt through pfSender, tracks it,
 * consumes it and notifies the caller. All steps share billingService, setupState, the server
 * records and the Play detail list, so the required order is initialize, then loadProductList,
 * then buyItem.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google ePayment 関連機能を提供する
 * 　・サービスへの接続
 * 　・アイテムリストの取得
 * 　・購入フローの制御
 * 各メソッドを呼び出す際は、本クラスの各リスナーを活用すること。
 * 後処理と呼び出しもとへの戻し値を決定して実行する。
 */
public class SgpBillingUtility {

	/**
	 * buyItem enters the flow only when lastPurchaseTime < now - 30000. For example, with the last
	 * lock at 100000 ms, a call at 125000 tests 100000 < 95000, which is false, so the call is
	 * locked out; a call at 131000 tests 100000 < 101000 and enters.
	 */
	static final long SELECT_ITEM_TIMEOUT = 30000; // 30secは無限ロック状態にならないようにリミットをかける秒数

	/**
	 * Product IDs in the order the server returned them, rebuilt by handleInventoryResponse; this
	 * order becomes the order of skuDetailsList.
	 */
	private ArrayList<String> skuIds = null;

	/** サーバから取得したスキューの情報を保持するマップ。*/
	HashMap<String, SkuRecord> skuRecords = null;
	/**
	 * Play details kept only for IDs known to both the server and Play, in server order; also
	 * published to appBean under "SkuDetailsList".
	 */
	private ArrayList<SkuDetails> skuDetailsList = null;
	/**
	 * Maps each sku to its position in skuDetailsList so buyItem can look up details without a
	 * search.
	 */
	private HashMap<String, Integer> skuIndexMap = null;

	/** 購入ロック時間制御用タイマー。*/
	long lastPurchaseTime = 0;

	/** App決済情報の送信クラス。*/
	SgpPfSender pfSender = null;

	/** 親Activity。*/
	SgpBaseActivity activity = null;

	/**  アプリの動作をコントロールする共通データクラス。*/
	SgpAppBean appBean = null;

	/** MarketServiceとの接続状態でを保持する。
	 * -1: Unavailable, 0: Initialize not called or now initializing, 1: Available
	 */
	private int setupState = 0;


	/************************
	 * 上位クラスへの通知。
	 ************************/

	// アイテム購入後に上位クラスでの後処理の要求リスナー。
	BuyItemListener buyItemListener = null;


	/************************
	 * 内部処理で用いるリスナー群。
	 ************************/

	/** ePayment接続時の処理結果を受け取るリスナー。*/
	private ServiceConnection serviceConnection = null;

	/** 本アプリのパッケージ名を保持。*/
	private String packageName = null;
	/** 　Google ePayment の機能を使用するためのインタフェースクラス。*/
	private IInAppBillingService billingService = null;

	// 接続・購入処理用のリスナーなど。
	private InitListener initListener = null;
	/**
	 * Set by loadProductList and cleared after one notification, so each listener hears at most
	 * one result.
	 */
	private GetProductListListener productListListener = null;

	// 残高取得用の要求クラス。
	private GetBalanceListener balanceListener = null;





	/************************************************************************************
	* method SgpBillingUtility
	*
	* <p>コンストラクタ。
	* Activityクラスと共通処理データクラスを受け取り、パッケージ名を取得します。
	* 親クラスのインスタンスとパッケージ名はe-Paymentの利用において必須です<br>
	*
	* @param activity(SgpBaseActivity):親クラス
	* 　※SgpBaseActivityまたはそのサブクラスのみが引数に指定できます
	*
	* @return （なし）
	*************************************************************************************/
	public SgpBillingUtility(SgpBaseActivity activity)
	{
		this.activity = activity;

		appBean = SgpAppBean.getInstance(activity);

		// Every billingService call passes this package name as the calling package.
		packageName = activity.getApplicationContext().getPackageName();
	}








	/********************************************************************************
	* method getErrorMessage
	*
	* <p>エラーコードを受け取り、対応するエラーメッセージを文字列で返します<br>
	*
	* @param code(int):エラーコード
	*
	* @return （String）：エラーコードに対応するエラーメッセージ
	*********************************************************************************/
	public static String getErrorMessage(int code)
	{
		// Entry i describes response code i, so codes 0 to 8 index the array directly.
		String[] responseMessages = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
		String[] helperMessages = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");
		String message;

		// Codes at or below -1000 are helper codes, with index = -1000 - code. For example, -1003
		// gives index 3, "-1003:Purchase signature verification failed", and -1000 gives index 0,
		// "0:OK". Codes from -999 to -1 take the else branch, so -1 becomes "-1:Unknown".
		if (code <= -1000) // Billing Helper Error
		{
			int index = -1000 - code;
			// Out-of-range helper codes such as -1011 (index 11) fall back to "-1011:Unknown IAB
			// Helper Error".
			if (0 <= index && index < helperMessages.length)
				message = helperMessages[index];
			else
				message = String.valueOf(code) + ":Unknown IAB Helper Error";
		}
		else
		{
			// 9 and above, like -1 to -999, become "<code>:Unknown".
			if (0 <= code && code < responseMessages.length)
				message = responseMessages[code];
			else
				message = String.valueOf(code) + ":Unknown";
		}
		return message;
	}




	/********************************************************************************
	* method querySkuDetails
	*
	* <p>GooglePlay側へスキュー詳細情報（アイテム情報）の取得要求を行います<br>
	*
	* @param skuList(ArrayList<String>):スキューIDのリスト（サーバ取得結果のリスト）
	*
	* @return (HashMap<String, SkuDetails>):スキューIDをキーとするスキュー詳細情報。失敗時はnull
	*********************************************************************************/
	private HashMap<String, SkuDetails> querySkuDetails(ArrayList<String> skuList) // API v3
	{
		// Stays null unless every step succeeds, so callers see one null for all failures.
		HashMap<String, SkuDetails> detailsMap = null;

		// Null before the service connection completes or after disconnectService has cleared the
		// binder.
		if (billingService == null) {
			return null;
		}

		Bundle querySkus = null;

		try {
			ArrayList<String> ids = new ArrayList<String>();
			// The list sent to Play starts with the current time in milliseconds, formatted with
			// Locale.US, followed by the server IDs; a null skuList sends only that one entry.
			ids.add(String.format(Locale.US, "%d", Calendar.getInstance().getTimeInMillis()));
			if (skuList != null) {
				ids.addAll(skuList);
			}

			querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", ids);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Bundle skuDetails;
		try {
			skuDetails = billingService.getSkuDetails(3, packageName, "inapp", querySkus);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}

		try {
			int response = skuDetails.getInt("RESPONSE_CODE");
			// Any non-zero RESPONSE_CODE yields null, the same as a remote failure.
			if (response != 0) {
				return null;
			}

			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

			detailsMap = new HashMap<String, SkuDetails>();
			// Each DETAILS_LIST entry is a JSON string parsed by SkuDetails and keyed by its sku,
			// so a later duplicate replaces an earlier one. Any exception, such as a null list or
			// a parse failure, discards the whole map.
			for (String skuItem : responseList) {
				SkuDetails sku = new SkuDetails("inapp",skuItem);
				detailsMap.put(sku.getSku(), sku);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return detailsMap;
	}


	/********************************************************************************
	* method notifyInitResult
	*
	* <p>接続処理の初期化時処理結果を上位クラスへ通知します<br>
	* 値を渡したのち、結果がNGの場合は念のためサービスの切断も行います。
	* 最後にイベントリスナーの参照を解除します。<br>
	*
	* @param response(int):処理結果
	* @param message(String):エラーメッセージ ※処理結果がNGの場合のみ
	*
	* @return （なし）
	*********************************************************************************/
	private void notifyInitResult(final int response, final String message)
	{
		// The listener is cleared after its single call, so later calls here only perform the
		// disconnect step.
		if (initListener != null)
			initListener.onInitResult(response, message);
		initListener = null;

		// Only 200 counts as success; every other code, including 404, unbinds the service and
		// nulls billingService.
		if (response != 200)
			disconnectService();
	}








	/********************************************************************************
	* method handleServiceDisconnected
	*
	* <p>MarketServiceの停止イベント時処理です<br>
	* SgpBillingUtilityのインスタンス変数からBillingServiceへの参照を解除し、接続処理を終了します。<br>
	*
	* @param name(ComponentName):サービスの名前(パッケージ名)
	*
	* @return （なし）
	*********************************************************************************/
	private void handleServiceDisconnected(ComponentName name)
	{
		// A null binder means the connection dropped before handleServiceConnected stored it, or
		// after a disconnect; this is reported as init failure -1. Otherwise the service is simply
		// unbound.
		if (billingService == null)
			// サービス接続エラーにより初期化処理が失敗したと検知したための切断
			notifyInitResult(-1, null);
		else
			disconnectService();
	}

	/********************************************************************************
	* method handleServiceConnected
	*
	* <p>MarketServiceの開始イベント時処理です<br>
	* インテントの初期化確認を行い、唯一のReturn関数として結果を返します。<br>
	*
	* @param name(ComponentName):サービスの名前(パッケージ名)
	* @param service(IBinder):Intentの接続情報
	*
	* @return （なし）
	*********************************************************************************/
	private void handleServiceConnected(ComponentName name, IBinder service)
	{
		// 接続が確立されたので、ePaymentのAPI Versionをチェック
		billingService = IInAppBillingService.Stub.asInterface(service);

		// Stays -1 when the binder cannot be wrapped or the remote call throws.
		int response = -1;

		if(billingService == null) {
			response = -1;
		} else {
			try {
				response = billingService.isBillingSupported(3, packageName, "inapp");
			} catch (RemoteException e) {
				e.printStackTrace();
				response = -1;
			}
		}

		// On success the init result is not sent here; it comes later from handleInventoryResponse
		// after the server replies.
		if (response == 0) { // BILLING_RESPONSE_RESULT_OK
			// 接続OK
			setupState = 1;
			fetchProductIdList();
		} else { // setupState = Unavailable
			// 作成失敗
			setupState = -1;
			// Code 3 selects the billing-unavailable text and any other failure the generic text.
			// The -1 result is sent only when the user dismisses the dialog. Because setupState is
			// -1, InitCheckerHandler, if it fires before dismissal, reports -2 first, and the
			// later -1 then finds no listener.
			String message = activity.getString(R.string.SGP_MSG_ERR_OTHER);
			if (response == 3) { // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
				message = activity.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE);
			}

			final String msg = message;
			SgpUtility.onDialogFinishedListener listener = new SgpUtility.onDialogFinishedListener() {
				@Override
				public void onDialogFinished(int response) {
					notifyInitResult(-1, msg);
				}
			};
			SgpUtility.showDialog(activity, listener, message);
		}
	}








	/****************************************************************************************
	* method logInfo
	*
	* <p>購入処理中のログを出力<br>
	*
	* @param message(String):出力するメッセージ
	*
	* @return （なし）
	*********************************************************************************/
	private void logInfo(final String message)
	{
		appBean.getConfig().logInfo("SgpBillingUtility", message);
	}





	/********************************************************************************
	* method handleInventoryResponse
	*
	* <p>サーバから取得したアイテム情報を受け取り、
	* 取得したアイテムスキューIDをSkuRecordオブジェクトに変換します。<br>
	*
	* @param response(JSONObject):サーバからの返答
	*
	* @return （なし）
	*********************************************************************************/
	private void handleInventoryResponse(JSONObject response)
	{
		// Stays 0 when the response is null, which reaches the final else branch and is reported
		// as a non-200 failure that unbinds the service.
		int status = 0;
		// 　サーバから返ってきた通りのスキュー内容をスキューレコードリストへ展開。
		skuRecords = new HashMap<String, SkuRecord>();
		// Both collections are replaced before parsing, so a failed or non-200 response leaves
		// them empty rather than holding the previous server data.
		skuIds = new ArrayList<String>();
		try
		{
			// status の取得。
			if(response != null) {
				// The status value must be a JSON integer, since it is cast directly to Integer.
				status = (Integer) response.get("status");
			}

			if (status == 200)
			{
				// A 200 response without "entry" still succeeds, with empty lists.
				if (response.has("entry"))
				{
					JSONArray sku_array = (JSONArray) response.get("entry");
					if (sku_array != null)
					{
						// sku リスト全体のバリデーション。
						int sku_count = sku_array.length();
						for(int j=0; j<sku_count; j++)
						{
							// sku1つとその属性値のvalidation。
							JSONObject sku = sku_array.getJSONObject(j);
							SkuRecord skuRecord = new SkuRecord();
							// Entries without a productId are skipped entirely, so they never
							// appear in skuRecords or skuIds.
							if (sku.has("productId"))
								skuRecord.productId = sku.getString("productId");

							// 正常にデータを保持できた上で次の値のチェック。
							if (skuRecord.productId != null)
							{
								if (sku.has("price"))
								{
									String str = sku.getString("price");
									// price, coin and status arrive as decimal strings and are
									// parsed to int; for example, "120" becomes 120.
									skuRecord.price = Integer.parseInt(str);
								}
								if (sku.has("coin"))
								{
									String str = sku.getString("coin");
									skuRecord.coin = Integer.parseInt(str);
								}
								if (sku.has("status"))
								{
									String str = sku.getString("status");
									skuRecord.status = Integer.parseInt(str);
								}
								// サーバから取得したスキュー群をsku格納変数へセット。
								skuRecords.put(skuRecord.productId, skuRecord);
								// For a duplicate productId, the map keeps the last record, while
								// skuIds lists the ID twice.
								skuIds.add(skuRecord.productId);
							}
						}
					}
				}

				logInfo("Setup successful. Querying inventory.");

				// Success closes the initialize sequence; the listener is notified once and then
				// cleared.
				notifyInitResult(status, null);

			} else if(status == 404) {
				// 404 means the server has no items, and the service is unbound as for any non-200
				// result.
				notifyInitResult(404, activity.getString(R.string.SGP_MSG_ERR_NO_ITEM));
			} else {
				notifyInitResult(status, null);
			}

		}
		catch (JSONException e1)
		{
			// A malformed JSON structure is reported as init failure -1.
			logError(e1.getMessage());
			notifyInitResult(-1, null);
		}
	}








	/********************************************************************************
	* method notifyProductListResult
	*
	* <p>アイテムリストの取得処理結果を上位クラスへ通知します<br>
	* 結果がNGの場合は念のためサービスの切断も行います。
	* 最後にイベントリスナーの参照を解除します。<br>
	*
	* @param response(int):アイテムリスト取得の処理結果
	* @param message(String):エラーメッセージ ※responseがNGの場合のみ
	*
	* @return （なし）
	*********************************************************************************/
	private void notifyProductListResult(final int response, final String message)
	{

		if (productListListener != null)
			productListListener.onProductListResult(response, message);
		productListListener = null;

		// Any non-200 result, including the -1 sent when not connected and 404 for no items,
		// unbinds the service.
		if (response != 200)
			disconnectService();
	}









	/********************************************************************************
	* method logError
	*
	* <p>接続処理中にエラーが発生した際に、エラーログを出力します<br>
	*
	* @param message(String):出力するエラーメッセージ
	*
	* @return （なし）
	*********************************************************************************/
	private void logError(final String message)
	{
		appBean.getConfig().logError("SgpBillingUtility", message);
	}







	/********************************************************************************
	* method handleBalanceResponse
	*
	* <p>サーバにリクエストを投げた際のレスポンスを受け取ります<br>
	* その後、取得したレスポンスを判断して通貨の残高(int)値に変換して返します。<br>
	*
	* @param response(JSONObject):サーバから受け取ったレスポンス
	*
	* @return （なし）
	*********************************************************************************/
	private void handleBalanceResponse(JSONObject response)
	{
		// For {"status":200,"entry":{"balance":"350"}}, the listener receives (200, 350). A 200
		// response without a balance gives (200, -1), and a null response gives (0, -1).
		int status = 0; // 異常系デフォルト値0
		int balance = -1;

		try
		{
			if(response != null) {
				status = (Integer) response.get("status");
			}
			if (status == 200)
			{
				if (response.has("entry"))
				{
					JSONObject entry = (JSONObject) response.get("entry");
					if (entry != null)
					{
						if (entry.has("balance"))
						{
							String str = entry.getString("balance");
							balance = Integer.parseInt(str);
						}
					}
				}
			}
			// balanceListener is never cleared, so it receives every later response until
			// requestBalance replaces it.
			if (balanceListener != null) {
				balanceListener.onBalanceResult(status, balance);
			}
		}
		catch (JSONException e1)
		{
			// エラーのときは-1を返しておく。
			balance = -1;
			// JSON structure errors are reported as (-1, -1).
			status = -1;
			logError(e1.getMessage());

			if (balanceListener != null)
				balanceListener.onBalanceResult(status, balance);
		}
	}








	/********************************************************************************
	* method fetchProductIdList
	*
	* <p>サーバにプロダクトIDの取得要求を行います<br>
	* レスポンスを受け取り次第、handleInventoryResponseを呼び出します。<br>
	*
	* @param （なし）
	*
	* @return （なし）
	*********************************************************************************/
	private void fetchProductIdList()
	{
		// 接続したらすぐアイテムリストも取得する。
		try
		{
			// The same "get" endpoint serves several requests; the key "productid" selects the
			// product list and marketType "2" is sent fixed.
			String url = appBean.getConfig().getApiUrl() + "get";
			String appId = appBean.getConfig().getAppId();
			String key = "productid";
			String marketType = "2";

			SgpHttp http = new SgpHttp(activity);

			JSONObject jsonData = new JSONObject();
			jsonData.put("appId", appId);
			jsonData.put("key", key);
			jsonData.put("marketType", marketType);
			// The post is asynchronous, so initialize's result arrives only after
			// handleInventoryResponse runs.
			http.post(new SgpHttp.OnPostFinishedListener() {
				@Override
				public void onPostFinished(JSONObject response) {
					handleInventoryResponse(response);
				}
			}, url, jsonData);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// A failure building the request body is reported as init failure -1.
			notifyInitResult(-1, null);
		}
	}




	/********************************************************************************
	* method registerPurchases
	*
	* <p>Google ePaymentに登録されている情報から未消費アイテムを取り出し、
	* 注文情報をサーバへ登録します。
	* 注文情報の登録後、未消費アイテムは消費します<br>
	*
	* @param （なし）
	*
	* @return （なし）
	*********************************************************************************/
	private void registerPurchases()
	{
		// OwnedPurchases の登録(バックアップのサーバ送信)。
		HashMap<String, Purchase> purchases = queryOwnedPurchases();

		String marketType = appBean.getConfig().getMarketType();
		// Only market type "2" registers and consumes owned purchases; other types query them and
		// do nothing further.
		if (marketType.compareTo("2") == 0) // PF判定
		{
			// Created lazily here and reused by purchaseListener, so purchases made through
			// buyItem rely on loadProductList having reached this point first.
			if (pfSender == null) {
				pfSender = new SgpPfSender(activity);
			}
			// A null map, meaning the service is not bound or the query failed, registers nothing.
			if (purchases == null) {
				return;
			}
			// アイテムリストの回収は終わったので、ここでpendingに入っているアイテムのバックアップをとる。
			Iterator<Map.Entry<String, Purchase>> purchaseIte = purchases.entrySet().iterator();
			while(purchaseIte.hasNext())
			{
				Purchase purchase = purchaseIte.next().getValue();
				if (purchase != null)
				{
					// 送信文字列を作成。
					String postDataString = SgpPfSender.buildPurchaseJson(activity, null, purchase.getOriginalJson(), purchase.getSignature(), purchase);
					String receiptHash = purchase.getOrderId();
					// A saveRecord status of 0 means newly stored, which is tracked; 1 means
					// already stored, which is only logged; other values do neither.
					int status = pfSender.saveRecord(postDataString, receiptHash);

					switch (status) {
					case 0:
						// 登録完了。
						logInfo("レシート登録完了:"+receiptHash);
						if (appBean.getConfig().getMarketType().compareTo("2") == 0) {
							// The tracker takes its price from the server record; a sku the server
							// did not list is tracked with price 0.
							SkuRecord record = skuRecords.get(purchase.getSku());
							if (record == null) {
								record = new SkuRecord();
								record.productId = purchase.getSku();
								record.price = 0;
							}
							if (appBean.getPurchaseTracker() != null) {
								appBean.getPurchaseTracker().trackPurchase(activity, appBean.getAuthCode(), record.productId, record.price, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
							}
						}
						break;
					case 1:
						// 登録済のエラーだが、とりあえず処理はいらない。
						logInfo("レシートが既存:"+receiptHash);
						break;
					}
					// Consumption happens whatever saveRecord returned, so Play no longer reports
					// the item as owned on the next query.
					consumePurchase(purchase);
				}
			}
		}
	}






	/********************************************************************************
	* method queryOwnedPurchases
	*
	* <p>Google ePaymentに登録されている情報から未消費アイテムを取り出します<br>
	*
	* @param （なし）
	*
	* @return （HashMap<String, Purchase>）：未消費アイテムリスト
	*********************************************************************************/
	private HashMap<String, Purchase> queryOwnedPurchases() // API v3
	{
		HashMap<String, Purchase> purchases = null;

		if (billingService == null) {
			return null;
		}

		// getPurchases
		Bundle ownedItems;
		try {
			// A null continuation token requests the first batch of owned in-app purchases.
			ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}

		try {
			int response = ownedItems.getInt("RESPONSE_CODE");
			// Any non-zero code leaves purchases null, which is returned as failure.
			if (response == 0) { // BILLING_RESPONSE_RESULT_OK
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				purchases = new HashMap<String, Purchase>();

				// Purchase data and signatures are paired by index and keyed by sku, so at most
				// one purchase per sku is kept; an index mismatch throws and the whole map becomes
				// null.
				if (purchaseDataList != null && signatureList != null) {
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						Purchase purchase = new Purchase("inapp", purchaseDataList.get(i), signatureList.get(i));
						purchases.put(purchase.getSku(), purchase);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return purchases;
	}









	/********************************************************************************
	* method getResponseCodeFromIntent
	*
	* <p>ePayment購入処理後のIntentからレスポンスコードを取り出します<br>
	*
	* @param i(Intent):購入処理でonActivityResultが受け取ったIntent
	*
	* @return （int）：サーバから受け取ったレスポンスコード
	*********************************************************************************/
	int getResponseCodeFromIntent(Intent i) {
		// A missing RESPONSE_CODE counts as 0 (OK). Integer and Long values are accepted, with
		// Long narrowed by a cast; any other type throws a RuntimeException to the caller.
		Object responseCode = i.getExtras().get("RESPONSE_CODE");
		if (responseCode == null) {
			// purchase flow cancel
			return 0;
		} else if (responseCode instanceof Integer) {
			return ((Integer)i.getExtras().get("RESPONSE_CODE")).intValue();
		} else if (responseCode instanceof Long) {
			return (int)((Long)i.getExtras().get("RESPONSE_CODE")).longValue();
		} else {
			throw new RuntimeException("Unexpected type for intent response code: " +
					responseCode.getClass().getName());
		}
	}





	/********************************************************************************
	* method consumePurchase
	*
	* <p>ePayment側に処理が終了した購入情報に対し、該当アイテムを消費済みに更新します<br>
	*
	* @param (Purchase):消費済にするアイテムの情報が格納されたデータクラス
	*
	* @return （int）：サーバから受け取ったレスポンスコード
	*********************************************************************************/
	public int consumePurchase(final Purchase purchase) // API v3
	{
		// Returns Play's response code, which is 0 on success, or -1 when not bound, when the
		// token cannot be read, or when the remote call throws.
		if (billingService != null) {
			final String token;
			try {
				token = purchase.getToken();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			int response = -1;
			try {
				response = billingService.consumePurchase(3, packageName, token);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return response;
		}


		return -1;
	}

	/********************************************************************************
	* method buyItem
	*
	* <p>アイテム購入処理を開始します<br>
	* アイテムサーバの状態と端末の状態（サービスとの接続）を確認して購入処理を開始します。
	* 前回の購入開始から30秒以内に再度呼び出された場合は新しい購入処理は生まれません。<br>
	*
	* @param listener(BuyItemListener):呼び出し元で定義された購入処理結果リスナー
	* @param productId(String):購入するアイテムのスキューID
	*
	* @return （int）：0:購入フローを開始した, -1:アイテムが見つからない, 1:ロック中のため購入フローに入らなかった
	*********************************************************************************/
	public int buyItem(final BuyItemListener listener, final String productId)
	{
		final int NG_ITEM_ABSENT = -1;
		final int NG_LOCKED = 1;
		final int OK_FLOW_STARTED = 0;

		int resultCode = NG_LOCKED;

		// The listener is stored before the lock check, so even a locked-out call replaces the
		// listener that an in-flight purchase will report to.
		this.buyItemListener = listener; // 後処理の通知用に参照をセット。

		final long now = Calendar.getInstance().getTimeInMillis();
		// Example of the check: with lastPurchaseTime at 0, any current time passes; during an
		// active purchase, a second tap within 30 s returns 1 (locked).
		if (lastPurchaseTime < now - SELECT_ITEM_TIMEOUT) {
			// 前回のロックから30秒以上経過している時のみ購入フローに入る。（2連打対策）
			lastPurchaseTime = now;

			logInfo(String.format(Locale.US, "lock mSelectedItem:%d", now));
			logInfo("buyItem "+productId);

			// skuIndexMap is built by loadProductList. An unknown productId releases the lock at
			// once and returns -1.
			Integer skuIndex = skuIndexMap.get(productId);
			SkuDetails sku = (skuIndex == null) ? null : skuDetailsList.get(skuIndex);
			if (sku == null) {
				lastPurchaseTime = 0; // ロックを解除する。
				resultCode = NG_ITEM_ABSENT;
			} else {
				// 選択中のアイテムを共通データへセット。
				appBean.setSelectedSkuDetails(sku);

				// Request code 10001 must match the check in onActivityResult. If
				// launchPurchaseFlow fails, purchaseListener runs synchronously, which releases
				// the lock and notifies the caller before this method returns 0.
				launchPurchaseFlow(productId, 10001, purchaseListener);
				resultCode = OK_FLOW_STARTED;

			}
		} else {
			// ロック中の呼び出しは無視する。
			resultCode = NG_LOCKED;
		}

		return resultCode;
	}

	// 購入処理のリスナーを作成する。


	/** 購入開始後の処理結果を受け取るリスナー。*/
	BillingBuyItemListener purchaseListener = new BillingBuyItemListener()
	{
		@Override
		public void onPurchaseResult(int response, Purchase purchase)
		{
			// Every result releases the lock and clears the selected sku, whether it is success,
			// cancel or error.
			lastPurchaseTime = 0; // ロックを解除する。
			appBean.setSelectedSkuDetails(null); // 自身のSkuDetailsを解除する。
			if (response != 0)
			{
				// 1 means the user cancelled (onActivityResult also maps Play's 2 to 1). The
				// caller gets 1, and the service stays bound.
				if (response == 1)
				{
					if (buyItemListener != null) {
						buyItemListener.onBuyItemResult(1, null);
					}
				}
				else
				{
					// Other non-zero codes unbind the service before reporting -1 with text from
					// getErrorMessage; for example, 7 gives "7:Item Already Owned". After this,
					// billing calls fail until initialize runs again.
					disconnectService();
					if (buyItemListener != null) {
						final String rawMessage = getErrorMessage(response);
						buyItemListener.onBuyItemResult(-1, rawMessage);
					}
				}
			}
			else if (purchase != null)
			{
				// Only market type "2" saves, tracks and consumes the receipt; for other types,
				// the caller just receives 0.
				if (appBean.getConfig().getMarketType().compareTo("2") == 0)
				{
					// 送信文字列を作成。
					String postDataString = SgpPfSender.buildPurchaseJson(activity, null, purchase.getOriginalJson(), purchase.getSignature(), purchase);
					String receiptHash = purchase.getOrderId();
					int status = pfSender.saveRecord(postDataString, receiptHash);

					switch (status)
					{
					case 0:
						// 登録完了。
						logInfo("レシート登録完了:"+receiptHash);
						if (appBean.getConfig().getMarketType().compareTo("2") == 0) {
							SkuRecord tempSku = skuRecords.get(purchase.getSku());
							if (tempSku == null) {
								tempSku = new SkuRecord();
								tempSku.productId = purchase.getSku();
								tempSku.price = 0;
							}
							if (appBean.getPurchaseTracker() != null) {
								appBean.getPurchaseTracker().trackPurchase(activity, appBean.getAuthCode(), tempSku.productId, tempSku.price, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
							}
						}
						break;
					case 1:
						// 登録済のエラーだが、とりあえず処理はいらない。
						logInfo("レシートが既存:"+receiptHash);
						break;
					}

					// Consumed whatever saveRecord returned, before the caller is told of success.
					consumePurchase(purchase);
					logInfo("finishedPurchase: "+purchase.getSku());
				}
				if (buyItemListener != null) {
				    buyItemListener.onBuyItemResult(0, null);
				}
			}
		}

	};


	/********************************************************************************
	* method getSkuRecords
	*
	* <p>アイテムリストを返します<br>
	*
	* @param (なし)
	*
	* @return (HashMap<String, SkuRecord>):アイテム（スキューレコード）リスト
	*********************************************************************************/
	/**
	 * アイテムリストを返す。
	 * @return このSgpBillingUtilityインスタンスで保持するSkuRecord対するSkuIDをキーとする連想配列。
	 */
	public HashMap<String, SkuRecord> getSkuRecords()
	{
		// Never returns null; the same map instance is returned until handleInventoryResponse
		// replaces it.
		if (skuRecords == null)
			skuRecords = new HashMap<String, SkuRecord>();
		return skuRecords;
	}




	/********************************************************************************
	* method requestBalance
	*
	* <p>サーバへのユーザ残高取得要求をPOSTで送信します<br>
	* 受け取った残高情報はリスナーへ通知します。<br>
	*
	* @param listener(GetBalanceListener):呼び出し元で定義された残高取得要求処理リスナー
	*
	* @return (なし)
	*********************************************************************************/
	/**
	 * ユーザの残高を取得するリクエストを送信する。
	 * @param listener バランス取得処理の完了時にコールされるイベントリスナー。
	 */
	public void requestBalance(final GetBalanceListener listener)
	{
		this.balanceListener = listener;

		try {
			// ------------------------
			// URLとパラメータ設定。
			// ------------------------
			String url = appBean.getConfig().getApiUrl() + "get";
			String appId = appBean.getConfig().getAppId();
			String key = "balance";
			String marketType = "2";
			SgpHttp http = new SgpHttp(activity);
			JSONObject jsonData = new JSONObject();
			jsonData.put("appId", appId);
			// The balance request adds the user's auth code, which the product list request does
			// not send.
			jsonData.put("authCode", activity.getAppBean().getAuthCode());
			jsonData.put("key", key);
			jsonData.put("marketType", marketType);
			http.post(new SgpHttp.OnPostFinishedListener() {
				@Override
				public void onPostFinished(JSONObject response) {
					// レスポンスを受け取り残高をリスナーへ通知。
					handleBalanceResponse(response);
				}
			}, url, jsonData);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			notifyInitResult(-1, null);
		}
	}






	/********************************************************************************
	* method loadProductList
	*
	* <p>アイテムリストをGooglePlayから取得します<br>
	* アイテムリストが取れたのち、
	* 未消費の取引の登録を実行します<br>
	*
	* @param listener(GetProductListListener):呼び出し元で定義されたアイテムリスト取得時リスナー
	*
	* @return (なし)
	*********************************************************************************/
	/** 　Google Play から取得済の、アイテムリスト情報を読み込む。
	 * 　外部から呼び出すことで、コンテンツ部分の初期化時に一度呼び出す。
	 *　初回コンテンツ表示時に呼び出し元の情報を更新する必要がある。
	 * @param listener
	 */
	public void loadProductList(final GetProductListListener listener)
	{

		// Covers both "not yet connected" (0) and "unavailable" (-1). The new listener has not
		// been stored yet, so this -1 reaches only a listener left over from an earlier call, and
		// the service is unbound.
		if (setupState <= 0) // 未接続or接続中
		{
			notifyProductListResult(-1, null);
			return;
		}

		productListListener = listener;
		// アイテムリスト取得後のアイテムリストとアイテムインデックスの初期化。
		HashMap<String, SkuDetails> skuDetailsMap = querySkuDetails(skuIds);
		if (skuDetailsMap == null) {
			// If a previous load succeeded, failure is reported as -1 and the service is unbound.
			// If no list exists yet, the method returns without notifying, and the listener stays
			// set.
			if (skuDetailsList != null && skuDetailsList.size() > 0) {
				// 前回は成功していたが今回は失敗の場合
				notifyProductListResult(-1, null);
				return;
			}
			// else, 前回も失敗済の場合には何もしない
		} else {
			// The list is rebuilt in server order, keeping only IDs Play returned. For example,
			// server IDs [a, b, c] with Play returning details for a and c give the list [a, c]
			// and the index {a:0, c:1}.
			skuDetailsList = new ArrayList<SkuDetails>();
			skuIndexMap = new HashMap<String, Integer>();

			if (skuIds != null) {
				for (int i=0; i<skuIds.size(); i++) {
					SkuDetails details = skuDetailsMap.get(skuIds.get(i));
					if (details == null) {
						continue;
					}
					skuIndexMap.put(details.getSku(), skuDetailsList.size());
					skuDetailsList.add(details);
				}
				// Published to the app bean only when server IDs exist.
				this.appBean.putData("SkuDetailsList", skuDetailsList);
			}

			// With no listener, neither a result nor purchase registration happens.
			if(this.productListListener != null) {
				// The server listed items, but Play returned details for none of them. The message
				// is the no-item text, or the no-return-from-Google text when the details map is
				// non-empty; either way the code is 404.
				if (skuIds != null && skuIds.size() > 0 && skuDetailsList.size() == 0) {
					String message = activity.getString(R.string.SGP_MSG_ERR_NO_ITEM);
					if (skuDetailsMap != null && skuDetailsMap.size() > 0) {
						message = activity.getString(R.string.SGP_MSG_ERR_NO_RETURN_GOOGLE);
					}
					notifyProductListResult(404, message);
				} else {
					// Reached when the server listed no IDs, which is also reported as 404 with no
					// items.
					if (skuDetailsList.size() == 0) {
						notifyProductListResult(404, activity.getString(R.string.SGP_MSG_ERR_NO_ITEM));
						return;
					}

					// アイテムリストの取得後に未処理のアイテムを登録。
					registerPurchases();
					notifyProductListResult(200, null);
				}
			}
		}
	}




	/****************************************************************************************
	* method initialize
	*
	* <p>ePayment接続を開始します<br>
	* 一度だけ、BindServiceを使ってインテントフィルタ設定による接続処理を開始します。<br>
	*
	* @param listener(InitListener ):呼び出し元で定義された接続要求リスナー
	*
	* @return (なし)
	*********************************************************************************/
	public void initialize(final InitListener listener)
	{
		initListener = listener;

		// 1)サービス接続時のリスナーを作成
		try {
			// This object is what disconnectService later unbinds; the binder and its loss are
			// handled by handleServiceConnected and handleServiceDisconnected.
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					handleServiceConnected(name, service);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					handleServiceDisconnected(name);
				}
			};
		} catch (Exception e) {
			notifyInitResult(-1, null);
		}

		// 2)サービス開始
		try {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Setting the Play Store package makes the bind intent explicit, which Android
			// requires for bindService.
			serviceIntent.setPackage("com.android.vending");
			// disconnectService unbinds through the same application context.
			activity.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			// The connection callback arrives later on the main looper, so setupState is normally
			// still 0 here. If initialize runs again after setup succeeded, no timeout check is
			// scheduled.
			if (setupState <= 0) // 未接続or接続中
			{
				// 1秒後に接続状態をチェックする。
				new Handler().postDelayed(new InitCheckerHandler(), 1000);
			}
		} catch (Exception e) {
			notifyInitResult(-1, null);
		}
	}






	/****************************************************************************************
	* method launchPurchaseFlow
	*
	* <p>アイテムの購入処理を開始します<br>
	* 端末のePayment機能へ、購入するプロダクトIDとリクエストコードを送信します。<br>
	*
	* @param listener(BillingBuyItemListener):呼び出し元で定義されたアイテム購入時リスナー
	*
	* @return (なし)
	*********************************************************************************/
	public void launchPurchaseFlow(String sku, int requestCode, BillingBuyItemListener listener) // API v3
	{
		if (billingService == null) {
			if (listener != null) {
				listener.onPurchaseResult(-1, null);
			}
			return;
		}

		Bundle buyIntentBundle = null;
		try {
			// No developer payload is sent with the buy request.
			buyIntentBundle = billingService.getBuyIntent(3, packageName, sku, "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onPurchaseResult(-1, null);
			}
			return;
		}

		try {
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// On OK, Play's purchase screen starts, and the outcome arrives later through the
			// activity's onActivityResult. The listener is not called on this path.
			if (response == 0) { // BILLING_RESPONSE_RESULT_OK
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			} else if (listener != null) {
				// Play's non-zero code is passed through unchanged; for example, 7 makes
				// purchaseListener unbind and report -1 with "7:Item Already Owned".
				listener.onPurchaseResult(response, null);
			}
		} catch (Exception e) {
			e.printStackTrace();

			// A null bundle, a missing BUY_INTENT or a send failure is reported as -1.
			if (listener != null) {
				listener.onPurchaseResult(-1, null);
			}
		}

	}






	/********************************************************************************
	* method onActivityResult
	*
	* <p>ePayment機能のIntentから、本SDK for Android用に設定したStartActivityForResult
	* が実行された際にコールされる処理です.
	* 取得したリクエストコードがこのSDKで生成したものと異なる場合は処理を行わず、
	* falseをリターンします。<br>
	*
	* @param requestCode(int):onActivityResultで受け取ったリクエストコード
	* @param resultCode(int):onActivityResultで受け取ったリクエスト結果コード
	* @param data(Intent):ePayment機能から受け取ったデータ
	*
	* @return (boolean):購入処理を実行した場合はtrue、処理の必要ない要求の場合はfalseを返す。
	*********************************************************************************/
	public boolean onActivityResult(int requestCode, int resultCode, final Intent data)
	{

		// Only the request code used by buyItem is handled. The resultCode parameter is not
		// consulted; the outcome comes from the RESPONSE_CODE extra.
		if (requestCode != 10001)
		{
			return false;
		}
		else if (data == null)
		{
		}
		else
		{
			// An intent without RESPONSE_CODE counts as 0 and goes down the purchase-parsing path.
			int responseCode = getResponseCodeFromIntent(data);
			if (responseCode == 0) // BILLING_RESPONSE_RESULT_OK
			{
				Purchase purchase = null;
				try
				{
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					// Purchase parses the JSON purchase data; if parsing fails, purchase stays
					// null and -1 is reported.
					purchase = new Purchase("inapp", purchaseData, dataSignature);
				}
				catch (JSONException e)
				{
					e.printStackTrace();

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (purchaseListener != null) {
					if (purchase == null) {
						purchaseListener.onPurchaseResult(-1, null);
					} else {
						purchaseListener.onPurchaseResult(0, purchase);
					}
				}

			}
			else
			{
				// レスポンスコード2はキャンセル(1)と同じ扱いにする
				if (responseCode == 2)
					responseCode = 1;

				// Other codes are forwarded as they are; for example, 6 makes purchaseListener
				// unbind and report -1 with "6:Error".
				if (purchaseListener != null) {
					purchaseListener.onPurchaseResult(responseCode, null);
				}
			}
		}
		// Returns true for every 10001 request, including one with null data, where no listener is
		// called.
		return true;
	}




	/** 　自身の SkuDetailsList を取得する。 */
	/********************************************************************************
	* method getSkuDetailsList
	*
	* <p>Google ePayment から取得したアイテムリストを返します<br>
	*
	* @param (なし)
	*
	* @return (ArrayList<SkuDetails>):	ePaymentから取得したアイテムリスト
	*********************************************************************************/
	public ArrayList<SkuDetails> getSkuDetailsList()
	{
		// Null until the first successful loadProductList; this is the same list instance held
		// here and in the app bean.
		return skuDetailsList;
	}



	/********************************************************************************
	* method disconnectService
	*
	* <p>Google ePaymentのサービスとの接続を解除します<br>
	*
	* @param (なし)
	*
	* @return (なし)
	*********************************************************************************/
	public void disconnectService()
	{

		// Exceptions from unbindService, such as one thrown when the connection is not bound, are
		// swallowed, so a second call only re-clears the fields.
		if (serviceConnection != null)
		{
			try
			{
				activity.getApplicationContext().unbindService(serviceConnection);
			}
			catch(Exception e)
			{
			}
		}

		// With both fields cleared, every billing call fails until initialize binds again;
		// setupState is left unchanged.
		serviceConnection = null;
		billingService = null;
	}





	/** アイテムの購入処理を行うための、リスナー。 */
	public static interface BuyItemListener
	{
		/**
		 * アプリクライアントは、アイテムの購入処理結果を受け取るリスナーを実装する。
		 * この関数以外からは、本クラスからの後処理に必要な情報が渡されない。
		 * また、この関数からも後処理は行われず、アプリクライアント自身で処理を完了してすぐにreturnすること。
		 * @param response 購入処理結果。0:成功, 1:キャンセル, -1:エラー
		 * @param message エラーメッセージ。
		 */
		public abstract void onBuyItemResult(final int response, final String message);
	}

	/** アイテムリストの取得要求を行うための、リスナー。 */
	public static interface GetProductListListener
	{
		/**
		 * アプリクライアントは、アイテムリストの取得要求の処理結果を受け取る。
		 * この関数以外からは、アイテムリストの後処理に必要な情報が渡されない。
		 * また、この関数からも後処理は行われず、アプリクライアント自身で処理を完了してすぐにreturnすること。
		 * @param response アイテムリスト取得要求結果。
		 * @param message エラーメッセージ。
		 */
		public abstract void onProductListResult(final int response, final String message);
	}

	/** ・ePayment利用前の初期化処理を完了するためのリスナー。 */
	public static interface InitListener
	{
		/**
		 * 初期化処理の直後に呼び出されるリスナー。
		 * @param response 初期化要求の処理結果。
		 * @param message エラーメッセージ。
		 */
		public abstract void onInitResult(final int response, final String message);
	}

	/**
	 * Internal purchase result: 0 with a Purchase on success, 1 for cancel, otherwise a Play code
	 * or -1.
	 */
	public static interface BillingBuyItemListener
	{
		public abstract void onPurchaseResult(final int response, Purchase purchase);
	}

	/**
	 * response is the server status, 0 for a null reply or -1 on parse errors; balance is -1
	 * whenever no balance was read.
	 */
	public static interface GetBalanceListener
	{
		public abstract void onBalanceResult(final int response, final int balance);
	}




	// シンプルなアイテム情報を保持するクラス。
	public class SkuRecord
	{
		public String productId = null;		// アイテムのプロダクトID。
		public int coin = 0;				// 関連づけられたコイン数量
		public int price = 0;				// 価格
		/**
		 * Keeps 9 when the server entry has no "status" field.
		 */
		public int status = 9;				// ステータス（初期値9）
		public boolean pending = false;

		@SuppressLint("DefaultLocale")
		public String toString()
		{
			// For example, productId "coin100" with coin 100, price 120 and status 1 gives
			// "sku=coin100&coin=100&price=120&status=1".
			return String.format(Locale.US, "sku=%s&coin=%d&price=%d&status=%d", productId, coin, price, status);
		}
	}





	// ---------------------------------
	// 初期化のタイムアウトチェック。
	// ---------------------------------
	class InitCheckerHandler implements Runnable
	{
		@Override
		public void run()
		{
			// Runs 1000 ms after initialize. If the service has not connected (0) or was found
			// unavailable (-1), it reports -2 with the billing-unavailable message and unbinds.
			if (setupState <= 0) // 未接続or接続中
			{
				notifyInitResult(-2, activity.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE));
				disconnectService();
			}
		}
	}
}
