/*
 * Startup runs as a chain of callbacks. The billing service is initialized, a 200 result loads the
 * product list, and a 200 list fills the reused history list view; choosing a row starts the
 * purchase. A failure at any step shows a dialog whose close finishes the screen, and onDestroy
 * disconnects the service.
 */
package com.solrodex.sgp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.SkuDetails;

import java.util.ArrayList;

/**
 * アイテム購入画面：GooglePlayのアイテムリストを表示し、選んだアイテムの購入処理を行う。
 * SgpUtility.startBillingActivity（リクエストコード1）で開かれ、購入が完了した場合は結果コード1を返して閉じる。
 * 画面は購入履歴画面のレイアウトを使う。
 */
public class SgpBillingActivity extends SgpBaseActivity {

	private SgpBillingUtility billingUtility = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing false defers initScreen until the layout has been set below.
		super.onCreate(savedInstanceState, false);

		setContentView(R.layout.sgp_history_activity_layout);

		initScreen();

		// タイトル
		TextView title = (TextView)findViewById(R.id.sgpHistoryTitle);
		title.setText(getString(R.string.SGP_TITLE_BILLING));

		// キャンセルボタン
		ImageButton button = (ImageButton)findViewById(R.id.sgpHistoryButtonCancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// ePayment接続 → アイテムリストの取得
		billingUtility = new SgpBillingUtility(this);
		billingUtility.initialize(new SgpBillingUtility.InitListener() {
			@Override
			public void onInitResult(int response, String message) {
				if (response == 200) {
					// productListListener is a field assigned when the activity is constructed, so
					// it exists before this callback runs.
					billingUtility.loadProductList(productListListener);
				} else {
					showError(message);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 購入フローの結果（リクエストコード10001）は SgpBillingUtility が処理する。
		if (billingUtility != null && billingUtility.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		// Reached only when the billing utility did not consume the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// 後始末
		if (billingUtility != null) {
			billingUtility.disconnectService();
		}
		// With the field null, onActivityResult skips the utility from now on.
		billingUtility = null;

		super.onDestroy();
	}

	/** アイテムリスト取得の結果：成功ならアイテムを一覧表示する。*/
	private final SgpBillingUtility.GetProductListListener productListListener = new SgpBillingUtility.GetProductListListener() {
		@Override
		public void onProductListResult(int response, String message) {
			if (response == 200) {
				showItems(billingUtility.getSkuDetailsList());
			} else {
				showError(message);
			}
		}
	};

	/**
	 * 購入処理の結果：0:購入完了なら保存済みのレシートをサーバへ送信して画面を閉じる
	 * （送れなかったレシートは次回の課金リカバリで送る）、1:キャンセルはそのまま、-1:エラー表示。
	 */
	private final SgpBillingUtility.BuyItemListener buyItemListener = new SgpBillingUtility.BuyItemListener() {
		@Override
		public void onBuyItemResult(int response, String message) {
			if (response == 0) {
				// Receipts are sent without a listener, so the screen closes without waiting for
				// the send.
				new SgpPfSender(SgpBillingActivity.this).sendPending(null);
				// Result 1 is set only here; every other way out leaves the activity's default
				// result.
				setResult(1);
				finish();
			} else if (response != 1) {
				// エラー時はサービスが切断されているので、画面を閉じる。
				showError(message);
			}
		}
	};

	/**
	 * アイテム（名称と価格）を一覧表示し、選んだアイテムの購入を開始する。
	 */
	private void showItems(final ArrayList<SkuDetails> skuDetailsList) {
		String[] rows = new String[skuDetailsList.size()];
		for (int i = 0; i < rows.length; i++) {
			// Two spaces separate title and price, e.g. "Gold  120"; row index i matches the SKU
			// list index used on click.
			rows[i] = skuDetailsList.get(i).getTitle() + "  " + skuDetailsList.get(i).getPrice();
		}

		ListView listView = (ListView)findViewById(R.id.sgpHistoryListView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list the rows were built from.
				billingUtility.buyItem(buyItemListener, skuDetailsList.get(position).getSku());
			}
		});

		LinearLayout progress = (LinearLayout)findViewById(R.id.sgpHistoryProgress);
		// The progress view is hidden only on success; after an error it stays until the dialog
		// closes the screen.
		progress.setVisibility(View.GONE);
	}

	/**
	 * エラーを表示し、閉じたら画面を終了します。
	 */
	private void showError(String message) {
		if (message == null) {
			// A null message from the billing utility falls back to the generic error text.
			message = getString(R.string.SGP_MSG_ERR_OTHER);
		}
		SgpUtility.showDialog(this, new SgpUtility.onDialogFinishedListener() {
			@Override
			public void onDialogFinished(int index) {
				finish();
			}
		}, message);
	}
}
