/*
 * Dialog callback that calls returnToTitle on the web view activity once the dialog closes, for
 * any button.
 */
package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpUtility;

class ReturnToTitleListener implements SgpUtility.onDialogFinishedListener {
    final SgpWebviewActivity activity;

    ReturnToTitleListener(SgpWebviewActivity act) { this.activity = act; }

    @Override
    public void onDialogFinished(int which) {
        activity.returnToTitle();
        return;
    }
}
