package com.solrodex.sgp.activity;

import android.view.View;

/**
 * The cancel button: closes the history screen.
 */
class SgpHistoryActivity$1 implements View.OnClickListener {

    final SgpHistoryActivity this$0;

    @Override
    public void onClick(View v) {
      this$0.finish();
    }

    SgpHistoryActivity$1(SgpHistoryActivity pHistoryActivity) {
      this$0 = pHistoryActivity;
    }
}
