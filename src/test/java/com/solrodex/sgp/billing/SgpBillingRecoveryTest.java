/*
 * Tests how SgpPfSender and SgpWebviewActivity.recoverBilling resend purchase receipts that were
 * saved on the device but not yet accepted by the GameServerStub. recoverBilling shows a progress
 * dialog naming the pending order, sends what SgpPfSender holds, and reports a code to its
 * callback. saveRecord and sendPending are also called directly under forced "put" statuses to see
 * which answers clear the saved receipt.
 */
package com.solrodex.sgp.billing;

import static com.solrodex.sgp.stub.SgpStart.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.activity.SgpWebviewActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SgpBillingRecoveryTest {
	/**
	 * A receipt whose orderId matches the key "GPA.7" it is saved under below.
	 */
	private static final String RECEIPT = "{\"signatureItems\":{\"orderId\":\"GPA.7\",\"productId\":\"gem1\"}}";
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
	public void recoverySendsLeftReceipt() {
		// The product is offered both by the game server (price 120, coin 100) and by the billing
		// service.
		server.offerProduct("gem1", "Gem", 120, 100);
		BillingServiceStandIn.offerProduct("gem1", "Gem (SGP Game)", "¥120");
		SgpPfSender sender = new SgpPfSender(app);
		sender.saveRecord(RECEIPT, "GPA.7");
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		Integer[] result = {null};
		// result[0] stays null until the callback runs, which lets waitFor tell "not yet" apart
		// from any code.
		game.recoverBilling(code -> result[0] = code);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.SGP_MSG_INFO_NOT_SEND_RECEIPT) + "\nGPA.7", shadowOf(progress).getMessage());
		// Moves the main looper clock forward 10 ms before the result is polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(waitFor(() -> result[0] != null));
		// After one receipt has been sent, the code is 1, the stub counts one receipt,
		// getPendingKeys is null and the progress dialog is gone.
		assertEquals(1, (int) result[0]);
		assertEquals(1, server.getReceiptCount());
		assertNull(sender.getPendingKeys());
		assertFalse(progress.isShowing());

		// A failing "get" makes the recovery report -1.
		server.forceStatus("get", 503);
		result[0] = null;
		game.recoverBilling(code -> result[0] = code);
		assertTrue(waitFor(() -> result[0] != null));
		assertEquals(-1, (int) result[0]);
	}

	@Test
	public void postRecordStatusBranches() {
		SgpPfSender sender = new SgpPfSender(app);
		// In each round, the first save under "GPA.7" returns 0 and a second save under the same
		// key returns 1, so a duplicate key never replaces the record.
		for (int status : new int[] {201, 437, 430, 400, 500}) {
			// 201 and 437 (already stored) are the stand-in's own answers
			server.forceStatus("put", status == 201 || status == 437 ? 0 : status);
			assertEquals(0, sender.saveRecord(RECEIPT, "GPA.7"));
			assertEquals(1, sender.saveRecord("{}", "GPA.7"));
			String[] result = {null};
			// failed is true only for 400 and the count is 1 in every round; the receipt is kept
			// only after a 500.
			sender.sendPending((failed, count) -> result[0] = failed + "/" + count);
			assertTrue(waitFor(() -> result[0] != null));
			assertEquals(status + "", (status == 400) + "/1", result[0]);
			assertEquals(status + "", status == 500, sender.getPendingKeys() != null);
			// The stub stores the receipt in the first round, and every later round leaves its
			// count at 1.
			assertEquals(1, server.getReceiptCount());
		}
		// 400 with nobody waiting keeps the receipt for a later send
		server.forceStatus("put", 400);
		// There is no callback to signal the end, so sender.failed is polled directly.
		sender.sendPending(null);
		assertTrue(waitFor(() -> sender.failed));
		assertEquals("GPA.7", sender.getPendingKeys());
	}
}
