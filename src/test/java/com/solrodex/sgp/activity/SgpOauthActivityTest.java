/*
 * Tests SgpOauthActivity, the account chooser that is started for result with a "requestCode"
 * extra, against a GameServerStub at the configured API URL. Each test starts from a device
 * prepared with network and one account. addOther adds a second account of the same type so that
 * the picker dialog lists both. The first test links the current player to an account from a
 * running SgpWebviewActivity, then logs out by choosing the other account and hands the result
 * back by hand. The second test checks that a server error, a cancelled picker and a device with
 * no accounts each finish with result code -1.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.stub.GameServerStub;
import com.solrodex.sgp.stub.SgpStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SgpOauthActivityTest {
    /**
     * The account is shared with SgpWebviewActivityTest so that class's helpers (newPlay, oauth,
     * dialog, press) work here unchanged.
     */
    static final String ACCOUNT = SgpWebviewActivityTest.ACCOUNT, OTHER = "other@example.com";
    Application app;
    GameServerStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SgpStart.prepareDevice(app, true, ACCOUNT);
        // A fresh stub is started for each test and stopped in tearDown, so forced statuses and
        // stored users never carry over between tests.
        server = GameServerStub.start(SgpConfig.getInstance(app).getApiUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    SgpOauthActivity open(int requestCode) {
        return Robolectric.buildActivity(SgpOauthActivity.class,
                new Intent(app, SgpOauthActivity.class).putExtra("requestCode", requestCode)).setup().get();
    }

    void addOther() {
        // After this call the picker is expected to offer ACCOUNT and then OTHER, in that order.
        shadowOf(AccountManager.get(app)).addAccount(new Account(OTHER, "com.google"));
    }

    @Test
    public void linkThenLogoutWithAnotherAccount() {
        ActivityController<SgpWebviewActivity> c = SgpWebviewActivityTest.newPlay();
        SgpWebviewActivity a = c.get();
        // The auth code the stub handed out for the new play identifies the user that the link
        // should attach the account to.
        String user = server.lastAuthCode();
        SgpUtility.startOauthLink(a);
        // oauth completes the sign-in and returns the description once it changes; the linked
        // message is formatted with the account name.
        assertTrue(SgpWebviewActivityTest.oauth(c).endsWith(" | dialog: " + a.getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED, ACCOUNT)));
        assertEquals(user, server.userForGoogleId(ACCOUNT));

        // Logout signs in again with the account the user picks and starts as its player.
        addOther();
        SgpUtility.startOauthLogout(a);
        // Robolectric records the activity started for result without launching it, so it is built
        // and set up here from the recorded intent.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        SgpOauthActivity o = Robolectric.buildActivity(SgpOauthActivity.class, started).setup().get();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(ACCOUNT, OTHER), Arrays.asList(picker.getItems()));
        // Index 1 is OTHER.
        picker.clickOnItem(1);
        assertTrue(o.isFinishing());
        // A successful pick returns code 0, the numeric value of RESULT_CANCELED, together with
        // the chosen id; the failure paths in the next test return -1, the value of RESULT_OK.
        assertEquals(0, shadowOf(o).getResultCode());
        assertEquals(OTHER, shadowOf(o).getResultIntent().getStringExtra("googleId"));
        // Robolectric does not pass results between activities on its own, so the oauth result is
        // delivered to the caller explicitly.
        shadowOf(a).receiveResult(started, 0, shadowOf(o).getResultIntent());
        // The game page stays on screen until the logout's server round trip ends; OTHER was never
        // linked in this test, so the flow ends on the not-registered message.
        SgpStart.waitFor(() -> !SgpStart.describe(a).startsWith("game page"));
        assertEquals("title screen" + SgpWebviewActivityTest.dialog(a, R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID),
                SgpStart.describe(a));
    }

    @Test
    public void everyOtherWayOutIsNegative() {
        // With request code 4, the forced 432 on "link" is expected to surface as the generic
        // error; OK then finishes with -1.
        server.forceStatus("link", 432);
        SgpOauthActivity o = open(4);
        SgpStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.SGP_MSG_ERR_OTHER), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        SgpWebviewActivityTest.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(o.isFinishing());
        assertEquals(-1, shadowOf(o).getResultCode());

        addOther();
        o = open(2);
        // With two accounts the picker appears; cancelling it finishes the activity with -1,
        // possibly through a queued callback, which is why the finish is polled.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        SgpStart.waitFor(o::isFinishing);
        assertEquals(-1, shadowOf(o).getResultCode());

        // With no accounts at all, the activity finishes during setup without showing a picker.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        o = open(2);
        assertTrue(o.isFinishing());
        assertEquals(-1, shadowOf(o).getResultCode());
    }
}
