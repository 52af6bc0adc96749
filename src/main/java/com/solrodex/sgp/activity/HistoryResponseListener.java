/*
 * Forwards the history POST result, which is null on failure, to the static
 * SgpHistoryActivity.onHistoryResponse along with the activity this listener was built for.
 */
package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpHttp;

import org.json.JSONObject;

/**
 * Hands the history response to the owning history activity.
 */
class HistoryResponseListener implements SgpHttp.OnPostFinishedListener {

    final SgpHistoryActivity activity;

    @Override
    public void onPostFinished(JSONObject jsonResult) {
      SgpHistoryActivity.onHistoryResponse(activity, jsonResult);
    }

    HistoryResponseListener(SgpHistoryActivity activity) {
      this.activity = activity;
    }
}
