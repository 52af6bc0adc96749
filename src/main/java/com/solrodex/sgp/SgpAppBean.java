/*
 * Keeps one session object per application context. The terminal id, auth code and account name
 * are read lazily from SgpUtility storage on first access. They are written back when the start
 * API answers or an account is linked, and stay in memory until clear(). The object also carries
 * plain session state (start URL, play limit, invitation code, billing-recovery flag) and a
 * string-keyed object map. It holds the shared WebView and sound manager, plus the callbacks the
 * game registers for ads, web billing, purchase tracking and the WebView dialog.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.webkit.WebView;

import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.common.SgpSoundManager;

import java.util.HashMap;

/**
 * アプリの動作をコントロールする共通データクラス<br>
 * 認証情報（端末ID・認証コード・アカウント名）はSgpUtilityのストレージに保存し、
 * セッションの状態はアプリの実行中だけ保持する。
 */
public class SgpAppBean {

	/** 広告管理（ゲーム側が設定する） */
	public interface AdManager {
		void onNewPlay(SgpWebviewActivity activity, String authCode);
		boolean isReloadRequired();
	}

	/** Webコンテンツへの課金通知（ゲーム側が設定する） */
	public interface WebBilling {
		void onAuthorized();
		void onPurchased();
	}

	/** 購入の計測（ゲーム側が設定する） */
	public interface PurchaseTracker {
		void trackPurchase(SgpBaseActivity activity, String authCode, String productId, int price, String orderId, String originalJson, String signature);
	}

	/** WebViewダイアログ（ゲーム側が設定する） */
	public interface WebviewDialog {
		void close();
	}

	/**
	 * Replaced whenever a different application context is passed, so all callers within one
	 * application share this object.
	 */
	private static SgpAppBean instance = null;

	private final Context context;
	/**
	 * Free-form values shared between screens; setSelectedSkuDetails stores under the key
	 * "SelectedSkuDetails", which getObject can read back.
	 */
	private final HashMap<String, Object> data = new HashMap<String, Object>();
	private String authCode = null;
	private String terminalId = null;
	private String authName = null;
	private String invitationCode = null;
	private int playLimit = 0;
	private String url = null;
	private boolean billingRecovery = true;
	private WebView webView = null;
	private SgpSoundManager soundManager = null;
	private AdManager adManager = null;
	private WebBilling billing = null;
	private PurchaseTracker purchaseTracker = null;
	private WebviewDialog webviewDialog = null;

	private SgpAppBean(Context context) {
		this.context = context;
	}

