package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpUtility;

/**
 * Closes the history screen after the error alert.
 */
class SgpHistoryActivity$2 implements SgpUtility.onDialogFinishedListener {

    final SgpHistoryActivity this$0;

    @Override
    public void onDialogFinished(int index) {
      this$0.finish();
    }

    SgpHistoryActivity$2(SgpHistoryActivity pHistoryActivity) {
      this$0 = pHistoryActivity;
    }
}
