/*
 * Dialog callback that finishes the given web view activity whenever the dialog closes, whatever
 * button was pressed.
 */
package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpUtility;

class CloseActivityListener implements SgpUtility.onDialogFinishedListener {
    final SgpWebviewActivity activity;
    CloseActivityListener(SgpWebviewActivity act) { this.activity = act; }

    @Override
    public void onDialogFinished(int which) {
        activity.finish();
        return;
    }
}
