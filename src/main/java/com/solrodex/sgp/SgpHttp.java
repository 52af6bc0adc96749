/*
 * Runs each request on a new thread and hands the outcome back through a Handler on the main
 * looper, so listeners run on the UI thread. post sends a JSON body and returns the parsed
 * response with the HTTP status added. loadImage decodes a 200 response into a Bitmap. Both pass
 * null to the listener on any exception.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * SgpHttpクラス<br>
 * サーバとの通信を別スレッドで行い、結果をメインスレッドのリスナへ通知する。
 * POSTの結果はレスポンスのJSONにHTTPステータスを"status"として加えたもの（通信失敗時はnull）。
 */
public class SgpHttp {

	/** 画像取得の終了通知 */
	public interface OnGetImageFinishedListener {
		/** @param bitmap bitmap 取得した画像（失敗時はnull） */
		void onGetImageFinished(Bitmap bitmap);
	}

	/** POSTの終了通知 */
	public interface OnPostFinishedListener {
		/** @param json json レスポンス（失敗時はnull） */
		void onPostFinished(JSONObject json);
	}

	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	static final int TIMEOUT = 15000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SgpHttp(Context context) {
		// Only the application context is kept; it is used to build the User-Agent string.
		this.context = context.getApplicationContext();
	}

	public void post(OnPostFinishedListener l, String url, JSONObject params) {
		post(l, url, params.toString());
	}

	public void post(final OnPostFinishedListener l, final String url, final String body) {
		// Read on the calling thread before the worker thread starts.
		final String userAgent = SgpUtility.getUserAgentInfo(context);
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = null;
				try {
					HttpURLConnection con = open(url, userAgent);
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = con.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int status = con.getResponseCode();
					// Statuses of 400 and above are read from the error stream, which may be null;
					// a null stream becomes an empty body.
					InputStream in = (status < 400) ? con.getInputStream() : con.getErrorStream();
					String text = (in == null) ? "" : new String(readAll(in), "UTF-8").trim();
					con.disconnect();
					// Example: a 404 with an empty body yields {"status":404}, while a body that
					// is not a JSON object throws and yields null.
					json = (text.length() == 0) ? new JSONObject() : new JSONObject(text);
					json.put("status", status);
				} catch (Exception e) {
					json = null;
				}
				final JSONObject result = json;
				handler.post(new Runnable() {
					public void run() {
						l.onPostFinished(result);
					}
				});
			}
		}).start();
	}

	public void loadImage(final OnGetImageFinishedListener l, final String url) {
		final String userAgent = SgpUtility.getUserAgentInfo(context);
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection con = open(url, userAgent);
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						byte[] data = readAll(con.getInputStream());
						// decodeByteArray returns null for data it cannot decode, and any non-200
						// status also leaves bitmap null.
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					con.disconnect();
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						l.onGetImageFinished(result);
					}
				});
			}
		}).start();
	}

	private static HttpURLConnection open(String url, String userAgent) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setRequestProperty("User-Agent", userAgent);
		return con;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			bo.write(buf, 0, n);
		}
		in.close();
		return bo.toByteArray();
	}
}
