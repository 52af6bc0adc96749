package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * SgpUtilityクラス<br>
 * sgplib 共通で利用できるユーティリティクラス
 */
public class SgpUtility {
	/** onDialogFinished用リスナ */
	public interface onDialogFinishedListener {
		/**
		 * ダイアログ終了通知
		 * @param index index ボタン番号（-1:左 -2:右 -3:中央）
		 */
		public void onDialogFinished(int index);
	}
	
	/**
	 * 選択結果の保持用
	 */
	static class SgpChoiceDialog {
		/**
		 * Written by the item or adapter click listener and read by the OK listener; stays null if
		 * the user presses OK without tapping an item.
		 */
		String selectedItem;	//!<選択項目
	}
	/** onChoiceSelected用リスナ */
	public interface onChoiceDialogFinishedListener {
		/**
		 * 選択通知
		 * @param val val 選択された項目
		 */
		public void onChoiceSelected(String val);
	}
	
	/**
	 * 基準幅に対するサイズを画面幅に合わせて変換する
	 * @param context context コンテキスト
	 * @param defaultWidth defaultWidth 基準幅
	 * @param size size サイズまたは配置
	 * @return 変換後サイズまたは配置
	 */
	public static int scaleToScreenWidth(Context context, int defaultWidth, int size) {
		// Scales proportionally and rounds to the nearest whole number. With defaultWidth 720,
		// size 100 and a 1080-pixel screen: 100*1080/720 = 150.0, plus 0.5, truncates to 150. The
		// 1.0f factor forces float arithmetic, so no integer division truncates the value early.
		return (int)(1.0f * size * getScreenWidth(context) / defaultWidth + 0.5);
	}
	
	/**
	 * 基準幅に対するサイズを画面幅に合わせて変換する（端数切り捨て）
	 * @param context context コンテキスト
	 * @param defaultWidth defaultWidth 基準幅
	 * @param size size サイズまたは配置
	 * @return 変換後サイズまたは配置
	 */
	public static float scaleToScreenWidthFloat(Context context, int defaultWidth, int size) {
		// Unlike scaleToScreenWidth, this truncates instead of rounding, and the int cast leaves
		// no fractional part in the float result. For example, 1080/720 = 1.5, times 101 = 151.5,
		// returns 151.0.
		return (int)(1.0f * getScreenWidth(context) / defaultWidth * size);
	}
	
	/**
	 * スクリーンの横幅の取得
	 * @param context context コンテキスト
	 * @return ディスプレイの横幅
	 */
	public static int getScreenWidth(Context context) {
		// Reads the pixel width of the window manager's default display on every call; both
		// width-scaling helpers call this, so nothing is cached.
		return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}
	
