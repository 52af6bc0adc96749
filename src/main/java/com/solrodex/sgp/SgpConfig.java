/*
 * Reads app settings from the raw resource sgp_config as Java properties. Values stored through
 * saveValue in the SharedPreferences file "sgp_config" take priority on every read. Typed getters
 * parse these strings with fallbacks, and resource helpers turn file-like names into resource ids
 * and drawables of the app package. One instance is kept per application context.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * SgpConfigクラス<br>
 * アプリの設定（res/raw/sgp_config.properties）を読み出す。
 * saveValueで保存した値は設定ファイルの値より優先される。
 */
public class SgpConfig {
	private static SgpConfig instance = null;

	private final Context context;
	private final Properties properties = new Properties();
	private final SharedPreferences saved;

	private SgpConfig(Context context) {
		this.context = context;
		saved = context.getSharedPreferences("sgp_config", Context.MODE_PRIVATE);
		// getIdentifier yields 0 when the resource is absent. Opening id 0 then throws, the catch
		// logs it and the properties stay empty, so every lookup falls back to a default or null.
		int id = context.getResources().getIdentifier("sgp_config", "raw", context.getPackageName());
		try {
			InputStream in = context.getResources().openRawResource(id);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			Log.e("SgpConfig", "sgp_config: " + e.getMessage());
		}
	}

	/**
	 * アプリケーションごとに一つのインスタンスを返す
	 * @param context context コンテキスト
	 * @return SgpConfig
	 */
	public static synchronized SgpConfig getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new SgpConfig(app);
		}
		return instance;
	}

	/**
	 * 設定値の取得
	 * @param key key キー
	 * @return 値（ない場合はnull）
	 */
	public String getValue(String key) {
		// The properties value serves only as the default: any saved value for the key wins, even
		// one equal to the file's.
		return saved.getString(key, properties.getProperty(key));
	}

	/**
	 * 設定値の保存
	 * @param key key キー
	 * @param value value 値
	 */
	public void saveValue(String key, String value) {
		// commit writes synchronously; its boolean result is ignored.
		saved.edit().putString(key, value).commit();
	}

	private String getValue(String key, String defaultValue) {
		String value = getValue(key);
		return (value == null) ? defaultValue : value;
	}

	private int getInt(String key) {
		try {
			// Missing keys read as "0" and whitespace is trimmed; a non-numeric value such as
			// "12a" returns 0 through the catch.
			return Integer.parseInt(getValue(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean getBoolean(String key) {
		// Only "true" in any letter case gives true; a missing key, "yes" or "1" all give false.
		return Boolean.parseBoolean(getValue(key, "false").trim());
	}

	/**
	 * 名前（拡張子は除く）からリソースIDを取得する
	 * @return リソースID（ない場合は0）
	 */
	public int getResourceId(String name, String type) {
		if (name == null || name.length() == 0) {
			return 0;
		}
		// Example: "title_bg.png" becomes "title_bg", while ".png" keeps its leading dot because
		// dot must be greater than 0.
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// Returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 名前からDrawableを取得する
	 * @return Drawable（ない場合はnull）
	 */
	public Drawable getDrawable(String name) {
		int id = getResourceId(name, "drawable");
		return (id == 0) ? null : context.getResources().getDrawable(id);
	}

	public void logInfo(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public int getDefaultIconId() {
		return context.getApplicationInfo().icon;
	}

	public String getUrl(String key) {
		return getValue(key);
	}

	public String getAppId() { return getValue("APP_ID"); }
	public String getAppName() { return getValue("APP_NAME"); }
	public String getAppTitle() { return getValue("APP_TITLE"); }
	public String getApiUrl() { return getValue("API_URL"); }
	public String getBaseUrl() { return getValue("BASE_URL"); }
	/**
	 * Unlike the other string getters, these three never return null because each supplies a
	 * default.
	 */
	public String getMarketType() { return getValue("MARKET_TYPE", "2"); }
	public String getPlatform() { return getValue("PLATFORM", "0"); }
	public String getStartMode() { return getValue("START_MODE", ""); }
	public String getActivityClassName() { return getValue("ACTIVITY_CLASS_NAME"); }
	public int getStorageMode() { return getInt("STORAGE_MODE"); }
	public int getBuildNumber() { return getInt("BUILD_NUMBER"); }
	public int getRunMode() { return getInt("RUN_MODE"); }
	public boolean isDebug() { return getBoolean("DEBUG"); }
	public boolean isBackKeyEnabled() { return getBoolean("BACK_KEY"); }
	public boolean isBgmFadeEnabled() { return getBoolean("BGM_FADE"); }
	public String getTitleColor() { return getValue("TITLE_COLOR"); }
	public String getFirstColor() { return getValue("FIRST_COLOR"); }
	public String getTitleImage() { return getValue("TITLE_IMAGE"); }
	public String getTapImage() { return getValue("TAP_IMAGE"); }
	public String getFirstInfoImage() { return getValue("FIRST_INFO_IMAGE"); }
	public String getFirstMdImage() { return getValue("FIRST_MD_IMAGE"); }
	public String getFirstFftvImage() { return getValue("FIRST_FFTV_IMAGE"); }
	public String getFirstFftImage() { return getValue("FIRST_FFT_IMAGE"); }
	public String getFirst2MdImage() { return getValue("FIRST2_MD_IMAGE"); }
	public String getFirst2FftImage() { return getValue("FIRST2_FFT_IMAGE"); }
	public String getLargeIconName() { return getValue("LARGE_ICON"); }
	public String getTitleBackgroundName() { return getValue("TITLE_BACKGROUND"); }
	public String getCloseButtonImageName() { return getValue("CLOSE_BUTTON_IMAGE"); }
	public String getListBackgroundName() { return getValue("LIST_BACKGROUND"); }
}
