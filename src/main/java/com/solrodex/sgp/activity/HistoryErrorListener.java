package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpUtility;

/**
 * Closes the history screen after the error alert.
 */
class HistoryErrorListener implements SgpUtility.onDialogFinishedListener {

    final SgpHistoryActivity activity;

    @Override
    public void onDialogFinished(int index) {
      // The button index is ignored, so any button closes the screen.
      activity.finish();
    }

    HistoryErrorListener(SgpHistoryActivity activity) {
      this.activity = activity;
    }
}