	/**
	 * ファイル書き込み
	 * @param context context コンテキスト
	 * @param key key ファイル名の指定（指定しない場合はnull）
	 * @param isExternal isExternal 外部ストレージへの書き込み（true:外部ストレージへの書き込み false:内部ストレージへの書き込み）
	 * @param data data 書き込み文字列
	 * @return 結果
	 */
	public synchronized static int saveFile(Context context, String key, boolean isExternal, String data) throws Exception {
		// Throws IOException before any write when external storage is not mounted read-write,
		// even when writing to internal storage.
		checkExternalStorage(context, isExternal);
		SgpConfig config = SgpConfig.getInstance(context);
		// The storage mode from SgpConfig goes to the native layer; readFile and deleteFile pass
		// the same configured mode.
		int result = nativeWriteFile(context, key, isExternal, config.getStorageMode(), data);
		// Only a native result of 0 is verified: the data is read back, and any difference turns
		// the result into -1. A non-zero result is returned unchanged.
		if(result == 0) {
			String chkdata = nativeReadFile(context, key, isExternal, config.getStorageMode());
			if(data.compareTo(chkdata) != 0) {
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * 基準高さに対するサイズを画面の高さに合わせて変換する
	 * @param context Activity
	 * @param defaultHeight 基準高さ
	 * @param size サイズまたは配置座標
	 * @return 変換後サイズまたは配置座標
	 */
	public static int scaleToScreenHeight(Context context, int defaultHeight, int size) {
		// Same rounding as scaleToScreenWidth, but against the display height. With defaultHeight
		// 1280, size 64 and a 1920-pixel screen: 64*1920/1280 = 96.0, plus 0.5, gives 96.
		return (int)(1.0f * size * getScreenHeight(context) / defaultHeight + 0.5);
	}
	
	/**
	 * スクリーンの縦幅の取得
	 * @param context context コンテキスト
	 * @return ディスプレイの縦幅
	 */
	public static int getScreenHeight(Context context) {
		// Height counterpart of getScreenWidth, read from the default display on every call.
		return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}
	
	/**
	 * ファイル削除
	 * @param context context コンテキスト
	 * @param key key ファイル名の指定（指定しない場合はnull）
	 * @param isExternal isExternal 外部ストレージへの書き込み（true:外部ストレージへの書き込み false:内部ストレージへの書き込み）
	 * @return 結果
	 */
	public synchronized static int deleteFile(Context context, String key, boolean isExternal) throws Exception {
		// Runs the same storage check as saveFile, so an unmounted external medium also blocks
		// internal deletes.
		checkExternalStorage(context, isExternal);
		SgpConfig config = SgpConfig.getInstance(context);
		return nativeDeleteFile(context, key, isExternal, config.getStorageMode());
	}

	/**
	 * ダイアログ表示
	 * @param context context コンテキスト
	 * @param l l 終了リスナ
	 * @param message message メッセージ
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showDialog(Activity context, onDialogFinishedListener l, String message) {
		// Passes a null title, so the dialog shows only the message and a single OK button.
		return showDialogWithTitle(context, l, message, null);
	}

	/**
	 * ダイアログ表示
	 * @param context context コンテキスト
	 * @param message message メッセージ
	 * @param l l 終了リスナ
	 */
	public static void showConfirmDialog(Activity context, onDialogFinishedListener l, String message) {
		// Uses OK and Cancel buttons; the listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE.
		showConfirmDialogWithTitle(context, l, message, null);
	}

	/**
	 * 画像付きダイアログ表示
	 * @param activity activity アクティビティ
	 * @param l l 終了リスナ
	 * @param message message メッセージ
	 * @param bitmap bitmap イメージ
	 * @param title title タイトル
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showImageDialog(Activity activity, onDialogFinishedListener l, String message, Bitmap bitmap, String title) {
		// Without a bitmap, the message goes into a plain dialog with the default OK button. With
		// a bitmap, a custom layout carries both text and image, and the message argument to
		// showDialogWithView is null so the text appears only once.
		if(bitmap == null) {
			return showDialogWithView(activity, l, message, title, null, null);
		} else {
			
			String[] buttons = {activity.getApplicationContext().getResources().getString(android.R.string.ok)};
			
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Inflated with a null parent because the AlertDialog supplies the container through
			// setView.
			View view = inflater.inflate(com.solrodex.sgp.R.layout.sgp_image_dialog_layout, null);
			TextView message_view = (TextView) view.findViewById(com.solrodex.sgp.R.id.sgpImageDlgMessage);
			message_view.setText(message);
			ImageView view_image = (ImageView) view.findViewById(com.solrodex.sgp.R.id.spgimageDlgImage);
			view_image.setImageBitmap(bitmap);
			return showDialogWithView(activity, l, null, title, buttons, view);
		}
	}

	/**
	 * タイトル入りダイアログ表示
	 * @param context context コンテキスト
	 * @param l l 終了リスナ
	 * @param message message メッセージ
	 * @param title title タイトル
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showDialogWithTitle(Activity context, onDialogFinishedListener l, String message, String title) {
		String[] buttons = {context.getApplicationContext().getResources().getString(android.R.string.ok)};
		return showDialogWithButtons(context, l, message, title, buttons);
	}

	/**
	 * ボタン名を指定ダイアログ表示
	 * @param context context コンテキスト
	 * @param l l 終了リスナ
	 * @param message message メッセージ
	 * @param title title タイトル
	 * @param buttons buttons ボタン文字列
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showDialogWithButtons(Activity context, final onDialogFinishedListener l, String message, String title, String buttons[]) {
		return showDialogWithView(context, l, message, title, buttons, null);
	}

	/**
	 * ViewまたはMessageを指定ダイアログ表示
	 * @param context context コンテキスト
	 * @param l l 終了リスナ
	 * @param message message メッセージ
	 * @param title title タイトル
	 * @param buttons buttons ボタン文字列
	 * @param view view view
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showDialogWithView(Activity context, final onDialogFinishedListener l, String message, String title, String buttons[], View view) {
		// Returns null and shows nothing when there is neither text nor a custom view, so callers
		// must allow for a null handle.
		if(message == null && view == null) {
			return null;
		}
		AlertDialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if(title != null) {
				builder.setTitle(title);
			}
			if(view != null) {
				builder.setView(view);
			}
			if(message != null) {
				builder.setMessage(message);
			}
			// A null button array falls back to a single OK label. An empty array throws at
			// buttons[0], which the catch below turns into a null return.
			if(buttons == null) {
				buttons = new String[1];
				buttons[0] = context.getApplicationContext().getResources().getString(android.R.string.ok);
			}
			
			// Button position maps to the callback code: index 0 is positive (-1), index 1
			// negative (-2), index 2 neutral (-3). Labels after the third are ignored.
			builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(l != null) {
						l.onDialogFinished(DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			if(buttons.length > 1) {
				builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(l != null) {
							l.onDialogFinished(DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
			}
			
			if(buttons.length > 2) {
				builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(l != null) {
							l.onDialogFinished(DialogInterface.BUTTON_NEUTRAL);
						}
					}
				});
			}
			
			// Back and touches outside the dialog cannot dismiss it, so it closes only through one
			// of its buttons.
			builder.setCancelable(false);
			dialog = builder.create();
			
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch(Exception e) {
			// Exceptions are printed, not thrown. If one occurs before create, null is returned;
			// otherwise the created dialog is returned even if show failed.
			e.printStackTrace();
		}
		return dialog;
	}
	
	/**
	 * メッセージダイアログ表示
	 * @param context context コンテキスト
	 * @param message message メッセージ
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showMessageDialog(Activity context, String message) {
		return showTitledMessageDialog(context, message, null);
	}
	
	/**
	 * 汎用の確認ダイアログ表示
	 * @param context context コンテキスト
	 * @param l l 終了リスナ
	 * @param message message メッセージ
	 * @param title title タイトル
	 */
	public static void showConfirmDialogWithTitle(Activity context, final onDialogFinishedListener l, String message, String title) {
		// Two labels make showDialogWithView add a negative button; the dialog handle it returns
		// is discarded here.
		String[] buttons = {context.getApplicationContext().getResources().getString(android.R.string.ok),
						context.getApplicationContext().getResources().getString(android.R.string.cancel)};
		showDialogWithButtons(context, l, message, title, buttons);
	}
	
	/**
	 * タイトル付きメッセージダイアログ表示
	 * @param context context コンテキスト
	 * @param message message メッセージ
	 * @param title title タイトル
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showTitledMessageDialog(Activity context, String message, String title) {
		String[] buttons = {context.getApplicationContext().getResources().getString(android.R.string.ok)};
		// No listener is given, so the OK button only closes the dialog.
		return showDialogWithButtons(context, null, message, title, buttons);
	}
	
	/**
	 * 選択ダイアログ表示
	 * @param activity activity アクティビティ
	 * @param l l 選択通知リスナ
	 * @param title title タイトル
	 * @param items items 選択項目
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showChoiceDialog(Activity activity, onChoiceDialogFinishedListener l, String title, CharSequence[] items) {
		// The item listener and the OK listener share one SgpChoiceDialog holder: taps write the
		// selection into it, and OK reads it back.
		SgpChoiceItemListener itemListener = new SgpChoiceItemListener();
		itemListener.choiceHolder = new SgpChoiceDialog();
		itemListener.items = items;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A checked index of -1 starts with no row selected, so pressing OK before any tap reports
		// null.
		builder.setSingleChoiceItems(items, -1, itemListener);
		return showChoiceDialog(builder, itemListener.choiceHolder, l, title);
	}

	/**
	 * 選択ダイアログ表示（項目は"item"キーを持つMapのアダプタ）
	 * @param activity activity アクティビティ
	 * @param l l 選択通知リスナ
	 * @param title title タイトル
	 * @param adapter adapter 選択項目
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showChoiceDialog(Activity activity, onChoiceDialogFinishedListener l, String title, ListAdapter adapter) {
		SgpChoiceAdapterListener itemListener = new SgpChoiceAdapterListener();
		itemListener.choiceHolder = new SgpChoiceDialog();
		itemListener.adapter = adapter;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Adapter rows must be Map<String, String> objects with an "item" key, because
		// SgpChoiceAdapterListener casts each row and reads that key.
		builder.setSingleChoiceItems(adapter, -1, itemListener);
		return showChoiceDialog(builder, itemListener.choiceHolder, l, title);
	}

	/**
	 * Shared tail of both showChoiceDialog overloads: attaches an OK button bound to the holder
	 * and listener, sets the optional title, and shows the dialog.
	 */
	private static AlertDialog showChoiceDialog(AlertDialog.Builder builder, SgpChoiceDialog holder, onChoiceDialogFinishedListener l, String title) {
		SgpChoiceOkListener okListener = new SgpChoiceOkListener();
		okListener.choiceHolder = holder;
		okListener.listener = l;
		if(title != null) {
			builder.setTitle(title);
		}
		// Unlike showDialogWithView, this dialog is left cancelable, so Back closes it without
		// notifying the listener.
		builder.setPositiveButton(android.R.string.ok, okListener);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * 処理中ダイアログ表示
	 * @param activity activity アクティビティ
	 * @param info info 処理中の情報
	 * @param message message メッセージ
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showProgressDialog(Activity activity, String info, String message) {
		// ProgressDialog is a subclass of AlertDialog, so it is returned as that type. It cannot
		// be cancelled with Back, so the caller has to dismiss it. The message comes first, with
		// info on the next line.
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message + "\n" + info);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * ネットワークの接続状態を確認し、未接続の場合はエラーを表示する
	 * @param activity activity アクティビティ
	 * @param shutdownApp shutdownApp エラー表示後にアプリを終了するか
	 * @param showError showError 未接続の場合にエラーを表示するか
	 * @return 接続の有無
	 */
	public static boolean checkNetworkState(final Activity activity, final boolean shutdownApp, boolean showError) {
		// The connectivity result is returned at once; the error dialog appears only when
		// disconnected and showError is true, and the return does not wait for it.
		boolean connected = isNetworkConnected(activity);
		if(!connected && showError) {
			showDialog(activity, new onDialogFinishedListener() {
				public void onDialogFinished(int index) {
					// The activity finishes only after the user presses the dialog's only button,
					// since that is the only way to close it.
					if(shutdownApp) {
						activity.finish();
					}
				}
			}, activity.getString(com.solrodex.sgp.R.string.SGP_MSG_ERR_NETWORK));
		}
		return connected;
	}

	/**
	 * アプリ情報の表示（バージョンとUserAgent）
	 * @param activity activity アクティビティ
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showAppInfo(Activity activity) {
		SgpConfig config = SgpConfig.getInstance(activity);
		String version = "";
		try {
			// If the package lookup fails, the error is logged and the version shown is empty.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			config.logError("SgpUtility", e.getMessage());
		}
		// Locale.US keeps the text independent of the device locale. The text is the version line,
		// then the native user agent with its build suffix.
		String info = String.format(Locale.US, "Version: %s\n%s", version, getUserAgentInfo(activity));
		return showTitledMessageDialog(activity, info, config.getAppName());
	}

	/**
	 * ウォータマーク
	 * @param src src ソース
	 * @param text text 表示文字列
	 * @param gravity gravity 表示位置（Gravity.TOPまたはGravity.BOTTOM）
	 * @return Bitmap
	 */
	public static Bitmap drawWatermarkText(Bitmap src, String text, int gravity) {
		// A maxSize of 0 selects the automatic size search, capped at 32.
		return drawWatermarkTextSized(src, text, gravity, 0);
	}
	
	/**
	 * サイズ指定ウォータマーク<br>
	 * maxSizeが0の場合はサイズ未指定
	 * @param src src ソース
	 * @param text text 表示文字列
	 * @param gravity gravity 表示位置（Gravity.TOPまたはGravity.BOTTOM）
	 * @param maxSize maxSize 文字サイズ（0:ウインドウ幅に応じて自動で決定）
	 * @return Bitmap
	 */
	public static Bitmap drawWatermarkTextSized(Bitmap src, String text, int gravity, int maxSize) {
		Bitmap bmp = null;
		try {
			// Draws on a mutable ARGB_8888 copy, so the source bitmap is left as it was.
			bmp = src.copy(Bitmap.Config.ARGB_8888, true);
			// The usable text width leaves a 6-pixel margin on each side, matching the x offset of
			// 6 used when drawing.
			float bmpwidth = bmp.getWidth() - 12;
	        Canvas canvas = new Canvas(bmp);
	        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

	        if(maxSize == 0) {
	        	maxSize = 32;	//安全なサイズまでで打ち止め
	        }
	        int autoMaxSize = maxSize;
	        // Tries sizes upward from 8 and stops at the first size s where size s+1 is wider than
	        // the usable width. Example: if text fits at 20 but not at 21, the loop stops with 20.
	        // If even 9 is too wide, 8 is used; if nothing overflows, maxSize is used. A maxSize
	        // below 8 skips the loop and is used as given.
	        for(int s = 8; s <= maxSize; s++) {
	        	p.setTextSize(s + 1);
	        	if(p.measureText(text) > bmpwidth) {
	        		autoMaxSize = s;	//autoMaxSizeを超えると幅が収まらない
	        		break;
	        	}
	        }
	        
			p.setTextSize(autoMaxSize);

	        // For TOP, the font's top metric is negative, so subtracting its ceiling pushes the
	        // baseline down. Example: top -25.3 gives ceil -25 and y = 6 + 25 = 31. Otherwise the
	        // baseline sits above the bottom edge by the margin plus the descent: height 200 and
	        // bottom 6.4 give 200 - 6 - 7 = 187.
	        int y = 6;
	        if(gravity == Gravity.TOP) {
	        	y -= (int)Math.ceil(p.getFontMetrics().top);
	        } else {
	        	y = bmp.getHeight() - y -(int)Math.ceil(p.getFontMetrics().bottom);
	        }
            float x = 6.0f;
            // Two passes: first a half-transparent dark outline 4 pixels wide, then a
            // half-transparent white fill over it, so the text stands out on both light and dark
            // images.
            for(int i = 0; i < 2; i++) {
    	        if(i == 0) {
    	        	p.setStrokeWidth(4f);
    	        	p.setStyle(Style.STROKE);
    	            p.setColor(Color.argb(128, 0, 0, 0)); 
    	        } else {
    	        	p.setStrokeWidth(0f);
    	        	p.setStyle(Style.FILL);
    	            p.setColor(Color.argb(128, 255, 255, 255));
    	        }
                canvas.drawText(text, x, y, p);
            }
	    } catch (Exception e) {
	    	// On any failure the partial copy is recycled and null is returned; a null src also
	    	// ends here, because copy throws.
	    	if(bmp != null) {
	    		bmp.recycle();
	    		bmp = null;
	    	}
	    }
	    return bmp;
	}
	
	/**
	 * Drawableの変換
	 * @param context context コンテキスト
	 * @param src src ソース
	 * @param width width 変換後サイズ
	 * @param height height 変換後サイズ
	 * @return 変換後のDrawable
	 */
	public static Drawable resizeDrawable(Context context, Drawable src, int width, int height) {
		// Accepts only BitmapDrawable sources; any other Drawable type throws ClassCastException.
		// The false argument scales without bilinear filtering.
		Bitmap bmp = ((BitmapDrawable) src).getBitmap();
		Bitmap ret = Bitmap.createScaledBitmap(bmp, width, height, false);
		return new BitmapDrawable(context.getResources(), ret);
	}
	
	/**
	 * UserAgent取得
	 * @param context context コンテキスト
	 * @return UserAgent
	 */
	public static String getUserAgentInfo(Context context) {
		SgpConfig config = SgpConfig.getInstance(context);
		// The native user agent is extended with the configured build number, giving for example
		// "... Build:123".
		String ret = nativeGetUserAgent(context);
		int build = config.getBuildNumber();
		ret += String.format(Locale.US, " Build:%d", build);
		return ret;
	}
	
	public static native String nativeGetUserAgent(Context context);

	static {
		// Loads the native library when the class is first initialized; every native method here
		// depends on it, and a missing library makes class initialization fail.
		System.loadLibrary("SgpUtility");
	}
	
	/**
	 * ネットワークの接続状態を確認
	 * @param context context コンテキスト
	 * @return 接続の有無
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			// Returns false when there is no service, no active network, or any exception; only a
			// connected active network gives true.
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null) {
					return info.isConnected();
				}
			}
		} catch (Exception e) {
		}
		return false;
	}	
	
	/**
	 * ネットワークテスト設定読み込み
	 * @param context context コンテキスト
	 * @return 結果
	 */
	public static boolean hasNetworkTest(Context context) {
		// Any non-zero native result counts as enabled.
		return nativeCheckNT(context) != 0;
	}
	
	/**
	 * 文字列データ読み込み
	 * @param context context コンテキスト
	 * @param key key ファイル名(指定しない場合はnull)
	 * @param isExternal isExternal 外部ストレージへの書き込み（true:外部ストレージへの書き込み false:内部ストレージへの書き込み）
	 * @return 読み込み文字列
	 */
	public static synchronized String readFile(Context context, String key, boolean isExternal) throws Exception {
		// Uses the same storage check and configured mode as saveFile; a null key is passed to the
		// native read as it is.
		checkExternalStorage(context, isExternal);
		SgpConfig config = SgpConfig.getInstance(context);
		return nativeReadFile(context, key, isExternal, config.getStorageMode());
	}
	
	private static native int nativeCheckNT(Context context);
	private static native int nativeWriteFile(Context context, String key, boolean isExternal, int mode, String data);
	private static native String nativeReadFile(Context context, String key, boolean isExternal, int mode);
	private static native int nativeDeleteFile(Context context, String key, boolean isExternal, int mode);

	/**
	 * 共通の認証状態表示ダイアログ
	 * @param context context コンテキスト
	 * @param info info 認証情報
	 * @param title title タイトル
	 * @return Dialogのハンドル
	 */
	public static AlertDialog showPfSenderDialog(Activity context, String info, String title) {
		String[] buttons = {context.getApplicationContext().getResources().getString(android.R.string.ok)};
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(com.solrodex.sgp.R.layout.sgp_pfsender_dialog_layout, null);
		TextView info_view = (TextView) view.findViewById(com.solrodex.sgp.R.id.sgpPfSenderList);
		info_view.setText(info);
		// The info text lives in the custom view, so the message is null; the dialog shows the
		// view with one OK button and no listener.
		return showDialogWithView(context, null, null, title, buttons, view);
	}
	
	/**
	 * 課金画面の表示
	 * @param activity activity アクティビティ
	 */
	public static void startBillingActivity(Activity activity) {
		try {
			// Request code 1 identifies the billing result in the caller's onActivityResult;
			// launch failures are logged, not thrown.
			activity.startActivityForResult(new Intent(activity.getApplication(), SgpBillingActivity.class), 1);
		} catch (Exception ex) {
			logOauthGoogleError(activity, ex.getMessage());
		}
	}
	
	/**
	 * Oauth log-in
	 * @param activity activity アクティビティ
	 */
	public static void startOauthLogin(Activity activity) {
		// Login, logout and link open the same activity and differ only by request code 2, 3 or 4.
		startOauthForResult(activity, 2);
	}
	
	/**
	 * Oauth log-out
	 * @param activity activity アクティビティ
	 */
	public static void startOauthLogout(Activity activity) {
		startOauthForResult(activity, 3);
	}
	
	/**
	 * Oauth コネクト
	 * @param activity activity アクティビティ
	 */
	public static void startOauthLink(Activity activity) {
		startOauthForResult(activity, 4);
	}
	
	private static void startOauthForResult(Activity activity, int requestCode) {
		try {
			Intent intent = new Intent(activity.getApplication(), SgpOauthActivity.class);
			// The code is also placed in the intent as the "requestCode" extra, so the started
			// activity can branch on it.
			intent.putExtra("requestCode", requestCode);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
			logOauthGoogleError(activity, ex.getMessage());
		}
	}	
	
	/**
	 * 履歴画面の表示
	 * @param activity activity アクティビティ
	 */
	public static void startHistoryActivity(Activity activity) {
		try {
			Intent intent = new Intent(activity.getApplication(), SgpHistoryActivity.class);
			// Code 5 keeps the history result apart from billing (1) and OAuth (2 to 4).
			intent.putExtra("requestCode", 5);
			activity.startActivityForResult(intent, 5);
		} catch (Exception ex) {
			logOauthGoogleError(activity, ex.getMessage());
		}
	}
	
	/**
	 * 外部・内部ストレージの両方をチェック
	 * @param context context コンテキスト
	 */
	public static void checkStorages(Context context) throws Exception {
		// Both calls repeat the same mount check; the second adds the internal files-directory
		// check.
		checkExternalStorage(context, true);
		checkExternalStorage(context, false);
	}
	
	/**
	 * 現在アクティブなストレージをチェック<br>
	 * 外部ストレージが書き込み可能でない場合はIOExceptionを発生<br>
	 * context != null の場合はデータストレージが存在するか調べる
	 * @param context ストレージの存在チェックを行う場合はnullではないcontext
	 * @param isExternal true:外部ストレージ false:内部ストレージ
	 */
	protected static void checkExternalStorage(Context context, boolean isExternal) throws Exception {
		// The mount check runs for every call, whatever isExternal is: any state other than
		// mounted read-write throws IOException, so internal-storage operations also stop when the
		// medium is read-only or absent.
		String strState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(strState)) {
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(strState)) {
			throw new IOException("can not use ExternalStorage");	//読み込みのみ
		} else {
			throw new IOException("can not use ExternalStorage");							//書き込み不可
		}
			
		// A null context skips the directory check, so only the mount state is tested.
		if(context != null) {
			File dir = null;
			if(isExternal) {	//外部ストレージ
				dir = Environment.getExternalStorageDirectory();
			} else {			//内部ストレージ
				dir = context.getFilesDir();
			}
			// A null directory is reported as an IOException whose message points at the storage
			// permission.
			if(dir == null) {
				throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
			}
		}
	}
	
	/**
	 * Oauth 結果ログ出力
	 * @param context コンテキスト
	 * @param msg エラー情報
	 */
	private static void logOauthGoogleError(Context context, String msg) {
		SgpConfig config = SgpConfig.getInstance(context);
		// Logs under a fixed tag; the sound helpers below log under the same tag.
		config.logError("SgpOauthGoogle", msg);
	}
	
	/**
	 * 認証状態保存<br>
	 * @param context コンテキスト
	 * @param state 保存する状態
	 */
	private static void saveOauthGoogleState(Context context, String state) {
		SgpConfig config = SgpConfig.getInstance(context);
		// Stores the given text under the fixed key; syncTermId uses this to record non-zero save
		// results.
		config.saveValue("SgpOauthGoogle", state);
	}
	
	/**
	 * メッセージをブロードキャストで通知
	 * @param context コンテキスト
	 * @param message 表示メッセージ
	 */
	public static void broadcastMessage(Context context, String message) {
        try {
			// The action is the app's package name plus ".DISPLAY_MESSAGE", so only receivers
			// registered for that exact action get the message; failures are printed, not thrown.
			String DISPLAY_MESSAGE_ACTION = context.getApplicationContext().getPackageName() + ".DISPLAY_MESSAGE";
        	Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
	        intent.putExtra("message", message);
	        
	        // Send Broadcast to Broadcast receiver with message
	        context.sendBroadcast(intent);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * アプリ個別のサウンド設定の取得
	 * @param context context コンテキスト
	 * @return 結果
	 */
	public static boolean isSoundEnabled(Context context) {
		try {
			// Any non-empty content in the internal ".sound_off" file means sound is off. A null
			// or empty read, or an exception (which is logged), reports sound as enabled.
			String strdat = readFile(context, ".sound_off", false);
			if(strdat != null && strdat.length() > 0) {
				return false;
			}
		} catch (Exception ex) {
			SgpConfig config = SgpConfig.getInstance(context);
			config.logError("SgpOauthGoogle", ex.getMessage());
		}
		return true;
	}
	
	/**
	 * アプリ個別のサウンドON/OFF設定
	 * @param context context コンテキスト
	 * @param enable enable true:サウンドON false:サウンドOFF
	 * @param saveFlag saveFlag 設定をファイルに保存するか
	 * @return 結果
	 */
	public static boolean setSoundMuted(Context context, boolean enable, boolean saveFlag) {
		// When saving, enabling deletes the marker file and disabling writes "1" to it, which is
		// what isSoundEnabled reads. Storage errors are logged, and the mute is still applied.
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(saveFlag) {
			try {
				if(enable) {
					deleteFile(context, ".sound_off", false);
				} else {
					saveFile(context, ".sound_off", false, "1");
				}
			} catch (Exception ex) {
				SgpConfig config = SgpConfig.getInstance(context);
				config.logError("SgpOauthGoogle", ex.getMessage());
			}
		}
		// The music stream is muted or unmuted whether or not saving succeeded.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, !enable);
		// Returns the requested state, not whether saving worked.
		return enable;
	}

	/**
	 * 通知の表示
	 * @param context アプリケーションコンテキスト
	 * @param msg 表示メッセージ
	 * @param bmp 表示Bitmap
	 * @param imageUrl 取得Url
	 */
	public static void showNotification(final Context context, final String msg, final Bitmap bmp, final String imageUrl) {
		// Starts with imageLoaded false, so a missing image can first be fetched from imageUrl.
		showNotificationInternal(context, msg, bmp, imageUrl, false);
	}

	/**
	 * 通知の表示（画像未取得の場合は取得後に表示）
	 * @param context アプリケーションコンテキスト
	 * @param message 表示メッセージ
	 * @param bitmap 表示Bitmap
	 * @param imageUrl 取得Url
	 * @param imageLoaded 画像取得済みの場合true
	 */
	protected static void showNotificationInternal(final Context context, final String message, Bitmap bitmap, final String imageUrl, boolean imageLoaded) {
		try {
			SgpConfig config = SgpConfig.getInstance(context);
			// The notification opens the activity class named in config under GCM_PUSH_CLASS_NAME.
			// Any exception while building or posting is printed, and no notification appears.
			String pushClassName = config.getValue("GCM_PUSH_CLASS_NAME");
			
			Intent notificationIntent = new Intent();
			notificationIntent.setClassName(context, pushClassName);
			// set intent so it does not start a new activity
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("message", message);
			notificationIntent.putExtra("image_url", imageUrl);
			// 起動したビューのViewTypeをActivityに設定
			notificationIntent.putExtra("view_type", "activity");

	    	// First pass only: on API 16 or later, with no bitmap, a non-empty imageUrl and a
	    	// network, the image is downloaded first. The callback re-enters with imageLoaded
	    	// true, so the method does not recurse twice. If the callback passes null, a text-only
	    	// notification is posted.
	    	if(!imageLoaded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bitmap == null && imageUrl != null && imageUrl.length() > 0 && SgpUtility.isNetworkConnected(context)) {
	    		SgpHttp sender = new SgpHttp(context);
	    		SgpHttp.OnGetImageFinishedListener l = new SgpHttp.OnGetImageFinishedListener() {
	    			public void onGetImageFinished(Bitmap image) {
	    				showNotificationInternal(context, message, image, imageUrl, true);
	    			}
	    		};
	    		sender.loadImage(l, imageUrl);
	    	} else {
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this target
				// and replaces its extras with this call's message and image URL.
				PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				String title = config.getAppName();

				// The icon falls back in order: an "s_icon" drawable resource, the config's
				// default icon, then the platform info icon. Because of that last step the id is
				// never 0.
				int icon_id = config.getResourceId("s_icon", "drawable");
				if (icon_id == 0) {
					icon_id = config.getDefaultIconId();
				}
				if (icon_id == 0) {
					icon_id = android.R.drawable.ic_dialog_info;
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setSmallIcon(icon_id);
				int api = Build.VERSION.SDK_INT;
				// The large icon is set only on API 11 or later, and only for a configured
				// BitmapDrawable. Any other drawable type throws in the cast, and the catch below
				// prevents posting.
				if(api >= Build.VERSION_CODES.HONEYCOMB) {
					String largeIconName = config.getLargeIconName();
					if ((largeIconName != null) && (largeIconName.length() > 0)) {
						Drawable img = config.getDrawable(largeIconName);
						if (img != null) {
							Bitmap bmp = ((BitmapDrawable)img).getBitmap();
							builder.setLargeIcon(bmp);
						}
					}

				}

				builder.setContentTitle(title);
				builder.setContentText(message);
				builder.setTicker(message);
				builder.setContentIntent(intent);
				builder.setAutoCancel(true);
				builder.setWhen(System.currentTimeMillis());

				// Big-picture expansion applies only with a bitmap on API 16 or later; the style
				// attaches itself to the builder, so build() below includes it.
				if(bitmap != null && api >= Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigPictureStyle pictStyle = new NotificationCompat.BigPictureStyle(builder);
					pictStyle.bigPicture(bitmap);
					pictStyle.setBigContentTitle(title);
					pictStyle.setSummaryText(message);
				}

				// The icon id doubles as the notification id, so a new notification with the same
				// icon replaces the previous one.
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// 通知の発行
				manager.notify(icon_id, builder.build());
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * 認証コードと、そのとき使用したアカウント名をストレージに保存する<br>
	 * Context::getPackageNameをキーに持つ<br>
	 * context 呼び出し元のコンテキスト<br>
	 * authCode 新規取得したAuthCode<br>
	 * name 新規取得に使用したアカウント名<br>
	 * @throws Exception 
	 */
	static void saveAuthCode(Context context, String authCode, String name) throws Exception {
		// Rejects null, blank or non-alphanumeric codes before touching storage, so the tab and
		// newline separators cannot occur inside a code.
		if(authCode == null || authCode.trim().length() == 0) {
			throw new IllegalArgumentException("authCode is null");
		}
		if(!isAlphanumeric(authCode)) {
			throw new IllegalArgumentException("authCode is error");
		}
		// A record is "code<TAB>name" after the "package=" key, and a null name is stored as
		// empty. For example, "pkg=AB12<TAB>user" is a full record, and "pkg=AB12<TAB>" is one
		// with no name.
		String modifyLine = String.format("%s\t%s", authCode, (name == null)?"":name);
		String contextKey = context.getPackageName() + "=";

		int local_index = 0;
		int external_index = 0;
		
		// Both copies are read before either is written. Replacing the matching line in place
		// keeps other packages' lines and their order.
		String inneralAuth = readFile(context, null, false);
		String[] inneralAuthLines = null;
		if((inneralAuth != null) && (inneralAuth.length() > 0)) {
			// 改行で分割
			inneralAuthLines = inneralAuth.split("\n");
			if((inneralAuthLines != null) && (inneralAuthLines.length > 0)) {
				for(int index = 0; index < inneralAuthLines.length; index++) {
					String line = inneralAuthLines[index];
					// indexOf == 0 is a prefix test; the "=" ending the key stops one package name
					// from matching a longer name that starts with it.
					if(line.indexOf(contextKey) == 0) {
						inneralAuthLines[index] = new String(contextKey + modifyLine);
						local_index = index;
						break;
					}
				}
			}
		}
		String externalAuth = readFile(context, null, true);
		String[] externalAuthLines = null;
		if((externalAuth != null) && (externalAuth.length() > 0)) {
			// 改行で分割
			externalAuthLines = externalAuth.split("\n");
			if((externalAuthLines != null) && (externalAuthLines.length > 0)) {
				for(int index = 0; index < externalAuthLines.length; index++) {
					String line = externalAuthLines[index];
					if(line.indexOf(contextKey) == 0) {
						externalAuthLines[index] = new String(contextKey + modifyLine);
						external_index = index;
						break;
					}
				}
			}
		}
		
		//ファイル構造が壊れてる場合の整合性確保
		if((inneralAuthLines == null) || (inneralAuthLines.length == 0)) {
			if((externalAuthLines != null) && (externalAuthLines.length > 0)) {
				inneralAuthLines = new String[1];
				inneralAuthLines[0] = externalAuthLines[0];
			} else {
				throw new Exception("termId not found");
			}
		} else {
			if((externalAuthLines == null) || (externalAuthLines.length == 0)) {
				externalAuthLines = new String[1];
				externalAuthLines[0] = inneralAuthLines[0];
			} else {
				inneralAuthLines[0] = externalAuthLines[0];
			}
		}
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < inneralAuthLines.length; ++i) {
			buffer.append(inneralAuthLines[i]).append("\n");
		}
		// A new record is appended only when no matching line was found; the external copy is
		// handled the same way below, using its own index.
		if(local_index == 0) {
			buffer.append(contextKey).append(modifyLine).append("\n");	//新規記録
		}
		// Internal is written before external, so an exception from this write leaves the external
		// copy unchanged.
		saveFile(context, null, false, buffer.toString());

		buffer = new StringBuffer();
		for (int i = 0; i < externalAuthLines.length; ++i) {
			buffer.append(externalAuthLines[i]).append("\n");
		}
		if(external_index == 0) {
			buffer.append(contextKey).append(modifyLine).append("\n");	//新規記録
		}
		saveFile(context, null, true, buffer.toString());
	}
	
	/**
	 * 認証コードと、そのとき使用したアカウント名をストレージから取得する<br>
	 * -Context::getPackageNameをキーに持つ<br>
	 * context 呼び出し元のコンテキスト<br>
	 * @return 取得した認証情報の配列（記録がない場合はnull）<br>
	 * authinfo[0] 認証コード<br>
	 * authinfo[1] 認証に使用したアカウント名<br>
	 * @throws Exception 
	 */
	static String[] loadAuthInfo(Context context) throws Exception {
		String authinfo = null;
		String contextKey = context.getPackageName() + "=";
		boolean updateLocalEntry = false;
		int local_index = 0;
		
		String inneralAuth = readFile(context, null, false);
		String inneralRec = null;
		String[] inneralAuthLines = null;
		if((inneralAuth != null) && (inneralAuth.length() > 0)) {
			// 改行で分割
			inneralAuthLines = inneralAuth.split("\n");
			if((inneralAuthLines != null) && (inneralAuthLines.length > 0)) {
				for(int index = 0; index < inneralAuthLines.length; index++) {
					String line = inneralAuthLines[index];
					// The record is the text after "package="; a key line with only whitespace
					// after it counts as no record, but its index is kept so the line can be
					// overwritten.
					if(line.indexOf(contextKey) == 0) {
						inneralRec = line.substring(contextKey.length());
						if(inneralRec.trim().length() == 0) {
							inneralRec = null;
						}
						local_index = index;
						break;
					}
				}
			}
		}
		// The external copy is scanned the same way, with its own found index and update flag.
		boolean updateExternalEntry = false;
		int external_index = 0;
		String externalAuth = readFile(context, null, true);
		String externalRec = null;
		String[] externalAuthLines = null;
		if((externalAuth != null) && (externalAuth.length() > 0)) {
			// 改行で分割
			externalAuthLines = externalAuth.split("\n");
			if((externalAuthLines != null) && (externalAuthLines.length > 0)) {
				for(int index = 0; index < externalAuthLines.length; index++) {
					String line = externalAuthLines[index];
					if(line.indexOf(contextKey) == 0) {
						externalRec = line.substring(contextKey.length());
						if(externalRec.trim().length() == 0) {
							externalRec = null;
						}
						external_index = index;
						break;
					}
				}
			}
		}
		
		String termId = null;
		if((externalAuthLines != null) && (externalAuthLines.length > 0)) {
			if(isAlphanumeric(externalAuthLines[0])) {
				termId = externalAuthLines[0];
			} else {
				updateExternalEntry = true;
			}
		}
		if((inneralAuthLines != null) && (inneralAuthLines.length > 0)) {
			if(!isAlphanumeric(inneralAuthLines[0])) {
				updateLocalEntry = true;
			} else if(termId == null) {
				termId = inneralAuthLines[0];
			}
		}
		if(termId == null) {
			termId = "";
		}
		if((externalAuthLines == null) || (externalAuthLines.length == 0)) {
			externalAuthLines = new String[1];
		}
		externalAuthLines[0] = termId;
		if((inneralAuthLines == null) || (inneralAuthLines.length == 0)) {
			inneralAuthLines = new String[1];
		}
		inneralAuthLines[0] = termId;
		
		String[] authinfos = null;
		// Reconciling the records: if both are null there is no result. If both are present and
		// equal, that record is returned. If they differ, the internal one is discarded, so the
		// external record wins and the internal file is rewritten. If only one is present, it is
		// copied into the other file.
		if((inneralRec == null) && (externalRec == null)) {
			authinfo = null;
		} else {
			if((inneralRec == null) || (externalRec == null)) {
			} else {
				if(inneralRec.compareTo(externalRec) != 0) {
					inneralRec = null;
				}
				authinfo = externalRec;
			}
			if(inneralRec == null) {
				if(externalRec != null) {
					// local_index 0 means the internal file had no key line, so instead of
					// overwriting a line, the record is appended when the file is rewritten.
					if(local_index > 0) {
						inneralAuthLines[local_index] = new String(contextKey + externalRec);
					}
					updateLocalEntry = true;
					authinfo = externalRec;
				}
			} else if(externalRec == null) {
				if(external_index > 0) {
					externalAuthLines[external_index] = new String(contextKey + inneralRec);
				}
				updateExternalEntry = true;
				authinfo = inneralRec;
			}
			// Without a tab the account name is null; with one, split gives code and name, and a
			// name saved empty is kept as "".
			if(authinfo.indexOf('\t') < 0) {
				authinfos = new String[] {authinfo, null};
			} else {
				authinfos = authinfo.split("\t", -1);
			}
		}

		// When no record was found, authinfo is null and nothing is appended; the write happens
		// only if line 0 needed repair.
		if(updateLocalEntry) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < inneralAuthLines.length; ++i) {
				buffer.append(inneralAuthLines[i]).append("\n");
			}
			// Appended only when no key line existed; otherwise the record was already put into
			// its line above.
			if(local_index == 0 && authinfo != null) {
				buffer.append(contextKey).append(authinfo).append("\n");
			}
			saveFile(context, null, false, buffer.toString());
		}
		// The external copy is rebuilt the same way; each file is written only if its own flag is
		// set, so a copy that needs no change is not touched.
		if(updateExternalEntry) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < externalAuthLines.length; ++i) {
				buffer.append(externalAuthLines[i]).append("\n");
			}
			if(external_index == 0 && authinfo != null) {
				buffer.append(contextKey).append(authinfo).append("\n");
			}
			saveFile(context, null, true, buffer.toString());
		}
		// Returns null when neither copy has a record.
		return authinfos;
	}
	

	/**
	 * terminalid取得<br>
	 * inner use only<br>
	 * 内部・外部ストレージのterminal_idを同期する<br>
	 * terminal_idが存在しない場合はnullを返す
	 * @param context activity context
	 * @return terminalid利用できるterminalid
	 * @throws Exception 
	 */
	static String syncTermId(Context context) throws Exception {
		boolean updateLocalEntry = false;
		
		String inneralAuth = readFile(context, null, false);
		String inneralRec = null;
		String[] inneralAuthLines = null;
		if((inneralAuth != null) && (inneralAuth.length() > 0)) {
			// 改行で分割
			inneralAuthLines = inneralAuth.split("\n");
			if((inneralAuthLines != null) && (inneralAuthLines.length > 0)) {
				inneralRec = inneralAuthLines[0];
				if(inneralRec.trim().length() == 0) {
					inneralRec = null;
				}
				if(inneralRec != null) {
					if(!isAlphanumeric(inneralRec)) {
						inneralAuthLines[0] = "";
						inneralRec = null;
					}
				}
			}
		}
		boolean updateExternalEntry = false;
		String externalAuth = readFile(context, null, true);
		String externalRec = null;
		String[] externalAuthLines = null;
		if((externalAuth != null) && (externalAuth.length() > 0)) {
			// 改行で分割
			externalAuthLines = externalAuth.split("\n");
			if((externalAuthLines != null) && (externalAuthLines.length > 0)) {
				externalRec = externalAuthLines[0];
				if(externalRec.trim().length() == 0) {
					externalRec = null;
				}
				if(externalRec != null) {
					if(!isAlphanumeric(externalRec)) {
						externalAuthLines[0] = "";
						externalRec = null;
					}
				}
			}
		}
		
		String termId = null;
		if((inneralRec == null) && (externalRec == null)) {
			termId = null;
		} else {
			if((inneralRec == null) || (externalRec == null)) {
			} else {
				if(inneralRec.compareTo(externalRec) != 0) {
					inneralRec = null;
					updateLocalEntry = true;
					updateExternalEntry = true;
				}
				termId = externalRec;
			}
			if(inneralRec == null) {
				if(externalRec == null) {
				} else {
					// A missing or empty internal file becomes a one-line file holding only the
					// id.
					if((inneralAuthLines == null) || (inneralAuthLines.length == 0)) {
						inneralAuthLines = new String[1];
						inneralAuthLines[0] = externalRec;
					} else {
						inneralAuthLines[0] = externalRec;
					}
					updateLocalEntry = true;
					termId = externalRec;
				}
			} else if(externalRec == null) {
				if((externalAuthLines == null) || (externalAuthLines.length == 0)) {
					externalAuthLines = new String[1];
					externalAuthLines[0] = inneralRec;
				} else {
					externalAuthLines[0] = inneralRec;
				}
				updateExternalEntry = true;
				termId = inneralRec;
			}
		}

		if(updateLocalEntry) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < inneralAuthLines.length; ++i) {
				buffer.append(inneralAuthLines[i]).append("\n");
			}
			// A non-zero save result is not thrown: it is recorded through saveOauthGoogleState as
			// text such as "saveData [-1]", and the id is still returned.
			int res = saveFile(context, null, false, buffer.toString());
			if(res != 0) {
				String log = String.format(Locale.US, "saveData [%d]", res);
				saveOauthGoogleState(context, log);
			}
		}
		if(updateExternalEntry) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < externalAuthLines.length; ++i) {
				buffer.append(externalAuthLines[i]).append("\n");
			}
			int res = saveFile(context, null, true, buffer.toString());
			if(res != 0) {
				String log = String.format(Locale.US, "saveData [%d]", res);
				saveOauthGoogleState(context, log);
			}
		}
		return termId;
	}
	
