/*
 * Click handler that finishes the history activity it was given, closing the screen.
 */
package com.solrodex.sgp.activity;

import android.view.View;

/**
 * The cancel button: closes the history screen.
 */
class HistoryCancelListener implements View.OnClickListener {

    final SgpHistoryActivity activity;

    @Override
    public void onClick(View v) {
      activity.finish();
    }

    HistoryCancelListener(SgpHistoryActivity activity) {
      this.activity = activity;
    }
}
