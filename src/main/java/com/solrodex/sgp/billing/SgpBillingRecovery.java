/*
 * Restores purchase verifications that were never sent, reporting one result code to a listener.
 * startRecovery sets up the billing utility asynchronously when it does not exist yet, then
 * queryProductList loads the product list. If the sender holds a pending order, a progress dialog
 * is shown and BillingSendHandler posts the pending data. Every path that reaches finish
 * disconnects the billing session and clears the listener.
 */
package com.solrodex.sgp.billing;

import android.app.AlertDialog;
import android.os.Handler;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpUtility;

/**
 * 課金リカバリー処理
 * 
 */
public class SgpBillingRecovery {

	/** Activity. */
	SgpBaseActivity activity = null;

	/** Billing utility. */
	SgpBillingUtility billingUtility = null;

	/** PfSender. */
	SgpPfSender pfSender = null;

	/** AlertDialog. */
	AlertDialog dialog = null;

	/** Result interface. */
	public interface BillingRecoveryListener {
		/**
		 * resultCode is -1 on failure, otherwise the count reported by the pending send.
		 */
		void onRecoveryResult(int resultCode);
	}

	/** Listener. */
	private BillingRecoveryListener listener = null;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            SgpBaseActivityを継承したアクティビティを指定します。
	 */
	public SgpBillingRecovery(SgpBaseActivity activity) {
		this.activity = activity;
	}

	// 購入検証状態確認
	final void queryProductList() {
		// A utility is only present after startRecovery has created it, so calling this first
		// fails with -1.
		if (billingUtility == null) {
			this.finish(-1);
			return;
		}
		billingUtility.loadProductList(new SgpBillingUtility.GetProductListListener() {
			@Override
			public void onProductListResult(int response,
					String response_message_additional) {
				// Any response other than 200, including other 2xx codes, ends recovery with -1.
				switch (response) {
				case 200:
					// NOP
					break;
				default:
					// エラーなら回復不能
					finish(-1);
					return;
				}
				// productList取得成功
				pfSender = new SgpPfSender(activity);
				if (pfSender == null) {
					// リカバリー失敗
					finish(-1);
					return;
				}
				// A null key means nothing is pending, and the method then finishes without a
				// result.
				String orderNo = pfSender.getPendingKeys();
				if (orderNo != null) {
					//未送信の購入検証情報が見つかった場合
					{
						// PFへ送信中表示
						String msg = activity
								.getString(R.string.SGP_MSG_INFO_NOT_SEND_RECEIPT);
						// The Handler queues the send on this thread's looper, so dialog is
						// assigned below before run can read it.
						new Handler().postDelayed(new BillingSendHandler(), 10);
						try {
							dialog = SgpUtility.showProgressDialog(activity, orderNo, msg);
						} catch (Exception ex) {
						}
					}
				}
			};
		});
	}

	/**
	 * Clearing the listener after the callback means a later finish call notifies no one.
	 */
	private void finish(int result) {
		if (billingUtility != null) {
			// 購入検証用session破棄
			billingUtility.disconnectService();
		}
		billingUtility = null;
		if (listener != null) {
			listener.onRecoveryResult(result);
		}
		listener = null;
	}

	/**
	 * リカバリーの開始 処理終了時にresultが通知されます。
	 * タイムアウトしない点に注意してください
	 * 
	 * @param listener
	 *            処理終了時の通知を受け取るリスナを指定します。
	 */
	public void startRecovery(BillingRecoveryListener listener) {
		this.listener = listener;
		if (billingUtility == null) {
			// 非同期で初期化
			billingUtility = new SgpBillingUtility(activity);
			if (billingUtility == null) {
				// エラー
				finish(-1);
				return;
			}
			// Only a 200 response moves on to the product list; any other code ends with -1.
			billingUtility.initialize(new SgpBillingUtility.InitListener() {
				@Override
				public void onInitResult(int response,
						String response_message_additional) {
					switch (response) {
					case 200:
						queryProductList();
						break;
					default:
						// 不明なエラーなので回復不能
						finish(-1);
						break;
					}
				};
			});
			return;
		}
		// An existing utility is reused without being initialised again.
		queryProductList();

	}

	class BillingSendHandler implements Runnable {
		@Override
		public void run() {
			// PFへの送信
			if (pfSender == null) {
				// 回復不能
				finish(-1);
				return;
			}
			pfSender.sendPending(new SgpPfSender.OnPfSenderListener() {
				@Override
				public void onFinished(boolean failed, int count) {
					if (dialog != null) {
						{
							try {
								dialog.dismiss();
							} catch (Exception ex) {
							}
						}
					}
					// Cleared even when dismiss throws, so a later run never dismisses a stale
					// dialog.
					dialog = null;
					// A failed send reports -1, a successful one passes count (the number of
					// receipts posted) on to the listener.
					if (failed) {
						finish(-1);
					} else {
						finish(count);
					}
				}
			});
		}
	}

}