	/**
	 * terminal_idを内部・外部ストレージに保存する<br>
	 * inner use only<br>
	 * 数値英字列以外は認めない<br>
	 * @param context activity context
	 * @throws Exception 
	 */
	static void saveTermId(Context context, String termId) throws Exception {
		if(termId == null || termId.trim().length() == 0) {
			throw new IllegalArgumentException("termId is null");
		}
		if(!isAlphanumeric(termId)) {
			throw new IllegalArgumentException("termId is error");
		}

		String inneralAuth = readFile(context, null, false);
		String[] inneralAuthLines = null;
		if((inneralAuth != null) && (inneralAuth.length() > 0)) {
			// 改行で分割
			inneralAuthLines = inneralAuth.split("\n");
			if((inneralAuthLines != null) && (inneralAuthLines.length > 0)) {
				inneralAuthLines[0] = termId;
			}
		}
		if((inneralAuthLines == null) || (inneralAuthLines.length == 0)) {
				inneralAuthLines = new String[1];
				inneralAuthLines[0] = termId;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < inneralAuthLines.length; ++i) {
			buffer.append(inneralAuthLines[i]).append("\n");
		}
		// Internal is written first; saveFile results are not checked, but an exception stops the
		// method before the external copy is written.
		saveFile(context, null, false, buffer.toString());

		String externalAuth = readFile(context, null, true);
		String[] externalAuthLines = null;
		if((externalAuth != null) && (externalAuth.length() > 0)) {
			// 改行で分割
			externalAuthLines = externalAuth.split("\n");
			if((externalAuthLines != null) && (externalAuthLines.length > 0)) {
				externalAuthLines[0] = termId;
			}
		}
		if((externalAuthLines == null) || (externalAuthLines.length == 0)) {
			externalAuthLines = new String[1];
			externalAuthLines[0] = termId;
		}
		buffer = new StringBuffer();
		for (int i = 0; i < externalAuthLines.length; ++i) {
			buffer.append(externalAuthLines[i]).append("\n");
		}
		saveFile(context, null, true, buffer.toString());
	}

	/**
	 * Matches only ASCII letters and digits across the whole string. An empty string also matches
	 * because of the * quantifier, so callers that reject blank input check it separately. The
	 * pattern is compiled on every call.
	 */
	private static boolean isAlphanumeric(String str) {
		Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
		return pattern.matcher(str).matches();
	}
}
