/*
 * Tests SgpUtility's helpers under Robolectric: screen scaling, bitmap watermarking and resizing,
 * device and sound settings, the choice, progress, info and network-error dialogs, and
 * notifications and broadcasts. setUp prepares the device state with the network available, and a
 * plain Activity hosts each dialog.
 */
package com.solrodex.sgp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solrodex.sgp.stub.SgpStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SgpUtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	@Before
	public void setUp() {
		SgpStart.prepareDevice(app, true, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * AlertDialog delivers button clicks through a handler message, so the main looper is idled to
	 * run the listener before the caller asserts.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scalingRoundsButFloatScalingTruncates() {
		int w = SgpUtility.getScreenWidth(app), h = SgpUtility.getScreenHeight(app);
		// A base of three screen widths makes the factor one third. So 2 becomes 0.67, which
		// rounds to 1, and 1 becomes 0.33, which rounds to 0.
		assertEquals(1, SgpUtility.scaleToScreenWidth(app, 3 * w, 2));
		assertEquals(0, SgpUtility.scaleToScreenWidth(app, 3 * w, 1));
		assertEquals(1, SgpUtility.scaleToScreenHeight(app, 3 * h, 2));
		// The float form truncates, so the same 0.67 comes back as 0.
		assertEquals(0f, SgpUtility.scaleToScreenWidthFloat(app, 3 * w, 2), 0f);
	}

	@Test
	public void imagesAreWatermarkedOnACopyAndResized() {
		Bitmap src = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		Bitmap marked = SgpUtility.drawWatermarkText(src, "SGP watermark", Gravity.TOP);
		// The mark is drawn on a new bitmap of the same size, and the source pixel stays blue.
		assertNotSame(src, marked);
		assertEquals(120, marked.getWidth());
		assertEquals(40, marked.getHeight());
		assertEquals(Color.BLUE, src.getPixel(10, 10));
		// A null text gives null instead of an unmarked copy.
		assertNull(SgpUtility.drawWatermarkText(src, null, Gravity.BOTTOM));

		BitmapDrawable resized = (BitmapDrawable) SgpUtility.resizeDrawable(app,
				new BitmapDrawable(app.getResources(), marked), 30, 20);
		// The 120x40 bitmap is scaled to exactly 30x20, so its 3:1 aspect ratio is not kept.
		assertEquals(30, resized.getBitmap().getWidth());
		assertEquals(20, resized.getBitmap().getHeight());
	}

	@Test
	public void deviceSettingsUserAgentNetworkTestAndSound() {
		String agent = SgpUtility.getUserAgentInfo(app);
		assertTrue(agent, agent.startsWith("com.solrodex.sgp") && agent.endsWith(" Build:1"));
		// Network test mode stays off until NETWORK_TEST is saved as "1".
		assertFalse(SgpUtility.hasNetworkTest(app));
		SgpConfig.getInstance(app).saveValue("NETWORK_TEST", "1");
		assertTrue(SgpUtility.hasNetworkTest(app));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(SgpUtility.isSoundEnabled(app));
		// When the last argument is false, only the music stream is muted and the sound setting
		// stays enabled. When it is true, the setting itself changes, and enabling it also unmutes
		// the stream.
		SgpUtility.setSoundMuted(app, false, false);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(SgpUtility.isSoundEnabled(app));
		SgpUtility.setSoundMuted(app, false, true);
		assertFalse(SgpUtility.isSoundEnabled(app));
		SgpUtility.setSoundMuted(app, true, true);
		assertTrue(SgpUtility.isSoundEnabled(app));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void choiceDialogsReportThePickedItemOnOk() {
		// Starting from "unset" shows that confirming without a pick really calls the listener
		// with null.
		String[] picked = {"unset"};
		SgpUtility.onChoiceDialogFinishedListener l = val -> picked[0] = val;
		AlertDialog dialog = SgpUtility.showChoiceDialog(activity, l, "Pick", new String[] {"a", "b"});
		shadowOf(dialog).clickOnItem(1);
		ok(dialog);
		assertEquals("b", picked[0]);
		ok(SgpUtility.showChoiceDialog(activity, l, null, new String[] {"a"}));
		assertNull(picked[0]);

		// The adapter overload reports the picked row's text, here "x" from row 0.
		SimpleAdapter adapter = new SimpleAdapter(app, java.util.List.of(Collections.singletonMap("item", "x"),
				Collections.singletonMap("item", "y")), android.R.layout.simple_list_item_single_choice,
				new String[] {"item"}, new int[] {android.R.id.text1});
		dialog = SgpUtility.showChoiceDialog(activity, l, "Pick", adapter);
		shadowOf(dialog).clickOnItem(0);
		ok(dialog);
		assertEquals("x", picked[0]);
	}

	@Test
	public void progressNetworkErrorAndAppInfoDialogs() {
		AlertDialog progress = SgpUtility.showProgressDialog(activity, "step 1", "Loading");
		assertTrue(progress.isShowing());
		// The second argument becomes the first line of the message, and the first argument
		// becomes the second line.
		assertEquals("Loading\nstep 1",
				((TextView) progress.findViewById(android.R.id.message)).getText().toString());

		AlertDialog info = SgpUtility.showAppInfo(activity);
		// The info dialog shows the version above the user agent string, with the app name as its
		// title.
		assertEquals("Version: 1.0\n" + SgpUtility.getUserAgentInfo(app), shadowOf(info).getMessage().toString());
		assertEquals("SGP Game", shadowOf(info).getTitle().toString());

		assertTrue(SgpUtility.checkNetworkState(activity, true, true));
		SgpStart.prepareDevice(app, false, null);
		// Without a network the check fails and shows a new error dialog; confirming that dialog
		// finishes the activity.
		assertFalse(SgpUtility.checkNetworkState(activity, true, true));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(info, error);
		assertEquals(app.getString(R.string.SGP_MSG_ERR_NETWORK), shadowOf(error).getMessage().toString());
		assertFalse(activity.isFinishing());
		ok(error);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationFetchesItsImageAndMessagesAreBroadcast() throws Exception {
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port for the local image server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png.toByteArray());
			}
		});
		server.start();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.png";
			SgpUtility.showNotification(app, "News", null, url);
			// The notification appears only after the image is downloaded, so the test waits for
			// it; the finally block stops the server even when the wait fails.
			assertTrue(SgpStart.waitFor(() -> shadowOf(nm).size() > 0));
		} finally {
			server.stop(0);
		}
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		Intent opened = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping the notification opens the class named by GCM_PUSH_CLASS_NAME, with the text in
		// the "message" extra.
		assertEquals(SgpConfig.getInstance(app).getValue("GCM_PUSH_CLASS_NAME"), opened.getComponent().getClassName());
		assertEquals("News", opened.getStringExtra("message"));

		SgpUtility.broadcastMessage(app, "Hello");
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		// broadcastMessage sends the text in the same "message" extra under the DISPLAY_MESSAGE
		// action.
		assertEquals("com.solrodex.sgp.DISPLAY_MESSAGE", sent.getAction());
		assertEquals("Hello", sent.getStringExtra("message"));
	}
}
