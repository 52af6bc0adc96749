/*
 * Base activity that connects each screen to the shared SgpConfig and SgpAppBean. It routes long
 * presses from any touch to an overridable hook and maps the volume keys to the music stream. It
 * also offers debug and error logging plus an exit that releases resources and then finishes.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * sgplibのアクティビティの基底クラス<br>
 * 設定（config）、共通データ（session）、自身（hostActivity）を保持する。
 */
public class SgpBaseActivity extends Activity {

	public SgpBaseActivity hostActivity = null;
	protected SgpConfig config = null;
	protected SgpAppBean session = null;
	private GestureDetector gestureDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses that need their layout set before initScreen call the two-argument form with
		// false instead, as SgpBillingActivity does.
		onCreate(savedInstanceState, true);
	}

	/**
	 * @param initScreen initScreen falseの場合、画面の初期化は呼び出し元がsetContentViewの後に行う
	 */
	protected void onCreate(Bundle savedInstanceState, boolean initScreen) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		config = SgpConfig.getInstance(this);
		session = SgpAppBean.getInstance(this);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				SgpBaseActivity.this.onLongPress(e);
			}
		});
		if (initScreen) {
			initScreen();
		}
	}

	/** 画面の初期化：音量キーでゲームの音量を変える */
	protected void initScreen() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only observes; its return value is ignored, so touches still reach the
		// views normally.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/** 長押し時の処理（サブクラスで実装） */
	public void onLongPress(MotionEvent e) {
	}

	public SgpAppBean getAppBean() {
		return session;
	}

	public void logDebug(String msg) {
		// Debug logs appear only when the DEBUG setting parses as true; String.valueOf turns a
		// null message into "null".
		if (config.isDebug()) {
			Log.d(getClass().getSimpleName(), String.valueOf(msg));
		}
	}

	protected void logError(String msg) {
		Log.e(getClass().getSimpleName(), String.valueOf(msg));
	}

	protected boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** 使用中のリソースを解放する */
	public void releaseResources() {
		session.releaseSoundManager();
		session.setWebView(null);
	}

	/** アプリの終了 */
	protected void exitApp() {
		// Resources are released before finish so the shared sound manager and WebView are
		// cleared.
		releaseResources();
		finish();
	}
}
