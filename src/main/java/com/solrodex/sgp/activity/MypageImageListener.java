/*
 * Passes a downloaded notification image (null when loading failed), together with its image name,
 * to SgpMypageActivity.onImageLoaded for the activity this listener was made for.
 */
package com.solrodex.sgp.activity;

import android.graphics.Bitmap;

import com.solrodex.sgp.SgpHttp;

class MypageImageListener implements SgpHttp.OnGetImageFinishedListener {

    final String imageName;

    final SgpMypageActivity activity;

    @Override
    public void onGetImageFinished(Bitmap bitmap) {
      SgpMypageActivity.onImageLoaded(activity, imageName, bitmap);
    }

    MypageImageListener(SgpMypageActivity activity, String imageName) {
      this.activity = activity;
      this.imageName = imageName;
    }
}
