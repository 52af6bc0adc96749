/*
 * Shows the user's purchase history as a list. On the first start, a POST request goes to the
 * server. The JSON reply is turned into tab-separated rows of invitation code, order id, item name
 * and date. Locally stored purchase records that the server has not yet reflected are inserted at
 * the top under a "reflect" marker row. A "more" marker row is appended when the server reports
 * more entries than it returned. HistoryListAdapter renders each row and converts server times to
 * the device's zone, and failures end in an error dialog built by showError.
 */
package com.solrodex.sgp.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.SkuDetails;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpHistoryActivity extends SgpBaseActivity {

	/**
	 * Set in onStart so the history request is sent only on the first start of this instance, not
	 * each time the screen returns to the foreground.
	 */
	private boolean requested = false;
	/**
	 * Disconnected and cleared in onDestroy; showError also disconnects it when it is set.
	 */
	private SgpBillingUtility billingUtility = null;
	/**
	 * Total reported by the server, reset at each response; updateList compares it with the number
	 * of rows received to decide whether a "more" row is needed.
	 */
	private int historyCount = 0;
	/**
	 * Each entry is either a tab-separated history row or one of the marker strings "reflect" and
	 * "more"; it stays null until a response has been handled.
	 */
	private ArrayList<String> historyList = null;
	
	/**
	 * Loaded in onCreate and read by the adapter when it builds rows.
	 */
	private String unreflectedCaption = null;
	private String reflectMessage = null;
	private String moreMessage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		
		setContentView(R.layout.sgp_history_activity_layout);

		initScreen();
		
		// タイトル
		TextView title = (TextView)findViewById(R.id.sgpHistoryTitle);
		title.setText(getString(R.string.SGP_TITLE_HISTORY));
		
		String backgroundFileName = config.getTitleBackgroundName();
		if (backgroundFileName != null && backgroundFileName.length() > 0) {
			// Text size plus vertical padding, so the background image is scaled to the full
			// screen width and the title's own height.
			int height = (int)(title.getTextSize() + title.getPaddingTop() + title.getPaddingBottom());
			title.setBackgroundDrawable(
					SgpUtility.resizeDrawable(
							hostActivity, config.getDrawable(backgroundFileName),
							SgpUtility.getScreenWidth(hostActivity), height));
		}
		
		// キャンセルボタン
		ImageButton button = (ImageButton)findViewById(R.id.sgpHistoryButtonCancel);
		
		String imageFileName = config.getCloseButtonImageName();
		if (imageFileName != null && imageFileName.length() > 0) {
			Drawable drawable = config.getDrawable(imageFileName);
			button.setImageDrawable(drawable);
			// The height is 8% of the screen height, truncated, and the width keeps the image's
			// aspect ratio: on a 1920-pixel screen the height is 153, and a 100x50 image gets
			// ratio 3.06 and width 306.
			float height = (int)(SgpUtility.getScreenHeight(hostActivity) * 0.08);
			float ratio = height / drawable.getIntrinsicHeight();
			float width = drawable.getIntrinsicWidth() * ratio;
			button.getLayoutParams().height = (int)height;
			button.getLayoutParams().width = (int)width;
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			button.invalidate();
		}
		button.setOnClickListener(new HistoryCancelListener(this));

		// 文言をローカライズします。
		unreflectedCaption = getString(R.string.SGP_CAPTION_UNREFLECTED);
		reflectMessage = getString(R.string.SGP_MSG_INFO_REFLECT);
		moreMessage = getString(R.string.SGP_MSG_INFO_HISTORY_MORE);
	}
	
	@Override
	public void onDestroy() {
		// 後始末
		if (billingUtility !=  null) {
			billingUtility.disconnectService();
		}
		billingUtility = null;
		
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked before calling requestHistory, so a second onStart reuses the list already
		// shown.
		if (! requested) {
			requested = true;
			requestHistory();
		}
	}

	/**
	 * Each item is a string: a marker row or a history row. getView casts items to String, so the
	 * adapter is only used with String.
	 */
	class HistoryListAdapter<T> extends BaseAdapter {
		private final LayoutInflater inflater;
		private final T[] items;

		public HistoryListAdapter(Context context, T[] items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public T getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 行表示を生成します。
			View layoutView = inflater.inflate(R.layout.sgp_history_listview_layout, null);
			
			LinearLayout layout = (LinearLayout)layoutView.findViewById(R.id.sgpHistoryListLayout);
			
			String line = (String)getItem(position);
			if (line != null) {
				String[] data = null;
				// For the two marker strings, data stays null, and the sections below then hide
				// the item name, user and date views.
				if (line.compareTo("reflect") == 0) {
					// 反映中の案内文
				} else if (line.compareTo("more") == 0) {
					// 次もある案内文
				} else {
					// 履歴項目の場合、項目を取り出します。
					// Missing fields are null, so a row without tabs shows its text in the first one.
					data = Arrays.copyOf(line.split("\t"), 4);
				}
				
				// Field positions follow the order built in handleResponse and updateList: 0
				// invitation code, 1 order id, 2 item name, 3 date.
				ViewHolder holder = new ViewHolder();

				// 注文ID
				holder.orderIdView = (TextView)layoutView.findViewById(R.id.sgpHistoryOrderId);
				if (data != null) {
					holder.orderIdView.setText(data[1]);
				}
				
				// アイテム名
				holder.itemNameView = (TextView)layoutView.findViewById(R.id.sgpHistoryItemName);
				if (data == null) {
					// 項目名がない場合は不要
					holder.itemNameView.setVisibility(View.GONE);
				} else {
					// 項目名を設定します。
					holder.itemNameView.setText(data[2]);
				}
				
				// ユーザ招待コード
				holder.userView = (TextView)layoutView.findViewById(R.id.sgpHistoryUser);
				if (data == null) {
					// ユーザコードがない場合は不要
					holder.userView.setVisibility(View.GONE);
				} else {
					// 招待コードを設定します。
					holder.userView.setText(data[0]);
				}
				
				// 購入日時
				holder.dateView = (TextView)layoutView.findViewById(R.id.sgpHistoryDate);
				// Marker rows reuse the order id view for their message: "reflect" gets a dark red
				// background with pale yellow text, while "more" only changes the text colour.
				if (data == null) {
					// 反映中の場合は案内文を設定
					if (line.compareTo("reflect") == 0) {
						holder.orderIdView.setText(reflectMessage);
						layout.setBackgroundColor(Color.parseColor("#ff990000"));
						holder.orderIdView.setTextColor(Color.parseColor("#ffffff99"));
					} else if (line.compareTo("more") == 0) {
						holder.orderIdView.setText(moreMessage);
						holder.orderIdView.setTextColor(Color.parseColor("#ff000099"));
					}
					// 注文IDを右寄せ表示
					holder.orderIdView.setGravity(Gravity.RIGHT);
					// 日時は不要
					holder.dateView.setVisibility(View.GONE);
				} else {
					// 日時を設定します。
					String localDate = unreflectedCaption;
					// A trailing tab leaves the fourth field null, so local unreflected rows
					// fall to the else branch and show the unreflected caption.
					if (data[3] != null && data[3].length() != 0) {
						// サーバー時刻(Asia/Tokyo)を端末のタイムゾーンに変換します。
						int serverOffset = TimeZone.getTimeZone("Asia/Tokyo").getRawOffset();
						TimeZone deviceZone = TimeZone.getDefault();

						// Example: on a device at UTC+1, a server time of 18:30:00 is parsed as
						// device-local and shifted by 1h − 9h = −8h, giving 10:30:00.
						Calendar utc = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try {
							utc.setTime(df.parse(data[3]));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// The device offset is the one in force on that date, daylight saving included.
						utc.add(Calendar.MILLISECOND, deviceZone.getOffset(utc.getTimeInMillis()) - serverOffset);
						
						// 現地日時の表示
						localDate = df.format(utc.getTime());
					} else {
						// 未反映項目の場合、サーバーに反映されていない項目は色を変えて目立たせます。
						layout.setBackgroundColor(Color.parseColor("#ff990000"));
						holder.orderIdView.setTextColor(Color.parseColor("#ffffffff"));
						holder.itemNameView.setTextColor(Color.parseColor("#ffdddddd"));
						holder.userView.setTextColor(Color.parseColor("#ffffffff"));
						holder.dateView.setTextColor(Color.parseColor("#ffffff00"));
					}
					holder.dateView.setText(localDate);
				}
				
				layoutView.setTag(holder);

				// リスト背景
				String backgroundFileName = config.getListBackgroundName();
				// The same list background is applied to every row, including the marker rows.
				Drawable drawable = config.getDrawable(backgroundFileName);
				layoutView.setBackgroundDrawable(drawable);
				
				RelativeLayout baseLayout = (RelativeLayout)layoutView.findViewById(R.id.sgpHistoryListBase);
				// 押された場合
				baseLayout.setOnClickListener(new HistoryRowClickListener(this));
			}

			return layoutView;
		}

		class ViewHolder {
			TextView orderIdView;
			TextView itemNameView;
			TextView userView;
			TextView dateView;
		}
	}

	/**
	 * Orders SkuDetails alphabetically by their sku string.
	 */
	class DataComparator implements Comparator<SkuDetails> {
		@Override
		public int compare(SkuDetails lhs, SkuDetails rhs) {
			return lhs.getSku().compareTo(rhs.getSku());
		}
	}
	
	/**
	 * エラーを表示します。
	 */
	private void showError(int responseCode, String message) {
		// Example of the fallback messages: a null message with code 0 gives the network error
		// with CODE:SGPHA01; code −1 becomes 500, giving CODE:SGPHA500; a code of 403 gives
		// CODE:SGPHA403.
		if (billingUtility !=  null) {
			billingUtility.disconnectService();
		}
		if (message == null) {
			if (responseCode == 0) {
				// エラーレスポンスが取得できない場合
				message = hostActivity.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:SGPHA01";
			} else {
				if (responseCode < 0) {
					// JSON形式でない
					responseCode = 500;
				}
				message = hostActivity.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPHA" + String.format(Locale.US, "%d", responseCode);
			}
		}
		SgpUtility.showDialog(hostActivity, new HistoryErrorListener(this), message);
	}
	
	/**
	 * Static entry point that hands a response object to the given activity instance.
	 */
	static void onHistoryResponse(SgpHistoryActivity historyActivity, JSONObject jsonResult) {
		historyActivity.handleResponse(jsonResult);
	}
	
	private void handleResponse(JSONObject jsonResult) {
		try {
			historyCount = 0;
			
			// レスポンス コードの取得
			int responseCode = 0;
			// A null result keeps code 0, which showError reports as a network error.
			if (jsonResult != null) {
				responseCode = (Integer)jsonResult.get("status");
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (jsonResult.has("entry")) {
					JSONObject jsonEntry = (JSONObject)jsonResult.get("entry");
					if (jsonEntry.has("count")) {
						// 履歴総数を取得します。
						historyCount = jsonEntry.getInt("count");
					}
					// The list is read only when the count is positive. A missing field in any
					// entry throws JSONException, which ends in showError with the exception
					// message.
					if (historyCount > 0 && jsonEntry.has("list")) {
						JSONArray jsonArray = (JSONArray)jsonEntry.get("list");
						if (jsonArray != null) {
							historyList = new ArrayList<>();
							for (int i = 0; i < jsonArray.length(); i++) {
								// データを取り出します。
								JSONObject jsonData = jsonArray.getJSONObject(i);
								
								String line = jsonData.getString("invitation_code") + "\t"
										+ jsonData.getString("order_id") + "\t"
										+ jsonData.getString("item_name") + "\t"
										+ jsonData.getString("date");
								historyList.add(line);
							}
						}
					}
				}
				// Called even when "entry" is absent, so local records and marker rows are still
				// shown.
				updateList();
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				// 一件もない
				historyList = new ArrayList<>();
				updateList();
			} else {
				// エラーコード
				showError(responseCode, null);
			}
		} catch (JSONException e) {
			showError(-1, e.getMessage());
		}
	}
	
	private void updateList() {
		SgpPfSender sender = new SgpPfSender(this);

		ListView listView = (ListView)findViewById(R.id.sgpHistoryListView);
		
		// Hides the progress view once a result is ready to display.
		LinearLayout progress = (LinearLayout)hostActivity.findViewById(R.id.sgpHistoryProgress);
		progress.setVisibility(View.GONE);
		
		// Each value is parsed as JSON below; its entries are the unreflected purchases shown
		// under the "reflect" header.
		HashMap<String,String> records = sender.loadRecords();

		boolean addMore = false;
		// Example: a count of 25 with 20 rows received sets addMore, so a "more" row is added at
		// the end.
		if (historyList == null) {
			historyList = new ArrayList<>();
		} else {
			// 更に履歴がある場合
			if (historyCount > historyList.size()) {
				addMore = true;
			}
		}
		// デバッグ用
		if (config.getRunMode() == 2 && !addMore) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd日 HH:mm:ss",
					Locale.getDefault());
			for (int i = historyList.size(); i < 10; i++) {
				String lineInfo = session.getInvitationCode() + "\tDummyOrderID:" + String.valueOf(i + 1) + "\tDummyItem(Debug)\t"
						+ dateFormat.format(Calendar.getInstance().getTime());
				historyList.add(lineInfo);
			}
			addMore = true;
		}

		// 未反映項目があります。
		if (records != null && records.size() > 0) {
			// 未反映項目が一件以上あります。
			// 未反映項目一覧の前に、項目見出しを追加します。
			historyList.add(0, "reflect");

			// アイテムの名称情報を取得しておきます。
			@SuppressWarnings("unchecked")
			ArrayList<SkuDetails> skuDetailsList = (ArrayList<SkuDetails>)session.getObject("SkuDetailsList");

			Iterator<String> iter = records.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String itemValue = records.get(key);
				try {
					JSONObject jsonSignatureData = new JSONObject(itemValue);
					
					// A record without signatureItems is shown as its raw JSON text.
					String lineInfo = itemValue;
					if (jsonSignatureData.has("signatureItems")) {
						JSONObject jsonSignatureItems = jsonSignatureData.getJSONObject("signatureItems");

						// 招待コード
						String code = "unknown";
						if (jsonSignatureData.has("invitationCode")) {
							code = jsonSignatureData.getString("invitationCode");
						}
						// アイテム名称
						String itemName = "unknown";
						if (jsonSignatureItems.has("productId")) {
							// アイテムコード
							String itemCode = jsonSignatureItems.getString("productId");
							if (skuDetailsList != null) {
								for (int i = 0; i < skuDetailsList.size(); i++) {
									if (skuDetailsList.get(i).getSku().compareTo(
											itemCode) == 0) {
										itemName = skuDetailsList.get(i).getTitle();
										// The store title is cut at the first " (", e.g. "Gold
										// Pack (Game)" becomes "Gold Pack". A title that starts
										// with " (" is left whole because the index must be above
										// zero.
										int index = itemName.indexOf(" (");
										if (index > 0) {
											itemName = itemName.substring(0, index);
										}
										break;
									}
								}
							}
						}
						// オーダーID
						String orderId = jsonSignatureItems.getString("orderId");
						
						// The trailing tab leaves the date field empty, which getView renders with
						// the unreflected caption and highlight colours.
						lineInfo = code + "\t" + orderId + "\t" + itemName + "\t";
					}
					
					historyList.add(1, lineInfo);					
				} catch (JSONException e) {
					// A record whose value fails to parse is skipped; the others are still listed.
					e.printStackTrace();
				}								
			}
		} else if (config.getRunMode() == 2) {
			historyList.add(0, "reflect");
			
			String lineInfo = session.getInvitationCode() + "\tDummyOrderID\tDummyItem(Debug)\t";
			historyList.add(1, lineInfo);
		}

		if (addMore) {
			historyList.add("more");
		}
		
		// A fresh array and adapter are created on each call, so the list view shows a snapshot of
		// historyList.
		String[] data = historyList.toArray(new String[0]);
		
        HistoryListAdapter<String> listAdapter = new HistoryListAdapter<String>(this, data);
        listView.setAdapter(listAdapter);
	}
	
	/**
	 * 履歴を検索します。
	 */
    public void requestHistory() {
    	try {
			// サーバーURLの取得
			String url = session.getConfig().getApiUrl();
			// URLの作成
			url += "get";

			// アプリケーションIDの取得
			String appId = session.getConfig().getAppId();
			
			SgpHttp http = new SgpHttp(hostActivity);
			
	    	JSONObject jsonParams = new JSONObject();
	    	// The request names the app, asks for the "history" key with market type "2", and
	    	// identifies the terminal; the response is delivered through HistoryResponseListener.
	    	jsonParams.put("appId", appId);
	    	jsonParams.put("key", "history");
	    	jsonParams.put("marketType", "2");
	    	jsonParams.put("termId", session.getTerminalId());
	    	
	    	http.post(new HistoryResponseListener(this), url, jsonParams);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
