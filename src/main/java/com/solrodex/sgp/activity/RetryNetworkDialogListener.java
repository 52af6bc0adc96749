/*
 * Dialog callback that picks one follow-up when an error dialog closes: OAuth login if
 * retryNetwork, else returnToTitle if backToTitle, else a fresh startLoading if reloadWait; the
 * first true flag wins, and with none set nothing happens.
 */
package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpUtility;

class RetryNetworkDialogListener implements SgpUtility.onDialogFinishedListener {
    final SgpWebviewActivity activity;
    final boolean retryNetwork;
    final boolean backToTitle;
    final boolean reloadWait;
    RetryNetworkDialogListener(SgpWebviewActivity act,
                                      boolean retry, boolean title, boolean reload) {
        this.activity = act;
        retryNetwork = retry;
        backToTitle = title;
        reloadWait = reload;
    }

    @Override
    public void onDialogFinished(int which) {
        if (retryNetwork) {
            SgpUtility.startOauthLogin(activity.hostActivity);
        } else if (backToTitle) {
            activity.returnToTitle();
        } else if (reloadWait) {
            activity.startLoading();
        }
    }
}
