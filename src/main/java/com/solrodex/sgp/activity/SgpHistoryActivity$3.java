package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpHttp;

import org.json.JSONObject;

/**
 * Hands the history response to the owning history activity.
 */
class SgpHistoryActivity$3 implements SgpHttp.OnPostFinishedListener {

    final SgpHistoryActivity this$0;

    @Override
    public void onPostFinished(JSONObject pJsonResult) {
      SgpHistoryActivity.access$2300(this$0, pJsonResult);
    }

    SgpHistoryActivity$3(SgpHistoryActivity pHistoryActivity) {
      this$0 = pHistoryActivity;
    }
}
