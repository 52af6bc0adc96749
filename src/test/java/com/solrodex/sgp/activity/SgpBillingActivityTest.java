/*
 * Drives the shop screen with GameServerStub as the game server and BillingServiceStandIn as Play
 * billing. The game activity starts SgpBillingActivity, a tapped row starts a purchase, the result
 * is fed back, and the receipt is sent to the server. The second test covers a device where the
 * billing service cannot be bound.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.stub.SgpStart.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.stub.GameServerStub;
import com.solrodex.sgp.stub.SgpStart;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SgpBillingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private GameServerStub server;

	@Before
	public void setUp() throws Exception {
		SgpStart.prepareDevice(app, true, null);
		server = GameServerStub.start(SgpConfig.getInstance(app).getApiUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void buysAnItemAndReturnsOne() {
		server.offerProduct("gem1", "Gem", 120, 100);
		server.offerProduct("gem2", "Gem pack", 600, 550);
		// Play titles carry the app name in brackets. The list row shows the title, two spaces,
		// and then the price.
		BillingServiceStandIn.offerProduct("gem1", "Gem (SGP Game)", "¥120");
		BillingServiceStandIn.offerProduct("gem2", "Gem pack (SGP Game)", "¥600");
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		boolean[] purchased = {false};
		SgpAppBean.getInstance(app).setBilling(new SgpAppBean.WebBilling() {
			public void onAuthorized() {}
			public void onPurchased() { purchased[0] = true; }
		});
		SgpUtility.startBillingActivity(game);
		// Robolectric only records the started intent, so the shop is built from that intent by
		// hand.
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		ActivityController<SgpBillingActivity> shop = Robolectric.buildActivity(SgpBillingActivity.class, started).setup();
		ListView list = shop.get().findViewById(R.id.sgpHistoryListView);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Gem pack (SGP Game)  ¥600", list.getAdapter().getItem(1));

		// unpaid: the flow ends cancelled, nothing is kept, the screen stays
		list.performItemClick(null, 1, 1);
		// 10001 is the request code the purchase result comes back on. A cancelled result leaves
		// no pending receipt and keeps the screen open.
		shadowOf(shop.get()).callOnActivityResult(10001, Activity.RESULT_CANCELED, BillingServiceStandIn.purchaseResult());
		assertFalse(shop.get().isFinishing());
		assertNull(new SgpPfSender(app).getPendingKeys());

		BillingServiceStandIn.setPurchasable(true);
		list.performItemClick(null, 1, 1);
		shadowOf(shop.get()).callOnActivityResult(10001, Activity.RESULT_OK, BillingServiceStandIn.purchaseResult());
		assertTrue(shop.get().isFinishing());
		assertEquals(1, shadowOf(shop.get()).getResultCode());
		// BillingServiceStandIn lists no purchases afterwards, so the bought item was consumed.
		assertTrue(new BillingServiceStandIn(app).getPurchases(3, "", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
		// Sending happens asynchronously: the server gets exactly one receipt, and the pending
		// record is then removed.
		assertTrue(waitFor(() -> server.getReceiptCount() == 1 && new SgpPfSender(app).getPendingKeys() == null));
		shop.pause().stop().destroy();
		// Destroying the shop releases its binding to the billing service.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		// It is result code 1 reaching the game activity that calls onPurchased.
		shadowOf(game).receiveResult(started, 1, null);
		assertTrue(purchased[0]);
	}

	@Test
	public void withoutBillingServiceShowsUnavailable() {
		// Binding the billing action fails, so once the looper runs, the shop shows the
		// unavailable message; confirming it finishes the shop.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		SgpBillingActivity shop = Robolectric.buildActivity(SgpBillingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(shop::isFinishing));
	}
}
