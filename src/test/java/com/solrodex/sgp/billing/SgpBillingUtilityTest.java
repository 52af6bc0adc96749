/*
 * Tests SgpBillingUtility: connecting to the billing service, reading product data from the
 * GameServerStub and from BillingServiceStandIn, a time lock on purchases, registering owned
 * purchases, and asking the server for a coin balance. Each test prepares the device, starts the
 * stub, hosts the utility in a bare SgpBaseActivity and offers gem1 on both sides. connect and
 * loaded turn the asynchronous callbacks into values a test can assert.
 */
package com.solrodex.sgp.billing;

import static com.solrodex.sgp.stub.SgpStart.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.android.vending.billing.BillingServiceStandIn;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.sgp.stub.GameServerStub;
import com.solrodex.sgp.stub.SgpStart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SgpBillingUtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private GameServerStub server;
	private SgpBaseActivity host;

	@Before
	public void setUp() throws Exception {
		SgpStart.prepareDevice(app, true, null);
		server = GameServerStub.start(SgpConfig.getInstance(app).getApiUrl());
		// A plain SgpBaseActivity is enough to host the utility for these calls.
		host = Robolectric.buildActivity(SgpBaseActivity.class).setup().get();
		server.offerProduct("gem1", "Gem", 120, 100);
		BillingServiceStandIn.offerProduct("gem1", "Gem (SGP Game)", "¥120");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** initialize's result as "code message". */
	private String connect(SgpBillingUtility billing) {
		String[] result = {null};
		// The callback arrives later, so its "code message" text is polled for.
		billing.initialize((code, message) -> result[0] = code + " " + message);
		assertTrue(waitFor(() -> result[0] != null));
		return result[0];
	}

	/** initialize, then loadProductList's result code. */
	private SgpBillingUtility loaded() {
		SgpBillingUtility billing = new SgpBillingUtility(host);
		// "200 null" means the connection succeeded and carried no message.
		assertEquals("200 null", connect(billing));
		int[] result = {0};
		// Asserted without waiting, so the callback is expected to run before loadProductList
		// returns.
		billing.loadProductList((code, message) -> result[0] = code);
		assertEquals(200, result[0]);
		return billing;
	}

	@Test
	public void errorMessageTable() {
		// Codes with no entry, positive or negative, fall back to "Unknown", while -1011 has its
		// own text.
		assertEquals("0:OK", SgpBillingUtility.getErrorMessage(0));
		assertEquals("8:Item not owned", SgpBillingUtility.getErrorMessage(8));
		assertEquals("9:Unknown", SgpBillingUtility.getErrorMessage(9));
		assertEquals("-999:Unknown", SgpBillingUtility.getErrorMessage(-999));
		assertEquals("-1001:Remote exception during initialization", SgpBillingUtility.getErrorMessage(-1001));
		assertEquals("-1010:Invalid consumption attempt", SgpBillingUtility.getErrorMessage(-1010));
		assertEquals("-1011:Unknown IAB Helper Error", SgpBillingUtility.getErrorMessage(-1011));
	}

	@Test
	public void inventoryStatusBranches() {
		SgpBillingUtility billing = new SgpBillingUtility(host);
		assertEquals("200 null", connect(billing));
		SgpBillingUtility.SkuRecord record = billing.getSkuRecords().get("gem1");
		// toString renders the record as a query string of sku, coin, price and status.
		assertEquals("sku=gem1&coin=100&price=120&status=1", record.toString());

		server.forceStatus("get", 503);
		// A 503 on "get" is passed through with no message, while a 404 adds the no-item text.
		assertEquals("503 null", connect(new SgpBillingUtility(host)));
		server.forceStatus("get", 404);
		assertEquals("404 " + app.getString(R.string.SGP_MSG_ERR_NO_ITEM), connect(new SgpBillingUtility(host)));
		// Three utilities have connected by this point, yet only one bound connection is recorded.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		server.stop();
		// With no server answering at all, the code is 0.
		assertEquals("0 null", connect(new SgpBillingUtility(host)));
	}

	@Test
	public void thirtySecondLock() {
		SgpBillingUtility billing = loaded();
		// 0 means the purchase was started; a purchase 25 s after the last one is refused with 1,
		// and one 31 s after is allowed.
		assertEquals(0, billing.buyItem(null, "gem1"));
		// lastPurchaseTime is set by hand to move the last purchase into the past.
		billing.lastPurchaseTime = System.currentTimeMillis() - 25000;
		assertEquals(1, billing.buyItem(null, "gem1"));
		billing.lastPurchaseTime = System.currentTimeMillis() - 31000;
		assertEquals(0, billing.buyItem(null, "gem1"));
		// any purchase result unlocks at once
		billing.onActivityResult(10001, Activity.RESULT_CANCELED, BillingServiceStandIn.purchaseResult());
		// A sku that is not in the loaded list is rejected with -1.
		assertEquals(-1, billing.buyItem(null, "unknown"));
		assertEquals(0, billing.buyItem(null, "gem1"));
	}

	@Test
	public void ownedPurchasesRegisteredOnce() throws Exception {
		// Two owned purchases are added, and only gem2's order gets a saved record before loading.
		String saved = new JSONObject(BillingServiceStandIn.addOwnedPurchase("gem2")).getString("orderId");
		String fresh = new JSONObject(BillingServiceStandIn.addOwnedPurchase("gem1")).getString("orderId");
		SgpPfSender sender = new SgpPfSender(app);
		assertEquals(0, sender.saveRecord("{}", saved));
		List<String> tracked = new ArrayList<>();
		// The tracker joins product id, price and order id into one string for each purchase it is
		// told about.
		SgpAppBean.getInstance(app).setPurchaseTracker((a, auth, id, price, order, json, sig) -> tracked.add(id + price + order));
		loaded();
		// Only gem1 is tracked, with price 120, because gem2's order already had a record.
		assertEquals(List.of("gem1120" + fresh), tracked);
		// Both orders now have records, and the existing "{}" record for gem2 is kept.
		assertEquals(2, sender.loadRecords().size());
		assertEquals("{}", sender.loadRecords().get(saved));
		// After loading, the billing service no longer lists any owned in-app purchase.
		assertTrue(new BillingServiceStandIn(app).getPurchases(3, "", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void balanceFromServer() {
		boolean[] started = {false};
		// SgpPlay.start creates a user, so the stub has an auth code to attach a balance to.
		new SgpPlay(host).start(new SgpPlay.OnStartFinishedListener() {
			public void onStart(String term, String authCode) { started[0] = true; }
			public void onError(int errCode) {}
		}, null, null, null);
		assertTrue(waitFor(() -> started[0]));
		// Sets a balance of 1500 for the user that the start above created.
		server.setBalance(server.lastAuthCode(), 1500);
		SgpBillingUtility billing = new SgpBillingUtility(host);
		String[] result = {null};
		billing.requestBalance((status, balance) -> result[0] = status + "/" + balance);
		assertTrue(waitFor(() -> result[0] != null));
		assertEquals("200/1500", result[0]);

		server.forceStatus("get", 503);
		result[0] = null;
		billing.requestBalance((status, balance) -> result[0] = status + "/" + balance);
		assertTrue(waitFor(() -> result[0] != null));
		// On failure the status is reported with a balance of -1.
		assertEquals("503/-1", result[0]);
	}
}
