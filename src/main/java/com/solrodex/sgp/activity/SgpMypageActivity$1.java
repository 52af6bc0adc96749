package com.solrodex.sgp.activity;

import android.graphics.Bitmap;

import com.solrodex.sgp.SgpHttp;

/**
 * Forwards a downloaded bitmap, together with the image name captured at creation, to the owning
 * mypage activity.
 */
class SgpMypageActivity$1 implements SgpHttp.OnGetImageFinishedListener {

    final String val$imageName;

    final SgpMypageActivity this$0;

    @Override
    public void onGetImageFinished(Bitmap pBitmap) {
      SgpMypageActivity.access$2300(this$0, val$imageName, pBitmap);
    }

    SgpMypageActivity$1(SgpMypageActivity pMypageActivity, String pS) {
      this$0 = pMypageActivity;
      val$imageName = pS;
    }
}
