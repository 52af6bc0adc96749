/*
 * Builds the start request from the app id, stored user code, terminal id, Google id and transfer
 * flag. It posts the request to the API URL with "start" appended directly. A 200 response is
 * stored through SgpAppBean.setStartResult before the listener is told.
 */
package com.solrodex.sgp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SgpPlayクラス<br>
 * ゲームサーバへプレイ開始を要求し、取得した端末IDと認証コードを保存する。
 */
public class SgpPlay {

	/** プレイ開始の終了通知 */
	public interface OnStartFinishedListener {
		/**
		 * @param term term 端末ID
		 * @param authCode authCode 認証コード（ユーザ未登録の場合は空）
		 */
		void onStart(String term, String authCode);

		/** @param errCode errCode サーバのステータス（通信失敗は0） */
		void onError(int errCode);
	}

	private final SgpBaseActivity activity;

	public SgpPlay(SgpBaseActivity activity) {
		this.activity = activity;
	}

	public void start(OnStartFinishedListener l, String userId, String termId, String googleId) {
		start(l, userId, termId, googleId, false);
	}

	/**
	 * @param transfer transfer trueの場合、googleIdに連携済みのユーザでプレイする
	 */
	public void start(final OnStartFinishedListener l, String userId, String termId, String googleId, boolean transfer) {
		final SgpAppBean appBean = SgpAppBean.getInstance(activity);
		SgpConfig config = appBean.getConfig();
		JSONObject params = new JSONObject();
		try {
			params.put("appId", config.getAppId());
			// Null arguments are sent as empty strings so every key is always present.
			params.put("authCode", userId == null ? "" : userId);
			params.put("termId", termId == null ? "" : termId);
			params.put("googleId", googleId == null ? "" : googleId);
			params.put("transfer", transfer);
		} catch (JSONException e) {
			// Reported synchronously, before any request is made.
			l.onError(-1);
			return;
		}
		new SgpHttp(activity).post(new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject json) {
				// Stays 0 when the post failed and json is null, which leads to onError(0).
				int status = 0;
				try {
					if (json != null) {
						status = (Integer) json.get("status");
					}
					if (status != 200) {
						l.onError(status);
						return;
					}
					// A 200 response without termId throws here and becomes onError(-1); a storage
					// failure in setStartResult does the same.
					String term = json.getString("termId");
					String authCode = json.optString("authCode", "");
					// Example: {"status":200,"termId":"T1"} stores T1, keeps authCode "" in memory
					// only, and calls onStart("T1", "").
					appBean.setStartResult(term, authCode, json.optString("accountName", null),
							json.optString("invitationCode", null), json.optInt("playLimit", 0));
					l.onStart(term, authCode);
				} catch (Exception e) {
					l.onError(-1);
				}
			}
		}, config.getApiUrl() + "start", params);
	}
}
