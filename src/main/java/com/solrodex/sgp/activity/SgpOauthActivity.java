package com.solrodex.sgp.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

/**
 * Google sign-in with the device's Google accounts. The "requestCode" extra is 2 (login), 3
 * (logout) or 4 (link). Login and logout return 0 and the account name as "googleId"; link sends
 * the name to the game server and returns the server's status (200 or 201) when linked.
 * SgpWebviewActivity reads any negative result as cancelled, so cancel is -1.
 */
public class SgpOauthActivity extends SgpBaseActivity {

    /**
     * The platform constants have RESULT_OK as -1 and RESULT_CANCELED as 0. Callers must compare
     * against the values described above, not those constants.
     */
    private static final int RESULT_CANCEL = -1;

    private int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving by the back key or an error returns cancel.
        setResult(RESULT_CANCEL);
        // A missing extra gives 0, which is handled like login and logout.
        requestCode = getIntent().getIntExtra("requestCode", 0);

        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        // With no Google account, the activity closes with cancel.
        if (accounts.length == 0) {
            finish();
        } else if (accounts.length == 1) {
            // A single account is used without asking.
            onAccountSelected(accounts[0].name);
        } else {
            final String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            new AlertDialog.Builder(this)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAccountSelected(names[which]);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the account list returns cancel.
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void onAccountSelected(String name) {
        // Only 4 links. Every other code, including 0, returns the name with result 0.
        if (requestCode == 4) {
            link(name);
        } else {
            Intent data = new Intent();
            data.putExtra("googleId", name);
            setResult(0, data);
            finish();
        }
    }

    /**
     * Links the account to the user of the stored auth code on the game server.
     */
    private void link(final String name) {
        JSONObject params = new JSONObject();
        try {
            params.put("appId", config.getAppId());
            params.put("authCode", session.getAuthCode());
            params.put("googleId", name);
        } catch (JSONException e) {
            finish();
            return;
        }
        new SgpHttp(this).post(new SgpHttp.OnPostFinishedListener() {
            @Override
            public void onPostFinished(JSONObject json) {
                // 0 means no response at all. Otherwise this is the status SgpHttp added.
                int status = (json == null) ? 0 : json.optInt("status", 0);
                if (status == 200 || status == 201) {
                    try {
                        // A failure to store the name is only logged. The result still reports the
                        // link.
                        session.setAuthName(name);
                    } catch (Exception e) {
                        logError("SgpOauthActivity.link: error :" + e.getMessage());
                    }
                    // The result code is the server status itself, with no data attached.
                    setResult(status);
                    finish();
                } else {
                    // With no response the network error is shown. Any other status gets the
                    // generic message.
                    int msg = (json == null) ? R.string.SGP_MSG_ERR_NETWORK : R.string.SGP_MSG_ERR_OTHER;
                    SgpUtility.showDialog(SgpOauthActivity.this, new SgpUtility.onDialogFinishedListener() {
                        @Override
                        public void onDialogFinished(int index) {
                            finish();
                        }
                    }, getString(msg));
                }
            }
        }, config.getApiUrl() + "link", params);
    }
}
