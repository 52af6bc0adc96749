/*
 * Builds a receipt text from a tapped history row and shows it in the sender dialog, titled with
 * the history screen's string.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;

/**
 * A tapped row: shows the row's texts (order id, item, invitation code, date) in the receipt
 * dialog.
 */
class HistoryRowClickListener implements View.OnClickListener {

    final SgpHistoryActivity.HistoryListAdapter adapter;

    @Override
    public void onClick(View v) {
      // The row view must carry its ViewHolder as its tag; any other tag fails this cast.
      SgpHistoryActivity.HistoryListAdapter.ViewHolder holder = (SgpHistoryActivity.HistoryListAdapter.ViewHolder) v.getTag();
      StringBuilder info = new StringBuilder();
      for (TextView view : new TextView[] {holder.orderIdView, holder.itemNameView, holder.userView, holder.dateView}) {
        // Hidden fields are skipped, so with the user view hidden the text has three lines; trim
        // then drops the final newline.
        if (view.getVisibility() == View.VISIBLE) {
          info.append(view.getText()).append("\n");
        }
      }
      Activity activity = (Activity) v.getContext();
      SgpUtility.showPfSenderDialog(activity, info.toString().trim(), activity.getString(R.string.SGP_TITLE_HISTORY));
    }

    HistoryRowClickListener(SgpHistoryActivity.HistoryListAdapter adapter) {
      this.adapter = adapter;
    }
}
