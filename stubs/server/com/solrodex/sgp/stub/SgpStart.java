package com.solrodex.sgp.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/**
 * Starts the app the way Robolectric hosts it and prints what the screen shows. It does the
 * device's part only: network, external storage, a Google account, the billing stand-in bound for
 * the Play intent, and the game-server stand-in on this machine (API_URL of the settings).
 * <p>
 * Run: {@code mvn -q test -Dtest=SgpStart [-Dsgp.startMode=0|1|portal] [-Dsgp.taps=title,FFT,restart]
 * [-Dsgp.network=off] [-Dsgp.account=player@example.com] [-Dsgp.server.start=499 ...]}.
 * Taps: title (touch the title), FFT, FFTV, MD (first-play buttons; FFTV and MD sign in with the
 * device's account), back, restart (launch the app again).
 */
@RunWith(RobolectricTestRunner.class)
public class SgpStart {

	/** Network, mounted storage, storage permission, a Google account and the billing stand-in. */
	public static void prepareDevice(Application app, boolean network, String account) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (account != null) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		}
		BillingServiceStandIn.reset();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn(app));
	}

	/** Runs the main looper until the condition holds or 10 s pass (server answers arrive on it). */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** What the activity shows: the layout, the page URL and the newest dialog's text. */
	public static String describe(SgpWebviewActivity activity) {
		String screen = "nothing";
		if (activity.findViewById(R.id.sgpWebView) != null) {
			WebView web = activity.findViewById(R.id.sgpWebView);
			screen = "game page " + shadowOf(web).getLastLoadedUrl();
		} else if (activity.findViewById(R.id.sgpFirstBase) != null) {
			screen = "first-play screen";
		} else if (activity.findViewById(R.id.sgpFirst2Base) != null) {
			screen = "first-play screen (one page)";
		} else if (activity.findViewById(R.id.sgpTitleBase) != null) {
			screen = "title screen";
		} else if (activity.findViewById(R.id.sgpWaitImageView) != null) {
			screen = "wait screen";
		}
		if (activity.isFinishing()) {
			screen += " (finishing)";
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			screen += " | dialog: " + shadowOf(dialog).getMessage();
		}
		return screen;
	}

	/** Signs in on the OAuth screen the activity started and hands its result back. */
	public static void completeOauth(ActivityController<SgpWebviewActivity> controller) {
		Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		ActivityController<SgpOauthActivity> oauth = Robolectric.buildActivity(SgpOauthActivity.class, started).setup();
		waitFor(() -> oauth.get().isFinishing());
		shadowOf(controller.get()).receiveResult(started, shadowOf(oauth.get()).getResultCode(),
				shadowOf(oauth.get()).getResultIntent());
	}

	private static ActivityController<SgpWebviewActivity> launch() {
		ActivityController<SgpWebviewActivity> controller = Robolectric.buildActivity(SgpWebviewActivity.class).setup();
		System.out.println("[sgp] launched: " + describe(controller.get()));
		SgpWebviewActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.sgpWaitImageView) == null);
		System.out.println("[sgp] then: " + describe(activity));
		return controller;
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		prepareDevice(app, !"off".equals(System.getProperty("sgp.network")),
				System.getProperty("sgp.account", "player@example.com"));
		SgpConfig config = SgpConfig.getInstance(app);
		if (System.getProperty("sgp.startMode") != null) {
			config.saveValue("START_MODE", System.getProperty("sgp.startMode"));
		}
		GameServerStub server = GameServerStub.start(config.getApiUrl());
		try {
			ActivityController<SgpWebviewActivity> controller = launch();
			for (String tap : System.getProperty("sgp.taps", "").split(",")) {
				SgpWebviewActivity activity = controller.get();
				String before = describe(activity);
				if (tap.equals("title")) {
					activity.findViewById(R.id.sgpTitleBase).dispatchTouchEvent(
							android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
				} else if (tap.equals("FFT") || tap.equals("FFTV") || tap.equals("MD")) {
					View button = activity.findViewById(tap.equals("FFT") ? R.id.sgpFirstBtnFFT
							: tap.equals("FFTV") ? R.id.sgpFirstBtnFFTV : R.id.sgpFirstBtnMD);
					button.performClick();
					if (!tap.equals("FFT")) {
						completeOauth(controller);
					}
				} else if (tap.equals("back")) {
					activity.onBackPressed();
				} else if (tap.equals("restart")) {
					controller.pause().stop().destroy();
					controller = launch();
					continue;
				} else {
					continue;
				}
				waitFor(() -> !describe(activity).equals(before) && activity.findViewById(R.id.sgpWaitImageView) == null);
				System.out.println("[sgp] " + tap + ": " + describe(activity));
			}
		} finally {
			server.stop();
		}
	}
}