	public static synchronized SgpAppBean getInstance(Context context) {
		// Comparing application contexts rather than activity contexts lets every activity of the
		// app receive the same instance.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new SgpAppBean(app);
		}
		return instance;
	}

	public SgpConfig getConfig() {
		return SgpConfig.getInstance(context);
	}

	/**
	 * 保存済みの認証情報を読み込む（失敗時は空）
	 */
	private void loadAuth() {
		// A null auth code means "not loaded yet". After a load it holds a code or "", so storage
		// is read again only after clear() or after setStartResult stores a null code.
		if (authCode == null) {
			try {
				terminalId = SgpUtility.syncTermId(context);
				String[] info = SgpUtility.loadAuthInfo(context);
				// A saved array of length 0 makes info[0] throw, which lands in the catch and
				// leaves authCode as "".
				authCode = (info == null) ? "" : info[0];
				authName = (info == null || info.length < 2) ? null : info[1];
			} catch (Exception e) {
				// terminalId may already hold the synced id here; only the auth code falls back to
				// "", so needsTitle reports an unregistered user.
				authCode = "";
			}
		}
	}

	/**
	 * 開始APIの結果を保存する
	 */
	void setStartResult(String termId, String authCode, String authName, String invitationCode, int playLimit) throws Exception {
		SgpUtility.saveTermId(context, termId);
		terminalId = termId;
		// An empty auth code (user not registered) is kept in memory but not written, so any
		// previously stored code stays in storage.
		if (authCode != null && authCode.length() > 0) {
			SgpUtility.saveAuthCode(context, authCode, authName);
		}
		this.authCode = authCode;
		this.authName = authName;
		this.invitationCode = invitationCode;
		this.playLimit = playLimit;
	}

	public String getAuthCode() {
		loadAuth();
		return authCode;
	}

	public String getTerminalId() {
		loadAuth();
		return terminalId;
	}

	public String getAuthName() {
		loadAuth();
		return authName;
	}

	/**
	 * 連携したアカウント名を認証コードとともに保存する
	 */
	public void setAuthName(String name) throws Exception {
		// getAuthCode runs first so the stored code is loaded before it is rewritten together with
		// the new name.
		SgpUtility.saveAuthCode(context, getAuthCode(), name);
		authName = name;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public int getPlayLimit() {
		return playLimit;
	}

	/** ユーザが未登録ならタイトル画面から始める */
	public boolean needsTitle() {
		String code = getAuthCode();
		// Also true for "", e.g. after a start result that carried no auth code.
		return code == null || code.length() == 0;
	}

	public boolean hasBillingRecovery() {
		return billingRecovery;
	}

	public void clearBillingRecovery() {
		billingRecovery = false;
	}

	/** 開始をやり直す */
	public void resetStart() {
		url = null;
	}

	/** プレイ開始：課金リカバリは次の開始で再び行う */
	public void beginPlay() {
		// Pairs with clearBillingRecovery: the flag starts true, is cleared once recovery has run,
		// and is set again here for the next start.
		billingRecovery = true;
	}

	/** セッション情報の破棄（次の取得時にストレージから読み直す） */
	public void clear() {
		// Only session values are dropped; the billing flag, WebView, sound manager, data map and
		// game callbacks are left as they are.
		authCode = null;
		terminalId = null;
		authName = null;
		invitationCode = null;
		playLimit = 0;
		url = null;
	}

	/**
	 * セッションのクエリ文字列
	 * @param separator separator 先頭の区切り（"?"または"&"）
	 */
	public String getQueryString(String separator) {
		String termId = getTerminalId();
		// Example: separator "?", no terminal id and code "ab1" gives "?termId=&authCode=ab1".
		return separator + "termId=" + (termId == null ? "" : termId) + "&authCode=" + getAuthCode();
	}

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public WebView getWebView() { return webView; }
	public void setWebView(WebView webView) { this.webView = webView; }

	public void putData(String key, Object value) { data.put(key, value); }
	public Object getObject(String key) { return data.get(key); }

	public void setSelectedSkuDetails(SkuDetails details) { data.put("SelectedSkuDetails", details); }

	public synchronized SgpSoundManager getSoundManager(Context context) {
		if (soundManager == null) {
			// Only the context of the first call is used; later contexts are ignored until
			// releaseSoundManager runs.
			soundManager = new SgpSoundManager(context);
		}
		return soundManager;
	}

	/** サウンドの解放 */
	public synchronized void releaseSoundManager() {
		if (soundManager != null) {
			soundManager.release();
		}
		// Setting the field to null after release makes the next getSoundManager build a fresh
		// manager.
		soundManager = null;
	}

	public AdManager getAdManager() { return adManager; }
	public void setAdManager(AdManager adManager) { this.adManager = adManager; }
	public WebBilling getBilling() { return billing; }
	public void setBilling(WebBilling billing) { this.billing = billing; }
	public PurchaseTracker getPurchaseTracker() { return purchaseTracker; }
	public void setPurchaseTracker(PurchaseTracker tracker) { this.purchaseTracker = tracker; }
	public WebviewDialog getWebviewDialog() { return webviewDialog; }
	public void setWebviewDialog(WebviewDialog dialog) { this.webviewDialog = dialog; }
}
