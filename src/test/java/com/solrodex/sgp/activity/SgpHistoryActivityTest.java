/*
 * Tests the purchase history screen against GameServerStub. The screen lists only this terminal's
 * receipts, newest first, with times in the device's zone. It shows unreflected local receipts
 * above the server rows, adds a "more" row beyond one page, and handles empty, debug and failing
 * answers. Tests change the default zone, so setUp sets UTC and tearDown restores the previous
 * zone.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.stub.SgpStart.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.stub.GameServerStub;
import com.solrodex.sgp.stub.SgpStart;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SgpHistoryActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();
	private GameServerStub server;

	@Before
	public void setUp() throws Exception {
		SgpStart.prepareDevice(app, true, null);
		server = GameServerStub.start(SgpConfig.getInstance(app).getApiUrl());
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** A start through SgpPlay gives the device its terminal id, which is returned. */
	private String startPlay(SgpBaseActivity host) {
		// The stub files receipts per terminal id, so tests call this before adding receipts for
		// this device.
		String[] term = {null};
		new SgpPlay(host).start(new SgpPlay.OnStartFinishedListener() {
			public void onStart(String t, String authCode) { term[0] = t; }
			public void onError(int errCode) {}
		}, null, null, null);
		assertTrue(waitFor(() -> term[0] != null));
		return term[0];
	}

	/** Each row of the list as its visible texts, each followed by "|". */
	private List<String> rows(SgpHistoryActivity history) {
		ListView list = history.findViewById(R.id.sgpHistoryListView);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = "";
			for (int id : new int[] {R.id.sgpHistoryOrderId, R.id.sgpHistoryItemName, R.id.sgpHistoryUser, R.id.sgpHistoryDate}) {
				TextView view = row.findViewById(id);
				// Hidden views add nothing, so a message row shows as its text alone, and an empty
				// field appears as an empty string only when its view is shown.
				text += view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "";
			}
			rows.add(text);
		}
		return rows;
	}

	@Test
	public void listsThisDevicesReceiptsInDeviceZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		SgpConfig.getInstance(app).saveValue("START_MODE", "0");
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		String term = startPlay(game);
		server.offerProduct("gem1", "Gem", 120, 100);
		server.addReceipt(term, "GPA.1", "gem1", "2024-01-15 10:00:00");
		server.addReceipt(term, "GPA.2", "gem1", "2024-01-16 23:30:00");
		// A receipt from another terminal must not be listed.
		server.addReceipt("OTHER", "GPA.3", "gem1", "2024-01-16 23:30:00");
		server.addReceipt(term, "GPA.4", "gem1", "2024-07-01 12:00:00");
		SgpUtility.startHistoryActivity(game);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The history screen is started for a result with request code 5.
		assertEquals(5, started.requestCode);
		SgpHistoryActivity history = Robolectric.buildActivity(SgpHistoryActivity.class, started.intent).setup().get();
		String code = SgpAppBean.getInstance(app).getInvitationCode();
		// The expected times fit server times nine hours ahead of UTC. 10:00 on 15 January becomes
		// 01:00 in London winter time, and 12:00 on 1 July becomes 04:00, because London is then
		// one hour ahead of UTC.
		assertEquals(List.of("GPA.4|Gem|" + code + "|2024-07-01 04:00:00|", "GPA.2|Gem|" + code + "|2024-01-16 14:30:00|", "GPA.1|Gem|" + code + "|2024-01-15 01:00:00|"),
				rows(history));
		ListView list = history.findViewById(R.id.sgpHistoryListView);
		// Tapping a row opens a dialog that lists its four fields, one per line.
		list.getAdapter().getView(1, null, list).performClick();
		TextView info = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sgpPfSenderList);
		assertEquals("GPA.2\nGem\n" + code + "\n2024-01-16 14:30:00", info.getText().toString());

		history.findViewById(R.id.sgpHistoryButtonCancel).performClick();
		assertTrue(history.isFinishing());
		// Passing the history result back to the game clears the web view's cache.
		shadowOf(game).receiveResult(started.intent, shadowOf(history).getResultCode(), null);
		WebView web = game.findViewById(R.id.sgpWebView);
		assertTrue(shadowOf(web).wasClearCacheCalled());
	}

	@Test
	public void unreflectedReceiptFirstAndMoreRow() throws Exception {
		ActivityController<SgpHistoryActivity> controller = Robolectric.buildActivity(SgpHistoryActivity.class).create();
		String term = startPlay(controller.get());
		// There is one receipt more than PAGE_SIZE, so the server's receipts span two pages.
		for (int i = 0; i <= GameServerStub.PAGE_SIZE; i++) {
			server.addReceipt(term, "GPA." + i, "gem1", "2024-01-15 10:00:00");
		}
		ArrayList<SkuDetails> details = new ArrayList<>();
		details.add(new SkuDetails("inapp", "{\"productId\":\"gem1\",\"title\":\"Gem (SGP Game)\"}"));
		// The cached SkuDetails list supplies item names for local records; the title "Gem (SGP
		// Game)" is shown as "Gem".
		SgpAppBean.getInstance(app).putData("SkuDetailsList", details);
		new SgpPfSender(app).saveRecord(
				"{\"invitationCode\":\"INV\",\"signatureItems\":{\"orderId\":\"GPA.local\",\"productId\":\"gem1\"}}", "GPA.local");
		// A record without signatureItems has no order id or item name, so its raw JSON is shown
		// in the user column instead.
		new SgpPfSender(app).saveRecord("{\"invitationCode\":\"INV\"}", "GPA.raw");

		// The controller has only been created so far, so the receipts and records are in place
		// before the remaining lifecycle steps produce the list.
		List<String> rows = rows(controller.start().postCreate(null).resume().get());
		// PAGE_SIZE + 4 rows: the reflect notice, two local records, one page of server receipts
		// and the "more" row.
		assertEquals(GameServerStub.PAGE_SIZE + 4, rows.size());
		assertEquals(app.getString(R.string.SGP_MSG_INFO_REFLECT) + "|", rows.get(0));
		String unreflected = app.getString(R.string.SGP_CAPTION_UNREFLECTED) + "|";
		// The two local rows are compared as a set, so the test does not rely on their order.
		assertEquals(Set.of("GPA.local|Gem|INV|" + unreflected, "||{\"invitationCode\":\"INV\"}|" + unreflected),
				Set.copyOf(rows.subList(1, 3)));
		assertEquals(app.getString(R.string.SGP_MSG_INFO_HISTORY_MORE) + "|", rows.get(rows.size() - 1));
	}

	@Test
	public void emptyDebugAndErrorAnswers() {
		// With no terminal and no receipts, the list is empty, without even the reflect notice.
		assertEquals(List.of(), rows(Robolectric.buildActivity(SgpHistoryActivity.class).setup().get()));

		// RUN_MODE "2" gives 13 rows: the reflect notice and then dummy rows, whose order ids are
		// numbered after the first.
		SgpConfig.getInstance(app).saveValue("RUN_MODE", "2");
		List<String> rows = rows(Robolectric.buildActivity(SgpHistoryActivity.class).setup().get());
		assertEquals(13, rows.size());
		assertEquals(app.getString(R.string.SGP_MSG_INFO_REFLECT) + "|", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("DummyOrderID|DummyItem(Debug)|"));
		assertTrue(rows.get(2), rows.get(2).startsWith("DummyOrderID:1|"));

		// A 503 answer shows the generic error with "SGPHA" followed by the status as its code,
		// and confirming it finishes the screen.
		server.forceStatus("get", 503);
		SgpHistoryActivity history = Robolectric.buildActivity(SgpHistoryActivity.class).setup().get();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPHA503", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(history::isFinishing));
	}
}
