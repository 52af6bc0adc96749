/*
 * When the dialog closes, opens this app's Play Store listing, built from its own package name,
 * then releases resources, finishes the activity and kills the process.
 */
package com.solrodex.sgp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.solrodex.sgp.SgpUtility;

class StoreRedirectListener implements SgpUtility.onDialogFinishedListener {
    final SgpWebviewActivity activity;
    StoreRedirectListener(SgpWebviewActivity act) {
        this.activity = act;
    }

    @Override
    public void onDialogFinished(int which) {
        Uri apkUri = Uri.parse("https://play.google.com/store/apps/details?id="+ activity.getApplication().getPackageName()+"");
        Intent intent = new Intent(Intent.ACTION_VIEW,apkUri);
        // NO_HISTORY keeps the store activity off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);

        activity.releaseResources();
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
